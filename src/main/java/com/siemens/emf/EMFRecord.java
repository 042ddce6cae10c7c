/*
 * Holds the integer type codes for metafile records and turns a code back into a printable name.
 * Each constant is a static final int, so it can be used as a case label. getName switches over
 * the id and returns the identifier of the matching constant with one trailing space; every
 * constant declared here has a case. Any other value gives "UNKNOWN". The class keeps no state, so
 * getName can be called in any order and from any thread.
 */
package com.siemens.emf;

/**
 * The class is package-private, so even though getName is public, only code in com.siemens.emf can
 * reach the codes or the name lookup.
 */
class EMFRecord {

	/*
	 * Drawing Records
	 */
	
	static final int EMR_COMMENT = 0x00000046;
	/**
	 * The drawing group is not in numeric order. The values 0x02 to 0x08 run without a gap, while
	 * EMR_COMMENT above is 0x46 = 70. Declaration order has no effect on getName.
	 */
	static final int EMR_POLYBEZIER = 0x00000002;
	static final int EMR_POLYGON	 = 0x00000003;
	static final int EMR_POLYLINE  = 0x00000004;
	static final int EMR_POLYBEZIERTO = 0x00000005;
	static final int EMR_POLYLINETO = 0x00000006;
	static final int EMR_POLYPOLYLINE = 0x00000007;
	static final int EMR_POLYPOLYGON = 0x00000008;
	/**
	 * The values 0x2A to 0x2F (42 to 47) form a second unbroken run, from ellipse through pie.
	 */
	static final int EMR_ELLIPSE		= 0x0000002A;
	static final int EMR_RECTANGLE		= 0x0000002B;

	static final int EMR_ROUNDRECT		= 0x0000002C;
	
	static final int EMR_ARC 			= 0x0000002D;
	static final int EMR_CHORD 			= 0x0000002E;
	static final int EMR_PIE		 	= 0x0000002F;
	
	/**
	 * This block takes 0x4C, 0x4D and 0x4F. The missing 0x4E is declared a few lines lower as
	 * EMR_MASKBLT, so it is not free for a new code.
	 */
	static final int EMR_BITBLT	 		= 0x0000004C;
	static final int EMR_STRETCHBLT		= 0x0000004D;
	static final int EMR_PLGBLT			= 0x0000004F;
	static final int EMR_POLYTEXTOUTA 	= 0x00000060;
	static final int EMR_POLYTEXTOUTW 	= 0x00000061;
	
	/**
	 * Hex digits are mixed in case across this class; 0x0000000f and 0x0F are the same int, 15.
	 */
	static final int EMR_SETPIXELV		= 0x0000000f;
	static final int EMR_ANGLEARC		= 0x00000029;
	static final int EMR_POLYDRAW 		= 0x00000038;
	static final int EMR_ARCTO 	  		= 0x00000037;
	static final int EMR_STROKEPATH		= 0x00000040;
	static final int EMR_STROKEANDFILLPATH	= 0x0000003F;
	static final int EMR_FRAMERGN 		= 0x00000048;
	static final int EMR_LINETO			= 0x00000036;
	static final int EMR_MASKBLT		= 0x0000004e;
	static final int EMR_PIXELFORMAT	= 0x00000068;
	
	
	/*
	 * Drawing setting Records
	 */
	
	static final int EMR_SETROP2		 = 0x00000014;     /* Integer field: draw mode */
	static final int EMR_SETBKMODE		 = 0x00000012;     /* Integer field: background mode */
	static final int EMR_SETBKCOLOR	 = 0x00000019;     /* Integer field: background color */
	
	static final int EMR_SETTEXTCOLOR	= 0x00000018;   /* Integer field: text color */
	static final int EMR_SETSTRETCHBLTMODE	= 0x00000015;   /* Integer field: stretching mode */
	static final int EMR_SETWORLDTRANSFORM	= 0x00000023;   /* Float field: transform matrix to set*/
	/**
	 * Window origin (0x0A) and extent (0x09) are declared in reverse numeric order, and so are the
	 * viewport pair below (0x0C, 0x0B).
	 */
	static final int EMR_SETWINDOWORGEX	 = 0x0000000a;     /* Signed integer fields: X, Y */
	static final int EMR_SETWINDOWEXTEX	= 0x00000009;   /* Signed integer fields: X, Y*/
	static final int EMR_SETVIEWPORTORGEX	= 0x0000000c;   /* Signed integer fields: X, Y*/
	static final int EMR_SETVIEWPORTEXTEX	= 0x0000000b;   /* Signed integer fields: X, Y*/
	static final int EMR_SETTEXTALIGN		= 0x00000016;       /* Text alignment */
	static final int EMR_SETPOLYFILLMODE	= 0x00000013;   /* Integer field: polygon filling mode*/
	 /**
	  * The clip-related codes 0x43, 0x1A, 0x1E and 0x4B are scattered, so search the whole class
	  * for a value before adding a new constant.
	  */
	 static final int EMR_SELECTCLIPPATH= 0x00000043;
	 static final int EMR_OFFSETCLIPRGN	 = 0x0000001a;
	static final int EMR_INTERSECTCLIPRECT	= 0x0000001E;   /* Signed integer fields:  */
	static final int EMR_EXTSELECTCLIPRGN	= 0x0000004B;   /*Record has fields: RegionDataSize, ClippingMode, RegionData*/
	static final int EMR_ABORTPATH		= 0x00000044;
	/**
	 * The values 0x3B to 0x3E (59 to 62) are consecutive. The neighbouring 0x3F and 0x40 are
	 * declared in the drawing block, and 0x44 just above.
	 */
	static final int EMR_BEGINPATH		= 0x0000003B;
	static final int EMR_ENDPATH		= 0x0000003C;
	static final int EMR_CLOSEFIGURE	= 0x0000003D;
	static final int EMR_FILLPATH		= 0x0000003E;
	static final int EMR_MODIFYWORLDTRANSFORM  = 0x00000024;	
	/**
	 * The values 0x25 to 0x28 (37 to 40) are consecutive, while the extended pen and font codes
	 * sit apart at 0x5F and 0x52.
	 */
	static final int EMR_SELECTOBJECT = 0x00000025;
	static final int EMR_CREATEPEN = 0x00000026;
	static final int EMR_EXTCREATEPEN = 0x0000005F;
	static final int EMR_CREATEBRUSHINDIRECT = 0x00000027;
	static final int EMR_DELETEOBJECT   = 0x00000028;
	static final	int EMR_EXTCREATEFONTINDIRECTW = 0x00000052;
	
	

	/*
	 * Meta File Records
	 */
  static final int EMR_POLYGON16  = 0x00000056;
  /**
   * Together with EMR_POLYGON16 just above and EMR_POLYBEZIER16 (0x55) further down, the
   * 16-suffixed codes fill 0x55 through 0x5C (85 to 92) with no gap.
   */
  static final int EMR_POLYLINE16  = 0x00000057;
  static final int EMR_POLYBEZIERTO16  = 0x00000058;
  static final int EMR_POLYLINETO16  = 0x00000059;
  static final int EMR_POLYPOLYLINE16  = 0x0000005A;
  static final int EMR_POLYPOLYGON16  = 0x0000005B;
  static final int EMR_POLYDRAW16  = 0x0000005C;
    
  /**
   * These are 0x10, 0x11 and 0x1F through 0x22 (16, 17, 31 to 34), kept apart from the window and
   * viewport setters declared earlier.
   */
  static final int EMR_SETMAPPERFLAGS  = 0x00000010;
  static final int EMR_SETMAPMODE  = 0x00000011;
  static final int EMR_SCALEVIEWPORTEXTEX  = 0x0000001F;
  static final int EMR_SCALEWINDOWEXTEX  = 0x00000020;
  static final int EMR_SAVEDC  = 0x00000021;
  static final int EMR_RESTOREDC  = 0x00000022;
  /**
   * The palette codes cover 0x30 to 0x34 (48 to 52) but are declared out of order, with 0x17
   * placed among them.
   */
  static final int EMR_RESIZEPALETTE  = 0x00000033;
  static final int EMR_SETCOLORADJUSTMENT  = 0x00000017;
  static final int EMR_REALIZEPALETTE  = 0x00000034;
  static final int EMR_SELECTPALETTE  = 0x00000030;
  static final int EMR_CREATEPALETTE  = 0x00000031;
  static final int EMR_SETPALETTEENTRIES  = 0x00000032;
  /**
   * The values 0x62 to 0x65 are consecutive. The gaps around 0x6F to 0x71 and 0x79 to 0x7A are
   * filled by other constants, for example 0x73 EMR_SETLAYOUT and 0x77 EMR_SETLINKEDUFIS.
   */
  static final int EMR_SETICMMODE  = 0x00000062;
  static final int EMR_CREATECOLORSPACE  = 0x00000063;
  static final int EMR_SETCOLORSPACE  = 0x00000064;
  static final int EMR_DELETECOLORSPACE  = 0x00000065;
  static final int EMR_COLORCORRECTPALETTE  = 0x0000006F;
  static final int EMR_SETICMPROFILEA  = 0x00000070;
  static final int EMR_SETICMPROFILEW  = 0x00000071;
  static final int EMR_COLORMATCHTOTARGETW  = 0x00000079;
  static final int EMR_CREATECOLORSPACEW  = 0x0000007A;
  /**
   * The values 0x39 and 0x3A sit directly below the path codes that start at 0x3B.
   */
  static final int EMR_SETARCDIRECTION  = 0x00000039;
  static final int EMR_SETMITERLIMIT  = 0x0000003A;
  
  static final int EMR_POLYBEZIER16  = 0x00000055;
  /**
   * 0x74 = 116, one below EMR_RESERVED_117.
   */
  static final int EMR_TRANSPARENTBLT  = 0x00000074;
    
  /* Text Record Types */

  static final int EMR_SMALLTEXTOUT  = 0x0000006C;
  /**
   * The two text-out codes ending in A and W are 0x53 and 0x54, directly below EMR_POLYBEZIER16 at
   * 0x55.
   */
  static final int EMR_EXTTEXTOUTA  = 0x00000053;
  static final int EMR_EXTTEXTOUTW  = 0x00000054;
  static final int EMR_SETTEXTJUSTIFICATION  = 0x00000078;
  static final int EMR_SETLAYOUT  = 0x00000073;
  
  /**
   * 0x0D = 13 and 0x1C = 28. Both are declared outside any labeled group but still have cases in
   * getName.
   */
  static final int EMR_SETBRUSHORGEX  = 0x0000000D;
  static final int EMR_SETMETARGN  = 0x0000001C;
  /**
   * The values 0x41 and 0x42 fall between EMR_STROKEPATH (0x40) and EMR_SELECTCLIPPATH (0x43).
   */
  static final int EMR_FLATTENPATH  = 0x00000041;
  static final int EMR_WIDENPATH  = 0x00000042;
  
  static final int EMR_CREATEMONOBRUSH  = 0x0000005D;
  static final int EMR_CREATEDIBPATTERNBRUSHPT  = 0x0000005E;
  


  /**
   * 0x35 = 53 sits between the palette range ending at 0x34 and EMR_LINETO at 0x36.
   */
  static final int EMR_EXTFLOODFILL  = 0x00000035;
  static final int EMR_SETDIBITSTODEVICE  = 0x00000050;
  static final int EMR_STRETCHDIBITS  = 0x00000051;
  
  
  /**
   * The values 0x1B and 0x1D bracket EMR_SETMETARGN at 0x1C.
   */
  static final int EMR_MOVETOEX = 0x0000001b;
  static final int EMR_EXCLUDECLIPRECT = 0x0000001d;
  /**
   * EMR_HEADER has the smallest value in the class, 1, and no constant is 0, so getName(0) returns
   * "UNKNOWN".
   */
  static final int EMR_HEADER = 0x00000001;
  
  
  
  
  /**
   * 0x76 = 118, between EMR_RESERVED_117 (0x75) and EMR_SETLINKEDUFIS (0x77).
   */
  static final int EMR_GRADIENTFILL  = 0x00000076;

  
  static final int EMR_SETLINKEDUFIS  = 0x00000077;
  static final int EMR_ALPHABLEND  = 0x00000072;
  
  /**
   * Together with EMR_FRAMERGN (0x48), declared in the drawing block, EMR_FILLRGN, EMR_INVERTRGN
   * and EMR_PAINTRGN fill the run 0x47 to 0x4A (71 to 74).
   */
  static final int EMR_DRAWESCAPE	= 0x00000069;
  static final int EMR_FILLRGN	= 0x00000047;
  static final int EMR_INVERTRGN = 0x00000049;
  static final int EMR_PAINTRGN  = 0x0000004A;
  
  
  
  
  /**
   * The numeric suffix of each reserved name is the decimal form of its value: 0x45 = 69, 0x6B =
   * 107, 0x75 = 117.
   */
  static final int EMR_RESERVED_69	= 0x00000045;
  static final int EMR_FORCEUFIMAPPING  = 0x0000006D;
  static final int EMR_NAMEDESCAPE  = 0x0000006E;	
  static final int EMR_RESERVED_107  = 0x0000006B;
  static final int EMR_RESERVED_117  = 0x00000075;
  
  
  /**
   * EMR_EOF is 0x0E = 14, between EMR_SETBRUSHORGEX (0x0D) and EMR_SETPIXELV (0x0F).
   */
  static final int EMR_EOF		= 0x0000000e;
  static final int EMR_EXTESCAPE		= 0x0000006a;
  /**
   * The values 0x66 and 0x67 sit just below EMR_PIXELFORMAT at 0x68.
   */
  static final int EMR_GLSRECORD		= 0x00000066;
  static final int EMR_GLSBOUNDEDRECORD		= 0x00000067;
  
  
  /**
   * Returns the identifier of the constant whose value equals id, followed by one space. For
   * example, getName(0x2A), which is 42, gives "EMR_ELLIPSE ". An unmatched id, including zero and
   * negatives, gives "UNKNOWN" without a trailing space, so callers that compare or trim the
   * result must allow for both forms.
   */
  public static String getName(int id) {
	  // This starting value is always overwritten, because every case and the default assign
	  // before the single return.
	  String name_string = "";
	  
	// Case labels must remain distinct constants; two constants with the same value in this switch
	// would stop the class compiling. No branch falls through, since each one ends in break.
	switch (id) {
	case EMR_COMMENT:
			name_string = "EMR_COMMENT ";			
			break;
			
	case EMR_POLYLINE:
		name_string = "EMR_POLYLINE ";			
		break;
		
	case EMR_POLYGON:
		name_string = "EMR_POLYGON ";			
		break;
	
	case EMR_POLYBEZIER:
		name_string = "EMR_POLYBEZIER ";			
		break;
		
	case EMR_POLYBEZIERTO:
		name_string = "EMR_POLYBEZIERTO ";			
		break;
	case EMR_POLYLINETO:
		name_string = "EMR_POLYLINETO ";			
		break;
	case EMR_POLYPOLYLINE:
		name_string = "EMR_POLYPOLYLINE ";			
		break;
		
	case EMR_POLYPOLYGON:
		name_string = "EMR_POLYPOLYGON ";			
		break;

	case EMR_ELLIPSE:
		name_string = "EMR_ELLIPSE ";			
		break;

	case EMR_RECTANGLE:
		name_string = "EMR_RECTANGLE ";			
		break;
		
	case EMR_ROUNDRECT:
		name_string = "EMR_ROUNDRECT ";			
		break;
		
	case EMR_ARC:
		name_string = "EMR_ARC ";			
		break;
		
	case EMR_CHORD:
		name_string = "EMR_CHORD ";			
		break;
		
	case EMR_PIE:
		name_string = "EMR_PIE ";			
		break;
		
	case EMR_BITBLT:
		name_string = "EMR_BITBLT ";			
		break;

	case EMR_STRETCHBLT:
		name_string = "EMR_STRETCHBLT ";			
		break;

	case EMR_PLGBLT:
		name_string = "EMR_PLGBLT ";			
		break;

	case EMR_POLYTEXTOUTA:
		name_string = "EMR_POLYTEXTOUTA ";			
		break;

	case EMR_POLYTEXTOUTW:
		name_string = "EMR_POLYTEXTOUTW ";			
		break;
		
	// This case sits among the drawing cases although its constant belongs to the setting block;
	// case order inside a switch does not change the result.
	case EMR_SETWINDOWEXTEX:
		name_string = "EMR_SETWINDOWEXTEX ";			
		break;
		
	case EMR_SETPIXELV:
		name_string = "EMR_SETPIXELV ";			
		break;
		
	case EMR_ANGLEARC:
		name_string = "EMR_ANGLEARC ";			
		break;
		
	case EMR_POLYDRAW:
		name_string = "EMR_POLYDRAW ";			
		break;
		
	case EMR_ARCTO:
		name_string = "EMR_ARCTO ";			
		break;
		
	case EMR_FLATTENPATH:
		name_string = "EMR_FLATTENPATH ";			
		break;
		
	case EMR_STROKEPATH:
		name_string = "EMR_STROKEPATH ";			
		break;
		
	case EMR_FRAMERGN:
		name_string = "EMR_FRAMERGN ";			
		break;
		
	case EMR_STROKEANDFILLPATH:
		name_string = "EMR_STROKEANDFILLPATH ";			
		break;
		
	case EMR_LINETO:
		name_string = "EMR_LINETO ";			
		break;

	case EMR_MASKBLT:
		name_string = "EMR_MASKBLT ";			
		break;		
	case EMR_PIXELFORMAT:
		name_string = "EMR_PIXELFORMAT ";			
		break;

		
			
		/*
		 * Drawing setting Records
		 */
				
		case EMR_SETROP2:
			// Each string copies its constant's identifier by hand, so renaming a constant without
			// editing its string leaves the old text in the output.
			name_string = "EMR_SETROP2 ";			
			break;
			
		case EMR_SETBKMODE:
			name_string = "EMR_SETBKMODE ";			
			break;
			
			
		case EMR_SETBKCOLOR:
			name_string = "EMR_SETBKCOLOR ";			
			break;
			
			
		case EMR_SETTEXTCOLOR:
			name_string = "EMR_SETTEXTCOLOR ";			
			break;
					
		case EMR_SETSTRETCHBLTMODE:
			name_string = "EMR_SETSTRETCHBLTMODE ";			
			break;
		case EMR_SETWORLDTRANSFORM:
			name_string = "EMR_SETWORLDTRANSFORM ";			
			break;
		case EMR_SETVIEWPORTORGEX:
			name_string = "EMR_SETVIEWPORTORGEX ";			
			break;
		case EMR_SETWINDOWORGEX:
			name_string = "EMR_SETWINDOWORGEX ";			
			break;
		case EMR_SETVIEWPORTEXTEX:
			name_string = "EMR_SETVIEWPORTEXTEX ";			
			break;
		
		case EMR_SETTEXTALIGN:
			name_string = "EMR_SETTEXTALIGN ";			
			break;
			

		case EMR_SETPOLYFILLMODE:
			name_string = "EMR_SETPOLYFILLMODE ";			
			break;
		case EMR_INTERSECTCLIPRECT:
			name_string = "EMR_INTERSECTCLIPRECT ";			
			break;

		// These two constants are declared near the end of the class but handled here beside the
		// clip cases.
		case EMR_EXCLUDECLIPRECT:
			name_string = "EMR_EXCLUDECLIPRECT ";			
			break;

		case EMR_MOVETOEX:
			name_string = "EMR_MOVETOEX ";			
			break;

		case EMR_SELECTCLIPPATH:
			name_string = "EMR_SELECTCLIPPATH ";			
			break;
			
		case EMR_OFFSETCLIPRGN:
			name_string = "EMR_OFFSETCLIPRGN ";			
			break;

			
		case EMR_EXTSELECTCLIPRGN:
			name_string = "EMR_EXTSELECTCLIPRGN ";			
			break;
			
		case EMR_ABORTPATH:
			name_string = "EMR_ABORTPATH ";			
			break;
			
		case EMR_BEGINPATH:
			name_string = "EMR_BEGINPATH ";			
			break;

		case EMR_ENDPATH:
			name_string = "EMR_ENDPATH ";			
			break;
			
		case EMR_CLOSEFIGURE:
			name_string = "EMR_CLOSEFIGURE ";			
			break;
			
		case EMR_FILLPATH:
			name_string = "EMR_FILLPATH ";			
			break;

		case EMR_MODIFYWORLDTRANSFORM:
			name_string = "EMR_MODIFYWORLDTRANSFORM ";			
			break;
			
			
			
		// These six cases cover 0x25 to 0x28 plus 0x5F and 0x52.
		case EMR_SELECTOBJECT:
			name_string = "EMR_SELECTOBJECT ";			
			break;	
			
		case EMR_CREATEPEN:
			name_string = "EMR_CREATEPEN ";			
			break;				
		case EMR_EXTCREATEPEN:
			name_string = "EMR_EXTCREATEPEN ";			
			break;				
		case EMR_CREATEBRUSHINDIRECT:
			name_string = "EMR_CREATEBRUSHINDIRECT ";			
			break;
		case EMR_DELETEOBJECT:
			name_string = "EMR_DELETEOBJECT ";			
			break;				
		case EMR_EXTCREATEFONTINDIRECTW:
			name_string = "EMR_EXTCREATEFONTINDIRECTW ";			
			break;		

		// Seven of the 16-suffixed codes are handled here; EMR_POLYBEZIER16 has its own case
		// further down.
		case EMR_POLYGON16:
			name_string = "EMR_POLYGON16 ";			
			break;
		case EMR_POLYLINE16:
			name_string = "EMR_POLYLINE16 ";			
			break;
		case EMR_POLYBEZIERTO16:
			name_string = "EMR_POLYBEZIERTO16 ";			
			break;
		case EMR_POLYLINETO16:
			name_string = "EMR_POLYLINETO16 ";			
			break;
		case EMR_POLYPOLYLINE16:
			name_string = "EMR_POLYPOLYLINE16 ";			
			break;
		case EMR_POLYPOLYGON16:
			name_string = "EMR_POLYPOLYGON16 ";			
			break;
		case EMR_POLYDRAW16:
			name_string = "EMR_POLYDRAW16 ";			
			break;
			
		case EMR_SETMAPPERFLAGS:
			name_string = "EMR_SETMAPPERFLAGS ";			
			break;
		case EMR_SETMAPMODE:
			name_string = "EMR_SETMAPMODE ";			
			break;
		case EMR_SCALEVIEWPORTEXTEX:
			name_string = "EMR_SCALEVIEWPORTEXTEX ";			
			break;
		case EMR_SCALEWINDOWEXTEX:
			name_string = "EMR_SCALEWINDOWEXTEX ";			
			break;
		case EMR_SAVEDC:
			name_string = "EMR_SAVEDC ";			
			break;
		case EMR_RESTOREDC:
			name_string = "EMR_RESTOREDC ";			
			break;
		case EMR_RESIZEPALETTE:
			name_string = "EMR_RESIZEPALETTE ";			
			break;
		case EMR_SETCOLORADJUSTMENT:
			name_string = "EMR_SETCOLORADJUSTMENT ";			
			break;
		case EMR_REALIZEPALETTE:
			name_string = "EMR_REALIZEPALETTE ";			
			break;
		case EMR_SELECTPALETTE:
			name_string = "EMR_SELECTPALETTE ";			
			break;
		case EMR_CREATEPALETTE:
			name_string = "EMR_CREATEPALETTE ";			
			break;
		case EMR_SETPALETTEENTRIES:
			name_string = "EMR_SETPALETTEENTRIES ";			
			break;
		case EMR_SETICMMODE:
			name_string = "EMR_SETICMMODE ";			
			break;
		case EMR_CREATECOLORSPACE:
			name_string = "EMR_CREATECOLORSPACE ";			
			break;
		case EMR_SETCOLORSPACE:
			name_string = "EMR_SETCOLORSPACE ";			
			break;
		case EMR_DELETECOLORSPACE:
			name_string = "EMR_DELETECOLORSPACE ";			
			break;
		case EMR_COLORCORRECTPALETTE:
			name_string = "EMR_COLORCORRECTPALETTE ";			
			break;
		case EMR_SETICMPROFILEA:
			name_string = "EMR_SETICMPROFILEA ";			
			break;
		case EMR_SETICMPROFILEW:
			name_string = "EMR_SETICMPROFILEW ";			
			break;
		case EMR_COLORMATCHTOTARGETW:
			name_string = "EMR_COLORMATCHTOTARGETW ";			
			break;
		case EMR_CREATECOLORSPACEW:
			name_string = "EMR_CREATECOLORSPACEW ";			
			break;
		case EMR_SETARCDIRECTION:
			name_string = "EMR_SETARCDIRECTION ";			
			break;
		case EMR_SETMITERLIMIT:
			name_string = "EMR_SETMITERLIMIT ";			
			break;
			
		case EMR_POLYBEZIER16:
			name_string = "EMR_POLYBEZIER16 ";			
			break;
		
		case EMR_TRANSPARENTBLT:
			name_string = "EMR_TRANSPARENTBLT ";			
			break;
			
						
			/* Text Record Types */
		
		case EMR_SMALLTEXTOUT:
			// Text cases cover 0x6C, 0x53, 0x54, 0x78 and 0x73.
			name_string = "EMR_SMALLTEXTOUT ";			
			break;
		case EMR_EXTTEXTOUTA:
			name_string = "EMR_EXTTEXTOUTA ";			
			break;
		case EMR_EXTTEXTOUTW:
			name_string = "EMR_EXTTEXTOUTW ";			
			break;
		case EMR_SETTEXTJUSTIFICATION:
			name_string = "EMR_SETTEXTJUSTIFICATION ";			
			break;
		
		case EMR_SETLAYOUT:
			name_string = "EMR_SETLAYOUT ";			
			break;
			
			
		case EMR_SETBRUSHORGEX:
			name_string = "EMR_SETBRUSHORGEX ";			
			break;
			
		/* Macro to declare a clipping region in MetaFile*/
		case EMR_SETMETARGN:
			name_string = "EMR_SETMETARGN ";			
			break;
			
		case EMR_WIDENPATH:
			name_string = "EMR_WIDENPATH ";			
			break;
			
		case EMR_CREATEMONOBRUSH:
			name_string = "EMR_CREATEMONOBRUSH ";			
			break;			
			
		case EMR_CREATEDIBPATTERNBRUSHPT:
			name_string = "EMR_CREATEDIBPATTERNBRUSHPT ";			
			break;		
			
		case EMR_EXTFLOODFILL:
			name_string = "EMR_EXTFLOODFILL ";			
			break;				

		case EMR_SETDIBITSTODEVICE:
			name_string = "EMR_SETDIBITSTODEVICE ";			
			break;		

		case EMR_STRETCHDIBITS:
			name_string = "EMR_STRETCHDIBITS ";			
			break;		

			
			
	// The remaining cases cover codes declared in the later blocks, and each still ends in break,
	// so none reaches the default.
	case EMR_GRADIENTFILL :
			name_string = "EMR_GRADIENTFILL ";			
			break;		
			
	case EMR_SETLINKEDUFIS  :
			name_string = "EMR_SETLINKEDUFIS ";			
			break;		
			
	case EMR_ALPHABLEND  :
			name_string = "EMR_ALPHABLEND ";			
			break;		
		
	case EMR_DRAWESCAPE  :
			name_string = "EMR_DRAWESCAPE ";			
			break;

	case EMR_FILLRGN  :
			name_string = "EMR_FILLRGN ";			
			break;	
			
	case EMR_INVERTRGN :
			name_string = "EMR_INVERTRGN ";			
			break;							
			
	case EMR_PAINTRGN  :
			name_string = "EMR_PAINTRGN ";			
			break;							
			
	// Reserved codes are returned by name rather than treated as unknown.
	case EMR_RESERVED_69  :
			name_string = "EMR_RESERVED_69 ";			
			break;						

	case EMR_FORCEUFIMAPPING  :
			name_string = "EMR_FORCEUFIMAPPING ";			
			break;
			
	case EMR_NAMEDESCAPE  :
			name_string = "EMR_NAMEDESCAPE ";			
			break;		
			
	case EMR_RESERVED_107  :
			name_string = "EMR_RESERVED_107 ";			
			break;

	case EMR_RESERVED_117  :
			name_string = "EMR_RESERVED_117 ";			
			break;			
			
	case EMR_HEADER :
			name_string = "EMR_HEADER ";			
			break;
			
	case EMR_EXTESCAPE:
			name_string = "EMR_EXTESCAPE ";			
			break;

	case EMR_GLSRECORD:
			name_string = "EMR_GLSRECORD ";			
			break;
			
			
	case EMR_GLSBOUNDEDRECORD:
			name_string = "EMR_GLSBOUNDEDRECORD ";			
			break;
			
	// EMR_EOF (14) is the last named case before the default.
	case EMR_EOF:
			name_string = "EMR_EOF ";			
			break;
			
	// This branch is reached for any id not listed above, and its text alone has no trailing
	// space.
	default:
		name_string = "UNKNOWN";
	}
	
	// This is the only return, and the result is never null.
	return name_string;
	 
  }

}
