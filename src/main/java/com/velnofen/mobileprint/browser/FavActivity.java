/*
 * Lists favorite pages stored in the fav_tbl table and returns a tapped page's URL to the caller
 * as a RESULT_OK intent with a "url" extra. The list is rebuilt from the database on every
 * onResume, per-row deletes arrive from the adapter callback, and delete-all asks for confirmation
 * first. Adding a favorite goes through numbered types in showFavoriteDialog: 4 shows a form
 * prefilled from the launching intent's "url" and "title" extras, 5 inserts unless the URL exists,
 * 3 reports an existing URL and 6 confirms delete-all. currentDialog holds at most one dialog,
 * since each new dialog dismisses the previous one first.
 */
package com.velnofen.mobileprint.browser;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.activity.BaseActivity;
import com.velnofen.mobileprint.db.WebFavoriteDBOpenHelper;

import java.util.Objects;

public class FavActivity extends BaseActivity {
    /**
     * The only dialog this screen tracks; null when none is open.
     */
    private AlertDialog currentDialog = null;

    private PagesArrayAdapter deviceListAdapter;

    private void closeAndFinish() {
        dismissDialog();
        finish();
    }

    /**
     * The reference is cleared even when the dialog was already hidden, so a later call starts
     * fresh.
     */
    private void dismissDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = null;
    }

    /**
     * Deletes the first row whose url and title both match the item; when no row matches, neither
     * the table nor the list changes.
     */
    private void deleteFavorite(BrowserListItem dataItem) {
        WebFavoriteDBOpenHelper dbHelper = new WebFavoriteDBOpenHelper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("fav_tbl",
                new String[]{"id"},
                "url= ? AND title= ?",
                new String[]{dataItem.getUrl(),
                        dataItem.getTitle()},
                null, null, null);
        if (cursor.moveToFirst()) {
            // The id comes from the query above as an int, and the row is removed by that id.
            db.execSQL("delete from fav_tbl where id =" + cursor.getInt(0) + ";");
            // The adapter item is removed only after a matching row was found, keeping list and
            // table in step.
            deviceListAdapter.remove(dataItem);
            deviceListAdapter.notifyDataSetChanged();
        }
        cursor.close();
        db.close();
    }

    private void onFavoriteItemClick(AdapterView parent, View view, int position, long id) {
        if (deviceListAdapter.getItem(position) != null) {
            // getItem was checked just above, so requireNonNull does not throw here.
            BrowserListItem dataItem = Objects.requireNonNull(deviceListAdapter.getItem(position));
            String url = dataItem.getUrl();

            Intent intent = new Intent();
            intent.putExtra("url", url);
            setResult(RESULT_OK, intent);
            closeAndFinish();
        }
    }

    private void onNewFavoriteClick(View view) {
        // Type 4 opens the add form.
        showFavoriteDialog(4, null);
    }

    private void onDeleteAllClick(ListView listView, View view) {
        // The confirmation is shown only when the list has at least one row.
        if (listView.getCount() > 0) {
            showFavoriteDialog(6, null);
        }
    }

    private void onCreatedDialogClosed(DialogInterface dialog, int which) {
        dismissDialog();
    }

    /**
     * Text is taken as typed, without trimming or checks, and handed to type 5 in a Bundle.
     */
    private void onNewFavoriteConfirmed(EditText title, EditText url, DialogInterface dialog, int which) {

        Bundle data = new Bundle();
        data.putString("newTitle", title.getText().toString());
        data.putString("newUrl", url.getText().toString());
        showFavoriteDialog(5, data);
    }

    private void onDeleteAllConfirmed(DialogInterface dialog, int which) {
        WebFavoriteDBOpenHelper dbHelper = new WebFavoriteDBOpenHelper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null where clause deletes every row of the table.
        long result = db.delete("fav_tbl", null, null);
        db.close();
        if (result != -1) {
            deviceListAdapter.clear();
            deviceListAdapter.notifyDataSetChanged();

            showDeleteSuccessToast();
        }
        dismissDialog();
    }

    /**
     * The duplicate check is by URL only: if any row already has this URL, type 3 is shown and the
     * screen stays open; otherwise the row is inserted and the screen closes.
     */
    private void insertFavorite(String title, String url) {
        WebFavoriteDBOpenHelper dbHelper = new WebFavoriteDBOpenHelper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(
                "select url from fav_tbl where url=?; ",
                new String[]{url});

        if (cursor.moveToFirst()) {
            // The URL is already registered
            showFavoriteDialog(3, null);
            cursor.close();
            db.close();
        } else {
            ContentValues values = new ContentValues();
            values.put("url", url);
            values.put("title", title);
            // insert returns the new row id, or -1 on error, which showCreateResultToast turns
            // into a success or failure toast.
            long result = db.insert("fav_tbl", null, values);
            cursor.close();
            db.close();

            showCreateResultToast(result);
            // No result intent is set on this path, unlike when a favorite is tapped.
            closeAndFinish();
        }
    }

    private void showCreateResultToast(long result) {
        // Any non-negative row id counts as success; -1 from a failed insert shows the failure
        // text.
        if (result >= 0) {
            Toast.makeText(this, getResources().getText(R.string.success_create), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getText(R.string.fail_create), Toast.LENGTH_SHORT).show();
        }
    }

    private void showDeleteSuccessToast() {
        Toast.makeText(this, getResources().getText(R.string.success_delete), Toast.LENGTH_SHORT).show();
    }

    private void showFavoriteDialog(int type, Bundle args) {
        // Any dialog from an earlier step is closed before the next one is built.
        dismissDialog();
        switch (type) {
            case 3:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getText(R.string.fav_new));
                builder.setMessage(getResources().getText(R.string.did_create));
                builder.setNeutralButton(getString(R.string.dialog_Close), this::onCreatedDialogClosed);
                currentDialog = builder.create();
                break;

            case 4:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null root because the view becomes the dialog's content.
                View dialogView = inflater.inflate(R.layout.dialog_fav, null);
                EditText title = dialogView.findViewById(R.id.dialog_fav_input_printer_ip_edit_text);
                EditText url = dialogView.findViewById(R.id.dialog_fav_input_printer_name_edit_text);

                AlertDialog.Builder insertDialogBuilder = new AlertDialog.Builder(this);
                insertDialogBuilder.setTitle(getResources().getText(R.string.fav_new));
                insertDialogBuilder.setView(dialogView);

                Bundle args_insert = getIntent().getExtras();
                // The launching intent must carry extras; without them requireNonNull throws a
                // NullPointerException.
                args_insert = Objects.requireNonNull(args_insert);
                String url_insert = args_insert.getString("url");
                title.setText(getIntent().getExtras().getString("title"));
                url.setText(url_insert);

                insertDialogBuilder.setPositiveButton(android.R.string.ok,
                        (dialog, which) -> onNewFavoriteConfirmed(title, url, dialog, which));
                insertDialogBuilder.setNegativeButton(
                        getResources().getText(android.R.string.cancel), null);

                currentDialog = insertDialogBuilder.create();
                break;

            case 5:
                // args must be the Bundle built by onNewFavoriteConfirmed; type 5 dereferences it
                // without a null check.
                String title_ = args.getString("newTitle");
                String url_ = args.getString("newUrl");

                AlertDialog.Builder checkInsertDialogBuilder = new AlertDialog.Builder(this);
                checkInsertDialogBuilder.setTitle(getResources().getText(R.string.fav_new));
                // insertFavorite runs after the Close dialog is built, so the dialog it opens or
                // the finish it triggers replaces that dialog in currentDialog.
                checkInsertDialogBuilder.setNeutralButton(getText(R.string.dialog_Close), null);
                currentDialog = checkInsertDialogBuilder.create();
                insertFavorite(title_, url_);
                break;

            case 6:
                AlertDialog.Builder deleteAllDialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(getText(R.string.delete))
                        .setMessage(getText(R.string.fav_all_delete_mes))
                        .setPositiveButton(android.R.string.ok, this::onDeleteAllConfirmed)
                        .setNegativeButton(getText(android.R.string.cancel), null);
                currentDialog = deleteAllDialogBuilder.create();
                break;

            default:
                // Unknown types leave no dialog, so nothing is shown below.
                currentDialog = null;
                break;
        }
        if (currentDialog != null) {
            currentDialog.show();
        }
    }

    private void loadFavorites() {
        // Cleared first so a reload on resume does not duplicate rows.
        deviceListAdapter.clear();

        WebFavoriteDBOpenHelper dbHelper = new WebFavoriteDBOpenHelper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(
                "select title,url from fav_tbl order by id asc; ",
                null);

        if (cursor.moveToFirst()) {
            // The loop runs once per row, with moveToNext in the update step.
            for (int i = 0; i < cursor.getCount(); i++, cursor.moveToNext()) {
                String title = cursor.getString(0);
                String url = cursor.getString(1);
                deviceListAdapter.add(new BrowserListItem(title, url));
            }
        }
        cursor.close();
        db.close();
        deviceListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav);

        deviceListAdapter = new PagesArrayAdapter(this, R.layout.list_pages, true,
                this::deleteFavorite);

        ListView deviceListView = findViewById(R.id.list_fav);
        deviceListView.setAdapter(deviceListAdapter);

        deviceListView.setOnItemClickListener(this::onFavoriteItemClick);

        TextView new_button = findViewById(R.id.button_new);
        new_button.setOnClickListener(this::onNewFavoriteClick);

        Button all_delete_button = findViewById(R.id.fav_all_delete_button);
        // The list view is passed along so the click can check whether any favorites exist.
        all_delete_button.setOnClickListener(v -> onDeleteAllClick(deviceListView, v));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up table changes made while this screen was not in front.
        loadFavorites();
    }
}
