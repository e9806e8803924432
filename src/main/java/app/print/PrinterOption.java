/*
 * Adds to OptionBase's key and value an integer count that is fixed at construction.
 */
package app.print;

public class PrinterOption extends OptionBase {
    private final int count;

    public PrinterOption(String key, String value, int count) {
        super(key, value);
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }
}
