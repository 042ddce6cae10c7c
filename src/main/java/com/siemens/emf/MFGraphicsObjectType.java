/*
 * Type codes that EmfObjManager.selectObject switches on to decide which Paint fields to copy.
 */
package com.siemens.emf;

public class MFGraphicsObjectType {
	static final int STOCK_OBJ_BRUSH = 1;
	static final int STOCK_OBJ_PEN = 2;
	static final int STOCK_OBJ_FONT = 3;
}
