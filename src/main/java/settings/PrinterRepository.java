/*
 * Keeps the printer list on two levels of SharedPreferences. "prefPrinterKey" maps slot keys
 * "Printer0", "Printer1", … to printer ids and holds the selected position, and each id names its
 * own file that PrinterFactory turns back into a Printer2. savePrinters rewrites the index and
 * every printer file; getPrinters walks the slots and skips empty ones.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnofen.mobileprint.model.MyApplication;

import java.util.ArrayList;
import java.util.List;

import app.print2.Printer2;
import app.print2.PrinterFactory;

public class PrinterRepository implements PrinterStore {

    private final Context context;
    private final SharedPreferences prefs;
    private final PrinterFactory printerFactory;

    public PrinterRepository(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("prefPrinterKey", Context.MODE_PRIVATE);
        printerFactory = new PrinterFactory();
    }

    @Override
    public List<Printer2> getPrinters() {
        List<Printer2> printers = new ArrayList<>();
        // Slots are scanned only up to MyApplication.getMaxPrinterLength(), so entries stored at
        // higher slots are not returned.
        for (int i = 0; i < MyApplication.getMaxPrinterLength(); ++i) {
            Printer2 printer = getPrinter(i);
            if (printer != null) {
                printers.add(printer);
            }
        }
        return printers;
    }

    @Override
    public int getSelectedPrinter() {
        return prefs.getInt("SELECT_PRINTER", -1);
    }

    @Override
    public Printer2 getPrinter(int i) {
        String printerName = getPrinterName(i);
        // A missing slot reads as "" and yields null, which getPrinters skips.
        if (printerName.isEmpty()) return null;
        SharedPreferences printerPrefs = context.getSharedPreferences(printerName, Context.MODE_PRIVATE);
        return printerFactory.createFromPreferences(printerPrefs);
    }
    @Override
    public void clear() {
        prefs.edit().clear().commit();
    }

    @Override
    public int indexOfPrinter(String deviceName, String location) {
        // Returns -1 when nothing matches. savePrinters writes slots 0..n-1 without gaps, so after
        // it the returned index equals the slot number used by getPrinter.
        Printer2 newPrinter = new Printer2(deviceName) {
            @Override
            public String getHost() {
                return location;
            }
        };
        // Probe printer with the given name and host, matched against the stored list via equals
        return getPrinters().indexOf(newPrinter);
    }

    @Override
    public void savePrinters(List<Printer2> printers) {

        // This is read before the clear() below, because clearing drops SELECT_PRINTER too. The
        // number is restored unchanged, so it points to whatever printer now sits at that
        // position.
        int selectedPrinterPrev = getSelectedPrinter();

        SharedPreferences.Editor editor = prefs.edit().clear();

        for (int i = 0; i < printers.size(); ++i) {
            Printer2 printer = printers.get(i);
            editor.putString("Printer" + i, printer.getId());
            savePrinterSettings(printer);
        }

        editor.apply();

        setSelectedPrinter(selectedPrinterPrev);
    }

    @Override
    public void setSelectedPrinter(int selectedPrinter) {
        prefs.edit().putInt("SELECT_PRINTER", selectedPrinter).apply();
    }

    protected String getPrinterName(int i) {
        // Newlines are stripped from the stored id before it is used as a file name.
        return prefs.getString("Printer" + i, "").replace("\n", "");
    }


    protected void savePrinterSettings(Printer2 printer) {
        SharedPreferences preferences = context.getSharedPreferences(printer.getId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Wipes the printer's own file first, so keys it no longer writes do not linger.
        editor.clear().apply();

        printer.saveToPreferences(editor);
    }

}
