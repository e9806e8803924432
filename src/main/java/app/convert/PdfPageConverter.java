/*
 * Renders each page of a PDF to a bitmap with Android's PdfRenderer and writes it as a JPEG page
 * file through the ImageWriter. convert walks the pages in order, reporting progress before each
 * one and checking the thread's interrupt flag, so a cancelled ConvertTask stops between pages.
 * Options must be set before convert, because the source path is read from them first, outside the
 * try block; any failure inside the try, including a cancel, returns an empty list.
 */
package app.convert;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import app.print2.DocumentType;

import app.print.PageLayout;

import app.printui.ProgressDialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class PdfPageConverter implements PageConverter {
    /**
     * Output resolution in dots per inch; the no-argument constructor uses 72, which maps one PDF
     * point to one pixel.
     */
    private final int dpi;
    private ConvertOptions options;
    private ProgressListener progressListener;
    private ImageWriter writer;

    @Override
    public ProgressDialogFragment.ProgressStyle getFormat() {
        return ProgressDialogFragment.ProgressStyle.BAR;
    }

    public PdfPageConverter(int dpi) {
        this.dpi = dpi;
    }

    public PdfPageConverter() {
        this(72);
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void setImageWriter(ImageWriter imageWriter) {
        this.writer = imageWriter;
    }

    @Override
    public ArrayList<PageLayout> convert() {
        File file = new File(this.options.getFile().getName());
        ArrayList<PageLayout> list = new ArrayList<>();
        // Both resources are closed, in reverse order, when the loop ends or throws.
        try (ParcelFileDescriptor descriptor = openDescriptor(file);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // Polls the thread interrupt set by ConvertTask.onCancelled. The resulting
                // exception falls into the catch below and yields an empty list.
                if (isCancelled()) {
                    throw new InterruptedException();
                }
                ProgressListener listener = this.progressListener;
                if (listener != null) {
                    // The index is zero-based, so the listener sees 0 for the first page and at
                    // most the page count minus one.
                    listener.onProgress(i, renderer.getPageCount());
                }
                PageLayout pageFile = this.writer.newPageFile(1);
                list.add(pageFile);
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    Bitmap bitmap = renderPage(page);
                    this.writer.writeBitmap(pageFile.getName(), bitmap);
                }
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    public void setOptions(ConvertOptions convertOptions) {
        this.options = convertOptions;
    }

    @Override
    public DocumentType getInputType() {
        return DocumentType.PDF_IMAGE;
    }

    protected Bitmap renderPage(PdfRenderer.Page page) {
        // Page sizes are in points (1/72 inch)
        int width = (page.getWidth() * this.dpi) / 72;
        int height = (page.getHeight() * this.dpi) / 72;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White is painted first so that areas the PDF leaves unpainted come out white.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        // 2 = PdfRenderer.Page.RENDER_MODE_FOR_PRINT
        page.render(bitmap, new Rect(0, 0, width, height), null, 2);
        return bitmap;
    }

    protected boolean isCancelled() {
        return Thread.currentThread().isInterrupted();
    }

    protected ParcelFileDescriptor openDescriptor(File file) throws FileNotFoundException {
        // 268435456 = ParcelFileDescriptor.MODE_READ_ONLY
        return ParcelFileDescriptor.open(file, 268435456);
    }
}
