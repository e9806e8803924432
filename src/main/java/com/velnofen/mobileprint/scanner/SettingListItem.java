package com.velnofen.mobileprint.scanner;

/**
 * One row of the scan settings list: the setting's title and its current value.
 */
class SettingListItem {
    private String title;
    private String value;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
