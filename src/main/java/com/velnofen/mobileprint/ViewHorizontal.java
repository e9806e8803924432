/*
 * An ImageView that lets the user pan and pinch-zoom an image by editing its image matrix, and
 * reports flings, matrix changes and edit-mode changes to optional listeners. init sets the
 * starting matrix and the area the image is kept within. onTouch then updates one shared matrix
 * (mMatrix) on each event and passes every event to a GestureDetector, whose callbacks turn edit
 * mode on for a long press, turn it off for a double tap, and report horizontal flings outside
 * edit mode. Panning needs edit mode or a long press, zooming needs two fingers landing far enough
 * apart, and on release an image dragged fully outside the area snaps back to its initial
 * placement.
 */
package com.velnofen.mobileprint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ViewHorizontal extends ImageView implements View.OnTouchListener {

    private static final String TAG = "ViewHorizontal";

    // onTouch operation mode
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    // space attributes
    private static final float MIN_LENGTH = 30.0f;

    // scales attributes
    private static final float MAX_SCALE = 5.0f;
    /**
     * Together with MAX_SCALE, bounds the total scale that filter allows during a pinch, not the
     * per-move ratio.
     */
    private static final float MIN_SCALE = 0.02f;

    private final float[] mValues = new float[9];  // matrix value container
    /**
     * Snapshot of mMatrix taken at touch down, long press or second-finger down; each move
     * rebuilds mMatrix from it, so offsets and ratios are measured from the gesture start rather
     * than accumulated.
     */
    private final Matrix mMoveMatrix = new Matrix();
    /**
     * Touch point where the current drag began, paired with mMoveMatrix.
     */
    private final PointF mPoint = new PointF();

    /**
     * setImageMatrix replaces this reference with whatever matrix it is given, so later in-place
     * edits here change that caller's object.
     */
    private Matrix mMatrix = new Matrix();

    private OnPreviewFlingListener mOnPreviewFlingListener;
    private OnPreviewImageMatrixChangeListener mMatrixChangeListener;
    private OnPreviewModeChangeListener mOnPreviewModeChangeListener;

    // preview size
    private float mImgw;
    /**
     * Width and height of the area the image is kept within, used by the release checks and
     * onDraw; zero until init sets them.
     */
    private float mImgh;
    /**
     * Bitmap size in its own pixels, multiplied by the current scale to find the image's right and
     * bottom edges.
     */
    private float mBmsw;
    private float mBmsh;

    // reset to center
    private float mInitS;
    private float mInitX;
    private float mInitY;

    // action mode
    private int mMode = NONE;
    private PointF mMiddle = new PointF();
    /**
     * Finger spacing when the pinch began; each move divides the current spacing by it.
     */
    private float mInitLength = 1f;

    // operation mode
    private boolean mIsEditMode = false;

    private final GestureDetector mGestureDetector;
    /**
     * Set by setMode("pdf"); while true, modeChange reports nothing.
     */
    private boolean mIsPDFPreview = false;

    /**
     * 构造方法
     *
     * @param context
     */
    public ViewHorizontal(Context context) {
        this(context, null);
    }

    public ViewHorizontal(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ViewHorizontal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Touches go to onTouch, which both edits the matrix and forwards each event to the
        // detector built below.
        setOnTouchListener(this);
        GestureDetector.OnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.i(TAG, "1");
                if (mIsEditMode) {
                    mIsEditMode = false;
                    mMode = NONE;
                    // leave edit mode
                    modeChange(1);
                }
                return super.onDoubleTap(e);
            }
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                Log.i(TAG, "2");
                return super.onDoubleTapEvent(e);
            }
            @Override
            public boolean onDown(MotionEvent e) {
                Log.i(TAG, "3");
                // Returning true makes the detector report the down event as handled, so onTouch
                // returns true and the view keeps receiving the rest of the gesture, which flings
                // and double taps depend on.
                return true;
            }
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Log.i(TAG, velocityX + "  " + velocityY);
                if(mOnPreviewFlingListener != null){
                    // Only horizontal speed above 100 pixels per second either way counts, and
                    // only outside edit mode; rightward flings report 2, leftward ones report 1.
                    if (velocityX > 100 && !mIsEditMode) {
                        mOnPreviewFlingListener.onPreviewFling(false, 2);
                    } else if ( velocityX < -100 && !mIsEditMode) {
                        mOnPreviewFlingListener.onPreviewFling(false, 1);
                    }
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
            @Override
            public void onLongPress(MotionEvent e) {
                Log.i(TAG, "5");
                Log.d(TAG, "mode=DRAG");
                if (!mIsEditMode) {
                    mIsEditMode = true;
                    // enter edit mode
                    modeChange(2);
                }
                // Starts a drag from the long-press point even if edit mode was already on,
                // re-anchoring mPoint and the snapshot.
                mMode = DRAG;
                mPoint.set(e.getX(), e.getY());
                mMoveMatrix.set(mMatrix);
                super.onLongPress(e);
            }
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                    float distanceY) {
                Log.i(TAG, "6");
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public void onShowPress(MotionEvent e) {
                Log.i(TAG, "7");
                super.onShowPress(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.i(TAG, "8");
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.i(TAG, "9");
                return super.onSingleTapUp(e);
            }
        };
        mGestureDetector = new GestureDetector(context, listener);
    }

    public void setMode(String mode){
        // Any other value leaves the flag as it was.
        if("pdf".equals(mode)){
            mIsPDFPreview = true;
        }
    }

    public void setOnPreviewImageMatrixChangeListener(OnPreviewImageMatrixChangeListener listener){
        this.mMatrixChangeListener = listener;
    }

    public void setOnPreviewFlingListener(OnPreviewFlingListener listener){
        this.mOnPreviewFlingListener = listener;
    }

    public void setOnPreviewModeChangeListener(OnPreviewModeChangeListener listener){
        this.mOnPreviewModeChangeListener = listener;
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
        // The listener sees the new matrix before mMatrix points to it; the first argument is
        // always false here.
        if(this.mMatrixChangeListener != null){
            this.mMatrixChangeListener.onPreviewImageMatrixChange(false, matrix);
        }
        mMatrix = matrix;
    }

    public void init(PreviewItem item, int mBmWidth, int mBmHeight, float sc, float ax,
            float ay, float w, float h) {
        mBmsw = mBmWidth;
        mBmsh = mBmHeight;
        // Offsets are stored divided by sc because the reset in onTouch translates first and then
        // scales, which multiplies the translation by sc: ax = 50 and sc = 0.5 give mInitX = 100,
        // and 100 scaled by 0.5 restores 50. sc must be nonzero.
        mInitX = ax / sc;
        mInitY = ay / sc;
        mInitS = sc;
        mImgw = w;
        mImgh = h;
        float scale, ax2, ay2;
        // A matrix saved on the item takes priority over the computed initial placement.
        if (null != item && item.getHorizontalMatrix() != null) {
            mMatrix = item.getHorizontalMatrix();
            setImageMatrix(mMatrix);

            float[] value = new float[9];
            mMatrix.getValues(value);
            scale = value[0];
            ax2 = value[2];
            ay2 = value[5];
        } else {
            mMatrix = new Matrix();
            // Scaling first and translating after keeps ax and ay in unscaled view pixels.
            mMatrix.setScale(sc, sc);
            mMatrix.postTranslate(ax, ay);
            setImageMatrix(mMatrix);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        // Masking strips the pointer index, so second-finger down and up events match their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        // mode
        case MotionEvent.ACTION_DOWN:
            // Outside edit mode a single finger doesn't pan; the event still reaches the detector
            // for flings, taps and long press.
            if(mIsEditMode){
                Log.d(TAG, "mode=DRAG");
                mMode = DRAG;
            }else{
                mMode = NONE;
            }
            mPoint.set(event.getX(), event.getY());
            mMoveMatrix.set(mMatrix);
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // A second finger switches edit mode on by itself, without a long press.
            if (!mIsEditMode) {
                mIsEditMode = true;
                modeChange(2);
            }
            mInitLength = getLength(event);
            // Pinches that start with the fingers 30 px or less apart keep the previous mode,
            // which keeps mInitLength well above zero for the ratio in ACTION_MOVE.
            if (mInitLength > MIN_LENGTH) {
                Log.d(TAG, "mode=ZOOM");
                mMoveMatrix.set(mMatrix);
                mMode = ZOOM;
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            break;
        case MotionEvent.ACTION_UP:
            Log.d(TAG, "mode=NONE");
            mMatrix.getValues(mValues);
            float scale = mValues[0];
            float scaleX = mValues[2];
            float scaleY = mValues[5];
            Log.d(TAG, String.valueOf(scale));
            Log.d(TAG, String.valueOf(scaleX));
            Log.d(TAG, String.valueOf(scaleY));
            // reset to the initial position when the image has left the visible area
            if (mValues[2] + mBmsw * scale <= 0 && mValues[5] + mBmsh * scale <= 0) {
                // Each reset gives scale mInitS at offset (mInitX * mInitS, mInitY * mInitS) and
                // goes through setImageMatrix, so the matrix listener hears it.
                mMatrix = new Matrix();
                mMatrix.postTranslate(mInitX, mInitY);
                mMatrix.postScale(mInitS, mInitS);
                view.setImageMatrix(mMatrix);
            } else if (mValues[2] + mBmsw * scale <= 0 && mValues[5] + mBmsh * scale > mImgh) {
                mMatrix = new Matrix();
                mMatrix.postTranslate(mInitX, mInitY);
                mMatrix.postScale(mInitS, mInitS);
                view.setImageMatrix(mMatrix);
            } else if (mValues[2] > mImgw && mValues[5] + mBmsh * scale <= 0) {
                mMatrix = new Matrix();
                mMatrix.postTranslate(mInitX, mInitY);
                mMatrix.postScale(mInitS, mInitS);
                view.setImageMatrix(mMatrix);
            } else if (mValues[5] > mImgh && mValues[2] > mImgw) {
                mMatrix = new Matrix();
                mMatrix.postTranslate(mInitX, mInitY);
                mMatrix.postScale(mInitS, mInitS);
                view.setImageMatrix(mMatrix);
            } else if (mValues[2] + mBmsw * scale <= 0) {
                mMatrix = new Matrix();
                mMatrix.postTranslate(mInitX, mInitY);
                mMatrix.postScale(mInitS, mInitS);
                view.setImageMatrix(mMatrix);
            } else if (mValues[5] + mBmsh * scale <= 0) {
                mMatrix = new Matrix();
                mMatrix.postTranslate(mInitX, mInitY);
                mMatrix.postScale(mInitS, mInitS);
                view.setImageMatrix(mMatrix);
            } else if (mValues[2] > mImgw) {
                mMatrix = new Matrix();
                mMatrix.postTranslate(mInitX, mInitY);
                mMatrix.postScale(mInitS, mInitS);
                view.setImageMatrix(mMatrix);
            } else if (mValues[5] > mImgh) {
                mMatrix = new Matrix();
                mMatrix.postTranslate(mInitX, mInitY);
                mMatrix.postScale(mInitS, mInitS);
                view.setImageMatrix(mMatrix);
            } else {
                mMode = NONE;
            }
            break;
        // move
        case MotionEvent.ACTION_MOVE:
            // The total finger offset since the drag began is applied to the snapshot, so each
            // move replaces the previous one instead of adding to it.
            if (mMode == DRAG) {
                mMatrix.set(mMoveMatrix);
                mMatrix.postTranslate(event.getX() - mPoint.x, event.getY() - mPoint.y);
                view.setImageMatrix(mMatrix);
            } else if (mMode == ZOOM) {
                float endLength = getLength(event);
                PointF middle = getMiddle(event, mMiddle);
                if (endLength > MIN_LENGTH) {
                    mMatrix.set(mMoveMatrix);
                    // Ratio of current to starting spacing: fingers that began 100 px apart and
                    // are now 150 px apart give 1.5, applied around the fingers' midpoint.
                    float scalef = endLength / mInitLength;
                    scalef = filter(mMatrix, scalef);
                    mMatrix.postScale(scalef, scalef, middle.x, middle.y);
                    view.setImageMatrix(mMatrix);
                }
            }
            break;
        }
        // The detector sees every event, including those handled above, and its result becomes
        // this listener's return value.
        return mGestureDetector.onTouchEvent(event);  
    }  

    /**
     * Reports 2 on entering edit mode and 1 on leaving it; nothing is sent in PDF preview or when
     * there is no listener.
     */
    private void modeChange(int mode) {
        if(!mIsPDFPreview && this.mOnPreviewModeChangeListener != null){
            mOnPreviewModeChangeListener.onPreviewModeChange(false, mode);
        }
    }

    /**
     * scale zooming.
     * 
     * @param scale
     * @return
     */
    private float filter(Matrix imgMatrix, float scale) {
        // Clamps the ratio so the resulting total scale stays within MIN_SCALE to MAX_SCALE,
        // reading the current scale from value 0: a current scale of 4 and a ratio of 1.5 would
        // give 6, so the ratio becomes 5 / 4 = 1.25.
        imgMatrix.getValues(mValues);
        if (mValues[0] * scale > MAX_SCALE) {
            scale = MAX_SCALE / mValues[0];
        } else if (mValues[0] * scale < MIN_SCALE) {
            scale = MIN_SCALE / mValues[0];
        }
        return scale;
    }

    /**
     * get space length.
     * 
     * @param event
     * @return
     */
    private float getLength(MotionEvent event) {
        float length = 0;
        // If reading pointer 1 throws, length stays 0, which is below MIN_LENGTH, so no zoom
        // starts or moves.
        try {
            float mx = event.getX(1) - event.getX(0);
            float my = event.getY(1) - event.getY(0);
            length = (float) Math.sqrt(mx * mx + my * my);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return length;
    }

    /**
     * get space middle point.
     * 
     * @param event
     * @param point
     * @return
     */
    private PointF getMiddle(MotionEvent event, PointF point) {
        // Writes the midpoint of the first two pointers into the caller's point and returns it,
        // reusing mMiddle on every move; on failure the point keeps its previous value.
        try {
            float x = (event.getX(0) + event.getX(1)) / 2;
            float y = (event.getY(0) + event.getY(1)) / 2;
            point.set(x, y);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return point;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint drawStyle = new Paint();
        drawStyle.setColor(0xff000000);

        Paint pt = new Paint();
        pt.setStyle(Paint.Style.STROKE);
        // Draws a hairline outline in the default black paint around the whole view until init
        // supplies a nonzero area, then around that area; the minus one keeps the right and bottom
        // lines inside.
        if(mImgw==0&&mImgh==0){
            canvas.drawRect(0, 0, this.getWidth() - 1,this.getHeight() - 1, pt);
        }else{
            canvas.drawRect(0, 0, mImgw - 1,mImgh - 1, pt);
        }
    }

}
