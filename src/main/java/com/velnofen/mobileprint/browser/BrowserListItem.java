package com.velnofen.mobileprint.browser;

import java.io.Serializable;

/**
 * One row of the favourites and windows lists: a page title and its URL. Serializable so that a
 * BrowserList of windows can be passed in an Intent extra.
 */
public class BrowserListItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mTitle;
    private final String mUrl;

    public BrowserListItem(String title, String url) {
        mTitle = title;
        mUrl = url;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }
}
