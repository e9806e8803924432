/*
 * Holds one 12-byte TIFF IFD entry as its 2-byte tag plus the 10 bytes that follow it; loadValue
 * copies those bytes in and getValue returns the live array.
 */
package com.velnofen.mobileprint.scanner;

class IfdEntry {
	private short tag = 0;
	private final byte[] value = new byte[10];	// タグ後のフィールド全てを格納し、
												// アクセスメソッドを通してアクセスすることにする
	public byte[] getValue() {
		return value;
	}
	public short getTag() {
		return tag;
	}
	public void loadValue(final byte[] byteArray, final int startPos) {
		System.arraycopy(byteArray, startPos, value, 0, value.length);
	}
	public void setTag(final short aTag) {
		tag = aTag;
	}
}
