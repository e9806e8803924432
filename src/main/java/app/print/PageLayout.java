/*
 * Holds the placement of one named page: a portrait Matrix and a landscape Matrix that scale and
 * centre page content inside a container, the image size last fitted, and a fitted flag. fitMatrix
 * rebuilds one of the two matrices. The getters return null while a matrix is still the identity.
 * The Parcelable methods write and read the fields in one fixed order.
 */
package app.print;

import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;
import android.util.SizeF;

import app.print3.Orientation;

public class PageLayout implements Parcelable, Cloneable {
    public static final Parcelable.Creator<PageLayout> CREATOR = new Parcelable.Creator<PageLayout>() {
        public PageLayout createFromParcel(Parcel parcel) {
            return new PageLayout(parcel);
        }

        public PageLayout[] newArray(int size) {
            return new PageLayout[size];
        }

    };

    private final String name;
    private final int pageNumber;
    private float imageWidth;
    private float imageHeight;
    private boolean fitted;
    private Matrix portraitMatrix;
    private Matrix landscapeMatrix;

    public PageLayout(String name) {
        this(name, 1);
    }

    /**
     * Reads in the same order writeToParcel writes: name, page number, width, height, then nine
     * portrait and nine landscape matrix values. fitted is not carried across and starts as false.
     */
    public PageLayout(Parcel parcel) {
        this.fitted = false;

        this.name = parcel.readString();
        this.pageNumber = parcel.readInt();

        this.imageWidth = parcel.readFloat();

        this.imageHeight = parcel.readFloat();
        float[] values = new float[9];

        this.portraitMatrix = new Matrix();
        parcel.readFloatArray(values);
        this.portraitMatrix.setValues(values);
        float[] landscapeValues = new float[9];

        this.landscapeMatrix = new Matrix();
        parcel.readFloatArray(landscapeValues);
        this.landscapeMatrix.setValues(landscapeValues);
    }

    public PageLayout(String name, int page) {
        this.fitted = false;

        this.name = name;
        this.pageNumber = page;

        this.portraitMatrix = new Matrix();
        this.landscapeMatrix = new Matrix();
    }

    public String getName() {
        return this.name;
    }

    public Matrix getPortraitMatrix() {
        return hasTransform(this.portraitMatrix) ? this.portraitMatrix : null;
    }

    /**
     * fitted is set when the scaled page width is shorter than the page height (portrait), or the
     * scaled height is shorter than the width (landscape). The XOR then uses the width ratio only
     * when exactly one of fitted and portrait is true. Example: portrait, container 1000x800, page
     * 500x1000, scale 1. Since 500<1000, fitted is true, so the XOR is false and finalScale is
     * 800/1000=0.8. Then x=(1000-400)/2=300 and y=0.
     */
    public void fitMatrix(boolean portrait, float width, float height, int pageWidth, int pageHeight, float scale) {
        boolean scaled;
        if (portrait) {
            this.portraitMatrix = new Matrix();

            scaled = ((float) pageWidth * scale < (float) pageHeight);
        } else {
            this.landscapeMatrix = new Matrix();

            scaled = ((float) pageHeight * scale < (float) pageWidth);
        }
        this.fitted = scaled;
        // Scale to fit one side and centre the content inside the available area
        float finalScale = this.fitted ^ portrait ? (width / pageWidth) : (height / pageHeight);
        float x = (width - (pageWidth * finalScale)) / 2.0F, y = (height - (pageHeight * finalScale)) / 2.0F;
        (portrait ? this.portraitMatrix : this.landscapeMatrix).setScale(finalScale, finalScale);
        (portrait ? this.portraitMatrix : this.landscapeMatrix).postTranslate(x, y);
        setImageSize(pageWidth, pageHeight);
    }

    public void fitToSizes(boolean portrait, SizeF containerSize, Size pageSize, float scale) {
        fitMatrix(portrait, containerSize.getWidth(), containerSize
                .getHeight(), pageSize.getWidth(), pageSize
                .getHeight(), scale);
    }

    // True when the matrix scales or translates, i.e. it is not the untouched identity
    protected boolean hasTransform(Matrix mx) {
        // Only the x scale and the two translation entries are checked. A matrix from fitMatrix
        // with finalScale 1 and zero offsets therefore reads as untransformed, and its getter
        // returns null.
        float[] values = new float[9];
        mx.getValues(values);
        return (values[0] != 1.0D || values[2] != 0.0D || values[5] != 0.0D);
    }

    public boolean isFitted() {
        return this.fitted;
    }

    public void setImageSize(float x, float y) {
        this.imageWidth = x;
        this.imageHeight = y;
    }

    /**
     * Matrix.set copies the values of mx, so later changes to mx do not affect this layout.
     */
    public void setMatrix(boolean portrait, Matrix mx) {
        (portrait ? this.portraitMatrix : this.landscapeMatrix).set(mx);
    }

    /**
     * Both matrices are reset in place, so both getters return null afterwards. fitted and the
     * name are left unchanged.
     */
    public void reset() {
        this.portraitMatrix.reset();
        this.landscapeMatrix.reset();
        this.imageWidth = 0.0F;
        this.imageHeight = 0.0F;
    }

    /**
     * super.clone is shallow. The copy shares both Matrix objects with this layout until fitMatrix
     * replaces one of them. setMatrix and reset act on the shared instance. Because Cloneable is
     * implemented, the catch never runs and the copy is not null.
     */
    public PageLayout clone() {
        PageLayout copy = null;
        try {
            copy = (PageLayout) super.clone();
        } catch (CloneNotSupportedException cnse) {
            cnse.printStackTrace();
        }
        return copy;
    }

    public float getImageHeight() {
        return this.imageHeight;
    }

    public int describeContents() {
        return 0;
    }

    public float getImageWidth() {
        return this.imageWidth;
    }

    public int getPageNumber() {
        return this.pageNumber;
    }

    public Matrix getLandscapeMatrix() {
        return hasTransform(this.landscapeMatrix) ? this.landscapeMatrix : null;
    }

    public void writeToParcel(Parcel out, int flag) {
        out.writeString(this.name);
        out.writeInt(this.pageNumber);

        out.writeFloat(this.imageWidth);
        out.writeFloat(this.imageHeight);

        float[] values = new float[9];
        this.portraitMatrix.getValues(values);
        out.writeFloatArray(values);

        float[] landscapeValues = new float[9];
        this.landscapeMatrix.getValues(landscapeValues);
        out.writeFloatArray(landscapeValues);
    }

    /**
     * Returns null for any other orientation value, and when the chosen matrix is still the
     * identity.
     */
    public Matrix getMatrix(Orientation orientation) {
        Matrix matrix = null;
        if (orientation == Orientation.PORTRAIT)
            matrix = getPortraitMatrix();
        else if (orientation == Orientation.LANDSCAPE)
            matrix = getLandscapeMatrix();
        return matrix;
    }

}
