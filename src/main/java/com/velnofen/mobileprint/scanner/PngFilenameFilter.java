/*
 * Accepts any file whose name ends with the case-sensitive suffix .png, ignoring the directory
 * argument.
 */
package com.velnofen.mobileprint.scanner;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filters based on <code>.png</code> extension.
 *
 */
class PngFilenameFilter implements FilenameFilter {
	@Override
	public boolean accept(final File dir, final String name) {
		return name.endsWith(".png");
	}
}
