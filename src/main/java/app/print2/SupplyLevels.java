/*
 * Bundles up to four TankLevels readings; the shorter constructors fill each missing slot with an
 * empty TankLevels, so their getters never return null.
 */
package app.print2;

public class SupplyLevels {

    private final TankLevels slot1;
    private final TankLevels slot2;
    private final TankLevels slot3;
    private final TankLevels slot4;

    /**
     * Used when the tray query fails, leaving all four slots empty.
     */
    public SupplyLevels() {
        this(new TankLevels(), new TankLevels(), new TankLevels(), new TankLevels());
    }

    /**
     * Used for a single reading; slots two to four get empty TankLevels.
     */
    public SupplyLevels(TankLevels slot1) {
        this(slot1, new TankLevels(), new TankLevels(), new TankLevels());
    }

    public SupplyLevels(TankLevels slot1, TankLevels slot2, TankLevels slot3, TankLevels slot4) {
        this.slot1 = slot1;
        this.slot2 = slot2;
        this.slot3 = slot3;
        this.slot4 = slot4;
    }

    public TankLevels getSlot1() {
        return slot1;
    }

    public TankLevels getSlot2() {
        return slot2;
    }

    public TankLevels getSlot3() {
        return slot3;
    }

    public TankLevels getSlot4() {
        return slot4;
    }
}
