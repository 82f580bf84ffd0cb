/*
 * Tests the licence gate in front of the download: gdrmaal asks the licensing client and skt and
 * sktaal the ARM service, both of which always refuse on this Device. The accepted and error paths
 * are reached by calling the apps' callbacks directly after skipSurface. Each test wipes the app
 * data and builds a Device; tearDown closes it and restores the default Locale, which the ARM
 * messages follow.
 */
package com.fentefen.app;

import static com.fentefen.app.DownloadTest.NETWORK_QUESTION;
import static com.fentefen.app.DownloadTest.QUESTION;
import static com.fentefen.app.DownloadTest.assertEvents;
import static com.fentefen.app.DownloadTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.LicenseCheckerCallback.ApplicationErrorCode;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	/**
	 * Captured before any test changes the Locale, so that tearDown can put it back.
	 */
	private final Locale locale = Locale.getDefault();
	private Device device;

	@Before
	public void setUp() throws Exception {
		Device.clearData();
		device = new Device();
	}

	@After
	public void tearDown() throws Exception {
		device.close();
		Locale.setDefault(locale);
	}

	/** DRMWrapper's callback for the licence service's answers, as after startDRM. */
	private LicenseCheckerCallback drmCallback(com.obririx.pes2011.gdrmaal.MainActivity app) {
		// mChecker is set by hand because startDRM never ran; the callback is a private inner
		// class, so its constructor is called by reflection with the DRMWrapper as its outer
		// instance.
		DRMWrapper drm = new DRMWrapper(app, app);
		ReflectionHelpers.setField(drm, "mChecker", new LicenseChecker(app, null, null));
		return ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(getClass().getClassLoader(),
				DRMWrapper.class.getName() + "$MyLicenseCheckerCallback").asSubclass(LicenseCheckerCallback.class),
				ClassParameter.from(DRMWrapper.class, drm));
	}

	@Test
	public void gdrmaalRefusalOpensTheMarketPageAndExits() throws Exception {
		// The licensing client here always answers dontAllow, so the app shows its refusal, opens
		// the market page and exits.
		device.start(com.obririx.pes2011.gdrmaal.MainActivity.class);
		device.drive("OK");
		assertEvents(device, "view GLSurfaceView", "dialog Application license verified negatively. Touch  \"OK\" to go to Android Market",
				"tap OK", "start android.intent.action.VIEW market://details?id=com.obririx.pes2011", "exit");
	}

	@Test
	public void armRefusalShowsItsCodesMessageThenExits() throws Exception {
		// The ARM refusal message follows the default Locale: Korean here, English below.
		Locale.setDefault(Locale.KOREAN);
		device.start(com.obririx.pes2011.skt.MainActivity.class);
		device.drive("OK");
		assertEvents(device, "view GLSurfaceView", "dialog 상품 구매내역 확인에 실패하였습니다. 자세한 사항은 고객센터로 문의 바랍니다.(09) [OK]", "tap OK", "exit");

		Locale.setDefault(Locale.ENGLISH);
		device.events.clear();
		device.start(com.obririx.pes2011.sktaal.MainActivity.class);
		device.drive("OK");
		assertEvents(device, "view GLSurfaceView", "dialog Purchase history confirmation has been failed. Please contact the customer center. (09) [OK]",
				"tap OK", "exit");

		// without the T-store the bind fails
		shadowOf(RuntimeEnvironment.getApplication()).setThrowInBindService(new SecurityException());
		device.events.clear();
		device.start(com.obririx.pes2011.skt.MainActivity.class);
		// With no taps, drive stops at the error dialog, so no exit follows.
		device.drive();
		assertEvents(device, "view GLSurfaceView", "dialog Unexpected error. [OK]");
	}

	@Test
	public void behindTheChecksTheDownloadRunsThenTheEngineViewShows() throws Exception {
		com.obririx.pes2011.gdrmaal.MainActivity gdrmaal = device.start(com.obririx.pes2011.gdrmaal.MainActivity.class);
		// skipSurface keeps drive from creating the surface now shown, so the check that it would
		// start never runs; allow() then acts as the service's answer.
		device.skipSurface();
		drmCallback(gdrmaal).allow();
		device.drive("OK", "Continue", "3G/Edge/GPRS");
		assertEvents(device, "dialog Application license verified positively. [OK]", "tap OK", "view GLSurfaceView", QUESTION,
				"tap Continue", NETWORK_QUESTION, "tap 3G/Edge/GPRS", "view BgView", "dialog Downloading...", "view engine");
		// The test expects a single byte 1 in DRMSave.bin after an accepted licence.
		assertArrayEquals(new byte[] {1}, read(new File(Device.DATA, "DRMSave.bin")));

		for (Class<? extends Activity> skt : java.util.List.of(com.obririx.pes2011.skt.MainActivity.class,
				com.obririx.pes2011.sktaal.MainActivity.class)) {
			// Wiped for each app so that each one downloads again.
			Device.clearData();
			device.events.clear();
			Activity app = device.start(skt);
			device.skipSurface();
			// messageSKT is called directly in place of the ARM service's answer; with 1 the app
			// is expected to go on to the download.
			new SKTWrapper(app, (IResult) app).messageSKT(1);
			device.drive("Continue", "3G/Edge/GPRS");
			assertEvents(device, "view GLSurfaceView", QUESTION, "tap Continue", NETWORK_QUESTION, "tap 3G/Edge/GPRS", "view BgView",
					"dialog Downloading...", "view engine");
		}
	}

	@Test
	public void aLicenceCheckErrorShowsItsCodeThenExits() throws Exception {
		com.obririx.pes2011.gdrmaal.MainActivity gdrmaal = device.start(com.obririx.pes2011.gdrmaal.MainActivity.class);
		device.skipSurface();
		// The error code shown in the message is checked through the events.
		drmCallback(gdrmaal).applicationError(ApplicationErrorCode.INVALID_PUBLIC_KEY);
		device.drive("OK");
		assertEvents(device, "dialog An error has occurred. Please try again later. Touch \"OK\" to exit application. error code: 6 [OK]",
				"tap OK", "exit");
	}

	@Test
	public void backFinishesEachApp() {
		// On its first screen, Back must finish each of the five apps.
		for (String app : new String[] {"aal", "sfraal", "gdrmaal", "skt", "sktaal"}) {
			Activity activity = device.start(ReflectionHelpers.loadClass(getClass().getClassLoader(),
					"com.obririx.pes2011." + app + ".MainActivity").asSubclass(Activity.class));
			activity.onBackPressed();
			assertTrue(app, activity.isFinishing());
		}
	}
}
