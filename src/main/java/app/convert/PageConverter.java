/*
 * Contract for turning one source file into page images: a caller sets an ImageWriter and
 * ConvertOptions, optionally a progress listener, then calls convert, which returns the written
 * pages. getFormat tells which progress style suits the converter, and getInputType names the kind
 * of document the pages become.
 */
package app.convert;

import app.print2.DocumentType;

import app.print3.Orientation;

import app.print.PageLayout;

import app.printui.ProgressDialogFragment;

import java.util.ArrayList;

public interface PageConverter {

    public interface ProgressListener {
        void onProgress(int page, int pageCount);
    }

    /**
     * Immutable settings for one conversion: the source file, the page orientation, and the
     * height-to-width scale the converters use to size pages.
     */
    public static class ConvertOptions {
        private final PageLayout file;
        private final Orientation orientation;
        private final float scale;

        public ConvertOptions(float scale, Orientation orientation, PageLayout file) {
            this.scale = scale;
            this.orientation = orientation;
            this.file = file;
        }

        public Orientation getOrientation() {
            return this.orientation;
        }

        public PageLayout getFile() {
            return this.file;
        }

        public float getScale() {
            return this.scale;
        }
    }

    ProgressDialogFragment.ProgressStyle getFormat();

    DocumentType getInputType();

    ArrayList<PageLayout> convert();

    void setImageWriter(ImageWriter imageWriter);

    void setOptions(ConvertOptions convertOptions);

    void setProgressListener(ProgressListener progressListener);
}
