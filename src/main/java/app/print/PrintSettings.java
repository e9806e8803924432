/*
 * Parcelable bundle of print-job settings: file name, title, copy count, three margins, paper,
 * orientation, page count and index, two page-layout lists, and printer capabilities. The private
 * Parcel constructor rebuilds an instance by reading the values back in exactly the order
 * writeToParcel writes them, and CREATOR exposes that constructor to the platform.
 */
package app.print;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import app.print2.DocumentType;
import app.print2.PrinterCapabilities;
import app.print3.Orientation;

public class PrintSettings implements Parcelable {
    public static final Parcelable.Creator<PrintSettings> CREATOR = new Parcelable.Creator<PrintSettings>() {
        public PrintSettings createFromParcel(Parcel parcel) {
            return new PrintSettings(parcel);
        }

        public PrintSettings[] newArray(int size) {
            return new PrintSettings[size];
        }
    };

    private String fileName;
    private ArrayList<PageLayout> pages;
    private ArrayList<PageLayout> selectedPages;
    /**
     * Only left, right and top margins are kept; no bottom margin is stored or parcelled.
     */
    private float marginLeft;
    private float marginRight;
    private float marginTop;
    private PrinterCapabilities options;
    private DocumentType paper;
    private Orientation orientation;
    private int pageCount;
    private int pageIndex;
    private int copies;
    private String title;

    /**
     * Until the setters run, every reference field is null and every number is zero.
     */
    public PrintSettings() {
    }

    /**
     * Parcel values carry no names, so this order must mirror writeToParcel: copies, left, top and
     * right margins, title, file name, paper, orientation, page count, page index, pages, selected
     * pages, options. Reordering either side shifts every read after it.
     */
    private PrintSettings(Parcel parcel) {
        this.copies = parcel.readInt();

        this.marginLeft = parcel.readFloat();

        this.marginTop = parcel.readFloat();

        this.marginRight = parcel.readFloat();

        this.title = parcel.readString();
        this.fileName = parcel.readString();
        // paper, orientation and options travel as Java-serialized objects rather than as
        // Parcelables.
        this.paper = ((DocumentType) parcel.readSerializable());
        this.orientation = ((Orientation) parcel.readSerializable());
        this.pageCount = parcel.readInt();
        this.pageIndex = parcel.readInt();

        // Both lists are created before readList because readList appends to an existing list.
        // PageLayout's class loader lets the parcel find that class's CREATOR.
        this.pages = new ArrayList<>();

        this.selectedPages = new ArrayList<>();

        parcel.readList(this.pages, PageLayout.class.getClassLoader());
        parcel.readList(this.selectedPages, PageLayout.class.getClassLoader());

        this.options = ((PrinterCapabilities) parcel.readSerializable());
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    /**
     * The caller's list is stored itself, not a copy, so later edits by the caller show up through
     * getPages.
     */
    public void setPages(ArrayList<PageLayout> pages) {
        this.pages = pages;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public void setSelectedPages(ArrayList<PageLayout> selectedPages) {
        this.selectedPages = selectedPages;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setMarginRight(float marginRight) {
        this.marginRight = marginRight;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public PrinterCapabilities getOptions() {
        return this.options;
    }

    public float getMarginTop() {
        return this.marginTop;
    }

    public float getMarginLeft() {
        return this.marginLeft;
    }

    public int describeContents() {
        return 0;
    }

    public DocumentType getPaper() {
        return this.paper;
    }

    public String getTitle() {
        return this.title;
    }

    public Orientation getOrientation() {
        return this.orientation;
    }

    public ArrayList<PageLayout> getPages() {
        return this.pages;
    }

    public int getPageCount() {
        return this.pageCount;
    }

    public int getCopies() {
        return this.copies;
    }

    public ArrayList<PageLayout> getSelectedPages() {
        return this.selectedPages;
    }

    public String getFileName() {
        return this.fileName;
    }

    public float getMarginRight() {
        return this.marginRight;
    }

    public int getPageIndex() {
        return this.pageIndex;
    }

    public void setOptions(PrinterCapabilities options) {
        this.options = options;
    }

    /**
     * This order is the contract the Parcel constructor reads back; flag is not used.
     */
    public void writeToParcel(Parcel out, int flag) {
        out.writeInt(this.copies);

        out.writeFloat(this.marginLeft);

        out.writeFloat(this.marginTop);

        out.writeFloat(this.marginRight);

        out.writeString(this.title);
        out.writeString(this.fileName);
        out.writeSerializable(this.paper);
        out.writeSerializable(this.orientation);
        out.writeInt(this.pageCount);
        out.writeInt(this.pageIndex);
        out.writeList(this.pages);
        out.writeList(this.selectedPages);
        out.writeSerializable(this.options);
    }

    public void setMarginTop(float marginTop) {
        this.marginTop = marginTop;
    }

    public void setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setPaper(DocumentType paper) {
        this.paper = paper;
    }
}
