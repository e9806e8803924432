/*
 * Each test fills a CommonSettingsStore, writes one job through PjlWriter.writeJob into memory and
 * checks the text for exact PJL lines, including where a line ends in \r\n instead of \n. The
 * PrinterCapabilities flags and file type pick the variant: PDF or PCL, with or without color and
 * duplex.
 */
package app.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import app.print2.FileType;
import app.print2.PrinterCapabilities;
import settings.CommonSettingsStore;

/**
 * The rules of the PJL job header: what the stored print settings and the printer's
 * capabilities put into it.
 */
@RunWith(RobolectricTestRunner.class)
public class PjlWriterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The header is decoded as UTF-8 so that contains can match whole lines.
     */
    private String header(CommonSettingsStore store, PrinterCapabilities printer) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PjlWriter.writeJob(new DataOutputStream(bytes), context, store, "127.0.0.1", printer);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void pdfHeaderFollowsDuplexTrayThicknessFitAndTonerSaveSettings() throws Exception {
        CommonSettingsStore store = new CommonSettingsStore(context);
        store.setDuplex("longedge");
        store.setInputSource("TRAY2");
        store.setPaperThickness("HEAVY");
        store.setDataTypePdfSelectPaperType("FIT");
        store.setTonerSave("ON");

        String pdf = header(store, new PrinterCapabilities(true, true, FileType.PDF));
        assertTrue(pdf.contains("@PJL SET OKIPAPERFEED=TRAY2\n"));
        assertTrue(pdf.contains("@PJL SET OKIAUTOTRAYSWITCH=OFF\r\n"));
        assertTrue(pdf.contains("@PJL SET DUPLEX=ON\n@PJL SET BINDING=LONGEDGE\n"));
        // With TRAY2 chosen, the thickness lands on OKIMEDIAINTRAY3 and not on tray 1.
        assertTrue(pdf.contains("OKIMEDIAINTRAY3=HEAVY\n"));
        assertFalse(pdf.contains("OKIMEDIAINTRAY1=HEAVY"));
        assertTrue(pdf.contains("@PJL SET OKITONERSAVEMODE=ON\n"));
        assertTrue(pdf.contains("@PJL SET RENDERMODE=COLOR\n"));
        // FIT adds the setpagedevice page-size block right after the switch to the PDF language.
        assertTrue(pdf.contains("@PJL ENTER LANGUAGE=PDF\n%PDF_START_PSPAGESETTING\r\n<< /Policies << /PageSize 7 >> >> setpagedevice\n"));
        // no user authentication: the job account is the device
        assertTrue(pdf.contains("@PJL OKIJOBACCOUNTJOB JOBACCOUNTID=0 USERID=\""));

        // a mono printer without duplex: grayscale, economode, simplex
        String mono = header(store, new PrinterCapabilities(false, false, FileType.PDF));
        // Same stored settings with both flags false: duplex is forced off, and toner save ON
        // turns into ECONOMODE.
        assertTrue(mono.contains("@PJL SET DUPLEX=OFF\n"));
        assertTrue(mono.contains("@PJL SET ECONOMODE=ON\n"));
        assertTrue(mono.contains("@PJL SET RENDERMODE=GRAYSCALE\n"));

        // automatic tray: the thickness goes to every tray, and the PCL header has no paper feed
        store.setInputSource("AUTO");
        store.setTonerSave("AUTO");
        // The store still asks for long-edge duplex and the printer allows it, yet this PCL header
        // has no DUPLEX line. Toner save AUTO writes no toner line, and AUTO leaves
        // OKIAUTOTRAYSWITCH with an empty value.
        String pcl = header(store, new PrinterCapabilities(true, true, FileType.PCL));
        assertTrue(pcl.contains("@PJL SET OKIMEDIAINTRAY1=HEAVY\n@PJL SET OKIMEDIAINTRAY2=HEAVY\n"));
        assertTrue(pcl.contains("@PJL SET OKIAUTOTRAYSWITCH=\r\n"));
        assertFalse(pcl.contains("OKIPAPERFEED"));
        assertFalse(pcl.contains("DUPLEX"));
        assertFalse(pcl.contains("TONERSAVE"));
        assertTrue(pcl.contains("@PJL ENTER LANGUAGE=PCL\n"));
    }
}
