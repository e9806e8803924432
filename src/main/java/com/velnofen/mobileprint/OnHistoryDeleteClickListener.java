/*
 * Callback receiving the history list item whose delete action was triggered.
 */
package com.velnofen.mobileprint;

import com.velnofen.mobileprint.browser.HistoryListItem;

public interface OnHistoryDeleteClickListener {
    public void onDeleteClick(HistoryListItem item);
}
