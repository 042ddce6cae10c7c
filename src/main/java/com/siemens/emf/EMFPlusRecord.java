/*
 * Named values for EMF+ record types, kept as package-private compile-time constants so code in
 * this package can use them as switch labels. Each value from 0x4001 to 0x403A appears exactly
 * once, and the list runs by name, not by value.
 */
package com.siemens.emf;

public class EMFPlusRecord {

	//EMF+ Records
	static final int EmfPlusBeginContainer		=  0x00004027;
	static final int EmfPlusBeginContainerNoParams	=  0x00004028;
	static final int EmfPlusClear			=  0x00004009;
	static final int EmfPlusComment			=  0x00004003;
	static final int EmfPlusDrawArc			=  0x00004012;
	static final int EmfPlusDrawBeziers		=  0x00004019;
	static final int EmfPlusDrawClosedCurve		=  0x00004017;
	static final int EmfPlusDrawCurve		=  0x00004018;
	static final int EmfPlusDrawDriverstring	=  0x00004036;
	static final int EmfPlusDrawEllipse		=  0x0000400F;
	static final int EmfPlusDrawImage		=  0x0000401A;
	static final int EmfPlusDrawImagePoints		=  0x0000401B;
	static final int EmfPlusDrawLines		=  0x0000400D;
	static final int EmfPlusDrawPath		=  0x00004015;
	static final int EmfPlusDrawPie			=  0x00004011;
	static final int EmfPlusDrawRects		=  0x0000400B;
	static final int EmfPlusDrawstring		=  0x0000401C;
	static final int EmfPlusEndContainer		=  0x00004029;
	/**
	 * End of file is 0x4002, next to the header at 0x4001; these are the two lowest values.
	 */
	static final int EmfPlusEndOfFile		=  0x00004002;
	static final int EmfPlusFillClosedCurve		=  0x00004016;
	/**
	 * Fill and draw forms of one shape take neighbouring values with fill first, as with ellipse
	 * 0x400E and 0x400F, and likewise for pie, path, closed curve and rects.
	 */
	static final int EmfPlusFillEllipse		=  0x0000400E;
	static final int EmfPlusFillPath		=  0x00004014;
	static final int EmfPlusFillPie			=  0x00004010;
	static final int EmfPlusFillPolygon		=  0x0000400C;
	static final int EmfPlusFillRects		=  0x0000400A;
	static final int EmfPlusFillRegion		=  0x00004013;
	static final int EmfPlusGetDC			=  0x00004004;
	static final int EmfPlusHeader			=  0x00004001;
	static final int EmfPlusMultiFormatEnd		=  0x00004007;
	static final int EmfPlusMultiFormatSection	=  0x00004006;
	/**
	 * Start, section and end run 0x4005, 0x4006, 0x4007.
	 */
	static final int EmfPlusMultiFormatStart	=  0x00004005;
	static final int EmfPlusMultiplyWorldTransform	=  0x0000402C;
	static final int EmfPlusObject			=  0x00004008;
	static final int EmfPlusOffsetClip		=  0x00004035;
	/**
	 * Clip operations are consecutive: reset 0x4031, rect, path, region, then offset 0x4035.
	 */
	static final int EmfPlusResetClip		=  0x00004031;
	static final int EmfPlusResetWorldTransform	=  0x0000402B;
	static final int EmfPlusRestore			=  0x00004026;
	static final int EmfPlusRotateWorldTransform	=  0x0000402F;
	/**
	 * Save 0x4025 sits directly before restore 0x4026, and the container begin values 0x4027 and
	 * 0x4028 follow, with the end at 0x4029.
	 */
	static final int EmfPlusSave			=  0x00004025;
	static final int EmfPlusScaleWorldTransform	=  0x0000402E;
	static final int EmfPlusSerializableObject	=  0x00004038;
	static final int EmfPlusSetAntiAliasMode	=  0x0000401E;
	static final int EmfPlusSetClipPath		=  0x00004033;
	static final int EmfPlusSetClipRect		=  0x00004032;
	static final int EmfPlusSetClipRegion		=  0x00004034;
	static final int EmfPlusSetCompositingMode	=  0x00004023;
	static final int EmfPlusSetCompositingQuality	=  0x00004024;
	static final int EmfPlusSetInterpolationMode	=  0x00004021;
	static final int EmfPlusSetPageTransform	=  0x00004030;
	static final int EmfPlusSetPixelOffsetMode	=  0x00004022;
	static final int EmfPlusSetRenderingOrigin	=  0x0000401D;
	static final int EmfPlusSetTextContrast		=  0x00004020;
	static final int EmfPlusSetTextRenderingHint	=  0x0000401F;
	/**
	 * World-transform operations run 0x402A to 0x402F: set, reset, multiply, translate, scale,
	 * rotate.
	 */
	static final int EmfPlusSetWorldTransform	=  0x0000402A;
	static final int EmfPlusStrokeFillPath		=  0x00004037;
	static final int EmfPlusTranslateWorldTransform	=  0x0000402D;
	static final int EmfPlusSetTSGraphics		=  0x00004039;
	static final int EmfPlusSetTSClip		=  0x0000403A;
	
}
