/*
 * Describes a job moving from one k_2 state to another, with an optional payload. Only the
 * six-argument constructor sets the exception tied to the change; otherwise error stays null.
 * Fields are filled through setters during construction, and only the job and target state are
 * readable from outside.
 */
package app.printer.events;

import java.util.EventObject;

import l5.k_2;

public class JobStateChangeEvent extends EventObject {
    private s5.b_2 job;

    private k_2 fromState;
    private k_2 toState;
    private Object payload;
    private Exception error;

    public JobStateChangeEvent(Object source,
                               s5.b_2 job,
                               k_2 from,
                               k_2 to,
                               Object payload) {
        super(source);

        // The setters are protected final, so a subclass cannot override them and run its own code
        // on a half-built event while this constructor calls them.
        setJob(job);
        setFromState(from);
        setToState(to);
        setPayload(payload);
    }

    public JobStateChangeEvent(Object source,
                               s5.b_2 job,
                               k_2 from,
                               k_2 to,
                               Object payload,
                               Exception error) {
        this(source, job, from, to, payload);

        this.error = error;
    }

    public s5.b_2 getJob() {
        return job;
    }

    public k_2 getToState() {
        return toState;
    }

    protected final void setJob(s5.b_2 job) {
        this.job = job;
    }

    protected final void setFromState(k_2 fromState) {
        this.fromState = fromState;
    }

    protected final void setToState(k_2 toState) {
        this.toState = toState;
    }

    protected final void setPayload(Object payload) {
        this.payload = payload;
    }
}
