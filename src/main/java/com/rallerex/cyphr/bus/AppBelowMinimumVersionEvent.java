package com.rallerex.cyphr.bus;

/**
 * Event emitted when this version of the app is below the minimum
 * allowable version.
 */
public class AppBelowMinimumVersionEvent {
}
