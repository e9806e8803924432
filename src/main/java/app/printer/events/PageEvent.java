/*
 * Reports a page event from a w_2 source, carrying the i0_2 page and its page number, both fixed
 * at construction.
 */
package app.printer.events;

import java.util.EventObject;

import q5.i0_2;
import q5.w_2;

public class PageEvent extends EventObject {
    private int pageNumber;
    private i0_2 page;

    public PageEvent(w_2 source, i0_2 page, int pageNumber) {
        super(source);
        this.page = page;
        this.pageNumber = pageNumber;
    }
}
