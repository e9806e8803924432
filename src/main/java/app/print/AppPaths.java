/*
 * Builds fixed file locations once, when the class loads: folders under external storage,
 * temporary file paths under the application cache directory, and helpers that name per-page,
 * per-camera and web-capture image files.
 */
package app.print;

import android.content.Context;
import android.os.Environment;

import com.velnofen.mobileprint.model.MyApplication;

import java.io.File;

public class AppPaths {
    public static final String storageRoot = Environment.getExternalStorageDirectory().getPath();
    public static final String appDir = storageRoot + "/com.velnofen.mobileprint/";
    public static final String printerDir = storageRoot + "/Printer/";

    /**
     * This runs during class initialisation, so getCacheDirectory is called the first time any
     * member of this class is used. Every cache path below builds on this string, which ends in a
     * slash.
     */
    public static final String cacheDir = MyApplication.getCacheDirectory().getAbsolutePath() + "/";

    public static final String tempJpgPath = cacheDir + "tmptojpg.jpg";

    public static final String testPclPath = cacheDir + "test.pcl";

    public static final String testPjlPath = cacheDir + "test.pjl";

    public static final String testPdfPath = cacheDir + "test.pdf";

    private static final String tmpNupPath = cacheDir + "tmpNup";

    private static final String tmpTextPath = cacheDir + "tmptext";

    private static final String tmpPicturePath = cacheDir + "tmppicture";

    public static File cacheFile(String fileName) {
        File cache = new File(cacheDir, fileName);

        return cache;
    }

    public static String cameraImagePath(int id, Context context) {
        // This uses the caller's Context cache folder rather than cacheDir. For example, id 2
        // gives ".../camera2.jpg".
        String path = context.getCacheDir() + "/" + "camera" + id + ".jpg";

        return path;
    }

    public static String cacheImagePath(int page) {
        // Page 3 yields cacheDir + "tmpimage_cache_3.jpg". The same page number always gives the
        // same path.
        String path = cacheDir + "tmpimage_cache_" + page + ".jpg";

        return path;
    }

    public static String webCapturePath(Context context) {
        String path = context.getCacheDir() + "/" + "tmpwebcapture.jpg";

        return path;
    }
}
