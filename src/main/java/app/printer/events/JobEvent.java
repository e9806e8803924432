/*
 * Bundles a job, its s_2 state, a count and an m5.b_2 detail from a t5.c_2 source; the state is
 * transient, so Java serialization of the event skips it.
 */
package app.printer.events;

import java.util.EventObject;

import l5.s_2;

public class JobEvent extends EventObject {
    private s5.b_2 job;

    private transient s_2 state;
    private int count;
    private m5.b_2 detail;

    public JobEvent(t5.c_2 source, s5.b_2 job, s_2 state, int count, m5.b_2 detail) {
        super(source);
        this.job = job;
        this.state = state;
        this.count = count;
        this.detail = detail;
    }
}
