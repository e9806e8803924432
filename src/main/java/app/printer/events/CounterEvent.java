/*
 * Carries one counter change to CounterListener implementations: an oid, an increment that
 * defaults to 1, an optional index, and a value object created per event. The constructors chain
 * from four arguments down to two, so each sets only its own extra field and inherits the rest.
 */
package app.printer.events;

import java.util.EventObject;

import s5.j_2;
import s5.r_2;

public class CounterEvent extends EventObject {
    /**
     * Each event gets its own fresh s5.c_2 instance; no method replaces it, and getValue returns
     * this same object.
     */
    private r_2 value = new s5.c_2();
    private j_2 oid;
    private long increment = 1;
    private Object index;

    public CounterEvent(Object source, j_2 oid) {
        super(source);
        this.oid = oid;
    }

    public CounterEvent(Object source, j_2 oid, long increment) {
        this(source, oid);
        this.increment = increment;
    }

    public CounterEvent(Object source, j_2 oid, Object idx, long increment) {
        this(source, oid, increment);
        this.index = idx;
    }

    public r_2 getValue() {
        return value;
    }

    public long getIncrement() {
        return increment;
    }

    public j_2 getOid() {
        return oid;
    }

    public void setIncrement(long increment) {
        this.increment = increment;
    }

    @Override
    public String toString() {
        return "CounterEvent{" +
                "oid=" + oid +
                ", currentValue=" + value +
                ", increment=" + increment +
                ", index=" + index +
                "} " + super.toString();
    }
}
