/*
 * Cuts one tall image into page-sized slices and writes each as a page file. convert decodes the
 * source, derives the page height from the image width, orientation and scale, cuts full pages
 * from the top while more than one page's worth remains, and pads the last slice onto a white page
 * of full height. A decode failure or any failed write gives an empty list.
 */
package app.convert;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import app.print2.DocumentType;

import app.print3.Orientation;

import app.print.PageLayout;

import app.printui.ProgressDialogFragment;

import java.util.ArrayList;

public class WebSplitConverter implements PageConverter {
    private ConvertOptions options;
    private ImageWriter writer;

    @Override
    public ProgressDialogFragment.ProgressStyle getFormat() {
        return ProgressDialogFragment.ProgressStyle.CIRCLE;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
    }

    @Override
    public void setImageWriter(ImageWriter imageWriter) {
        this.writer = imageWriter;
    }

    @Override
    public ArrayList<PageLayout> convert() {
        Bitmap image = decodeBitmap(this.options.getFile().getName());
        if (image == null) {
            return new ArrayList<>();
        }
        ArrayList<PageLayout> pages = new ArrayList<>();
        int width = image.getWidth();
        boolean portrait = this.options.getOrientation() == Orientation.PORTRAIT;
        float scale = this.options.getScale();
        // Portrait pages are scale times taller than wide, landscape pages scale times shorter.
        // Example: width 1000 and scale 1.414 give 1414 in portrait and 707 in landscape.
        int pageHeight = portrait ? (int) (((float) width) * scale) : (int) (((float) width) / scale);
        int height = image.getHeight();
        // Cut full-height pages from the top while more than one page remains
        while (height > pageHeight) {
            PageLayout pageFile = this.writer.newPageFile(1);
            pages.add(pageFile);
            int imageHeight = image.getHeight();
            // height counts the rows still to cut, so imageHeight - height is the top of the next
            // slice. Example: a 3000-row image with pageHeight 1414 is cut at rows 0 and 1414,
            // leaving 172.
            Bitmap slice = Bitmap.createBitmap(image, 0, imageHeight - height, width, pageHeight);
            height -= pageHeight;
            if (!this.writer.writeBitmap(pageFile.getName(), slice)) {
                return new ArrayList<>();
            }
        }
        // The remainder, 172 rows in the example, is drawn at the top of a white page; when the
        // image height is an exact multiple of pageHeight, the last full page also arrives here,
        // because the loop stops at equality.
        if (height != 0) {
            PageLayout pageFile = this.writer.newPageFile(1);
            pages.add(pageFile);
            Bitmap pageBitmap = Bitmap.createBitmap(width, pageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(pageBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(Bitmap.createBitmap(image, 0, image.getHeight() - height, width, height), 0.0f, 0.0f, null);
            if (!this.writer.writeBitmap(pageFile.getName(), pageBitmap)) {
                return new ArrayList<>();
            }
        }
        return pages;
    }

    @Override
    public void setOptions(ConvertOptions convertOptions) {
        this.options = convertOptions;
    }

    @Override
    public DocumentType getInputType() {
        return DocumentType.SPLIT_WEB;
    }

    protected Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path, null);
    }
}
