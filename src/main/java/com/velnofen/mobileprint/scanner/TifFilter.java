/*
 * Accepts a name only if it ends in lowercase ".tif"; ".TIF" and ".tiff" are rejected, and the
 * directory is ignored.
 */
package com.velnofen.mobileprint.scanner;

import java.io.File;
import java.io.FilenameFilter;

class TifFilter implements FilenameFilter{
	@Override
	public boolean accept(File _dir, String _fileName) {
		if(_fileName.endsWith(".tif")){
			return true;
		}else {
			return false;
		}
	}
}
