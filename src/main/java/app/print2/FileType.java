/*
 * Classifies a document as PDF, PCL or any other format, with OTHER as the catch-all.
 */
package app.print2;

public enum FileType {
    PDF,
    PCL,
    OTHER
}
