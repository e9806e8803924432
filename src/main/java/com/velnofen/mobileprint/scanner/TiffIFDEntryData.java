/*
 * Keeps one TIFF IFD entry: its tag and the ten bytes after it, which are the type, count and
 * value fields. getSettingData returns the internal array itself.
 */
package com.velnofen.mobileprint.scanner;

class TiffIFDEntryData {
    private short tag = 0;
    private final byte[] data = new byte[10]; // fixed size

    public void setSettingTag(short settingTag) {
        tag = settingTag;
    }

    public void setSettingData(byte[] b, int baseIndex) {
        System.arraycopy(b, baseIndex, data, 0, 10);
    }

    public short getSettingTag() {
        return tag;
    }

    public byte[] getSettingData() {
        return data;
    }
}
