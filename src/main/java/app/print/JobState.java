/*
 * Mutable holder for one job's status: status text, printer name, three flags, and two-value page
 * size and margin pairs. It also keeps three message lists, which callers read and fill directly
 * through the references the getters return.
 */
package app.print;

import java.util.ArrayList;

public class JobState {
    private final ArrayList<String> notices = new ArrayList();
    private final ArrayList<String> errors = new ArrayList();
    private final int[] pageSize = new int[2];
    private final ArrayList<String> warnings = new ArrayList();
    private final int[] margins = new int[2];
    private String printerName = "";
    private String statusText = "";
    private boolean busy = false;
    private boolean cancelled = false;
    private boolean finished = false;

    public String getStatusText() {
        return this.statusText;
    }

    public ArrayList<String> getWarnings() {
        return this.warnings;
    }

    public ArrayList<String> getErrors() {
        return this.errors;
    }

    public String getPrinterName() {
        return this.printerName;
    }

    public ArrayList<String> getNotices() {
        return this.notices;
    }

    /**
     * setMargins and setPageSize copy the first two entries of the argument into their own arrays.
     * Later changes to the caller's array therefore do not reach this object. An argument shorter
     * than two elements throws ArrayIndexOutOfBoundsException.
     */
    public void setMargins(int[] margins) {
        this.margins[0] = margins[0];
        this.margins[1] = margins[1];
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setPrinterName(String name) {
        this.printerName = name;
    }

    public void setPageSize(int[] pageSize) {
        this.pageSize[0] = pageSize[0];
        this.pageSize[1] = pageSize[1];
    }
}
