/*
 * Stand-in for the T-store ARM licence service, which the T-store app installs on the device and
 * which can't be had here. It always refuses: no purchase is on record for any AID (0xF0000009).
 */
package com.skt.arm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.skt.arm.aidl.IArmService;

public class ArmService extends Service {

	public static final int NO_PURCHASE_ON_RECORD = 0xF0000009;

	@Override
	public IBinder onBind(Intent intent) {
		return new IArmService.Stub() {
			public int executeArm(String aid) {
				return NO_PURCHASE_ON_RECORD;
			}
		};
	}
}
