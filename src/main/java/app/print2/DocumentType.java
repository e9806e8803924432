/*
 * Enumerates the kinds of document the printing code tells apart.
 */
package app.print2;

public enum DocumentType {
    MULTIPLE, PDF, PDF_IMAGE, TXT, TXT_IMAGE, WEB, SPLIT_WEB, CAMERA, UNKNOWN
}
