/*
 * Robolectric tests open PrinterSettingActivity and cover the SNMP and WS-Discovery searches,
 * adding a printer by address, the per-printer menu and the limit on printer count, with a
 * PrinterStub answering the reads. setUp starts the stub as model "C844", agrees to the licence
 * and aims the SNMP search at the stub's host. Each test then changes the stub's name, colour,
 * duplex, commands or model before openScreen builds the activity. The helpers copy user steps:
 * the dialog helpers look the dialog up by the "Dialog_Tag" fragment tag, clicks are followed by
 * idling the main looper, and waitFor polls for results from background reads.
 */
package com.velnofen.mobileprint.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.model.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.print.PrinterInfo;
import app.network.WifiCredentials;
import app.print2.AuthPrinter;
import app.print2.FileType;
import app.print2.Printer;
import app.print2.Printer2;
import app.print2.PrinterCapabilities;
import app.printui.MessageDialogFragment;
import app.printui.PrinterEditDialogFragment;
import app.printui.PrinterOptionsDialog;
import settings.CommonSettingsStore;
import settings.PrinterRepository;
import snmp.AuthConfig;
import stubs.PrinterStub;
import wsd.transport.WsdSearchManager;

/**
 * The printer settings screen as the home screen opens it, against the stand-in printer on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingActivityTest {
    private PrinterStub printer;
    private Context context;
    private CommonSettingsStore settings;
    /**
     * Set by openScreen; every helper that touches the screen reads it, so each test must call
     * openScreen first.
     */
    private PrinterSettingActivity activity;

    @Before
    public void setUp() throws Exception {
        printer = PrinterStub.start();
        // a model outside the two model groups: its capability read includes the PDL
        printer.model = "C844";
        context = RuntimeEnvironment.getApplication();
        settings = new CommonSettingsStore(context);
        // as the licence dialog's agree button stores it
        settings.setAgreedToLicense(true);
        // the SNMP search address: the subnet setting with a host mask gives the printer's address
        settings.setSubnetSetting(new AuthConfig(true, printer.host, "255.255.255.255"));
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    /**
     * An SNMP search finds the stub, and picking it and confirming stores it as the only printer
     * at index 0, which also becomes the selected printer.
     */
    @Test
    public void snmpSearchListsThePrinterAndRegistersTheChosenOne() {
        printer.name = "Office";
        openScreen();

        activity.findViewById(R.id.serch).performClick();
        ListView found = activity.findViewById(R.id.list_printer_setting_printer1);
        // The search runs in the background, so the list is polled until it holds exactly one hit.
        waitFor(() -> found.getAdapter().getCount() == 1);
        Printer2 hit = (Printer2) found.getAdapter().getItem(0);
        assertEquals("Office", hit.getName());
        assertEquals(printer.host, hit.getHost());

        // Clicking the hit opens a confirmation dialog, and only its positive button stores the
        // printer.
        shadowOf(found).performItemClick(0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        List<Printer2> stored = new PrinterRepository(context).getPrinters();
        assertEquals(1, stored.size());
        assertEquals("Office", stored.get(0).getName());
        assertEquals(printer.host, ((Printer) stored.get(0)).getIpAddress());
        assertEquals(0, new PrinterRepository(context).getSelectedPrinter());
    }

    /**
     * A WS-Discovery search returns the stub as a Printer that carries capabilities: no colour, no
     * duplex, and a PDL taken from the command set "PJL,PDF".
     */
    @Test
    public void wsdSearchListsThePrinterWithColourDuplexAndPdl() {
        printer.name = "Lab";
        printer.color = false;
        printer.duplex = false;
        printer.commands = "PJL,PDF";
        // no XAddrs in ProbeMatches: the app resolves the endpoint first
        printer.xAddrsInProbe = false;
        settings.setSearchType("WSD");
        // the WS-Discovery address setting points the probe at the stand-in
        settings.getPreferences().edit().putString("wsd_multicast_address", printer.host).commit();
        // Each WS-Discovery engine takes the next local port of 49152-49999; start this screen's at
        // a random one, so that a search in another test process on this machine does not hold it.
        for (int i = new Random().nextInt(800); i > 0; i--) {
            // Each instance is created only to use up one local port, and all of them are
            // discarded.
            new WsdSearchManager(settings);
        }
        openScreen();

        activity.findViewById(R.id.serch).performClick();
        ListView found = activity.findViewById(R.id.list_printer_setting_printer1);
        waitFor(() -> found.getAdapter().getCount() == 1);
        Printer hit = (Printer) found.getAdapter().getItem(0);
        assertEquals("Lab", hit.getName());
        assertEquals(printer.host, hit.getIpAddress());
        assertFalse(hit.getSettings().getCanColorPrint());
        assertFalse(hit.getSettings().getCanDuplexPrint());
        assertEquals(FileType.PDF, hit.getSettings().getPdl());
    }

    /**
     * Three octets are refused with the invalid-value toast before anything is read or stored. A
     * real address is read in the background and then stored. Repeating the same name and address
     * is refused with the already-registered toast.
     */
    @Test
    public void addByAddressReadsThePrinterAndRefusesAMalformedAddress() {
        printer.color = false;
        printer.duplex = false;
        printer.commands = "PJL,PDF";
        openScreen();

        openAddDialog();
        enterPrinter("Front desk", "127.0.0");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The refusal is shown right after the click, so no waiting is needed, unlike the valid
        // address below.
        assertEquals(context.getString(R.string.toast_invalid_value), ShadowToast.getTextOfLatestToast());
        assertTrue(new PrinterRepository(context).getPrinters().isEmpty());

        openAddDialog();
        enterPrinter("Front desk", printer.host);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> new PrinterRepository(context).getPrinters().size() == 1);
        Printer stored = (Printer) new PrinterRepository(context).getPrinters().get(0);
        assertEquals("Front desk", stored.getName());
        assertEquals(printer.host, stored.getIpAddress());
        assertFalse(stored.getSettings().getCanColorPrint());
        assertFalse(stored.getSettings().getCanDuplexPrint());
        assertEquals(FileType.PDF, stored.getSettings().getPdl());
        assertEquals(0, new PrinterRepository(context).getSelectedPrinter());

        // the same name and address again: refused as registered
        openAddDialog();
        enterPrinter("Front desk", printer.host);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.toast_fail_registered_ip), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new PrinterRepository(context).getPrinters().size());
    }

    /**
     * With the colour-only switch on, a search for a mono stub ends with an empty list.
     */
    @Test
    public void colourOnlySearchLeavesOutAMonoPrinter() {
        printer.color = false;
        settings.setSnmpSearchTimeout(0);
        openScreen();

        ((Switch) activity.findViewById(R.id.printer_setting_color_switch)).setChecked(true);
        View search = activity.findViewById(R.id.serch);
        search.performClick();
        // Waits until the search button is enabled again, which the test treats as the search
        // having ended.
        waitFor(search::isEnabled);
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_printer_setting_printer1)).getAdapter().getCount());
    }

    /**
     * The stored list holds two network printers at the stub's host and one AuthPrinter with Wi-Fi
     * credentials, with index 0 selected. In the item menu, entry 0 edits and entry 1 deletes,
     * with a confirmation dialog.
     */
    @Test
    public void renameDeleteAndSelectARegisteredPrinter() {
        store(new Printer("First", new PrinterCapabilities(), printer.host),
                new Printer("Second", new PrinterCapabilities(), printer.host),
                new AuthPrinter("Wireless", new PrinterCapabilities(), new WifiCredentials("stand-in-ap", "secret", "key")));
        openScreen();
        ListView registered = activity.findViewById(R.id.list_printer_setting_printer2);

        shadowOf(registered).performItemClick(1);
        // A plain item click selects that printer.
        assertEquals(1, new PrinterRepository(context).getSelectedPrinter());

        // a network printer is renamed after the printer is read at its address
        chooseItemMenu(registered, 0, 0);
        enterPrinter("Renamed", printer.host);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Renamed".equals(new PrinterRepository(context).getPrinters().get(0).getName()));
        // After the edit of printer 0, the selection is back at 0.
        assertEquals(0, new PrinterRepository(context).getSelectedPrinter());

        chooseItemMenu(registered, 1, 1);
        // The delete confirmation is a plain AlertDialog, so it is found as the latest dialog and
        // not through the fragment tag.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<Printer2> stored = new PrinterRepository(context).getPrinters();
        // Deleting "Second" at position 1 moves "Wireless" up to index 1 and leaves the selection
        // at 0.
        assertEquals(2, stored.size());
        assertEquals("Renamed", stored.get(0).getName());
        assertEquals("Wireless", stored.get(1).getName());
        assertEquals(0, new PrinterRepository(context).getSelectedPrinter());

        // a Wi-Fi printer keeps its network and takes the new name
        chooseItemMenu(registered, 1, 0);
        // Only the name field is filled, and no wait follows: editing the Wi-Fi printer stores the
        // name at once without reading a printer.
        this.<EditText>dialogView(R.id.dialog_printer_direct_input_printer_name_edit_text).setText("Wireless 2");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AuthPrinter renamed = (AuthPrinter) new PrinterRepository(context).getPrinters().get(1);
        assertEquals("Wireless 2", renamed.getName());
        assertEquals("stand-in-ap", renamed.getHost());
        assertEquals(1, new PrinterRepository(context).getSelectedPrinter());
    }

    /**
     * Menu entry 2 opens the options dialog, whose colour box is checked from the stored default
     * capabilities. Its neutral button reads the mono, PDF-capable stub and opens a fresh dialog
     * with those values. Unchecking duplex and confirming stores all three options.
     */
    @Test
    public void optionsDialogReadsThePrinterAndStoresTheChosenOptions() {
        store(new Printer("Office", new PrinterCapabilities(), printer.host));
        printer.color = false;
        printer.commands = "PJL,PDF";
        openScreen();
        ListView registered = activity.findViewById(R.id.list_printer_setting_printer2);

        chooseItemMenu(registered, 0, 2);
        CheckBox color = dialogView(R.id.dialog_device_option_color);
        assertTrue(color.isChecked());
        // "Read from printer" asks the printer and shows its options
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        // Both conditions are needed, since dialogView and clickDialogButton read getDialog(),
        // which is only set once the new fragment's dialog has been created.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Dialog_Tag") instanceof PrinterOptionsDialog
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog_Tag")).getDialog() != null);
        assertFalse(this.<CheckBox>dialogView(R.id.dialog_device_option_color).isChecked());
        // The PDL spinner holds strings, so the selected item is compared with "PDF".
        assertEquals("PDF", this.<Spinner>dialogView(R.id.dialog_device_opion_pdl).getSelectedItem());
        this.<CheckBox>dialogView(R.id.dialog_device_option_duplex).setChecked(false);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        PrinterCapabilities stored = new PrinterRepository(context).getPrinters().get(0).getSettings();
        assertFalse(stored.getCanColorPrint());
        assertFalse(stored.getCanDuplexPrint());
        assertEquals(FileType.PDF, stored.getPdl());
    }

    @Test
    public void aPrinterWithoutPclOrPdfIsNotRegistered() {
        // The stub offers only PJL and PostScript, so the read ends in the unsupported-device
        // toast and nothing is stored.
        printer.commands = "PJL,PS";
        openScreen();

        openAddDialog();
        enterPrinter("Poster", printer.host);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> context.getString(R.string.toast_respond_unsupport_device).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new PrinterRepository(context).getPrinters().isEmpty());
    }

    @Test
    public void modelsOfTheTwoGroupsAreNotAskedForTheirPdl() {
        // a group-A model: its capability read has no PDL OID, so it stays PCL
        printer.model = PrinterInfo.MODEL_A_GROUP[0];
        printer.commands = "PJL,PDF";
        openScreen();

        openAddDialog();
        enterPrinter("Group A", printer.host);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> new PrinterRepository(context).getPrinters().size() == 1);
        // Although the stub offers PDF, the stored PDL is PCL because no PDL was read for this
        // model.
        assertEquals(FileType.PCL, new PrinterRepository(context).getPrinters().get(0).getSettings().getPdl());
    }

    @Test
    public void noPrinterIsAddedBeyondTheMaximumCount() {
        int max = MyApplication.getMaxPrinterLength();
        // Storing max - 1 printers leaves room for exactly one more.
        Printer[] printers = new Printer[max - 1];
        for (int i = 0; i < printers.length; i++) {
            printers[i] = new Printer("P" + i, new PrinterCapabilities(), printer.host);
        }
        store(printers);
        openScreen();

        openAddDialog();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Dialog_Tag") instanceof PrinterEditDialogFragment);
        enterPrinter("Last", printer.host);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> new PrinterRepository(context).getPrinters().size() == max);

        openAddDialog();
        // At the limit, the add menu shows a message dialog instead of the edit dialog, and the
        // count stays at max.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Dialog_Tag") instanceof MessageDialogFragment);
        assertEquals(max, new PrinterRepository(context).getPrinters().size());
    }

    /**
     * Saves the given printers, replacing the list that the screen reads, and selects index 0.
     */
    private void store(Printer2... printers) {
        new PrinterRepository(context).savePrinters(new ArrayList<>(Arrays.asList(printers)));
        new PrinterRepository(context).setSelectedPrinter(0);
    }

    private void openAddDialog() {
        // a shown dialog goes first, as the user closes it before choosing the menu
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("Dialog_Tag");
        if (shown instanceof DialogFragment) {
            ((DialogFragment) shown).dismissAllowingStateLoss();
            idle();
        }
        // The menu item id is the ordinal of the ADD entry in the activity's MenuItemId enum.
        shadowOf(activity).clickMenuItem(PrinterSettingActivity.MenuItemId.ADD.ordinal());
        idle();
    }

    private void chooseItemMenu(ListView list, int position, int item) {
        // The long-click listener is called directly, with no view and the position passed as the
        // row id as well.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
        // Picks an entry by index in the item menu shown by the long click.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private void enterPrinter(String name, String address) {
        this.<EditText>dialogView(R.id.dialog_printer_direct_input_printer_name_edit_text).setText(name);
        this.<EditText>dialogView(R.id.dialog_printer_direct_input_printer_ip_edit_text).setText(address);
    }

    /**
     * Idles first, so a dialog requested by the previous click has been created. With no
     * DialogFragment under the tag, this fails with a NullPointerException.
     */
    private <T extends View> T dialogView(int id) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog_Tag");
        return dialog.getDialog().findViewById(id);
    }

    private void openScreen() {
        activity = Robolectric.buildActivity(PrinterSettingActivity.class).setup().get();
    }

    private void clickDialogButton(int which) {
        idle();
        // The button is only reachable once the fragment's AlertDialog exists, which the idle
        // before this line ensures for a dialog shown just before.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog_Tag");
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives up after a 10 second deadline, checked before each round. Each round idles the main
     * looper so that background results posted to it are applied, then sleeps 20 ms. An interrupt
     * is turned into an AssertionError so that it fails the test.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
