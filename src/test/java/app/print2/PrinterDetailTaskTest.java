package app.print2;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.ListView;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.activity.PrinterInfoActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.print.PrinterOption;
import settings.PrinterRepository;

import app.print.PrinterInfo;
import snmp.ConnectParams;
import stubs.PrinterStub;

import static app.print.PrintJobTest.await;

/**
 * The printer check as the preview screen runs it before printing and for the printer info:
 * PJL status over the raw port, then SNMP, against the stand-in printer.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterDetailTaskTest {
    private PrinterStub printer;

    @Before
    public void setUp() throws Exception {
        printer = PrinterStub.start();
        printer.print.configureApp();
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    PrinterDetailTask.StatusEvent check(PrinterDetailTask.PrintMode mode) {
        AtomicReference<PrinterDetailTask.StatusEvent> event = new AtomicReference<>();
        PrinterDetailTask task = new PrinterDetailTask(new ConnectParams(printer.host, "public", 2000, 1), new PrinterInfo(printer.host), mode);
        task.setListener(event::set);
        task.start();
        await(() -> event.get() != null);
        return event.get();
    }

    @Test
    public void infoReadsTheStandInsStatusAndSupplies() {
        PrinterDetailTask.StatusEvent event = check(PrinterDetailTask.PrintMode.INFO);

        assertEquals(PrinterDetailTask.StatusEvent.EventType.SUPPLIES_SUCCESS, event.getType());
        PrinterInfo info = event.getJob();
        assertEquals(printer.name, info.getDeviceName());
        assertEquals("MC780", info.getModelName());
        assertEquals("TRUE", info.getStatusText());
        assertEquals(80, info.getConsumableA());
        assertEquals(60, info.getConsumableB());
        assertEquals(40, info.getConsumableC());
        assertEquals(20, info.getConsumableD());
        assertEquals(90, info.getDrumRemainingPercent());
        assertEquals(80, info.getTonerRemainingPercent());
        assertEquals(75, info.getTankRemainingPercent());
        assertEquals(90, info.getImageRemainingPercent());
    }

    @Test
    public void printerInfoScreenListsTheStandInsTonerLevelsAndStatus() {
        PrinterRepository printers = new PrinterRepository(RuntimeEnvironment.getApplication());
        printers.savePrinters(new ArrayList<>(List.of(new Printer("Office", new PrinterCapabilities(), printer.host))));
        printers.setSelectedPrinter(0);
        PrinterInfo info = check(PrinterDetailTask.PrintMode.INFO).getJob();

        // the intent the preview screen opens the info screen with
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrinterInfoActivity.class);
        intent.putExtra("printer_name", info.getDeviceName());
        intent.putExtra("printer_type", info.isOnline());
        intent.putExtra("printer_status", info.getStatusText());
        intent.putExtra("printerInfo", info);
        try (ActivityController<PrinterInfoActivity> controller = Robolectric.buildActivity(PrinterInfoActivity.class, intent).setup()) {
            ListView list = controller.get().findViewById(R.id.printerInfoListView);
            Map<String, String> rows = new HashMap<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                PrinterOption row = (PrinterOption) list.getAdapter().getItem(i);
                rows.put(row.getSettingList(), row.getSettingData());
                list.getAdapter().getView(i, null, list);
            }
            assertEquals(printer.name, rows.get("Name"));
            assertEquals(printer.host, rows.get("IP address"));
            assertEquals("Online", rows.get("Status"));
            assertEquals("Color", rows.get("Type"));
            assertEquals("80%", rows.get("Toner (black)"));
            assertEquals("60%", rows.get("Toner (cyan)"));
            assertEquals("40%", rows.get("Toner (magenta)"));
            assertEquals("20%", rows.get("Toner (yellow)"));
            assertEquals("80%", rows.get("Image drum (black)"));
            assertEquals("75%", rows.get("Waste toner box"));
        }
    }

    @Test
    public void printCheckStopsAfterTheIdentityAndAnUnreachablePrinterIsAnError() throws Exception {
        assertEquals(PrinterDetailTask.StatusEvent.EventType.PRE_PRINT_SUCCESS, check(PrinterDetailTask.PrintMode.PRINT).getType());

        printer.close();
        assertEquals(PrinterDetailTask.StatusEvent.EventType.ERROR, check(PrinterDetailTask.PrintMode.PRINT).getType());
    }
}
