/*
 * Builds labels by appending the model label number to a fixed prefix with no separator; e.g.
 * getFormatLabel(5) returns FORMAT5.
 */
package app.print;

public class SettingLabels {
    public static String getFormatLabel(int modelLabel) {
        return "FORMAT" + modelLabel;
    }

    public static String getPlatenColorLabel(int modelLabel) {
        return "PLATEN COLOR" + modelLabel;
    }

    public static String getPlatenResolutionLabel(int modelLabel) {
        return "PLATEN RESOLUTION" + modelLabel;
    }
}
