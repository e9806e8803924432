/*
 * Shows a page image that the user can pan and pinch-zoom, and reports gestures to listeners.
 * Touches reach onTouch, which sends down, pointer-down, move and up events to beginGesture,
 * startZoom, applyGesture and snapBackIfOutOfBounds, and then passes every event to a
 * GestureDetector for long press, double tap and fling. Each gesture copies currentMatrix into
 * savedMatrix when it starts, and each move rebuilds the matrix from that copy. setImageMatrix is
 * the only place that replaces currentMatrix and notifies the matrix listener. setPageLayout must
 * run before a finger lifts while editing is on, because the bounds check reads imageSize.
 */
package com.velnofen.mobileprint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PrintImageView extends ImageView implements View.OnTouchListener {

    private static final String TAG = "PrintImageView";

    /**
     * Position of the finger that started the current drag; every move is measured from here, not
     * from the previous event.
     */
    private final PointF lastTouch = new PointF();
    private final Matrix savedMatrix = new Matrix();
    /**
     * Matrix last passed to setImageMatrix; each gesture takes a snapshot of it into savedMatrix
     * when it begins.
     */
    private Matrix currentMatrix = new Matrix();
    /**
     * Scale-and-offset layout built by setPageLayout, shown again when the image leaves the view.
     */
    private Matrix fitMatrix = new Matrix();

    private Size imageSize;
    /**
     * One of NONE, DRAG or ZOOM, set on down, long press or a second finger and read by
     * applyGesture to pick pan, zoom or nothing.
     */
    private int touchMode = NONE;
    /**
     * Set by a long press or a second finger and cleared by a double tap; while it is true a
     * single finger drags the image and flings are ignored.
     */
    private boolean previewMode = false;
    private boolean canEdit = true;

    /**
     * Finger spacing when the zoom began; the current spacing divided by it gives the zoom ratio.
     */
    private float baseSpacing = 1f;
    private final GestureDetector gestureDetector;

    private FlingListener flingListener;
    private PreviewModeListener previewModeListener;
    private MatrixUpdateListener updateListener;

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    /**
     * 描画エリア
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // After the image is drawn, a stroke-only rectangle the size of the canvas outlines the
        // view, with its width taken from a dimension resource.
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.boader_width_new));
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
    }

    /**
     * Keeps the resulting X scale (matrix index 0) between 0.02 and 5 by reducing the ratio. At
     * scale 4 a ratio of 1.5 would give 6, so 5 / 4 = 1.25 is returned; a ratio that stays in
     * range comes back unchanged.
     */
    private float clampScale(Matrix matrix, float spacingRatio) {
        float[] current = new float[9];
        matrix.getValues(current);
        float currentScale = current[0];
        float requestedScale = currentScale * spacingRatio;
        float max = 5.0f;
        float min = 0.02f;
        if (requestedScale > max) {
            return max / currentScale;
        } else if (requestedScale < min) {
            return min / currentScale;
        }
        return spacingRatio;
    }

    /**
     * 表示モードが切り替わった事を通知する
     */
    private void notifyPreviewMode(int id) {
        // Only the callback is suppressed when editing is off; the callers have already changed
        // previewMode.
        if (canEdit && previewModeListener != null) {
            previewModeListener.onPreviewModeChanged(id);
        }
    }

    /**
     * 2つの指の距離を計算
     */
    private float spacing(MotionEvent event) {
        // Reading pointer index 1 throws when only one finger is down. The exception is caught and
        // 0 returned, which startZoom treats as too close to zoom.
        try {
            float x = event.getX(1) - event.getX(0);
            float y = event.getY(1) - event.getY(0);
            return (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 2つの指の中点を計算
     */
    private PointF midpoint(MotionEvent event) {
        // Stays null when the second pointer is missing, and applyGesture then skips that move.
        PointF point = null;
        try {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point = new PointF(x / 2, y / 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return point;
    }

    public PrintImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrintImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The view handles its own touches through onTouch.
        setOnTouchListener(this);
        GestureDetector.SimpleOnGestureListener simpleOnGestureListener =
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent ev) {
                        // A long press enters preview and restarts the gesture as a drag from the
                        // press point, so the same finger can pan at once.
                        if (!previewMode) {
                            previewMode = true;
                            notifyPreviewMode(2);
                        }
                        beginGesture(ev, DRAG);
                        super.onLongPress(ev);
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (previewMode) {
                            previewMode = false;
                            notifyPreviewMode(1);
                        }
                        return super.onDoubleTap(e);
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        // A fling pages only when a listener is set, preview is off and the
                        // horizontal speed is at least 100 px/s; positive velocity passes 2,
                        // negative passes 1.
                        if (flingListener == null || previewMode || (Math.abs(velocityX) < 100.0f)) {
                            return super.onFling(e1, e2, velocityX, velocityY);
                        }
                        int distance = velocityX > 0 ? 2 : 1;
                        flingListener.onFling(distance);
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }
                };
        gestureDetector = new GestureDetector(context, simpleOnGestureListener);
    }

    private void onActionDown(MotionEvent event) {
        // Outside preview a single finger only sets NONE, so moves don't pan until a long press.
        beginGesture(event, previewMode ? DRAG : NONE);
    }

    private void onActionPointerDown(MotionEvent event) {
        startZoom(event);
    }

    private void onActionMove(MotionEvent event) {
        applyGesture(event);
    }

    private void beginGesture(MotionEvent event, int mode) {
        touchMode = mode;
        lastTouch.set(event.getX(), event.getY());
        // Copying the values rather than the reference keeps the snapshot fixed while
        // currentMatrix is replaced during the gesture.
        savedMatrix.set(currentMatrix);
    }

    private void applyGesture(MotionEvent event) {
        // Every move starts again from the snapshot, so translations and scales are relative to
        // the gesture start and don't build up.
        Matrix matrix = new Matrix(savedMatrix);
        switch (touchMode) {
            case DRAG:
                matrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
                break;
            case ZOOM:
                // 2つの指の距離
                float newSpacing = spacing(event);
                // 2つの指の中間の点
                PointF mp = midpoint(event);
                // 2つの指の距離が狭いか中間の点がnullなら何もしない
                if (newSpacing <= 30f || mp == null) {
                    return;
                }
                // Example: fingers 100 px apart at the start and 150 px now give a ratio of 1.5,
                // applied around the current midpoint.
                float spacingRatio = newSpacing / baseSpacing;
                float scale = clampScale(matrix, spacingRatio);
                matrix.postScale(scale, scale, mp.x, mp.y);
                break;
            default:
                return;
        }

        setImageMatrix(matrix);
    }

    private void startZoom(MotionEvent event) {
        if (!previewMode) {
            previewMode = true;
            notifyPreviewMode(2);
        }
        // With fewer than two pointers the spacing is 0, so ZOOM is not entered; the 30 px floor
        // matches the one in applyGesture.
        baseSpacing = spacing(event);
        if (baseSpacing > 30f) {
            Log.d(TAG, "mode=ZOOM");
            savedMatrix.set(currentMatrix);
            touchMode = ZOOM;
        }
    }

    public void setPageLayout(Matrix matrix, Size imageSize, float scaleFit, PointF pos) {
        this.imageSize = imageSize;
        // The fit matrix scales first and then translates, so scaleFit 0.5 and pos (10, 20) put
        // image pixel (100, 100) at (60, 70). A null matrix shows this fit layout; otherwise the
        // given matrix is shown and the fit one is kept for snapping back.
        fitMatrix = new Matrix();
        fitMatrix.setScale(scaleFit, scaleFit);
        fitMatrix.postTranslate(pos.x, pos.y);
        setImageMatrix(matrix == null ? fitMatrix : matrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (canEdit) {
            // The action is masked, so a pointer-down of any index maps to ACTION_POINTER_DOWN;
            // actions not in the map run nothing.
            Map<Integer, Runnable> actionMap = new HashMap<>();
            actionMap.put(MotionEvent.ACTION_DOWN, () -> onActionDown(event));
            actionMap.put(MotionEvent.ACTION_UP, () -> snapBackIfOutOfBounds());
            actionMap.put(MotionEvent.ACTION_POINTER_DOWN, () -> onActionPointerDown(event));
            actionMap.put(MotionEvent.ACTION_MOVE, () -> onActionMove(event));
            Optional.ofNullable(actionMap.getOrDefault(event.getAction()&MotionEvent.ACTION_MASK, null))
                    .ifPresent(Runnable::run);
        }
        // The detector sees every event even when editing is off, so long press, double tap and
        // fling handling still run.
        return gestureDetector.onTouchEvent(event);
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        // The listener gets the new matrix before currentMatrix is updated, and the reference
        // itself is stored.
        super.setImageMatrix(matrix);
        if (updateListener != null) {
            updateListener.onMatrixChanged(matrix);
        }
        currentMatrix = matrix;
    }

    public void setOnChangePreviewModeListener(PreviewModeListener listener) {
        this.previewModeListener = listener;
    }

    public void setOnFlingListener(FlingListener listener) {
        this.flingListener = listener;
    }

    public void setOnUpdateMatrixListener(MatrixUpdateListener listener) {
        this.updateListener = listener;
    }

    protected void snapBackIfOutOfBounds() {
        Log.d(TAG, "mode=NONE");

        float[] matrix = new float[9];
        currentMatrix.getValues(matrix);
        // Indices 0, 2 and 5 are the X scale and the X and Y translation; the scaled size plus the
        // offset place the image in the view.
        float scale = matrix[0];
        float posX = matrix[2];
        float posY = matrix[5];
        float imageW = imageSize.getWidth() * scale;
        float imageH = imageSize.getHeight() * scale;
        // 上下左右ぎりぎりのとこまで超えようとしたら戻す
        List<Boolean> isOutOfBounds = Arrays.asList(posX <= -imageW, posY <= -imageH, posX > getWidth(), posY > getHeight());
        // Example: a 1000 px wide image at scale 0.5 is 500 px wide, so a posX of -500 or less
        // means it is wholly past the left edge and the fit layout returns. touchMode is cleared
        // only when no reset happens.
        if (isOutOfBounds.contains(true)) {
            setImageMatrix(fitMatrix);
        } else {
            touchMode = NONE;
        }
    }

    public interface FlingListener {
        void onFling(int distance);
    }

    public interface PreviewModeListener {
        void onPreviewModeChanged(int id);
    }

    public interface MatrixUpdateListener {
        void onMatrixChanged(Matrix matrix);
    }
}
