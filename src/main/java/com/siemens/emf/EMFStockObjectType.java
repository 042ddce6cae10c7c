/*
 * Lists stock object handle values for brushes, pens, fonts and the palette as long constants.
 */
package com.siemens.emf;

class EMFStockObjectType {
	/**
	 * The literals are int values widened to long, so the sign is kept: BLACK_BRUSH holds
	 * -2147483644, not 2147483652. An int handle with the same bits widens to an equal long.
	 */
	static final long BLACK_BRUSH = 0x80000004;
	static final long DKGRAY_BRUSH = 0x80000003;
	static final long GRAY_BRUSH = 0x80000002;
	static final long LTGRAY_BRUSH = 0x80000001;
	static final long HOLLOW_BRUSH = 0x80000005;
	static final long WHITE_BRUSH = 0x80000000;
	static final long BLACK_PEN = 0x80000007;
	static final long NULL_PEN = 0x80000008;
	static final long WHITE_PEN = 0x80000006;
	static final long ANSI_FIXED_FONT = 0x8000000B;
	static final long ANSI_VAR_FONT = 0x8000000C;
	static final long DEFAULT_GUI_FONT = 0x80000011;
	static final long DEFAULT_PALETTE = 0x8000000F;
	static final long DEVICE_DEFAULT_FONT = 0x8000000E;
	static final long OEM_FIXED_FONT =0x8000000A	;
	static final long SYSTEM_FIXED_FONT	= 0x80000010;
	static final long SYSTEM_FONT = 0x8000000D;
	/**
	 * STOCK_LAST has the same value as DEFAULT_GUI_FONT, and STOCK_OBJECT the same as WHITE_BRUSH.
	 */
	static final long STOCK_LAST = 0x80000011;
	static final long STOCK_OBJECT = 0x80000000;
	
	
	
}
