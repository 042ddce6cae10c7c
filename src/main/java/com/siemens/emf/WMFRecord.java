/*
 * Maps numeric metafile record type codes to their symbolic names. The class holds one
 * package-private int constant per record type and a static lookup, getName, that turns a code
 * read from a record into a printable name such as "META_LINETO", or "UNKNOWN" when no case
 * matches. The constants and the switch inside getName are separate copies of the same table: the
 * switch uses hex literals rather than the constants, so adding or changing a code means editing
 * both places. No state is held, so getName needs no setup before it is called.
 */
package com.siemens.emf;

public class WMFRecord {
	/**
	 * Value zero; getName maps it to "META_EOF", so any zero code read from a record is reported
	 * under that name.
	 */
	final static int META_EOF = 0x0000;
	final static int META_HEADER = 0x0001;
	/**
	 * From here on the constants are ordered alphabetically by name, not by value, while getName's
	 * cases run roughly by ascending value; match entries by hex value, not by position, when
	 * keeping the two lists in step.
	 */
	final static int META_ANIMATEPALETTE = 0x0436;
	final static int META_ARC = 0x0817;
	final static int META_BITBLT = 0x0922;
	final static int META_CHORD = 0x0830;
	final static int META_CREATEBRUSHINDIRECT = 0x02FC;
	final static int META_CREATEFONTINDIRECT = 0x02FB;
	final static int META_CREATEPALETTE = 0x00F7;
	final static int META_CREATEPATTERNBRUSH = 0x01F9;
	final static int META_CREATEPENINDIRECT = 0x02FA;
	final static int META_CREATEREGION = 0x06FF;
	final static int META_DELETEOBJECT = 0x01F0;
	final static int META_DIBBITBLT = 0x0940;
	final static int META_DIBCREATEPATTERNBRUSH = 0x0142;
	final static int META_DIBSTRETCHBLT = 0x0B41;
	final static int META_ELLIPSE = 0x0418;
	final static int META_ESCAPE = 0x0626;
	final static int META_EXCLUDECLIPRECT = 0x0415;
	final static int META_EXTFLOODFILL = 0x0548;
	final static int META_EXTTEXTOUT = 0x0A32;
	final static int META_FILLREGION = 0x0228;
	final static int META_FLOODFILL = 0x0419;
	final static int META_FRAMEREGION = 0x0429;
	final static int META_INTERSECTCLIPRECT = 0x0416;
	final static int META_INVERTREGION = 0x012A;
	final static int META_LINETO = 0x0213;
	final static int META_MOVETO = 0x0214;
	final static int META_OFFSETCLIPRGN = 0x0220;
	final static int META_OFFSETVIEWPORTORG = 0x0211;
	final static int META_OFFSETWINDOWORG = 0x020F;
	final static int META_PAINTREGION = 0x012B;
	final static int META_PATBLT = 0x061D;
	final static int META_PIE = 0x081A;
	final static int META_POLYGON = 0x0324;
	final static int META_POLYLINE = 0x0325;
	final static int META_POLYPOLYGON = 0x0538;
	final static int META_REALIZEPALETTE = 0x0035;
	final static int META_RECTANGLE = 0x041B;
	final static int META_RESIZEPALETTE = 0x0139;
	final static int META_RESTOREDC = 0x0127;
	final static int META_ROUNDRECT = 0x061C;
	final static int META_SAVEDC = 0x001E;
	final static int META_SCALEVIEWPORTEXT = 0x0412;
	final static int META_SCALEWINDOWEXT = 0x0410;
	final static int META_SELECTCLIPREGION = 0x012C;
	final static int META_SELECTOBJECT = 0x012D;
	final static int META_SELECTPALETTE = 0x0234;
	final static int META_SETBKCOLOR = 0x0201;
	final static int META_SETBKMODE = 0x0102;
	final static int META_SETDIBTODEV = 0x0D33;
	final static int META_SETLAYOUT = 0x0149;
	final static int META_SETMAPMODE = 0x0103;
	final static int META_SETMAPPERFLAGS = 0x0231;
	final static int META_SETPALENTRIES = 0x0037;
	final static int META_SETPIXEL = 0x041F;
	final static int META_SETPOLYFILLMODE = 0x0106;
	final static int META_SETRELABS = 0x0105;
	final static int META_SETROP2 = 0x0104;
	final static int META_SETSTRETCHBLTMODE = 0x0107;
	final static int META_SETTEXTALIGN = 0x012E;
	final static int META_SETTEXTCHAREXTRA = 0x0108;
	final static int META_SETTEXTCOLOR = 0x0209;
	final static int META_SETTEXTJUSTIFICATION = 0x020A;
	final static int META_SETVIEWPORTEXT = 0x020E;
	final static int META_SETVIEWPORTORG = 0x020D;
	final static int META_SETWINDOWEXT = 0x020C;
	final static int META_SETWINDOWORG = 0x020B;
	final static int META_STRETCHBLT = 0x0B23;
	final static int META_STRETCHDIB = 0x0F43;
	/**
	 * Last constant; every code declared here lies between 0x0000 and 0x0F43 and so fits in 16
	 * bits.
	 */
	final static int META_TEXTOUT = 0x0521;
	
	/**
	 * Returns the name for a record type by exact int comparison on the whole argument, with no
	 * masking of upper bits, so getName(0x0213) gives "META_LINETO" while getName(0x10213) falls
	 * to the default and gives "UNKNOWN". The result is never null, because every path through the
	 * switch assigns strName before the return.
	 */
	public static String getName(int nMetaRecordType)
	{
		// The null start value is always overwritten, either by a matching case or by the default
		// branch.
		String strName = null;
		// Case labels must be distinct compile-time constants; a duplicated value here would stop
		// the class from compiling rather than silently shadow another name.
		switch(nMetaRecordType)
		{
			// Each case assigns a literal name string and then breaks; a missing break would fall
			// through and overwrite the name with the next case's string.
			case 0x0000:
	        	 strName = "META_EOF";
	        	 break;
			case 0x001E:
	        	 strName = "META_SAVEDC";
	        	 break;
			case 0x0035:	        	
	        	 strName = "META_REALIZEPALETTE";
	        	 break;
			case 0x0037:
	        	 strName = "META_SETPALENTRIES";
	        	 break;
			case 0x00F7: 
	        	 strName = "META_CREATEPALETTE";
	        	 break;
			case 0x0102: 
	        	 strName = "META_SETBKMODE";
	        	 break;
			case 0x0103: 
	        	 strName = "META_SETMAPMODE";
	        	 break;
			case 0x0104: 
	        	 strName = "META_SETROP2";
	        	 break;
			case 0x0105: 
	        	 strName = "META_SETRELABS";
	        	 break;  
			case 0x0106: 
	        	 strName = "META_SETPOLYFILLMODE";
	        	 break;
			case 0x0107: 
	        	 strName = "META_SETSTRETCHBLTMODE";
	        	 break;
			case 0x0108: 
	        	 strName = "META_SETTEXTCHAREXTRA";
	        	 break;
			case 0x0127: 
	        	 strName = "META_RESTOREDC";
	        	 break;
			case 0x012A: 
	        	 strName = "META_INVERTREGION";
	        	 break;
			case 0x012B: 
	        	 strName = "META_PAINTREGION";
	        	 break;

			case 0x012C: 
	        	 strName = "META_SELECTCLIPREGION";
	        	 break;
			case 0x012D: 
	        	 strName = "META_SELECTOBJECT";
	        	 break;
			case 0x012E: 
	        	 strName = "META_SETTEXTALIGN";
	        	 break;
			case 0x0139: 
	        	 strName = "META_RESIZEPALETTE";
	        	 break;
			case 0x0142: 
	        	 strName = "META_DIBCREATEPATTERNBRUSH";
	        	 break;
			case 0x0149: 
	        	 strName = "META_SETLAYOUT";
	        	 break;
			case 0x01F0: 
	        	 strName = "META_DELETEOBJECT";
	        	 break;			
			case 0x01F9:
	        	 strName = "META_CREATEPATTERNBRUSH";
	        	 break;
			case 0x0201:
	        	 strName = "META_SETBKCOLOR";
	        	 break;
			case 0x0209:
	        	 strName = "META_SETTEXTCOLOR";
	        	 break;
			case 0x020A:
	        	 strName = "META_SETTEXTJUSTIFICATION";
	        	 break;
			case 0x020B:
	        	 strName = "META_SETWINDOWORG";
	        	 break;
			case 0x020C:
	        	 strName = "META_SETWINDOWEXT";
	        	 break;
			case 0x020D:
	        	 strName = "META_SETVIEWPORTORG";
	        	 break;
			case 0x020E:
	        	 strName = "META_SETVIEWPORTEXT";
	        	 break;
			case 0x020F:
	        	 strName = "META_OFFSETWINDOWORG";
	        	 break;
			case 0x0211:
	        	 strName = "META_OFFSETVIEWPORTORG";
	        	 break;
			case 0x0213:
	        	 strName = "META_LINETO";
	        	 break;
			case 0x0214:
	        	 strName = "META_MOVETO";
	        	 break;
			case 0x0220:
	        	 strName = "META_OFFSETCLIPRGN";
	        	 break;			
			case 0x0228:
	        	 strName = "META_FILLREGION";
	        	 break;
			case 0x0231:
	        	 strName = "META_SETMAPPERFLAGS";
	        	 break;
			case 0x0234:
	        	 strName = "META_SELECTPALETTE";
	        	 break;
			case 0x02FA:
	        	 strName = "META_CREATEPENINDIRECT";
	        	 break;
			case 0x02FB:
	        	 strName = "META_CREATEFONTINDIRECT";
	        	 break;
			case 0x02FC: 
	        	 strName = "META_CREATEBRUSHINDIRECT";
	        	 break;
			case 0x0324: 
	        	 strName = "META_POLYGON";
	        	 break;
			case 0x0325: 
	        	 strName = "META_POLYLINE";
	        	 break;
			case 0x0410: 
	        	 strName = "META_SCALEWINDOWEXT";
	        	 break;
			case 0x0412: 
	        	 strName = "META_SCALEVIEWPORTEXT";
	        	 break;
			case 0x0415: 
	        	 strName = "META_EXCLUDECLIPRECT";
	        	 break;
			case 0x0416: 
	        	 strName = "META_INTERSECTCLIPRECT";
	        	 break;
			case 0x0418:
	        	 strName = "META_ELLIPSE";
	        	 break;
            case 0x0419:
	        	 strName = "META_FLOODFILL";
	        	 break;
            case 0x041B:
	        	 strName = "META_RECTANGLE";
	        	 break;
            case 0x041F:
	        	 strName = "META_SETPIXEL";
	        	 break;
            case 0x0429:
	        	 strName = "META_FRAMEREGION";
	        	 break;
            case 0x0436:
	        	 strName = "META_ANIMATEPALETTE";
	        	 break;
            case 0x0521:
	        	 strName = "META_TEXTOUT";
	        	 break;
            case 0x0538:
	        	 strName = "META_POLYPOLYGON";
	        	 break;
            case 0x0548:
	        	 strName = "META_EXTFLOODFILL";
	        	 break;
            // 0x06FF is listed ahead of 0x0626, 0x061D and 0x061C; case order has no effect on
            // which branch runs, since only the equal value matches.
            case 0x06FF:
	        	 strName = "META_CREATEREGION";
	        	 break;  
            case 0x0626:
	        	 strName = "META_ESCAPE";
	        	 break;			          	          	          
            case 0x061D:
	        	 strName = "META_PATBLT";
	        	 break;
            case 0x061C:
	        	 strName = "META_ROUNDRECT";
	        	 break;
            case 0x0817:
	        	 strName = "META_ARC";
	        	 break;
            case 0x081A:
	        	 strName = "META_PIE";
	        	 break;
            case 0x0830:
	        	 strName = "META_CHORD";
	        	 break;
            case 0x0922:
	        	 strName = "META_BITBLT";
	        	 break;
            case 0x0940:
	        	 strName = "META_DIBBITBLT";
	        	 break;
            // 0xA32 is the same int as 0x0A32, which is 2610 decimal, so this case matches
            // META_EXTTEXTOUT; the dropped leading zero changes nothing.
            case 0xA32:
	        	 strName = "META_EXTTEXTOUT";
	        	 break;
            case 0x0B23:
	        	 strName = "META_STRETCHBLT";
	        	 break;
            // Likewise 0xB41 equals 0x0B41 (META_DIBSTRETCHBLT), and the next two labels, 0xD33
            // and 0xF43, equal 0x0D33 and 0x0F43.
            case 0xB41:
	        	 strName = "META_DIBSTRETCHBLT";
	        	 break;
            case 0xD33:
	        	 strName = "META_SETDIBTODEV";
	        	 break;
            case 0xF43:
	        	 strName = "META_STRETCHDIB";
	        	 break;
            // Any code without a case lands here, including negative values and values above
            // 0xFFFF, so callers get a readable placeholder instead of an exception or null.
            default:
            	 strName = "UNKNOWN";
		}
		
		// Callers can compare the result with "UNKNOWN" to detect a code that this table does not
		// name.
		return strName;
	}
}
