/*
 * Callback receiving the browser list item whose delete action was triggered.
 */
package com.velnofen.mobileprint;

import com.velnofen.mobileprint.browser.BrowserListItem;

public interface OnDeleteClickListener {
    public void onDeleteClick(BrowserListItem item);
}
