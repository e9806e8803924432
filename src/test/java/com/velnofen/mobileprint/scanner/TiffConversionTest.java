/*
 * Builds small single-strip TIFF files in memory and writes them into a JUnit temporary folder. It
 * then checks what TiffValidator and TiffToJpgConverter leave beside each file under the same base
 * name. The tests expect an accepted uncompressed TIFF to yield a 24-bit BMP and a JPEG-compressed
 * one to yield its strip bytes as a .jpg. PackBits, cut-off and non-TIFF input is expected to be
 * refused and to leave no BMP.
 */
package com.velnofen.mobileprint.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TiffConversionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** One-IFD TIFF with the given pixel bytes at offset 8 and SHORT/LONG entries after them. */
    private static byte[] tiff(ByteOrder order, int width, int height, int samples, int bits,
                               int compression, int photometric, byte[] pixels) {
        // The IFD follows the pixel bytes and is rounded up to an even offset, as TIFF wants IFDs
        // on a word boundary. For example, 4 pixel bytes give 12 and the 9 JPEG bytes give 18, and
        // the pad byte stays zero.
        int ifd = 8 + pixels.length + (pixels.length % 2);
        // Room for the 2-byte entry count, eight 12-byte entries and a 4-byte next-IFD offset,
        // which stays zero so there is one IFD; with ifd 12 that is 114 bytes.
        ByteBuffer b = ByteBuffer.allocate(ifd + 2 + 8 * 12 + 4).order(order);
        b.put(order == ByteOrder.LITTLE_ENDIAN ? new byte[]{'I', 'I'} : new byte[]{'M', 'M'});
        // 42 is the TIFF magic number, and the pixels land at offset 8, which is the value of the
        // StripOffsets entry (273).
        b.putShort((short) 42).putInt(ifd).put(pixels);
        b.position(ifd);
        b.putShort((short) 8);
        // Each row is a tag, a field type (3 SHORT, 4 LONG) and a value, in ascending tag order as
        // TIFF requires.
        int[][] entries = {{256, 4, width}, {257, 4, height}, {258, 3, bits}, {259, 3, compression},
                {262, 3, photometric}, {273, 4, 8}, {277, 3, samples}, {279, 4, pixels.length}};
        for (int[] e : entries) {
            b.putShort((short) e[0]).putShort((short) e[1]).putInt(1);
            // A SHORT fills the first two bytes of the 4-byte value field, followed by zero
            // padding; putShort follows the buffer's byte order, so this holds for both II and MM.
            if (e[1] == 3) {
                b.putShort((short) e[2]).putShort((short) 0);
            } else {
                b.putInt(e[2]);
            }
        }
        return b.array();
    }

    private File write(String name, byte[] data) throws Exception {
        File f = folder.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Blue, green, red of pixel (x, y) counted from the top row. */
    private static byte[] bmpPixel(byte[] bmp, int width, int height, int x, int y) {
        // BMP rows are padded to a multiple of 4 bytes: width 2 gives 6 bytes padded to 8, and
        // width 8 gives exactly 24.
        int rowBytes = (width * 3 + 3) & ~3;
        // 54 is the file header plus the info header, and rows are stored bottom-up, so in a 2x2
        // image pixel (0, 0) starts at 54 + 8 = 62.
        int at = 54 + (height - 1 - y) * rowBytes + x * 3;
        return Arrays.copyOfRange(bmp, at, at + 3);
    }

    @Test
    public void uncompressedTiffBecomesBmpBeside() throws Exception {
        // 2x2 RGB, big-endian: red, green / blue, white.
        byte[] rgb = {(byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255};
        File tif = write("scan-001.tif", tiff(ByteOrder.BIG_ENDIAN, 2, 2, 3, 8, 1, 2, rgb));
        assertTrue(new TiffValidator().isValid(tif.getPath()));
        byte[] bmp = Files.readAllBytes(new File(folder.getRoot(), "scan-001.bmp").toPath());
        assertEquals('B', bmp[0]);
        assertEquals(54 + 8 * 2, bmp.length);
        // BMP stores blue, green, red, so the red top-left pixel reads 0, 0, 255 and the blue
        // bottom-left pixel reads 255, 0, 0.
        assertArrayEquals(new byte[]{0, 0, (byte) 255}, bmpPixel(bmp, 2, 2, 0, 0));
        assertArrayEquals(new byte[]{(byte) 255, 0, 0}, bmpPixel(bmp, 2, 2, 0, 1));

        // 8x1 bilevel, little-endian, WhiteIsZero: bit set = black.
        File bw = write("scan-002.tif", tiff(ByteOrder.LITTLE_ENDIAN, 8, 1, 1, 1, 1, 0, new byte[]{(byte) 0x80}));
        assertTrue(new TiffValidator().isValid(bw.getPath()));
        byte[] bwBmp = Files.readAllBytes(new File(folder.getRoot(), "scan-002.bmp").toPath());
        // 0x80 sets only the leftmost of the eight pixels, so pixel 0 is black and pixel 1, a
        // clear bit, is white.
        assertArrayEquals(new byte[]{0, 0, 0}, bmpPixel(bwBmp, 8, 1, 0, 0));
        assertArrayEquals(new byte[]{(byte) 255, (byte) 255, (byte) 255}, bmpPixel(bwBmp, 8, 1, 1, 0));
    }

    @Test
    public void jpegInTiffBecomesTheJpegBeside() throws Exception {
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // Compression 7 is JPEG and photometric 6 is YCbCr; the .jpg is expected to equal the
        // strip byte for byte.
        File tif = write("scan-003.tif", tiff(ByteOrder.LITTLE_ENDIAN, 2, 2, 3, 8, 7, 6, jpeg));
        assertTrue(new TiffToJpgConverter().convertToJpg(tif.getPath()));
        assertArrayEquals(jpeg, Files.readAllBytes(new File(folder.getRoot(), "scan-003.jpg").toPath()));

        // Twelve bytes keep the header and four JPEG bytes but lose the IFD at offset 18, so
        // conversion must report failure.
        File cut = write("scan-004.tif", Arrays.copyOf(tiff(ByteOrder.LITTLE_ENDIAN, 2, 2, 3, 8, 7, 6, jpeg), 12));
        assertFalse(new TiffToJpgConverter().convertToJpg(cut.getPath()));
    }

    @Test
    public void compressedTruncatedOrForeignFilesAreNotValid() throws Exception {
        byte[] grey = {1, 2, 3, 4};
        File packBits = write("a.tif", tiff(ByteOrder.LITTLE_ENDIAN, 2, 2, 1, 8, 32773, 1, grey));
        assertFalse(new TiffValidator().isValid(packBits.getPath()));
        byte[] whole = tiff(ByteOrder.LITTLE_ENDIAN, 2, 2, 1, 8, 1, 1, grey);
        // Here the IFD starts at 12, so 20 bytes hold the entry count and only half of the first
        // entry.
        File tooShort = write("b.tif", Arrays.copyOf(whole, 20));
        assertFalse(new TiffValidator().isValid(tooShort.getPath()));
        File jpeg = write("c.tif", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0, 0, 0});
        assertFalse(new TiffValidator().isValid(jpeg.getPath()));
        assertFalse(new File(folder.getRoot(), "a.bmp").exists());
    }
}
