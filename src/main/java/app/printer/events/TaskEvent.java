/*
 * Reports a task event from an e_2 source, carrying an index, an s5.k_2 resource and an s5.b_2
 * job, all fixed at construction.
 */
package app.printer.events;

import java.util.EventObject;

import p5.e_2;
import s5.k_2;

public class TaskEvent extends EventObject {
    private k_2 resource;
    private int index;
    private s5.b_2 job;

    public TaskEvent(e_2 source, int index, k_2 resource, s5.b_2 job) {
        super(source);
        this.resource = resource;
        this.index = index;
        this.job = job;
    }
}
