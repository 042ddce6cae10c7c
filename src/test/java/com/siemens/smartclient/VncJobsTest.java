package com.siemens.smartclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


/**
 * Jobs 12 to 19: the panel's screen as SmartClient opens it from a row of its list, against the
 * panel stand-in of stubs/ run as a process on 127.0.0.1, whose standard output tells what reached
 * the panel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VncJobsTest {

	/**
	 * Holds the PKCS12 key store that keyStore() generates.
	 */
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Every Panel adds itself here, so teardown can end its process.
	 */
	private final List<Panel> panels = new ArrayList<>();
	private ListFlow flow;
	/**
	 * Kept so that tests can pause and stop the screen and teardown can close its connection.
	 */
	private ActivityController<VncCanvasActivity> screen;

	/** The stand-in, started as a process; its output lines are queued. */
	private final class Panel {
		final Process process;
		final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		final int port;

		Panel(String... options) throws Exception {
			List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
					System.getProperty("stubsDir") + "/PanelStandIn.java", "--port", "0"));
			command.addAll(Arrays.asList(options));
			// Merged stderr means that error output also shows up in the queued lines.
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			panels.add(this);
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// The reader runs on its own thread so blocking reads never stop the main looper; it
			// ends when the stream closes or fails.
			Thread reader = new Thread(() -> {
				try {
					for (String line; (line = out.readLine()) != null;) {
						lines.add(line);
					}
				} catch (Exception e) {
					// the process ended
				}
			});
			// As a daemon thread it cannot keep the JVM alive.
			reader.setDaemon(true);
			reader.start();
			// For example, "listening on 40123" gives port 40123.
			port = Integer.parseInt(await("listening on ").substring("listening on ".length()));
		}

		/** Idles the main looper until the panel prints a line that starts with prefix; returns it. */
		String await(String prefix) {
			List<String> lines = upTo(prefix);
			// The last line collected is the one that matched.
			return lines.get(lines.size() - 1);
		}

		/** The lines the panel prints, idling the main looper, up to one that starts with prefix. */
		List<String> upTo(String prefix) {
			List<String> seen = new ArrayList<>();
			long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
			// Collects every line until the newest one starts with prefix; job14 checks all the
			// earlier lines.
			while (seen.isEmpty() || !seen.get(seen.size() - 1).startsWith(prefix)) {
				// Fails after 30 s and lists the lines seen so far.
				assertTrue("no \"" + prefix + "\" from the panel after " + seen, System.nanoTime() < end);
				// Idling each pass runs the callbacks that network threads posted to the main
				// thread.
				shadowOf(Looper.getMainLooper()).idle();
				try {
					// The 10 ms poll bounds each pass, so the looper keeps getting idled.
					String line = lines.poll(10, TimeUnit.MILLISECONDS);
					if (line != null) {
						seen.add(line);
					}
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			return seen;
		}
	}

	@After
	public void stopPanels() throws Exception {
		if (screen != null && screen.get().rfbConnection != null) {
			screen.get().rfbConnection.closeConnection();
			AppDriver.idle(10);
		}
		for (Panel panel : panels) {
			panel.process.destroy();
			// Waits up to 10 s for each process to exit.
			panel.process.waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** Idles the main looper until the condition holds. */
	private static void until(String what, BooleanSupplier condition) {
		// The same 30 s limit as upTo, with a 10 ms sleep between idles.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.nanoTime() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for an alert other than the progress dialog to show. */
	private static AlertDialog alert() {
		// ProgressDialog extends AlertDialog, so it has to be excluded by name.
		until("an alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** The list after the first run, with an empty app password. */
	private void list() {
		// The list after the first run, with an empty app password.
		flow = ListFlow.firstRun("");
	}

	/** Stores a profile of a panel on 127.0.0.1 as the edit screen does; shown after the next start. */
	private void profile(String nickname, int port, String password, COLORMODEL model, boolean enforce) {
		// Encrypts the profile with the list's current key, so that the list can read it back.
		EncryptedConnectionBean bean = ListFlow.profile(flow.get().getEncryptionKey(), nickname,
				"127.0.0.1", port, password);
		bean.setColorModel(model.nameString());
		bean.setEnforceEncryption(enforce);
		ListFlow.store(app, bean);
	}

	/** The list with one profile of the panel, saved password "secret". */
	private void listWith(Panel panel) {
		list();
		profile("Panel", panel.port, "secret", COLORMODEL.C32bit, false);
		flow.background();
	}

	/** Taps a row of the list; the gestures help, when it shows, is answered. */
	private VncCanvasActivity tapRow(int row) {
		// Click, then idle so that the list's reaction runs.
		flow.rows().getChildAt(row).performClick();
		AppDriver.idle(10);
		return opened();
	}

	/** Builds VncCanvasActivity from the intent that the list started, as the system does. */
	private VncCanvasActivity opened() {
		AlertDialog gestures = flow.get().getAlertBeforeConnect();
		// Accepting the gestures help lets the list go on and start the screen.
		if (gestures != null && gestures.isShowing()) {
			gestures.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppDriver.idle(10);
		}
		// The list starts the screen for a result; this takes that intent.
		Intent started = shadowOf(flow.get()).getNextStartedActivityForResult().intent;
		assertEquals(VncCanvasActivity.class.getName(), started.getComponent().getClassName());
		// The list is paused and stopped, as when the new screen covers it.
		flow.controller.pause().stop();
		// setup() runs create, start and resume, which begins the connection.
		screen = Robolectric.buildActivity(VncCanvasActivity.class, started).setup();
		return screen.get();
	}

	/** Waits for the panel's screen. */
	private static VncCanvasActivity connected(VncCanvasActivity vnc) {
		// The canvas has a drawable once the first framebuffer has arrived.
		until("the panel's screen", () -> vnc.vncCanvas.getDrawable() != null);
		return vnc;
	}

	/** Connects to the only profile and waits for the screen. */
	private VncCanvasActivity connect() {
		return connected(tapRow(0));
	}

	/** The finished screen's result reaches the list. */
	private void backAtList(VncCanvasActivity vnc) {
		until("the screen to close", vnc::isFinishing);
		// Hands the finished screen's result back to the list.
		flow.back(vnc);
	}

	/** Back, the confirmation accepted: the session ends and the list shows. */
	private void disconnect(VncCanvasActivity vnc) {
		vnc.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog confirm = alert();
		// The confirmation uses the disconnect title string as its message.
		assertEquals(app.getString(R.string.alert_before_disconnect_title), message(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		backAtList(vnc);
	}

	/** The screen colour of the framebuffer pixel (x, y) in the client's buffer. */
	private static int pixel(VncCanvasActivity vnc, int x, int y) {
		RfbConnection c = vnc.rfbConnection;
		// Row-major index; for example, with zero offsets and a device width of 320, pixel (60,
		// 10) is element 10 * 320 + 60 = 3260.
		return c.getBitmapPixels()[(c.framebufferoffsetY() + y) * c.getDeviceWidth() + c.framebufferoffsetX() + x];
	}

	/** Taps the canvas where the image point (x, y) is drawn. */
	private static void tap(VncCanvasActivity vnc, float x, float y) {
		float[] at = { x, y };
		// Maps image coordinates through the canvas matrix into view coordinates.
		vnc.vncCanvas.getImageMatrix().mapPoints(at);
		long t = SystemClock.uptimeMillis();
		// Down and up share the time t, which makes a tap with no movement.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(t, t, action, at[0], at[1], 0);
			vnc.vncCanvas.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** A touch of the canvas with one pointer per (x, y) pair, in view coordinates. */
	private static void touch(VncCanvasActivity vnc, int action, float... xy) {
		// One pointer per pair; with an odd count the last value is ignored.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids 0 to n - 1 match their index in the event.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// A pressure and size of 1 and no edge flags.
		MotionEvent e = MotionEvent.obtain(t, t, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		vnc.vncCanvas.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void key(VncCanvasActivity vnc, int keyCode) {
		vnc.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// Down then up, as one key press.
		vnc.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Taps the first row, a profile without a saved password, and answers the password prompt. */
	private AlertDialog promptedPassword(String password, boolean save) {
		flow.rows().getChildAt(0).performClick();
		AppDriver.idle(10);
		AlertDialog prompt = alert();
		View form = prompt.getWindow().getDecorView();
		((EditText) AppDriver.find(form, EditText.class)).setText(password);
		((CheckBox) AppDriver.find(form, CheckBox.class)).setChecked(save);
		// The checkbox decides whether the typed password is saved in the profile.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return prompt;
	}

	/** The profile as the list shows it. */
	private EncryptedConnectionBean row(int row) {
		// Read from the list view, so it reflects what was stored after returning.
		return (EncryptedConnectionBean) flow.rows().getItemAtPosition(row);
	}

	@Test
	public void job12_connectWithPromptedPasswordIn32BitAnd256ColoursOrAnErrorDialog() throws Exception {
		// This panel accepts only the password "secret".
		Panel panel = new Panel("--password", "secret");
		list();
		// A has no saved password, so it prompts; B has the right one and 256 colours; C has a
		// wrong one.
		profile("A", panel.port, "", COLORMODEL.C32bit, false);
		profile("B", panel.port, "secret", COLORMODEL.C256, false);
		profile("C", panel.port, "wrong", COLORMODEL.C32bit, false);
		int closed;
		// Binding to port 0 and closing right away leaves a port on which D's connection is
		// refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		profile("D", closed, "secret", COLORMODEL.C32bit, false);
		flow.background();

		AlertDialog prompt = promptedPassword("secret", true);
		// The prompt shows the message for a password entered late.
		assertEquals(app.getString(R.string.pw_late_dialog_message), message(prompt));
		AppDriver.press(DialogInterface.BUTTON_POSITIVE); // the save-password alert
		AlertDialog gestures = flow.get().getAlertBeforeConnect();
		assertTrue(gestures.isShowing());
		((CheckBox) AppDriver.find(gestures.getWindow().getDecorView(), CheckBox.class)).setChecked(true);
		VncCanvasActivity vnc = opened();
		// A progress dialog shows while the connection is being made.
		assertTrue("progress", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		connected(vnc);
		panel.await("pixel format bpp=32");
		assertEquals(0xffffff00, pixel(vnc, 60, 10)); // the yellow bar
		ImageView lock = vnc.findViewById(R.id.fakeEncryptionIndicatorImage);
		// A connection without TLS shows the unencrypted indicator.
		assertEquals(R.drawable.ic_unencrypted_indicator, shadowOf(lock.getDrawable()).getCreatedFromResId());
		disconnect(vnc);
		// The checkbox in the prompt saved the password in the profile.
		assertEquals("saved with the checkbox", "secret", row(0).getPassword());

		vnc = connected(tapRow(1));
		// The help, turned off earlier, no longer shows.
		assertFalse("don't show again", flow.get().getAlertBeforeConnect().isShowing());
		// Profile B asks for an 8-bit format, and the same pixel still comes out yellow after
		// conversion.
		panel.await("pixel format bpp=8 max=7,7,3 shift=0,3,6");
		assertEquals(0xffffff00, pixel(vnc, 60, 10));
		disconnect(vnc);

		// Row 2 fails authentication and row 3 is refused; both end in an error dialog and a
		// return to the list.
		for (int row = 2; row < 4; row++) {
			vnc = tapRow(row);
			AlertDialog error = alert();
			assertEquals(app.getString(R.string.error), shadowOf(error).getTitle().toString());
			assertTrue(message(error), message(error).contains(row == 2 ? "Authentication failed" : "refused"));
			error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			backAtList(vnc);
		}
	}

	/** A PKCS12 key store for the stand-in, made with keytool as the stand-in's comment says. */
	private File keyStore() throws Exception {
		File store = new File(tmp.getRoot(), "panel.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keyalg", "EC",
				"-dname", "CN=panel", "-validity", "3650", "-alias", "panel").redirectErrorStream(true).start();
		// Reads keytool's output to the end so it cannot block on a full pipe, then expects exit
		// code 0.
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		return store;
	}

	@Test
	public void job13_newCertificateDeclinedOrAcceptedAndStoredEnforcedEncryptionRefusedWithoutTls()
			throws Exception {
		File store = keyStore();
		Panel tls = new Panel("--password", "secret", "--keystore", store.getPath(), "--storepass", "secret");
		Panel plain = new Panel("--password", "secret");
		list();
		profile("A", tls.port, "secret", COLORMODEL.C32bit, false);
		// Profile B enforces encryption against the plain panel.
		profile("B", plain.port, "secret", COLORMODEL.C32bit, true);
		flow.background();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		byte[] certificate = keys.getCertificate("panel").getEncoded();
		// SHA-256 of the certificate as uppercase hex pairs separated by spaces, which is the form
		// the dialog shows.
		String thumbprint = HexFormat.ofDelimiter(" ").withUpperCase()
				.formatHex(MessageDigest.getInstance("SHA-256").digest(certificate));

		VncCanvasActivity vnc = tapRow(0);
		AlertDialog dialog = alert();
		assertTrue(message(dialog), message(dialog).startsWith(app.getString(R.string.SCVNCVC_SSL_New_Certificate)));
		assertTrue(message(dialog), message(dialog).contains(thumbprint));
		// Declining the new certificate closes the screen without connecting.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		backAtList(vnc);

		vnc = tapRow(0);
		// Accepting it connects and stores the certificate.
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		connected(vnc);
		tls.await("security 19 261");
		ImageView lock = vnc.findViewById(R.id.fakeEncryptionIndicatorImage);
		// A TLS session shows the encrypted indicator.
		assertEquals(R.drawable.ic_encrypted_indicator, shadowOf(lock.getDrawable()).getCreatedFromResId());
		disconnect(vnc);
		assertArrayEquals(certificate, row(0).getCertificate());

		vnc = tapRow(1);
		AlertDialog error = alert();
		// Enforced encryption against a panel without TLS is refused with its own message.
		assertEquals(app.getString(R.string.connection_ssl_refused), message(error));
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		backAtList(vnc);

		// In edit mode a row click opens the edit screen instead of connecting.
		flow.get().findViewById(R.id.fakeButtonEditMode).performClick();
		flow.rows().getChildAt(0).performClick();
		EditConnectionActivity edit = flow.open(EditConnectionActivity.class);
		edit.findViewById(R.id.showCertificate).performClick();
		assertTrue(message(alert()).contains(thumbprint));
		alert().cancel();
		// Reset deletes the stored certificate, and show then reports that there is none.
		edit.findViewById(R.id.resetCertificate).performClick();
		assertEquals(app.getString(R.string.ssl_certificate_deleted), ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.showCertificate).performClick();
		assertEquals(app.getString(R.string.ssl_no_certificate), message(alert()));
		flow.back(edit);
		// After the edit screen closes, the profile holds an empty certificate.
		assertEquals(0, row(0).getCertificate().length);
	}

	@Test
	public void job14_tapsAndKeysReachThePanelUnlessReadOnlyAndThePanelShowsAndHidesTheKeyboard()
			throws Exception {
		Panel panel = new Panel();
		listWith(panel);
		VncCanvasActivity vnc = connect();
		// a finger on the image point (100, 50), a second one beside it; the second lifts and the
		// first moves on before it lifts: the press is released where it was made, with no drag
		float[] at = { 100, 50 };
		vnc.vncCanvas.getImageMatrix().mapPoints(at);
		touch(vnc, MotionEvent.ACTION_DOWN, at[0], at[1]);
		// The pointer index shifted into the action marks the second finger.
		touch(vnc, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, at[0], at[1], at[0] + 80, at[1]);
		touch(vnc, MotionEvent.ACTION_MOVE, at[0], at[1], at[0] + 80, at[1]);
		touch(vnc, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, at[0], at[1], at[0] + 80, at[1]);
		touch(vnc, MotionEvent.ACTION_MOVE, at[0] + 60, at[1] + 40);
		touch(vnc, MotionEvent.ACTION_UP, at[0] + 60, at[1] + 40);
		// Only one press and one release reach the panel, both at the first finger's point.
		assertEquals("pointer x=100 y=50 buttons=1", panel.await("pointer "));
		assertEquals("pointer x=100 y=50 buttons=0", panel.await("pointer "));
		tap(vnc, 100, 50);
		assertEquals("pointer x=100 y=50 buttons=1", panel.await("pointer "));
		VncCanvasDrawable drawable = (VncCanvasDrawable) vnc.vncCanvas.getDrawable();
		// The panel reports the pointer position back, so the drawn cursor settles after a delay,
		// here at 98, 48.
		until("the panel's mouse position", () -> drawable.mouseX == 98 && drawable.mouseY == 48);
		key(vnc, KeyEvent.KEYCODE_A);
		panel.await("key keysym=0x61 down=1");
		panel.await("key keysym=0x61 down=0");

		// In read-only mode the tap at (10, 10) and key B must not reach the panel; key C, sent
		// after leaving that mode, must.
		vnc.findViewById(R.id.fakeButtonReadOnly).performClick();
		tap(vnc, 10, 10);
		key(vnc, KeyEvent.KEYCODE_B);
		vnc.findViewById(R.id.fakeButtonReadOnly).performClick();
		key(vnc, KeyEvent.KEYCODE_C);
		// Every line up to C's key-down is checked for the blocked input.
		for (String line : panel.upTo("key keysym=0x63 down=1")) {
			assertFalse("read-only let through " + line, line.contains("x=10 ") || line.contains("0x62"));
		}

		InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		// This tap is followed by the soft keyboard showing.
		tap(vnc, 240, 200);
		until("the keyboard", () -> shadowOf(keyboard).isSoftInputVisible());
		key(vnc, KeyEvent.KEYCODE_ENTER);
		panel.await("key keysym=0xff0d down=1");
		// Each check idles 50 ms more, so the hide that follows Enter can run.
		until("the keyboard to hide", () -> {
			AppDriver.idle(50);
			return !shadowOf(keyboard).isSoftInputVisible();
		});
	}

	@Test
	public void job15_writeAccessCancelledRefusedAndGranted() throws Exception {
		// This panel grants write access only for the password "write".
		Panel panel = new Panel("--write-password", "write");
		listWith(panel);
		VncCanvasActivity vnc = connect();
		// Without write access the canvas shows the no-input cursor.
		until("the no-input cursor", () -> ((VncCanvasDrawable) vnc.vncCanvas.getDrawable()).cursor == vnc.cursorNoInput);
		int toasts = 0;
		// Three rounds: cancel, a wrong password, then the right one.
		for (String password : new String[] { null, "wrong", "write" }) {
			// The previous dialog is saved so the wait below catches the new prompt.
			Dialog before = ShadowDialog.getLatestDialog();
			tap(vnc, 100, 50);
			panel.await("write access needed");
			until("the write-access prompt", () -> ShadowDialog.getLatestDialog() != before);
			AlertDialog prompt = alert();
			assertEquals(app.getString(R.string.on_auth_needed_message), message(prompt));
			// Cancelling shows no toast, so the count is still the one from the earlier rounds.
			assertEquals("no toast after cancel", toasts, ShadowToast.shownToastCount());
			if (password == null) {
				prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				// On cancel the client still sends a write password, and the panel logs the string
				// it received.
				panel.await("write password @%:?");
				panel.await("write access refused");
			} else {
				((EditText) shadowOf(prompt).getView()).setText(password);
				prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				panel.await("write password " + password);
				// The first typed password, the wrong one, expects the refused toast; the second
				// expects the granted toast.
				String toast = app.getString(toasts++ == 0 ? R.string.on_auth_refused : R.string.on_auth_granted);
				until(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
			}
		}
		// Once access is granted the special cursor is cleared and taps go through.
		until("the cursor of the active user", () -> ((VncCanvasDrawable) vnc.vncCanvas.getDrawable()).cursor == null);
		tap(vnc, 100, 50);
		assertEquals("pointer x=100 y=50 buttons=1", panel.await("pointer x=100"));
	}

	@Test
	public void job16_showKeysDrawsTheDeviceAroundTheScreenAndATapOnAKeySendsIt() throws Exception {
		Panel panel = new Panel();
		listWith(panel);
		VncCanvasActivity vnc = connect();
		// The bare screen is 320 px wide; with keys shown the device drawable is 520 by 320, with
		// the screen drawn at offset (40, 40).
		assertEquals(320, vnc.vncCanvas.getDrawable().getIntrinsicWidth());
		vnc.findViewById(R.id.fakeButtonShowKey).performClick();
		AppDriver.idle(1000);
		Drawable device = vnc.vncCanvas.getDrawable();
		assertEquals(520, device.getIntrinsicWidth());
		assertEquals(320, device.getIntrinsicHeight());
		Bitmap drawn = Bitmap.createBitmap(520, 320, Bitmap.Config.ARGB_8888);
		device.draw(new Canvas(drawn));
		// This pixel belongs to the case around the screen.
		assertEquals("the case", 0xff505860, drawn.getPixel(5, 5));
		assertEquals("the yellow bar", 0xffffff00, drawn.getPixel(40 + 60, 40 + 10));
		// A tap on a key beside the screen sends its press and release.
		tap(vnc, 435, 56);
		panel.await("key keysym=0xffbe down=1");
		panel.await("key keysym=0xffbe down=0");
		tap(vnc, 435, 96); // F2, then F3 within the double-tap time: each lift releases its key
		AppDriver.idle(100);
		tap(vnc, 435, 136);
		// Both lifts arrive, one release for each key.
		panel.await("key keysym=0xffbf down=0");
		panel.await("key keysym=0xffc0 down=0");
	}

	@Test
	public void job17_screenshotSavesAPngWithAGalleryEntryAndAToast() throws Exception {
		Panel panel = new Panel();
		listWith(panel);
		VncCanvasActivity vnc = connect();
		vnc.findViewById(R.id.buttonScreenshot).performClick();
		// The file is saved under Pictures/SmartClient in public external storage.
		File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"SmartClient").listFiles();
		assertEquals(1, shots.length);
		// The name is the nickname followed by eight digits and six digits.
		assertTrue(shots[0].getName(), shots[0].getName().matches("Panel_\\d{8}_\\d{6}\\.png"));
		Bitmap png = BitmapFactory.decodeFile(shots[0].getPath());
		assertEquals(320, png.getWidth());
		assertEquals(0xffffff00, png.getPixel(60, 10));
		// The content resolver received an insert into the external images table.
		assertTrue("a gallery entry", shadowOf(app.getContentResolver()).getInsertStatements().stream()
				.anyMatch(insert -> insert.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)));
		assertEquals(app.getString(R.string.screenshot_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void job18_disconnectConfirmedKeepsAThumbnailBlanksTheUnsavedPasswordAndTheToolbarHides()
			throws Exception {
		Panel panel = new Panel("--password", "secret");
		list();
		profile("Panel", panel.port, "", COLORMODEL.C32bit, false);
		flow.background();
		// The password is not saved, so it has to be blank after the session.
		promptedPassword("secret", false);
		VncCanvasActivity vnc = connected(opened());
		assertTrue(vnc.isToolbarDisplayed());
		// The toolbar hides after 5 s without input.
		AppDriver.idle(5000);
		assertFalse("hidden after 5 s", vnc.isToolbarDisplayed());
		int[] at = new int[2];
		vnc.findViewById(R.id.bottomToolbar).getLocationOnScreen(at);
		// Only the 25 dp handle stays above the bottom edge of the window.
		assertEquals("only the 25 dp handle shows", 25, vnc.getWindow().getDecorView().getHeight() - at[1]);

		vnc.findViewById(R.id.buttonDisconnect).performClick();
		// Cancelling the confirmation keeps the session open.
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(vnc.isFinishing());
		vnc.findViewById(R.id.buttonDisconnect).performClick();
		AlertDialog confirm = alert();
		assertEquals(app.getString(R.string.alert_before_disconnect_title), message(confirm));
		assertEquals("OK", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		panel.await("disconnected");
		backAtList(vnc);
		// The typed but unsaved password is blank again in the profile.
		assertEquals("", row(0).getPassword());
		// The session leaves a thumbnail file, and the row shows it instead of the default image.
		assertTrue(new File(row(0).getPicturePath()).isFile());
		ImageView picture = flow.rows().getChildAt(0).findViewById(R.id.connectionPicture);
		assertNotEquals(R.drawable.screenshot, shadowOf(picture.getDrawable()).getCreatedFromResId());
	}

	/** The seconds left that the idle countdown shows. */
	private static int seconds(AlertDialog countdown) {
		// The countdown text has the form "N s"; for example, "30 s" gives 30.
		return Integer.parseInt(((TextView) shadowOf(countdown).getView()).getText().toString().replace(" s", ""));
	}

	@Test
	public void job19_idleCountdownTapCancelsZeroDisconnectsLeavingDisconnectsUnlessBackgroundMode()
			throws Exception {
		Panel panel = new Panel();
		listWith(panel);
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(app).edit();
		// A 120000 ms timeout, that is 2 minutes, with background mode turned on.
		settings.putInt("FOREGROUND_IDLE_TIMEOUT", 120000).putBoolean("BACKGROUND_AS_FOREGROUND", true).commit();
		VncCanvasActivity vnc = connect();
		// In background mode, leaving and coming back keeps the session open.
		screen.pause().stop();
		screen.restart().resume();
		key(vnc, KeyEvent.KEYCODE_A);
		panel.await("key keysym=0x61 down=1");

		// After 60 s of a 120 s timeout the countdown shows 60 s left, within 1.
		AppDriver.idle(60000);
		AlertDialog countdown = alert();
		assertEquals(60, seconds(countdown), 1);
		// A tap on the countdown cancels it.
		shadowOf(countdown).getView().performClick();
		assertFalse("a tap cancels it", countdown.isShowing());
		AppDriver.idle(60000);
		countdown = alert();
		// 30 s into the second countdown about 30 s remain.
		AppDriver.idle(30000);
		assertEquals(30, seconds(countdown), 1);
		// 31 s more passes zero, which disconnects.
		AppDriver.idle(31000);
		panel.await("disconnected");
		backAtList(vnc);

		// With background mode off, stopping the screen ends the session.
		settings.putBoolean("BACKGROUND_AS_FOREGROUND", false).commit();
		vnc = connect();
		screen.pause().stop();
		panel.await("disconnected");
		until("the screen to close", vnc::isFinishing);
	}

	@Test
	public void job19_leavingASessionStartedThroughTheSaveAlertAsksForTheAppPasswordOnReturn() throws Exception {
		Panel panel = new Panel("--password", "secret");
		// Turns off the gestures help before connecting.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(SmartClient.ALERT_BEFORE_CONNECT, false).commit(); // no gestures help
		flow = ListFlow.firstRun("app");
		profile("Panel", panel.port, "", COLORMODEL.C32bit, false);
		// After the restart the list asks for the app password "app".
		flow.background();
		((EditText) AppDriver.find(Utils.mLoginDialog.getWindow().getDecorView(), EditText.class)).setText("app");
		Utils.mLoginDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		promptedPassword("secret", true);
		// Accepts the save-password alert, which starts the session.
		AppDriver.press(DialogInterface.BUTTON_POSITIVE); // the save-password alert
		VncCanvasActivity vnc = connected(opened());
		screen.pause().stop();
		panel.await("disconnected");
		// No login dialog exists while the screen is stopped.
		assertNull(Utils.mLoginDialog);
		backAtList(vnc);
		// Back at the list, the app password is asked for again.
		assertTrue("the app password is asked on return", Utils.mLoginDialog != null && Utils.mLoginDialog.isShowing());
	}
}
