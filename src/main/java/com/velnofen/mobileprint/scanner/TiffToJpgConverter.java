/*
 * Extracts the single image strip of a TIFF file and writes its bytes unchanged to a sibling file
 * whose name ends in jpg. convertToJpg loads the whole file, follows the IFD pointer at offset 4
 * and copies each 12-byte directory entry into an IfdEntry. It then takes the strip offset (tag
 * 0x0111) and byte count (tag 0x0117) from those entries. Every multi-byte value is decoded
 * little-endian, and file-data reads are guarded by checkRange so bad offsets become an
 * IOException.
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

class TiffToJpgConverter {
    private FileInputStream inputStream = null;
    private FileOutputStream outputStream = null;
    private DataInputStream dataInputStream = null;
    private DataOutputStream dataOutputStream = null;
    /**
     * Set to true by any caught failure in convertToJpg, including close errors; that method
     * returns its negation.
     */
    private boolean bErrorFlag = false;

    /**
     * Walks from the last byte to the first, shifting left by 8 each time, so byteArray[0] ends up
     * least significant: bytes 08 00 00 00 give 8.
     */
    private int byteToInt(final byte[] byteArray){
        int returnInt = 0;
        for (int lpcnt = byteArray.length-1; lpcnt>=0; lpcnt--){
            returnInt <<= 8;
            returnInt = returnInt | (byteArray[lpcnt] & 0xFF);
        }
        return returnInt;
    }

    /**
     * Same little-endian assembly into a short; a high byte of 0x80 or more gives a negative
     * result, so 00 80 yields -32768.
     */
    private short byteToShort(final byte[] byteArray){
        short returnShort = 0;
        for (int lpcnt = byteArray.length-1; lpcnt>=0; lpcnt--){
            returnShort <<= 8;
            returnShort = (short) (returnShort | (byteArray[lpcnt] & 0xFF));
        }
        return returnShort;
    }

    /**
     * Callers run checkRange first, because an out-of-bounds position would throw
     * ArrayIndexOutOfBoundsException, which convertToJpg does not catch.
     */
    private short readShort(byte[] byteData, int startPosition)
    {
        byte[] shortBufferForRead = new byte[2];
        for (int lpcnt2 = 0; lpcnt2 < 2; lpcnt2++){
            shortBufferForRead[lpcnt2] = byteData[lpcnt2 + startPosition];
        }
        return byteToShort(shortBufferForRead);
    }
    /**
     * Identical to readShort; used for the tag at the start of each directory entry.
     */
    private short readShortIn1IFD(byte[] byteData, int startPosition)
    {
        byte[] shortBufferForRead = new byte[2];
        for (int lpcnt2 = 0; lpcnt2 < 2; lpcnt2++){
            shortBufferForRead[lpcnt2] = byteData[lpcnt2 + startPosition];
        }
        return byteToShort(shortBufferForRead);
    }

    /**
     * Comparing against byteData.length - length avoids overflowing startPosition + length.
     * Example: a 100-byte array accepts start 96 with length 4 but rejects start 97, and a
     * negative offset decoded from a high-bit int also fails.
     */
    private static void checkRange(byte[] byteData, int startPosition, int length) throws IOException
    {
        if (startPosition < 0 || length < 0 || startPosition > byteData.length - length) {
            throw new IOException("Invalid TIFF structure");
        }
    }

    /**
     * A stored value of 0x80000000 or more comes back negative.
     */
    private int readInt(byte[] byteData, int startPosition)
    {
        byte[] intBufferForRead = new byte[4];
        for (int lpcnt2 = 0; lpcnt2 < 4; lpcnt2++)
        {
            intBufferForRead[lpcnt2] = byteData[lpcnt2 + startPosition];
        }
        return byteToInt(intBufferForRead);
    }

    public boolean convertToJpg(String tifFilePath) {
        Log.i("TiffToJpgConversion","getJpgFile開始");
        //変数宣言
        byte[] byte2bufferForTagRead = new byte[2];
        byte[] byte4bufferForTagRead = new byte[4];

        // Replaces the last three characters, whatever they are, with jpg: scan.tif becomes
        // scan.jpg but scan.tiff becomes scan.tjpg. A path shorter than three characters throws
        // before the try.
        String jpgFilePath = tifFilePath.substring(0, tifFilePath.length()-3) + "jpg";

        File tiffFile = new File(tifFilePath);
        File jpgFile = new File(jpgFilePath);

        int IFD_ENTRYcnt_Address = 0;
        int IFDoffset = 0;

        int StripOffset = 0;
        int DummyStripByte = 0;

        ArrayList<IfdEntry> IFDList = new ArrayList<>();

        try {
            inputStream = new FileInputStream(tiffFile);
            dataInputStream = new DataInputStream(inputStream);

            // The whole file is read at once, so a very large file can raise the OutOfMemoryError
            // handled below.
            byte[] tifFileRead = new byte[(int)tiffFile.length()];
            dataInputStream.readFully(tifFileRead);

            //IFDポインタ取得(オフセット：4バイト)
            checkRange(tifFileRead, 4, 4);
            IFDoffset = readInt(tifFileRead,4);

            //IFDポインタからIFDエントリーカウント数を取得(2Byte)
            checkRange(tifFileRead, IFDoffset, 2);
            // The signed short is widened to int, so a count of 0x8000 or more becomes negative
            // and both loops read no entries.
            IFD_ENTRYcnt_Address = readShort(tifFileRead,IFDoffset);

            // IFDエントリーアドレスリストが取得できるIFDポインタ
            int IFDEntryRead = IFDoffset+2;

            //IFDリスト作成用オブジェクト生成
            IfdEntry tmpIfdEntry;

            //IFD_ENTRYcnt_Address分繰り返し、IFDエントリーの情報を取得
            for (int lpcnt = 0; lpcnt < IFD_ENTRYcnt_Address; lpcnt++){

                //IFD変数を用意(クラススコープで生成すると引数を渡した場合、すべての要素で同じ値が入る)
                tmpIfdEntry = new IfdEntry();

                // Each entry is 12 bytes: the tag, then 10 bytes of type, count and value, which
                // loadValue copies whole.
                checkRange(tifFileRead, IFDEntryRead, 12);

                //タグを格納
                tmpIfdEntry.setTag(readShortIn1IFD(tifFileRead,IFDEntryRead));

                //データ、カウント、フィールドをvalueに格納
                tmpIfdEntry.loadValue(tifFileRead, IFDEntryRead + 2);
                //IFDリスト格納
                IFDList.add(tmpIfdEntry);
                //すべて読み終えたら次のエントリへ
                IFDEntryRead = IFDEntryRead+12;
            }

            //StripOffsetのオフセット値を取得
            for (int lpcnt = 0; lpcnt < IFD_ENTRYcnt_Address; lpcnt++){
                // Holds the entry's 10-byte value array: indexes 0-1 are the type, 2-5 the count
                // and 6-9 the value field.
                byte2bufferForTagRead = IFDList.get(lpcnt).getValue();
                short tag = IFDList.get(lpcnt).getTag();
                switch(tag){
                    case 0x0111:
                        // The four bytes at index 6 are taken as the strip offset; if the tag
                        // repeats, the last entry wins.
                        System.arraycopy(IFDList.get(lpcnt).getValue(), 6, byte4bufferForTagRead, 0, byte4bufferForTagRead.length);
                        StripOffset = byteToInt(byte4bufferForTagRead);
                        break;
                    case 0x0117:
                        // Index 2 is the lowest byte of the count, so the byte count is read only
                        // when that byte is 1; otherwise DummyStripByte stays 0.
                        if(byte2bufferForTagRead[2] == 0x01){
                            System.arraycopy(IFDList.get(lpcnt).getValue(), 6, byte4bufferForTagRead, 0, byte4bufferForTagRead.length);
                            DummyStripByte = byteToInt(byte4bufferForTagRead);
                        }
                        break;
                    default:
                        break;
                }

            }

            //StripOffsetが取得できている場合はそのまま使用。取得できてない場合は独自の計算。
            if (StripOffset == 0){
                // With no offset tag, the strip is taken to end where the IFD begins: an IFD at
                // 5008 with 5000 strip bytes gives offset 8.
                StripOffset = (IFDoffset - DummyStripByte);
            }

            // When neither tag was found, the range is empty and passes, so an empty output file
            // is written.
            checkRange(tifFileRead, StripOffset, DummyStripByte);

            outputStream = new FileOutputStream(jpgFile);
            dataOutputStream = new DataOutputStream(outputStream);
            dataOutputStream.write(tifFileRead,StripOffset,DummyStripByte);

        } catch (IOException ioe){
            ioe.printStackTrace();
            bErrorFlag = true;
        } catch (OutOfMemoryError ome){
            // Out of memory deletes the source TIFF, not the output, before reporting failure.
            new File(tifFilePath).delete();
            bErrorFlag = true;
        }
        finally {
            // Each stream is closed in its own try so one close failure does not skip the rest;
            // any failure makes the result false.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    bErrorFlag = true;
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    bErrorFlag = true;
                }
            }
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    bErrorFlag = true;
                }
            }
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.flush();
                    dataOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    bErrorFlag = true;
                }
            }
        }
        Log.i("TiffToJpgConversion","getJpgFile終了");
        return !bErrorFlag;
    }
}
