package app.print2;

/**
 * A supply read from the printer: its current amount and its capacity. The no-argument form is
 * an empty reading, -1 for both.
 */
public class TankLevels {

    private final int current;

    private final int max;

    public TankLevels() {

        this(-1, -1);
    }

    public TankLevels(int current, int max) {

        this.current = current;

        this.max = max;
    }

    public int getCurrent() {

        return current;
    }

    public int getMax() {

        return max;
    }
}
