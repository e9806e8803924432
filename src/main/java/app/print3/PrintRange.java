/*
 * Holds an immutable, serializable page range for printing, along with a scope that decides
 * whether the page bounds matter at all.
 */
package app.print3;

import java.io.Serializable;

public class PrintRange implements Serializable {

    public enum PrintScope {SCOPE_PRINT, CURRENT_PRINT}

    private final int firstPage;
    private final int lastPage;
    private final int pageCount;
    private final PrintScope scope;

    public PrintRange(int firstPage, int lastPage, int pageCount, PrintScope scope){
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        this.pageCount = pageCount;
        this.scope = scope;
    }

    public int getLastPage() {
        return lastPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getFirstPage() {
        return firstPage;
    }

    public PrintScope getScope() {
        return scope;
    }

    public boolean isValidRange(){
        // CURRENT_PRINT passes with no bounds check; otherwise pages are 1-based and inclusive,
        // e.g. 2..5 of 5 is valid, while 0..3 or 4..6 of 5 fails.
        return scope == PrintScope.CURRENT_PRINT || (firstPage>=1 && firstPage<=lastPage && lastPage<=pageCount);
    }
}
