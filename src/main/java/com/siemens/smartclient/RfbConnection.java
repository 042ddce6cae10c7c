package com.siemens.smartclient;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.siemens.emf.DeviceButtonDesc;
import com.siemens.emf.RLDReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * A VNC session with a panel: connects and authenticates through RfbProto, runs the message loop
 * that fills the pixel buffer (the device image from the panel's layout description, the screen
 * at its offsets) and passes the panel's messages to the OnSmartFunctionsListener, and sends the
 * user's pointer and key events.
 *
 * Threads: connectAndAuthenticate, doProtocolInitialisation and processNormalProtocol run on the
 * caller's connection thread. Input events come from the UI thread and are written by one sender
 * thread, so that no network access happens on the UI thread; closeConnection stops it and ends
 * the loop. Listener calls that touch views (mouse position, active user, keyboard, repaint) are
 * posted to the main looper; the others are made on the connection thread.
 */
public class RfbConnection {

	private static final String TAG = "RfbConnection";

	/** Windows virtual key codes of the layout's keys that have their own keysym */
	private static final int[][] VIRTUAL_KEYS = {
		{ 0x08, 0xff08 }, // back space
		{ 0x09, 0xff09 }, // tab
		{ 0x0d, 0xff0d }, // return
		{ 0x1b, 0xff1b }, // escape
		{ 0x21, 0xff55 }, // page up
		{ 0x22, 0xff56 }, // page down
		{ 0x23, 0xff57 }, // end
		{ 0x24, 0xff50 }, // home
		{ 0x25, 0xff51 }, // left
		{ 0x26, 0xff52 }, // up
		{ 0x27, 0xff53 }, // right
		{ 0x28, 0xff54 }, // down
		{ 0x2d, 0xff63 }, // insert
		{ 0x2e, 0xffff }, // delete
		{ 0x5d, 0xff67 }, // menu (applications key)
	};

	public volatile RfbProto rfb;
	public OnSmartFunctionsListener smartFuncListener;
	/** The certificate the panel presented when connectAndAuthenticate returned false */
	public X509Certificate certificate;
	/** VncConstants.CERTIFICATE_NEW or CERTIFICATES_MISMATCH_ERROR when connectAndAuthenticate returned false */
	public int errorNumber = -1;
	/** Module-test path: the layout description that processRLDProtocol reads */
	public InputStream iStream;

	private COLORMODEL colorModel = COLORMODEL.C32bit;
	private volatile boolean maintainConnection = true;
	private volatile boolean repaintsEnabled = true;
	private boolean connectionCompleted;
	private boolean closedReported;
	private FullBufferBitmapData bitmapData;
	private List<DeviceButtonDesc> deviceButtons;
	private DeviceButtonDesc pressedButton;
	private int frameBufferWidth;
	private int frameBufferHeight;
	private int lastPointerX;
	private int lastPointerY;
	private boolean viewUpdatePending;
	private final Paint fillPaint = new Paint();
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "RfbConnection sender");
			t.setDaemon(true);
			return t;
		}
	});

	public void setOnSmartFunctionsListener(OnSmartFunctionsListener listener) {
		smartFuncListener = listener;
	}

	/**
	 * Sets the colour model that doProtocolInitialisation asks the server for
	 */
	public void setPendingColorModel(COLORMODEL cm) {
		colorModel = cm;
	}

	/**
	 * Connects and authenticates. TLS (VeNCrypt X.509) is used when the panel offers it or the
	 * listener enforces encryption; the lite version uses no TLS. With TLS the presented
	 * certificate is compared with the stored one before any password is sent.
	 *
	 * @param storedCertificate DER bytes of the accepted certificate; null or empty when none
	 * @return false when the presented certificate is new or differs from the stored one: it is
	 *         then in certificate, errorNumber tells which, and the connection is closed
	 * @throws Exception when connecting or authentication fails; the message contains "SSL" when
	 *         enforced encryption is not available, is "ssl_not_supported_in_lite_version" when the
	 *         lite version meets a panel that offers only TLS, and is the server's reason or the
	 *         authentication_failed string when authentication fails
	 */
	public boolean connectAndAuthenticate(String host, int port, String user, String password,
			byte[] storedCertificate) throws Exception {
		if (password == null) {
			password = "";
		}
		if (user == null) {
			user = "";
		}
		boolean enforce = smartFuncListener != null && smartFuncListener.shouldEnforceEncryption();
		boolean lite = smartFuncListener != null && smartFuncListener.liteVersion();
		rfb = new RfbProto(host, port);
		try {
			return authenticate(user, password, storedCertificate, enforce, lite);
		} catch (Exception e) {
			rfb.close();
			throw e;
		}
	}

	private boolean authenticate(String user, String password, byte[] storedCertificate, boolean enforce,
			boolean lite) throws Exception {
		if (!maintainConnection) {
			throw new IOException("Connection closed");
		}
		rfb.connect();
		rfb.readVersionMsg();
		rfb.writeVersionMsg();
		int[] types = rfb.readSecurityTypes();
		boolean tlsOffered = offers(types, RfbProto.SEC_VENCRYPT);
		boolean plainOffered = offers(types, RfbProto.SEC_VNC_AUTH) || offers(types, RfbProto.SEC_NONE);
		if (lite && (enforce || (tlsOffered && !plainOffered))) {
			throw new IOException("ssl_not_supported_in_lite_version");
		}
		if (enforce && !tlsOffered) {
			throw new IOException("SSL connection refused: the panel offers no encryption");
		}

		int type;
		if (tlsOffered && !lite) {
			type = RfbProto.SEC_VENCRYPT;
		} else if (offers(types, RfbProto.SEC_VNC_AUTH)) {
			type = RfbProto.SEC_VNC_AUTH;
		} else if (offers(types, RfbProto.SEC_NONE)) {
			type = RfbProto.SEC_NONE;
		} else {
			throw new IOException("No supported security type offered: " + Arrays.toString(types));
		}
		rfb.writeSecurityType(type);
		if (type == RfbProto.SEC_VENCRYPT) {
			int subtype = rfb.negotiateVeNCrypt(password, enforce);
			if (subtype == RfbProto.VENCRYPT_X509_VNC || subtype == RfbProto.VENCRYPT_X509_PLAIN) {
				rfb.startTls();
				if (!checkCertificate(rfb.serverCertificate, storedCertificate)) {
					rfb.close();
					return false;
				}
			}
			if (subtype == RfbProto.VENCRYPT_X509_PLAIN) {
				rfb.writePlainAuth(user, password);
			} else if (subtype != RfbProto.SEC_NONE) {
				rfb.authenticateVNC(password);
			}
		} else if (type == RfbProto.SEC_VNC_AUTH) {
			rfb.authenticateVNC(password);
		}
		String reason = rfb.readSecurityResult();
		if (reason != null) {
			if (reason.length() == 0) {
				reason = smartFuncListener != null
						? smartFuncListener.getActivityResources().getString(R.string.authentication_failed)
						: "Authentication failed";
			}
			throw new IOException(reason);
		}
		return true;
	}

	private static boolean offers(int[] types, int type) {
		for (int t : types) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares the presented certificate (DER bytes) with the stored one. When they differ, the
	 * presented one is kept in certificate and errorNumber tells whether none was stored
	 * (CERTIFICATE_NEW) or another one (CERTIFICATES_MISMATCH_ERROR).
	 *
	 * @return true when they are the same
	 */
	boolean checkCertificate(X509Certificate presented, byte[] stored) throws CertificateEncodingException {
		if (stored != null && stored.length > 0 && Arrays.equals(presented.getEncoded(), stored)) {
			return true;
		}
		certificate = presented;
		errorNumber = (stored == null || stored.length == 0) ? VncConstants.CERTIFICATE_NEW
				: VncConstants.CERTIFICATES_MISMATCH_ERROR;
		return false;
	}

	/**
	 * ClientInit and ServerInit, then the pixel format of the pending colour model, the encodings
	 * (RRE, Raw and the panel messages) and a request for the whole screen.
	 */
	public void doProtocolInitialisation() throws IOException {
		rfb.writeClientInit();
		rfb.readServerInit();
		frameBufferWidth = rfb.framebufferWidth;
		frameBufferHeight = rfb.framebufferHeight;
		Log.i(TAG, "Desktop name is " + rfb.desktopName + ", size " + frameBufferWidth + "x" + frameBufferHeight);
		rfb.writeSetPixelFormat(colorModel.pixelFormat());
		rfb.writeSetEncodings(new int[] { RfbProto.ENCODING_RRE, RfbProto.ENCODING_RAW, RfbProto.ENCODING_PANEL });
		rfb.writeFramebufferUpdateRequest(0, 0, frameBufferWidth, frameBufferHeight, false);
	}

	/**
	 * The message loop; it returns when closeConnection was called and otherwise ends with the
	 * exception that broke the connection.
	 */
	public void processNormalProtocol() throws IOException {
		try {
			while (maintainConnection) {
				int type = rfb.readServerMessageType();
				switch (type) {
				case RfbProto.FRAMEBUFFER_UPDATE:
					readFramebufferUpdate();
					break;
				case RfbProto.SET_COLOUR_MAP_ENTRIES:
					rfb.readSetColourMapEntries();
					break;
				case RfbProto.BELL:
					break;
				case RfbProto.SERVER_CUT_TEXT:
					rfb.readServerCutText();
					break;
				case RfbProto.PANEL_MESSAGE:
					readPanelMessage();
					break;
				default:
					throw new IOException("Unknown RFB message type " + type);
				}
			}
		} catch (IOException e) {
			if (maintainConnection) {
				throw e;
			}
		} finally {
			rfb.close();
		}
	}

	private void readFramebufferUpdate() throws IOException {
		if (bitmapData == null) {
			// No layout came: the buffer is the framebuffer itself
			bitmapData = new FullBufferBitmapData(null, frameBufferWidth, frameBufferHeight, 0, 0);
		}
		int n = rfb.readFramebufferUpdate();
		for (int i = 0; i < n; i++) {
			rfb.readFramebufferUpdateRectHdr();
			int x = rfb.updateRectX, y = rfb.updateRectY, w = rfb.updateRectW, h = rfb.updateRectH;
			switch (rfb.updateRectEncoding) {
			case RfbProto.ENCODING_RAW:
				readRawRect(rfb.is, x, y, w, h);
				break;
			case RfbProto.ENCODING_RRE:
				readRRERect(rfb.is, x, y, w, h);
				break;
			default:
				throw new IOException("Unsupported encoding " + rfb.updateRectEncoding);
			}
		}
		rfb.writeFramebufferUpdateRequest(0, 0, frameBufferWidth, frameBufferHeight, true);
		if (!connectionCompleted) {
			connectionCompleted = true;
			if (smartFuncListener != null) {
				smartFuncListener.onConnectionCompleted();
			}
		} else if (repaintsEnabled) {
			postViewUpdate();
		}
	}

	/**
	 * Reads a Raw rectangle into the pixel buffer, converting each pixel through the colour model.
	 */
	private void readRawRect(DataInputStream in, int x, int y, int w, int h) throws IOException {
		int bpp = colorModel.bpp();
		byte[] row = new byte[w * bpp];
		int[] pixels = bitmapData.bitmapPixels;
		int left = x + bitmapData.framebufferoffsetX;
		int top = y + bitmapData.framebufferoffsetY;
		for (int j = 0; j < h; j++) {
			in.readFully(row);
			int dy = top + j;
			if (dy < 0 || dy >= bitmapData.deviceHeight) {
				continue;
			}
			int ptr = dy * bitmapData.deviceWidth;
			for (int i = 0; i < w; i++) {
				int dx = left + i;
				if (dx >= 0 && dx < bitmapData.deviceWidth) {
					pixels[ptr + dx] = colorModel.color(row, i * bpp);
				}
			}
		}
	}

	/**
	 * Reads an RRE rectangle: the background, then the sub-rectangles, each filled through
	 * FullBufferBitmapData.drawRect.
	 */
	private void readRRERect(DataInputStream in, int x, int y, int w, int h) throws IOException {
		int bpp = colorModel.bpp();
		int n = in.readInt();
		byte[] pixel = new byte[bpp];
		in.readFully(pixel);
		fillPaint.setColor(colorModel.color(pixel, 0));
		bitmapData.drawRect(x, y, w, h, fillPaint, true);
		for (int i = 0; i < n; i++) {
			in.readFully(pixel);
			int sx = in.readUnsignedShort();
			int sy = in.readUnsignedShort();
			int sw = in.readUnsignedShort();
			int sh = in.readUnsignedShort();
			fillPaint.setColor(colorModel.color(pixel, 0));
			bitmapData.drawRect(x + sx, y + sy, sw, sh, fillPaint, true);
		}
	}

	private void readPanelMessage() throws IOException {
		final int subtype = rfb.is.readUnsignedByte();
		switch (subtype) {
		case RfbProto.PANEL_DEVICE_LAYOUT:
			byte[] layout = rfb.readDeviceLayout();
			// The drawable holds the buffer made at connection completion; a later layout
			// would not reach it. A layout that cannot be drawn leaves the plain framebuffer.
			if (!connectionCompleted) {
				try {
					buildDeviceImage(layout);
				} catch (Exception e) {
					Log.e(TAG, "Device layout not usable: " + e);
				}
			}
			break;
		case RfbProto.PANEL_ACTIVE_USER:
			final boolean active = rfb.is.readUnsignedByte() != 0;
			postToListener(new Runnable() {
				@Override
				public void run() {
					smartFuncListener.setActiveUser(active);
				}
			});
			break;
		case RfbProto.PANEL_MOUSE_POSITION:
			final int x = rfb.is.readUnsignedShort();
			final int y = rfb.is.readUnsignedShort();
			postToListener(new Runnable() {
				@Override
				public void run() {
					smartFuncListener.setMousePosition(x, y);
					if (repaintsEnabled) {
						smartFuncListener.updateView();
					}
				}
			});
			break;
		case RfbProto.PANEL_SHOW_KEYBOARD:
			final boolean show = rfb.is.readUnsignedByte() != 0;
			postToListener(new Runnable() {
				@Override
				public void run() {
					smartFuncListener.showKeyboard(show);
				}
			});
			break;
		case RfbProto.PANEL_WRITE_ACCESS_NEEDED:
			if (smartFuncListener != null) {
				smartFuncListener.onAuthNeeded();
			}
			break;
		case RfbProto.PANEL_WRITE_ACCESS_GRANTED:
			if (smartFuncListener != null) {
				smartFuncListener.onAuthGranted();
			}
			break;
		case RfbProto.PANEL_WRITE_ACCESS_REFUSED:
			if (smartFuncListener != null) {
				smartFuncListener.onAuthRefused();
			}
			break;
		default:
			throw new IOException("Unknown panel message " + subtype);
		}
	}

	/**
	 * Module-test path: reads a layout description from iStream and builds the device image and
	 * pixel buffer as a DEVICE_LAYOUT message does.
	 */
	public void processRLDProtocol() throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = iStream.read(buf)) > 0) {
			data.write(buf, 0, n);
		}
		buildDeviceImage(data.toByteArray());
	}

	/**
	 * Draws the device image from a layout description and makes it the pixel buffer, the screen
	 * at the layout's offsets.
	 */
	private void buildDeviceImage(byte[] layout) throws Exception {
		RLDReader reader = new RLDReader(new ByteArrayInputStream(layout));
		Bitmap image = reader.getBitmap();
		bitmapData = new FullBufferBitmapData(image, reader.getDeviceWidth(), reader.getDeviceHeight(),
				reader.getScreenOffsetX(), reader.getScreenOffsetY());
		deviceButtons = reader.getDeviceButtonDescArray();
		reader.dispose();
		image.recycle();
	}

	public int[] getBitmapPixels() {
		return bitmapData.bitmapPixels;
	}

	public int getFrameBufferWidth() {
		return frameBufferWidth;
	}

	public int getFrameBufferHeight() {
		return frameBufferHeight;
	}

	public int getDeviceWidth() {
		return bitmapData.deviceWidth;
	}

	public int getDeviceHeight() {
		return bitmapData.deviceHeight;
	}

	public int framebufferoffsetX() {
		return bitmapData.framebufferoffsetX;
	}

	public int framebufferoffsetY() {
		return bitmapData.framebufferoffsetY;
	}

	public void disableRepaints() {
		repaintsEnabled = false;
	}

	public void enableRepaints() {
		repaintsEnabled = true;
		postViewUpdate();
	}

	/**
	 * Sends a pointer event at framebuffer coordinates (x, y), clamped to the framebuffer: the
	 * left button (or the right one) pressed while down, none pressed otherwise.
	 *
	 * @return false when there is no session to send to
	 */
	public boolean processPointerEvent(int x, int y, int action, int metaState, boolean down,
			boolean rightButton) {
		lastPointerX = Math.max(0, Math.min(x, frameBufferWidth - 1));
		lastPointerY = Math.max(0, Math.min(y, frameBufferHeight - 1));
		return sendPointer(lastPointerX, lastPointerY, down ? (rightButton ? 4 : 1) : 0);
	}

	/**
	 * Sends an Android key event as an X keysym press or release
	 *
	 * @return false when the key has no keysym or there is no session to send to
	 */
	public boolean processLocalKeyEvent(int keyCode, KeyEvent event) {
		int keysym = keysym(keyCode, event);
		if (keysym == 0) {
			return false;
		}
		return sendKey(keysym, event.getAction() == KeyEvent.ACTION_DOWN);
	}

	/**
	 * X keysym of an Android key: Enter, Backspace, Tab, Escape, arrows, F1 to F12 and Menu have
	 * their own; other keys send the character they type (Latin-1 directly, other Unicode
	 * characters as 0x01000000 plus the code point). 0 when the key types nothing.
	 */
	static int keysym(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_NUMPAD_ENTER:
			return 0xff0d;
		case KeyEvent.KEYCODE_DEL:
			return 0xff08;
		case KeyEvent.KEYCODE_TAB:
			return 0xff09;
		case KeyEvent.KEYCODE_ESCAPE:
			return 0xff1b;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 0xff51;
		case KeyEvent.KEYCODE_DPAD_UP:
			return 0xff52;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 0xff53;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 0xff54;
		case KeyEvent.KEYCODE_MENU:
			return 0xff67;
		default:
			break;
		}
		if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
			return 0xffbe + keyCode - KeyEvent.KEYCODE_F1;
		}
		int c = event.getUnicodeChar();
		if (c <= 0 || (c & KeyCharacterMap.COMBINING_ACCENT) != 0) {
			return 0;
		}
		return c < 0x100 ? c : 0x01000000 | c;
	}

	/**
	 * X keysym of a Windows virtual key code as the layout's keys carry it: F1 to F24, the keys in
	 * VIRTUAL_KEYS, and digits, capital letters and space as their characters.
	 */
	static int keysymForVirtualKey(int vk) {
		if (vk >= 0x70 && vk <= 0x87) {
			return 0xffbe + vk - 0x70;
		}
		for (int[] k : VIRTUAL_KEYS) {
			if (k[0] == vk) {
				return k[1];
			}
		}
		return vk;
	}

	/**
	 * A touch outside the screen while the device layout is shown, in device image coordinates:
	 * a press on a key of the layout sends its key down, the lift sends it up.
	 *
	 * @return true when a key event was sent
	 */
	public boolean handleExternalEvent(MotionEvent e) {
		if (deviceButtons == null) {
			return false;
		}
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			releasePressedButton();
			for (DeviceButtonDesc d : deviceButtons) {
				if (d.m_Rect.contains((int) e.getX(), (int) e.getY())) {
					pressedButton = d;
					return sendKey(keysymForVirtualKey(d.m_VKeyCode & 0xff), true);
				}
			}
			return false;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			return releasePressedButton();
		}
		return false;
	}

	private boolean releasePressedButton() {
		if (pressedButton == null) {
			return false;
		}
		int keysym = keysymForVirtualKey(pressedButton.m_VKeyCode & 0xff);
		pressedButton = null;
		return sendKey(keysym, false);
	}

	/**
	 * Sends the write-access password to the panel
	 */
	public void authenticateForceWriteAccessVNC(final String password) {
		send(new Sender() {
			@Override
			public void run() throws IOException {
				rfb.writeWriteAccessPassword(password);
			}
		});
	}

	/**
	 * Sends a pointer event with no button pressed at the last position, so that the press the
	 * panel refused, or the one that began a two-finger gesture, does not stay down.
	 */
	public void sendPointerEventAfterAuthRefused() {
		sendPointer(lastPointerX, lastPointerY, 0);
	}

	/**
	 * Ends the session: no connection is kept from now on, the socket is closed (which ends the
	 * message loop and a pending connect), the sender stops and the listener's onConnectionClosed
	 * follows once.
	 */
	public void closeConnection() {
		maintainConnection = false;
		sender.shutdownNow();
		if (rfb != null) {
			rfb.close();
		}
		boolean report;
		synchronized (this) {
			report = !closedReported;
			closedReported = true;
		}
		if (report && smartFuncListener != null) {
			smartFuncListener.onConnectionClosed();
		}
	}

	public boolean getMaintainConnection() {
		return maintainConnection;
	}

	/** A write on the session's output, done by the sender thread */
	private interface Sender {
		void run() throws IOException;
	}

	private boolean sendPointer(final int x, final int y, final int buttonMask) {
		return send(new Sender() {
			@Override
			public void run() throws IOException {
				rfb.writePointerEvent(x, y, buttonMask);
			}
		});
	}

	private boolean sendKey(final int keysym, final boolean down) {
		return send(new Sender() {
			@Override
			public void run() throws IOException {
				rfb.writeKeyEvent(keysym, down);
			}
		});
	}

	private boolean send(final Sender s) {
		if (!maintainConnection || rfb == null) {
			return false;
		}
		try {
			sender.execute(new Runnable() {
				@Override
				public void run() {
					try {
						s.run();
					} catch (IOException e) {
						// The message loop sees the broken connection and reports it
						Log.e(TAG, "Send failed: " + e);
					}
				}
			});
			return true;
		} catch (RejectedExecutionException e) {
			return false;
		}
	}

	/**
	 * Runs a listener call on the main looper while the session is kept, so that it may touch
	 * views.
	 */
	private void postToListener(final Runnable r) {
		if (smartFuncListener == null) {
			return;
		}
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (maintainConnection) {
					r.run();
				}
			}
		});
	}

	private void postViewUpdate() {
		synchronized (this) {
			if (viewUpdatePending) {
				return;
			}
			viewUpdatePending = true;
		}
		postToListener(new Runnable() {
			@Override
			public void run() {
				synchronized (RfbConnection.this) {
					viewUpdatePending = false;
				}
				smartFuncListener.updateView();
			}
		});
	}
}
