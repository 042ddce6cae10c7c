/*
 * Shows a remote framebuffer drawable and turns touches into panning, pinch zoom and pointer
 * events. Every touch enters onTouchEvent, which first feeds the scale detector and then either
 * translates the shared image matrix for two-finger moves or maps single-finger moves and lifts
 * into framebuffer coordinates for the activity; the gesture detector reports presses and taps.
 * The matrix is the single piece of view state: every gesture and animation post-multiplies it and
 * re-applies it with setImageMatrix. refreshBounds derives the allowed translation range from it,
 * and checkPositionAndScale animates the image back inside that range or up to the fit scale.
 * setActivity has to be called before any touch, configuration change or layout update, since
 * those paths call into the activity.
 */
package com.siemens.smartclient;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

public class VncCanvas extends ImageView {
	
	String savedItemClicked;

	static final String TAG = "VncCanvas";
	
	/**
	 * This field is static and each constructor reassigns it to half the scaled touch slop plus 5,
	 * so all canvases share the last computed value; a slop of 16 px gives 13.
	 */
	private static int MINIMUM_PIXEL_MOVEMENT = 10;
	protected static final float ZOOM_SMOOTHING = 0.1f;

	/**
	 * Intrinsic size of the current drawable, refreshed only by onConfigurationChanged and
	 * updateDeviceLayout; until one of them runs, refreshBounds works with a zero-sized image.
	 */
	private float wholeImageWidth = 0;
	private float wholeImageHeight = 0;
	/**
	 * Milliseconds, as taken by ValueAnimator.setDuration.
	 */
	private static int ANIMATION_DURATION = 250;
	
	private VncCanvasActivity activity;
	private WindowManager wm;
	private Display display;
	Point size;
	
	/**
	 * Fit scale: the largest scale at which the whole image fits the view width and the height
	 * above the bottom toolbar handle. It is also the lower limit for pinching.
	 */
	private float mMinScale = 1.f;

	private GestureDetector gestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	/**
	 * Set by any two-pointer move and cleared on down and up; it decides whether a lift sends a
	 * release at the lift point.
	 */
	private boolean wasTwoFingers;
	
	// Difference between subsequent mid-points of two fingers while panning
	private float dx = 0;
	private float dy = 0;
	/**
	 * Allowed matrix translation: boundLeft and boundTop are the largest x and y offsets,
	 * boundRight and boundBottom the smallest, negative when the scaled image is larger than the
	 * view.
	 */
	private float boundLeft = 0;
	private float boundRight = 0;
	private float boundTop = 0;
	private float boundBottom = 0;

	private static int NONE = 0;
	private static int ZOOM = 2;
	/**
	 * savedMatrix receives a copy of matrix whenever a second finger goes down.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	/**
	 * Down point of the first finger, or the two-finger midpoint once a second finger lands; the
	 * slop test measures against it.
	 */
	PointF startPosition = new PointF();
	PointF lastPosition = new PointF();
	// In case of two fingers this variable represents mid-point
	PointF mid = new PointF();
	private int mode;
	
	public VncCanvas(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Constructor for GestureDetector
		gestureDetector = new GestureDetector(getContext(), new GestureListener());
		gestureDetector.setIsLongpressEnabled(false);
		wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		if (!isInEditMode())
			display = wm.getDefaultDisplay();
		size = new Point();
		setImageMatrix(matrix);
		// For example, a scaled touch slop of 20 px gives 20/2 + 5 = 15 px.
		MINIMUM_PIXEL_MOVEMENT = ViewConfiguration.get(getContext()).getScaledTouchSlop()/2 + 5;
		
		// Constructor for ScaleGestureDetector
		mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		    
			// Scale at the start of the pinch; the clamps below keep originalScale times the
			// factor between mMinScale and 6.
			private float originalScale = mScale;
			
			@Override    
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				matrix.getValues(matrixValues);
				mScale = matrixValues[Matrix.MSCALE_X];
				originalScale = mScale;
				return true;
		    }
			
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				matrix.getValues(matrixValues);
				mScale = matrixValues[Matrix.MSCALE_X];
				// Once the pinch ends, the image is snapped back into bounds or animated up to the
				// fit scale.
				checkPositionAndScale();
			}
		    
			@Override
		    public boolean onScale(ScaleGestureDetector detector) {
				activity.setTimeout();
				matrix.getValues(matrixValues);
		    	float currentScale = matrixValues[Matrix.MSCALE_X];
		        float scaleFactor = detector.getScaleFactor();
		        
		        // Factors strictly between 0.9 and 1.1 are ignored, so small pinch jitter changes
		        // nothing. With originalScale 5.5 and factor 1.2 the product 6.6 exceeds 6, so the
		        // factor becomes 6/5.5 ≈ 1.09.
		        if (!(scaleFactor > 0.9f && scaleFactor < 1.1f)) {
		            if (originalScale * scaleFactor > 6) scaleFactor = 6 / originalScale;	// maximum scale
		            if (originalScale * scaleFactor < mMinScale) scaleFactor = mMinScale / originalScale;
		            
		            // Scale factor is relative to the scale at gesture start, so convert it
		            // to a factor relative to the current matrix scale
		            scaleFactor = (scaleFactor * originalScale) / currentScale;
		 
		            // postScale method, we have to pass center points of scale
		            matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
		        	
		            setImageMatrix(matrix);
		            invalidate();
		            
		            // Bounds are recomputed after every applied step so they follow the new scale.
		            refreshBounds();
		        }

		        // Returning false means the detector never treats an event as handled, so it keeps
		        // accumulating the factor from the start of the gesture; that is why the factor is
		        // multiplied by originalScale above.
		        return false;
		    }
		});
	}
	
	public VncCanvas(Context context) {
		this(context, null, 0);
	}

	public VncCanvas(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Recomputes the image size and fit scale without resetting the current scale; it does nothing
	 * when no drawable is set.
	 */
	public void onConfigurationChanged() {
		if (getDrawable() != null) {
			wholeImageWidth = getDrawable().getIntrinsicWidth();
			wholeImageHeight = getDrawable().getIntrinsicHeight();
			
			// With a 1080x1920 view, a 120 px handle and an 800x600 image, this gives min(1.35,
			// 3.0) = 1.35.
			mMinScale = Math.min((float)getWidth()/wholeImageWidth, 
								 ((float)getHeight()-(float)activity.calculateBottomToolbarHandleSize())/wholeImageHeight);
			
			refreshBounds();
			// Check position and scale after the new layout has been applied
			postDelayed(new Runnable() {
				@Override
				public void run() {
					checkPositionAndScale();
				}
			}, 200);
		}
	}
	
	@Override
	public void setImageDrawable(Drawable d) {
		// Only the first drawable is accepted and later calls are ignored; setImageDrawableAlways
		// replaces it.
		if (this.getDrawable() == null) {
			super.setImageDrawable(d);
		}
	}
	
	public void setImageDrawableAlways(Drawable d) {
		super.setImageDrawable(d);
	}
	
	/**
	 * Requires the drawable to be a VncCanvasDrawable. Switching the layout changes its intrinsic
	 * size, so the size, fit scale and bounds are all recomputed here.
	 */
	public void updateDeviceLayout(boolean deviceLayout) {
		if (this.getDrawable() != null) {
			((VncCanvasDrawable)this.getDrawable()).setDeviceLayout(deviceLayout);
			Log.d("SET", "setImageDrawable");
			wholeImageWidth = getDrawable().getIntrinsicWidth();
			wholeImageHeight = getDrawable().getIntrinsicHeight();
			// Only the cached scale is set to the fit scale; checkPositionAndScale reads the real
			// scale from the matrix again and animates to the fit scale if the matrix is below it.
			mScale = mMinScale = Math.min((float)getWidth()/wholeImageWidth, 
										  ((float)getHeight()-(float)activity.calculateBottomToolbarHandleSize())/wholeImageHeight);
			refreshBounds();
			checkPositionAndScale();
		}
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch, in any mode, calls activity.setTimeout.
		activity.setTimeout();
		
		// Detect the scaling touch events
		mScaleGestureDetector.onTouchEvent(event);
		
		// Masking strips the pointer index bits, so the pointer down and up cases match for any
		// finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
        {
            startPosition.set(event.getX(),event.getY());
            wasTwoFingers = false;
            // The early return keeps ACTION_DOWN away from the gesture detector, so no press is
            // sent in read-only mode.
            if (mReadOnlyMode)
            	return true;
            break;
        }
		case MotionEvent.ACTION_UP:
			if (!mReadOnlyMode) {
				checkPositionAndScale();
				// Every lift releases the device key that its press sent: the gesture detector
				// reports no single tap for the second tap of a double tap or after a long press.
				activity.handleExternalEvent(event);
				
				// A release that ends a two-finger gesture is not forwarded where the finger lifts,
				// so panning or zooming never ends in a pointer event there; the press that the
				// first finger sent is released where it was made.
				if (!wasTwoFingers) {
					// The mapped coordinates go into a copy, so the original event still reaches
					// the gesture detector with view coordinates.
					MotionEvent event2 = MotionEvent.obtain(event);
					// A false result means the touch lies outside the framebuffer in device
					// layout, and nothing is sent.
					if (changeTouchCoordinatesToFullFrame(event2)) {
						activity.processPointerEvent(event2, false, false);
					}
					// The copy goes back to the MotionEvent pool once it has been forwarded.
					event2.recycle();
				} else
					activity.rfbConnection.sendPointerEventAfterAuthRefused();
				wasTwoFingers = false;
			}
			else {
				// In read-only mode a lift still snaps the image into place but skips the gesture
				// detector.
				checkPositionAndScale();
				return true;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Resetting both the start and last points to the new midpoint makes the first pan
			// delta start from here rather than from the first finger.
			midPoint(mid, event);
			startPosition.set(mid.x, mid.y);
			lastPosition.set(mid.x, mid.y);
			savedMatrix.set(matrix);
			break;
		case MotionEvent.ACTION_POINTER_UP: 
			if (mode == ZOOM) {
				checkPositionAndScale();
			}
            mode = NONE;
            break;
		case MotionEvent.ACTION_MOVE:
        {
            // Panning with two fingers
            if (event.getPointerCount() == 2) {
                wasTwoFingers  = true;
                PointF currentMidPoint = new PointF();
                midPoint(currentMidPoint, event);
				// With a last midpoint of (100,200) and a current one of (110,190), the image
				// moves by (10,-10).
				dx = currentMidPoint.x - lastPosition.x;
				dy = currentMidPoint.y - lastPosition.y;
                // set lastPosition to the current
                lastPosition.set(currentMidPoint.x, currentMidPoint.y);
                matrix.getValues(matrixValues);
                mScale = matrixValues[Matrix.MSCALE_X];
                mTransX = matrixValues[Matrix.MTRANS_X];
                mTransY = matrixValues[Matrix.MTRANS_Y];

                // Panning is not clamped here; bounds are enforced only when checkPositionAndScale
                // runs after the lift.
                matrix.postTranslate(dx, dy);
                
                setImageMatrix(matrix);
                
            } else {
				// Single-finger moves that stay within MINIMUM_PIXEL_MOVEMENT of the down point on
				// both axes are swallowed, also from the gesture detector, so a tap with slight
				// drift is not sent as a drag; so are those of a finger left over from a pan.
				if (!mReadOnlyMode && !wasTwoFingers
						&& !(Math.abs(startPosition.x - event.getX()) <= MINIMUM_PIXEL_MOVEMENT
							&& Math.abs(startPosition.y - event.getY()) <= MINIMUM_PIXEL_MOVEMENT)) {
					MotionEvent event2 = MotionEvent.obtain(event);
					if (changeTouchCoordinatesToFullFrame(event2)) {
						// A move past the slop, for example (20,3) against a threshold of 13, is
						// forwarded as a drag.
						activity.processPointerEvent(event2, true, false);
					}
					event2.recycle();
				} else {
					// The early return also skips the gesture detector and invalidate.
					return true;
				}
			}
            break;
		}
		default:
			break;
		}
		gestureDetector.onTouchEvent(event);
		invalidate();
		return true;
	}

	/**
	 * Method for refreshing bounds before touch events manipulations
	 */
	public void refreshBounds() {
		matrix.getValues(matrixValues);
		mScale = matrixValues[Matrix.MSCALE_X];
		boundLeft = 0;
		// With a 1080 px wide view and an 800 px image at scale 2, boundRight = 1080 - 1600 =
		// -520, so x translation must stay in [-520, 0].
		boundRight = getWidth() - wholeImageWidth * mScale;
		// The vertical range is narrowed by the top and bottom toolbar sizes reported by the
		// activity.
		boundTop = activity.calculateTopToolbarSize() + 0;
		boundBottom = getHeight() - wholeImageHeight * mScale - activity.calculateBottomToolbarSize();
		// If the scaled image is smaller than the view on either axis, both bounds on one axis
		// collapse to a centred value. The vertical axis is chosen when the width limits the fit:
		// for a 1080x1920 view and an 800x600 image, 1.35 < 3.2, so at scale 1.35 both vertical
		// bounds are (1920 - 810)/2 = 555.
		if (mScale * wholeImageHeight < getHeight() || mScale * wholeImageWidth < getWidth()) {
        	if ((float)getWidth()/wholeImageWidth < (float)getHeight()/wholeImageHeight) {
        		mCenteredTransY = ((float)getHeight() - wholeImageHeight * mScale) / 2;
        		boundTop = mCenteredTransY;
        		boundBottom = mCenteredTransY;
        	}
			else {
	    		mCenteredTransX = ((float)getWidth() - wholeImageWidth * mScale) / 2;
	    		boundLeft = mCenteredTransX;
	    		boundRight = mCenteredTransX;
			}
		}
	}
	
	public void checkPositionAndScale() {
		matrixValues = new float[9];
		matrix.getValues(matrixValues);
		mScale = matrixValues[Matrix.MSCALE_X];
    	// While the scale animation runs, only the position is corrected, so a second rescale
    	// never starts on top of it.
    	if (mScale < mMinScale && !animScale.isRunning()) {
    		rescale();
    	}
    	else checkPosition();
	}
	
	/**
	 * X and Y are corrected independently. On each axis the upper bound is checked first, so when
	 * bounds collapse to one value the image is pinned to it.
	 */
	private void checkPosition() {
		matrixValues = new float[9];
        matrix.getValues(matrixValues);
        mScale = matrixValues[Matrix.MSCALE_X];
        mTransX = matrixValues[Matrix.MTRANS_X];
        mTransY = matrixValues[Matrix.MTRANS_Y];
        
        refreshBounds();
        
        if (mTransX > boundLeft) {
        	animX = ValueAnimator.ofFloat(mTransX, boundLeft);
        	animX.setDuration(ANIMATION_DURATION);
        	animX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
    			@Override
    			public void onAnimationUpdate(ValueAnimator animation) {
    				float value = (Float) animation.getAnimatedValue();
    				matrix.getValues(matrixValues);
        			// Each frame translates by the gap between the animated value and the current
        			// translation, so the matrix lands exactly on the target even while another
        			// animator changes it.
        			matrix.postTranslate(value-matrixValues[Matrix.MTRANS_X], 0);
                	setImageMatrix(matrix);
    			}
    		});
        	animX.start();
        }
        else if (mTransX < boundRight) {
        	animX = ValueAnimator.ofFloat(mTransX, boundRight);	
        	animX.setDuration(ANIMATION_DURATION);
        	animX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
    			@Override
    			public void onAnimationUpdate(ValueAnimator animation) {
    				float value = (Float) animation.getAnimatedValue();
    				matrix.getValues(matrixValues);
        			matrix.postTranslate(value-matrixValues[Matrix.MTRANS_X], 0);
                	setImageMatrix(matrix);
    			}
    		});
        	animX.start();
        }
        if (mTransY > boundTop) {
        	animY = ValueAnimator.ofFloat(mTransY, boundTop);
        	animY.setDuration(ANIMATION_DURATION);
        	animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
    			@Override
    			public void onAnimationUpdate(ValueAnimator animation) {
    				float value = (Float) animation.getAnimatedValue();
    				matrix.getValues(matrixValues);
        			matrix.postTranslate(0, value-matrixValues[Matrix.MTRANS_Y]);
                	setImageMatrix(matrix);
    			}
    		});
        	animY.start();
        }
        else if (mTransY < boundBottom) {
        	animY = ValueAnimator.ofFloat(mTransY, boundBottom);
        	animY.setDuration(ANIMATION_DURATION);
        	animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
    			@Override
    			public void onAnimationUpdate(ValueAnimator animation) {
    				float value = (Float) animation.getAnimatedValue();
    				matrix.getValues(matrixValues);
        			matrix.postTranslate(0, value-matrixValues[Matrix.MTRANS_Y]);
                	setImageMatrix(matrix);
    			}
    		});
        	animY.start();
        }
	}
	
	/**
	 * These start as idle zero-length animators, so isRunning is false before any animation has
	 * been created.
	 */
	private ValueAnimator animScale = ValueAnimator.ofFloat(0, 0);
	private ValueAnimator animX = ValueAnimator.ofFloat(0, 0);
	private ValueAnimator animY = ValueAnimator.ofFloat(0, 0);
	/**
	 * A cache of the matrix scale; most methods reload it from the matrix before use, and the
	 * rescale listener updates it step by step.
	 */
	private float mScale = 1;
	private float mCenteredTransY = 0;
	private float mCenteredTransX = 0;
	private float mTransX = 0;
	private float mTransY = 0;
	private float[] matrixValues = new float[9];
	
	
	/**
	 * Runs three concurrent animations: the scale to mMinScale around the view centre, and x and y
	 * to the centred position above the bottom toolbar handle. For a 1080x1920 view, a 120 px
	 * handle and an 800x600 image at 1.35, the targets are x = 0 and y = (1920 - 120 - 810)/2 =
	 * 495.
	 */
	public void rescale() {
		refreshBounds();
		mCenteredTransX = ((float)getWidth() - wholeImageWidth * mMinScale) / 2;
		mCenteredTransY = ((float)getHeight() - (float)activity.calculateBottomToolbarHandleSize()
											- wholeImageHeight * mMinScale) / 2;
		
		matrixValues = new float[9];
		matrix.getValues(matrixValues);
		final float originalTransX = matrixValues[Matrix.MTRANS_X];
		float originalTransY = matrixValues[Matrix.MTRANS_Y];
		
		animScale = ValueAnimator.ofFloat(mScale, mMinScale);
		animScale.setDuration(ANIMATION_DURATION);
		animScale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				// Dividing by the accumulated scale turns the absolute animated value into a
				// relative step; going from 0.8 to 1.0 gives a step of 1.25, after which mScale is
				// 1.0.
				float scaleStep = value / mScale;
				// scale around the view center
				matrix.postScale(scaleStep, scaleStep, getWidth()/2, getHeight()/2);
				mScale *= scaleStep;
				setImageMatrix(matrix);
			}
		});
		animScale.start();
		
		animX = ValueAnimator.ofFloat(originalTransX, mCenteredTransX);
		animX.setDuration(ANIMATION_DURATION);
		animX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				matrix.getValues(matrixValues);
				matrix.postTranslate(value-matrixValues[Matrix.MTRANS_X], 0);
            	setImageMatrix(matrix);
			}
		});
		animX.start();
				
		animY = ValueAnimator.ofFloat(originalTransY, mCenteredTransY);
		animY.setDuration(ANIMATION_DURATION);
		animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				matrix.getValues(matrixValues);
				matrix.postTranslate(0, value-matrixValues[Matrix.MTRANS_Y]);
            	setImageMatrix(matrix);
			}
		});
		animY.start();
	}
	
	/**
	 * Reads pointers 0 and 1, so the event must carry at least two pointers.
	 */
	private void midPoint(PointF point, MotionEvent event) {
	      float x = event.getX(0) + event.getX(1);
	      float y = event.getY(0) + event.getY(1);
	      point.set(x / 2, y / 2);
	}
	
	/**
	 * Logs display and drawable dimensions
	 */
	void printLog() {
		// Needs a drawable and a display; the display is not fetched in edit mode.
		Drawable drawable = getDrawable(); 
		Rect imageBounds = drawable.getBounds();
		
		//original height and width of the bitmap
		int intrinsicHeight = drawable.getIntrinsicHeight();
		int intrinsicWidth = drawable.getIntrinsicWidth();
		//height and width of the visible (scaled) image
		int scaledHeight = imageBounds.height();
		int scaledWidth = imageBounds.width();
		
		display.getSize(size);
		int displayWidth = size.x;
		int displayHeight = size.y;
		Log.v(TAG, String.format("displayHeight = %d, displayWidth = %d\n", displayHeight, displayWidth));
		Log.v(TAG, String.format("intrinsicHeight = %d, intrinsicWidth = %d\n", intrinsicHeight, intrinsicWidth));
		Log.v(TAG, String.format("scaledHeight = %d, scaledWidth = %d\n", scaledHeight, scaledWidth));
	}
	
    /**
     * Adjusts touch coordinates for view scrolling/scaling. Returns false when the device layout
     * is shown and the touch lies outside the framebuffer.
     */
    public boolean changeTouchCoordinatesToFullFrame(MotionEvent e)
    {
    	matrixValues = new float[9];
		matrix.getValues(matrixValues);
		mScale = matrixValues[Matrix.MSCALE_X];
		mTransX = matrixValues[Matrix.MTRANS_X];
		mTransY = matrixValues[Matrix.MTRANS_Y];
		
		e.offsetLocation(0, -1 * getTop());
		
		float exactLocationX = ((e.getX() - mTransX) / mScale);
		float exactLocationY = ((e.getY() - mTransY) / mScale);
		
		if (activity.isDeviceLayoutEnabled()) {
			// The edges count as inside. With offsetX 40 and width 480, x 30 is outside, while x
			// 100 maps to 60.
			if (exactLocationX < ((VncCanvasDrawable)getDrawable()).framebufferoffsetX
				|| exactLocationX > ((VncCanvasDrawable)getDrawable()).framebufferoffsetX + ((VncCanvasDrawable)getDrawable()).framebufferwidth
				|| exactLocationY < ((VncCanvasDrawable)getDrawable()).framebufferoffsetY
				|| exactLocationY > ((VncCanvasDrawable)getDrawable()).framebufferoffsetY + ((VncCanvasDrawable)getDrawable()).framebufferheight) {
				// Outside the framebuffer the event keeps drawable coordinates rather than
				// framebuffer coordinates.
				e.setLocation(exactLocationX, exactLocationY);
				return false;
			}
			else {
				e.setLocation(exactLocationX - ((VncCanvasDrawable)getDrawable()).framebufferoffsetX,
									exactLocationY - ((VncCanvasDrawable)getDrawable()).framebufferoffsetY);
				return true;
			}
		}
		else {
			e.setLocation(exactLocationX, exactLocationY);
			return true;
		}
    }
	
	/**
	 * Must be set before any touch, configuration change or layout update reaches this view.
	 */
	public void setActivity(VncCanvasActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Animates the y translation by the dy parameter relative to its current value, with no bounds
	 * check; a later checkPositionAndScale can pull it back.
	 */
	public void verticalPan(int starty, int dy) {
        matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float originalTransY = matrixValues[Matrix.MTRANS_Y];
    	animY = ValueAnimator.ofFloat(originalTransY, originalTransY + dy);	
    	animY.setDuration(ANIMATION_DURATION);
    	animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				matrix.getValues(matrixValues);
				matrix.postTranslate(0, value-matrixValues[Matrix.MTRANS_Y]);
            	setImageMatrix(matrix);
			}
		});
    	animY.start();
	}

	// If there is no cursor set up, then nothing will be drawn
	public void setCursor(Bitmap c) {
		// Expects a VncCanvasDrawable; without a drawable the call has no effect.
		VncCanvasDrawable drawable = (VncCanvasDrawable) getDrawable();
		if (drawable != null) {
			drawable.setCursor(c);
		}
	}
	
    public void setMousePosition(int x, int y) {
    	VncCanvasDrawable drawable = (VncCanvasDrawable) getDrawable();
		if (drawable != null) {
			drawable.setMousePosition(x, y);
		}
    }
    
    public void setReadOnlyMode(boolean readOnlyMode)
    {
    	mReadOnlyMode = readOnlyMode;
    }
    /**
     * In read-only mode pinching and two-finger panning still work, but the gesture detector sees
     * neither down nor up events, so no presses or taps are reported.
     */
    private boolean mReadOnlyMode = false;
    

	/**
	 * Sends a press on down and a release on a single tap. Touches outside the framebuffer go to
	 * the activity's external event handler instead.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			boolean result;

			// The screen position is recorded before the mapping, because the mapping rewrites e.
			activity.setClickEventScreenPosition((int)e.getX(), (int)e.getY());
			
			if (changeTouchCoordinatesToFullFrame(e)) {
				result = activity.processPointerEvent(e, true);
			} else {
				activity.handleExternalEvent(e);
				result = true;
			}
			return result;
			}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			boolean result;
			if (changeTouchCoordinatesToFullFrame(e)) {
				result = activity.processPointerEvent(e, false);
			} else {
				activity.handleExternalEvent(e);
				result = true;
			}
			return result;
		}
	}
}
