/*
 * Shows the selected printer's details as list rows: a device section, then a supplies section.
 * onCreate reads the launching intent's extras (name, status, colour flag and a serialized
 * PrinterInfo) and creates a repository. It binds an InfoAdapter to the list, then fills the list
 * through addDeviceInfo and addSupplyInfo. Each row gets a number: 1 for a section header, 2 for a
 * device row and 3 for a supply row. In landscape, supply rows go into a second list bound to a
 * right-hand view when the layout has one.
 */
package com.velnofen.mobileprint.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ListView;

import com.velnofen.mobileprint.R;

import org.apache.commons.lang3.StringUtils;

import app.print.InfoAdapter;
import app.print.PrinterInfo;
import app.print.PrinterOption;

import settings.PrinterRepository;
import settings.PrinterStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import app.print2.AuthPrinter;
import app.print2.Printer2;

public class PrinterInfoActivity extends BaseActivity {

    /**
     * Created in onCreate before any rows are built; addDeviceInfo and isWirelessPrinter both look
     * up the currently selected printer through it.
     */
    private PrinterStore printerManager;
    /**
     * Taken from the "printer_type" extra and true when that extra is absent. It picks the colour
     * or mono label and gates the cyan, magenta, yellow, belt and fuser rows.
     */
    private boolean colorPrinter;
    /**
     * Kept as a field so addDeviceInfo can read the name and status extras after onCreate stores
     * it.
     */
    private Intent intent;

    /**
     * Needs printerManager, intent and colorPrinter already set. It appends one header row with an
     * empty value, then four type-2 rows: name, address, status and printer type.
     */
    private void addDeviceInfo(List<PrinterOption> printerOptionList) {
        Printer2 printer = printerManager.getPrinter(printerManager
                .getSelectedPrinter());
        String printerName = intent.getStringExtra("printer_name");
        // A missing or empty name extra falls back to the stored name, so an extra of "" still
        // shows the repository's name.
        if (StringUtils.isEmpty(printerName)) {
            printerName = printer.getName();
        }
        printerOptionList.add(new PrinterOption(
                getString(R.string.printer_info_base), "",
                1));
        printerOptionList.add(new PrinterOption(
                getString(R.string.printer_info_name), printerName,
                2));
        String address = "";
        // Both branches show getHost; only the label differs, SSID for an AuthPrinter and IP
        // address otherwise.
        if (isWirelessPrinter()) {
            address = printer.getHost();
            printerOptionList.add(new PrinterOption(
                    getString(R.string.device_SSID), address,
                    2));
        } else {
            address = printer.getHost();
            printerOptionList.add(new PrinterOption(
                    getString(R.string.ip_address), address,
                    2));
        }
        String printerOnline = intent.getStringExtra("printer_status");
        // The status extra must be present, or this throws a NullPointerException. Only the exact
        // text "TRUE" shows online, so "true" or "1" shows offline.
        Objects.requireNonNull(printerOnline);
        if (printerOnline.equals("TRUE")) {
            printerOnline = getString(R.string.printer_info_online);
        } else {
            printerOnline = getString(R.string.printer_info_offline);
        }
        printerOptionList.add(new PrinterOption(
                getString(R.string.printer_info_printer_status),
                printerOnline, 2));
        String printerType = "";
        if (colorPrinter) {
            printerType = getString(R.string.printer_info_color);
        } else {
            printerType = getString(R.string.printer_info_mono);
        }
        printerOptionList.add(new PrinterOption(
                getString(R.string.printer_info_printer_type), printerType,
                2));
    }

    /**
     * Each value is a number from pi followed by the scale string, so a reading of 45 shows as
     * "45" plus that suffix. Black toner is always listed, whatever its value.
     */
    private void addSupplyInfo(List<PrinterOption> printerOptionList,
                               PrinterInfo pi) {
        printerOptionList.add(new PrinterOption(
                getString(R.string.printer_info_supplies), "",
                1));
        String toner = pi.getConsumableA() + getString(R.string.printer_info_scale);
        printerOptionList.add(new PrinterOption(
                getString(R.string.printer_info_toner_black), toner,
                3));
        if (colorPrinter) {
            String toner2 = pi.getConsumableB() + getString(R.string.printer_info_scale);
            String toner3 = pi.getConsumableC() + getString(R.string.printer_info_scale);
            String toner4 = pi.getConsumableD() + getString(R.string.printer_info_scale);
            HashMap<Integer, String> tonerColor = new HashMap<Integer, String>();
            tonerColor.put(R.string.printer_info_toner_cyan, toner2);
            tonerColor.put(R.string.printer_info_toner_magenta, toner3);
            tonerColor.put(R.string.printer_info_toner_yellow, toner4);
            // The three colour rows appear in the map's iteration order, which HashMap does not
            // tie to the order of the put calls.
            Set<Map.Entry<Integer, String>> set = tonerColor.entrySet();
            for (Iterator<Map.Entry<Integer, String>> it = set.iterator(); it
                    .hasNext(); ) {
                Map.Entry<Integer, String> entry = it.next();
                printerOptionList.add(new PrinterOption(
                        getString(entry.getKey()), entry.getValue(),
                        3));
            }
        }
        String dianeji = pi.getErrorDetail();
        // The error detail picks an extra fifth-colour row: "WHITE" or "CLEAR" adds a white or
        // clear toner row with the alert level. A null detail, any other text or an alert level of
        // -1 adds nothing.
        if (dianeji != null && -1 != pi.getAlertLevel()) {
            String extraToner = pi.getAlertLevel() + getString(R.string.printer_info_scale);
            if ("WHITE".equals(dianeji)) {
                printerOptionList.add(new PrinterOption(
                        getString(R.string.printer_info_toner_white), extraToner,
                        3));
            } else if ("CLEAR".equals(dianeji)) {
                printerOptionList.add(new PrinterOption(
                        getString(R.string.printer_info_toner_clear), extraToner,
                        3));
            }
        }
        // -1 means no reading, and the row is left out. Any other value, including 0, is shown.
        if (-1 != pi.getTonerRemainingPercent()) {
            String drum = pi.getTonerRemainingPercent() + getString(R.string.printer_info_scale);
            printerOptionList.add(new PrinterOption(
                    getString(R.string.printer_info_drum_black), drum,
                    3));
        }

        if (colorPrinter) {
            // On colour printers each of these three readings is checked on its own, so one -1
            // hides only its own row.
            if (-1 != pi.getDrumRemainingPercent()) {
                String drum2 = pi.getDrumRemainingPercent() + getString(R.string.printer_info_scale);
                printerOptionList.add(new PrinterOption(
                        getString(R.string.printer_info_drum_cyan), drum2,
                        3));
            }
            if (-1 != pi.getWasteRemainingPercent()) {
                String drum3 = pi.getWasteRemainingPercent() + getString(R.string.printer_info_scale);
                printerOptionList.add(new PrinterOption(
                        getString(R.string.printer_info_drum_magenta), drum3,
                        3));
            }
            if (-1 != pi.getFuserRemainingPercent()) {
                String drum4 = pi.getFuserRemainingPercent() + getString(R.string.printer_info_scale);
                printerOptionList.add(new PrinterOption(
                        getString(R.string.printer_info_drum_yellow), drum4,
                        3));
            }
        }
        // Same WHITE/CLEAR choice as for the toner row, but it uses the cartridge percentage, so
        // the two rows can appear independently.
        if (dianeji != null && -1 != pi.getCartridgeRemainingPercent()) {
            String extraDrum = pi.getCartridgeRemainingPercent() + getString(R.string.printer_info_scale);
            if ("WHITE".equals(dianeji)) {
                printerOptionList.add(new PrinterOption(
                        getString(R.string.printer_info_drum_white), extraDrum,
                        3));
            } else if ("CLEAR".equals(dianeji)) {
                printerOptionList.add(new PrinterOption(getString(R.string.printer_info_drum_clear), extraDrum, 3));
            }
        }
        if (-1 != pi.getTankRemainingPercent()) {
            String drumBox = pi.getTankRemainingPercent() + getString(R.string.printer_info_scale);
            printerOptionList.add(new PrinterOption(
                    getString(R.string.printer_info_toner_waste), drumBox,
                    3));
        }
        if (colorPrinter) {
            // Unlike the rows above, belt and fuser have no -1 check, so a -1 reading is shown as
            // "-1" plus the scale string.
            String belt = pi.getImageRemainingPercent() + getString(R.string.printer_info_scale);
            printerOptionList.add(new PrinterOption(
                    getString(R.string.printer_info_belt), belt,
                    3));
            String fuser = pi.getDeveloperRemainingPercent() + getString(R.string.printer_info_scale);
            printerOptionList.add(new PrinterOption(
                    getString(R.string.printer_info_fuser), fuser,
                    3));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras and the repository are stored before addDeviceInfo runs, because that method
        // reads these fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_info);
        intent = getIntent();
        colorPrinter = intent.getBooleanExtra("printer_type", true);
        printerManager = new PrinterRepository(this);
        ListView printInfoListView;
        List<PrinterOption> printerOptionList = new ArrayList<PrinterOption>();
        // The adapter gets the list while it is still empty; the rows are appended to that same
        // list object afterwards.
        InfoAdapter printerInfoAdapter = new InfoAdapter(this,
                R.layout.listview_custom_printer_info, printerOptionList);
        printInfoListView = (ListView) findViewById(R.id.printerInfoListView);
        printInfoListView.setAdapter(printerInfoAdapter);
        addDeviceInfo(printerOptionList);
        // The printerInfo extra must be present, because addSupplyInfo calls its getters without
        // checking for null.
        PrinterInfo pi = (PrinterInfo) intent
                .getSerializableExtra("printerInfo");

        Configuration mConfiguration = this.getResources()
                .getConfiguration();
        int ori = mConfiguration.orientation;
        // In landscape the supplies go into a separate right-hand list, if the layout has one
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            printInfoListView = (ListView) findViewById(R.id.printerInfoListView_right);
            if (printInfoListView != null) {
                // The local list is replaced, so the supply rows go only to the right-hand adapter
                // while the device rows stay in the left list. In portrait, or when the layout has
                // no right-hand view, the supplies follow the device rows in one list.
                printerOptionList = new ArrayList<PrinterOption>();
                InfoAdapter printerInfoAdapter_right = new InfoAdapter(
                        this, R.layout.listview_custom_printer_info,
                        printerOptionList);
                printInfoListView.setAdapter(printerInfoAdapter_right);
            }
        }
        addSupplyInfo(printerOptionList, pi);
    }

    /**
     * True only when the selected printer is an AuthPrinter. This choice decides whether the
     * address row is labelled as an SSID or as an IP address.
     */
    private boolean isWirelessPrinter() {
        Printer2 printer = printerManager.getPrinter(printerManager
                .getSelectedPrinter());
        if (printer instanceof AuthPrinter) {
            return true;
        }
        return false;
    }

}
