/*
 * Carries no fields or methods, so only its type conveys anything.
 */
package com.rallerex.cyphr.bus;

public class AttachmentSavedLocallyEvent {    }
