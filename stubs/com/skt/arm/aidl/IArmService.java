/*
 * Stand-in for the T-store ARM service's AIDL interface, in the shape the aidl tool gives it;
 * the service belongs to the T-store app, not to this project. Called members only: a binder
 * from another process is not served.
 */
package com.skt.arm.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IArmService extends IInterface {

	int executeArm(String aid) throws RemoteException;

	abstract class Stub extends Binder implements IArmService {

		private static final String DESCRIPTOR = "com.skt.arm.aidl.IArmService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IArmService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			// Returns null when no local interface is found, where aidl-generated code would wrap
			// the binder in a Proxy.
			return local instanceof IArmService ? (IArmService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
