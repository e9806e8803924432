/*
 * Lays plain text out onto fixed-size page bitmaps and writes each full page as an image file.
 * convert reads the text, sizes lines from the text size and spacing factor, wraps each source
 * line to the page width, and draws the pieces top to bottom on one reused bitmap; each time the
 * baseline passes the page bottom, the bitmap is written and cleared. A failed write or a read
 * error returns an empty list, and progress is not reported.
 */
package app.convert;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.SizeF;

import app.print2.DocumentType;

import app.print3.Orientation;

import app.print.PageLayout;
import app.print.PjlWriter;

import app.printui.ProgressDialogFragment;

import java.io.IOException;
import java.util.ArrayList;

public class TextImageConverter implements PageConverter {
    private final float lineSpacing;
    private ConvertOptions options;
    private final int textSize;
    private ImageWriter writer;

    @Override
    public ProgressDialogFragment.ProgressStyle getFormat() {
        return ProgressDialogFragment.ProgressStyle.CIRCLE;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
    }

    public TextImageConverter(int textSize, float lineSpacing) {
        this.textSize = textSize;
        this.lineSpacing = lineSpacing;
    }

    @Override
    public void setImageWriter(ImageWriter imageWriter) {
        this.writer = imageWriter;
    }

    @Override
    public ArrayList<PageLayout> convert() {
        ArrayList<PageLayout> pages = new ArrayList<>();
        PageLayout file = this.options.getFile();
        String text;
        try {
            text = readText(file);
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        // Line height and left margin are 7/5 of the text size
        int lineHeight = (this.textSize * 7) / 5;
        float lineHeightF = (float) lineHeight;
        // Example: textSize 20 gives lineHeight 28 and, with lineSpacing 0.5, lineGap 14, so each
        // drawn piece moves y down by 42 pixels.
        int lineGap = (int) (this.lineSpacing * lineHeightF);
        // The paint's size is lineHeight rather than textSize.
        TextPaint paint = createPaint(lineHeightF);
        SizeF pageSize = getPageSize(this.options.getOrientation(), this.options.getScale());
        Bitmap pageBitmap = createPageBitmap(pageSize);
        Canvas canvas = new Canvas(pageBitmap);
        canvas.drawColor(Color.WHITE);
        // An empty file still gives no pages, as before.
        String[] lines = text.isEmpty() ? new String[0] : splitLines(text);
        // y is the baseline of the next piece, starting one line height below the top.
        int y = lineHeight;
        for (String line : lines) {
            // Leaves a margin of lineHeight on each side, matching the left x offset lineHeightF.
            int maxWidth = canvas.getWidth() - lineHeight - lineHeight;
            for (String piece : wrapText(paint, expandTabs(line), maxWidth)) {
                canvas.drawText(piece, lineHeightF, (float) y, paint);
                y += lineHeight + lineGap;
                // A page is flushed once the next baseline would reach the page bottom; the same
                // bitmap is then cleared white and reused, and every page file takes the source
                // file's page number.
                if (((float) y) >= pageSize.getHeight()) {
                    PageLayout pageFile = this.writer.newPageFile(file.getPageNumber());
                    if (this.writer.writeBitmap(pageFile.getName(), pageBitmap)) {
                        pages.add(pageFile);
                        canvas = new Canvas(pageBitmap);
                        canvas.drawColor(Color.WHITE);
                        y = lineHeight;
                    } else {
                        return new ArrayList<>();
                    }
                }
            }
        }
        // After a flush y is back at lineHeight, so a page is written here only if pieces were
        // drawn after the last flush.
        if (hasPartialPage(lineHeight, y)) {
            PageLayout pageFile = this.writer.newPageFile(file.getPageNumber());
            if (this.writer.writeBitmap(pageFile.getName(), pageBitmap)) {
                pages.add(pageFile);
            } else {
                return new ArrayList<>();
            }
        }
        return pages;
    }

    protected Bitmap createPageBitmap(SizeF pageSize) {
        return Bitmap.createBitmap((int) pageSize.getWidth(), (int) pageSize.getHeight(), Bitmap.Config.ARGB_8888);
    }

    @Override
    public void setOptions(ConvertOptions convertOptions) {
        this.options = convertOptions;
    }

    @Override
    public DocumentType getInputType() {
        return DocumentType.TXT_IMAGE;
    }

    /**
     * Splits a string into pieces that each fit maxWidth. An empty string yields a single empty
     * piece, so blank lines keep their vertical space.
     */
    public ArrayList<String> wrapText(Paint paint, String text, int maxWidth) {
        ArrayList<String> pieces = new ArrayList<>();
        if (text.isEmpty()) {
            pieces.add("");
            return pieces;
        }
        int start = 0;
        while (true) {
            // breakText measures forward from start and returns how many characters fit within
            // maxWidth; the loop ends once the remainder is empty and breakText reports zero.
            int fitCount = paint.breakText(text.substring(start), true, (float) maxWidth, null);
            if (fitCount == 0) {
                return pieces;
            }
            int end = start + fitCount;
            pieces.add(text.substring(start, end));
            start = end;
        }
    }

    protected TextPaint createPaint(float size) {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setARGB(255, 0, 0, 0);
        textPaint.setTextSize(size);
        return textPaint;
    }

    /**
     * Scale is the page's height-to-width ratio, with height capped at 3000. Example: scale 1.414
     * gives height 1131.2 and width 800; scale 5 hits the cap and gives 3000 by 600. Landscape
     * swaps the two.
     */
    protected SizeF getPageSize(Orientation orientation, float scale) {
        boolean landscape = orientation == Orientation.LANDSCAPE;
        float height = Math.min(3000.0f, 800.0f * scale);
        float width = height / scale;
        SizeF portraitSize = new SizeF(width, height);
        SizeF landscapeSize = new SizeF(height, width);
        return landscape ? landscapeSize : portraitSize;
    }

    protected String readText(PageLayout file) throws IOException {
        return PjlWriter.readText(null, file.getName());
    }

    protected String expandTabs(String line) {
        // Each tab becomes two spaces; the pattern is a regex, but "\t" matches only a tab
        // character.
        return line.replaceAll("\t", "  ");
    }

    protected boolean hasPartialPage(int top, int y) {
        return y != top;
    }

    /**
     * String.split drops trailing empty strings, so "a\n\nb" gives three lines but "a\n\n" gives
     * one; a "\r" before a newline stays in the line.
     */
    protected String[] splitLines(String text) {
        return text.split("\n");
    }
}
