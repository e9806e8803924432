package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import app.print3.Orientation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Builds a PDF by hand, one JPEG image per page. Object numbers are objectIndex + 1: object 1 is
 * the catalog and object 2 the page tree. Each page adds four objects (page, image, content
 * stream, content length), so page n starts at object 4n - 1.
 */
public class PdfExporter {
    private int objectIndex = 0;
    private int pageIndex = 1;
    private int imageHeight;
    private int imageWidth;
    private boolean landscape = false;
    private int pageCount;

    private float pageWidth = 595;
    private float pageHeight = 842;
    private float drawWidth = 0;
    private float drawHeight = 0;
    private float drawX = 0;
    private float drawY = 0;
    private float printHeight;
    private float printWidth;
    private float margin;

    private ArrayList<PageLayout> pages;

    /**
     * Writes the whole document in one pass. Page objects are numbered before they exist, so the
     * object order below must stay in step with the numbers in /Kids, /XObject and /Contents.
     */
    private void writeDocument() {
        RandomAccessFile raf = null;
        final String filename = AppPaths.testPdfPath;
        final File outFile = new File(filename);
        // RandomAccessFile in "rw" mode does not truncate, so a longer earlier file would leave
        // stale bytes after %%EOF.
        if (outFile.exists()) {
            outFile.delete();
        }

        // Restart object numbering so that each export begins again at object 1.
        objectIndex = 0;
        long fileLength;
        int pageObjectIndex;
        // Each slot holds the offset of one object, plus one slot for the xref. Two shared objects
        // plus four per page means the last xref slot is index 4 * pageCount + 2.
        final long[] filePosition = new long[4 * Math.max(pageCount, 0) + 3];
        try {
            String jpegFilename = AppPaths.tempJpgPath;
            // open the file in random access mode (the rw parameter says that we can read and write)
            raf = new RandomAccessFile(filename, "rw");

            // write the PDF header
            // write the version in the file
            raf.writeBytes("%PDF-1.2\n");

            // write the body
            // write object #1
            // save the current position in the file in case we want to write it later
            filePosition[objectIndex] = raf.getFilePointer();
            // write the object #
            raf.writeBytes((objectIndex + 1) + " 0 obj\n");
            raf.writeBytes("<<\n");

            // the catalog
            raf.writeBytes("/Type /Catalog\n");
            raf.writeBytes("/Pages 2 0 R\n");
            raf.writeBytes(">>\n");
            raf.writeBytes("endobj\n");

            // object #2
            objectIndex++;
            // save the current position in the file in case we want to write it later
            filePosition[objectIndex] = raf.getFilePointer();
            // write the object #
            raf.writeBytes((objectIndex + 1) + " 0 obj\n");
            raf.writeBytes("<<\n");

            // the page object #2
            raf.writeBytes("/Type /Pages\n");
            raf.writeBytes("/Kids [ ");
            // going through all pages to reference their page object
            for (int i = 1; i <= pageCount; i++) {
                // Worked numbers: page 1 gives object 3 and page 2 gives object 7, the first of
                // each page's four objects.
                pageObjectIndex = (3 * i) + (i - 1);
                // now you can write the reference to this page object in the page definition
                raf.writeBytes(pageObjectIndex + " 0 R ");
            }
            // now you can write the end of the kids array
            raf.writeBytes(" ]\n");
            // now you can write the number of page in the page definition
            raf.writeBytes("/Count " + pageCount + "\n");
            raf.writeBytes(">>\n");			// end of the page object #2
            raf.writeBytes("endobj\n");
            // end of object #2

            // object #3 (and other)
            objectIndex++;
            // now you must write a page definition for each page of your document
            while (pageCount >= 1) {

                // pageCount is used up by this loop, which is why /Kids and /Count were written
                // from it first. pageIndex is 1-based into pages.
                String filenameA = pages.get(pageIndex - 1).getName();
                filePosition[objectIndex] = raf.getFilePointer();
                raf.writeBytes((objectIndex + 1) + " 0 obj\n");
                raf.writeBytes("<<\n");
                raf.writeBytes("/Type /Page\n");
                raf.writeBytes("/Parent 2 0 R\n");
                // you must tell features (graphics, fonts...) that you used in this document
                raf.writeBytes("/Resources\n");
                raf.writeBytes("<<\n");
                // here, let's define the image object used in this document
                raf.writeBytes("/XObject << /Im0 " + (objectIndex + 2) + " 0 R >>\n");
                // indicate the procedure sets used in this document
                raf.writeBytes("/ProcSet [ /PDF /ImageC ]\n");
                raf.writeBytes(">>\n");

                // the region the page is drawn on; stop without a trailer if the image can't be
                // prepared, and throw so that the print job reports the failure
                if (compressImage(jpegFilename, filenameA)) {
                    // Reached only after compressImage has written the JPEG. It has also set
                    // imageWidth, imageHeight and the draw rectangle that the image and content
                    // objects below depend on.
                    raf.writeBytes("/MediaBox [ 0 0 " + pageWidth + " " + pageHeight + " ]\n");
                } else {
                    throw new IllegalStateException("page image could not be prepared: " + filenameA);
                }
                // indicate where the page contents are (image drawing commands), object #3, then others, are after
                raf.writeBytes("/Contents " + (objectIndex + 3) + " 0 R\n");
                raf.writeBytes(">>\n");

                raf.writeBytes("endobj\n");
                // end of object #3 and others
                // now you must write the image object #4
                objectIndex++;
                // save the current position in the file in case we want to write it later
                filePosition[objectIndex] = raf.getFilePointer();
                // write the object #
                raf.writeBytes((objectIndex + 1) + " 0 obj\n");
                // the image is a sub type of XObject
                raf.writeBytes("<<\n");
                raf.writeBytes("/Type /XObject\n");
                raf.writeBytes("/Subtype /Image\n");
                raf.writeBytes("/Name /Im0\n");
                // Must match the pixel size of the JPEG just written, or the DCT data will not fit
                // the declared size.
                raf.writeBytes("/Width " + imageWidth + "\n");
                raf.writeBytes("/Height " + imageHeight + "\n");
                raf.writeBytes("/BitsPerComponent 8\n");
                // use a standard JPEG image decode filter
                raf.writeBytes("/Filter [/DCTDecode]\n");
                // define the color space of the image
                raf.writeBytes("/ColorSpace /DeviceRGB\n");

                // define the length of the image object
                File file = new File(jpegFilename);
                // /Length must equal the byte count of the stream. It is taken from the file size,
                // and copyFileInto then copies the whole file.
                fileLength = getFileLength(file);
                raf.writeBytes("/Length " + fileLength + " >>\n");
                raf.writeBytes("stream\n");


                /*
                 * we must write here the file of the JPEG File we want as an image within the PDF file append the
                 * image data
                 */

                if (copyFileInto(file, raf)) {
                } else {
                    throw new IllegalStateException("page image could not be copied: " + filenameA);
                }

                raf.writeBytes("endstream\n");

                raf.writeBytes("endobj\n");
                // end of object #4

                // object #5 : the content, a simple command to display the image at the correct location/dimensions
                objectIndex++;
                // Writes objects 5 and 6 of this page and leaves objectIndex at the next free
                // number.
                writeImageObject(raf, filePosition);

                // The slot after the last object holds this xref's offset. The next page's first
                // object overwrites that slot, so only the final xref offset reaches startxref.
                filePosition[objectIndex] = raf.getFilePointer();
                // write the xref table xref
                writeXref(raf, filePosition, objectIndex);
                pageCount--;
                pageIndex++;
            }

            // /Size counts object 0 as well. One page gives objects 1 to 6 and /Size 7.
            raf.writeBytes("trailer\n");
            raf.writeBytes("<<\n");
            // the size of the xref table
            raf.writeBytes("/Size " + (objectIndex + 1) + "\n");
            // the first object
            raf.writeBytes("/Root 1 0 R\n");
            raf.writeBytes(">>\n");
            raf.writeBytes("startxref\n");
            // Byte offset of the most recently written xref keyword.
            raf.writeBytes(filePosition[objectIndex] + "\n");
            raf.writeBytes("%%EOF\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // close the file
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private long getFileLength(File file) {
        return file.length();
    }

    /**
     * Re-encodes the page image as JPEG into jpegFilename and computes its placement in page
     * points. Returns false when no matrix or a zero dimension remains, which ends the document
     * early.
     */
    private boolean compressImage(String jpegFilename, String filename) {
        Bitmap original;
        Bitmap resize =  null;
        final BitmapFactory.Options options= new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        int sampleSize = 1;
        int width = 0, height = 0;
        float offsetX = 0, offsetY = 0;
        boolean done = false;

        // decode on a white background, halving the resolution until it fits in memory
        do {
            try {
                // inSampleSize 2 decodes at half width and half height, so only a quarter of the
                // pixels.
                options.inSampleSize = sampleSize;
                original = BitmapFactory.decodeFile(filename, options);
                if (original == null) {
                    return false;
                }
                // Drawing onto a white fill gives transparent areas a white result in the
                // alpha-free JPEG.
                resize = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(resize);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                canvas.drawRect(0, 0, original.getWidth(), original.getHeight(), paint);
                canvas.drawBitmap(original, 0, 0, null);
                width = original.getWidth();
                height = original.getHeight();
                done = true;
            } catch (OutOfMemoryError out) {
                sampleSize *= 2;
            }
        } while (!done);

        // Write to an output stream
        try (FileOutputStream out = new FileOutputStream(jpegFilename)) {
            if (!resize.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        PageLayout pageLayout = null;
        Matrix matrix = null;

        final boolean portrait = !(landscape);

        if (pageIndex <= pages.size()) {
            pageLayout = pages.get(pageIndex - 1);
            if (pageLayout != null) {
                if (portrait) {
                    matrix = pageLayout.getPortraitMatrix();
                } else {
                    matrix = pageLayout.getLandscapeMatrix();
                }

                if (matrix != null) {
                    offsetY = pageLayout.getImageHeight();
                    offsetX = pageLayout.getImageWidth();

                    // Both zero means the decoded size is unusable, so the layout's image size is
                    // used instead.
                    if ((width == 0) && (height == 0)) {
                        imageWidth = (int) offsetX;
                        imageHeight = (int) offsetY;
                    } else {
                        imageWidth = width;
                        imageHeight = height;
                    }
                }
            }
        }

        // With no layout matrix, size comes from the decoded bitmap or else the JPEG header. A new
        // layout is then fitted to the print area.
        if (matrix == null) {
            if ((width != 0) && (height != 0)) {
                offsetY = height;
                offsetX = width;
            } else {
                final BitmapFactory.Options options1= new BitmapFactory.Options();
                options1.inPreferredConfig = Bitmap.Config.RGB_565;
                options1.inJustDecodeBounds = true;
                // Bounds-only decode: fills outWidth and outHeight without allocating pixels.
                BitmapFactory.decodeFile(jpegFilename, options1);
                offsetX = options1.outWidth;
                offsetY = options1.outHeight;
            }

            imageWidth = (int) offsetX;
            imageHeight = (int) offsetY;

            pageLayout = new PageLayout(pageLayout.getName(), pageLayout.getPageNumber());
            pageLayout.fitMatrix(portrait, printWidth, printHeight, imageWidth, imageHeight, margin);

            if (portrait) {
                matrix = pageLayout.getPortraitMatrix();
            } else {
                matrix = pageLayout.getLandscapeMatrix();
            }
        }

        if ((offsetX != 0) && (offsetY != 0) && (matrix != null)) {
            float[] matrixValues = new float[9];
            // Android order puts x scale at [0], x translation at [2] and y translation at [5].
            // The x scale is applied to both axes, so a uniform scale without rotation is assumed.
            matrix.getValues(matrixValues);
            float scale = matrixValues[0];
            float translateX = matrixValues[2];
            float translateY = matrixValues[5];

            float scale1;
            float window;

            // Portrait with a fitted layout, or landscape without, scales by height. The other two
            // cases scale by width.
            if (portrait) {
                if (!pageLayout.isFitted()) {
                    scale1 = printWidth;
                    window = pageWidth;
                } else {
                    scale1 = printHeight;
                    window = pageHeight;
                }
            } else {
                if (pageLayout.isFitted()) {
                    scale1 = printWidth;
                    window = pageWidth;
                } else {
                    scale1 = printHeight;
                    window = pageHeight;
                }
            }

            // Converts print units to PDF points. For example, window 595 over scale1 2380 gives
            // 0.25.
            float scalePage = window/scale1;
            drawX = Math.round(translateX * scalePage);
            // PDF measures y from the bottom. printHeight minus the image's lower edge turns a
            // top-down offset into a bottom-up one. For example, 1000 - (100 + 400 * 0.5) = 700,
            // times 0.25 gives 175.
            drawY = Math.round((printHeight - (translateY + offsetY * scale)) * scalePage);

            // For example, an offsetX of 400 at scale 0.5 and scalePage 0.25 draws 50 points wide.
            drawWidth = offsetX * scale * scalePage;
            drawHeight = offsetY * scale * scalePage;
            return true;
        }
        return false;
    }

    /**
     * Writes the page's content stream and the object holding its length, and advances objectIndex
     * past both.
     */
    private void writeImageObject(RandomAccessFile raf, long[] filePosition) {
        try {
            // object image
            // save the current position in the file in case we want to write it later
            filePosition[objectIndex] = raf.getFilePointer();
            // write the object #
            raf.writeBytes((objectIndex + 1) + " 0 obj\n");
            // define the length of the next content object
            raf.writeBytes("<< /Length " + (objectIndex + 2) + " 0 R >>\n");
            // The length is unknown until the commands are written, so /Length refers to the
            // object written right after this stream.
            raf.writeBytes("stream\n");
            // keep the current position in the file before writing drawing commands
            int startDrawPosition = (int) raf.getFilePointer();
            raf.writeBytes("q\n");
            // cm maps the unit-square image to drawWidth by drawHeight at drawX, drawY. q and Q
            // keep that transform from leaking past this stream.
            raf.writeBytes(drawWidth + " 0 0 " + drawHeight + " " + drawX + " " + drawY + " cm\n");
            raf.writeBytes("/Im0 Do\n");
            raf.writeBytes("Q\n");
            // Counts the bytes from after "stream\n" up to "endstream", which is exactly what
            // /Length must cover.
            int drawLength = (int) (raf.getFilePointer() - startDrawPosition);
            raf.writeBytes("endstream\n");
            raf.writeBytes("endobj\n");

            objectIndex++;
            filePosition[objectIndex] = raf.getFilePointer();
            // write the object #
            raf.writeBytes((objectIndex + 1) + " 0 obj\n");
            raf.writeBytes(drawLength + "\n");
            raf.writeBytes("endobj\n");

            objectIndex++;
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes an xref section for objects 0 to objectCount. filePosition[i] is the offset of object
     * i + 1.
     */
    private void writeXref(RandomAccessFile raf, long[] filePosition, int objectCount) {
        try {
            raf.writeBytes("xref\n");
            raf.writeBytes("0 " + (objectCount + 1) + "\n");
            // Object 0 heads the free list with generation 65535. Every entry is exactly 20 bytes,
            // counting the space before the newline.
            raf.writeBytes("0000000000 65535 f \n");
            for (int i = 0; i <= objectCount - 1; i++) {
                // Left-pads the offset to ten digits; for example, 4821 becomes 0000004821.
                if (filePosition[i]<10)
                {
                    raf.writeBytes("000000000"+filePosition[i]+" 00000 n \n");
                } else if (filePosition[i]<100)
                {
                    raf.writeBytes("00000000"+filePosition[i]+" 00000 n \n");
                } else if (filePosition[i]<1000)
                {
                    raf.writeBytes("0000000"+filePosition[i]+" 00000 n \n");
                } else if (filePosition[i]<10000)
                {
                    raf.writeBytes("000000"+filePosition[i]+" 00000 n \n");
                } else if (filePosition[i]<100000)
                {
                    raf.writeBytes("00000"+filePosition[i]+" 00000 n \n");
                }
                else if (filePosition[i]<1000000)
                {
                    raf.writeBytes("0000"+filePosition[i]+" 00000 n \n");
                } else if (filePosition[i]<10000000)
                {
                    raf.writeBytes("000"+filePosition[i]+" 00000 n \n");
                }else if (filePosition[i]<100000000)
                {
                    raf.writeBytes("00"+filePosition[i]+" 00000 n \n");
                } else if (filePosition[i]<1000000000)
                {
                    raf.writeBytes("0"+filePosition[i]+" 00000 n \n");
                }
                else
                    raf.writeBytes(filePosition[i]+" 00000 n \n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends src to dest in 4096-byte chunks. Returns false on any exception, which may leave
     * part of the file already written.
     */
    public boolean copyFileInto(File src, RandomAccessFile dest) {
        FileInputStream fis = null;
        boolean success = true;
        try {
            int nbWrite;
            fis = openStream(src);
            byte data[] = new byte[4096];
            while ((nbWrite = fis.read(data)) != -1) {
                dest.write(data, 0, nbWrite);
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * Protected so that a subclass can supply the input stream.
     */
    protected FileInputStream openStream(File src) throws FileNotFoundException {
        return new FileInputStream(src);
    }

    /**
     * Loads the settings and writes the PDF. A null settings object writes nothing.
     */
    public void exportPages(PrintSettings printSettings) {
        if (printSettings == null) {
            return;
        }

        printWidth = printSettings.getMarginLeft();
        printHeight = printSettings.getMarginTop();
        pages = printSettings.getSelectedPages();
        pageCount = printSettings.getPageCount();
        pageIndex = printSettings.getPageIndex();
        // Clamped because pageIndex is used as a 1-based index into pages.
        pageIndex = Math.max(pageIndex, 1);
        landscape = printSettings.getOrientation() == Orientation.LANDSCAPE;
        margin = printSettings.getMarginRight();
        pageWidth = PageSizes.pageSizePointsRotated(printSettings.getCopies(), landscape);
        pageHeight = PageSizes.pageSizePoints(printSettings.getCopies(), landscape);
        writeDocument();
    }
}
