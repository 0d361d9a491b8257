/*
 * Has no fields or methods; only its type carries meaning.
 */
package com.rallerex.cyphr.bus;

public class UserKeyPairDecryptedEvent {
}
