/*
 * Lookup tables keyed by integer paper type. Each method switches over the same eight codes (3, 5,
 * 6, 14, 15, 31, 32, 33), and every other value, including 0 and negative numbers, takes the
 * default branch. Each size table is repeated in more than one method, so changing a size means
 * editing every switch that lists it.
 */
package app.print;

public class PageSizes {
    /**
     * heightPoints holds the same pairs with the flag reversed, so widthPoints(t, false) equals
     * heightPoints(t, true) for every t. The default gives 8176.8 when not landscape and 5712 when
     * landscape.
     */
    public static double widthPoints(int paperType, boolean landscape) {
        switch (paperType) {
            case 3:
                return landscape ? 8176.799999999999D : 11664.0D;
            case 5:
                return landscape ? 3955.2D : 5712.0D;
            case 6:
                return landscape ? 2736.0D : 3955.2D;
            case 14:
                return landscape ? 7044.0D : 10077.6D;
            case 15:
                return landscape ? 4917.599999999999D : 7044.0D;
            case 31:
                return landscape ? 5880.0D : 7680.0D;
            case 32:
                return landscape ? 5880.0D : 9840.0D;
            case 33:
                return landscape ? 2594.4D : 3955.2D;
        }
        return landscape ? 5712.0D : 8176.799999999999D;
    }

    public static double heightPoints(int paperType, boolean landscape) {
        switch (paperType) {
            case 3:
                return landscape ? 11664.0D : 8176.799999999999D;
            case 5:
                return landscape ? 5712.0D : 3955.2D;
            case 6:
                return landscape ? 3955.2D : 2736.0D;
            case 14:
                return landscape ? 10077.6D : 7044.0D;
            case 15:
                return landscape ? 7044.0D : 4917.599999999999D;
            case 31:
                return landscape ? 7680.0D : 5880.0D;
            case 32:
                return landscape ? 9840.0D : 5880.0D;
            case 33:
                return landscape ? 3955.2D : 2594.4D;
        }
        return landscape ? 8176.799999999999D : 5712.0D;
    }

    /**
     * Only one of the two sizes is returned: the width when landscape is true, the height
     * otherwise. For example, type 31 gives 612 for landscape and 792 for portrait.
     */
    public static float pageSizePoints(int paperType, boolean landscape) {
        float width, height;
        switch (paperType) {
            case 3:
                width = 842.0f;
                height = 1191.0f;
                break;
            case 5:
                width = 420.0f;
                height = 595.0f;
                break;
            case 6:
                width = 297.0f;
                height = 420.0f;
                break;
            case 14:
                width = 729.0f;
                height = 1032.0f;
                break;
            case 15:
                width = 516.0f;
                height = 729.0f;
                break;

            case 31:
                width = 612.0f;
                height = 792.0f;
                break;
            case 32:
                width = 612.0f;
                height = 1008.0f;
                break;
            case 33:
                width = 284.0f;
                height = 419.0f;
                break;

            default:
                width = 595.0f;
                height = 842.0f;
                break;
        }
        return landscape ? width : height;
    }

    /**
     * The same table as pageSizePoints, with the choice reversed: type 31 gives 792 for landscape
     * and 612 otherwise.
     */
    public static float pageSizePointsRotated(int paperType, boolean landscape) {
        float width, height;
        switch (paperType) {
            case 3:
                width = 842.0f;
                height = 1191.0f;
                break;
            case 5:
                width = 420.0f;
                height = 595.0f;
                break;
            case 6:
                width = 297.0f;
                height = 420.0f;
                break;
            case 14:
                width = 729.0f;
                height = 1032.0f;
                break;
            case 15:
                width = 516.0f;
                height = 729.0f;
                break;

            case 31:
                width = 612.0f;
                height = 792.0f;
                break;
            case 32:
                width = 612.0f;
                height = 1008.0f;
                break;
            case 33:
                width = 284.0f;
                height = 419.0f;
                break;

            default:
                width = 595.0f;
                height = 842.0f;
                break;
        }
        return landscape ? height : width;
    }

    /**
     * The nested ternaries map 31 to 1.294, 32 to 1.647, 33 to 1.48, and everything else to 1.414.
     * Each value is close to the height-to-width ratio of that type in pageSizePoints. For
     * example, 792/612 ≈ 1.294 and, for the default, 842/595 ≈ 1.415.
     */
    public static double scaleFactor(int paperType) {
        return (paperType != 31) ? (
                (paperType != 32) ? (
                        (paperType != 33) ?
                                1.4140000343322754D : 1.4800000190734863D
                ) : 1.6469999551773071D
        ) : 1.2940000295639038D;
    }
}
