/*
 * Stand-in for the Android Market licensing client's policy; the stand-in server always refuses,
 * so there is no response for it to keep. Called members only.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

	/**
	 * Empty body; the library's constructor loads the last stored response from preferences.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
