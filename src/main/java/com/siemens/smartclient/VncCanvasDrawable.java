/*
 * Paints a pixel array with a row stride of deviceWidth: either the whole device-sized image or
 * only the framebuffer window at its offset, and then an optional cursor bitmap on top. The layout
 * flag also switches the intrinsic size, which VncCanvas reads to compute its scale and bounds.
 * The array is held by reference, so writes to it appear on the next draw.
 */
package com.siemens.smartclient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class VncCanvasDrawable extends Drawable {
	
	Paint paint = new Paint();
	Bitmap cursor;
	int[] bitmapPixels;
	int framebufferwidth;
	int framebufferheight;
	int deviceWidth;
	int deviceHeight;
	int framebufferoffsetX;
	int framebufferoffsetY;
	boolean deviceLayoutVisible;
	int mouseX;
	int mouseY;
	boolean waitingForInput;
	
	public VncCanvasDrawable(int[] bitmapPxls, int fbWidth, int fbHeight, int dWidth, int dHeight,
			int fbOffsetX, int fbOffsetY) {
		bitmapPixels = bitmapPxls;
		framebufferwidth = fbWidth;
		framebufferheight = fbHeight;
		deviceWidth = dWidth;
		deviceHeight = dHeight;
		framebufferoffsetX = fbOffsetX;
		framebufferoffsetY = fbOffsetY;
		deviceLayoutVisible = false;
		setDither(false);
		// Bitmap filtering smooths the image when the view matrix scales it.
		paint.setFilterBitmap(true);
		paint.setDither(false);
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (deviceLayoutVisible) {
			canvas.drawBitmap(bitmapPixels, 0, deviceWidth, 0, 0,
					deviceWidth, deviceHeight, true, paint);
		}
		else {
			// The start index of the window; with offsetX 40, offsetY 100 and deviceWidth 600, it
			// is 40 + 100·600 = 60040.
			int offset = framebufferoffsetX + (framebufferoffsetY * deviceWidth);
			if (bitmapPixels != null) {
				canvas.drawBitmap(bitmapPixels, offset, deviceWidth, 0, 0, framebufferwidth, framebufferheight, true, paint);
			}
		}
		if (cursor != null) {
			Paint paint = new Paint();
			if (deviceLayoutVisible) {
				// The mouse position is in framebuffer coordinates, so in device layout it is
				// shifted by the framebuffer offset.
				canvas.drawBitmap(cursor, mouseX + framebufferoffsetX, mouseY + framebufferoffsetY, paint);
			}
			else {
				canvas.drawBitmap(cursor, mouseX, mouseY, paint);
			}
		}
	}

	@Override
	public int getIntrinsicHeight() {
		return (deviceLayoutVisible) ? deviceHeight : framebufferheight;
	}

	@Override
	public int getIntrinsicWidth() {
		return (deviceLayoutVisible) ? deviceWidth : framebufferwidth;
	}

	@Override
	public int getOpacity() {
		// Reported as opaque, so views behind it need not be drawn.
		return PixelFormat.OPAQUE;
	}

	@Override
	public boolean isStateful() {
		return false;
	}

	@Override
	public void setAlpha(int arg0) {
	}

	@Override
	public void setColorFilter(ColorFilter arg0) {
	}
	
	public void setDeviceLayout(boolean deviceLayout) {
		deviceLayoutVisible = deviceLayout;
	}
	
	public void setCursor(Bitmap c) {
		cursor = c;
	}
	
	public void setMousePosition(int x, int y) {
		// Stored two pixels up and to the left of the given point; draw uses it as the cursor
		// bitmap's top-left corner.
		mouseX = x-2;
		mouseY = y-2;
	}

}
