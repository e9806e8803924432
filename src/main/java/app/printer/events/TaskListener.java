/*
 * Callback interface for receiving TaskEvent instances.
 */
package app.printer.events;

import java.util.EventListener;

public interface TaskListener extends EventListener {
    void onTaskEvent(TaskEvent evt);
}
