/*
 * Reads the display-name and MIME-type columns from the cursor's current row and returns "" when a
 * column is absent. The caller must position the cursor on a row first.
 */
package app.print2;

import android.database.Cursor;

public class CursorReader {
    final Cursor cursor;

    public CursorReader(Cursor cursor) {
        this.cursor = cursor;
    }

    public String getDisplayName() {
        int columnIndex = this.cursor.getColumnIndex("_display_name");
        return columnIndex == -1 ? "" : this.cursor.getString(columnIndex);
    }

    public String getMimeType() {
        int columnIndex = this.cursor.getColumnIndex("mime_type");
        return columnIndex == -1 ? "" : this.cursor.getString(columnIndex);
    }
}
