/*
 * Holds the last known state of one printer, identified by a final id: its model, device name,
 * status text, online flag, supply levels and alert details. The apply methods copy values from
 * identity, consumable, supply, tank and alert records into these fields. The
 * get...RemainingPercent methods turn each stored current/max pair into a percentage.
 * parseAndSetModel cuts the model name out of a longer text, and the isSupportedModel methods
 * compare that name with two fixed lists.
 */
package app.print;

import java.io.Serializable;

import app.print2.AlertInfo;
import app.print2.ConsumableLevels;
import app.print2.SupplyLevels;
import app.print2.TankLevels;

public class PrinterInfo implements Serializable {

    /**
     * isSupportedModelB matches these names exactly and case-sensitively; a name in neither list
     * makes both checks false.
     */
    public static final String[] MODEL_B_GROUP = new String[]{"MB760", "MB770", "ES7170 MFP", "MPS5502mb"};

    public static final String[] MODEL_A_GROUP = new String[]{"MC760", "MC770", "MC780", "ES7460 MFP", "ES7470 MFP", "ES7480 MFP", "MPS3537mc", "MPS4242mc"};

    private final String printerId;

    private String modelName;
    private String deviceName;
    private String statusText;

    /**
     * Only current values are kept for these four, with no maximum, so no percentage is derived
     * from them.
     */
    private int
        consumableA = 0,
        consumableB = 0,
        consumableC = 0,
        consumableD = 0;

    /**
     * These pairs start at 0 rather than -1, so the matching percent getters return 0, not -1,
     * until levels are applied.
     */
    private int
            drumLevel = 0,
            tonerLevel = 0,
            wasteLevel = 0,
            fuserLevel = 0,
            drumMax = 0,
            tonerMax = 0,
            wasteMax = 0,
            fuserMax = 0;

    private int
            imageLevel = 0,
            imageMax = 0;

    private int
            developerLevel = 0,
            developerMax = 0;

    /**
     * Both start at -1, so getTankRemainingPercent reports -1 until applyTank stores real values.
     */
    private int
            tankLevel = -1,
            tankMax = -1;

    private boolean online;

    private String alertCode;
    /**
     * The -1 defaults let getAlertLevel and getCartridgeRemainingPercent return -1 before
     * applyAlert runs.
     */
    private int alertLevel = -1;
    private int alertCurrent = -1;
    private int alertMax = -1;

    /**
     * Starts offline with an empty status text and no error detail; only the id stays fixed for
     * the object's life.
     */
    public PrinterInfo(final String printerId) {
        this.online = false;
        this.statusText = "";
        this.alertCode = null;
        this.printerId = printerId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getStatusText() {
        return statusText;
    }

    public int getConsumableA() { return consumableA; }

    public int getConsumableB() { return consumableB; }

    public int getConsumableC() { return consumableC; }

    public int getConsumableD() { return consumableD; }

    /**
     * Returns 100 minus the level's rounded share of the max, floored at 0. Level 30 with max 120
     * gives 100 - 25 = 75. Level 130 gives 100 - 108 = -8, which is returned as 0. A max of 0 or
     * less gives 0, and both values at -1 give -1.
     */
    public int getTankRemainingPercent() {

        if (tankMax == -1 && tankLevel == -1) {
            return -1;
        }

        int percent = 0;
        if (tankMax > 0) {
            // Doing the math in double keeps level*100 from overflowing int for large readings.
            percent = 100 - (int)Math.round((double)tankLevel * 100 / (double)tankMax);
        }
        if (percent < 0) {
            percent = 0;
        }

        return percent;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * equals is called on the list entry, so a null model name matches nothing and gives false.
     */
    public boolean isSupportedModelB() {
        boolean supported = false;
        for (String group : MODEL_B_GROUP) {
            if (group.equals(modelName)) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    public boolean isSupportedModelA() {
        boolean supported = false;
        for (String group : MODEL_A_GROUP) {
            if (group.equals(modelName)) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    public void applyIdentity(final Identity identity) {
        setDeviceName(identity.getDeviceName());
        // Read straight from the field because Identity has no getter for the status text.
        setStatusText(identity.statusText);
        setOnline(identity.isOnline());
    }

    public void setImageLevel(int imageLevel) {
        this.imageLevel = imageLevel;
    }

    public void setImageMax(int imageMax) {
        this.imageMax = imageMax;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Copies only current values for the four lettered consumables, but both current and max for
     * image and developer. Each nested record must be non-null, or the chained call throws
     * NullPointerException.
     */
    public void applyConsumables(final ConsumableLevels levels) {
        setConsumableA(levels.getConsumableA().getCurrent());
        setConsumableB(levels.getConsumableB().getCurrent());
        setConsumableC(levels.getConsumableC().getCurrent());
        setConsumableD(levels.getConsumableD().getCurrent());
        setImageLevel(levels.getImage().getCurrent());
        setImageMax(levels.getImage().getMax());
        setDeveloperLevel(levels.getDeveloper().getCurrent());
        setDeveloperMax(levels.getDeveloper().getMax());
    }

    public void setDrumLevel(int level) {
        drumLevel = level;
    }

    public void setDrumMax(int max) {
        drumMax = max;
    }

    public void setTonerLevel(int level) {
        this.tonerLevel = level;
    }

    /**
     * Returns the text after the first "Attached to", cut before any "Rev." and with at most one
     * space removed from each end, or null if the marker is absent. Example: "X Attached to MC760
     * Rev.2" gives " MC760 Rev.2", then " MC760 ", then "MC760". A null input throws
     * NullPointerException.
     */
    protected String parseAttachedTo(String input) {

        String output = null;
        if (input.contains("Attached to")) {
            output = input.substring(input.indexOf("Attached to") + "Attached to".length());
            // Not the version number
            if (output.contains("Rev.")) {
                output = output.substring(0, output.indexOf("Rev."));
            }
            // Strip spaces
            if (output.startsWith(" ")) {
                output = output.substring(1);
            }
            if (output.endsWith(" ")) {
                output = output.substring(0, output.length() - 1);
            }
        }

        return output;
    }

    public void setTonerMax(int max) {
        tonerMax = max;
    }

    /**
     * Slots 1 to 4 of the supply record map, in order, to drum, toner, waste and fuser, each with
     * current and max.
     */
    public void applyDrumToner(final SupplyLevels supplyLevels) {
        setDrumLevel(supplyLevels.getSlot1().getCurrent());
        setDrumMax(supplyLevels.getSlot1().getMax());
        setTonerLevel(supplyLevels.getSlot2().getCurrent());
        setTonerMax(supplyLevels.getSlot2().getMax());
        setWasteLevel(supplyLevels.getSlot3().getCurrent());
        setWasteMax(supplyLevels.getSlot3().getMax());
        setFuserLevel(supplyLevels.getSlot4().getCurrent());
        setFuserMax(supplyLevels.getSlot4().getMax());
    }

    /**
     * Uses the same formula as the tank but has no -1 case: before anything is applied, or when
     * max is not positive, it returns 0.
     */
    public int getImageRemainingPercent() {
        int percent = 0;
        if (imageMax > 0) {
            percent = 100 - (int)Math.round((double)imageLevel * 100 / (double)imageMax);
        }
        if (percent < 0) {
            percent = 0;
        }
        return percent;
    }

    public void setWasteLevel(int level) {
        wasteLevel = level;
    }

    /**
     * Follows the same rule as getTankRemainingPercent and returns -1 only when both drum values
     * are -1.
     */
    public int getDrumRemainingPercent() {

        if (drumMax == -1 && drumLevel == -1) {
            return -1;
        }

        int percent = 0;
        if (drumMax > 0) {
            percent = 100 - (int)Math.round((double)drumLevel * 100 / (double)drumMax);
        }
        if (percent < 0) {
            percent = 0;
        }
        return percent;
    }

    public void setWasteMax(int max) {
        wasteMax = max;
    }

    public int getTonerRemainingPercent() {

        if (tonerMax == -1 && tonerLevel == -1) {
            return -1;
        }

        int percent = 0;
        if (tonerMax > 0) {
            percent = 100 - (int)Math.round((double)tonerLevel * 100 / (double)tonerMax);
        }
        if (percent < 0) {
            percent = 0;
        }
        return percent;
    }

    public void setFuserLevel(int level) {
        fuserLevel = level;
    }

    public void setFuserMax(int max) {
        fuserMax = max;
    }

    public void setErrorDetail(String errorDetails) {
        this.alertCode = errorDetails;
    }

    /**
     * Stores the error text as the error detail, the alert level, and the cartridge current and
     * max that getCartridgeRemainingPercent turns into a percent.
     */
    public void applyAlert(final AlertInfo alertInfo) {
        setErrorDetail(alertInfo.getErrorDetail().getText());
        setAlertLevel(alertInfo.getLevel().getCurrent());
        setAlertCurrent(alertInfo.getCartridge().getCurrent());
        setAlertMax(alertInfo.getCartridge().getMax());
    }

    public void setAlertCurrent(int current) {
        alertCurrent = current;
    }

    public int getWasteRemainingPercent() {

        if (wasteMax == -1 && wasteLevel == -1) {
            return -1;
        }

        int percent = 0;
        if (wasteMax > 0) {
            percent = 100 - (int)Math.round((double)wasteLevel * 100 / (double)wasteMax);
        }
        if (percent < 0) {
            percent = 0;
        }
        return percent;
    }

    public void setAlertMax(int max) {
        alertMax = max;
    }

    public void setAlertLevel(int level) {
        alertLevel = level;
    }

    public int getFuserRemainingPercent() {

        if (fuserMax == -1 && fuserLevel == -1)
            return -1;

        int percent = 0;
        if (fuserMax > 0) {
            percent = 100 - (int)Math.round((double)fuserLevel * 100 / (double)fuserMax);
        }
        if (percent < 0) {
            percent = 0;
        }
        return percent;
    }

    public void setDeveloperLevel(int developerLevel) {
        this.developerLevel = developerLevel;
    }

    public void setDeveloperMax(int developerMax) {
        this.developerMax = developerMax;
    }

    public String getErrorDetail() {
        return alertCode;
    }

    protected void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * Applies the same level-to-percent rule to the alert cartridge pair and returns -1 while both
     * are still at their -1 defaults.
     */
    public int getCartridgeRemainingPercent() {

        if (alertMax == -1 && alertCurrent == -1)
            return -1;

        int percent = 0;
        if (alertMax > 0) {
            percent = 100 - (int)Math.round((double)alertCurrent * 100 / (double)alertMax);
        }
        if (percent < 0) {
            percent = 0;
        }
        return percent;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public int getAlertLevel() {
        return alertLevel;
    }

    /**
     * If the input lacks "Attached to", the model name becomes null and neither supported-model
     * check matches.
     */
    public void parseAndSetModel(final String modelInput) {
        setModelName(parseAttachedTo(modelInput));
    }

    public void setConsumableA(int level) {
        this.consumableA = level;
    }

    /**
     * Like getImageRemainingPercent, this has no -1 case and returns 0 for a max that is not
     * positive.
     */
    public int getDeveloperRemainingPercent() {

        int percent = 0;
        if (developerMax > 0) {
            percent = 100 - (int)Math.round((double)developerLevel * 100 / (double)developerMax);
        }
        if (percent < 0) {
            percent = 0;
        }
        return percent;
    }

    public void setConsumableB(int level) {
        this.consumableB = level;
    }

    public void setConsumableC(int level) {
        this.consumableC = level;
    }

    public void setConsumableD(int level) {
        this.consumableD = level;
    }

    public String getPrinterId() {
        return printerId;
    }

    public void setTankLevel(int level) {
        this.tankLevel = level;
    }

    public void setTankMax(int level) {
        this.tankMax = level;
    }

    /**
     * Overwrites both tank values, so passing -1 for both brings back the -1 result from
     * getTankRemainingPercent.
     */
    public void applyTank(final TankLevels tankLevels) {
        setTankLevel(tankLevels.getCurrent());
        setTankMax(tankLevels.getMax());
    }

    public String getModelName() {
        return modelName;
    }

    /**
     * Carries the name, status text and online flag that applyIdentity copies in one step.
     */
    public static class Identity {
        private final String deviceName;
        private final String statusText;
        private final boolean online;

        public Identity(String deviceName, String statusText, boolean online) {
            this.deviceName = deviceName;
            this.statusText = statusText;
            this.online = online;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public boolean isOnline() {
            return online;
        }
    }
}
