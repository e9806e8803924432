/*
 * Declares access to the registered printer list, the selected printer index, lookup by name and
 * description, and the underlying preferences.
 */
package com.velnofen.mobileprint.model.repository;

import android.content.SharedPreferences;

import com.velnofen.mobileprint.model.Printer;

import java.util.List;

public interface PrinterRepositoryInterface {

    int getSelectedIndex();

    void setSelectedIndex(int selectedPrinterIndex);

    Printer getPrinter(int index);

    List<Printer> getAllPrinter();

    void store(List<Printer> printer);

    void clear();

    int indexOf(String printerName, String description);

    SharedPreferences getSharedPreferences();
}
