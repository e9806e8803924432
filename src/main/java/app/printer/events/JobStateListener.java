/*
 * Callback interface for receiving JobStateChangeEvent instances.
 */
package app.printer.events;

import java.util.EventListener;

public interface JobStateListener extends EventListener {
    void onStateChanged(JobStateChangeEvent evt);
}
