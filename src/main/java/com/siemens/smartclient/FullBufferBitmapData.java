/*
 * Holds a row-major int pixel buffer of deviceWidth × deviceHeight and fills rectangles into it
 * with a paint's color, clipped to the device area. The two-argument constructor only records the
 * size; initialize allocates the buffer, copies any source bitmap and sets the initialized flag
 * that validDraw reports. The framebuffer offset shifts coordinates only when a call passes frame
 * = true.
 */
package com.siemens.smartclient;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.util.Arrays;

class FullBufferBitmapData {

	int bitmapPixels[];
	int framebufferoffsetX;
	int framebufferoffsetY;
	boolean waitingForInput;
	
	public boolean deviceLayoutVisible;
	public static final Object NO_INPUT = "NO_INPUT";

	static final int CAPACITY_MULTIPLIER = 7;
	int deviceWidth, deviceHeight;
	boolean isInitialized = false;

	void drawRect(int x, int y, int w, int h, Paint paint, boolean frame)
	{
		int color = paint.getColor();
		int dif;
		int i;

		int left = x;
		int top = y;
		if (frame) {
			left += framebufferoffsetX;
			top += framebufferoffsetY;
		}
		int x0 = Math.max(left, 0);
		int y0 = Math.max(top, 0);
		// The long casts keep left + w from overflowing; e.g. left = -5, w = 20, deviceWidth = 10
		// gives x0 = 0, x1 = 10, so 10 columns are filled.
		int x1 = (int) Math.min((long) left + w, deviceWidth);
		int y1 = (int) Math.min((long) top + h, deviceHeight);
		// Returns without drawing if the buffer was never allocated or was disposed, if clipping
		// leaves nothing, or if the buffer is smaller than the current device size.
		if (bitmapPixels == null || x1 <= x0 || y1 <= y0
				|| (long) deviceWidth * deviceHeight > bitmapPixels.length)
			return;
		w = x1 - x0;
		h = y1 - y0;

		// frame is false here because left and top already include the offset.
		int ptr = offset(x0, y0, false);
		// Rows wider than 10 pixels are filled with Arrays.fill; narrower rows are written pixel
		// by pixel, and dif skips the rest of the row to reach the next row's start.
		if (w > 10) {
			for (i = 0; i < h; i++) {
				Arrays.fill(bitmapPixels, ptr, ptr + w, color);
				ptr += deviceWidth;
			}
		} else {
			dif = deviceWidth - w;
			for (i = 0; i < h; i++) {
				int j;
				for (j = 0; j < w; j++) {
					bitmapPixels[ptr] = color;
					ptr++;
				}
				ptr += dif;
			}
		}
	}

	public FullBufferBitmapData(int width, int height) {
		super();
		deviceWidth = width;
		deviceHeight = height;
	}

	public FullBufferBitmapData(Bitmap bitmap,int width, int height,int offsetX, int offsetY) {
		super();
		initialize(bitmap, width, height, offsetX, offsetY);

	}

	public void initialize(Bitmap bitmap,int width, int height,int offsetX, int offsetY) { 
		
		deviceWidth = width;
		deviceHeight = height;
		framebufferoffsetX = offsetX;
		framebufferoffsetY = offsetY;	
		
		bitmapPixels = new int[deviceWidth* deviceHeight];
		if(bitmap != null){
			// The stride equals deviceWidth, so the bitmap must be at least width × height.
			bitmap.getPixels(bitmapPixels, 0, deviceWidth, 0, 0, deviceWidth, deviceHeight);
		}

		Log.i("FBBM", "bitmapsize = ("+ deviceWidth + "," +deviceHeight + ")");
		isInitialized = true;
	}

	/**
	 * Index into the pixel buffer; framebuffer coordinates are shifted
	 * by the framebuffer offset.
	 */
	int offset(int x, int y, boolean frame) {
		int myX = x;
		int myY = y;
		if (frame) {
			myX += framebufferoffsetX;
			myY += framebufferoffsetY;
		}

		// With offsets 1, 1 and deviceWidth 10, offset(3, 2, true) gives 3 * 10 + 4 = 34.
		return myY * deviceWidth + myX;
	}

	/**
	 * Checks whether drawing is possible yet
	 * 
	 * @return true once the buffer is initialized
	 */
	boolean validDraw(int x, int y, int w, int h) {
		if (isInitialized) {
			return true;
		} else {
			return false;
		}
	}

	void updateBitmap(int x, int y, int w, int h)
	{
	}

	void dispose() {
		bitmapPixels = null;
	}

	final void invalidateMousePosition() {
	}

	void copyRect(Rect src, Rect dest, Paint paint)
	{
		throw new RuntimeException("copyrect Not implemented");
	}
}
