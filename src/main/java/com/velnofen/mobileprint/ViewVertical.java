/*
 * Shows an image through a Matrix and lets the user pan it with one finger and pinch-zoom it with
 * two, once edit mode is on. onTouch handles the raw events itself and then passes each one to a
 * GestureDetector. The detector's callbacks turn edit mode on with a long press and off with a
 * double tap, and report horizontal flings while not editing. Each move rebuilds mMatrix from the
 * mMoveMatrix snapshot taken when the gesture began. On finger up the image snaps back to the
 * layout from init if it has left the mImgw by mImgh area, so init must run before touches to set
 * those reset values and bounds.
 */
package com.velnofen.mobileprint;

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

public class ViewVertical extends ImageView implements View.OnTouchListener {
	private final static String TAG = ViewVertical.class.getSimpleName();
	/**
	 * Scratch array shared by onTouch and filter; each reads it only right after its own getValues
	 * call.
	 */
	private final float[] mValues = new float[9]; // 矩阵数值
    /**
     * Copy of mMatrix taken when a drag or zoom begins; each move rebuilds mMatrix from it, so
     * offsets and factors apply to the start state instead of compounding per event.
     */
    private final Matrix mMoveMatrix = new Matrix(); // 单点选择矩阵
    /**
     * Touch point where the current drag began, the origin of the total drag offset.
     */
    private final PointF mPoint = new PointF();// 上一个点坐标
    /**
     * The matrix currently shown; setImageMatrix replaces this reference, so it is the object last
     * passed to the view.
     */
    private Matrix mMatrix = new Matrix();// 矩阵
    private PointF mMiddle = new PointF();// 两指中点

    private OnPreviewImageMatrixChangeListener mMatrixChangeListener;
    private OnPreviewFlingListener mOnPreviewFlingListener;
    private OnPreviewModeChangeListener mOnPreviewModeChangeListener;
    private float mInitLength; // 两只手指间的距离
    private float mBmsw; // 位图宽度
    private float mBmsh; // 位图高度
    /**
     * The margin is divided by the scale because the reset translates first and scales after,
     * which multiplies the offset by mInitS again; scale 0.5 and margin 20 give 40, which scales
     * back to 20.
     */
    private float mInitX;// 初始X偏移（除以初始缩放比例）
    private float mInitY;// 初始Y偏移（除以初始缩放比例）
    private float mInitS;// 初始缩放比例
    private float mImgw;// 缩略图宽度
    private float mImgh;// 缩略图高度
    private boolean mIsEditMode;// 能否拖拽
    private boolean mIsPDFPreview;
    
    private int mMode;
	private static final int NONE = 0;// 缺省模式
    private static final int DRAG = 1;// 单点触控
    private static final int ZOOM = 2;// 双点触控
    private static final float MAX_SCALE = 5.0f; // 最大缩放比例
    private static final float MIN_SCALE = 0.02f; // 最小缩放比例
    /**
     * Minimum finger distance in pixels for a zoom to start or a zoom step to apply.
     */
    private static final float MIN_LENGTH = 30f;
    private final GestureDetector mGestureDetector;

	public ViewVertical(Context context) {
		this(context,null);
	}
	
	public ViewVertical(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ViewVertical(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mIsEditMode=false;
		mInitLength=1;
		mIsPDFPreview = false;
	    setOnTouchListener(this);
	    GestureDetector.SimpleOnGestureListener simpleListener = new GestureDetector.SimpleOnGestureListener(){

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				Log.i(TAG, "1");
				// Double tap only leaves edit mode, never enters it, and listeners hear mode 1.
				if(mIsEditMode){
					mIsEditMode=false;
					mMode = NONE;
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
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				Log.i(TAG, velocityX+"  "+velocityY);
				
				if (mOnPreviewFlingListener != null) {
					// Flings page the preview only outside edit mode and above 100 px/s: a
					// rightward fling reports 2, a leftward one reports 1.
					if (velocityX>100 && !mIsEditMode) {
						mOnPreviewFlingListener.onPreviewFling(true, 2);
					}else if(velocityX<-100 && !mIsEditMode){
						mOnPreviewFlingListener.onPreviewFling(true, 1);
					}
				}
				
				return super.onFling(e1, e2, velocityX, velocityY);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				Log.i(TAG, "5");
				Log.d(TAG, "mode=DRAG");
				// Long press turns on edit mode (mode 2) and starts a drag from the press point,
				// taking a new snapshot so the image does not jump by the finger travel since
				// ACTION_DOWN.
				if (!mIsEditMode) {
					mIsEditMode = true;
					modeChange(2);
				}
				mMode = DRAG;
				// 设置为单点触屏模式
				mPoint.set(e.getX(), e.getY());// 存上一个点坐标
				mMoveMatrix.set(mMatrix);// 将图形原始状态信息拷贝到移动矩阵中
				super.onLongPress(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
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
	    mGestureDetector = new GestureDetector(context,simpleListener);
	}
	public void setMode(String mode) {
		// Only "pdf" changes anything, and nothing clears the flag again; while it is set,
		// modeChange stays silent.
		if("pdf".equals(mode)) {
			mIsPDFPreview = true;
		}
	}
    public void setOnPreviewImageMatrixChangeListener(OnPreviewImageMatrixChangeListener listener){
    	mMatrixChangeListener = listener;
    }
    
    public void setOnPreviewFlingListener(OnPreviewFlingListener listener){
    	mOnPreviewFlingListener = listener;
    }
    
    public void setOnPreviewModeChangeListener(OnPreviewModeChangeListener listener){
    	mOnPreviewModeChangeListener = listener;
    }
    @Override
    public void setImageMatrix(Matrix matrix) {
    	super.setImageMatrix(matrix);
    	// onTouch sets matrices through this method on this view, so the listener hears every drag
    	// and zoom step as well as resets.
    	if(mMatrixChangeListener != null)
    		mMatrixChangeListener.onPreviewImageMatrixChange(true, matrix);
    	mMatrix = matrix;
    }
    /**
     * Records the bitmap size, the thumbnail area and the initial fit, then shows either a new
     * matrix (scale, then margin translate) or the item's saved vertical matrix.
     */
    public void init(PreviewItem item,int imageWidth , int imageHeight ,float scale,float autoMarginX,float autoMarginY,float imgw,float imgh){
		mBmsw = imageWidth;
		mBmsh = imageHeight;
		mInitX=autoMarginX/scale;
		mInitY=autoMarginY/scale;
		mInitS=scale;
		mImgw=imgw;
		mImgh=imgh;
		if(item==null || item.getVerticalMatrix() == null){
			mMatrix=new Matrix();
			mMatrix.setScale(scale, scale);
			mMatrix.postTranslate(autoMarginX, autoMarginY);
			this.setImageMatrix(mMatrix);
		}else{
			mMatrix=item.getVerticalMatrix();
			this.setImageMatrix(mMatrix);
			float[] mValues = new float[9];
			mMatrix.getValues(mValues);
			float mScale = mValues[0];
			float mWidth = mValues[2];
			float mHeigh = mValues[5];
		}
    }


    @Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
	    // 通过与运算保留最后八位 MotionEvent.ACTION_MASK = 255
	    switch (event.getAction() & MotionEvent.ACTION_MASK) {

	    // A new touch drags only if edit mode is already on; either way the point and matrix are
	    // snapshotted for the moves that follow.
	    case MotionEvent.ACTION_DOWN:
			if (mIsEditMode) {
				Log.d(TAG, "mode=DRAG");
				mMode = DRAG;
			} else {
				mMode = NONE;
			}
			mPoint.set(event.getX(), event.getY());// 存上一个点坐标
			mMoveMatrix.set(mMatrix);// 将图形原始状态信息拷贝到移动矩阵中
	    	break;
		// A second finger always enters edit mode, but zoom starts only if the fingers are more
		// than MIN_LENGTH apart; otherwise the previous mode is kept.
		case MotionEvent.ACTION_POINTER_DOWN:
			if (!mIsEditMode) {
				mIsEditMode = true;
				modeChange(2);
			}
			mInitLength = getLength(event);
			if (mInitLength > MIN_LENGTH) {
				Log.d(TAG, "mode=ZOOM");
				mMoveMatrix.set(mMatrix);// 将图形原始状态信息拷贝到移动矩阵中
				mMode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
			Log.d(TAG, "mode=NONE");
		    // MSCALE_X is used as the uniform scale and the translation as the top-left corner, so
		    // the right edge is MTRANS_X + mBmsw*scale and the bottom MTRANS_Y + mBmsh*scale. The
		    // chain below resets whenever the right edge is at or left of 0, the bottom at or
		    // above 0, the left edge past mImgw or the top past mImgh. For example, width 400 at
		    // scale 0.5 with MTRANS_X -210 gives a right edge of -10, so it resets.
		    mMatrix.getValues(mValues);
			float mScale=mValues[Matrix.MSCALE_X];
			float mTranX=mValues[Matrix.MTRANS_X];
			float mTranY=mValues[Matrix.MTRANS_Y];
			Log.d(TAG,String.valueOf(mScale));
			Log.d(TAG,String.valueOf(mTranX));
			Log.d(TAG,String.valueOf(mTranY));
			// 图片移出显示区域时恢复初始位置和缩放
			if (mValues[Matrix.MTRANS_X] + mBmsw * mScale <= 0
					&& mValues[Matrix.MTRANS_Y] + mBmsh * mScale <= 0) {
				// Translate then scale yields scale mInitS and offset mInitX*mInitS, the same
				// layout init builds.
				mMatrix = new Matrix();
				mMatrix.postTranslate(mInitX, mInitY);// 将矩阵按指定的偏移量进行位移操作
				mMatrix.postScale(mInitS, mInitS);
				view.setImageMatrix(mMatrix);
			} else if (mValues[Matrix.MTRANS_X] + mBmsw * mScale <= 0 && mValues[Matrix.MTRANS_Y] + mBmsh * mScale > mImgh) {
				mMatrix = new Matrix();
				mMatrix.postTranslate(mInitX, mInitY);// 将矩阵按指定的偏移量进行位移操作
				mMatrix.postScale(mInitS, mInitS);
				view.setImageMatrix(mMatrix);
			} else if(mValues[Matrix.MTRANS_X]>mImgw&&mValues[Matrix.MTRANS_Y]+ mBmsh * mScale <= 0){
				mMatrix = new Matrix();
				mMatrix.postTranslate(mInitX, mInitY);// 将矩阵按指定的偏移量进行位移操作
				mMatrix.postScale(mInitS, mInitS);
				view.setImageMatrix(mMatrix);
			} else if(mValues[Matrix.MTRANS_Y]>mImgh&&mValues[Matrix.MTRANS_X]>mImgw){
				mMatrix = new Matrix();
				mMatrix.postTranslate(mInitX, mInitY);// 将矩阵按指定的偏移量进行位移操作
				mMatrix.postScale(mInitS, mInitS);
				view.setImageMatrix(mMatrix);
			} else if(mValues[Matrix.MTRANS_X] + mBmsw * mScale <= 0){
				mMatrix = new Matrix();
				mMatrix.postTranslate(mInitX, mInitY);// 将矩阵按指定的偏移量进行位移操作
				mMatrix.postScale(mInitS, mInitS);
				view.setImageMatrix(mMatrix);
			}  else if(mValues[Matrix.MTRANS_Y] + mBmsh * mScale <= 0){
				mMatrix = new Matrix();
				mMatrix.postTranslate(mInitX, mInitY);// 将矩阵按指定的偏移量进行位移操作
				mMatrix.postScale(mInitS, mInitS);
				view.setImageMatrix(mMatrix);
			} else if (mValues[Matrix.MTRANS_X]>mImgw  ) {
				mMatrix = new Matrix();
				mMatrix.postTranslate(mInitX, mInitY);// 将矩阵按指定的偏移量进行位移操作
				mMatrix.postScale(mInitS, mInitS);
				view.setImageMatrix(mMatrix);
			} else if (mValues[Matrix.MTRANS_Y]>mImgh  ) {
				mMatrix = new Matrix();
				mMatrix.postTranslate(mInitX, mInitY);// 将矩阵按指定的偏移量进行位移操作
				mMatrix.postScale(mInitS, mInitS);
				view.setImageMatrix(mMatrix);
			}
			else {
				// Mode returns to NONE only when the image stayed in bounds.
				this.mMode=NONE;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// 单点拖动图片
			if (mMode == DRAG) {
				// Snapshot plus the whole offset since the gesture began, so each move event is
				// absolute rather than incremental.
				mMatrix.set(mMoveMatrix);// 将移动矩阵拷贝到当前的矩阵中
				mMatrix.postTranslate(event.getX() - mPoint.x, event.getY() - mPoint.y); // 在当前的移动矩阵上进行平移
				view.setImageMatrix(mMatrix);
				mMatrix.getValues(mValues);
			}
			// 双点放大
			else if (mMode == ZOOM) {
				float mLength = getLength(event);// 两只手指间的距离
				getMiddle(event, mMiddle);
				// Steps with fingers closer than MIN_LENGTH are skipped, keeping the last shown
				// scale.
				if (mLength > MIN_LENGTH) {
					mMatrix.set(mMoveMatrix);
					// The factor is relative to the distance when zoom began and is applied to the
					// snapshot about the current midpoint.
					mScale=mLength/mInitLength;
					mScale = filter(mMatrix, mScale);// 对View的缩放进行过滤
					mMatrix.postScale(mScale, mScale,mMiddle.x, mMiddle.y); // 在当前的移动矩阵（即原始矩阵）上进行缩放
					view.setImageMatrix(mMatrix);
				}
			}
			break;
		} // 手势判断
		// onDown returns true, so the detector returns true for ACTION_DOWN and this view keeps
		// receiving the rest of the gesture.
		return mGestureDetector.onTouchEvent(event);
	}
	
	private void modeChange(int mode) {   
		if (mIsPDFPreview == false) {
			if (mOnPreviewModeChangeListener != null) {
				mOnPreviewModeChangeListener.onPreviewModeChange(true, mode);
			}
		}
	}
	
	/**
	 * 对View的缩放进行过滤
	 * 
	 * @param matrix
	 *            // 当前的图形变换矩阵
	 * @param factor
	 *            // 当前的缩放比例
	 * @return float //返回缩过滤后的实际缩放比例
	 */
	private float filter(Matrix matrix, float factor) {
		// Returns a factor that keeps MSCALE_X within MIN_SCALE to MAX_SCALE; at scale 2 a factor
		// of 3 would give 6, so it returns 5/2 = 2.5 and the result is exactly 5.
		matrix.getValues(mValues); // 得到当前的矩阵数值
		float scale = mValues[Matrix.MSCALE_X] * factor;// 计算出预计的缩放比例
		if (scale > MAX_SCALE) { // 若超过最大值则强制为最大值
			return MAX_SCALE/ mValues[Matrix.MSCALE_X];
		} else if (scale < MIN_SCALE) {// 若超过最小值则强制为最小值
			return MIN_SCALE / mValues[Matrix.MSCALE_X];
		}
		return factor;
	}

	private float getLength(MotionEvent event) {
		float result = 0;
		double l = 0;
		try {
			// Distance between pointers 0 and 1; with fewer than two pointers the exception is
			// caught and 0 returned.
			float x = event.getX(1) - event.getX(0);
			float y = event.getY(1) - event.getY(0);
			l = x * x + y * y;
			result = (float) Math.sqrt(l);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private PointF getMiddle(MotionEvent event, PointF point) {
		try {
			// With fewer than two pointers the exception is caught and point is left unchanged.
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return point;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		// Before init sets the thumbnail size both are 0, so the outline follows the view bounds;
		// afterwards a black hairline outlines the mImgw by mImgh area.
		if (mImgw == 0 && mImgh == 0) {
			canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
		} else {
			canvas.drawRect(0, 0, mImgw - 1, mImgh - 1, paint);
		}
	}
}
