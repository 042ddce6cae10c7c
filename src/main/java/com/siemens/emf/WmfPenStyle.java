/*
 * Holds pen style codes and bit masks: the low nibble selects a line style from 0 to 8, bits 8 to
 * 11 select the end cap, and bits 12 to 15 select the join. For example, 0x2201 masks to style 1
 * (dash), cap 0x200 (flat) and join 0x2000 (miter).
 */
package com.siemens.emf;

public class WmfPenStyle {

	static final int PS_SOLID = 0;
	static final int PS_DASH = 1;
	static final int PS_DOT = 2;
	static final int PS_DASHDOT = 3;
	static final int PS_DASHDOTDOT = 4;
	static final int PS_NULL = 5;
	static final int PS_INSIDEFRAME = 6;
	static final int PS_USERSTYLE = 7;
    
    static final int PS_ALTERNATE = 8;

	//Defines for mask to the pen style.

	static final int U_PS_STYLE_MASK = 0x0000000F;
	static final int U_PS_ENDCAP_MASK = 0x00000F00;
	static final int U_PS_JOIN_MASK = 0x0000F000;

	static final int PS_GEOMETRIC = 0x00010000;
	static final int PS_COSMETIC = 0x00000000;

	static final int PS_ENDCAP_ROUND = 0x00000000;
	static final int PS_ENDCAP_SQUARE = 0x00000100;
	static final int PS_ENDCAP_FLAT = 0x00000200;

	static final int PS_JOIN_ROUND = 0x00000000;
	static final int PS_JOIN_BEVEL = 0x00001000;
	static final int PS_JOIN_MITER = 0x00002000;
}
