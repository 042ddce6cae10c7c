/*
 * Pairs an MFGraphicsObjectType code with the Paint it describes. The Paint is stored by reference
 * rather than copied, and both values can be replaced through the setters.
 */
package com.siemens.emf;

import android.graphics.Paint;

public class EmfObject {

	private int m_stockObjType;
	private Paint m_paint;
	
	EmfObject(int stockobjtype ,Paint objPaint ) {
		
		m_stockObjType = stockobjtype;
	
		m_paint = objPaint;
	}
	
	public void setPaint(Paint objPaint) {
		
		m_paint = objPaint;
	}
	
	public Paint getPaint() {

		return m_paint;
	}
	
	public void setStockObjectType(int objType) {
		
		m_stockObjType = objType;
	}
	
	public int getStockObjectType() {
			
		return m_stockObjType;
	}
}
