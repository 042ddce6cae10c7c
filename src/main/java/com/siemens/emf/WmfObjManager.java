/*
 * Keeps a fixed-size table of graphics objects keyed by slot index, plus a pool of free indices
 * 0..n-1. insertGetStockObject takes the lowest free slot from getLeastAvailableIndex, stores a
 * fresh Paint there with its object type, and returns that Paint for the caller to fill in.
 * removeStockObject empties a slot and returns its index to the pool, and selectStockObject copies
 * a stored brush or pen onto the Paint in use. With zero slots both collections stay null, so each
 * method does nothing or yields null or -1.
 */
package com.siemens.emf;

import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class WmfObjManager {

	private HashMap<Integer, EmfObject> m_wmfObjectTable;
	private ArrayList<Integer> m_availableIndexPool;
	
	/**
	 * A negative count makes the HashMap constructor throw IllegalArgumentException; zero skips
	 * allocation entirely.
	 */
	public WmfObjManager(int numberObObjects) throws Exception
	{
		if(numberObObjects != 0)
		{
			m_wmfObjectTable = new HashMap<Integer, EmfObject>(numberObObjects);
			m_availableIndexPool = new ArrayList<Integer>(numberObObjects);
			for(int nObjectIndex = 0; nObjectIndex < numberObObjects; nObjectIndex++)
			{
				m_availableIndexPool.add(nObjectIndex);
			}
		}
	}
	
	public Integer getLeastAvailableIndex() throws Exception
	{
		Integer nLeastAvailableIndex = -1;
		if(m_availableIndexPool != null)
		{
			if(m_availableIndexPool.isEmpty())
			{
				Log.i("AVAILABLE INDEX", "Index Not available = " + nLeastAvailableIndex);
			}else
			{
				// The sort is needed because freed indices are appended at the end: with pool
				// {0,1,2}, taking 0 and 1 and then freeing 0 leaves {2,0}, and the sort makes the
				// next call return 0.
				Collections.sort(m_availableIndexPool);
				//Get the least available Index
				nLeastAvailableIndex = m_availableIndexPool.remove(0);
				Log.i("AVAILABLE INDEX", "Lease Available Index = " + nLeastAvailableIndex);
			}
		}
		return nLeastAvailableIndex;
	}
	
	//Function for setting the Stock object to the table
	public Paint insertGetStockObject(int objType)
	{
		Paint newPaintObj = null;
		Log.i("insertGetStockObject", "insertGetStockObject =");
		try
		{
			Integer nLeastAvailableIndex = getLeastAvailableIndex();
			if(nLeastAvailableIndex.intValue() != -1)
			{
				newPaintObj = new Paint();
				newPaintObj.reset();
				EmfObject stockObj = new EmfObject(objType, newPaintObj);
				m_wmfObjectTable.put(nLeastAvailableIndex, stockObj);
				Log.i("insertGetStockObject", "Return paint obj =");
			}
		}
		catch (Exception e) {
			Log.e("Exception", "Exception String" + e.toString());
			newPaintObj = null;
		}
		return newPaintObj;
	}
	
	//Function for removing the Stock object from the table
	public void removeStockObject(Integer nObjIndex)
	{
		Log.i("removeStockObject", "removeStockObject =" + nObjIndex);
		if(m_wmfObjectTable != null && !m_wmfObjectTable.isEmpty())
		{
			if(m_wmfObjectTable.containsKey(nObjIndex))
			{
				m_wmfObjectTable.remove(nObjIndex);
				// The contains check keeps the same index from being queued twice in the pool.
				if(!m_availableIndexPool.contains(nObjIndex))
				{
					m_availableIndexPool.add(nObjIndex);
				}
			}
		}
	}
	
	//Function for selecting the Stock object from the table
	public void selectStockObject(Integer nObjIndex, Paint currentPaint)
	{
		if(m_wmfObjectTable != null && !m_wmfObjectTable.isEmpty())
		{
			if(m_wmfObjectTable.containsKey(nObjIndex))
			{
				EmfObject stockObject = m_wmfObjectTable.get(nObjIndex);
		        // Only brush and pen types change currentPaint: a brush sets color and style, a
		        // pen also sets cap, join and width, and any other type is ignored.
		        switch(stockObject.getStockObjectType())
		        {
			        case MFGraphicsObjectType.STOCK_OBJ_BRUSH:
			        	currentPaint.setColor(stockObject.getPaint().getColor());
			        	currentPaint.setStyle(stockObject.getPaint().getStyle());
			        	break;
			        case MFGraphicsObjectType.STOCK_OBJ_PEN:
			        	currentPaint.setColor(stockObject.getPaint().getColor());
			        	currentPaint.setStyle(stockObject.getPaint().getStyle());
			        	currentPaint.setStrokeCap(stockObject.getPaint().getStrokeCap());
			        	currentPaint.setStrokeJoin(stockObject.getPaint().getStrokeJoin());
			        	currentPaint.setStrokeWidth(stockObject.getPaint().getStrokeWidth());
			        	break;
		        }
			}
		}
	}
}
