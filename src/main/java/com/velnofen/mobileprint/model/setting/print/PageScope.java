/*
 * Holds an immutable page range for printing, made of a start page, an end page, a maximum and a
 * type. The display methods return the page numbers as text for SCOPE_PRINT, but "-" for
 * CURRENT_PRINT. Instances are Serializable, so they can be written with Java serialization.
 */
package com.velnofen.mobileprint.model.setting.print;

import java.io.Serializable;

public class PageScope implements Serializable {
    private final int start;
    private final int end;
    private final int max;
    private final Type type;

    public PageScope(int start, int end, int max, Type type) {
        this.start = start;
        this.end = end;
        this.max = max;
        this.type = type;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getMax() {
        return max;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        SCOPE_PRINT,
        CURRENT_PRINT
    }

    /**
     * For example, start 3 gives "3" under SCOPE_PRINT but "-" under CURRENT_PRINT, whatever start
     * holds.
     */
    public String getDisplayedStartPage() {
        if (type == Type.CURRENT_PRINT) {
            return "-";
        }
        return String.valueOf(start);
    }

    public String getDisplayedEndPage() {
        if (type == Type.CURRENT_PRINT) {
            return "-";
        }
        return String.valueOf(end);
    }
}
