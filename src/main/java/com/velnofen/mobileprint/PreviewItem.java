/*
 * Holds one preview page: its file path and id, the bitmap size, and two transform matrices, one
 * for vertical display and one for horizontal. init fits a bitmap into a view of a given width and
 * height by building a scale-then-translate matrix. It also records in isVerticalNeck whether the
 * height or the width limited that fit. The matrix getters return null until init or setMatrix has
 * configured the matrix. Parceling carries the path, id, size, scale and both matrices as nine
 * floats each.
 */
package com.velnofen.mobileprint;

import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

public class PreviewItem implements Parcelable, Cloneable {
    /**
     * Value to pass as fileId when the item has no known file id.
     */
    public static final int FILE_ID_UN_KNOWN = -1;

    private float mBitmapWidth;
    private float mBitmapHeight;
    private Matrix mVerticalMatrix;
    private Matrix mHorizontalMatrix;
    private int mBitmapScale = 1;
    private boolean isVerticalNeck = false;
    private final String mPath;
    private final int fileId;

    public PreviewItem(Parcel in) {
        mPath = in.readString();
        fileId = in.readInt();
        mBitmapWidth = in.readFloat();
        mBitmapHeight = in.readFloat();
        mBitmapScale = in.readInt();
        mVerticalMatrix = new Matrix();
        float[] verticalMatrixValue = new float[9];
        in.readFloatArray(verticalMatrixValue);
        mVerticalMatrix.setValues(verticalMatrixValue);
        mHorizontalMatrix = new Matrix();
        float[] horizontalMatrixValue = new float[9];
        in.readFloatArray(horizontalMatrixValue);
        mHorizontalMatrix.setValues(horizontalMatrixValue);
    }

    public PreviewItem(String path, int fileId) {
        mPath = path;
        this.fileId = fileId;
        mVerticalMatrix = new Matrix();
        mHorizontalMatrix = new Matrix();
    }

    @Override
    public PreviewItem clone() {
        PreviewItem clone = null;
        try {
            // Object.clone copies fields shallowly, so the clone shares both Matrix objects with
            // the original, and setMatrix or clearMatrix on one changes the other. init assigns a
            // new matrix to the field it touches, which separates that one matrix. Because the
            // class implements Cloneable, the catch branch is not reached.
            clone = (PreviewItem) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    public void setBitmapSize(float width, float height, int scale) {
        mBitmapWidth = width;
        mBitmapHeight = height;
        mBitmapScale = scale;
    }

    public float getBitmapWidth() {
        return mBitmapWidth;
    }

    public float getBitmapHeight() {
        return mBitmapHeight;
    }

    public Matrix getVerticalMatrix() {
        if (isConfiguredMatrix(mVerticalMatrix)) {
            return mVerticalMatrix;
        }
        return null;
    }

    public Matrix getHorizontalMatrix() {
        if (isConfiguredMatrix(mHorizontalMatrix)) {
            return mHorizontalMatrix;
        }
        return null;
    }

    /**
     * A matrix counts as unset when scaleX is 1 and both translations are 0, as after new Matrix()
     * or reset(). scaleY, skew and perspective are not checked, so a matrix that differs only in
     * those also counts as unset and the getters return null.
     */
    private boolean isConfiguredMatrix(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        float translationX = values[Matrix.MTRANS_X];
        float translationY = values[Matrix.MTRANS_Y];
        return !(scaleX == 1 && translationX == 0 && translationY == 0);
    }

    private void setPostScale(boolean verticalMode, float scale) {
        if (verticalMode) {
            mVerticalMatrix.postScale(scale, scale);
        } else {
            mHorizontalMatrix.postScale(scale, scale);
        }
    }

    private void setPostTranslate(boolean verticalMode, float dx, float dy) {
        if (verticalMode) {
            mVerticalMatrix.postTranslate(dx, dy);
        } else {
            mHorizontalMatrix.postTranslate(dx, dy);
        }
    }

    public void setMatrix(boolean verticalMode, Matrix matrix) {
        if (verticalMode) {
            mVerticalMatrix.set(matrix);
        } else {
            mHorizontalMatrix.set(matrix);
        }
    }

    /**
     * Starting from a fresh matrix keeps repeated calls from compounding. Vertical example: view
     * 1000 × 1414, ratio 1.414, bitmap 2000 × 2000. Since 2000 × 1.414 = 2828 ≥ 2000, the fit is
     * by width with scale 0.5, dx = 0 and dy = (1414 − 1000) / 2 = 207.
     */
    public void init(boolean vertical, float width, float height, int scale, int bitmapWidth, int bitmapHeight, float ratio) {
        if (vertical) {
            mVerticalMatrix = new Matrix();
            float bitmap_height = bitmapHeight;
            float bitmap_width = bitmapWidth;

            float initScale;
            float dx, dy;
            if (bitmap_width * ratio >= bitmap_height) {
                isVerticalNeck = false;
                initScale = width / bitmap_width;
            } else {
                isVerticalNeck = true;
                initScale = height / bitmap_height;
            }

            dx = (width - bitmap_width * initScale) / 2;
            dy = (height - bitmap_height * initScale) / 2;

            setPostScale(true, initScale);
            setPostTranslate(true, dx, dy);
        } else {
            mHorizontalMatrix = new Matrix();
            // bitmap is rotated, so width and height are swapped
            float bitmap_height = bitmapWidth;
            float bitmap_width = bitmapHeight;
            float initScale;
            float dx, dy;

            // The test uses the swapped sides. A rotated bitmap that is wide enough for the ratio
            // is scaled to the view height; otherwise it is scaled to the view width. dx and dy
            // then centre the scaled image in the view.
            if (bitmap_width * ratio >= bitmap_height) {
                isVerticalNeck = false;
                initScale = height / bitmap_width;
            } else {
                isVerticalNeck = true;
                initScale = width / bitmap_height;
            }

            dx = (width - bitmap_height * initScale) / 2;
            dy = (height - bitmap_width * initScale) / 2;

            setPostScale(false, initScale);
            setPostTranslate(false, dx, dy);
        }
        // Records the unswapped bitmap size in both branches, together with the caller's scale.
        setBitmapSize(bitmapWidth, bitmapHeight, scale);
    }

    public String getPath() {
        return mPath;
    }

    public int getFileId() {
        return fileId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the Parcel constructor, including the nine-element arrays
        // it reads back. isVerticalNeck is not written, so a rebuilt item reports false until init
        // runs again.
        dest.writeString(mPath);
        dest.writeInt(fileId);
        dest.writeFloat(mBitmapWidth);
        dest.writeFloat(mBitmapHeight);
        dest.writeInt(mBitmapScale);
        float[] verticalMatrix = new float[9];
        mVerticalMatrix.getValues(verticalMatrix);
        dest.writeFloatArray(verticalMatrix);

        float[] horizontalMatrix = new float[9];
        mHorizontalMatrix.getValues(horizontalMatrix);
        dest.writeFloatArray(horizontalMatrix);
    }

    public static final Creator<PreviewItem> CREATOR = new Creator<PreviewItem>() {
        @Override
        public PreviewItem createFromParcel(Parcel in) {
            return new PreviewItem(in);
        }

        @Override
        public PreviewItem[] newArray(int size) {
            return new PreviewItem[size];
        }
    };

    /**
     * After reset both matrices are identity, so getVerticalMatrix and getHorizontalMatrix return
     * null until init or setMatrix runs again.
     */
    public void clearMatrix() {
        mVerticalMatrix.reset();
        mHorizontalMatrix.reset();
        mBitmapWidth = 0;
        mBitmapHeight = 0;
        mBitmapScale = 1;
    }

    public boolean isVerticalNeck() {
        return isVerticalNeck;
    }
}
