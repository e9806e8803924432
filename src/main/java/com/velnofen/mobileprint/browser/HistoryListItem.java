package com.velnofen.mobileprint.browser;

/**
 * One row of the history list: either a visited page (entry) or the header of a date
 * ("yyyyMMdd"). Header rows are disabled in the list.
 */
public class HistoryListItem {
    private final boolean mEntry;
    private final int mId;
    private final String mTitle;
    private final String mUrl;
    private final String mDate;
    private final String mTime;

    public HistoryListItem(boolean entry, int id, String title, String url, String date, String time) {
        mEntry = entry;
        mId = id;
        mTitle = title;
        mUrl = url;
        mDate = date;
        mTime = time;
    }

    public boolean isEntry() {
        return mEntry;
    }

    public boolean isEnabled() {
        return mEntry;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getDate() {
        return mDate;
    }

    public String getTime() {
        return mTime;
    }
}
