/*
 * Shows browsing history from the his_tbl table grouped under date headers and returns a tapped
 * item's URL to the caller with RESULT_OK. loadHistory rebuilds the adapter on every resume,
 * newest date and time first, adding a header item before the first entry of each date. Single
 * entries are deleted by id through the adapter callback, which also removes the date's header
 * once the table has no rows left for that date. Delete-all goes through a confirmation dialog;
 * currentDialog holds at most one dialog at a time.
 */
package com.velnofen.mobileprint.browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.activity.BaseActivity;
import com.velnofen.mobileprint.db.WebHistoryDBOpenHelper;

public class HistoryActivity extends BaseActivity {
    private ListView historyList;
    /**
     * The only dialog this screen tracks; null when none is open.
     */
    private Dialog currentDialog;

    private HistoryArrayAdapter historyAdapter;

    private void closeAndFinish() {
        dismissDialog();
        finish();
    }

    private void dismissDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = null;
    }

    private void deleteHistoryEntry(HistoryListItem entry) {
        // A null entry is ignored.
        if (entry != null) {
            WebHistoryDBOpenHelper dbHelper = new WebHistoryDBOpenHelper(getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Deletes by row id, passed as a bound argument.
            long result = db.delete("his_tbl",
                    "id= ?",
                    new String[]{String.valueOf(entry.getId())});

            if (result != -1) {
                historyAdapter.remove(entry);
                // Counts the table rows still on this date. With two entries on one date, deleting
                // the first leaves one row and keeps the header; deleting the second leaves none
                // and removes it.
                Cursor cursor = db.query("his_tbl",
                        null,
                        "date= ?",
                        new String[]{entry.getDate()},
                        null, null, null);
                // Drop the date header once no entries remain for that date
                if (cursor.getCount() <= 0) {
                    // Removes the first header item with the deleted entry's date; loadHistory
                    // adds one header per date.
                    for (int i = 0; i < historyAdapter.getCount(); i++) {
                        HistoryListItem peekItem = historyAdapter.getItem(i);
                        if (!peekItem.isEntry() && peekItem.getDate().equals(entry.getDate())) {
                            historyAdapter.remove(peekItem);
                            break;
                        }
                    }
                }
                cursor.close();
                db.close();
                historyAdapter.notifyDataSetChanged();
            }
        }
    }

    private void onHistoryItemClick(AdapterView parent, View view, int position, long id) {
        // Header items are non-null too, so tapping a header also finishes with its url value.
        HistoryListItem selectedEntry = historyAdapter.getItem(position);
        if (selectedEntry != null) {
            Intent intent = new Intent();
            intent.putExtra("url", selectedEntry.getUrl());
            setResult(RESULT_OK, intent);
            closeAndFinish();
        }
    }

    private void onDeleteAllClick(View view) {
        // The count includes header rows, but it is zero only when the list is empty.
        if (historyList.getCount() > 0) {
            showConfirmDialog(1);
        }
    }

    private void onDeleteAllConfirmed(DialogInterface dialog, int which) {
        WebHistoryDBOpenHelper dbHelper = new WebHistoryDBOpenHelper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null where clause deletes every history row.
        long result = db.delete("his_tbl", null, null);

        if (result != -1) {
            historyAdapter.clear();
            historyAdapter.notifyDataSetChanged();

            showDeleteSuccessToast();
        }
        db.close();
        dismissDialog();
    }

    private void showDeleteSuccessToast() {
        Toast.makeText(this, getResources().getText(R.string.success_delete), Toast.LENGTH_SHORT).show();
    }

    private void showConfirmDialog(int type) {
        // Types other than 1 show nothing, because dismissDialog has already cleared
        // currentDialog.
        dismissDialog();
        if (type == 1) {
            currentDialog = new AlertDialog.Builder(this)
                    .setTitle(getText(R.string.delete))
                    .setMessage(getText(R.string.his_all_delete_mes))
                    .setPositiveButton(android.R.string.ok, this::onDeleteAllConfirmed)
                    .setNegativeButton(getText(android.R.string.cancel), null).create();
        }

        if (currentDialog != null) {
            currentDialog.show();
        }
    }

    private void loadHistory() {
        historyAdapter.clear();
        WebHistoryDBOpenHelper dbHelper = new WebHistoryDBOpenHelper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(
                "select * from his_tbl order by date DESC, time DESC; ",
                null);

        if (cursor.moveToFirst()) {
            String previousDate = null;
            for (int i = 0; i < cursor.getCount(); i++, cursor.moveToNext()) {
                // Columns are looked up by name, so their order in the table does not matter here.
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                String time = cursor.getString(cursor.getColumnIndex("time"));

                // A header row precedes the first entry of each date
                if (previousDate == null || !date.equals(previousDate)) {
                    // Header items are not entries, use id -1 and carry only the date. Rows dated
                    // A, A, B give header A, entry, entry, header B, entry.
                    historyAdapter.add(new HistoryListItem(false, -1, null, null, date, null));
                }

                previousDate = date;

                historyAdapter.add(new HistoryListItem(true, id, title, url, date, time));
            }
        }
        cursor.close();
        db.close();
        historyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        historyList = findViewById(R.id.list_history);
        historyAdapter = new HistoryArrayAdapter(this, R.layout.list_pages, true,
                this::deleteHistoryEntry);
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(this::onHistoryItemClick);

        Button allDeleteButton = findViewById(R.id.his_all_delete_button);
        allDeleteButton.setOnClickListener(this::onDeleteAllClick);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume so the list matches the table.
        loadHistory();
    }
}
