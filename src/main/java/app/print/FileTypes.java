/*
 * Maps the ending of a file name to an integer type code, and groups the codes into two sets.
 * printableTypes holds codes 0–11 (image, txt and pdf endings). officeTypes holds codes 12–23
 * (pptx, ppt, xlsx, xls, docx and doc endings).
 */
package app.print;

import java.util.HashSet;

public class FileTypes {
    /**
     * Matching checks a plain suffix, not an extension after a dot, so "report_jpg" also returns
     * 0. Only all-lowercase or all-uppercase endings match, so "photo.Jpg" returns -1. A null name
     * also returns -1, as does any other ending.
     */
    public static int typeOf(String fileName) {
        if (fileName != null) {
            if (fileName.endsWith("jpg"))
                return 0;
            if (fileName.endsWith("JPG"))
                return 1;
            if (fileName.endsWith("jpeg"))
                return 2;
            if (fileName.endsWith("JPEG"))
                return 3;
            if (fileName.endsWith("png"))
                return 4;
            if (fileName.endsWith("PNG"))
                return 5;
            if (fileName.endsWith("bmp"))
                return 6;
            if (fileName.endsWith("BMP"))
                return 7;
            if (fileName.endsWith("gif"))
                return 8;
            if (fileName.endsWith("GIF"))
                return 9;
            // txt and pdf fold both cases into one code each (10 and 11). The image and office
            // endings keep a separate code for each case.
            if (fileName.endsWith("txt") || fileName.endsWith("TXT"))
                return 10;
            if (fileName.endsWith("pdf") || fileName.endsWith("PDF"))
                return 11;
            if (fileName.endsWith("pptx"))
                return 12;
            if (fileName.endsWith("PPTX"))
                return 13;
            if (fileName.endsWith("ppt"))
                return 14;
            if (fileName.endsWith("PPT"))
                return 15;
            if (fileName.endsWith("xlsx"))
                return 16;
            if (fileName.endsWith("XLSX"))
                return 17;
            if (fileName.endsWith("xls"))
                return 18;
            if (fileName.endsWith("XLS"))
                return 19;
            if (fileName.endsWith("docx"))
                return 20;
            if (fileName.endsWith("DOCX"))
                return 21;
            if (fileName.endsWith("doc"))
                return 22;
            if (fileName.endsWith("DOC"))
                return 23;
        }
        return -1;
    }

    /**
     * A new set is built on every call, so a caller can change it without affecting later calls.
     * It holds every code typeOf returns for image, text and PDF endings.
     */
    public static HashSet<Integer> printableTypes() {
        HashSet<Integer> set = new HashSet<>();
        set.add(0);
        set.add(1);
        set.add(2);
        set.add(3);
        set.add(4);
        set.add(5);
        set.add(6);
        set.add(7);
        set.add(8);
        set.add(9);
        set.add(10);
        set.add(11);
        return set;
    }

    /**
     * Also a new set per call. Together with printableTypes it covers every code typeOf can return
     * except -1, which is in neither set.
     */
    public static HashSet<Integer> officeTypes() {
        HashSet<Integer> fileTypes = new HashSet<>();
        fileTypes.add(12);
        fileTypes.add(13);
        fileTypes.add(14);
        fileTypes.add(15);
        fileTypes.add(16);
        fileTypes.add(17);
        fileTypes.add(18);
        fileTypes.add(19);
        fileTypes.add(20);
        fileTypes.add(21);
        fileTypes.add(22);
        fileTypes.add(23);
        return fileTypes;
    }
}
