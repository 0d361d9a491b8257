/*
 * Uploads a key pair for a user's account and keeps the server's reply. run wraps the public key
 * bytes in an AccountKeyBlock. When a passphrase is given, it encrypts the private key bytes with
 * that passphrase and wraps the result in a second block. Both serialized blocks go into a
 * KeyPairRequest, posted to the URL built from the account id and the key pair's guid. A
 * successfully parsed OK reply is stored so getReceivedGuid can read it.
 */
package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.models.gpb.GenericBlockProto;
import com.rallerex.cyphr.comm.models.gpb.KeyPairRequestProto;
import com.rallerex.cyphr.comm.models.gpb.KeyPairResponseProto;
import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.User;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.UnsupportedEncodingException;

public class UpdateKeyPairOperation extends GFOperation {

	private final Keypair keyPair;
	private final User user;
	private final String passPhrase;
	private KeyPairResponseProto.KeyPairResponse response;

	public UpdateKeyPairOperation(Keypair keyPair, User user, String passPhrase) {
		this.keyPair = keyPair;
		this.user = user;
		this.passPhrase = passPhrase;
	}

	@Override
	public void run() {
		//create request
		GenericBlockProto.AccountKeyBlock.Builder accountKeyBlockBuilder = GenericBlockProto.AccountKeyBlock.newBuilder();
		accountKeyBlockBuilder.setEncryptionKey(ByteString.copyFrom(keyPair.getPublicKey().getBytes()));
		GenericBlockProto.AccountKeyBlock accountKeyBlock = accountKeyBlockBuilder.build();

		//set private key (only if edited)
		KeyPairRequestProto.KeyPairRequest.Builder keyRequestBuilder = KeyPairRequestProto.KeyPairRequest.newBuilder();
		// The block is nested as serialized bytes rather than as a message field, and the private
		// key block below is nested the same way.
		keyRequestBuilder.setPublicKeyBlock(accountKeyBlock.toByteString());

		if (passPhrase != null) {//passphrase can be null if we are only editing public key
			try {
				// The passphrase becomes bytes as UTF-8, which every Java platform must support,
				// so the catch below is not expected to run; if it did, the request would go out
				// without a private key block.
				byte[] encryptedPrivateKey = encryptDataWithPassword(keyPair.getPrivateKey().getBytes(), passPhrase.getBytes("UTF-8"));
				GenericBlockProto.AccountKeyBlock.Builder accountKeyBlockBuilderPrivate = GenericBlockProto.AccountKeyBlock.newBuilder();
				accountKeyBlockBuilderPrivate.setEncryptionKey(ByteString.copyFrom(encryptedPrivateKey));
				GenericBlockProto.AccountKeyBlock accountKeyBlockPrivate = accountKeyBlockBuilderPrivate.build();
				keyRequestBuilder.setEncryptedPrivateKeyBlock(accountKeyBlockPrivate.toByteString());

			} catch (UnsupportedEncodingException e) { //catch for getBytes/UTF-8
				e.printStackTrace(); //shouldnt get here... ever!
			}
		}

		KeyPairRequestProto.KeyPairRequest keyRequest = keyRequestBuilder.build();
		//turn into byte[]
		byte[] sendBlob = keyRequest.toByteArray();
		//send request
		httpsOperation(user, "POST", updateKeyPairUrl(user.getAccountId(), keyPair.getGuid()), sendBlob);
		//handle errors
		if (httpsStatusCode == OK) {
			try {
				response = KeyPairResponseProto.KeyPairResponse.parseFrom(responseData);
			} catch (InvalidProtocolBufferException e) {
				// A parse failure is reported through the resource-id form of setFailure and stops
				// before setSuccess.
				setFailure(R.string.gfoperation_protocol_buffer_exception);
				e.printStackTrace();
				return;
			}
			//set success
			setSuccess();
		} else {
			//set failure
			setFailure(returnCodeToString(httpsStatusCode));
		}
	}

	@Override
	protected String returnCodeToString(int errorCode) {
		String string;
		switch (errorCode) {
			case BAD_REQUEST:
				string = getString(R.string.bad_request);
				break;
			default:
				string = super.returnCodeToString(errorCode);
				break;
		}
		return string;
	}

	/**
	 * Valid only after run succeeded, since response is assigned only on that path.
	 */
	public String getReceivedGuid() {
		return response.getGuid();
	}

}
