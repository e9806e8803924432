/*
 * Accepts only names ending in ".png", matched case-sensitively, so ".PNG" fails; the directory is
 * ignored.
 */
package com.velnofen.mobileprint.scanner;

import java.io.File;
import java.io.FilenameFilter;

class PngFileFilter implements FilenameFilter {
    private static final String FILTER_KEYWORD = ".png";

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(FILTER_KEYWORD);
    }
}
