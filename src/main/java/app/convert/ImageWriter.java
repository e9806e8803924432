/*
 * Creates page-image files in the app cache directory and writes bitmaps to them as JPEG at
 * quality 100.
 */
package app.convert;

import android.graphics.Bitmap;

import com.velnofen.mobileprint.model.MyApplication;

import app.print.PageLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.UUID;

public class ImageWriter {
    private static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    /**
     * Each call makes a new random file name, so repeated calls get distinct paths; the file
     * itself is created only when writeBitmap runs.
     */
    public PageLayout newPageFile(int pageNumber) {
        return new PageLayout(new File(MyApplication.getCacheDirectory(), UUID.randomUUID().toString() + ".jpg").getPath(), pageNumber);
    }

    protected FileOutputStream openOutput(String path) throws FileNotFoundException {
        return new FileOutputStream(path);
    }

    /**
     * Any failure, including one from opening the file, is printed and turned into false; the
     * stream is closed either way.
     */
    public boolean writeBitmap(String path, Bitmap bitmap) {
        try {
            try (FileOutputStream out = openOutput(path)) {
                bitmap.compress(compressFormat, 100, out);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
