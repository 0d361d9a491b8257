/*
 * Empty, deprecated class with no fields or methods.
 */
package com.rallerex.cyphr.ui.activity;

@Deprecated
public class ConversationActivity {
}
