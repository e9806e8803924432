/*
 * Accepts only names ending in ".jpg", matched case-sensitively, so ".JPG" fails; the directory is
 * ignored.
 */
package com.velnofen.mobileprint.scanner;

import java.io.File;
import java.io.FilenameFilter;

class JpegFileFilter implements FilenameFilter {
    private static final String FILTER_KEYWORD = ".jpg";

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(FILTER_KEYWORD);
    }
}
