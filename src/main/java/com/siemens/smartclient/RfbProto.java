package com.siemens.smartclient;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * RFB 3.8 protocol (RFC 6143) over a socket, with the VeNCrypt X.509 security types and the
 * panel's private messages. Reading is done by one thread (the message loop); the write methods
 * are synchronized, so input events may be sent from another thread while the loop reads.
 */
public class RfbProto {

	static final String VERSION = "RFB 003.008\n";

	// Security types
	static final int SEC_NONE = 1;
	static final int SEC_VNC_AUTH = 2;
	static final int SEC_VENCRYPT = 19;
	// VeNCrypt subtypes
	static final int VENCRYPT_X509_VNC = 261;
	static final int VENCRYPT_X509_PLAIN = 262;

	// Client to server messages
	static final int SET_PIXEL_FORMAT = 0;
	static final int SET_ENCODINGS = 2;
	static final int FRAMEBUFFER_UPDATE_REQUEST = 3;
	static final int KEY_EVENT = 4;
	static final int POINTER_EVENT = 5;

	// Server to client messages
	static final int FRAMEBUFFER_UPDATE = 0;
	static final int SET_COLOUR_MAP_ENTRIES = 1;
	static final int BELL = 2;
	static final int SERVER_CUT_TEXT = 3;

	/** Private message type of the panel messages, both ways; a sub-type byte follows. */
	static final int PANEL_MESSAGE = 200;
	// Panel to client sub-types
	static final int PANEL_DEVICE_LAYOUT = 0;
	static final int PANEL_ACTIVE_USER = 1;
	static final int PANEL_MOUSE_POSITION = 2;
	static final int PANEL_SHOW_KEYBOARD = 3;
	static final int PANEL_WRITE_ACCESS_NEEDED = 4;
	static final int PANEL_WRITE_ACCESS_GRANTED = 5;
	static final int PANEL_WRITE_ACCESS_REFUSED = 6;
	// Client to panel sub-types
	static final int PANEL_WRITE_ACCESS_PASSWORD = 0;

	// Encodings
	static final int ENCODING_RAW = 0;
	static final int ENCODING_RRE = 2;
	/** Pseudo-encoding by which the client announces that it understands the panel messages. */
	static final int ENCODING_PANEL = 0x53434C31;

	/** Largest layout description or cut text accepted, so a broken length cannot exhaust memory. */
	static final int MAX_MESSAGE_LENGTH = 16 << 20;
	static final int CONNECT_TIMEOUT = 10000;

	/**
	 * True once the session runs over TLS
	 */
	public boolean sslEnabled;

	/** The certificate the server presented in the TLS handshake, null without TLS */
	X509Certificate serverCertificate;

	final String host;
	final int port;
	private final Socket socket;
	DataInputStream is;
	private OutputStream os;

	int framebufferWidth;
	int framebufferHeight;
	String desktopName;

	// Header of the rectangle being read from a FramebufferUpdate
	int updateRectX, updateRectY, updateRectW, updateRectH, updateRectEncoding;

	/**
	 * The socket exists before connect(), so close() also ends a connection attempt that is
	 * still waiting.
	 */
	RfbProto(String host, int port) {
		this.host = host;
		this.port = port;
		socket = new Socket();
	}

	/**
	 * Opens the TCP connection
	 */
	void connect() throws IOException {
		socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		socket.setTcpNoDelay(true);
		is = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 16384));
		os = socket.getOutputStream();
	}

	/**
	 * Closes the TCP socket, which ends a blocked read or connect. The plain socket is closed even
	 * under TLS, so that no close alert has to be written from the calling thread.
	 */
	void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	/**
	 * Reads the server's protocol version and answers with 3.8; servers below 3.8 are refused.
	 */
	void readVersionMsg() throws IOException {
		byte[] b = new byte[12];
		is.readFully(b);
		String version = new String(b, StandardCharsets.US_ASCII);
		if (!version.startsWith("RFB ") || b[7] != '.' || b[11] != '\n') {
			throw new IOException("Host " + host + " port " + port + " is not an RFB server");
		}
		int major = Integer.parseInt(version.substring(4, 7));
		int minor = Integer.parseInt(version.substring(8, 11));
		if (major < 3 || (major == 3 && minor < 8)) {
			throw new IOException("RFB server does not support protocol version 3.8 (" + version.trim() + ")");
		}
	}

	synchronized void writeVersionMsg() throws IOException {
		os.write(VERSION.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Reads the security types the server offers; none offered fails with the server's reason.
	 */
	int[] readSecurityTypes() throws IOException {
		int n = is.readUnsignedByte();
		if (n == 0) {
			throw new IOException(readReason());
		}
		int[] types = new int[n];
		for (int i = 0; i < n; i++) {
			types[i] = is.readUnsignedByte();
		}
		return types;
	}

	synchronized void writeSecurityType(int type) throws IOException {
		os.write(type);
	}

	/**
	 * Reads the SecurityResult; returns null on success, otherwise the server's reason ("" when it
	 * gave none).
	 */
	String readSecurityResult() throws IOException {
		int result = is.readInt();
		if (result == 0) {
			return null;
		}
		return readReason();
	}

	private String readReason() throws IOException {
		return new String(readBytes(is.readInt(), "reason"), StandardCharsets.UTF_8);
	}

	/**
	 * VNC authentication: encrypts the server's 16-byte challenge with DES, the key being the
	 * password's first 8 characters padded with zeros, each key byte bit-reversed.
	 */
	void authenticateVNC(String password) throws Exception {
		byte[] challenge = new byte[16];
		is.readFully(challenge);
		byte[] response = vncAuthResponse(password, challenge);
		synchronized (this) {
			os.write(response);
		}
	}

	static byte[] vncAuthResponse(String password, byte[] challenge) throws Exception {
		byte[] key = new byte[8];
		byte[] pw = password.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < Math.min(8, pw.length); i++) {
			key[i] = (byte) (Integer.reverse(pw[i] & 0xff) >>> 24);
		}
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		return des.doFinal(challenge);
	}

	/**
	 * VeNCrypt 0.2 negotiation up to the subtype the server accepted. The X.509 subtype is chosen
	 * when offered: X509Vnc when the password fits into VNC authentication's 8 characters (or
	 * X509Plain is not offered), else X509Plain. Without an X.509 subtype, VNC authentication or
	 * None inside VeNCrypt is taken unless TLS is required.
	 *
	 * @return the accepted subtype
	 */
	int negotiateVeNCrypt(String password, boolean tlsRequired) throws IOException {
		int major = is.readUnsignedByte();
		int minor = is.readUnsignedByte();
		if (major != 0 || minor < 2) {
			throw new IOException("Unsupported VeNCrypt version " + major + "." + minor);
		}
		synchronized (this) {
			os.write(new byte[] { 0, 2 });
		}
		if (is.readUnsignedByte() != 0) {
			throw new IOException("VeNCrypt version 0.2 refused by the server");
		}
		int n = is.readUnsignedByte();
		boolean x509Vnc = false, x509Plain = false, vncAuth = false, none = false;
		for (int i = 0; i < n; i++) {
			int sub = is.readInt();
			x509Vnc |= sub == VENCRYPT_X509_VNC;
			x509Plain |= sub == VENCRYPT_X509_PLAIN;
			vncAuth |= sub == SEC_VNC_AUTH;
			none |= sub == SEC_NONE;
		}
		int chosen;
		if (x509Vnc && (password.length() <= 8 || !x509Plain)) {
			chosen = VENCRYPT_X509_VNC;
		} else if (x509Plain) {
			chosen = VENCRYPT_X509_PLAIN;
		} else if (tlsRequired) {
			throw new IOException("SSL: the server offers no X.509 encryption");
		} else if (vncAuth) {
			chosen = SEC_VNC_AUTH;
		} else if (none) {
			chosen = SEC_NONE;
		} else {
			throw new IOException("SSL: no supported VeNCrypt subtype");
		}
		byte[] b = new byte[4];
		putInt(b, 0, chosen);
		synchronized (this) {
			os.write(b);
		}
		if (is.readUnsignedByte() != 1) {
			throw new IOException("VeNCrypt subtype " + chosen + " refused by the server");
		}
		return chosen;
	}

	/**
	 * Starts TLS on the connection. Any certificate is accepted at handshake level; the presented
	 * one is kept in serverCertificate for the caller to compare with the stored one.
	 */
	void startTls() throws Exception {
		TrustManager keeper = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				serverCertificate = chain != null && chain.length > 0 ? chain[0] : null;
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { keeper }, null);
		SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true);
		ssl.setUseClientMode(true);
		ssl.startHandshake();
		if (serverCertificate == null) {
			throw new IOException("SSL: the server presented no certificate");
		}
		is = new DataInputStream(new BufferedInputStream(ssl.getInputStream(), 16384));
		os = ssl.getOutputStream();
		sslEnabled = true;
	}

	/**
	 * X509Plain credentials: U32 user length, U32 password length, user, password (UTF-8)
	 */
	synchronized void writePlainAuth(String user, String password) throws IOException {
		byte[] u = user.getBytes(StandardCharsets.UTF_8);
		byte[] p = password.getBytes(StandardCharsets.UTF_8);
		byte[] b = new byte[8 + u.length + p.length];
		putInt(b, 0, u.length);
		putInt(b, 4, p.length);
		System.arraycopy(u, 0, b, 8, u.length);
		System.arraycopy(p, 0, b, 8 + u.length, p.length);
		os.write(b);
	}

	/**
	 * ClientInit with the shared flag set
	 */
	synchronized void writeClientInit() throws IOException {
		os.write(1);
	}

	void readServerInit() throws IOException {
		framebufferWidth = is.readUnsignedShort();
		framebufferHeight = is.readUnsignedShort();
		is.readFully(new byte[16]); // the server's pixel format; the client sets its own
		desktopName = new String(readBytes(is.readInt(), "desktop name"), StandardCharsets.UTF_8);
	}

	synchronized void writeSetPixelFormat(byte[] pixelFormat) throws IOException {
		byte[] b = new byte[20];
		b[0] = SET_PIXEL_FORMAT;
		System.arraycopy(pixelFormat, 0, b, 4, 16);
		os.write(b);
	}

	synchronized void writeSetEncodings(int[] encodings) throws IOException {
		byte[] b = new byte[4 + 4 * encodings.length];
		b[0] = SET_ENCODINGS;
		b[2] = (byte) (encodings.length >> 8);
		b[3] = (byte) encodings.length;
		for (int i = 0; i < encodings.length; i++) {
			putInt(b, 4 + 4 * i, encodings[i]);
		}
		os.write(b);
	}

	synchronized void writeFramebufferUpdateRequest(int x, int y, int w, int h, boolean incremental)
			throws IOException {
		byte[] b = new byte[10];
		b[0] = FRAMEBUFFER_UPDATE_REQUEST;
		b[1] = (byte) (incremental ? 1 : 0);
		putShort(b, 2, x);
		putShort(b, 4, y);
		putShort(b, 6, w);
		putShort(b, 8, h);
		os.write(b);
	}

	synchronized void writePointerEvent(int x, int y, int buttonMask) throws IOException {
		byte[] b = new byte[6];
		b[0] = POINTER_EVENT;
		b[1] = (byte) buttonMask;
		putShort(b, 2, x);
		putShort(b, 4, y);
		os.write(b);
	}

	synchronized void writeKeyEvent(int keysym, boolean down) throws IOException {
		byte[] b = new byte[8];
		b[0] = KEY_EVENT;
		b[1] = (byte) (down ? 1 : 0);
		putInt(b, 4, keysym);
		os.write(b);
	}

	/**
	 * Panel message WRITE_ACCESS_PASSWORD: U32 length, UTF-8 bytes
	 */
	synchronized void writeWriteAccessPassword(String password) throws IOException {
		byte[] p = password.getBytes(StandardCharsets.UTF_8);
		byte[] b = new byte[6 + p.length];
		b[0] = (byte) PANEL_MESSAGE;
		b[1] = PANEL_WRITE_ACCESS_PASSWORD;
		putInt(b, 2, p.length);
		System.arraycopy(p, 0, b, 6, p.length);
		os.write(b);
	}

	/**
	 * Reads the type of the next server message
	 */
	int readServerMessageType() throws IOException {
		return is.readUnsignedByte();
	}

	/**
	 * Reads the rest of a FramebufferUpdate header
	 *
	 * @return the number of rectangles that follow
	 */
	int readFramebufferUpdate() throws IOException {
		is.readByte(); // padding
		return is.readUnsignedShort();
	}

	void readFramebufferUpdateRectHdr() throws IOException {
		updateRectX = is.readUnsignedShort();
		updateRectY = is.readUnsignedShort();
		updateRectW = is.readUnsignedShort();
		updateRectH = is.readUnsignedShort();
		updateRectEncoding = is.readInt();
	}

	/**
	 * Reads a ServerCutText message and passes over its text
	 */
	void readServerCutText() throws IOException {
		is.readFully(new byte[3]);
		skip(is.readInt());
	}

	/**
	 * Reads a SetColourMapEntries message and passes over it (the client asks for true colour)
	 */
	void readSetColourMapEntries() throws IOException {
		is.readFully(new byte[3]);
		skip(is.readUnsignedShort() * 6);
	}

	/**
	 * Reads the DEVICE_LAYOUT payload: U32 length, then the layout description
	 */
	byte[] readDeviceLayout() throws IOException {
		return readBytes(is.readInt(), "device layout");
	}

	private void skip(int len) throws IOException {
		readBytes(len, "message");
	}

	/**
	 * Reads len bytes of a message part; a length below 0 or above MAX_MESSAGE_LENGTH fails with
	 * "Invalid <what> length".
	 */
	private byte[] readBytes(int len, String what) throws IOException {
		if (len < 0 || len > MAX_MESSAGE_LENGTH) {
			throw new IOException("Invalid " + what + " length " + len);
		}
		byte[] data = new byte[len];
		is.readFully(data);
		return data;
	}

	private static void putShort(byte[] b, int at, int v) {
		b[at] = (byte) (v >> 8);
		b[at + 1] = (byte) v;
	}

	private static void putInt(byte[] b, int at, int v) {
		b[at] = (byte) (v >> 24);
		b[at + 1] = (byte) (v >> 16);
		b[at + 2] = (byte) (v >> 8);
		b[at + 3] = (byte) v;
	}
}
