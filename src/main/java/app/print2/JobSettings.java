package app.print2;

public class JobSettings {

    private final IntSetting color;

    private final IntSetting copies;

    private final IntSetting duplex;

    private final IntSetting quality;

    private final TankLevels paper;

    private final TankLevels tray;

    public JobSettings(IntSetting copies) {

        this(copies,
                new IntSetting(),
                new IntSetting(),
                new IntSetting(),
                new TankLevels(),
                new TankLevels());
    }

    public JobSettings(IntSetting copies,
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

    public TankLevels getPaper() {

        return paper;
    }

    public IntSetting getCopies() {

        return copies;
    }

    public IntSetting getDuplex() {

        return duplex;
    }

    public TankLevels getTray() {

        return tray;
    }

    public IntSetting getColor() {

        return color;
    }

    public IntSetting getQuality() {

        return quality;
    }
}
