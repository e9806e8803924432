/*
 * Callback interface through which CounterEvent instances are delivered to interested code.
 */
package app.printer.events;

import java.util.EventListener;

public interface CounterListener extends EventListener {
    public void onCounterChanged(CounterEvent evt);
}
