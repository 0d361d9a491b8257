/*
 * Decrypts a key with a passphrase. run passes the passphrase's UTF-8 bytes to
 * decryptDataWithPassword and fails with the decryption error when that returns null; otherwise it
 * decodes the result as UTF-8 for getDecryptedKey.
 */
package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.R;

import java.io.UnsupportedEncodingException;

/**
 * This operation takes the following arguments:
 * byte[] encryptedKey, String passPhrase
 * <p/>
 * Result:
 * String - the key received on success
 */
public class DecryptKeyOperation extends GFOperation {

    private final byte[] encryptedKey;
    private String decryptedKey;
    private final String passPhrase;

    public DecryptKeyOperation(byte[] encryptedKey, String passPhrase) {
        this.encryptedKey = encryptedKey;
        this.passPhrase = passPhrase;
    }

    @Override
    public void run() {
        try {
            // A null passPhrase throws NullPointerException here.
            byte[] result = decryptDataWithPassword(encryptedKey, passPhrase.getBytes("UTF-8"));
            if (result == null) {
                setFailure(getString(R.string.decryption_error));
                return;
            }

            decryptedKey = new String(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on Java platforms, so this branch is not reached in
            // practice.
            e.printStackTrace();
        }

        setSuccess();
    }

    public String getDecryptedKey() {
        return decryptedKey;
    }
}
