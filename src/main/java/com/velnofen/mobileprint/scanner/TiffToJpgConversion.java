/*
 * Pulls the image data out of a TIFF file and writes it alone to a .jpg file beside it. getJpgFile
 * reads the whole file into memory and walks the first IFD with the small readers below, which
 * decode bytes least-significant first. It then copies the byte range named by tags 0x0111 and
 * 0x0117. Every caught error and every close failure sets errFlag, which the return value reports.
 */
package com.velnofen.mobileprint.scanner;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class TiffToJpgConversion {
    private FileInputStream fi = null;
    private FileOutputStream fo = null;
    private DataInputStream dis = null;
    private DataOutputStream dos = null;
    private boolean errFlag = false;
    private final static String TAG = "TiffToJpgConversion";

    public boolean getJpgFile(String filePath) {
        Log.i(TAG, "getJpgFile開始");
        byte[] offsetByte = new byte[4];
        byte[] byteCountByte = new byte[4];
        // Drops the last three characters and appends "jpg", so "scan.tif" becomes "scan.jpg" in
        // the same folder.
        String fileName = filePath.substring(0, filePath.length() - 3) + "jpg";

        File inputFile = new File(filePath);
        File outputFile = new File(fileName);
        List<TiffIFDEntryData> tiffIFDEntryData = new ArrayList<TiffIFDEntryData>();

        try {
            fi = new FileInputStream(inputFile);
            dis = new DataInputStream(fi);

            // read file data to byte array
            byte[] readData = new byte[(int) inputFile.length()];
            // All parsing below indexes this array, so a truncated file surfaces as
            // IndexOutOfBoundsException and is handled like an I/O error.
            dis.readFully(readData);

            // get first IFD pointer
            int IFDPointerIndex = getIFDpointer(readData, 4);

            // get IFD entry count
            short IFDEntryCount = getIFDEntryCount(readData, IFDPointerIndex);

            // get IFD entry data
            int entryIndex = IFDPointerIndex + 2;
            // Entries start two bytes after the IFD pointer, past the count, and take 12 bytes
            // each: tag, type, count and value. A count that reads as negative skips the loop.
            for (int i = 0; i < IFDEntryCount; i++) {
                TiffIFDEntryData ti = new TiffIFDEntryData();

                short tag = getIFDEntryTag(readData, entryIndex);
                // The ten kept bytes start at the type field, so within them the count begins at
                // index 2 and the value at index 6.
                int dataIndex = entryIndex + 2;

                ti.setSettingTag(tag);
                ti.setSettingData(readData, dataIndex);
                tiffIFDEntryData.add(ti);

                entryIndex += 12;
            }

            // find right IFD entry
            int extractOffset = 0;
            int extractDataSize = 0;

            for (int i = 0; i < IFDEntryCount; i++) {
                int offsetIndex = 6;

                byte[] dataArray = tiffIFDEntryData.get(i).getSettingData();
                short tagData = tiffIFDEntryData.get(i).getSettingTag();

                // Tag 0x0111 gives where the image data starts and 0x0117 gives how many bytes it
                // has; if a tag repeats, the last qualifying entry wins.
                switch (tagData) {
                    case 0x0111: // 0x0111 offset
                        System.arraycopy(tiffIFDEntryData.get(i)
                                .getSettingData(), offsetIndex, offsetByte, 0,
                                offsetByte.length);
                        extractOffset = byteToInteger(offsetByte);
                        break;

                    case 0x0117: // 0x0117 ByteCount
                        // A count whose first byte is 1 means the value field holds the byte count
                        // itself; other entries set no size.
                        if (dataArray[2] == 1) {
                            System.arraycopy(tiffIFDEntryData.get(i)
                                    .getSettingData(), offsetIndex,
                                    byteCountByte, 0, byteCountByte.length);
                            extractDataSize = byteToInteger(byteCountByte);
                        }
                        break;
                }
            }

            // Without an offset tag, the data is taken to end where the IFD begins: an IFD at 5000
            // with 4000 bytes gives offset 1000.
            if (extractOffset == 0) {
                extractOffset = IFDPointerIndex - extractDataSize;
            }

            // write jpg file data from Tiff file data
            fo = new FileOutputStream(outputFile);
            dos = new DataOutputStream(fo);
            dos.write(readData, extractOffset, extractDataSize);

        } catch (IOException e) {
            e.printStackTrace();
            errFlag = true;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            errFlag = true;
        } catch (OutOfMemoryError e) {
            // Running out of memory deletes the source TIFF at filePath, not the output, and
            // reports failure.
            new File(filePath).delete();
            errFlag = true;
        } finally {
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    errFlag = true;
                }
            }
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    errFlag = true;
                }
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    errFlag = true;
                }
            }
            if (dos != null) {
                try {
                    dos.flush();
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    errFlag = true;
                }
            }
        }
        Log.i(TAG, "getJpgFile終了");
        return !errFlag;
    }

    // IFD pointer
    private int getIFDpointer(byte[] data, int Index) {
        // Called with 4 because a TIFF header keeps the first IFD's offset in bytes 4 to 7.
        byte[] dataByte = new byte[4];

        // read data from IFD Index
        for (int i = 0; i < 4; i++) {
            dataByte[i] = data[i + Index];
        }

        // byte to int
        return byteToInteger(dataByte);
    }

    // IFD entry data count
    private short getIFDEntryCount(byte[] data, int index) {
        byte[] dataByte = new byte[2];

        for (int i = 0; i < 2; i++) {
            dataByte[i] = data[i + index];
        }

        return byteToShort(dataByte);
    }

    // IFD entry tag
    private short getIFDEntryTag(byte[] data, int index) {
        byte[] dataByte = new byte[2];

        for (int i = 0; i < 2; i++) {
            dataByte[i] = data[i + index];
        }

        return byteToShort(dataByte);
    }

    /**
     * Treats b[0] as the lowest byte: {0x08, 0x00, 0x00, 0x00} gives 8, and a top byte of 0x80 or
     * more gives a negative int.
     */
    private int byteToInteger(byte[] b) {
        int val = 0x00000000;
        for (int i = 3; i >= 0; i--) {
            val = (val << 8) | (b[i] & 0x000000ff);
        }
        return val;
    }

    /**
     * Two-byte form of the same order: {0x11, 0x01} gives 0x0111.
     */
    private short byteToShort(byte[] b) {
        short val = 0x0000;
        for (int i = 1; i >= 0; i--) {
            val = (short) ((val << 8) | (b[i] & 0x00ff));
        }
        return val;
    }
}
