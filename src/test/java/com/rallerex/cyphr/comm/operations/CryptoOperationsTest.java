package com.rallerex.cyphr.comm.operations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native crypto (crypto-jni) as the operations use it: key pairs from GenerateKeyPairOperation
 * wrap, sign and verify as a message send and fetch do; a private key encrypted with a passphrase
 * (as UpdateKeyPairOperation uploads it) comes back only through DecryptKeyOperation with the right one.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoOperationsTest {

    private static GenerateKeyPairOperation newKeyPair() {
        GenerateKeyPairOperation op = new GenerateKeyPairOperation();
        op.run();
        return op;
    }

    @Test
    public void generatedKeysWrapSignAndVerifyAsMessagesDo() {
        GenerateKeyPairOperation sender = newKeyPair(), recipient = newKeyPair();
        // the fingerprint screen splits the PEM on "-----" and takes the body
        assertTrue(recipient.publicKey.startsWith("-----BEGIN ") && recipient.publicKey.split("-----")[2].contains("\n"));

        // send side (SendMessageAbstractOperation): one key/IV/id, key data wrapped for the recipient and signed
        byte[] key = GFOperation.getRandomSymmetricKey(), iv = GFOperation.getRandomSymmetricIv(), id = GFOperation.getRandomID();
        assertEquals(32, key.length);
        assertEquals(16, iv.length);
        byte[] keyData = GFOperation.concatenateArrays(key, iv);
        byte[] wrapped = GFOperation.encrypt(keyData, recipient.publicKey);
        byte[] signed = GFOperation.concatenateArrays(wrapped, "guid".getBytes(), id);
        byte[] signature = GFOperation.signData(signed, sender.privateKey);
        byte[] envelope = "envelope".getBytes();
        byte[] messageBlock = GFOperation.symmetricEncryptData(envelope, key, iv);

        // fetch side (FetchMessageOperation): unwrap, decrypt, verify with the signature first
        assertArrayEquals(keyData, GFOperation.decrypt(wrapped, recipient.privateKey));
        assertNull(GFOperation.decrypt(wrapped, sender.privateKey));
        assertArrayEquals(envelope, GFOperation.symmetricDecryptData(messageBlock, key, iv));
        assertTrue(GFOperation.verifySignedData(signature, signed, sender.publicKey));
        assertFalse(GFOperation.verifySignedData(signature, signed, recipient.publicKey));
        signed[0] ^= 1;
        assertFalse(GFOperation.verifySignedData(signature, signed, sender.publicKey));
    }

    @Test
    public void passphraseProtectedKeyDecryptsOnlyWithItsPassphrase() throws Exception {
        String privateKey = newKeyPair().privateKey;
        // as UpdateKeyPairOperation encrypts the private key before uploading it
        byte[] blob = GFOperation.encryptDataWithPassword(privateKey.getBytes(), "pass phrase".getBytes("UTF-8"));

        DecryptKeyOperation right = new DecryptKeyOperation(blob, "pass phrase");
        right.run();
        assertTrue(right.isSuccessful());
        assertEquals(privateKey, right.getDecryptedKey());

        DecryptKeyOperation wrong = new DecryptKeyOperation(blob, "pass phrasf");
        wrong.run();
        assertFalse(wrong.isSuccessful());
        assertNull(wrong.getDecryptedKey());
    }
}
