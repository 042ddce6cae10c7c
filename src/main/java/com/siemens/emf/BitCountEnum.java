package com.siemens.emf;

//BitCount for Bitmaps 

public class BitCountEnum {
	/**
	 * Values are BMIH bit counts per pixel. The suffix is only an ordinal: BI_BITCOUNT_5 is 0x18,
	 * which is 24 bits, and BI_BITCOUNT_2 is 4 bits.
	 */
	static final int BI_BITCOUNT_0 = 0x0000; // Enumerated from the BMIH struct 
	static final int BI_BITCOUNT_1 = 0x0001; // 1 bit per pixel bitmap, two entries in DIB color table 
	static final int BI_BITCOUNT_2 = 0x0004; // 4 bit per pixel bitmap, 16 entries in DIB color table 
	static final int BI_BITCOUNT_3 = 0x0008; // 8 bit per pixel bitmap, 256 entries in DIB color table 
	static final int BI_BITCOUNT_4 = 0x0010; // 16 bit per pixel bitmap, no entries in DIB color table 
	static final int BI_BITCOUNT_5 = 0x0018; // 24 bit per pixel bitmap, no entries in DIB color table 
	static final int BI_BITCOUNT_6 = 0x0020; // 32 bit per pixel bitmap, no entries in DIB color table 
}
