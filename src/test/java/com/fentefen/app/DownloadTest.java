/*
 * Runs the content download of the aal and sfraal apps on a Device: the first question, the
 * network choice, the download from the local content server and the engine view, checked through
 * the sequence of event prefixes. Each test starts from wiped app data and a fresh Device, which
 * is closed afterwards. Failure paths swap in their own HttpServer through the proxy port.
 * Separate tests call Decompress, CheckDownloadThread, DownloadManagerThread's progress and BgView
 * directly.
 */
package com.fentefen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * These are event prefixes: assertEvents matches with startsWith, so each holds only the start
	 * of its message.
	 */
	static final String QUESTION = "dialog This game requires additional data (50 MB) to launch on your Phone.";
	/**
	 * sfraal's wording, with a lower-case phone, followed by a request to enable Wi-Fi.
	 */
	static final String WIFI_QUESTION = "dialog This game requires additional data (50 MB) to launch on your phone. Please enable";
	/** DMSave.bin of content downloaded for versionCode 1. */
	static final byte[] CURRENT = {1, 0, 0, 0, 1};
	/**
	 * Includes the bracketed button labels that Device appends, negative first, then positive.
	 */
	static final String NETWORK_QUESTION = "dialog What connexion would you like to use for downloading additional data (50MB)? [3G/Edge/GPRS, Wi-Fi]";

	private Device device;

	@Before
	public void setUp() throws Exception {
		// Every test begins with no DMSave.bin and no downloaded files.
		Device.clearData();
		device = new Device();
	}

	@After
	public void tearDown() throws Exception {
		// Stops the content server and restores System.exit even when a test has failed.
		device.close();
	}

	/** Each event starts with its expected prefix, and there are no others. */
	static void assertEvents(Device device, String... expected) {
		// The joined events are the failure message of both asserts, showing the whole run; the
		// count must match exactly, so an extra event fails too.
		String events = String.join("\n", device.events);
		assertEquals(events, expected.length, device.events.size());
		for (int i = 0; i < expected.length; i++) {
			assertTrue(events, device.events.get(i).startsWith(expected[i]));
		}
	}

	static byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	private static void write(File file, byte[] data) throws Exception {
		// Creates missing folders, since tests write into DATA after clearData removed it.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/**
	 * Starts aal on the default mobile network and answers both questions; the events prove the
	 * download ran and ended on the engine view.
	 */
	private void downloadOnMobile() throws Exception {
		device.start(com.obririx.pes2011.aal.MainActivity.class);
		device.drive("Continue", "3G/Edge/GPRS");
		assertEvents(device, "view GLSurfaceView", QUESTION, "tap Continue", NETWORK_QUESTION,
				"tap 3G/Edge/GPRS", "view BgView", "dialog Downloading...", "view engine");
	}

	@Test
	public void aalDownloadsTheContentThenShowsTheEngineView() throws Exception {
		downloadOnMobile();
		// The served files must be in place, the assembled assets.zip deleted and DMSave.bin set
		// to CURRENT.
		assertArrayEquals(read(new File(Device.CONTENT, "data/teams.txt")), read(new File(Device.DATA, "data/teams.txt")));
		assertArrayEquals(read(new File(Device.CONTENT, "database/save.bin")), read(new File(Device.DATA, "database/save.bin")));
		assertFalse(new File(Device.DATA, "assets.zip").exists());
		assertArrayEquals(CURRENT, read(new File(Device.DATA, "DMSave.bin")));
		// dismissed on the dialog's own thread
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(2);
		// Waits up to 500 × 10 ms = 5 s for the other thread to dismiss the dialog.
		for (int i = 0; i < 500 && progress.isShowing(); i++) {
			Thread.sleep(10);
		}
		assertFalse(progress.isShowing());
		assertTrue(progress.getProgress() > 0);
	}

	@Test
	public void startsWithTheStoredStateOfTheContent() throws Exception {
		// With a DMSave.bin equal to CURRENT, the test expects no question at all, only the
		// surface and the engine view.
		write(new File(Device.DATA, "DMSave.bin"), CURRENT);
		device.start(com.obririx.pes2011.aal.MainActivity.class);
		device.drive();
		assertEvents(device, "view GLSurfaceView", "view engine");

		// content of an older versionCode is downloaded again, keeping the player's save
		Device.clearData();
		// Differs from CURRENT in its last byte only.
		write(new File(Device.DATA, "DMSave.bin"), new byte[] {1, 0, 0, 0, 0});
		// A player save that the test expects to survive the download unchanged, as checked after
		// it.
		write(new File(Device.DATA, "database/save.bin"), "mine".getBytes());
		// left by an interrupted download
		write(new File(Device.DATA, "assets.zip"), "partial".getBytes());
		// Cleared so that the second run's events are checked on their own.
		device.events.clear();
		downloadOnMobile();
		assertEquals("mine", new String(read(new File(Device.DATA, "database/save.bin"))));
		assertArrayEquals(read(new File(Device.CONTENT, "data/teams.txt")), read(new File(Device.DATA, "data/teams.txt")));
		assertArrayEquals(CURRENT, read(new File(Device.DATA, "DMSave.bin")));
	}

	@Test
	public void exitOnTheFirstQuestionExits() throws Exception {
		device.start(com.obririx.pes2011.aal.MainActivity.class);
		device.drive("Exit");
		assertEvents(device, "view GLSurfaceView", QUESTION, "tap Exit", "exit");
	}

	@Test
	public void continueFollowsTheNetwork() throws Exception {
		Activity aal = device.start(com.obririx.pes2011.aal.MainActivity.class);
		// Volume up leaves the network question showing for the next tap, Back then brings the
		// first question back, and Wi-Fi opens the settings and asks the first question again,
		// where drive stops for lack of taps.
		device.drive("Continue", "Volume up", "Back", "Continue", "Wi-Fi");
		assertEvents(device, "view GLSurfaceView", QUESTION, "tap Continue", NETWORK_QUESTION, "tap Volume up", "tap Back", QUESTION,
				"tap Continue", NETWORK_QUESTION, "tap Wi-Fi", "start android.settings.WIFI_SETTINGS", QUESTION);
		device.events.clear();
		// With no network, Continue opens the Wi-Fi settings again instead of asking which
		// network, and the app must stay open.
		device.network(Device.NONE);
		device.drive("Continue");
		assertEvents(device, "tap Continue", "start android.settings.WIFI_SETTINGS", QUESTION);
		assertFalse(aal.isFinishing());
		device.events.clear();
		// On Wi-Fi, Continue skips the network question and downloads straight away.
		device.network(ConnectivityManager.TYPE_WIFI);
		device.drive("Continue");
		assertEvents(device, "tap Continue", "view BgView", "dialog Downloading...", "view engine");
	}

	@Test
	public void sfraalDownloadsOnlyOnWiFi() throws Exception {
		device.start(com.obririx.pes2011.sfraal.MainActivity.class);
		// On mobile, sfraal's Continue only opens the Wi-Fi settings; after switching to Wi-Fi the
		// same question leads to the download.
		device.drive("Continue");
		device.network(ConnectivityManager.TYPE_WIFI);
		device.drive("Continue");
		assertEvents(device, "view GLSurfaceView", WIFI_QUESTION, "tap Continue", "start android.settings.WIFI_SETTINGS",
				WIFI_QUESTION, "tap Continue", "view BgView", "dialog Downloading...", "view engine");
		assertTrue(new File(Device.DATA, "data/teams.txt").exists());
	}

	@Test
	public void errorsAreShownThenTheAppExits() throws Exception {
		// With 154 MB free the space check refuses and the app exits after OK, while 155 MB
		// passes.
		device.storage(154);
		device.start(com.obririx.pes2011.aal.MainActivity.class);
		device.drive("OK");
		assertEvents(device, "view GLSurfaceView", "dialog Not enough space on memory card.", "tap OK", "exit");

		device.events.clear();
		device.storage(155);
		device.start(com.obririx.pes2011.aal.MainActivity.class);
		device.drive("Continue");
		// The network goes only after the first question, so the download starts and then reports
		// no connection.
		device.network(Device.NONE);
		device.drive("3G/Edge/GPRS", "OK");
		assertEvents(device, "view GLSurfaceView", QUESTION, "tap Continue", NETWORK_QUESTION, "tap 3G/Edge/GPRS", "view BgView",
				"dialog Downloading...", "dialog No Internet connection detected.", "tap OK", "exit");
	}

	/** Downloads from a server that sends checksums and part() for every part, which ends in a download error. */
	private void downloadFails(String checksums, Supplier<byte[]> part) throws Exception {
		// Port 0 picks a free port; the context takes every request whose path starts with
		// /PES/1/.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/PES/1/", exchange -> {
			// Every name other than assets_checksum.txt is answered as a part, whatever its
			// number.
			byte[] body = exchange.getRequestURI().getPath().endsWith("assets_checksum.txt") ? checksums.getBytes() : part.get();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Sends the app's requests to this server instead of the Device's for the rest of the
		// test.
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			device.start(com.obririx.pes2011.aal.MainActivity.class);
			device.drive("Continue", "3G/Edge/GPRS", "OK");
		} finally {
			server.stop(0);
		}
		assertEvents(device, "view GLSurfaceView", QUESTION, "tap Continue", NETWORK_QUESTION, "tap 3G/Edge/GPRS", "view BgView",
				"dialog Downloading...", "dialog Download error.", "tap OK", "exit");
		// The failed download must not be recorded as done.
		assertFalse(new File(Device.DATA, "DMSave.bin").exists());
	}

	@Test
	public void aPartThatNeverMatchesItsChecksumIsADownloadError() throws Exception {
		AtomicInteger partRequests = new AtomicInteger();
		// Each request returns a different one-byte body, which the test expects never to match
		// the single checksum line.
		downloadFails("0123456789abcdef0123456789abcdef\n", () -> new byte[] {(byte) partRequests.incrementAndGet()});
		// All 5 requests are for the one listed part, so the app is expected to try it five times
		// before the error.
		assertEquals(5, partRequests.get());
	}

	@Test
	public void anArchiveThatFailsToUnzipIsADownloadError() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("data/teams.txt"));
			out.write(read(new File(Device.CONTENT, "data/teams.txt")));
		}
		// cut in the middle of the entry's data
		byte[] part = Arrays.copyOf(zip.toByteArray(), zip.size() / 2);
		// The checksum is of the cut bytes themselves, so the part passes its check and the
		// failure must come from unzipping.
		downloadFails(ContentServer.md5(part) + "\n", () -> part);
	}

	@Test
	public void decompressSkipsEntriesOutsideItsFolder() throws Exception {
		File folder = Files.createTempDirectory("unzip").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "a.zip")))) {
			// The first name would climb out of folder; the last has no folder entry of its own,
			// so unzip has to create its parents.
			for (String name : new String[] {"../outside.txt", "inside.txt", "no/folder/entry.txt"}) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes());
				zip.closeEntry();
			}
		}
		new Decompress("a.zip", folder.getPath() + "/").unzip(false);
		assertFalse(new File(folder.getParentFile(), "outside.txt").exists());
		assertEquals("inside.txt", new String(read(new File(folder, "inside.txt"))));
		assertEquals("no/folder/entry.txt", new String(read(new File(folder, "no/folder/entry.txt"))));
	}

	@Test
	public void checkDownloadThreadReportsTheStoredStateFromItsThread() throws Exception {
		write(new File(Device.DATA, "DMSave.bin"), CURRENT);
		// -2 marks that the callback never ran; stored content equal to CURRENT is expected to
		// give 0.
		int[] code = {-2};
		Thread[] thread = {null};
		CheckDownloadThread check = new CheckDownloadThread(Robolectric.setupActivity(Activity.class), (data, resultCode) -> {
			code[0] = resultCode;
			thread[0] = Thread.currentThread();
		}, null);
		check.start();
		// join waits for the thread to end, so the callback must have run before then and, as the
		// next assert checks, on that thread.
		check.join();
		assertEquals(0, code[0]);
		assertEquals(check, thread[0]);
	}

	@Test
	public void progressGrowsSlowerPast38AndStopsAt100() {
		// Static state from any earlier download is reset; there is no progress dialog to update
		// here.
		DownloadManagerThread.progressDialogHandler = null;
		DownloadManagerThread.tempProgress = 0;
		// Up to 38 the full step counts; from 38 the test expects only 10 of the added 40 to count
		// (48), and the 1000 after to stop at 100.
		DownloadManagerThread.increaseProgressBy(38);
		assertEquals(38, DownloadManagerThread.PROGRESS);
		DownloadManagerThread.increaseProgressBy(40);
		assertEquals(48, DownloadManagerThread.PROGRESS);
		DownloadManagerThread.increaseProgressBy(1000);
		assertEquals(100, DownloadManagerThread.PROGRESS);
	}

	@Test
	public void bgViewDrawsTheLogoAtTheTopLeft() {
		Bitmap screen = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		new BgView(Robolectric.setupActivity(Activity.class)).draw(new Canvas(screen));
		// Pixels up to (127,63) must carry the logo's opaque colour and (128,64) must stay
		// transparent, so the logo ends at 128 by 64.
		assertEquals(0xff1e5ac8, screen.getPixel(0, 0));
		assertEquals(0xff1e5ac8, screen.getPixel(127, 63));
		assertEquals(0, screen.getPixel(128, 64));
	}
}
