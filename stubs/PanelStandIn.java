/*
 * Stand-in for an operator panel's VNC server with the panel extensions. The panel is a device
 * that cannot be had here, so this plain JDK program plays its server side: RFB 3.8 with the
 * security types None, VNC authentication and VeNCrypt (X509Vnc, X509Plain), a fixed test picture
 * in the pixel format the client asks for (Raw or RRE), and the private panel messages (type 200):
 * device layout, active user, mouse position, show keyboard and write access.
 *
 * Start (Java 17 single-file launcher, from the project's root):
 *   java stubs/PanelStandIn.java --port 5900 [--bind 127.0.0.1] [--password PW]
 *        [--write-password WPW] [--keystore FILE --storepass PW] [--tls-only]
 *        [--width 320 --height 240]
 * --port 0 takes a free port. A key store for TLS is made with:
 *   keytool -genkeypair -keystore panel.p12 -storetype PKCS12 -storepass secret -keyalg RSA
 *           -dname CN=panel -validity 3650 -alias panel
 *
 * Each connection starts from the fixed picture (colour bars, a grey ramp, and at (W*5/8, H*3/4),
 * W/4 x H/6 the keyboard rectangle); without --password, VeNCrypt takes any password. The layout
 * (320x240 picture): device 520x320, screen at 40,40, keys F1-F6 (virtual key codes 0x70-0x75)
 * of 90x32 at x 390, y 40 + 40 * i.
 *
 * Standard output, one line each, flushed:
 *   listening on PORT
 *   connected HOST:PORT / disconnected
 *   security TYPE[ SUBTYPE] / auth ok / auth failed
 *   pixel format bpp=B max=R,G,B shift=R,G,B / encodings rre=BOOL panel=BOOL
 *   update ENC X,Y WxH          (full and change updates; not the keep-alive ones)
 *   pointer x=X y=Y buttons=MASK
 *   key keysym=0xHEX down=0|1
 *   write access needed
 *   write password TEXT, then write access granted / write access refused
 *   error EXCEPTION              (the connection is closed)
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Parses the command line, listens on the loopback port and serves each client in its own thread.
 */
public class PanelStandIn {
	/** Pseudo-encoding by which a client announces that it understands the panel messages. */
	static final int PANEL_ENCODING = 0x53434C31;
	/** Private message type of the panel messages, both ways. */
	static final int PANEL_MESSAGE = 200;
	static final int DEVICE_LAYOUT = 0;
	static final int ACTIVE_USER = 1;
	static final int MOUSE_POSITION = 2;
	static final int SHOW_KEYBOARD = 3;
	static final int WRITE_ACCESS_NEEDED = 4;
	static final int WRITE_ACCESS_GRANTED = 5;
	static final int WRITE_ACCESS_REFUSED = 6;
	/** Windows virtual key code of F1; the layout's keys carry F1 to F6. */
	static final int VK_F1 = 0x70;
	static final int KEY_COUNT = 6;
	/** Milliseconds after which an incremental request with nothing changed gets a small update. */
	static final int IDLE_UPDATE_MS = 500;

	static int width = 320, height = 240;
	static String password, writePassword;
	static boolean tlsOnly;
	static SSLContext tls;
	static final SecureRandom RANDOM = new SecureRandom();
	static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "idle-updates");
		t.setDaemon(true);
		return t;
	});

	public static void main(String[] args) throws Exception {
		int port = 5900;
		String bind = "127.0.0.1";
		String keystore = null, storepass = "";
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.equals("--tls-only")) {
				tlsOnly = true;
				continue;
			}
			if (i + 1 >= args.length) {
				usage("missing value for " + a);
			}
			String v = args[++i];
			switch (a) {
				case "--port": port = Integer.parseInt(v); break;
				case "--bind": bind = v; break;
				case "--password": password = v; break;
				case "--write-password": writePassword = v; break;
				case "--keystore": keystore = v; break;
				case "--storepass": storepass = v; break;
				case "--width": width = Integer.parseInt(v); break;
				case "--height": height = Integer.parseInt(v); break;
				default: usage("unknown option " + a);
			}
		}
		if (tlsOnly && keystore == null) {
			usage("--tls-only needs --keystore");
		}
		if (width < 16 || height < 16 || width > 4096 || height > 4096) {
			usage("width and height must be 16 to 4096");
		}
		if (keystore != null) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream f = new FileInputStream(keystore)) {
				ks.load(f, storepass.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, storepass.toCharArray());
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
		}
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(bind), port));
		print("listening on " + server.getLocalPort());
		while (true) {
			Socket s = server.accept();
			s.setTcpNoDelay(true);
			Thread t = new Thread(new Session(s), "client-" + s.getPort());
			t.start();
		}
	}

	static void usage(String message) {
		System.err.println(message);
		System.err.println("usage: java stubs/PanelStandIn.java --port N [--bind ADDR] [--password PW]"
				+ " [--write-password WPW] [--keystore FILE --storepass PW] [--tls-only] [--width W --height H]");
		System.exit(2);
	}

	/** Prints one line on standard output and flushes it, so that a test reading it sees it at once. */
	static void print(String line) {
		synchronized (System.out) {
			System.out.println(line);
			System.out.flush();
		}
	}

	/** The test picture, 0xRRGGBB: eight colour bars, a grey ramp below them and the keyboard rectangle. */
	static int[] testPicture(int w, int h) {
		int[] bars = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000};
		int[] p = new int[w * h];
		int barsBottom = h * 2 / 3;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int g = x * 255 / (w - 1);
				p[y * w + x] = y < barsBottom ? bars[x * 8 / w] : (g << 16) | (g << 8) | g;
			}
		}
		int[] k = keyboardRect(w, h);
		for (int y = k[1]; y < k[1] + k[3]; y++) {
			for (int x = k[0]; x < k[0] + k[2]; x++) {
				boolean border = x == k[0] || y == k[1] || x == k[0] + k[2] - 1 || y == k[1] + k[3] - 1;
				// little dark keys on a light grey field, 4 by 2
				int cx = (x - k[0]) * 4 % k[2];
				int cy = (y - k[1]) * 2 % k[3];
				boolean key = cx > k[2] / 5 && cx < k[2] * 4 / 5 && cy > k[3] / 4 && cy < k[3] * 3 / 4;
				p[y * w + x] = border || key ? 0x404040 : 0xC0C0C0;
			}
		}
		return p;
	}

	/** x, y, width, height of the rectangle whose press asks the client for its keyboard. */
	static int[] keyboardRect(int w, int h) {
		return new int[] {w * 5 / 8, h * 3 / 4, w / 4, h / 6};
	}

	/** The device layout description as RLDReader reads it: SCRN, BTNS, the frame's EMF, one WMF a key. */
	static byte[] buildLayout(int w, int h) {
		int ox = 40, oy = 40, keyW = 90, keyH = 32, gap = 8;
		int keyX = ox + w + 30;
		int keysBottom = oy + KEY_COUNT * keyH + (KEY_COUNT - 1) * gap;
		int devW = keyX + keyW + 40;
		int devH = Math.max(oy + h + 40, keysBottom + 40);

		Le scrn = new Le();
		scrn.i32(0).i32(0).i32(devW).i32(devH);
		scrn.i32(ox).i32(oy).i32(ox + w).i32(oy + h);
		scrn.ascii("FRME").i32(KEY_COUNT);

		Le btns = new Le();
		for (int i = 0; i < KEY_COUNT; i++) {
			int top = oy + i * (keyH + gap);
			btns.i8(0).i8(VK_F1 + i).i8(0).i8(0);
			btns.i32(keyX).i32(top).i32(keyX + keyW).i32(top + keyH);
			btns.i32(0).i32(0).i32(0).i32(0);
			btns.ascii(keyId(i));
			btns.i32(0x000000).i16(12).i16(0);
			btns.utf16("Sans", 32).utf16(centred("F" + (i + 1), 21), 21);
			btns.i16(0);
		}

		Le rld = new Le();
		rld.entry("SCRN", scrn.toByteArray());
		rld.entry("BTNS", btns.toByteArray());
		rld.entry("FRME", frameEmf(devW, devH, new int[] {ox, oy, ox + w, oy + h},
				new int[] {keyX, oy, keyX + keyW, keysBottom}));
		for (int i = 0; i < KEY_COUNT; i++) {
			rld.entry(keyId(i), keyWmf(keyW, keyH));
		}
		return rld.toByteArray();
	}

	/**
	 * The label padded with spaces on both sides to the whole text field: RLDReader centres all
	 * 21 characters of it on the key, so padding at the end only would push the label aside.
	 */
	static String centred(String label, int units) {
		int left = (units - label.length()) / 2;
		return " ".repeat(left) + label + " ".repeat(units - left - label.length());
	}

	static String keyId(int i) {
		return String.format("K%03d", i + 1);
	}

	/** EMF of the device frame: a grey case, a dark bezel round the screen and a panel behind the keys. */
	static byte[] frameEmf(int devW, int devH, int[] screen, int[] keys) {
		Le body = new Le();
		int records = 0;
		int[][] areas = {{0, 0, devW, devH}, {screen[0] - 6, screen[1] - 6, screen[2] + 6, screen[3] + 6},
				{keys[0] - 8, keys[1] - 8, keys[2] + 8, keys[3] + 8}};
		int[] colours = {0x505860, 0x202020, 0x707880};
		for (int i = 0; i < areas.length; i++) {
			int[] a = areas[i];
			int c = colours[i];
			// EMR_CREATEBRUSHINDIRECT: handle 1, BS_SOLID, COLORREF (red byte first), no hatch
			body.i32(39).i32(24).i32(1).i32(0).i8(c >> 16).i8(c >> 8).i8(c).i8(0).i32(0);
			// EMR_SELECTOBJECT
			body.i32(37).i32(12).i32(1);
			// EMR_POLYGON16: bounds, count, points
			body.i32(86).i32(8 + 16 + 4 + 4 * 4).i32(a[0]).i32(a[1]).i32(a[2] - 1).i32(a[3] - 1).i32(4);
			body.i16(a[0]).i16(a[1]).i16(a[2]).i16(a[1]).i16(a[2]).i16(a[3]).i16(a[0]).i16(a[3]);
			records += 3;
		}
		// EMR_DELETEOBJECT, EMR_EOF
		body.i32(40).i32(12).i32(1);
		body.i32(14).i32(20).i32(0).i32(16).i32(20);
		records += 2;

		Le emf = new Le();
		int total = 88 + body.size();
		// EMR_HEADER; the bounds' height is the device's, so RLDReader draws at scale 1
		emf.i32(1).i32(88).i32(0).i32(0).i32(devW).i32(devH);
		emf.i32(0).i32(0).i32(devW * 2646 / 100).i32(devH * 2646 / 100);
		emf.i32(0x464D4520).i32(0x10000).i32(total).i32(records + 1).i16(2).i16(0);
		emf.i32(0).i32(0).i32(0).i32(1024).i32(768).i32(271).i32(203);
		emf.write(body.toByteArray(), 0, body.size());
		return emf.toByteArray();
	}

	/** Placeable WMF of one key: a light face with a dark border (the label is the key's text). */
	static byte[] keyWmf(int w, int h) {
		Le rec = new Le();
		rec.i32(5).i16(0x020B).i16(0).i16(0);                     // META_SETWINDOWORG y, x
		rec.i32(5).i16(0x020C).i16(h).i16(w);                     // META_SETWINDOWEXT y, x
		rec.i32(7).i16(0x02FC).i16(0).i8(0xE0).i8(0xE4).i8(0xE8).i8(0).i16(0); // META_CREATEBRUSHINDIRECT
		rec.i32(4).i16(0x012D).i16(0);                            // META_SELECTOBJECT 0
		rec.i32(7).i16(0x041B).i16(h).i16(w).i16(0).i16(0);       // META_RECTANGLE bottom, right, top, left
		rec.i32(8).i16(0x02FA).i16(0).i16(2).i16(0).i8(0x30).i8(0x30).i8(0x30).i8(0); // META_CREATEPENINDIRECT
		rec.i32(4).i16(0x012D).i16(1);                            // META_SELECTOBJECT 1
		rec.i32(7).i16(0x041B).i16(h - 1).i16(w - 1).i16(1).i16(1);
		rec.i32(4).i16(0x01F0).i16(1);                            // META_DELETEOBJECT
		rec.i32(4).i16(0x01F0).i16(0);
		rec.i32(3).i16(0x0000);                                   // META_EOF

		Le wmf = new Le();
		int[] placeable = {0xCDD7, 0x9AC6, 0, 0, 0, w, h, 96, 0, 0};
		int checksum = 0;
		for (int word : placeable) {
			wmf.i16(word);
			checksum ^= word;
		}
		wmf.i16(checksum);
		int words = 9 + rec.size() / 2;
		// META_HEADER: memory metafile, 9 words, version 3.0, size in words, 2 objects, largest record 8
		wmf.i16(1).i16(9).i16(0x0300).i16(words & 0xFFFF).i16(words >>> 16).i16(2).i32(8).i16(0);
		wmf.write(rec.toByteArray(), 0, rec.size());
		return wmf.toByteArray();
	}

	/** DES of the VNC challenge with the password's first 8 characters, each key byte bit-reversed. */
	static byte[] vncResponse(String pw, byte[] challenge) throws Exception {
		byte[] key = new byte[8];
		byte[] p = pw.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < Math.min(8, p.length); i++) {
			key[i] = (byte) (Integer.reverse(p[i] & 0xFF) >>> 24);
		}
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		return des.doFinal(challenge);
	}

	/** Little-endian byte builder for the layout description. */
	static final class Le extends ByteArrayOutputStream {
		Le i8(int v) {
			write(v & 0xFF);
			return this;
		}

		Le i16(int v) {
			return i8(v).i8(v >> 8);
		}

		Le i32(int v) {
			return i16(v).i16(v >> 16);
		}

		Le ascii(String s) {
			byte[] b = s.getBytes(StandardCharsets.US_ASCII);
			write(b, 0, b.length);
			return this;
		}

		/** A fixed array of UTF-16LE code units, padded with zeros. */
		Le utf16(String s, int units) {
			for (int i = 0; i < units; i++) {
				i16(i < s.length() ? s.charAt(i) : 0);
			}
			return this;
		}

		/** An RLD entry: 4-byte ID, length including the 8 header bytes, data. */
		Le entry(String id, byte[] data) {
			ascii(id).i32(8 + data.length);
			write(data, 0, data.length);
			return this;
		}
	}

	/**
	 * One client connection: handshake, then the message loop. Writes go through {@link #lock},
	 * as the idle-update timer writes too.
	 */
	static final class Session implements Runnable {
		final Object lock = new Object();
		Socket sock;
		DataInputStream in;
		DataOutputStream out;
		final int[] picture = testPicture(width, height);
		int bpp = 32;
		boolean bigEndian;
		int redMax = 255, greenMax = 255, blueMax = 255, redShift = 16, greenShift = 8, blueShift = 0;
		boolean rre, panel, layoutSent;
		boolean writeAccess = writePassword == null;
		int buttons;
		/** pending incremental request x, y, w, h, or null */
		int[] pending;
		long pendingSeq;
		/** changed area x0, y0, x1, y1 (exclusive), or null */
		int[] dirty;
		volatile boolean closed;

		Session(Socket s) {
			sock = s;
		}

		@Override
		public void run() {
			print("connected " + sock.getInetAddress().getHostAddress() + ":" + sock.getPort());
			try {
				in = new DataInputStream(sock.getInputStream());
				out = new DataOutputStream(sock.getOutputStream());
				if (handshake()) {
					in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
					out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
					serverInit();
					loop();
				}
			} catch (EOFException e) {
				// client went away
			} catch (Exception e) {
				print("error " + e);
			} finally {
				closed = true;
				try {
					sock.close();
				} catch (IOException e) {
					// closing anyway
				}
				print("disconnected");
			}
		}

		/** Version, security types and authentication; false when the client is turned away. */
		boolean handshake() throws Exception {
			out.write("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			byte[] v = new byte[12];
			in.readFully(v);
			String version = new String(v, StandardCharsets.US_ASCII);
			if (!version.startsWith("RFB 003.") || Integer.parseInt(version.substring(8, 11)) < 8) {
				print("unsupported version " + version.trim());
				return false;
			}
			List<Integer> types = new ArrayList<>();
			if (tls != null) {
				types.add(19);
			}
			if (!tlsOnly) {
				types.add(password == null ? 1 : 2);
			}
			out.write(types.size());
			for (int t : types) {
				out.write(t);
			}
			out.flush();
			int type = in.readUnsignedByte();
			if (!types.contains(type)) {
				print("security " + type + " refused");
				return result(false, "Security type not offered");
			}
			boolean ok;
			if (type == 1) {
				print("security 1");
				ok = true;
			} else if (type == 2) {
				print("security 2");
				ok = vncAuth();
			} else {
				int sub = venCrypt();
				if (sub == 0) {
					return false;
				}
				print("security 19 " + sub);
				ok = sub == 261 ? vncAuth() : plainAuth();
			}
			return result(ok, "Authentication failed");
		}

		boolean result(boolean ok, String reason) throws IOException {
			if (ok) {
				out.writeInt(0);
				out.flush();
				print("auth ok");
				return true;
			}
			byte[] r = reason.getBytes(StandardCharsets.UTF_8);
			out.writeInt(1);
			out.writeInt(r.length);
			out.write(r);
			out.flush();
			print("auth failed");
			return false;
		}

		boolean vncAuth() throws Exception {
			byte[] challenge = new byte[16];
			RANDOM.nextBytes(challenge);
			out.write(challenge);
			out.flush();
			byte[] response = new byte[16];
			in.readFully(response);
			return password == null || Arrays.equals(response, vncResponse(password, challenge));
		}

		/** X509Plain after TLS: U32 user length, U32 password length, user, password (whole). */
		boolean plainAuth() throws IOException {
			int userLen = in.readInt();
			int passLen = in.readInt();
			if (userLen < 0 || passLen < 0 || userLen > 4096 || passLen > 4096) {
				return false;
			}
			byte[] user = new byte[userLen];
			byte[] pass = new byte[passLen];
			in.readFully(user);
			in.readFully(pass);
			return password == null || password.equals(new String(pass, StandardCharsets.UTF_8));
		}

		/** VeNCrypt 0.2 negotiation and TLS handshake; the chosen subtype, 0 when it failed. */
		int venCrypt() throws Exception {
			out.write(new byte[] {0, 2});
			out.flush();
			int major = in.readUnsignedByte();
			int minor = in.readUnsignedByte();
			if (major != 0 || minor != 2) {
				out.write(1);
				out.flush();
				print("VeNCrypt version " + major + "." + minor + " refused");
				return 0;
			}
			out.write(0);
			out.write(2);
			out.writeInt(261);
			out.writeInt(262);
			out.flush();
			int sub = in.readInt();
			if (sub != 261 && sub != 262) {
				out.write(0);
				out.flush();
				print("VeNCrypt subtype " + sub + " refused");
				return 0;
			}
			out.write(1);
			out.flush();
			SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(sock,
					sock.getInetAddress().getHostAddress(), sock.getPort(), true);
			ssl.setUseClientMode(false);
			ssl.startHandshake();
			sock = ssl;
			in = new DataInputStream(ssl.getInputStream());
			out = new DataOutputStream(ssl.getOutputStream());
			return sub;
		}

		void serverInit() throws IOException {
			in.readUnsignedByte(); // shared flag
			byte[] name = "Panel stand-in".getBytes(StandardCharsets.UTF_8);
			out.writeShort(width);
			out.writeShort(height);
			out.write(new byte[] {32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0});
			out.writeInt(name.length);
			out.write(name);
			out.flush();
		}

		void loop() throws Exception {
			while (true) {
				int type = in.read();
				if (type < 0) {
					return;
				}
				// arguments are evaluated left to right, in the order of the message's fields
				switch (type) {
					case 0: setPixelFormat(); break;
					case 2: setEncodings(); break;
					case 3: request(in.readUnsignedByte() != 0, in.readUnsignedShort(), in.readUnsignedShort(),
							in.readUnsignedShort(), in.readUnsignedShort()); break;
					case 4: key(); break;
					case 5: pointer(in.readUnsignedByte(), in.readUnsignedShort(), in.readUnsignedShort()); break;
					case 6: cutText(); break;
					case PANEL_MESSAGE: panelMessage(); break;
					default:
						throw new IOException("unknown message type " + type);
				}
			}
		}

		/** ClientCutText, read and passed over. */
		void cutText() throws IOException {
			in.readFully(new byte[3]);
			int len = in.readInt();
			if (len < 0 || len > 1 << 20) {
				throw new IOException("cut text of " + len + " bytes");
			}
			in.readFully(new byte[len]);
		}

		void setPixelFormat() throws IOException {
			byte[] f = new byte[19];
			in.readFully(f);
			int b = f[3] & 0xFF;
			boolean trueColour = f[6] != 0;
			if ((b != 8 && b != 16 && b != 32) || !trueColour) {
				throw new IOException("unsupported pixel format bpp=" + b + " true colour=" + trueColour);
			}
			synchronized (lock) {
				bpp = b;
				bigEndian = f[5] != 0;
				redMax = ((f[7] & 0xFF) << 8) | (f[8] & 0xFF);
				greenMax = ((f[9] & 0xFF) << 8) | (f[10] & 0xFF);
				blueMax = ((f[11] & 0xFF) << 8) | (f[12] & 0xFF);
				redShift = f[13] & 0xFF;
				greenShift = f[14] & 0xFF;
				blueShift = f[15] & 0xFF;
			}
			print("pixel format bpp=" + bpp + " max=" + redMax + "," + greenMax + "," + blueMax
					+ " shift=" + redShift + "," + greenShift + "," + blueShift);
		}

		void setEncodings() throws IOException {
			in.readUnsignedByte();
			int n = in.readUnsignedShort();
			int raw = -1, rreAt = -1;
			boolean announced = false;
			for (int i = 0; i < n; i++) {
				int e = in.readInt();
				if (e == 0 && raw < 0) {
					raw = i;
				} else if (e == 2 && rreAt < 0) {
					rreAt = i;
				} else if (e == PANEL_ENCODING) {
					announced = true;
				}
			}
			synchronized (lock) {
				rre = rreAt >= 0 && (raw < 0 || rreAt < raw);
				panel = announced;
				print("encodings rre=" + rre + " panel=" + panel);
				if (panel && !layoutSent) {
					layoutSent = true;
					byte[] layout = buildLayout(width, height);
					out.write(PANEL_MESSAGE);
					out.write(DEVICE_LAYOUT);
					out.writeInt(layout.length);
					out.write(layout);
					panelByte(ACTIVE_USER, writeAccess ? 1 : 0);
				}
				out.flush();
			}
		}

		void request(boolean incremental, int x, int y, int w, int h) throws IOException {
			synchronized (lock) {
				int x1 = Math.min(x + w, width);
				int y1 = Math.min(y + h, height);
				x = Math.min(x, width);
				y = Math.min(y, height);
				if (!incremental) {
					pending = null;
					update(x, y, x1 - x, y1 - y, true);
					return;
				}
				pending = new int[] {x, y, x1 - x, y1 - y};
				if (!sendDirty()) {
					final long seq = ++pendingSeq;
					TIMER.schedule(() -> idleUpdate(seq), IDLE_UPDATE_MS, TimeUnit.MILLISECONDS);
				}
			}
		}

		/** Answers a still pending incremental request with a small unchanged area. */
		void idleUpdate(long seq) {
			synchronized (lock) {
				if (closed || pending == null || seq != pendingSeq) {
					return;
				}
				int[] p = pending;
				pending = null;
				try {
					update(p[0], p[1], Math.min(p[2], 16), Math.min(p[3], 16), false);
				} catch (IOException e) {
					closed = true;
				}
			}
		}

		/** Sends the changed area within the pending request, if any; true when sent. Holds lock. */
		boolean sendDirty() throws IOException {
			if (pending == null || dirty == null) {
				return false;
			}
			int x0 = Math.max(dirty[0], pending[0]);
			int y0 = Math.max(dirty[1], pending[1]);
			int x1 = Math.min(dirty[2], pending[0] + pending[2]);
			int y1 = Math.min(dirty[3], pending[1] + pending[3]);
			if (x1 <= x0 || y1 <= y0) {
				return false;
			}
			dirty = null;
			pending = null;
			update(x0, y0, x1 - x0, y1 - y0, true);
			return true;
		}

		/** One FramebufferUpdate of one rectangle (none when empty), Raw or RRE. Holds lock. */
		void update(int x, int y, int w, int h, boolean report) throws IOException {
			boolean empty = w <= 0 || h <= 0;
			out.write(0);
			out.write(0);
			out.writeShort(empty ? 0 : 1);
			if (!empty) {
				out.writeShort(x);
				out.writeShort(y);
				out.writeShort(w);
				out.writeShort(h);
				out.writeInt(rre ? 2 : 0);
				int[] px = new int[w * h];
				for (int j = 0; j < h; j++) {
					for (int i = 0; i < w; i++) {
						px[j * w + i] = pixel(picture[(y + j) * width + x + i]);
					}
				}
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				if (rre) {
					writeRre(data, px, w, h);
				} else {
					for (int p : px) {
						putPixel(data, p);
					}
				}
				data.writeTo(out);
			}
			out.flush();
			if (report) {
				print("update " + (empty ? "none" : (rre ? "RRE " : "Raw ") + x + "," + y + " " + w + "x" + h));
			}
		}

		/** RRE: the commonest pixel as background, runs of other pixels merged down into subrectangles. */
		void writeRre(ByteArrayOutputStream data, int[] px, int w, int h) {
			Map<Integer, Integer> counts = new HashMap<>();
			int bg = px[0];
			int best = 0;
			for (int p : px) {
				int c = counts.merge(p, 1, Integer::sum);
				if (c > best) {
					best = c;
					bg = p;
				}
			}
			List<int[]> subs = new ArrayList<>();
			Map<Integer, int[]> open = new HashMap<>();
			for (int j = 0; j < h; j++) {
				Map<Integer, int[]> next = new HashMap<>();
				int i = 0;
				while (i < w) {
					int p = px[j * w + i];
					int start = i;
					while (i < w && px[j * w + i] == p) {
						i++;
					}
					if (p == bg) {
						continue;
					}
					int[] above = open.get(start);
					if (above != null && above[0] == p && above[3] == i - start) {
						above[4]++;
						next.put(start, above);
					} else {
						int[] s = {p, start, j, i - start, 1};
						subs.add(s);
						next.put(start, s);
					}
				}
				open = next;
			}
			for (int k = 24; k >= 0; k -= 8) {
				data.write(subs.size() >>> k);
			}
			putPixel(data, bg);
			for (int[] s : subs) {
				putPixel(data, s[0]);
				for (int k = 1; k < 5; k++) {
					data.write(s[k] >> 8);
					data.write(s[k]);
				}
			}
		}

		/** 0xRRGGBB in the client's true-colour format. */
		int pixel(int rgb) {
			int r = (rgb >> 16) & 0xFF;
			int g = (rgb >> 8) & 0xFF;
			int b = rgb & 0xFF;
			return ((r * redMax + 127) / 255) << redShift | ((g * greenMax + 127) / 255) << greenShift
					| ((b * blueMax + 127) / 255) << blueShift;
		}

		void putPixel(ByteArrayOutputStream data, int p) {
			int bytes = bpp / 8;
			for (int k = 0; k < bytes; k++) {
				int shift = bigEndian ? (bytes - 1 - k) * 8 : k * 8;
				data.write(p >>> shift);
			}
		}

		void pointer(int mask, int x, int y) throws IOException {
			synchronized (lock) {
				boolean press = (mask & ~buttons) != 0;
				if (!writeAccess && mask != 0) {
					buttons = mask;
					if (press) {
						refuse();
					}
					return;
				}
				print("pointer x=" + x + " y=" + y + " buttons=" + mask);
				buttons = mask;
				if (press) {
					mark(x, y);
				}
				if (panel) {
					out.write(PANEL_MESSAGE);
					out.write(MOUSE_POSITION);
					out.writeShort(x);
					out.writeShort(y);
					int[] k = keyboardRect(width, height);
					if (press && x >= k[0] && x < k[0] + k[2] && y >= k[1] && y < k[1] + k[3]) {
						panelByte(SHOW_KEYBOARD, 1);
					}
				}
				out.flush();
				sendDirty();
			}
		}

		/** A 7x7 square, white round black, at the press. */
		void mark(int x, int y) {
			int x0 = Math.max(0, x - 3), y0 = Math.max(0, y - 3);
			int x1 = Math.min(width, x + 4), y1 = Math.min(height, y + 4);
			for (int j = y0; j < y1; j++) {
				for (int i = x0; i < x1; i++) {
					boolean edge = Math.abs(i - x) == 3 || Math.abs(j - y) == 3;
					picture[j * width + i] = edge ? 0xFFFFFF : 0x000000;
				}
			}
			if (x1 > x0 && y1 > y0) {
				dirty = dirty == null ? new int[] {x0, y0, x1, y1} : new int[] {Math.min(dirty[0], x0),
						Math.min(dirty[1], y0), Math.max(dirty[2], x1), Math.max(dirty[3], y1)};
			}
		}

		void key() throws IOException {
			boolean down = in.readUnsignedByte() != 0;
			in.readUnsignedShort();
			int keysym = in.readInt();
			synchronized (lock) {
				if (!writeAccess) {
					if (down) {
						refuse();
					}
					return;
				}
				print("key keysym=0x" + Integer.toHexString(keysym) + " down=" + (down ? 1 : 0));
				if (panel && down && keysym == 0xFF0D) {
					panelByte(SHOW_KEYBOARD, 0);
				}
				out.flush();
			}
		}

		/** Input without write access: printed, and the client told. Holds lock. */
		void refuse() throws IOException {
			print("write access needed");
			if (panel) {
				out.write(PANEL_MESSAGE);
				out.write(WRITE_ACCESS_NEEDED);
				out.flush();
			}
		}

		void panelMessage() throws IOException {
			int sub = in.readUnsignedByte();
			if (sub != 0) {
				throw new IOException("unknown panel message " + sub);
			}
			int len = in.readInt();
			if (len < 0 || len > 4096) {
				throw new IOException("write password of " + len + " bytes");
			}
			byte[] b = new byte[len];
			in.readFully(b);
			String pw = new String(b, StandardCharsets.UTF_8);
			synchronized (lock) {
				print("write password " + pw);
				if (writePassword == null || writePassword.equals(pw)) {
					writeAccess = true;
					print("write access granted");
					out.write(PANEL_MESSAGE);
					out.write(WRITE_ACCESS_GRANTED);
					panelByte(ACTIVE_USER, 1);
				} else {
					print("write access refused");
					out.write(PANEL_MESSAGE);
					out.write(WRITE_ACCESS_REFUSED);
				}
				out.flush();
			}
		}

		/** A panel message with one U8 (not flushed). */
		void panelByte(int sub, int value) throws IOException {
			out.write(PANEL_MESSAGE);
			out.write(sub);
			out.write(value);
		}
	}
}
