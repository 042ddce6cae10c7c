/*
 * Bit values for a pen style word: the low nibble picks the line pattern, bits 8 to 11 the end
 * cap, and bits 12 to 15 the join. 0x10000 marks a geometric pen.
 */
package com.siemens.emf;

public class EMFPenStyle {	
	static final int PS_SOLID		= 0x0000;
	static final int PS_DASH		= 0x0001; /* -------  */     
	static final int PS_DOT			= 0x0002; /* ...  */    
	static final int PS_DASHDOT		= 0x0003; /* _._  */     
	static final int PS_DASHDOTDOT	= 0x0004; /* _.._  */   
	static final int PS_NULL		= 0x0005;     
	static final int PS_INSIDEFRAME	= 0x0006;     
	static final int PS_USERSTYLE	= 0x0007;     
	static final int PS_ALTERNATE	= 0x0008;     
	static final int PS_GEOMETRIC	= 0x00010000;
	           
	/**
	 * The round and cosmetic values are zero, so they can only be found by comparing a masked
	 * field with 0.
	 */
	static final int PS_JOIN_ROUND	= 0x00000000;	
	static final int PS_JOIN_BEVEL	= 0x00001000;	
	static final int PS_JOIN_MITER	= 0x00002000;	
	
	static final int PS_ENDCAP_ROUND= 0x00000000;	
	static final int PS_ENDCAP_SQUARE= 0x00000100;	
	static final int PS_ENDCAP_FLAT	=0x00000200;	
	static final int PS_COSMETIC	= 0x00000000;

	/**
	 * Example: 0x00011201 gives style 1 (dash), end cap 0x200 (flat) and join 0x1000 (bevel).
	 */
	static final int U_PS_STYLE_MASK =0x0000000F; 
	static final int U_PS_ENDCAP_MASK= 0x00000F00;	
	static final int U_PS_JOIN_MASK	= 0x0000F000; 
	
}
