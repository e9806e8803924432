/*
 * Accepts only names ending in ".tif", matched case-sensitively, so ".tiff" and ".TIF" fail; the
 * directory is ignored.
 */
package com.velnofen.mobileprint.scanner;

import java.io.File;
import java.io.FilenameFilter;

class TiffFileFilter implements FilenameFilter {
    private static final String FILTER_KEYWORD = ".tif";

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(FILTER_KEYWORD);
    }
}
