/*
 * Callback interface through which JobEvent instances reach interested code.
 */
package app.printer.events;

import java.util.EventListener;

public interface JobListener extends EventListener {
    public void onJobChanged(JobEvent evt);
}
