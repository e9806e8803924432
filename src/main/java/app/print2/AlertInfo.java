package app.print2;

/**
 * The special-colour supply of the printer: its colour name (the header), its ink size and its
 * level. The no-argument form is an empty reading.
 */
public class AlertInfo {

    private final Header errorDetail;

    private final IntSetting level;

    private final TankLevels cartridge;

    public AlertInfo() {

        this(new Header(""), new IntSetting(), new TankLevels());
    }

    public AlertInfo(Header errorDetail, IntSetting level, TankLevels cartridge) {

        this.errorDetail = errorDetail;

        this.level = level;

        this.cartridge = cartridge;
    }

    public Header getErrorDetail() {

        return errorDetail;
    }

    public IntSetting getLevel() {

        return level;
    }

    public TankLevels getCartridge() {

        return cartridge;
    }

    public static class Header {

        private final String color;

        public Header(String color) {

            this.color = color;
        }

        public String getColor() {

            return color;
        }

        public String getText() {

            return color;
        }
    }
}
