/*
 * Stand-in for the Android Market licensing client's obfuscator; the stand-in policy stores
 * nothing, so there is nothing to obfuscate. Called members only.
 */
package com.android.vending.licensing;

public class AESObfuscator {

	/**
	 * Empty body; the library's constructor derives an AES key from these arguments.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
