package com.velnofen.mobileprint.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

import app.print2.FileType;
import app.print2.Printer;
import app.print2.Printer2;
import settings.CommonSettingsStore;
import settings.PrinterRepository;
import snmp.AuthConfig;
import stubs.PrinterStub;

/**
 * The printer settings screen as the home screen opens it, against the stand-in printer on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingActivityTest {
    private PrinterStub printer;
    private Context context;
    private CommonSettingsStore settings;
    private PrinterSettingActivity activity;

    @Before
    public void setUp() throws Exception {
        printer = PrinterStub.start();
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

    @Test
    public void snmpSearchListsThePrinterAndRegistersTheChosenOne() {
        printer.name = "Office";
        openScreen();

        activity.findViewById(R.id.serch).performClick();
        ListView found = activity.findViewById(R.id.list_printer_setting_printer1);
        waitFor(() -> found.getAdapter().getCount() == 1);
        Printer2 hit = (Printer2) found.getAdapter().getItem(0);
        assertEquals("Office", hit.getName());
        assertEquals(printer.host, hit.getHost());

        shadowOf(found).performItemClick(0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        List<Printer2> stored = new PrinterRepository(context).getPrinters();
        assertEquals(1, stored.size());
        assertEquals("Office", stored.get(0).getName());
        assertEquals(printer.host, ((Printer) stored.get(0)).getIpAddress());
        assertEquals(0, new PrinterRepository(context).getSelectedPrinter());
    }

    private void openScreen() {
        activity = Robolectric.buildActivity(PrinterSettingActivity.class).setup().get();
    }

    private void clickDialogButton(int which) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog_Tag");
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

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
