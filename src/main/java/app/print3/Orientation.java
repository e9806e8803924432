/*
 * Enumerates page orientation as portrait, landscape or UNKNOWN, three constants.
 */
package app.print3;

public enum Orientation {

    PORTRAIT, LANDSCAPE, UNKNOWN

}
