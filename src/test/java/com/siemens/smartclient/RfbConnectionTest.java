package com.siemens.smartclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.view.KeyEvent;

/**
 * The rules the connection jobs rest on: pixel conversion of both colour models, the certificate
 * comparison, the key mapping, and the recorded device layout (job 21).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RfbConnectionTest {

	/** A self-signed EC certificate (CN=panela) */
	private static final String CERT_PEM = "-----BEGIN CERTIFICATE-----\n"
			+ "MIIBOzCB4aADAgECAgg1oQXxJ7lrqDAKBggqhkjOPQQDAjARMQ8wDQYDVQQDEwZw\n"
			+ "YW5lbGEwIBcNMjYxMjE2MTE0NTMyWhgPMjEyNjExMjIxMTQ1MzJaMBExDzANBgNV\n"
			+ "BAMTBnBhbmVsYTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABN4DJAVhA2jUXBH2\n"
			+ "7gLHdXR0gZX/Bw1XR+r80WbNcdCtQPMPm6mC7JbUHtQ7aKuwpNNCZnCFKcUOjrS2\n"
			+ "8nICrPqjITAfMB0GA1UdDgQWBBQMgSzdGceVmgf4qEG7NqGkVbDYeDAKBggqhkjO\n"
			+ "PQQDAgNJADBGAiEA6bEiko4K4sRrVhEiJ/kc8tRENNpr3mAi70xR9AgHSjQCIQDl\n"
			+ "0YSddKld02ug4sniBb86+BcEvK9R9tntRsaH8QUIRQ==\n"
			+ "-----END CERTIFICATE-----\n";

	@Test
	public void pixelsOfBothColourModelsBecomeOpaqueScreenColours() {
		// 256 colours: index bits 0-2 red, 3-5 green, 6-7 blue, through the palette
		assertEquals(0xffb62455, COLORMODEL.C256.color(new byte[] { 0, 77 }, 1));
		assertEquals(0xffffffff, COLORMODEL.C256.color(new byte[] { (byte) 255 }, 0));
		// asked of the server as 8 bpp true colour: red max 7 at bit 0, green 7 at 3, blue 3 at 6
		assertArrayEquals(new byte[] { 8, 8, 0, 1, 0, 7, 0, 7, 0, 3, 0, 3, 6, 0, 0, 0 }, COLORMODEL.C256.pixelFormat());
		// 32 bit: little-endian 0x00RRGGBB
		assertEquals(0xff112233, COLORMODEL.C32bit.color(new byte[] { 0x33, 0x22, 0x11, 0x00 }, 0));
		assertEquals(0xff112233, COLORMODEL.C24bit.color(new byte[] { 0x33, 0x22, 0x11, 0x00 }, 0));
		assertEquals(4, COLORMODEL.C32bit.bpp());
		assertEquals(1, COLORMODEL.C256.bpp());
	}

	@Test
	public void certificateIsNewMismatchedOrSame() throws Exception {
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(CERT_PEM.getBytes(StandardCharsets.US_ASCII)));
		byte[] der = cert.getEncoded();

		RfbConnection c = new RfbConnection();
		assertTrue(c.checkCertificate(cert, der.clone()));
		assertNull(c.certificate);

		assertFalse(c.checkCertificate(cert, null));
		assertSame(cert, c.certificate);
		assertEquals(VncConstants.CERTIFICATE_NEW, c.errorNumber);

		c = new RfbConnection();
		assertFalse(c.checkCertificate(cert, new byte[0]));
		assertEquals(VncConstants.CERTIFICATE_NEW, c.errorNumber);

		byte[] other = der.clone();
		other[other.length - 1] ^= 1;
		c = new RfbConnection();
		assertFalse(c.checkCertificate(cert, other));
		assertSame(cert, c.certificate);
		assertEquals(VncConstants.CERTIFICATES_MISMATCH_ERROR, c.errorNumber);
	}

	@Test
	public void androidKeysAndLayoutKeysBecomeKeysyms() {
		assertEquals('a', keysym(KeyEvent.KEYCODE_A, 0));
		assertEquals('A', keysym(KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON));
		assertEquals('7', keysym(KeyEvent.KEYCODE_7, 0));
		assertEquals(0xff0d, keysym(KeyEvent.KEYCODE_ENTER, 0));
		assertEquals(0xff08, keysym(KeyEvent.KEYCODE_DEL, 0));
		assertEquals(0xff09, keysym(KeyEvent.KEYCODE_TAB, 0));
		assertEquals(0xff1b, keysym(KeyEvent.KEYCODE_ESCAPE, 0));
		assertEquals(0xff51, keysym(KeyEvent.KEYCODE_DPAD_LEFT, 0));
		assertEquals(0xff54, keysym(KeyEvent.KEYCODE_DPAD_DOWN, 0));
		assertEquals(0xffbe, keysym(KeyEvent.KEYCODE_F1, 0));
		assertEquals(0xffc9, keysym(KeyEvent.KEYCODE_F12, 0));
		assertEquals(0xff67, keysym(KeyEvent.KEYCODE_MENU, 0));
		assertEquals("a key that types nothing sends nothing", 0, keysym(KeyEvent.KEYCODE_VOLUME_UP, 0));

		// The layout's keys carry Windows virtual key codes
		assertEquals(0xffbe, RfbConnection.keysymForVirtualKey(0x70));
		assertEquals(0xffc3, RfbConnection.keysymForVirtualKey(0x75));
		assertEquals(0xff0d, RfbConnection.keysymForVirtualKey(0x0d));
		assertEquals(0xff52, RfbConnection.keysymForVirtualKey(0x26));
		assertEquals('A', RfbConnection.keysymForVirtualKey('A'));
	}

	private static int keysym(int keyCode, int metaState) {
		return RfbConnection.keysym(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
	}

	/** Job 21: a recorded layout description becomes the device image with the screen at its offset. */
	@Test
	public void recordedLayoutBecomesDeviceImage() throws Exception {
		RfbConnection c = new RfbConnection();
		c.iStream = new ByteArrayInputStream(layout(200, 120, 20, 10, 180, 110, new byte[0], null));
		c.processRLDProtocol();

		assertEquals(200, c.getDeviceWidth());
		assertEquals(120, c.getDeviceHeight());
		assertEquals(20, c.framebufferoffsetX());
		assertEquals(10, c.framebufferoffsetY());
		int[] pixels = c.getBitmapPixels();
		assertEquals(200 * 120, pixels.length);
		// RLDReader fills the device's face white from (10, 10) to (width - 20, height - 20)
		assertEquals(0xffffffff, pixels[15 * 200 + 15]);
		assertEquals(0, pixels[2 * 200 + 2]);
	}

	/** The frame's brush survives deleting the old one, a background colour and a later brush. */
	@Test
	public void recordedFrameKeepsItsSelectedBrush() throws Exception {
		ByteArrayOutputStream emf = new ByteArrayOutputStream();
		le(emf, 39, 24, 1, 0, 0x302010, 0, 37, 12, 1); // brush 1, selected
		le(emf, 39, 24, 2, 0, 0x605040, 0, 37, 12, 2, 40, 12, 1); // brush 2 selected, 1 deleted
		le(emf, 25, 12, 0x908070); // background colour
		le(emf, 86, 44, 0, 0, 0, 0, 4, 30 | 30 << 16, 50 | 30 << 16, 50 | 50 << 16, 30 | 50 << 16);
		le(emf, 39, 24, 3, 0, 0xc0b0a0, 0, 37, 12, 2); // brush 3 made, brush 2 selected again
		le(emf, 86, 44, 0, 0, 0, 0, 4, 60 | 30 << 16, 80 | 30 << 16, 80 | 50 << 16, 60 | 50 << 16);
		int[] pixels = draw(emf, null);
		assertEquals(0xff405060, pixels[40 * 200 + 40]);
		assertEquals(0xff405060, pixels[40 * 200 + 70]);
	}

	/** A key's drawing: a 4-bit bitmap, a text, then a pen's line through two line-tos. */
	@Test
	public void recordedKeyDrawingKeepsBitmapColoursAndLines() throws Exception {
		ByteArrayOutputStream wmf = new ByteArrayOutputStream();
		// 8 x 8 DIB stretched over the key, every pixel colour 0 (blue 30, green 20, red 10)
		words(wmf, 81, 0, 0x0B41, 0x0020, 0x00CC, 8, 8, 0, 0, 20, 20, 0, 0,
				40, 0, 8, 0, 8, 0, 1, 4, 0, 0, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x2030, 0x0010);
		wmf.writeBytes(new byte[15 * 4 + 32]);
		words(wmf, 8, 0, 0x0A32, 0, 0, 2, 0, 'A' | 'B' << 8); // text "AB"
		words(wmf, 8, 0, 0x02FA, 0, 4, 0, 0x00c0, 0); // pen 4 wide, red c0
		words(wmf, 5, 0, 0x0214, 2, 2, 5, 0, 0x0213, 2, 17, 5, 0, 0x0213, 17, 17);
		int[] pixels = draw(new ByteArrayOutputStream(), wmf);
		assertEquals(0xff102030, pixels[55 * 200 + 45]);
		assertEquals(0xffc00000, pixels[50 * 200 + 57]);
	}

	/** The device image of a 200 x 120 layout: these frame records, a key at (40, 40) of these */
	private static int[] draw(ByteArrayOutputStream emfRecords, ByteArrayOutputStream keyRecords) throws Exception {
		RfbConnection c = new RfbConnection();
		c.iStream = new ByteArrayInputStream(layout(200, 120, 20, 10, 180, 110, emfRecords.toByteArray(),
				keyRecords == null ? null : keyRecords.toByteArray()));
		c.processRLDProtocol();
		return c.getBitmapPixels();
	}

	/**
	 * A layout description: SCRN (device and screen rectangles, frame id, keys) and the frame, an
	 * EMF of its header, these records and its end record; with key records, one 20 x 20 key at
	 * (40, 40) (BTNS) and its WMF of a placeable header, a header, these records and the end.
	 */
	static byte[] layout(int w, int h, int left, int top, int right, int bottom, byte[] emfRecords,
			byte[] keyRecords) {
		ByteArrayOutputStream scrn = new ByteArrayOutputStream();
		le(scrn, 0, 0, w, h, left, top, right, bottom);
		scrn.writeBytes("FRME".getBytes(StandardCharsets.US_ASCII));
		le(scrn, keyRecords == null ? 0 : 1);
		ByteArrayOutputStream emf = new ByteArrayOutputStream();
		le(emf, 1, 24, 0, 0, w, h);
		emf.writeBytes(emfRecords);
		le(emf, 14, 20);
		ByteArrayOutputStream rld = new ByteArrayOutputStream();
		entry(rld, "SCRN", scrn.toByteArray());
		entry(rld, "FRME", emf.toByteArray());
		if (keyRecords != null) {
			ByteArrayOutputStream key = new ByteArrayOutputStream();
			le(key, 0, 40, 40, 60, 60, 0, 0, 0, 0);
			key.writeBytes("KEY1".getBytes(StandardCharsets.US_ASCII));
			key.writeBytes(new byte[156 - 40]);
			entry(rld, "BTNS", key.toByteArray());
			ByteArrayOutputStream wmf = new ByteArrayOutputStream();
			le(wmf, 0x9ac6cdd7);
			words(wmf, 0, 0, 0, 20, 20, 1440, 0, 0, 0, 1, 9, 0x300, 0, 0, 1, 0, 0, 0);
			wmf.writeBytes(keyRecords);
			words(wmf, 3, 0, 0);
			entry(rld, "KEY1", wmf.toByteArray());
		}
		return rld.toByteArray();
	}

	private static void entry(ByteArrayOutputStream out, String id, byte[] data) {
		out.writeBytes(id.getBytes(StandardCharsets.US_ASCII));
		le(out, data.length + 8);
		out.writeBytes(data);
	}

	private static void words(ByteArrayOutputStream out, int... values) {
		for (int v : values) {
			out.write(v);
			out.write(v >> 8);
		}
	}

	private static void le(ByteArrayOutputStream out, int... values) {
		for (int v : values) {
			out.write(v);
			out.write(v >> 8);
			out.write(v >> 16);
			out.write(v >> 24);
		}
	}
}
