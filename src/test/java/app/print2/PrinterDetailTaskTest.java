package app.print2;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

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
    public void printCheckStopsAfterTheIdentityAndAnUnreachablePrinterIsAnError() throws Exception {
        assertEquals(PrinterDetailTask.StatusEvent.EventType.PRE_PRINT_SUCCESS, check(PrinterDetailTask.PrintMode.PRINT).getType());

        printer.close();
        assertEquals(PrinterDetailTask.StatusEvent.EventType.ERROR, check(PrinterDetailTask.PrintMode.PRINT).getType());
    }
}
