/*
 * Holds four IntSetting and two TankLevels values fixed at construction; the one-argument
 * constructor takes copies and fills the other five with new default instances.
 */
package app.print2;

public class ConsumableLevels {

    private final IntSetting color;

    private final IntSetting copies;

    private final IntSetting duplex;

    private final IntSetting quality;

    private final TankLevels paper;

    private final TankLevels tray;

    public ConsumableLevels(IntSetting copies) {

        this(copies,
                new IntSetting(),
                new IntSetting(),
                new IntSetting(),
                new TankLevels(),
                new TankLevels());
    }

    /**
     * Parameters come in the order copies, duplex, color, quality, paper, tray, which differs from
     * the field declaration order.
     */
    public ConsumableLevels(IntSetting copies,
                       IntSetting duplex,
                       IntSetting color,
                       IntSetting quality,
                       TankLevels paper,
                       TankLevels tray) {

        this.copies = copies;

        this.duplex = duplex;

        this.color = color;

        this.quality = quality;

        this.paper = paper;

        this.tray = tray;
    }

    /**
     * Getters map to fields by the code, not by name: getImage gives paper, getDeveloper gives
     * tray, and getConsumableA to D give copies, duplex, color and quality.
     */
    public TankLevels getImage() {

        return paper;
    }

    public IntSetting getConsumableA() {

        return copies;
    }

    public IntSetting getConsumableB() {

        return duplex;
    }

    public TankLevels getDeveloper() {

        return tray;
    }

    public IntSetting getConsumableC() {

        return color;
    }

    public IntSetting getConsumableD() {

        return quality;
    }
}
