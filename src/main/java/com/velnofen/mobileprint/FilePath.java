package com.velnofen.mobileprint;

import android.content.Context;
import android.os.Environment;

import com.velnofen.mobileprint.model.MyApplication;

import java.io.File;

/**
 * All file path are unified.
 *
 */
public class FilePath {
	/**
	 * External directory
	 */
	public static final String PATH_DIRECTORY_SD = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Root directory of this app
	 */
	public static final String PATH_DIRECTORY_PACKAGE = PATH_DIRECTORY_SD + "/com.velnofen.mobileprint/";
	/**
	 * Printer directory
	 */
	public static final String PATH_DIRECTORY_PRINTER = PATH_DIRECTORY_SD + "/Printer/";
	/**
	 * Temp cache directory
	 */
	public static final String PATH_DIRECTORY_TMP = MyApplication.getCacheDirectory().getAbsolutePath() + "/";

	/**
	 * Convert to JPEG file
	 */
	public static final String PATH_TEMPORARY_FILE_TO_JPG = PATH_DIRECTORY_TMP + "tmptojpg.jpg";
	
	/**
	 * Convert to PCL file
	 */
	public static final String PATH_TEMPORARY_FILE_PCL = PATH_DIRECTORY_TMP + "test.pcl";
	
	/**
	 * Temporary PJL file
	 */
	public static final String PATH_TEMPORARY_FILE_PJL = PATH_DIRECTORY_TMP + "test.pjl";
	
	/**
	 * Convert to PDF file
	 */
	public static final String PATH_TEMPORARY_FILE_PDF = PATH_DIRECTORY_TMP + "test.pdf";

	/**
	 * File name for N-up
	 */
	private static final String PATH_TEMPORARY_FILE_PREFIX_NUP = PATH_DIRECTORY_TMP + "tmpNup";

	/**
	 * File name for Add text
	 */
	private static final String PATH_TEMPORARY_FILE_PREFIX_TEXT = PATH_DIRECTORY_TMP + "tmptext";

	/**
	 * File name for Rotate to 90 degree
	 */
	private static final String PATH_TEMPORARY_FILE_PREFIX_ROTATE = PATH_DIRECTORY_TMP + "tmpRotate";

	/**
	 * File name for N-up rotate to 90 degree
	 */
	private static final String PATH_TEMPORARY_FILE_PREFIX_NUP_ROTATE = PATH_TEMPORARY_FILE_PREFIX_ROTATE + "Nup";
	
	/**
	 * File name for Adjust picture
	 */
	private static final String PATH_TEMPORARY_FILE_PREFIX_ADJUST_PICTURE = PATH_DIRECTORY_TMP + "tmppicture";

	/**
	 * Get file path of N-up
	 */
	public static String getFilePathOfNup(int index) {
		// Index 2 gives "<tmp>/tmpNup2page.jpg".
		return PATH_TEMPORARY_FILE_PREFIX_NUP + index + "page.jpg";
	}

	/**
	 * Get file path of the original web capture
	 */
	public static String getFilePathOfOriginalWeb(Context context) {
		// Uses context.getCacheDir() rather than PATH_DIRECTORY_TMP. getCacheDir has no trailing
		// slash, so "/" is added here.
		return context.getCacheDir() + "/tmpwebcapture.jpg";
	}

	/**
	 * Get file path of the web capture
	 */
	public static String getFilePathOfWeb(int index, Context context) {
		// Index 3 gives "<cache>/tmpwebcapture3.jpg". The name never collides with the unindexed
		// original capture.
		return context.getCacheDir() + "/tmpwebcapture" + index + ".jpg";
	}

	/**
	 * Get file path of Add text
	 */
	public static String getFilePathOfText(int index) {
		return PATH_TEMPORARY_FILE_PREFIX_TEXT + index + ".jpg";
	}

	/**
	 * Get file path of Rotate
	 */
	public static String getFilePathOfRotate(int index) {
		return PATH_TEMPORARY_FILE_PREFIX_ROTATE + index + ".jpg";
	}
	
	/**
	 * Get file path of N-up rotate
	 */
	public static String getFilePathOfNupRotate(int index) {
		// The prefix extends the rotate prefix, so index 1 gives "tmpRotateNup1.jpg", distinct
		// from "tmpRotate1.jpg".
		return PATH_TEMPORARY_FILE_PREFIX_NUP_ROTATE + index + ".jpg";
	}

	/**
	 * Get file path for multiple files
	 */
	public static String getFilePathOfMultipleFiles(int index) {
		// The underscore and index keep these names apart from the single download copy
		// "tmpimage_cache.<ext>".
		return FilePath.PATH_DIRECTORY_TMP + "tmpimage_cache_" + index + ".jpg";
	}
	
	/**
	 * Get file path of Adjust picture
	 */
	public static String getFilePathOfAdjustPicture(int index) {
		// Adjusted pictures are PNG, unlike the other JPEG temp files.
		return PATH_TEMPORARY_FILE_PREFIX_ADJUST_PICTURE + index + ".png";
	}

	/**
	 * Get file path for Camera
	 */
	public static String getFilePathOfCamera(int index, Context context) {
		return context.getCacheDir() + "/camera" + index + ".jpg";
	}

    /**
     * Generates new file object in this package's cache directory
     *
     * @param fileName Name of the file that should be created
     * @return new File object in cache directory
     */
	public static File createCache(String fileName) {
        // Builds only the File object; nothing is created on disk.
        return new File(PATH_DIRECTORY_TMP, fileName);
    }
}
