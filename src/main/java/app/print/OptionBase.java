package app.print;

/**
 * A row of printer details: the label (setting list) and its value (setting data).
 */
class OptionBase {

    private final String settingList;
    private final String settingData;

    OptionBase(String settingList, String settingData) {
        this.settingList = settingList;
        this.settingData = settingData;
    }

    public String getSettingList() {
        return settingList;
    }

    public String getSettingData() {
        return settingData;
    }
}
