/*
 * Maps paper sizes among four forms: a picker position, the PAPER_ id, a size name for the print
 * job, and page dimensions in two unit sets. getPaperWidth and getPaperHeight return scaled
 * dimensions as doubles, and the ForPSCommand pair returns the integer dimensions as floats.
 * getPaperRatio gives a single ratio per size. Landscape is never a separate table: every
 * dimension getter swaps the portrait width and height. Every lookup except getPaperRatio sends an
 * unlisted id to A4's values, so none of them throws or returns null.
 */
package com.velnofen.mobileprint;

public class PaperSize {
    /**
     * The ids are not contiguous (3 to 6, 14, 15, 31 to 33), so they cannot index an array and
     * each switch below lists them one by one.
     */
    public static final int PAPER_LETTER = 31;
    public static final int PAPER_A3 = 3;
    public static final int PAPER_JIS_B4 = 14;
    public static final int PAPER_A4 = 4;
    public static final int PAPER_JIS_B5 = 15;
    public static final int PAPER_A5 = 5;
    public static final int PAPER_A6 = 6;
    public static final int PAPER_LEGAL = 32;
    public static final int PAPER_HAGAKI = 33;
    /**
     * Picker positions 0 to 8, in the order A3, A4, A5, A6, B4, B5, Letter, Legal, Hagaki.
     * Positions 3 to 6 are also valid PAPER_ ids, so a position passed where an id is expected
     * silently selects another size (position 3, meant as A6, reads as A3) instead of falling to
     * the default. Convert with getPaperId first. Reordering the picker entries means renumbering
     * these to match.
     */
    private static final int SPINNER_A3 = 0;
    private static final int SPINNER_A4 = 1;
    private static final int SPINNER_A5 = 2;
    private static final int SPINNER_A6 = 3;
    private static final int SPINNER_B4 = 4;
    private static final int SPINNER_B5 = 5;
    private static final int SPINNER_LETTER = 6;
    private static final int SPINNER_LEGAL = 7;
    private static final int SPINNER_HAGAKI = 8;

    /**
     * Size names returned by getPaperSizeString, one per PAPER_ id.
     */
    private static final String PJL_A3 = "A3";
    private static final String PJL_A4 = "A4";
    private static final String PJL_A5 = "A5";
    private static final String PJL_A6 = "A6";
    private static final String PJL_LEGAL = "LEGAL";
    private static final String PJL_HAGAKI = "JPOST";
    private static final String PJL_LETTER = "LETTER";
    private static final String PJL_B4 = "B4";
    private static final String PJL_B5 = "B5";

    /**
     * 2.4 is 720 / 300. Each dimension below is given at 300 dpi and multiplied up, e.g. Letter
     * width 2450 × 2.4 = 5880.0 and A4 height 3407 × 2.4 = 8176.8.
     */
    private static final double SCALE_300DPI_TO_720DPI = 2.4d;
    private static final double CREATE_PCL_PAPER_SIZE_LETTER_HEIGHT = 3200d * SCALE_300DPI_TO_720DPI;
            /**
             * Each size has a WIDTH that is the short side and a HEIGHT that is the long side (A6
             * 1140 by 1648, Legal 2450 by 4100). The getters build landscape by swapping the two,
             * so no landscape constants exist.
             */
            private static final double CREATE_PCL_PAPER_SIZE_LETTER_WIDTH = 2450d * SCALE_300DPI_TO_720DPI;
            private static final double CREATE_PCL_PAPER_SIZE_A3_HEIGHT = 4860d * SCALE_300DPI_TO_720DPI;
            private static final double CREATE_PCL_PAPER_SIZE_A3_WIDTH = 3407d * SCALE_300DPI_TO_720DPI;
            private static final double CREATE_PCL_PAPER_SIZE_B4_JIS_HEIGHT = 4199d * SCALE_300DPI_TO_720DPI;
            private static final double CREATE_PCL_PAPER_SIZE_B4_JIS_WIDTH = 2935d * SCALE_300DPI_TO_720DPI;
            private static final double CREATE_PCL_PAPER_SIZE_A4_HEIGHT = 3407d * SCALE_300DPI_TO_720DPI;
            private static final double CREATE_PCL_PAPER_SIZE_A4_WIDTH = 2380d * SCALE_300DPI_TO_720DPI;
            private static final double CREATE_PCL_PAPER_SIZE_B5_JIS_HEIGHT = 2935d * SCALE_300DPI_TO_720DPI;
            private static final double CREATE_PCL_PAPER_SIZE_B5_JIS_WIDTH = 2049d * SCALE_300DPI_TO_720DPI;
            private static final double CREATE_PCL_PAPER_SIZE_A5_HEIGHT = 2380d * SCALE_300DPI_TO_720DPI;
            private static final double CREATE_PCL_PAPER_SIZE_A5_WIDTH = 1648d * SCALE_300DPI_TO_720DPI;
            private static final double CREATE_PCL_PAPER_SIZE_A6_HEIGHT = 1648d * SCALE_300DPI_TO_720DPI;
            private static final double CREATE_PCL_PAPER_SIZE_A6_WIDTH = 1140d * SCALE_300DPI_TO_720DPI;
            private static final double CREATE_PCL_PAPER_SIZE_LEGAL_HEIGHT = 4100d * SCALE_300DPI_TO_720DPI;
            private static final double CREATE_PCL_PAPER_SIZE_LEGAL_WIDTH = 2450d * SCALE_300DPI_TO_720DPI;
            private static final double CREATE_PCL_PAPER_SIZE_HAGAKI_HEIGHT = 1648d * SCALE_300DPI_TO_720DPI;
            private static final double CREATE_PCL_PAPER_SIZE_HAGAKI_WIDTH = 1081d * SCALE_300DPI_TO_720DPI;

    /**
     * Integer dimensions returned by the ForPSCommand getters. Only the A4 pair is public, and it
     * is also the fallback for unlisted ids there.
     */
    public static final int CREATE_PDF_PAPER_SIZE_A4_WIDTH = 595;
    public static final int CREATE_PDF_PAPER_SIZE_A4_HEIGHT = 842;
    private static final int CREATE_PDF_PAPER_SIZE_LETTER_WIDTH = 612;
    private static final int CREATE_PDF_PAPER_SIZE_LETTER_HEIGHT = 792;
    private static final int CREATE_PDF_PAPER_SIZE_A3_WIDTH = 842;
    private static final int CREATE_PDF_PAPER_SIZE_A3_HEIGHT = 1191;
    private static final int CREATE_PDF_PAPER_SIZE_B4_WIDTH = 729;
    private static final int CREATE_PDF_PAPER_SIZE_B4_HEIGHT = 1032;
    private static final int CREATE_PDF_PAPER_SIZE_A5_WIDTH = 420;
    private static final int CREATE_PDF_PAPER_SIZE_A5_HEIGHT = 595;
    private static final int CREATE_PDF_PAPER_SIZE_B5_WIDTH = 516;
    private static final int CREATE_PDF_PAPER_SIZE_B5_HEIGHT = 729;
    private static final int CREATE_PDF_PAPER_SIZE_A6_WIDTH = 297;
    private static final int CREATE_PDF_PAPER_SIZE_A6_HEIGHT = 420;
    private static final int CREATE_PDF_PAPER_SIZE_LEGAL_WIDTH = 612;
    private static final int CREATE_PDF_PAPER_SIZE_LEGAL_HEIGHT = 1008;
    private static final int CREATE_PDF_PAPER_SIZE_HAGAKI_WIDTH = 284;
    private static final int CREATE_PDF_PAPER_SIZE_HAGAKI_HEIGHT = 419;

    /**
     *
     * @param paper paparSize
     * @param landscape true 横面、false 縦面
     * @return paper width
     */
    public static double getPaperWidth(int paper, boolean landscape) {
        // Landscape width is the portrait height. For Letter, portrait gives 2450 × 2.4 = 5880.0
        // and landscape gives 3200 × 2.4 = 7680.0. PAPER_A4 shares the default branch, so an id
        // such as 0 yields A4's 5712.0, or 8176.8 in landscape.
        double width;

        switch (paper) {
            case PAPER_LETTER:
                width = landscape ? CREATE_PCL_PAPER_SIZE_LETTER_HEIGHT : CREATE_PCL_PAPER_SIZE_LETTER_WIDTH;
                break;

            case PAPER_A3:
                width = landscape ? CREATE_PCL_PAPER_SIZE_A3_HEIGHT : CREATE_PCL_PAPER_SIZE_A3_WIDTH;
                break;

            case PAPER_JIS_B4:
                width = landscape ? CREATE_PCL_PAPER_SIZE_B4_JIS_HEIGHT : CREATE_PCL_PAPER_SIZE_B4_JIS_WIDTH;
                break;

            case PAPER_A5:
                width = landscape ? CREATE_PCL_PAPER_SIZE_A5_HEIGHT : CREATE_PCL_PAPER_SIZE_A5_WIDTH;
                break;

            case PAPER_JIS_B5:
                width = landscape ? CREATE_PCL_PAPER_SIZE_B5_JIS_HEIGHT : CREATE_PCL_PAPER_SIZE_B5_JIS_WIDTH;
                break;

            case PAPER_A6:
                width = landscape ? CREATE_PCL_PAPER_SIZE_A6_HEIGHT : CREATE_PCL_PAPER_SIZE_A6_WIDTH;
                break;

            case PAPER_LEGAL:
                width = landscape ? CREATE_PCL_PAPER_SIZE_LEGAL_HEIGHT : CREATE_PCL_PAPER_SIZE_LEGAL_WIDTH;
                break;

            case PAPER_HAGAKI:
                width = landscape ? CREATE_PCL_PAPER_SIZE_HAGAKI_HEIGHT : CREATE_PCL_PAPER_SIZE_HAGAKI_WIDTH;
                break;

            case PAPER_A4:
            default:
                width = landscape ? CREATE_PCL_PAPER_SIZE_A4_HEIGHT : CREATE_PCL_PAPER_SIZE_A4_WIDTH;
                break;
        }

        return width;
    }

    /**
     * Mirrors getPaperWidth with each ternary reversed, so getPaperHeight(p, true) equals
     * getPaperWidth(p, false) for every id, unlisted ones included, since both fall to A4. For A4
     * portrait the result is 3407 × 2.4 = 8176.8, and for landscape it is 2380 × 2.4 = 5712.0.
     */
    public static double getPaperHeight(int paper, boolean landscape) {
        double height;

        // 横面or縦面 判定
        switch (paper) {
            case PAPER_LETTER:
                height = landscape ? CREATE_PCL_PAPER_SIZE_LETTER_WIDTH : CREATE_PCL_PAPER_SIZE_LETTER_HEIGHT;
                break;

            case PAPER_A3:
                height = landscape ? CREATE_PCL_PAPER_SIZE_A3_WIDTH : CREATE_PCL_PAPER_SIZE_A3_HEIGHT;
                break;

            case PAPER_JIS_B4:
                height = landscape ? CREATE_PCL_PAPER_SIZE_B4_JIS_WIDTH : CREATE_PCL_PAPER_SIZE_B4_JIS_HEIGHT;
                break;

            case PAPER_A5:
                height = landscape ? CREATE_PCL_PAPER_SIZE_A5_WIDTH : CREATE_PCL_PAPER_SIZE_A5_HEIGHT;
                break;

            case PAPER_JIS_B5:
                height = landscape ? CREATE_PCL_PAPER_SIZE_B5_JIS_WIDTH : CREATE_PCL_PAPER_SIZE_B5_JIS_HEIGHT;
                break;

            case PAPER_A6:
                height = landscape ? CREATE_PCL_PAPER_SIZE_A6_WIDTH : CREATE_PCL_PAPER_SIZE_A6_HEIGHT;
                break;

            case PAPER_LEGAL:
                height = landscape ? CREATE_PCL_PAPER_SIZE_LEGAL_WIDTH : CREATE_PCL_PAPER_SIZE_LEGAL_HEIGHT;
                break;

            case PAPER_HAGAKI:
                height = landscape ? CREATE_PCL_PAPER_SIZE_HAGAKI_WIDTH : CREATE_PCL_PAPER_SIZE_HAGAKI_HEIGHT;
                break;

            case PAPER_A4:
            default:
                height = landscape ? CREATE_PCL_PAPER_SIZE_A4_WIDTH : CREATE_PCL_PAPER_SIZE_A4_HEIGHT;
                break;
        }

        return height;
    }

    /**
     * The switch always yields the portrait width, and an unlisted id gets A4's 595. For landscape
     * that value is thrown away and the portrait height is fetched instead. Passing false to the
     * other getter stops the mutual recursion after one call. Example: A4 gives 595 portrait and
     * 842 landscape, and Hagaki gives 284 and 419.
     */
    public static float getPaperWidthSizeForPSCommand(int paperId, boolean landscape) {
        float paperWidth = 0;

        switch (paperId) {
            case PaperSize.PAPER_A3:
                paperWidth = CREATE_PDF_PAPER_SIZE_A3_WIDTH;
                break;

            case PaperSize.PAPER_A4:
                paperWidth = CREATE_PDF_PAPER_SIZE_A4_WIDTH;
                break;

            case PaperSize.PAPER_A5:
                paperWidth = CREATE_PDF_PAPER_SIZE_A5_WIDTH;
                break;

            case PaperSize.PAPER_A6:
                paperWidth = CREATE_PDF_PAPER_SIZE_A6_WIDTH;
                break;

            case PaperSize.PAPER_LETTER:
                paperWidth = CREATE_PDF_PAPER_SIZE_LETTER_WIDTH;
                break;

            case PaperSize.PAPER_LEGAL:
                paperWidth = CREATE_PDF_PAPER_SIZE_LEGAL_WIDTH;
                break;

            case PaperSize.PAPER_HAGAKI:
                paperWidth = CREATE_PDF_PAPER_SIZE_HAGAKI_WIDTH;
                break;

            case PaperSize.PAPER_JIS_B4:
                paperWidth = CREATE_PDF_PAPER_SIZE_B4_WIDTH;
                break;

            case PaperSize.PAPER_JIS_B5:
                paperWidth = CREATE_PDF_PAPER_SIZE_B5_WIDTH;
                break;

            default:
                paperWidth = CREATE_PDF_PAPER_SIZE_A4_WIDTH;
                break;
        }

        // 横面 判定
        if (landscape) {
            paperWidth = getPaperHeightSizeForPSCommand(paperId, false);
        }

        return paperWidth;
    }

    /**
     * Same shape as the width getter with the roles swapped: the landscape height is the portrait
     * width. For example, Legal gives 1008 portrait and 612 landscape. The nested call again
     * passes false, so the two methods never call each other more than once.
     */
    public static float getPaperHeightSizeForPSCommand(int paperId, boolean landscape) {
        float paperHeight = 0;

        switch (paperId) {
            case PaperSize.PAPER_A3:
                paperHeight = CREATE_PDF_PAPER_SIZE_A3_HEIGHT;
                break;

            case PaperSize.PAPER_A4:
                paperHeight = CREATE_PDF_PAPER_SIZE_A4_HEIGHT;
                break;

            case PaperSize.PAPER_A5:
                paperHeight = CREATE_PDF_PAPER_SIZE_A5_HEIGHT;
                break;

            case PaperSize.PAPER_A6:
                paperHeight = CREATE_PDF_PAPER_SIZE_A6_HEIGHT;
                break;

            case PaperSize.PAPER_LETTER:
                paperHeight = CREATE_PDF_PAPER_SIZE_LETTER_HEIGHT;
                break;

            case PaperSize.PAPER_LEGAL:
                paperHeight = CREATE_PDF_PAPER_SIZE_LEGAL_HEIGHT;
                break;

            case PaperSize.PAPER_HAGAKI:
                paperHeight = CREATE_PDF_PAPER_SIZE_HAGAKI_HEIGHT;
                break;

            case PaperSize.PAPER_JIS_B4:
                paperHeight = CREATE_PDF_PAPER_SIZE_B4_HEIGHT;
                break;

            case PaperSize.PAPER_JIS_B5:
                paperHeight = CREATE_PDF_PAPER_SIZE_B5_HEIGHT;
                break;

            default:
                paperHeight = CREATE_PDF_PAPER_SIZE_A4_HEIGHT;
                break;
        }

        // 横面or縦面 判定
        if (landscape) {
            paperHeight = getPaperWidthSizeForPSCommand(paperId, false);
        }

        return paperHeight;
    }

    /**
     * Spinner ID を 用紙ID に変換する
     *
     * @param id spinner id
     * @return 用紙ID
     */
    public static int getPaperId(int id) {
        // Turns a picker position into a PAPER_ id and is the inverse of getSpinnerId for
        // positions 0 to 8. Any other value, such as -1 or 9, maps to PAPER_A4.
        int paperId;
        switch (id) {

            case SPINNER_A3:
                paperId = PaperSize.PAPER_A3;
                break;

            case SPINNER_A4:
                paperId = PaperSize.PAPER_A4;
                break;

            case SPINNER_A5:
                paperId = PaperSize.PAPER_A5;
                break;

            case SPINNER_A6:
                paperId = PaperSize.PAPER_A6;
                break;

            case SPINNER_B4:
                paperId = PaperSize.PAPER_JIS_B4;
                break;

            case SPINNER_B5:
                paperId = PaperSize.PAPER_JIS_B5;
                break;

            case SPINNER_LEGAL:
                paperId = PaperSize.PAPER_LEGAL;
                break;

            case SPINNER_HAGAKI:
                paperId = PaperSize.PAPER_HAGAKI;
                break;

            case SPINNER_LETTER:
                paperId = PaperSize.PAPER_LETTER;
                break;

            default:
                paperId = PaperSize.PAPER_A4;
                break;

        }

        return paperId;
    }

    /**
     * 用紙名をプリンタに送る文字列に変換する
     *
     * @param paperId paper id
     * @return paper size string
     */
    public static String getPaperSizeString(int paperId) {
        // This method never returns null. An unlisted id produces "A4", so the job always carries
        // some size name, even if it does not match the page that was drawn.
        String paperSize;

        switch (paperId) {

            case PAPER_A3:
                paperSize = PJL_A3;
                break;

            case PAPER_A4:
                paperSize = PJL_A4;
                break;

            case PAPER_A5:
                paperSize = PJL_A5;
                break;

            case PAPER_A6:
                paperSize = PJL_A6;
                break;

            case PAPER_JIS_B4:
                paperSize = PJL_B4;
                break;

            case PAPER_JIS_B5:
                paperSize = PJL_B5;
                break;

            case PAPER_LETTER:
                paperSize = PJL_LETTER;
                break;

            case PAPER_LEGAL:
                paperSize = PJL_LEGAL;
                break;

            case PAPER_HAGAKI:
                paperSize = PJL_HAGAKI;
                break;

            default:
                paperSize = PJL_A4;
                break;

        }

        return paperSize;
    }

    /**
     * Letter, Legal and Hagaki get their own ratios, and every other id, A3 through JIS B5 and
     * unknown ones alike, gets 1.414. Each literal is narrowed to float before being widened back
     * to double. The returned value therefore equals the nearest float (for 1.414, about
     * 1.41400003) rather than the decimal written, so compare it with a tolerance.
     */
    public static double getPaperRatio(int paperId) {
        if (paperId == PAPER_LETTER) {
            return (float) 1.294;
        } else if (paperId == PAPER_LEGAL) {
            return (float) 1.647;
        } else if (paperId == PAPER_HAGAKI ) {
            return (float)1.48;
        } else {
            return (float) 1.414;
        }
    }

    /**
     * Turns a PAPER_ id into a picker position. getPaperId(getSpinnerId(p)) returns p for each of
     * the nine listed ids, and an unlisted id selects position 1, the A4 entry.
     */
    public static int getSpinnerId(int paperId) {
        int spinnerId;
        switch (paperId) {

            case PAPER_A3:
                spinnerId = SPINNER_A3;
                break;

            case PAPER_A4:
                spinnerId = SPINNER_A4;
                break;

            case PAPER_A5:
                spinnerId = SPINNER_A5;
                break;

            case PAPER_A6:
                spinnerId = SPINNER_A6;
                break;

            case PAPER_JIS_B4:
                spinnerId = SPINNER_B4;
                break;

            case PAPER_JIS_B5:
                spinnerId = SPINNER_B5;
                break;

            case PAPER_LETTER:
                spinnerId = SPINNER_LETTER;
                break;

            case PAPER_LEGAL:
                spinnerId = SPINNER_LEGAL;
                break;

            case PAPER_HAGAKI:
                spinnerId = SPINNER_HAGAKI;
                break;

            default:
                spinnerId = SPINNER_A4;
                break;

        }

        return spinnerId;
    }
}
