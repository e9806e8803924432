/*
 * Static tables of OID strings used by the printing code's queries. Model-dependent lookups go
 * through getModelId, which maps a model name to 101, 102 or 100; ids 101 and 102 share one
 * alternative set of OIDs, and every other id gets the default set. Each call builds a new array,
 * so a caller can change a returned array without affecting later calls.
 */
package app.print;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrinterOids {

    /**
     * Entry 0 and entry 1 serve getPlatenColorOid and getPlatenColorNameOid for any color other
     * than WHITE.
     */
    public static String[] getColorOids() {
        return new String[]{"1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.6",
                "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.6"};
    }

    /**
     * Only the exact, case-sensitive string WHITE selects the white pair; any other value, null
     * included, falls through to getColorOids.
     */
    public static String getPlatenColorOid(String colorType) {
        if ("WHITE".equals(colorType)) {
            return getWhitePlatenOids()[0];
        } else {
            return getColorOids()[0];
        }
    }

    public static String getPlatenColorNameOid(String colorType) {
        if ("WHITE".equals(colorType)) {
            return getWhitePlatenOids()[1];
        }
        return getColorOids()[1];
    }

    /**
     * WHITE uses the model's white OID; any other value, including null, uses the model's counter
     * OID.
     */
    public static String getSizeOid(String colorType, String model) {
        if ("WHITE".equals(colorType)) {
            //WHITE
            return getWhiteOids(model)[0];
        }

        //OTHERS
        return getCounterOid(model)[0];
    }

    /**
     * The same two entries that open getPlatenOids.
     */
    public static String[] getDefaultPlatenOids() {
        return new String[]{"1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.1",
                "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.1"};
    }

    public static String[] getWhitePlatenOids() {
        return new String[]{"1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.5",
                "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.5"};
    }

    public static String[] getTypeOids(String model) {
        return new String[]{getTypeOid(getModelId(model))};
    }

    public static String[] getSysDescrOids() {
        return new String[]{"1.3.6.1.2.1.1.1.0"};
    }

    /**
     * Models 101 and 102 get only the first three entries; every other model also gets a fourth.
     */
    public static String[] getInfoOids(String model) {
        List<Integer> ids = Arrays.asList(101,102);

        if (ids.contains(getModelId(model))) {
            return new String[]{
                    "1.3.6.1.2.1.1.5.0",
                    "1.3.6.1.4.1.2001.1.1.1.1.11.1.10.70.0",
                    "1.3.6.1.4.1.2001.1.1.1.1.11.3.4.10.2.0"
            };
        }

        return new String[]{
                "1.3.6.1.2.1.1.5.0",
                "1.3.6.1.4.1.2001.1.1.1.1.11.1.10.70.0",
                "1.3.6.1.4.1.2001.1.1.1.1.11.3.4.10.2.0",
                "1.3.6.1.4.1.2001.1.1.1.1.11.1.10.550.1.2.1"
        };
    }

    /**
     * Online printers get the eight-entry device list; offline ones get only the model's type OID.
     */
    public static String[] getSettingOids(PrinterInfo printer) {
        String model = printer.getModelName();

        if (printer.isOnline()) {
            return getDeviceOids(model);
        }

        return getTypeOids(model);
    }

    public static String[] getJobOids() {
        return new String[]{"1.3.6.1.4.1.2001.1.1.1.1.100.8.1.1.2.1"};
    }

    /**
     * The first four entries follow the model in type, name, level and supply order; the last four
     * are the same for every model.
     */
    public static String[] getDeviceOids(String model) {
        int modelId = getModelId(model);

        return new String[]{
                getTypeOid(modelId),
                getNameOid(modelId),
                getLevelOid(modelId),
                getSupplyOid(modelId),
                "1.3.6.1.4.1.2001.1.1.1.1.100.5.1.1.3.1",
                "1.3.6.1.4.1.2001.1.1.1.1.100.5.1.1.4.1",
                "1.3.6.1.4.1.2001.1.1.1.1.100.6.1.1.3.1",
                "1.3.6.1.4.1.2001.1.1.1.1.100.6.1.1.4.1"};
    }

    public static String[] getCounterOid(String model) {
        int modelId = getModelId(model);
        return new String[]{getCounterOidForId(modelId)};
    }

    private static String getCounterOidForId(int modelId) {
        List<Integer> ids = Arrays.asList(101,102);

        if (ids.contains(modelId)) {
            return "1.3.6.1.2.1.43.11.1.1.9.1.6";
        }

        return "1.3.6.1.4.1.2001.1.1.1.1.100.3.1.1.3.6";

    }

    public static String[] getWhiteOids(String model) {
        int modelId = getModelId(model);
        return new String[]{getWhiteOid(modelId)};
    }

    /**
     * Like the other per-id helpers here, returns one string for ids 101 and 102 and another for
     * any other id.
     */
    public static String getTypeOid(int modelId) {
        List<Integer> ids = Arrays.asList(101,102);

        if (ids.contains(modelId)) {
            return "1.3.6.1.2.1.43.11.1.1.9.1.1";
        }

        return "1.3.6.1.4.1.2001.1.1.1.1.100.3.1.1.3.1";
    }

    public static String getNameOid(int modelId) {
        List<Integer> ids = Arrays.asList(101,102);

        if (ids.contains(modelId)) {
            return "1.3.6.1.2.1.43.11.1.1.9.1.2";
        }

        return "1.3.6.1.4.1.2001.1.1.1.1.100.3.1.1.3.2";
    }

    public static String getLevelOid(int modelId) {
        List<Integer> ids = Arrays.asList(101,102);

        if (ids.contains(modelId)) {
            return "1.3.6.1.2.1.43.11.1.1.9.1.3";
        }

        return "1.3.6.1.4.1.2001.1.1.1.1.100.3.1.1.3.3";
    }

    private static String getWhiteOid(int modelId) {
        List<Integer> ids = Arrays.asList(101,102);

        if (ids.contains(modelId)) {
            return "1.3.6.1.2.1.43.11.1.1.9.1.5";
        }

        return "1.3.6.1.4.1.2001.1.1.1.1.100.3.1.1.3.5";
    }

    public static String getSetupOid(String model) {
        int modelId = getModelId(model);
        return getSetupOidForId(modelId);
    }

    private static String getSetupOidForId(int modelId) {
        List<Integer> ids = Arrays.asList(101,102);

        if (ids.contains(modelId)) {
            return "1.3.6.1.2.1.25.3.5.1.1.1";
        }

        return "1.3.6.1.4.1.2001.1.1.1.1.2.30.0";
    }

    /**
     * Returns 101 if the model is in MODEL_A_GROUP, 102 if it is in MODEL_B_GROUP, and 100
     * otherwise, including for null. HashMap iteration order is unspecified, so a model listed in
     * both arrays may map to either id.
     */
    public static int getModelId(String model) {
        // The map is rebuilt on every call. Arrays.asList wraps the group arrays without copying,
        // so contains sees their current contents and compares with equals, which makes the match
        // exact and case-sensitive.
        Map map = new HashMap();
        map.put(Arrays.asList(PrinterInfo.MODEL_A_GROUP), 101);
        map.put(Arrays.asList(PrinterInfo.MODEL_B_GROUP), 102);

        return (int)map.entrySet().stream()
                .filter(entry -> ((List) ((Map.Entry) entry).getKey()).contains(model))
                .map(entry -> ((Map.Entry) entry).getValue())
                .findFirst().orElse(100);

    }

    /**
     * Color selects the full eight-entry platen list; otherwise only its first two entries are
     * returned, through getDefaultPlatenOids.
     */
    public static String[] getOidsFor(boolean isColor) {
        if (isColor) {
            return getPlatenOids();
        }

        return getDefaultPlatenOids();
    }

    public static String[] getPlatenOids() {
        return new String[]{
                "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.1",
                "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.1",
                "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.2",
                "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.3",
                "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.4",
                "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.2",
                "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.3",
                "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.4"};
    }

    /**
     * Only the middle entry depends on the model, through the setup OID.
     */
    public static String[] getModelOids(String model) {
        return new String[]{
                "1.3.6.1.4.1.2001.1.1.1.1.11.1.10.70.0",
                getSetupOidForId(getModelId(model)),
                "1.3.6.1.2.1.1.5.0"};
    }

    public static String getSupplyOid(int modelId) {
        List<Integer> ids = Arrays.asList(101,102);

        if (ids.contains(modelId)) {
            return "1.3.6.1.2.1.43.11.1.1.9.1.4";
        }

        return "1.3.6.1.4.1.2001.1.1.1.1.100.3.1.1.3.4";
    }

    public static String[] getPaperOid() {
        return new String[]{"1.3.6.1.4.1.2001.1.1.1.1.11.4.1.2.2.2.0"};
    }

}
