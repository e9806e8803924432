/*
 * Keeps the registered printers in two levels of SharedPreferences. The "prefPrinterKey" file maps
 * slot keys "Printer0", "Printer1" and so on to the name of a per-printer preference file, and
 * also holds the selected slot. getPrinter resolves a slot to its file and has PrinterFactory
 * build the Printer, while store rewrites the whole list and each printer's file.
 */
package com.velnofen.mobileprint.model.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnofen.mobileprint.model.MyApplication;
import com.velnofen.mobileprint.model.Printer;
import com.velnofen.mobileprint.model.PrinterFactory;

import java.util.ArrayList;
import java.util.List;

public class PrinterRepository implements PrinterRepositoryInterface {

    private static final String TAG = "PrinterRepository";
    private final Context context;
    private final SharedPreferences sharedPreferences;
    private final PrinterFactory printerFactory;

    public PrinterRepository(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("prefPrinterKey", Context.MODE_PRIVATE);
        printerFactory = new PrinterFactory();
    }

    @Override
    public int getSelectedIndex() {
        // -1 means no printer is selected.
        return sharedPreferences.getInt("SELECT_PRINTER", -1);
    }

    @Override
    public void setSelectedIndex(int index) {
        sharedPreferences.edit().putInt("SELECT_PRINTER", index).apply();
    }

    protected String getPreferenceName(int index) {
        // Newlines are stripped from the stored file name. An empty result marks the slot as
        // unused.
        return sharedPreferences.getString("Printer" + index, "").replace("\n", "");
    }

    @Override
    public Printer getPrinter(int index) {
        String printerPreferenceKey = getPreferenceName(index);
        if (printerPreferenceKey.isEmpty())
            return null;
        SharedPreferences pref = context.getSharedPreferences(printerPreferenceKey, Context.MODE_PRIVATE);
        return printerFactory.create(pref);
    }

    @Override
    public List<Printer> getAllPrinter() {
        List<Printer> printers = new ArrayList<>();
        // Scans every slot up to the application maximum and skips empty ones, so list positions
        // can differ from slot numbers when there are gaps.
        for (int i = 0; i < MyApplication.getRegisteredPrinterMaxSize(); i++) {
            Printer printer = getPrinter(i);
            if (printer != null) {
                printers.add(printer);
            }
        }
        return printers;
    }

    @Override
    public void store(List<Printer> printers) {
        // The selection is read first because the clear below also erases SELECT_PRINTER. It is
        // written back afterwards by position, not by printer.
        int selectedIndex = getSelectedIndex();

        SharedPreferences.Editor mainEditor = sharedPreferences.edit().clear();
        // Printers are renumbered from 0 in list order.
        for (int i = 0; i < printers.size(); i++) {
            Printer printer = printers.get(i);
            mainEditor.putString("Printer" + i, printer.getPreferenceName());
            storePrinter(printer);
        }
        mainEditor.apply();

        setSelectedIndex(selectedIndex);
    }

    protected void storePrinter(Printer printer) {
        SharedPreferences.Editor editor = context.getSharedPreferences(printer.getPreferenceName(), Context.MODE_PRIVATE).edit();
        // The old contents are cleared and applied before save writes through the same editor, so
        // keys the printer no longer writes do not remain.
        editor.clear().apply();
        printer.save(editor);
    }

    @Override
    public int indexOf(final String printerName, final String description) {

        Printer printer = new Printer(printerName) {
            @Override
            public String getDescription() {
                return description;
            }
        };

        // The match rests on Printer's equals, compared against an anonymous instance that carries
        // the given name and description.
        return getAllPrinter().indexOf(printer);
    }


    @Override
    public void clear() {
        sharedPreferences.edit().clear().commit();
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }
}
