/*
 * Reads the display name and MIME type from the cursor's current row, returning "" when the column
 * is absent. The caller must position the cursor on a row first.
 */
package com.velnofen.mobileprint.model;

import android.database.Cursor;

public class Printable {

	final Cursor cursor;

	public Printable(final Cursor cursor) {
		this.cursor = cursor;
	}

	public String getDisplayName() {
		final int index = this.cursor.getColumnIndex("_display_name");
		return (index == -1) ? "" : this.cursor.getString(index);
	}

	public String getMimeType() {
		final int index = this.cursor.getColumnIndex("mime_type");
		return (index == -1) ? "" : this.cursor.getString(index);
	}
}
