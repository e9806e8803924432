/*
 * Holds portrait width and height pairs for named paper sizes, all in one shared unit, each width
 * below its height. The three legal sizes share the letter width, and in the A series each height
 * equals the next larger width, as A5_HEIGHT matches A4_WIDTH.
 */
package com.velnofen.mobileprint.scanner;

class PaperSize {
    public static final int LETTER_WIDTH = 8500;
    public static final int LETTER_HEIGHT = 11000;
    public static final int LEGAL13WIDTH = 8500;
    public static final int LEGAL13HEIGHT = 13000;
    public static final int LEGAL13_5WIDTH = 8500;
    public static final int LEGAL13_5HEIGHT = 13500;
    public static final int LEGAL14WIDTH = 8500;
    public static final int LEGAL14HEIGHT = 14000;
    public static final int EXECUTIVEWIDTH = 7252;
    public static final int EXECUTIVEHEIGHT = 10500;
    public static final int A4_WIDTH = 8268;
    public static final int A4_HEIGHT = 11693;
    public static final int B5_WIDTH = 7165;
    public static final int B5_HEIGHT = 10118;
    public static final int A5_WIDTH = 5827;
    public static final int A5_HEIGHT = 8268;
    public static final int A6_WIDTH = 4134;
    public static final int A6_HEIGHT = 5827;
}
