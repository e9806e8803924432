/*
 * Callback interface for receiving PageEvent instances.
 */
package app.printer.events;

import java.util.EventListener;

public interface PageListener extends EventListener {
    void onPageEvent(PageEvent evt);
}
