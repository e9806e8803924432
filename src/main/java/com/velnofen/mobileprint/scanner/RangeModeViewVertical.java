/*
 * An ImageView that lets the user pan and pinch-zoom an image and, while the activity's clipMode
 * flag is set, draw an axis-aligned rectangle by dragging and then reshape it with its four
 * corners or four edge midpoints. onTouch routes each event to the pan/zoom branch or the range
 * branch, moving the stored points along with the image matrix so the outline stays over the same
 * spot. Most state (point lists, matrix, mode, bounds) is static, so every instance shares one
 * range and one transform. setScaleAndBounds should run before touches so the base scale and
 * offset exist; commitRange saves the corners at that base, and resetPoints puts them back when
 * the image snaps home. onDraw paints the outline and a translucent fill and also writes the range
 * coordinates into RangeModeActivity's static fields.
 */
package com.velnofen.mobileprint.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class RangeModeViewVertical extends ImageView implements View.OnTouchListener{
	private static final String logTag = RangeModeViewVertical.class.getSimpleName();

	/**
	 * Receives every touch event at the end of onTouch; its listener only logs, except for a long
	 * press.
	 */
	private final GestureDetector gestureDetector;
	/**
	 * Scratch buffer reused by clampScale and onTouch to read scale and translation out of a
	 * Matrix.
	 */
	private final float[] matrixValues = new float[9];
	/**
	 * Snapshot of matrix taken when a drag or pinch starts; each move restarts from it, so
	 * transforms never pile up across moves.
	 */
	private final Matrix savedMatrix = new Matrix();
	
	/**
	 * Set by setScaleAndBounds; scaledOffset is offset divided by scale, so scaledOffset times
	 * baseScale gives the base offset back (20 / 2 = 10, then 10 * 2 = 20).
	 */
	private static float imageWidth, imageHeight, maxOffsetX, maxOffsetY, scaledOffsetX, scaledOffsetY;
	/**
	 * Current zoom factor; set by setScaleAndBounds and refreshed after a pan or zoom ends inside
	 * bounds.
	 */
	private float scale;
	/**
	 * maxX and maxY hold the last pixel column and row of the area they bound, hence the minus one
	 * where they are computed.
	 */
	public float offsetX, offsetY, maxX, maxY;
	
	/**
	 * Scale given to setScaleAndBounds; the image returns to it when a gesture leaves it out of
	 * bounds.
	 */
	private static float baseScale;
	
	/**
	 * Where the current drag began; each move translates savedMatrix by the total distance from
	 * here.
	 */
	private final PointF downPoint = new PointF();
	
	/**
	 * Down time of the latest touch in edit mode; a move hit-tests handles only once more than 50
	 * ms have passed since it.
	 */
	private long downTime=0;
	
	/**
	 * 3 while a corner or midpoint is grabbed, 2 once it is released.
	 */
	private int pointDragState=2;
	/**
	 * 0 to 3 select a corner, 4 to 7 select midPoints 0 to 3.
	 */
	private int pointIndex=0;
	
	/**
	 * Corners in screen pixels, in the order the drag builds them: 0 is the start, 1 shares its y,
	 * 2 is the opposite corner, 3 shares its x.
	 */
	private static final ArrayList<PointF> points = new ArrayList<PointF>();
	/**
	 * Corners at the base scale and offset, filled by commitRange and copied back by resetPoints.
	 */
	private static final ArrayList<PointF> imagePoints = new ArrayList<PointF>();
	/**
	 * Corner snapshot taken when a pinch starts; scalePoints scales from it rather than from the
	 * live corners.
	 */
	private static final ArrayList<PointF> startPoints = new ArrayList<PointF>();
	/**
	 * Edge midpoints: 0 lies between corners 0 and 1, 1 between 1 and 2, 2 between 2 and 3, 3
	 * between 3 and 0.
	 */
	private static final ArrayList<PointF> midPoints = new ArrayList<PointF>();
	/**
	 * Midpoints copied by commitRange and restored by resetPoints.
	 */
	private static final ArrayList<PointF> baseMidPoints = new ArrayList<PointF>();
	/**
	 * Midpoint snapshot taken when a pinch starts, used like startPoints.
	 */
	private static final ArrayList<PointF> startMidPoints = new ArrayList<PointF>();

	/**
	 * The image transform shared by all instances; ACTION_UP swaps in a new Matrix when the image
	 * ends out of bounds.
	 */
	private static Matrix matrix = new Matrix();
	/**
	 * During a drag startPoint is the previous touch position: points move by the change since it,
	 * then recordStart moves it forward, so each move applies only its own step.
	 */
	private PointF startPoint, zoomCenter = new PointF();
    /**
     * Finger spacing when the pinch began; the zoom factor is current spacing divided by this.
     */
    private float startSpacing = 1f;

    /* mode flags */
	private static int mode = 0;

	/**
	 * Placeholder until setRangeModeActivity supplies the real activity; clipMode, inBounds and
	 * resetRange are read from it.
	 */
	private RangeModeActivity activity = new RangeModeActivity();

	/**
	 * Empties all six lists; since they are static this removes the range for every instance.
	 */
	public static void clearPoints() {
        if (!points.isEmpty()) {
            points.clear();
        }
        if (!imagePoints.isEmpty()) {
            imagePoints.clear();
        }
        if (!startPoints.isEmpty()) {
            startPoints.clear();
        }
        if (!midPoints.isEmpty()) {
            midPoints.clear();
        }
        if (!baseMidPoints.isEmpty()) {
            baseMidPoints.clear();
        }
        if (!startMidPoints.isEmpty()) {
            startMidPoints.clear();
        }
    }
	
	/**
	 * Returns copies, so moving a returned point leaves the stored corners unchanged.
	 */
	public static ArrayList<PointF> getPoints() {

        ArrayList<PointF> currPoints = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            currPoints.add(new PointF(points.get(i).x, points.get(i).y));
        }
        return currPoints;
    }

	/**
	 * Corner count: 4 once a rectangle exists, 1 just after touching down to draw.
	 */
	public static int getPointsSize() {
		return points.size();
	}
	
	public RangeModeViewVertical(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	
	/**
	 * The view is its own touch listener, so onTouch sees every event before the gesture detector
	 * does.
	 */
	public RangeModeViewVertical(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnTouchListener(this);

		GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener(){
            public boolean onDoubleTap(MotionEvent e) {
				Log.i(logTag, "1");
            	return super.onDoubleTap(e);
            }

            public boolean onDoubleTapEvent(MotionEvent e) {
                Log.i(logTag, "2");
            	return super.onDoubleTapEvent(e);
            }

            public boolean onDown(MotionEvent e) {
                Log.i(logTag, "3");
            	return super.onDown(e);
            }

            // A long press outside clip mode starts a drag just as ACTION_DOWN does, saving the
            // matrix so later moves start from it.
            public void onLongPress(MotionEvent e) {
                Log.i(logTag, "5");

                if(!activity.clipMode){

					// save current matrix
					Log.d(logTag, "mode=DRAG");
					mode = 1;
					downPoint.set(e.getX(), e.getY());
					savedMatrix.set(matrix);
					super.onLongPress(e);
				}
            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Log.i(logTag, "6");
            	return super.onScroll(e1, e2, distanceX, distanceY);
            }

            public void onShowPress(MotionEvent e) {
                Log.i(logTag, "7");
            	super.onShowPress(e);
            }

            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.i(logTag, "8");
            	return super.onSingleTapConfirmed(e);
            }

            public boolean onSingleTapUp(MotionEvent e) {
                Log.i(logTag, "9");
            	return super.onSingleTapUp(e);
            }
        };

		gestureDetector = new GestureDetector(context, simpleOnGestureListener);
	}

    /**
     * Limits the total x scale to 0.02..10 by shrinking or growing the factor; with a current
     * scale of 4 and factor 3, 4 * 3 = 12 > 10, so the factor becomes 10 / 4 = 2.5. Callers set
     * matrix to savedMatrix first, so the limit applies to the pinch-start scale times the factor.
     */
    private float clampScale(Matrix matrix, float scaleFactor) {
		// calculate new scale and apply limits 
		matrix.getValues(matrixValues);

        float tempScale = 0.02f;
        if (matrixValues[Matrix.MSCALE_X] * scaleFactor > 10f) {
            scaleFactor = 10f / matrixValues[Matrix.MSCALE_X];
        }
        else if (matrixValues[Matrix.MSCALE_X] * scaleFactor < tempScale) {
            scaleFactor = tempScale / matrixValues[Matrix.MSCALE_X];
        }
		return scaleFactor;
	}
	
	private static float distanceTo(PointF p1, float x, float y) {
		final float dx = p1.x - x;
		final float dy = p1.y - y;
	    return (float) Math.sqrt(dx * dx + dy * dy);
	}
	
	/**
	 * Distance between the first two pointers; if they can't be read the result is 0, which falls
	 * under the 30 px threshold, so no zoom starts or applies.
	 */
	private float spacing(MotionEvent event) {
	   float x,y;
	   try {
	      x = event.getX(1) - event.getX(0);
	      y = event.getY(1) - event.getY(0);
	   } catch (Exception e) {
		   e.printStackTrace();
		   return 0;
	   }
	   return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Writes into the given point to avoid allocating on every move; if reading fails the point
	 * keeps its previous value.
	 */
	private PointF midpoint(MotionEvent event, PointF point) {
	   try {
		   point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	   } catch (Exception e) {
		   e.printStackTrace();
	   }
			   
	   return point;
	}	

	/**
	 * Each entry is replaced with a new PointF rather than changed in place, so objects that other
	 * lists also hold stay as they were.
	 */
	private void translatePoints(float dx, float dy) {
		for (int i=0; i<points.size(); i++){
			float x = points.get(i).x + dx;
			float y = points.get(i).y + dy;
			points.set(i, new PointF(x, y));
		}

		for (int i=0; i< midPoints.size(); i++){
			float x = midPoints.get(i).x + dx;
			float y = midPoints.get(i).y + dy;
			midPoints.set(i, new PointF(x, y));
		}
	}

	/**
	 * Does nothing unless there are four corners; it then needs four entries in imagePoints and
	 * baseMidPoints, which commitRange adds, or get throws IndexOutOfBoundsException.
	 */
	private void resetPoints() {
		if (points.size() == 4) {
			for (int i=0; i<points.size(); i++) {
				float x = imagePoints.get(i).x;
				float y = imagePoints.get(i).y;
				points.set(i, new PointF(x, y));
				
				x = baseMidPoints.get(i).x;
				y = baseMidPoints.get(i).y;
				PointF correctedMidPoint = new PointF(x, y);
				midPoints.set(i, correctedMidPoint);
			}
		}
	}

	/**
	 * Moves each point so its distance from the centre is multiplied by scaleAmount, starting from
	 * the pinch-start snapshot: centre (100,100), start (150,100), factor 2 gives (200,100).
	 * startPoints and startMidPoints must be at least as long as the live lists.
	 */
	private void scalePoints(PointF midPoint, float scaleAmount) {		
		
		for (int i=0; i<points.size(); i++) {
			float x = midPoint.x + ( (startPoints.get(i).x - midPoint.x) * scaleAmount);
			float y = midPoint.y + ( (startPoints.get(i).y - midPoint.y) * scaleAmount);
			PointF lastPoint = new PointF(x, y);
			points.set(i, lastPoint);
		}

		for (int i=0; i<midPoints.size(); i++) {
			float x = midPoint.x + ( (startMidPoints.get(i).x - midPoint.x) * scaleAmount);
			float y = midPoint.y + ( (startMidPoints.get(i).y - midPoint.y) * scaleAmount);
			midPoints.set(i, new PointF(x, y));
		}
	}

	// Record the touch start position and, for two fingers, the current corner and mid points
	private void recordStart(MotionEvent event) {

		// Any pointer count other than 1 or 2 leaves startPoint unchanged.
		switch (event.getPointerCount()) {
		
		case 1: // Only one finger touch
			startPoint = new PointF(event.getX(), event.getY());
			break;
		
		case 2: // Two finger touch

			// The two-finger case uses set, so the snapshot lists must already hold one entry per
			// point, which commitRange provides; otherwise set throws.
			startPoint = new PointF( event.getX(0), event.getY(0) );
			for (int i=0; i<points.size(); i++)
			{
				startPoints.set(i, new PointF (points.get(i).x, points.get(i).y));
			}
			for (int i=0; i<midPoints.size(); i++)
			{
				startMidPoints.set(i, new PointF (midPoints.get(i).x, midPoints.get(i).y));
			}
			break;
		}

	}	
	
	/**
	 * Changes the shared mode for every instance; see the mode field for the values.
	 */
	public static void setMode(int m){
		mode = m;
	}

	/**
	 * Expects four corners in the order of the points field and stores the given objects, not
	 * copies. The first call adds them and derives midpoints assuming an axis-aligned rectangle;
	 * with fewer than four entries that step throws. Later calls replace the corners when four are
	 * stored; any other stored count is left alone.
	 */
	public static void setPoints(ArrayList<PointF> fixedPoints) {
		if (points.isEmpty()) {
			for (int i = 0; i < fixedPoints.size(); i++) {
				points.add(fixedPoints.get(i));
			}
			if (midPoints.isEmpty()) {
                midPoints.add(new PointF((points.get(0).x + points.get(1).x) / 2, points.get(0).y));
                midPoints.add(new PointF(points.get(1).x, (points.get(1).y + points.get(2).y) / 2));
                midPoints.add(new PointF((points.get(2).x + points.get(3).x) / 2, points.get(2).y));
                midPoints.add(new PointF(points.get(3).x, (points.get(0).y + points.get(3).y) / 2));
            }
		}
		else if (points.size() == 4) {
			for (int i = 0; i < points.size(); i++) {
				points.set(i, fixedPoints.get(i));
			}
			midPoints.set(0, new PointF((points.get(0).x + points.get(1).x) / 2, points.get(0).y));
            midPoints.set(1, new PointF(points.get(1).x, (points.get(1).y + points.get(2).y) / 2));
            midPoints.set(2, new PointF((points.get(2).x + points.get(3).x) / 2, points.get(2).y));
            midPoints.set(3, new PointF(points.get(3).x, (points.get(0).y + points.get(3).y) / 2));
        }
	}
	
	/**
	 * Takes the largest x and the largest y on their own, so the result is the far corner of the
	 * bounding box even after corners cross: (10,50),(80,50),(80,20),(10,20) gives (80,50).
	 * Returns null when there are no corners.
	 */
	public PointF getRangeEndPoint() {
		PointF endPoint = null;
		for(PointF p : points) {
			if (endPoint == null) { endPoint = new PointF(p.x, p.y); }
			else {
				if (endPoint.x < p.x) {
					endPoint.x = p.x;
				}
				if (endPoint.y < p.y) {
					endPoint.y = p.y;
				}
			}
		}
		return endPoint;
	}
	
	/**
	 * Smallest x and smallest y on their own; null when there are no corners.
	 */
	public PointF getRangeStartPoint() {
		PointF startPoint = null;
		for(PointF p : points) {
			if (startPoint == null) { startPoint = new PointF(p.x, p.y); }
			else {
				if (p.x < startPoint.x) {
					startPoint.x = p.x;
				}
				if (p.y < startPoint.y) {
					startPoint.y = p.y;
				}
			}
		}
		return startPoint;
	}
	
	/**
	 * Maps each corner from the current view to where it sits at the base transform: ((x -
	 * offsetX) / scale + scaledOffsetX) * baseScale. With baseScale 2, scaledOffsetX 10, scale 4,
	 * offsetX 30 and x 70: 70 + 40 - 30 = 80, then 80 / 2 = 40. The first call appends; later
	 * calls overwrite imagePoints and baseMidPoints but not the snapshot lists.
	 */
	public void commitRange() {
		if (imagePoints.isEmpty()) {
			if (points.size() == 4) {
				for (int i = 0; i < points.size(); i++) {
					float x = points.get(i).x;
					float y = points.get(i).y;
					// undo offset
					x = (float) ((x + (scaledOffsetX * scale - offsetX)));
					y = (float) ((y + (scaledOffsetY * scale - offsetY)));
					// undo boundScale				
					x = (float) (x / (scale / baseScale));
					y = (float) (y / (scale / baseScale));
					PointF imagePoint = new PointF(x, y);
					imagePoints.add(imagePoint);
					// The same PointF goes into both imagePoints and startPoints, which is why
					// other methods replace entries instead of mutating them.
					startPoints.add(imagePoint);
					float mx = midPoints.get(i).x;
					float my = midPoints.get(i).y;
					PointF rMidPoint = new PointF(mx, my);
					baseMidPoints.add(rMidPoint);
					startMidPoints.add(rMidPoint);
				}
				// Returning here keeps the current mode; only the incomplete-range path resets it.
				return;
			}
			else if (points.size() > 0){
				// A partial range (a touch without a drag) is discarded through the activity.
				activity.resetRange();
			}
			mode = 0;
		}
		else if (imagePoints.size() == 4) {
			for (int i=0; i<points.size(); i++) {
				float x = points.get(i).x;
				float y = points.get(i).y;
				// undo offset
				x = (float) ((x + (scaledOffsetX * scale - offsetX)));
				y = (float) ((y + (scaledOffsetY * scale - offsetY)));
				// undo boundScale				
				x = (float) (x / (scale / baseScale));
				y = (float) (y / (scale / baseScale));
				
				PointF imagePoint = new PointF(x, y);
				imagePoints.set(i, imagePoint);
				
				float mx = midPoints.get(i).x;
				float my = midPoints.get(i).y;
				PointF rMidPoint = new PointF(mx, my);
				baseMidPoints.set(i, rMidPoint);
			}
		}
				
	}
	
	/**
	 * Defines the base transform: scale, then translate by the offset. The static bounds apply to
	 * all instances; later out-of-bounds snaps rebuild this same matrix from scaledOffset and
	 * baseScale.
	 */
	public void setScaleAndBounds(float scale, float offsetX, float offsetY, int imageWidth, int imageHeight, float maxOffsetX, float maxOffsetY) {
		matrix.setScale(scale, scale);
		matrix.postTranslate(offsetX, offsetY);

		RangeModeViewVertical.imageWidth = imageWidth;
		RangeModeViewVertical.imageHeight = imageHeight;
		RangeModeViewVertical.maxOffsetX = maxOffsetX;
		RangeModeViewVertical.maxOffsetY = maxOffsetY;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.maxX = maxOffsetX + offsetX - 1.0f;
		this.maxY = maxOffsetY + offsetY - 1.0f;		
		this.scale = scale;
		RangeModeViewVertical.scaledOffsetX = offsetX / scale;
		RangeModeViewVertical.scaledOffsetY = offsetY / scale;
		RangeModeViewVertical.baseScale = scale;
	}
	
	/**
	 * Paint objects are created on every draw.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
	    paint.setColor(Color.BLUE);	
	    
	    Paint paint2 = new Paint();
	    paint2.setStyle(Paint.Style.FILL);

	    // Connects consecutive corners; the closing edge from corner 3 back to 0 is drawn only
	    // when all four exist.
	    for( int i=0; i<points.size(); i++) {
	    	if (i >= 1) {
	    		canvas.drawLine(points.get(i).x, points.get(i).y, points.get(i-1).x, points.get(i-1).y, paint);	    	
	    	}
	    }
	    if (points.size() == 4) {
	    	canvas.drawLine(points.get(points.size()-1).x, points.get(points.size()-1).y, points.get(0).x, points.get(0).y, paint);	    	
	    }
	    
	    paint2.setARGB(50, 0, 0, 255);
		// With four corners, corners 0 and 2 define the fill, so the fill follows handle drags;
		// before that it uses values set during touch handling.
		if (points.size() == 4) {
			RangeModeActivity.rangeStartX = points.get(0).x;
			RangeModeActivity.rangeStartY = points.get(0).y;
			RangeModeActivity.rangeEndX = points.get(2).x;
			RangeModeActivity.rangeEndY = points.get(2).y;
		}
		// Adding 0.99999 before truncating rounds the end up unless it is already whole: 80.2
		// becomes 81 and 80.0 stays 80.
		canvas.drawRect((int)RangeModeActivity.rangeStartX, (int)RangeModeActivity.rangeStartY, (int)(RangeModeActivity.rangeEndX+0.99999), (int)(RangeModeActivity.rangeEndY+0.99999), paint2);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;

		if (!this.activity.clipMode) {
			// Masking strips the pointer index, so a second finger's POINTER_DOWN and POINTER_UP
			// match their cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					Log.d(logTag, "mode=DRAG");
					mode = 1;
					downPoint.set(event.getX(), event.getY());
					savedMatrix.set(matrix);
					recordStart(event);
					break;

				case MotionEvent.ACTION_POINTER_DOWN:
					// get the first 2 fingers spacing
					startSpacing = spacing(event);
					// A pinch starts only if the fingers are more than 30 px apart, which also
					// keeps a spacing of 0 from becoming the divisor of the zoom factor.
					if (startSpacing > 30f) {
						Log.d(logTag, "mode=ZOOM");
						// save current matrix
						savedMatrix.set(matrix);
						mode = 2;
						// record the start position and points
						recordStart(event);
					}
					break;

				case MotionEvent.ACTION_UP:
					Log.d(logTag, "mode=NONE");

					// On lift, checks whether the image has gone off screen: its far edge
					// (translation plus size times scale) at or before 0, or its near edge past
					// the max offset. X allows extra room of twice the base offset. Any hit swaps
					// in a fresh Matrix and falls through to the snap-back below.
					matrix.getValues(matrixValues);

					float newScale = matrixValues[Matrix.MSCALE_X];
					float newOffsetX = matrixValues[Matrix.MTRANS_X];
					float newOffsetY = matrixValues[Matrix.MTRANS_Y];

					Log.d(logTag, String.valueOf(newScale));
					Log.d(logTag, String.valueOf(newOffsetX));
					Log.d(logTag, String.valueOf(newOffsetY));

					if ( (matrixValues[Matrix.MTRANS_X] + (imageWidth * newScale)) <= 0 && (matrixValues[Matrix.MTRANS_Y] + (imageHeight * newScale)) <= 0 ) {
						matrix = new Matrix();
					}
					else if ( (matrixValues[Matrix.MTRANS_X] + (imageWidth * newScale)) <= 0 && (matrixValues[Matrix.MTRANS_Y] + (imageHeight * newScale)) > maxOffsetY ) {
						matrix = new Matrix();
					}
					else if ( matrixValues[Matrix.MTRANS_X] > maxOffsetX && (matrixValues[Matrix.MTRANS_Y] + (imageHeight * newScale)) <= 0 ) {
						matrix = new Matrix();
					}
					else if ( (matrixValues[Matrix.MTRANS_Y] > maxOffsetY) && matrixValues[Matrix.MTRANS_X] > maxOffsetX )	{
						matrix = new Matrix();
					}
					else if ( (matrixValues[Matrix.MTRANS_X] + (imageWidth * newScale)) <= 0 ) {
						matrix = new Matrix();
					}
					else if ( (matrixValues[Matrix.MTRANS_Y] + (imageHeight * newScale)) <= 0 ) {
						matrix = new Matrix();
					}
					else if ( matrixValues[Matrix.MTRANS_X] > (maxOffsetX + (scaledOffsetX * baseScale * 2)) ) {
						matrix = new Matrix();
					}
					else if ( matrixValues[Matrix.MTRANS_Y] > maxOffsetY ) {
						matrix = new Matrix();
					}
					else {
						// normal panning
						offsetX = newOffsetX;
						offsetY = newOffsetY;
						scale = newScale;
						this.maxX = newOffsetX + (imageWidth * newScale) - 1.0f;
						this.maxY = newOffsetY + (imageHeight * newScale) - 1.0f;
						if (points.size() == 4) {
							mode = 3;
						}
						else {
							mode = 0;
						}
						// Returning here skips the snap-back, though the detector still sees the
						// event.
						return gestureDetector.onTouchEvent(event);
					}

					// out of bounds: restore the base position and scale
					matrix.postTranslate( scaledOffsetX, scaledOffsetY );
					matrix.postScale( baseScale, baseScale );

					view.setImageMatrix(matrix);
					offsetX = scaledOffsetX * baseScale;
					offsetY = scaledOffsetY * baseScale;
					scale = baseScale;
					RangeModeActivity.scale = baseScale;

					// Corners go back to the base positions commitRange saved, matching the
					// restored image.
					resetPoints();

					invalidate();

					break;

				case MotionEvent.ACTION_POINTER_UP:
					break;

				case MotionEvent.ACTION_MOVE:
					// The image moves by the total distance from downPoint, but the points move by
					// the step since startPoint: down at 100, moves to 110 then 130 translate the
					// matrix by 10 then 30 and the points by 10 then 20, the same net shift.
					if (mode == 1) {
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - downPoint.x, event.getY() - downPoint.y);
						view.setImageMatrix(matrix);

						matrix.getValues(matrixValues);

						translatePoints(event.getX() - startPoint.x, event.getY() - startPoint.y);
						recordStart(event);
					}
					else if (mode == 2) {
						// Calculate scaling
						float spacing = spacing(event);
						midpoint(event, zoomCenter);

						if (spacing > 30f) {
							matrix.set(savedMatrix);
							float scale = (spacing / startSpacing);	// setup the scaling
							scale = clampScale(matrix, scale);
							Log.i(logTag, "scale  = " + scale);
							matrix.postScale(scale, scale, zoomCenter.x, zoomCenter.y);
							view.setImageMatrix(matrix);

							scalePoints(zoomCenter, scale);
						}

						// publish the current scale to the activity
						matrix.getValues(matrixValues);
						RangeModeActivity.scale = matrixValues[Matrix.MSCALE_X];

					}
					break;
			}
		}
		else{
			// The action is not masked here, so a second finger's pointer events match no case.
			switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					// In mode 0 a touch starts a new rectangle with its first corner here; in mode
					// 3 it records the time used by the hit-test delay. Other modes ignore it.
					if (event.getPointerCount() == 1) {
						Log.i(logTag, "X:" + event.getX() + ", Y:" + event.getY());
						RangeModeActivity.rangeStartX = event.getX();
						RangeModeActivity.rangeStartY = event.getY();
						if (mode == 0) {
							recordStart(event);
							if (points.isEmpty()) {
								points.add(new PointF(event.getX(), event.getY()));
							} else {
								Log.i(logTag, "mPoints.set(0):" + event.getX() + ", Y:" + event.getY());
								points.set(0, new PointF(event.getX(), event.getY()));
							}
							mode = 1;
						} else if (mode == 3) {
							downTime = event.getDownTime();
							recordStart(event);
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					long eventTime = event.getEventTime();
					// The first move adds corners 1 to 3; later moves reset them from the start
					// and current positions. Start (10,20) and touch (80,60) give corners
					// (10,20),(80,20),(80,60),(10,60) and midpoints
					// (45,20),(80,40),(45,60),(10,40).
					if (mode == 1) {
						Log.i(logTag, "X:" + event.getX() + ", Y:" + event.getY());
						RangeModeActivity.rangeEndX = event.getX();
						RangeModeActivity.rangeEndY = event.getY();
						if (points.size() != 4) {
							points.add(new PointF(event.getX(), RangeModeActivity.rangeStartY));
							points.add(new PointF(event.getX(), event.getY()));
							points.add(new PointF(RangeModeActivity.rangeStartX, event.getY()));
							if (midPoints.isEmpty()) {
                                midPoints.add(new PointF((RangeModeActivity.rangeStartX + event.getX()) / 2, RangeModeActivity.rangeStartY));
                                midPoints.add(new PointF(event.getX(), (RangeModeActivity.rangeStartY + event.getY()) / 2));
                                midPoints.add(new PointF((RangeModeActivity.rangeStartX + event.getX()) / 2, event.getY()));
                                midPoints.add(new PointF(RangeModeActivity.rangeStartX, (RangeModeActivity.rangeStartY + event.getY()) / 2));
                            }
						} else {
							points.set(1, new PointF(event.getX(), RangeModeActivity.rangeStartY));
							points.set(2, new PointF(event.getX(), event.getY()));
							points.set(3, new PointF(RangeModeActivity.rangeStartX, event.getY()));
                            midPoints.set(0, new PointF((RangeModeActivity.rangeStartX + event.getX()) / 2, RangeModeActivity.rangeStartY));
                            midPoints.set(1, new PointF(event.getX(), (RangeModeActivity.rangeStartY + event.getY()) / 2));
                            midPoints.set(2, new PointF((RangeModeActivity.rangeStartX + event.getX()) / 2, event.getY()));
                            midPoints.set(3, new PointF(RangeModeActivity.rangeStartX, (RangeModeActivity.rangeStartY + event.getY()) / 2));
                        }
						invalidate();
					} else if (mode == 3) {
						// A grabbed corner moves to the finger, and each neighbour moves along one
						// axis only, keeping the shape axis-aligned: dragging corner 0 to (5,15)
						// on (10,20),(80,20),(80,60),(10,60) gives (5,15),(80,15),(80,60),(5,60).
						// Each affected midpoint is then recomputed.
						if (pointDragState == 3) {
							switch (pointIndex) {
								case 0: {
									points.set(0, new PointF(event.getX(), event.getY()));
									points.set(1, new PointF(points.get(1).x, event.getY()));
									points.set(3, new PointF(event.getX(), points.get(3).y));
									midPoints.set(0, new PointF((points.get(0).x + points.get(1).x) / 2, event.getY()));
									midPoints.set(3, new PointF(event.getX(), (points.get(0).y + points.get(3).y) / 2));
									midPoints.set(1, new PointF(points.get(1).x, (points.get(1).y + points.get(2).y) / 2));
									midPoints.set(2, new PointF((points.get(2).x + points.get(3).x) / 2, points.get(2).y));
									break;
								}
								case 1: {
									points.set(1, new PointF(event.getX(), event.getY()));
									points.set(0, new PointF(points.get(0).x, event.getY()));
									points.set(2, new PointF(event.getX(), points.get(2).y));
									midPoints.set(0, new PointF((points.get(0).x + points.get(1).x) / 2, event.getY()));
									midPoints.set(1, new PointF(event.getX(), (points.get(1).y + points.get(2).y) / 2));
									midPoints.set(2, new PointF((points.get(2).x + points.get(3).x) / 2, points.get(2).y));
									midPoints.set(3, new PointF(points.get(3).x, (points.get(0).y + points.get(3).y) / 2));
									break;
								}
								case 2: {
									points.set(2, new PointF(event.getX(), event.getY()));
									points.set(1, new PointF(event.getX(), points.get(1).y));
									points.set(3, new PointF(points.get(3).x, event.getY()));
									midPoints.set(1, new PointF(event.getX(), (points.get(1).y + points.get(2).y) / 2));
									midPoints.set(2, new PointF((points.get(2).x + points.get(3).x) / 2, event.getY()));
									midPoints.set(0, new PointF((points.get(0).x + points.get(1).x) / 2, points.get(0).y));
									midPoints.set(3, new PointF(points.get(3).x, (points.get(0).y + points.get(3).y) / 2));
									break;
								}
								case 3: {
									points.set(3, new PointF(event.getX(), event.getY()));
									points.set(0, new PointF(event.getX(), points.get(0).y));
									points.set(2, new PointF(points.get(2).x, event.getY()));
									midPoints.set(2, new PointF((points.get(2).x + points.get(3).x) / 2, event.getY()));
									midPoints.set(3, new PointF(event.getX(), (points.get(0).y + points.get(3).y) / 2));
									midPoints.set(0, new PointF((points.get(0).x + points.get(1).x) / 2, points.get(0).y));
									midPoints.set(1, new PointF(points.get(1).x, (points.get(1).y + points.get(2).y) / 2));
									break;
								}
								// Midpoint handles move one edge along one axis: 4 moves the y of
								// corners 0 and 1, 5 the x of 1 and 2, 6 the y of 2 and 3, 7 the x
								// of 3 and 0.
								case 4: {
									midPoints.set(0, new PointF(midPoints.get(0).x, event.getY()));
									points.set(0, new PointF(points.get(0).x, event.getY()));
									points.set(1, new PointF(points.get(1).x, event.getY()));
									midPoints.set(1, new PointF(midPoints.get(1).x, (points.get(1).y + points.get(2).y) / 2));
									midPoints.set(3, new PointF(midPoints.get(3).x, (points.get(0).y + points.get(3).y) / 2));
									break;
								}
								case 5: {
									midPoints.set(1, new PointF(event.getX(), midPoints.get(1).y));
									points.set(1, new PointF(event.getX(), points.get(1).y));
									points.set(2, new PointF(event.getX(), points.get(2).y));
									midPoints.set(0, new PointF((points.get(0).x + points.get(1).x) / 2, midPoints.get(0).y));
									midPoints.set(2, new PointF((points.get(2).x + points.get(3).x) / 2, midPoints.get(2).y));
									break;
								}
								case 6: {
									midPoints.set(2, new PointF(midPoints.get(2).x, event.getY()));
									points.set(2, new PointF(points.get(2).x, event.getY()));
									points.set(3, new PointF(points.get(3).x, event.getY()));
									midPoints.set(1, new PointF(midPoints.get(1).x, (points.get(1).y + points.get(2).y) / 2));
									midPoints.set(3, new PointF(midPoints.get(3).x, (points.get(0).y + points.get(3).y) / 2));
									break;
								}
								case 7: {
									midPoints.set(3, new PointF(event.getX(), midPoints.get(3).y));
									points.set(3, new PointF(event.getX(), points.get(3).y));
									points.set(0, new PointF(event.getX(), points.get(0).y));
									midPoints.set(0, new PointF((points.get(0).x + points.get(1).x) / 2, midPoints.get(0).y));
									midPoints.set(2, new PointF((points.get(2).x + points.get(3).x) / 2, midPoints.get(2).y));
									break;
								}
							}
							invalidate();
							// Each handle move clears the activity's inBounds flag.
							activity.inBounds = false;
						} else {
							// Nothing is grabbed yet, so the move checks for a corner within 50 px
							// and then a midpoint within 100 px. For example, a corner at 40 px is
							// taken first, a midpoint at 30 px replaces it, and one at 45 px does
							// not. On equal distances the lower index wins.
							if ((eventTime - downTime) > 50) {
								double nearestDistance = 50;
								for (int i = 0; i < points.size(); i++) {
									double distance = distanceTo(points.get(i), event.getX(), event.getY());
									if (distance < 50 && nearestDistance > distance) {
										Log.i(logTag, "PointMoveMode");
										pointDragState = 3;
										pointIndex = i;
										nearestDistance = distance;
									}
								}
								// The midpoint search runs after the corner search and restarts at
								// 100 only when no corner was found, so a midpoint replaces a
								// corner only if it is nearer. Midpoints are stored as pointIndex 4 to 7.
								if (pointDragState != 3) { nearestDistance = 100; }
								for (int i = 0; i < midPoints.size(); i++) {
									double distance = distanceTo(midPoints.get(i), event.getX(), event.getY());
									if (distance < 100 && nearestDistance > distance) {
										Log.i(logTag, "MidPointMoveMode");
										pointDragState = 3;
										pointIndex = i + 4;
										nearestDistance = distance;
									}
								}
							}
						}
					}
					break;
				// With four corners, lifting after a draw records the end point and makes the
				// rectangle editable, and lifting in mode 3 releases the grabbed handle. With
				// fewer corners, any started range is discarded and mode goes back to 0.
				case MotionEvent.ACTION_UP:
                    if (points.size() == 4) {
                        if (mode == 1) {
                            Log.i(logTag, "X:" + event.getX() + ", Y:" + event.getY());
                            RangeModeActivity.rangeEndX = event.getX();
                            RangeModeActivity.rangeEndY = event.getY();
                            mode = 3;
                        } else if (mode == 3) {
                            pointDragState = 2;
                        }
                    }
                    else {
						if (points.size() > 0) {
							activity.resetRange();
						}
						mode = 0;
					}
					break;
			}
		}
		// Every event reaches the gesture detector, whose result is returned to the framework.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Should be called before touches arrive so clipMode and resetRange come from the real
	 * activity rather than the placeholder.
	 */
	public void setRangeModeActivity(RangeModeActivity activity) {
		this.activity = activity;
	}
}
