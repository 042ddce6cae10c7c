/*
 * Maps object handle indexes to a stored type and Paint, and copies a stored object's settings
 * onto a caller's Paint. insertStockObject puts an EmfObject under ihObject, replacing any earlier
 * entry with that key; selectObject reads it back; removeStockObject drops it. A handle must be
 * inserted before selectObject can affect anything. The Paint is held by reference, so later
 * changes to it show up in selections.
 */
package com.siemens.emf;

import android.graphics.Paint;

import java.util.HashMap;

public class EmfObjManager {
	 
	 private HashMap<Integer, EmfObject> m_emfObjectTable;
	 
	 /**
	  * numberofObj only sets the HashMap's initial capacity, not a limit; a negative value makes
	  * the HashMap constructor throw IllegalArgumentException.
	  */
	 public EmfObjManager(int numberofObj) {
     
		 m_emfObjectTable = new HashMap<Integer, EmfObject>(numberofObj);
		 
	}
     
     public void insertStockObject (int ihObject, int objType, Paint objPaint) {
    	 
    	 EmfObject stockObject = new EmfObject(objType,objPaint);
    	 
    	 if(m_emfObjectTable != null) {
    		 
    		 m_emfObjectTable.put(ihObject, stockObject);
    		 
    	 }
    	 
     }
     
    /**
     * An unknown handle, or an object whose type is font or any unlisted code, leaves objPaint
     * unchanged. A brush copies colour and style; a pen also copies cap, join and width.
     */
    public void selectObject (int ihObject, Paint objPaint) {
    	
    	int objType;
    	EmfObject objProerties;
    	
    	if(!m_emfObjectTable.isEmpty()) {
    	
    		if(m_emfObjectTable.containsKey(ihObject)) {    		
    		
    		
	    		objProerties = m_emfObjectTable.get(ihObject);
	        	
	        	objType = objProerties.getStockObjectType();
	        	
	        	switch (objType) {
	        	
    			case MFGraphicsObjectType.STOCK_OBJ_BRUSH:
	
    				objPaint.setColor(objProerties.getPaint().getColor());
    				objPaint.setStyle(objProerties.getPaint().getStyle());
    				
    			break;
    	
    			case MFGraphicsObjectType.STOCK_OBJ_PEN:
    				
    				objPaint.setColor(objProerties.getPaint().getColor());
    				objPaint.setStyle(objProerties.getPaint().getStyle());
    				objPaint.setStrokeCap(objProerties.getPaint().getStrokeCap());
    				objPaint.setStrokeJoin(objProerties.getPaint().getStrokeJoin());
    				objPaint.setStrokeWidth(objProerties.getPaint().getStrokeWidth());
    	
    			break;
    	
    			case MFGraphicsObjectType.STOCK_OBJ_FONT:
    	
    			
    			break;
    	
    			default:
	        	
	        	}
	    	}
    	}
    	
    }
    
    public void removeStockObject (int ihObject) {
    	
    	if(!m_emfObjectTable.isEmpty()) {
    		
    		m_emfObjectTable.remove(ihObject);
    	}
    
    
    }
}
