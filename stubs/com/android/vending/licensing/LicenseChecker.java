/*
 * Stand-in for the Android Market licensing client together with its licence server, which can't
 * be had here. The server always refuses: checkAccess returns at once and the callback gets
 * dontAllow() later, from another thread, as the service's answer arrives.
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	/**
	 * Ignores all three arguments; the library's constructor decodes the public key and rejects a
	 * bad one.
	 */
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				callback.dontAllow();
			}
		}).start();
	}

	public void onDestroy() {
	}
}
