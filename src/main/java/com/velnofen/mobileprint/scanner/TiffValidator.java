/*
 * Parses the TIFF header and first image file directory by hand with a ByteBuffer whose byte order
 * follows the II or MM mark. It then copies the strips row by row into a bottom-up BMP buffer and
 * writes that buffer out, so a true result also means a BMP was written. Any read outside the
 * buffer throws, and the catch turns that into false.
 */
package com.velnofen.mobileprint.scanner;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Checks a scanned uncompressed single-page TIFF (bilevel, 8-bit grey or 24-bit RGB) and writes
 * its image as a 24-bit BMP beside it ("scan-001.tif" gives "scan-001.bmp"). isValid is false when
 * the file cannot be read as such a TIFF.
 */
class TiffValidator {

    public boolean isValid(String tifFilePath) {
        // Replaces the last three characters with bmp, as in the class example.
        String bmpFilePath = tifFilePath.substring(0, tifFilePath.length() - 3) + "bmp";
        try {
            ByteBuffer tiff = ByteBuffer.wrap(Files.readAllBytes(new File(tifFilePath).toPath()));
            // These eight bytes hold the byte-order mark, the number 42 and the offset of the
            // first directory.
            if (tiff.limit() < 8) {
                return false;
            }
            // ByteBuffer defaults to big-endian, so MM needs no change.
            if (tiff.get(0) == 'I' && tiff.get(1) == 'I') {
                tiff.order(ByteOrder.LITTLE_ENDIAN);
            } else if (tiff.get(0) != 'M' || tiff.get(1) != 'M') {
                return false;
            }
            if (tiff.getShort(2) != 42) {
                return false;
            }
            // Only the first directory is read, so only the first page is converted.
            int ifd = tiff.getInt(4);
            int entries = tiff.getShort(ifd) & 0xFFFF;
            int width = 0, height = 0, bits = 1, samples = 1, compression = 1, photometric = 0;
            int rowsPerStrip = Integer.MAX_VALUE;
            int[] stripOffsets = null;
            for (int i = 0; i < entries; i++) {
                // After a 2-byte count, each entry takes 12 bytes: tag, type, count, then a value
                // or offset in the last four bytes.
                int entry = ifd + 2 + i * 12;
                int tag = tiff.getShort(entry) & 0xFFFF;
                int type = tiff.getShort(entry + 2);
                int count = tiff.getInt(entry + 4);
                // Type 3 is a 2-byte SHORT, so only the first two bytes of the value field are
                // read.
                int value = type == 3 ? tiff.getShort(entry + 8) & 0xFFFF : tiff.getInt(entry + 8);
                switch (tag) {
                    case 256: width = value; break;
                    case 257: height = value; break;
                    // Several samples point at a list of equal sizes; its first entry is taken.
                    case 258: bits = count == 1 ? value : tiff.getShort(value) & 0xFFFF; break;
                    case 259: compression = value; break;
                    case 262: photometric = value; break;
                    case 277: samples = value; break;
                    case 278: rowsPerStrip = value; break;
                    case 273:
                        stripOffsets = new int[count];
                        for (int s = 0; s < count; s++) {
                            // With one strip, the offset sits in the entry itself. Otherwise value
                            // points to an array of SHORTs or LONGs.
                            stripOffsets[s] = count == 1 ? value
                                    : type == 3 ? tiff.getShort(value + s * 2) & 0xFFFF : tiff.getInt(value + s * 4);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Without the tags, the defaults of one sample at 1 bit and compression 1 apply.
            boolean supported = (samples == 1 && (bits == 1 || bits == 8)) || (samples == 3 && bits == 8);
            if (compression != 1 || !supported || width <= 0 || height <= 0 || stripOffsets == null) {
                Log.d("TiffValidator", "unsupported TIFF " + tifFilePath);
                return false;
            }
            // A missing RowsPerStrip means one strip holds all rows. Capping it at height keeps y
            // / rowsPerStrip at 0 in that case.
            rowsPerStrip = Math.min(rowsPerStrip, height);
            // TIFF rows are padded to whole bytes: width 10 at 1 bit gives (10 + 7) / 8 = 2 bytes.
            int rowBytes = (width * samples * bits + 7) / 8;
            // BMP rows are padded to four bytes: width 10 gives 30 bytes, rounded up to 32.
            int bmpRowBytes = (width * 3 + 3) & ~3;
            // 54 is the 14-byte file header plus the 40-byte info header.
            ByteBuffer bmp = ByteBuffer.allocate(54 + bmpRowBytes * height).order(ByteOrder.LITTLE_ENDIAN);
            // The file header holds the signature, total size, a reserved zero and pixel offset
            // 54. The info header that follows gives a positive height, which means bottom-up
            // rows, 24 bits, no compression and 2835 pixels per metre.
            bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54);
            bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
                    .putInt(0).putInt(bmpRowBytes * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
            for (int y = 0; y < height; y++) {
                // Row y sits at position y % rowsPerStrip in strip y / rowsPerStrip. For example,
                // with 16 rows per strip, row 20 is at position 4 in strip 1.
                int row = stripOffsets[y / rowsPerStrip] + (y % rowsPerStrip) * rowBytes;
                if (row < 0 || row + rowBytes > tiff.limit()) {
                    return false;
                }
                // BMP rows run bottom-up, in blue-green-red order.
                bmp.position(54 + (height - 1 - y) * bmpRowBytes);
                for (int x = 0; x < width; x++) {
                    int r, g, b;
                    if (samples == 3) {
                        r = tiff.get(row + x * 3) & 0xFF;
                        g = tiff.get(row + x * 3 + 1) & 0xFF;
                        b = tiff.get(row + x * 3 + 2) & 0xFF;
                    } else {
                        // For 1 bit, pixel x is bit 7 - x % 8 of byte x / 8, with the most
                        // significant bit first, scaled to 0 or 255.
                        int grey = bits == 8 ? tiff.get(row + x) & 0xFF
                                : ((tiff.get(row + x / 8) >> (7 - x % 8)) & 1) * 255;
                        // Photometric 0 (WhiteIsZero) stores dark as high values.
                        r = g = b = photometric == 0 ? 255 - grey : grey;
                    }
                    bmp.put((byte) b).put((byte) g).put((byte) r);
                }
            }
            try (FileOutputStream out = new FileOutputStream(bmpFilePath)) {
                out.write(bmp.array());
            }
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }
}
