package app.print2;

import android.content.Context;

import app.print.PrintSettings;
import settings.CommonSettingsStore;
import settings.SettingsStore;

/**
 * Base of the print data writers: the context, the job's print settings and the stored print
 * settings (paper, tray, thickness, duplex, copies).
 */
public class PrintJobBase {

    private final Context context;
    private final PrintSettings settings;
    private final SettingsStore jobConfig;

    public PrintJobBase(Context context, PrintSettings settings) {
        this.context = context;
        this.settings = settings;
        this.jobConfig = new CommonSettingsStore(context);
    }

    public Context getContext() {
        return this.context;
    }

    public PrintSettings getSettings() {
        return this.settings;
    }

    public SettingsStore getJobConfig() {
        return this.jobConfig;
    }

    /**
     * Duplex needs printer support and a long- or short-edge setting.
     */
    protected boolean isDuplex() {
        String duplex = getJobConfig().getDuplex();
        return getSettings().getOptions().getCanDuplexPrint() && (duplex.equals("longedge") || duplex.equals("shortedge"));
    }

    /**
     * The app has no booklet setting.
     */
    protected boolean isBooklet() {
        return false;
    }

    /**
     * More than one copy prints collated.
     */
    protected boolean isCollate() {
        return Integer.parseInt(getJobConfig().getCopy()) > 1;
    }
}
