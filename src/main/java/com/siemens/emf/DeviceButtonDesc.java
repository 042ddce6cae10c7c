/*
 * Holds one button's description, decoded from a little-endian byte buffer. The buffer holds four
 * single bytes, two rectangles of four 32-bit ints, a 4-byte id string, a 32-bit color, two 16-bit
 * values, and fixed arrays of 32 and 21 two-byte characters. The byte constructor reads 154 bytes
 * from idx onward, two fewer than SIZE_OF_STRUCTURE. The no-argument constructor builds the same
 * shape with zeros and empty rectangles.
 */
package com.siemens.emf;

import android.graphics.Rect;

public class DeviceButtonDesc {
	public byte m_VLeadCode;
	public byte	m_VKeyCode;	
	public byte	m_LedNr;
	public byte reserved;
	public Rect m_Rect;
	public Rect m_PictoRect;
	public String m_WMFID;
	/**
	 * Filled from a signed 32-bit value, so a top byte of 0x80 or more gives a negative long.
	 */
	public long m_FontColor;
	public short m_FontSize;
	public short m_Type;
	public char[] m_FontName;
	public char[] m_Text;
	public int m_menuID;		/* the Action as it is defined for the System */
	
	public static final int SIZE_OF_STRUCTURE=156;  // the number of bytes inclusive the alignment
	
	DeviceButtonDesc()
	{
		m_VLeadCode =0;
		m_VKeyCode =0;
		m_LedNr =0;
		reserved=0;
		m_Rect = new Rect();
		this.m_Rect.setEmpty();
		m_PictoRect = new Rect();
		this.m_PictoRect .setEmpty();
		m_WMFID ="";
		m_FontColor =0;
		 m_FontSize= 0;
		 m_Type= 0;
		 m_FontName= new char [32]; 
		 m_Text = new char [21];
		 m_menuID=0;
	}
    
	/**
	 * inputdata must hold at least idx + 154 bytes; otherwise a read runs past its end and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	DeviceButtonDesc(byte [] inputdata,int idx)
	{
	
		int index=idx;
		m_VLeadCode =inputdata[index++];
		m_VKeyCode =inputdata[index++];
		m_LedNr =inputdata[index++];
		reserved=inputdata[index++];
		this.m_Rect = new Rect();
		this.m_Rect.setEmpty();
		// Bytes are joined lowest first, and masking after each shift clears sign-extended bits:
		// bytes 0x10, 0x80, 0, 0 give 0x8010, not a negative value.
		this.m_Rect.left=((inputdata[index++]&0xFF)| ((inputdata[index++]<<8)&0xFFFF)| ((inputdata[index++]<<16)&0xFFFFFF)|
		                  ((inputdata[index++]<<24)));
		this.m_Rect.top= ((inputdata[index++]&0xFF)| ((inputdata[index++]<<8)&0xFFFF)| ((inputdata[index++]<<16)&0xFFFFFF)|
                ((inputdata[index++]<<24)));
		this.m_Rect.right= ((inputdata[index++]&0xFF)| ((inputdata[index++]<<8)&0xFFFF)| ((inputdata[index++]<<16)&0xFFFFFF)|
                ((inputdata[index++]<<24)));
		this.m_Rect.bottom= ((inputdata[index++]&0xFF)| ((inputdata[index++]<<8)&0xFFFF)| ((inputdata[index++]<<16)&0xFFFFFF)|
                ((inputdata[index++]<<24)));

		m_PictoRect = new Rect();
		this.m_PictoRect .setEmpty();
		this.m_PictoRect.left=((inputdata[index++]&0xFF)| ((inputdata[index++]<<8)&0xFFFF)| ((inputdata[index++]<<16)&0xFFFFFF)|
                ((inputdata[index++]<<24)));
		this.m_PictoRect.top= ((inputdata[index++]&0xFF)| ((inputdata[index++]<<8)&0xFFFF)| ((inputdata[index++]<<16)&0xFFFFFF)|
                ((inputdata[index++]<<24)));
		this.m_PictoRect.right= ((inputdata[index++]&0xFF)| ((inputdata[index++]<<8)&0xFFFF)| ((inputdata[index++]<<16)&0xFFFFFF)|
                ((inputdata[index++]<<24)));
		this.m_PictoRect.bottom= ((inputdata[index++]&0xFF)| ((inputdata[index++]<<8)&0xFFFF)| ((inputdata[index++]<<16)&0xFFFFFF)|
                ((inputdata[index++]<<24)));
		
		// Decoded with the platform default charset.
		m_WMFID =new String(inputdata,index,4);
		index=index+4;
		m_FontColor = ((inputdata[index++]&0xFF)| ((inputdata[index++]<<8)&0xFFFF)| ((inputdata[index++]<<16)&0xFFFFFF)|
                ((inputdata[index++]<<24)));
		
		// The cast to short drops the high bits that sign extension puts on the unmasked high
		// byte.
		m_FontSize=(short) ((inputdata[index++]&0xFF)| ((inputdata[index++]<<8)) );
		m_Type = (short) ((inputdata[index++]&0xFF)| ((inputdata[index++]<<8)) );
		m_FontName= new char [32]; 
		for(int i=0;i<32;i++){
			// Two bytes per character, low byte first; the char cast keeps only 16 bits.
			m_FontName[i] =(char) ((inputdata[index++]&0xFF)| ((inputdata[index++]<<8)) );	
		}
		m_Text = new char [21];
		for(int i=0;i<21;i++){
			m_Text [i] = (char) ((inputdata[index++]&0xFF)| ((inputdata[index++]<<8)));	
		}
		// Not taken from the buffer.
		m_menuID = 0;
		
	}
	public String getID(){
		// Returns a new String with the same characters.
		return (new String(m_WMFID));
	}
}
