/*
 * Gives the app under test a simulated device for Robolectric: fake storage space, a chosen
 * network, a local content server that all HTTP traffic reaches through the proxy properties, an
 * in-process ARM binder and a trap on System.exit. A test builds a Device, may set storage or
 * network, calls start with an app's MainActivity, then calls drive one or more times with the
 * taps to give, and checks the events. drive idles the main looper, reports new activities,
 * dialogs and content views, and taps the newest dialog. Between drive calls, the fields shown,
 * seen and answered remember what has been reported, so nothing is printed twice. close must run
 * last, to stop the server and restore the previous security manager.
 */
package com.fentefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.skt.arm.ArmService;
import com.skt.arm.aidl.IArmService;

import contentserver.ContentServer;

import java.io.File;
import java.security.Permission;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the Android host's part that Robolectric leaves out, as a device and its user would: the
 * storage, the network, the T-store ARM service, the content server, the GL thread's
 * onSurfaceCreated and the user's taps on dialogs. System.exit is trapped. Each thing the app
 * shows or does is printed and kept in events. Shared by the Launcher and the tests.
 */
public class Device {

	/**
	 * Passed to network() to mean no active network, which it turns into a null NetworkInfo;
	 * ConnectivityManager types are all 0 or more.
	 */
	public static final int NONE = -1;
	/**
	 * Where the tests read and write the app's content; clearData removes its parent, so the whole
	 * package folder under Android/data goes.
	 */
	public static final File DATA = new File("/sdcard/Android/data/com.obririx.pes2011/files");
	/** The sample content that the content server serves. */
	public static final File CONTENT = new File("stubs/content");

	/**
	 * Holds every line that event() printed, in order; tests compare prefixes and clear the list
	 * between runs of the same Device.
	 */
	public final List<String> events = new ArrayList<String>();
	public Activity activity;
	private final ContentServer server;
	/**
	 * Captured at construction so that close() can put back whatever manager was installed before
	 * the trapping one.
	 */
	private final SecurityManager previous = System.getSecurityManager();
	/**
	 * Remembered so that start() applies it to each new activity's ConnectivityManager; a Device
	 * starts on mobile.
	 */
	private int network = ConnectivityManager.TYPE_MOBILE;
	/**
	 * The content view last reported; drive compares by identity so that each view change is
	 * reported once.
	 */
	private View shown;
	/**
	 * How many entries of ShadowDialog.getShownDialogs() have been reported; that list outlives
	 * drive calls and restarts, so this index keeps a dialog from being printed twice.
	 */
	private int seen;
	/**
	 * The dialog last tapped, so that a dialog still showing after its tap is not tapped again.
	 */
	private Dialog answered;

	/** A device with 200 MB of free storage, a mobile network and the T-store; its content server serves CONTENT. */
	public Device() throws Exception {
		storage(200);
		// Port 0 lets the system pick a free port, which getPort reads back for the proxy setting.
		server = new ContentServer(CONTENT, 0);
		// The server answers by the last path segment only, so whatever host the app names, its
		// requests through this proxy reach CONTENT.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getPort());
		// Binding the IArmService Intent now yields this in-process binder, whose executeArm
		// always returns NO_PURCHASE_ON_RECORD.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(IArmService.class.getName()), new ComponentName("com.skt.arm", ArmService.class.getName()),
				new ArmService().onBind(null));
		// Lets every permission check pass but exit, so a System.exit call throws ExitTrapped
		// instead of ending the JVM; drive catches it around the main looper.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkPermission(Permission perm, Object context) {
			}

			public void checkExit(int status) {
				throw new ExitTrapped();
			}
		});
	}

	/**
	 * Static, so tests can wipe data before any Device exists and between runs; removes DATA's
	 * parent recursively.
	 */
	public static void clearData() {
		delete(DATA.getParentFile());
	}

	/**
	 * Depth-first, because File.delete fails on a folder that is not empty; listFiles gives null
	 * for a plain file or a missing path, which the loop condition covers.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	/** A 1 GB card with megabytes free. */
	public void storage(int megabytes) {
		// The counts are in ShadowStatFs blocks of 4096 bytes, so 256 blocks make 1 MB;
		// storage(154) registers 39424 free and available blocks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024 * 256, megabytes * 256, megabytes * 256);
	}

	/** A ConnectivityManager type, or NONE. */
	public void network(int type) {
		network = type;
		NetworkInfo info = type == NONE ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		// Both the application's and the activity's ConnectivityManager get the info, since app
		// code may ask either one; activity is null before the first start().
		for (Context context : new Context[] {RuntimeEnvironment.getApplication(), activity}) {
			if (context != null) {
				shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
			}
		}
	}

	/**
	 * setup() runs create, start, postCreate, resume and visible, so the app's first view is
	 * attached before the network is applied to this activity's own context.
	 */
	public <T extends Activity> T start(Class<T> app) {
		T started = Robolectric.buildActivity(app).setup().get();
		activity = started;
		network(network);
		return started;
	}

	/** Leaves the GL surface shown now uncreated: a test that begins behind the licence check. */
	public void skipSurface() {
		// Recording the current view as already shown means drive sees no change, so it neither
		// reports the view nor calls onSurfaceCreated on its renderer.
		shown = contentView();
	}

	/**
	 * The first child of the activity's content frame, which is what setContentView last
	 * installed.
	 */
	private View contentView() {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Runs the app until its engine view shows, it exits, or a dialog shows with no tap left.
	 * A tap names a dialog button, or is "Back" or "Volume up".
	 */
	public void drive(String... taps) throws Exception {
		Deque<String> left = new ArrayDeque<String>(Arrays.asList(taps));
		// Polls every 10 ms for up to 30 s of wall time; running out fails with the events
		// gathered so far.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			boolean exited = false;
			try {
				// App code runs System.exit from messages run here, so ExitTrapped surfaces at
				// this call.
				shadowOf(Looper.getMainLooper()).idle();
			} catch (ExitTrapped e) {
				exited = true;
			}
			// Started activities are drained before an exit is reported, so an intent sent just
			// before exiting, like the market page, is logged first.
			for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
				event("start " + started.getAction() + (started.getData() == null ? "" : " " + started.getData()));
			}
			if (exited) {
				event("exit");
				return;
			}
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			// A dialog is reported only once its mCreated field is true, so its message and
			// buttons exist; seen keeps them in the order they were shown.
			while (seen < dialogs.size() && ReflectionHelpers.<Boolean>getField(dialogs.get(seen), "mCreated")) {
				show((AlertDialog) dialogs.get(seen++));
			}
			View view = contentView();
			if (view != shown) {
				shown = view;
				// The engine view is the parent of the activity's m_FrameLayout; reaching it ends
				// the run successfully.
				if (view == ((View) ReflectionHelpers.getField(activity, "m_FrameLayout")).getParent()) {
					event("view engine");
					return;
				}
				event("view " + view.getClass().getSimpleName());
				// No GL thread runs here, so the new surface's renderer gets onSurfaceCreated
				// directly, with null GL and config.
				if (view instanceof GLSurfaceView) {
					((GLSurfaceView.Renderer) ReflectionHelpers.getField(view, "mRenderer")).onSurfaceCreated(null, null);
				}
				// The next pass runs whatever the new view or callback posted before any dialog is
				// tapped.
				continue;
			}
			// Only the most recently reported dialog can be tapped; seen == 0 means none has shown
			// yet.
			Dialog dialog = seen == 0 ? null : dialogs.get(seen - 1);
			// Progress dialogs are waited out, not tapped, and the dialog already answered is
			// skipped until a new one shows or answered is cleared.
			if (dialog != answered && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				// A tappable dialog with no taps left ends the run, so a test can check the events
				// and call drive again with more taps.
				if (left.isEmpty()) {
					return;
				}
				answered = dialog;
				tap((AlertDialog) dialog, left.poll());
			}
		}
		throw new AssertionError("no outcome after " + events);
	}

	/**
	 * Reports the message and the visible button labels, negative first, as in "dialog Unexpected
	 * error. [OK]"; a neutral button is never listed.
	 */
	private void show(AlertDialog dialog) {
		List<String> labels = new ArrayList<String>();
		for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
			Button button = dialog.getButton(which);
			if (button != null && button.getVisibility() == View.VISIBLE) {
				labels.add(button.getText().toString());
			}
		}
		event("dialog " + ((ShadowAlertDialog) shadowOf(dialog)).getMessage() + " " + labels);
	}

	/**
	 * Back and Volume up go to the dialog as key-down events; any other label must equal the text
	 * of its negative or positive button, or the test fails.
	 */
	private void tap(AlertDialog dialog, String label) {
		event("tap " + label);
		if (label.equals("Back")) {
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			return;
		}
		if (label.equals("Volume up")) {
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
			// what the key posted to the dialog's thread has run; the dialog stays for the next tap
			shadowOf(ReflectionHelpers.<Handler>getField(dialog, "mHandler").getLooper()).idle();
			answered = null;
			return;
		}
		for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
			if (label.equals(dialog.getButton(which).getText().toString())) {
				dialog.getButton(which).performClick();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	private void event(String event) {
		System.out.println(event);
		events.add(event);
	}

	/** Dismisses the dialogs, ends their threads and the server, and lets System.exit through again. */
	public void close() throws InterruptedException {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The looper is read before dismiss; quitSafely lets messages already due run, and
			// join waits up to 1 s for the looper's thread to end.
			Looper looper = ReflectionHelpers.<Handler>getField(dialog, "mHandler").getLooper();
			dialog.dismiss();
			looper.quitSafely();
			looper.getThread().join(1000);
		}
		server.stop();
		System.setSecurityManager(previous);
	}

	/**
	 * Thrown from checkExit, so the System.exit call that raised it never returns; drive
	 * recognises an exit by this type.
	 */
	static class ExitTrapped extends SecurityException {
	}

	/** Lets an implicit service Intent bind, as a device does for an app that targets below 21. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ImplicitServiceIntents extends ShadowContextImpl {
		/**
		 * An empty body accepts every service Intent, including the implicit IArmService Intent
		 * the constructor registers.
		 */
		@Implementation
		@Override
		protected void validateServiceIntent(Intent service) {
		}
	}
}
