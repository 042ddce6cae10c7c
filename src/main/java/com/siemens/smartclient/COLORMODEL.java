package com.siemens.smartclient;

/**
 * Colour models of a connection. The constant's name is stored in the COLORMODEL column and read
 * back with valueOf; toString gives the text shown in the bandwidth choice. Each model gives the
 * RFB pixel format asked of the server and turns a received pixel into a screen colour.
 */
public enum COLORMODEL {
	C32bit("32-bit color (4 bpp)", 4),
	/** Older value that EditConnectionActivity turns into C32bit; sent as 32-bit colour too. */
	C24bit("24-bit color (4 bpp)", 4),
	C256("256 colors (1 bpp)", 1);

	private final String text;
	private final int bytesPerPixel;

	COLORMODEL(String text, int bytesPerPixel) {
		this.text = text;
		this.bytesPerPixel = bytesPerPixel;
	}

	public String nameString() {
		return name();
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * Bytes a pixel takes on the wire
	 */
	int bpp() {
		return bytesPerPixel;
	}

	/**
	 * The 16-byte RFB PIXEL_FORMAT of this model. 32 and 24 bit: 32 bpp, depth 24, little-endian
	 * true colour with 8 bits a channel (red at bit 16, green at 8, blue at 0). 256 colours: 8 bpp
	 * true colour with red in bits 0-2, green in 3-5 and blue in 6-7.
	 */
	byte[] pixelFormat() {
		if (this == C256) {
			return new byte[] { 8, 8, 0, 1, 0, 7, 0, 7, 0, 3, 0, 3, 6, 0, 0, 0 };
		}
		return new byte[] { 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 };
	}

	/**
	 * Screen colour (opaque ARGB) of the pixel at data[offset] in this model's pixel format.
	 * For example, 256 colours turn byte 77 into ColorModel256.colors[77], 0xffb62455, and 32 bit
	 * turns the bytes 0x33, 0x22, 0x11, 0x00 into 0xff112233.
	 */
	int color(byte[] data, int offset) {
		if (this == C256) {
			return ColorModel256.colors[data[offset] & 0xff];
		}
		return 0xff000000 | (data[offset + 2] & 0xff) << 16 | (data[offset + 1] & 0xff) << 8
				| (data[offset] & 0xff);
	}
}
