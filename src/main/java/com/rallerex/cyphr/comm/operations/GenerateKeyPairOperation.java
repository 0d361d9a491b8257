/*
 * Creates an asymmetric key pair locally through the native crypto, with no network call, and
 * exposes both key strings as public fields once run() returns.
 */
package com.rallerex.cyphr.comm.operations;

public class GenerateKeyPairOperation extends GFOperation {
	
	public String publicKey;
	public String privateKey;
	
	public void run() {
                CryptoKeyPair cpk = createKeyPair();
                publicKey = cpk.publicKey;
                privateKey = cpk.privateKey;
	}

}
