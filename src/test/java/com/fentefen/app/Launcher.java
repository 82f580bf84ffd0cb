/*
 * Starts the MainActivity of the app named by the app property after applying the network
 * property, then drives it with the comma-separated taps, printing each event as it happens. The
 * Device is closed even when starting or driving throws.
 */
package com.fentefen.app;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one of the five apps on the Device, as its user would:
 * mvn -q test -Dtest=Launcher -Dapp=aal|sfraal|gdrmaal|skt|sktaal [-Dnetwork=wifi|mobile|none] [-Dtap="Continue,..."]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		Device device = new Device();
		try {
			String network = System.getProperty("network", "mobile");
			device.network(network.equals("wifi") ? ConnectivityManager.TYPE_WIFI
					: network.equals("none") ? Device.NONE : ConnectivityManager.TYPE_MOBILE);
			device.start(Class.forName("com.obririx.pes2011." + System.getProperty("app", "aal") + ".MainActivity")
					.asSubclass(android.app.Activity.class));
			String taps = System.getProperty("tap", "");
			// An empty property gives no taps, since splitting "" would yield one empty tap.
			device.drive(taps.isEmpty() ? new String[0] : taps.split(","));
		} finally {
			device.close();
		}
	}
}
