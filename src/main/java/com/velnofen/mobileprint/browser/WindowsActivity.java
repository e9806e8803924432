/*
 * Lets the user pick, close or add browser windows passed in as a BrowserList under the "list"
 * extra, and reports the outcome when it closes. Each exit goes through the overridden finish,
 * which puts the indexes to delete under "deletePositionList", the chosen position under
 * "selectPosition" (-1 when no window remains) and, after the new-window button, "code" = "create"
 * into one result intent. Rows leave the adapter at once, but deletePositions records indexes into
 * the original windows array.
 */
package com.velnofen.mobileprint.browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Objects;


public class WindowsActivity extends BaseActivity {
    /**
     * The array received at start; it is never changed, so the indexes in deletePositions refer to
     * it.
     */
    private BrowserListItem[] windows;
    private final Intent resultIntent = new Intent();

    private Dialog currentDialog;
    private final ArrayList<Integer> deletePositions = new ArrayList<>();
    private PagesArrayAdapter windowAdapter;

    /**
     * Adapter position of the selected window; -1 once every window is removed.
     */
    private int selectedPosition;

    private void dismissDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = null;
    }

    private void removeWindow(BrowserListItem item) {
        // Records the index of the first window equal to the item, matched by equals.
        for (int i = 0; i < windows.length; i++) {
            if (item.equals(windows[i])) {
                deletePositions.add(i);
                break;
            }
        }

        for (int i = 0; i < windowAdapter.getCount(); i++) {
            if (item.equals(windowAdapter.getItem(i))) {
                windowAdapter.remove(item);
                windowAdapter.notifyDataSetChanged();
                // Keep the selection pointing at the same window after removal
                if (i <= selectedPosition) {
                    selectedPosition--;
                    if (selectedPosition < 0)
                        selectedPosition = 0;
                    else if (windowAdapter.getCount() < selectedPosition) {
                        selectedPosition = windowAdapter.getCount() - 1;
                    }
                }
                break;
            }
        }
        // Removing the last window closes the screen with no selection.
        if (windowAdapter.getCount() == 0) {
            selectedPosition = -1;
            finish();
        }
    }

    private void onWindowItemClick(AdapterView parent, View view, int position, long id) {
        // The position is in the current adapter list, which after removals can differ from the
        // index in windows.
        selectedPosition = position;
        finish();
    }

    private void onCreateWindowClick(View v) {
        // Only the code is added here; finish adds the delete list and selection.
        resultIntent.putExtra("code", "create");
        finish();
    }

    private void onDeleteAllClick(View v) {
        showConfirmDialog(0);
    }

    private void onDeleteAllConfirmed(DialogInterface dialog, int which) {
        // Every index of the original array is marked for deletion, replacing any marked so far.
        deletePositions.clear();
        for (int i = 0; i < windows.length; i++)
            deletePositions.add(i);
        selectedPosition = -1;
        finish();
    }

    private void showConfirmDialog(int dialogType) {
        dismissDialog();
        if (dialogType == 0) {
            // Only type 0 builds a dialog; any other type shows nothing.
            currentDialog = new AlertDialog.Builder(this)
                    .setTitle(getText(R.string.delete))
                    .setMessage(getText(R.string.window_all_delete_mes))
                    .setPositiveButton(android.R.string.ok, this::onDeleteAllConfirmed)
                    .setNegativeButton(getText(android.R.string.cancel), null).create();
        }

        if (currentDialog != null) {
            currentDialog.show();
        }
    }

    @Override
    public void finish() {
        // Added on each finish, including the early exits from onCreate, where the list is empty
        // and the selection keeps its field default of 0.
        resultIntent.putIntegerArrayListExtra("deletePositionList", deletePositions);
        resultIntent.putExtra("selectPosition", selectedPosition);
        setResult(RESULT_OK, resultIntent);
        // The confirmation dialog is closed before the activity goes, so it is not left attached
        // to a finished screen.
        dismissDialog();
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_windows);
        Intent intent = getIntent();
        if (intent.getExtras() == null) {
            finish();
            return;
        }

        // The extras must hold a BrowserList under "list"; if it is missing, requireNonNull
        // throws a NullPointerException.
        windows = (Objects.requireNonNull((BrowserList) intent.getExtras().getSerializable("list"))).getList();
        if (windows == null) {
            finish();
            return;
        }

        // Without a "currentPosition" extra the first window counts as selected.
        selectedPosition = intent.getIntExtra("currentPosition", 0);

        windowAdapter = new PagesArrayAdapter(this, R.layout.list_pages, true,
                this::removeWindow);
        for (BrowserListItem window : windows) {
            // Each window goes into the adapter in its original order, so adapter and array
            // indexes match until the first removal.
            windowAdapter.add(window);
        }
        ListView windowsList = findViewById(R.id.list_windows);
        windowsList.setAdapter(windowAdapter);

        windowsList.setOnItemClickListener(this::onWindowItemClick);

        Button newPageButton = findViewById(R.id.button_window);
        newPageButton.setOnClickListener(this::onCreateWindowClick);

        Button allDeleteButton = findViewById(R.id.window_all_delete_button);
        allDeleteButton.setOnClickListener(this::onDeleteAllClick);
    }
}
