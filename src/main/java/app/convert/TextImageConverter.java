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

/**
 * Lays out plain text line by line on bitmaps of the page's aspect ratio and saves one image per
 * filled page.
 */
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
        ArrayList<PageLayout> arrayList = new ArrayList<>();
        PageLayout file = this.options.getFile();
        String readText;
        try {
            readText = readText(file);
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        // Line height and left margin are 7/5 of the text size
        int lineHeight = (this.textSize * 7) / 5;
        float f = (float) lineHeight;
        int lineGap = (int) (this.lineSpacing * f);
        TextPaint createPaint = createPaint(f);
        SizeF pageSize = getPageSize(this.options.getOrientation(), this.options.getScale());
        Bitmap createPageBitmap = createPageBitmap(pageSize);
        Canvas canvas = new Canvas(createPageBitmap);
        canvas.drawColor(Color.WHITE);
        // An empty file still gives no pages, as before.
        String[] splitLines = readText.isEmpty() ? new String[0] : splitLines(readText);
        int y = lineHeight;
        for (String line : splitLines) {
            // Leaves a margin of lineHeight on each side, matching the left x offset f.
            int maxWidth = canvas.getWidth() - lineHeight - lineHeight;
            for (String next : wrapText(createPaint, expandTabs(line), maxWidth)) {
                canvas.drawText(next, f, (float) y, createPaint);
                y += lineHeight + lineGap;
                // When the next baseline would fall below the page, the page is saved. The same
                // bitmap is then cleared to white and reused.
                if (((float) y) >= pageSize.getHeight()) {
                    PageLayout newPageFile = this.writer.newPageFile(file.getPageNumber());
                    if (this.writer.writeBitmap(newPageFile.getName(), createPageBitmap)) {
                        arrayList.add(newPageFile);
                        canvas = new Canvas(createPageBitmap);
                        canvas.drawColor(Color.WHITE);
                        y = lineHeight;
                    } else {
                        // One failed write drops every page, including those already saved.
                        return new ArrayList<>();
                    }
                }
            }
        }
        // y is back at the top only when nothing has been drawn since the last save. For empty
        // input this produces no pages.
        if (hasPartialPage(lineHeight, y)) {
            PageLayout newPageFile2 = this.writer.newPageFile(file.getPageNumber());
            if (this.writer.writeBitmap(newPageFile2.getName(), createPageBitmap)) {
                arrayList.add(newPageFile2);
            } else {
                return new ArrayList<>();
            }
        }
        return arrayList;
    }

    protected Bitmap createPageBitmap(SizeF sizeF) {
        return Bitmap.createBitmap((int) sizeF.getWidth(), (int) sizeF.getHeight(), Bitmap.Config.ARGB_8888);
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
    public ArrayList<String> wrapText(Paint paint, String str, int maxWidth) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (str.isEmpty()) {
            arrayList.add("");
            return arrayList;
        }
        int start = 0;
        while (true) {
            int breakText = paint.breakText(str.substring(start), true, (float) maxWidth, null);
            if (breakText == 0) {
                return arrayList;
            }
            int end = start + breakText;
            arrayList.add(str.substring(start, end));
            start = end;
        }
    }

    protected TextPaint createPaint(float f) {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setARGB(255, 0, 0, 0);
        textPaint.setTextSize(f);
        return textPaint;
    }

    protected SizeF getPageSize(Orientation orientation, float f) {
        boolean landscape = orientation == Orientation.LANDSCAPE;
        // Height is capped at 3000 pixels and width is height / scale. Scale 1.414 gives about 800
        // x 1131. Scale 4 gives 750 x 3000.
        float min = Math.min(3000.0f, 800.0f * f);
        float f2 = min / f;
        SizeF sizeF = new SizeF(f2, min);
        SizeF sizeF2 = new SizeF(min, f2);
        return landscape ? sizeF2 : sizeF;
    }

    protected String readText(PageLayout pageLayout) throws IOException {
        return PjlWriter.readText(null, pageLayout.getName());
    }

    protected String expandTabs(String str) {
        // Each tab becomes two spaces, because drawText does not expand tabs.
        return str.replaceAll("\t", "  ");
    }

    protected boolean hasPartialPage(int top, int y) {
        return y != top;
    }

    protected String[] splitLines(String str) {
        return str.split("\n");
    }
}
