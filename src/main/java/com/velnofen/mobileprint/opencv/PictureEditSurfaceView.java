/*
 * Shows a bitmap on a surface through a scale-and-translate matrix and lets the user place four
 * corner points over it, then warps the image so that quadrilateral maps to new corners.
 * onTouchEvent runs a small state machine in mMode. Pan and pinch steps change the matrix and the
 * points by the same amount, so the points stay over the same image pixels. On finger-up, a point
 * drag is re-sorted and a lost image is put back through initMatrix. When the surface is created,
 * initMatrix must run before resetPoints, because the corner inset is computed from the preview
 * scale that initMatrix sets.
 */
package com.velnofen.mobileprint.opencv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velnofen.mobileprint.Utility;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class PictureEditSurfaceView extends OpenCVSurfaceView{

    private static final String TAG = "PictureEditSurfaceView";

    // Minimum distance between two fingers for scaling
    private static final float MIN_LENGTH = 30;
    // Zoom upper limit
    private static final float MAX_SCALE = 10.0f;
    // Zoom lower limit
    private static final float MIN_SCALE = 0.02f;

    private static final int LINE_STROKE_WIDTH = 4;
    /**
     * Passed to drawCircle as the radius, in view pixels.
     */
    private static final int POINT_CIRCLE_SIZE = 12;

    // Max picture size
    private int mMaxSizeWidth = 0;
    /**
     * Both are zero until setMaxSize is called, and initMatrix divides them by the bitmap size to
     * get the preview scale, so they must be set before the view has a size.
     */
    private int mMaxSizeHeight = 0;

    /**
     * The gap between these two timestamps separates a corner drag from a pan: after 50 ms of
     * movement a nearby point is grabbed, and only after 200 ms does the whole image pan.
     */
    private long mTouchStartTime = 0;
    private long mTouchEventTime = 0;

    private static final int MODE_IDLE = 0;
    private static final int MODE_MOVE = 1;
    private static final int MODE_MOVE_POINT = 3;
    private static final int MODE_MOVE_MULTI = 4;
    private static final int MODE_AFTER_PERSPECTIVE = 11;
    private static final int MODE_PERSPECTIVE_CANCEL = 12;

    /**
     * Holds one of the MODE_ values; it is reset to MODE_IDLE on every finger-up.
     */
    private int mMode = MODE_IDLE;

    /**
     * Corner points in view pixels, not bitmap pixels; every pan or zoom step shifts them together
     * with mMatrix.
     */
    private ArrayList<Point> mPoints = new ArrayList<Point>();

    // Point where the point is being moved in the point move mode
    private int mMovePoint = 0;

    /**
     * Scratch array filled by Matrix.getValues; indexes 0, 2, 4 and 5 are scale X, translate X,
     * scale Y and translate Y.
     */
    private float[] mMatrixValues = new float[9];

    // The point of first finger where it touched
    private Point mPreMovePoint;
    // The point of second finger where it touched
    private Point mPreMoveSecondPoint;
    /**
     * Finger spacing at the previous pinch step, so each step scales only by the change since
     * then.
     */
    private double mPreMoveDistance = 0d;

    /**
     * Set in perspcetive and rescaled in updateScale, so a later cancel can put the view back.
     */
    private Matrix mPrePerspectiveMatrix = null;

    /**
     * While false, touches are swallowed and updateView hides the corner points.
     */
    private boolean mIsTouchable = false;
    /**
     * When true, surfaceCreated asks the activity to restore state and surfaceDestroyed keeps the
     * bitmap alive.
     */
    private boolean mIsRestart;

    private Button mPerspectiveButton;

    private ColorMatrixColorFilter mColorFilter = null;

    public PictureEditSurfaceView(Context context) {
        super(context);
    }

    public PictureEditSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PictureEditSurfaceView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning true even here still consumes the whole gesture, so no other handler receives
        // it.
        if(!mIsTouchable || mBitmap == null){
            return true;
        }

        int touchPosX = (int)event.getX();
        int touchPosY = (int)event.getY();

        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // One finger touch
            if(mMode != MODE_MOVE_MULTI ) {
                mTouchStartTime = event.getDownTime();
                updateTouchPos(event);
                mMode = MODE_IDLE;
            }
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            // Multi finger touch
            if(event.getPointerCount() == 2) {
                updateTouchPos(event);
            }
            break;

        case MotionEvent.ACTION_MOVE:
            // Move(One finger or Muti finger)
            switch(event.getPointerCount()) {
            case 1:
                // Single move (Move)
                mTouchEventTime = event.getEventTime();

                if(mMode == MODE_MOVE_POINT){
                    mPoints.set(mMovePoint, new Point(touchPosX, touchPosY));
                    updateView();
                }else if(mMode == MODE_MOVE){
                    // Pans by the change since the last event; updateTouchPos then moves the
                    // anchor, so the deltas do not add up twice.
                    double moveX = touchPosX - mPreMovePoint.x;
                    double moveY = touchPosY - mPreMovePoint.y;
                    mMatrix.postTranslate((float) moveX,(float) moveY);
                    movePoints(moveX, moveY);
                    updateTouchPos(event);
                    updateView();
                }else{
                    // If a point is within 50 px, the nearest one wins: with points 35 px and 20
                    // px away, the second lowers minDist to 20 and is chosen.
                    if(mTouchEventTime - mTouchStartTime > 50){
                        double minDist = 50;
                        for(int i=0;i < mPoints.size();i++){
                            double eachDist = OpenCVUtility.getDistance(mPoints.get(i),
                                    touchPosX, touchPosY);
                            // If the touch point is near the perspective point
                            if(eachDist < 50 &&
                                    minDist > eachDist){
                                Log.i(TAG, "PointMoveMode");
                                mMode = MODE_MOVE_POINT;
                                mMovePoint = i;
                                minDist = eachDist;
                            }
                        }
                        if(mMode != MODE_MOVE_POINT){
                            // Between 50 and 200 ms with no point nearby, the mode stays idle and
                            // nothing moves.
                            if(mTouchEventTime - mTouchStartTime > 200){
                                Log.i(TAG, "AllMoveMode");
                                mMode = MODE_MOVE;
                            }
                        }
                    }
                }
                break;

            case 2:
                // Double move (Scale)
                if(mPreMoveSecondPoint == null) {
                    mPreMoveDistance = OpenCVUtility.getDistance(event);
                    updateTouchPos(event);
                }else{
                    mMode = MODE_MOVE_MULTI;

                    double dist = OpenCVUtility.getDistance(event);
                    Point centerPoint = OpenCVUtility.getCenterPoint(event);
                    double ratio = 1.0;

                    // Change the matrix scale only when two fingers are
                    // more than 30pixels apart
                    if (dist > MIN_LENGTH) {
                        // Example: spacing 150 against a baseline of 100 gives a ratio of 1.5,
                        // which scaleFilter then clamps. The matrix and the points are scaled
                        // about the same midpoint.
                        ratio = dist / mPreMoveDistance;
                        ratio = scaleFilter(ratio);
                        mPreMoveDistance = OpenCVUtility.getDistance(event);
                        mMatrix.postScale((float) ratio,(float) ratio,
                                (float) centerPoint.x, (float)centerPoint.y);
                        scalePoints(centerPoint, ratio);
                        updateView();
                    }
                }
                break;
            }
            break;

        case MotionEvent.ACTION_UP:
            mTouchEventTime = event.getEventTime();
            Log.i(TAG, "X : "+touchPosX);
            Log.i(TAG, "Y : "+touchPosY);

            // Reset the matrix when the bitmap has left the view
            if(isInnerViewBitmap()){
                initMatrix();
                updateView();
            }else{
                // MovePointMode after
                if(MODE_MOVE_POINT == mMode){
                    // Re-sorts the corners after a drag, so their order stays the same whatever
                    // the user did.
                    mPoints
                    = (OpenCVUtility.convertArrayToList(
                            OpenCVUtility.sortPointArray(mPoints
                                    )));
                    mPerspectiveButton.setEnabled(true);
                }
            }

            // A null second anchor makes the next two-finger move take a fresh baseline instead of
            // scaling from a stale one.
            mPreMovePoint = null;
            mPreMoveSecondPoint = null;

            mMode = MODE_IDLE;

            updateView();
            break;
        }

        return true;

    }

    /**
     * Fits a homography from preArr to postArr (RANSAC, reprojection threshold 1) and warps the
     * whole bitmap at its original size, so content mapped outside is cut off. Returns an RGB_565
     * bitmap, or null after reporting low memory. It also saves the matrix and enters
     * MODE_AFTER_PERSPECTIVE.
     */
    public Bitmap perspcetive(Bitmap bm, Point[] preArr, Point[] postArr){

        Bitmap showBitmap = null;
        try {
            Utility.checkMemory(mActivity);

            Mat tmpMat = new Mat();
            Utils.bitmapToMat(bm, tmpMat);
            Mat convMata = new Mat();
            MatOfPoint2f mMatA = new MatOfPoint2f(preArr);
            mMatA.fromArray(preArr);
            MatOfPoint2f mMatB = new MatOfPoint2f(postArr);
            mMatB.fromArray(postArr);
            Mat mat = Calib3d.findHomography(mMatA, mMatB, Calib3d.RANSAC, 1);
            Imgproc.warpPerspective(tmpMat, convMata, mat, new Size(tmpMat.width(), tmpMat.height()));
            showBitmap = Bitmap.createBitmap(tmpMat.width(), tmpMat.height(), Bitmap.Config.RGB_565);

            Utils.matToBitmap(convMata, showBitmap);

            // These Mats hold native memory, so they are released here instead of waiting for
            // garbage collection.
            tmpMat.release();
            convMata.release();
            mMatA.release();
            mMatB.release();
            mat.release();

            // Backup the matrix for the cancel restore process
            mPrePerspectiveMatrix = mMatrix;

            // Set perspective mode
            mMode = MODE_AFTER_PERSPECTIVE;

        } catch(OutOfMemoryError e) {
            Utility.lowMemoryError(mActivity);
            showBitmap = null;
        }

        return showBitmap;
    }

    /**
     * Treats value as a percentage: 50 becomes a threshold of 127.5, so gray pixels above it
     * become 255 and the rest become 0.
     */
    public Mat binaryChannel(Mat src, int value){

        Mat gray = grayScale(src);

        Mat dst = new Mat();
        Imgproc.threshold(gray, dst, value*2.55, 255, Imgproc.THRESH_BINARY);
        gray.release();

        return dst;
    }

    /**
     * Patterns 1 to 4 choose a mean or Gaussian local threshold with block 7 and offset 2, or
     * block 15 and offset 8. A pixel turns white when it is above its neighbourhood average minus
     * the offset. Any other pattern returns an empty Mat.
     */
    public Mat binaryChannelAuto(Mat src, int binaryAutoPattern){

        Mat gray = grayScale(src);

        Mat dst = new Mat();

        if(binaryAutoPattern == 1){
            Imgproc.adaptiveThreshold(gray, dst, 255,
                    Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 7, 2);
        }else if(binaryAutoPattern == 2){
            Imgproc.adaptiveThreshold(gray, dst, 255,
                    Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 7, 2);
        }else if(binaryAutoPattern == 3){
            Imgproc.adaptiveThreshold(gray, dst, 255,
                    Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 15, 8);
        }else if(binaryAutoPattern == 4){
            Imgproc.adaptiveThreshold(gray, dst, 255,
                    Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 15, 8);
        }
        gray.release();

        return dst;
    }

    public Mat grayScale(Mat src){

        Mat gray = new Mat();

        // The source must have three channels in BGR order for this conversion.
        Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGR2GRAY);

        return gray;
    }

    public void initSurfaceView(Activity activity, Button perspectiveButton) {
        super.initSurfaceView(activity);
        // Must be set before resetPoints or a corner drag ends, because both call setEnabled on
        // it.
        mPerspectiveButton = perspectiveButton;
    }

    public void resetPoints(){
        if(mBitmap != null){
            int width = (int)(mBitmap.getWidth()*mPreviewScale);
            int height = (int)(mBitmap.getHeight()*mPreviewScale);

            // Example: a 500×400 preview gives corners (50,40), (50,360), (450,360) and (450,40):
            // top-left, bottom-left, bottom-right, top-right.
            double width10per = width * 0.1;
            double height10per = height * 0.1;

            mPerspectiveButton.setEnabled(true);

            mPoints.clear();
            mPoints.add(new Point(width10per,height10per));
            mPoints.add(new Point(width10per,height-height10per));
            mPoints.add(new Point(width-width10per,height-height10per));
            mPoints.add(new Point(width-width10per,height10per));

            updateView();
        }
    }

    public void setTouchMode(boolean isPerspectiveEdit){
        mIsTouchable = isPerspectiveEdit;
    }

    @Override
    public void updateView(){

        if(mBitmap == null || mMatrix == null){
            return;
        }

        // lockCanvas returns null while the surface is not ready, so nothing is drawn then; every
        // canvas that is locked gets posted.
        Canvas canvas = mHolder.lockCanvas();

        if(canvas == null){
            return;
        }

        canvas.drawColor(Color.WHITE);

        // Draw the bitmap through the ColorMatrixColorFilter if one is set
        if(mColorFilter == null) {
            canvas.drawBitmap(mBitmap, mMatrix, null);
        } else {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.rgb(200, 0, 0));
            paint.setColorFilter(mColorFilter);
            canvas.drawBitmap(mBitmap, mMatrix, paint);
        }

        Paint points = new Paint();
        points.setColor(Color.RED);
        Paint lines = new Paint();
        lines.setColor(Color.RED);
        lines.setStrokeWidth(LINE_STROKE_WIDTH);

        // Consecutive points are joined by lines; the closing edge back to the first point is
        // drawn only when there are exactly four.
        if(mPoints.size() >0 && mIsTouchable){
            for(int i = 0;i<mPoints.size();i++){
                canvas.drawCircle((float)mPoints.get(i).x,
                        (float)mPoints.get(i).y, POINT_CIRCLE_SIZE, points);

                if(i >= 1){
                    canvas.drawLine(
                            (float)mPoints.get(i).x,
                            (float)mPoints.get(i).y,
                            (float)mPoints.get(i-1).x,
                            (float)mPoints.get(i-1).y,
                            lines);
                }
            }

            if(mPoints.size() == 4){
                canvas.drawLine(
                        (float)mPoints.get(mPoints.size()-1).x,
                        (float)mPoints.get(mPoints.size()-1).y,
                        (float)mPoints.get(0).x,
                        (float)mPoints.get(0).y,
                        lines);
            }
        }

        mHolder.unlockCanvasAndPost(canvas);
    }

    /**
     * With more than two pointers the anchors are left unchanged.
     */
    private void updateTouchPos(MotionEvent event){
        switch (event.getPointerCount()) {
        case 1:
            mPreMovePoint = new Point(event.getX(),event.getY());
            mPreMoveSecondPoint = null;
            break;
        case 2:
            mPreMovePoint = new Point(event.getX(0),event.getY(0));
            mPreMoveSecondPoint = new Point(event.getX(1),event.getY(1));
            break;
        }
    }

    private void movePoints(double moveX,double moveY){
        for(int i=0;i < mPoints.size();i++){
            double afterX = mPoints.get(i).x+moveX;
            double afterY = mPoints.get(i).y+moveY;
            Point afterPoint = new Point(afterX, afterY);
            mPoints.set(i, afterPoint);
        }
    }

    /**
     * Moves each point away from the center by the factor: center (100,100), point (150,100) and
     * scale 2 give (200,100).
     */
    private void scalePoints(Point centerPoint,double scale){
        for(int i=0;i < mPoints.size();i++){
            mMatrix.getValues(mMatrixValues);
            double afterX = centerPoint.x + (mPoints.get(i).x - centerPoint.x)*scale;
            double afterY = centerPoint.y + (mPoints.get(i).y - centerPoint.y)*scale;
            Point afterPoint = new Point(afterX,afterY);
            mPoints.set(i,afterPoint);
        }
    }

    /**
     * Refits the preview to width×height while keeping the aspect ratio: a 1000×800 bitmap in
     * 500×500 gives min(0.5, 0.625) = 0.5, so the view is 500×400. The bitmap must be non-null.
     */
    public void updateScale(int width, int height){

        float preScale = mPreviewScale;
        float matrixScale = getScale();

        // Obtain new preview scale
        mPreviewScale = Math.min((float)width/mBitmap.getWidth(),
                (float)height/mBitmap.getHeight());

        // Update surface view size
        int w = (int)(mBitmap.getWidth()*mPreviewScale);
        int h = (int)(mBitmap.getHeight()*mPreviewScale);

        // Obtain new scaling ratio
        float scale = mPreviewScale * matrixScale / preScale;

        Point centerPoint = new Point(w/2, h/2);

        // Change each perspective point according to new ratio
        for(int i = 0;i<mPoints.size();i++){
            // Measures each point from the old view center, scales it by the new preview scale
            // over the old one, and places it around the new center.
            double afterX = centerPoint.x - ((getWidth()/2 - mPoints.get(i).x) * scale / matrixScale);
            double afterY = centerPoint.y - ((getHeight()/2 - mPoints.get(i).y) * scale / matrixScale);
            mPoints.set(i,new Point(afterX, afterY));
        }

        mMatrix = updateMatrix(mMatrix, preScale);

        if(mPrePerspectiveMatrix != null) {
            mPrePerspectiveMatrix = updateMatrix(mPrePerspectiveMatrix, preScale);
        }

        mMatrix.getValues(mMatrixValues);
        setLayoutParams(new LinearLayout.LayoutParams(w, h));

    }

    /**
     * Builds a fresh matrix that keeps only scale and translation, both multiplied by
     * mPreviewScale/preScale. Example: translate 20 and scale 0.25, going from a preview scale of
     * 0.25 to 0.5, gives scale 0.5 and left 40. A null matrix falls back to the getters.
     */
    private Matrix updateMatrix(Matrix matrix, float preScale) {

        float leftX;
        float topY;
        float matrixScale;

        // Obtain matrix value if matrix is set
        if(matrix != null) {
            matrix.getValues(mMatrixValues);
            leftX = mMatrixValues[Matrix.MTRANS_X];
            topY = mMatrixValues[Matrix.MTRANS_Y];
            matrixScale = mMatrixValues[Matrix.MSCALE_X];
        } else {
            leftX = getLeftX();
            topY = getTopY();
            matrixScale = getScale();
        }

        float scale = mPreviewScale * matrixScale / preScale;
        float left = leftX * scale / matrixScale;
        float top = topY * scale / matrixScale;

        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(left, top);

        return m;
    }

    @Override
    public void initMatrix() {
        if(mBitmap != null){
            Log.i(TAG, "init");
            // Unless this is right after a perspective transformation, map the
            // points back to the untranslated preview scale (origin at 0,0)
            if(mPoints.size() > 0 && mMode != MODE_AFTER_PERSPECTIVE) {
                if(mMatrix != null) {
                    Log.d(TAG, "out");
                    Point origin = new Point(0, 0);
                    mMatrix.getValues(mMatrixValues);
                    movePoints(-mMatrixValues[2], -mMatrixValues[5]);
                    scalePoints(origin, mPreviewScale / mMatrixValues[0]);
                }
            }

            // The preview scale and layout are recomputed only once the view has a size; otherwise
            // the old matrix stays.
            if(getWidth() != 0 && getHeight() != 0){
                mPreviewScale = (float)Math.min((double)mMaxSizeWidth/mBitmap.getWidth(),
                        (double)mMaxSizeHeight/mBitmap.getHeight());

                int w = (int)(mBitmap.getWidth()*mPreviewScale);
                int h = (int)(mBitmap.getHeight()*mPreviewScale);

                setLayoutParams(new LinearLayout.LayoutParams(w, h));

                mMatrix = new Matrix();
                mMatrix.setScale(mPreviewScale, mPreviewScale);
                mMatrix.postTranslate(0, 0);

                mMatrix.getValues(mMatrixValues);
            }

        }
    }

    /**
     * Meant to follow perspcetive, which stored the matrix. It drops the saved copy afterwards and
     * sets touchability at the same time.
     */
    public void matrixCancel(boolean setTouchable) {

        // Set matrix cancel mode
        mMode = MODE_PERSPECTIVE_CANCEL;

        // Restore perspective matrix to previous one
        mMatrix.set(mPrePerspectiveMatrix);
        mPrePerspectiveMatrix = null;

        mIsTouchable = setTouchable;
    }

    private boolean isInnerViewBitmap(){
        mMatrix.getValues(mMatrixValues);
        // True when the image starts past the right or bottom edge, or ends before the left or top
        // edge, using the current scale for its drawn size.
        return
                mMatrixValues[2] > getWidth() ||
                mMatrixValues[5] > getHeight() ||
                mMatrixValues[2] + mBitmap.getWidth()*mMatrixValues[0] < 0 ||
                mMatrixValues[5] + mBitmap.getHeight()*mMatrixValues[4] < 0
        ;
           }

    /**
     * Clamps the ratio so the resulting scale stays within 0.02 to 10: at scale 8 a ratio of 1.5
     * would give 12, so it becomes 1.25.
     */
    private double scaleFilter(double ratio){

        mMatrix.getValues(mMatrixValues);
        double nextScale = mMatrixValues[0]*ratio;

        if(nextScale > MAX_SCALE){
            ratio = MAX_SCALE / mMatrixValues[0];
        }else if(nextScale < MIN_SCALE){
            ratio = MIN_SCALE / mMatrixValues[0];
        }

        return ratio;
    }

    /**
     * Falls back to the preview scale, or to a zero offset in the two getters below, when no
     * matrix exists yet.
     */
    public float getScale(){
        float scale;
        if(mMatrix != null){
            mMatrix.getValues(mMatrixValues);
            scale = mMatrixValues[0];
        }else{
            scale = mPreviewScale;
        }
        return scale;
    }

    public float getLeftX(){
        float leftX;
        if(mMatrix != null){
            mMatrix.getValues(mMatrixValues);
            leftX = mMatrixValues[2];
        }else{
            leftX = 0;
        }
        return leftX;
    }

    public float getTopY(){
        float topY;
        if(mMatrix != null){
            mMatrix.getValues(mMatrixValues);
            topY = mMatrixValues[5];
        }else{
            topY = 0;
        }
        return topY;
    }

    /**
     * Returns new Point objects, so callers cannot move the displayed corners.
     */
    public ArrayList<Point> getPoints(){
        ArrayList<Point> cop = new ArrayList<Point>();
        for(int i =0;i<mPoints.size();i++){
            cop.add((new Point(
                    mPoints.get(i).x,mPoints.get(i).y)));
        }
        return cop;
    }

    public void setColorFilter(ColorMatrixColorFilter colorFilter) {
        mColorFilter = colorFilter;
    }

    /**
     * Takes effect at the next initMatrix.
     */
    public void setMaxSize(int maxWidth, int maxHeight) {
        mMaxSizeWidth = maxWidth;
        mMaxSizeHeight = maxHeight;
    }

    public void setIsRestart(boolean isRestart) {
        mIsRestart = isRestart;
    }

    /**
     * Unlike matrixCancel, this keeps the saved matrix and leaves mMode unchanged.
     */
    public void restorePerspective() {
        // Restore the matrix from before the perspective transformation
        mMatrix.set(mPrePerspectiveMatrix);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);

        if(mBitmap != null){
            // On restart the activity, which must be a PictureEditActivity, puts back the saved
            // state; otherwise the view is laid out fresh and the corners are reset.
            if(mIsRestart) {
                // Restore the surface view state on restart
                ((PictureEditActivity)mActivity).restoreSurfaceView();
                updateView();
            } else {
                initMatrix();
                updateView();
                resetPoints();
            }
        }

        // Cleared here so that only the first surface creation after a restart takes the restore
        // path.
        mIsRestart = false;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Keep bitmap until restart finished
        if(!mIsRestart && mBitmap != null) {
            // Recycled outside a restart; after this the bitmap can no longer be drawn, so a new
            // one is needed before updateView.
            mBitmap.recycle();
        }
    }
}
