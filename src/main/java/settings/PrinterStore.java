/*
 * Defines a contract for listing, saving and selecting printers by position; PrinterRepository
 * backs it with SharedPreferences.
 */
package settings;

import java.util.List;

import app.print2.Printer2;

public interface PrinterStore {
    List<Printer2> getPrinters();
    int getSelectedPrinter();
    Printer2 getPrinter(int position);
    void clear();

    int indexOfPrinter(String name, String url);

    void savePrinters(List<Printer2> printerList);

    void setSelectedPrinter(int position);
}
