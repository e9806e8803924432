/*
 * Writes the PJL header that comes before a print job's page data, and a fixed trailer, as raw
 * bytes to a DataOutput. writeJob drives the header in this order: the user-requirement block, the
 * job name and identifying fields, the job-account line, tray mappings, then toner-save,
 * paper-feed, duplex, media-weight, copy and colour settings, and last the language switch. For
 * PDF it adds a page-size policy block after the switch. Text from users or the device goes
 * through writeEscaped, which picks Shift_JIS or UTF-8 from the default locale. The class also
 * holds a text reader that guesses the encoding and a static listener list that register fills and
 * releaseAll drains.
 */
package app.print;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;

import com.velnofen.mobileprint.R;

import java.io.BufferedReader;
import java.io.DataOutput;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.print2.FileType;
import app.print2.UserAuth;

import com.velnofen.mobileprint.OnMainActivityStartListener;

import settings.SettingsStore;

public class PjlWriter {
    /**
     * Writes three fixed byte strings in order. It takes no settings, so the trailer is the same
     * for every job.
     */
    public static void writeJobEnd(DataOutput out) throws IOException {
        out.writeBytes("");
        out.writeBytes("");
        out.writeBytes("");
    }

    /**
     * Needs non-null job, input source, duplex and colour values from xs, or the equals calls
     * throw. The input-source array needs at least seven entries and the fit-to array at least
     * two. ENTER LANGUAGE is written last because the lines after it are read by the chosen
     * language, not by PJL.
     */
    public static void writeJob(DataOutput out, Context context, SettingsStore xs, String portName, app.print2.PrinterCapabilities printerCapabilities) throws IOException {
        out.writeBytes("");
        // One UserAuth instance feeds both writeUserRequirement and writeJobAccount, so the two
        // blocks come from the same loaded settings.
        UserAuth auth = UserAuth.load(context);
        writeUserRequirement(out, auth);

        out.writeBytes("");
        List<Locale> JAJP_LOCALES = Arrays.asList(
                Locale.JAPAN, Locale.JAPANESE);
        // Locale.equals is exact, so only ja_JP and plain ja match. A Japanese locale with another
        // region, such as ja_US, gives false and falls back to UTF-8.
        boolean jaJP = JAJP_LOCALES.contains(Locale.getDefault());
        out.writeBytes("@PJL JOB NAME = \"");
        // The job name is the app name, a dash, then the job name. writeEscaped turns any double
        // quote into a space so it cannot end the quoted value early.
        PjlWriter.writeEscaped(out, context.getString(R.string.app_name) + "-" + xs.getJob(), jaJP);
        out.writeBytes("\"\n");
        // This literal, not the name from UserAuth, is what the UserName field carries on every
        // job.
        String userName = "EXAMPLE PRINTER USER";
        // The device name is used twice: as ComputerName, and as the account user id when
        // authentication is off.
        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;

        PjlWriter.writeField(out, "ComputerName", deviceName, jaJP);
        out.write(new byte[]{});
        PjlWriter.writeField(out, "UserName", userName, jaJP);
        out.write(new byte[]{});
        PjlWriter.writeField(out, "PortName", portName, jaJP);
        out.write(new byte[]{});
        PjlWriter.writeField(out, "ReceptionTime", PjlWriter.formatTime(LocalDateTime.now()), jaJP);
        out.write(new byte[]{});
        PjlWriter.writeField(out, "DocumentName", xs.getJob(), jaJP);
        out.write(new byte[]{});
        // MultiPage carries the copy count, the same value later sent as COPIES.
        PjlWriter.writeField(out, "MultiPage", xs.getCopy(), jaJP);
        out.write(new byte[]{});
        PjlWriter.writeField(out, "ApplicationName", context.getString(R.string.app_name), jaJP);
        out.write(new byte[]{});

        PjlWriter.writeJobAccount(out, context, xs, auth, jaJP, deviceName);
        // These tray-to-source mappings are fixed and written on every job, whatever tray the user
        // picked.
        out.writeBytes("@PJL SET MANUALFEED=OFF\n");
        out.writeBytes("@PJL SET MEDIASRCMANUAL=2\n");
        out.writeBytes("@PJL SET MEDIASRCINTRAY1=4\n");
        out.writeBytes("@PJL SET MEDIASRCINTRAY2=1\n");
        out.writeBytes("@PJL SET MEDIASRCINTRAY3=5\n");
        out.writeBytes("@PJL SET MEDIASRCINTRAY4=6\n");
        out.writeBytes("@PJL SET MEDIASRCINTRAY5=20\n");
        out.writeBytes("@PJL SET MEDIASRCINTRAY6=21\n");
        out.writeBytes("@PJL SET MEDIASRCINTRAY7=22\n");
        FileType pdl = printerCapabilities.getPdl();
        // The print-margin line is only sent when the printer's page language is PCL.
        if (pdl == FileType.PCL) {
            out.writeBytes("@PJL SET LPARM:PCL OKIPRINTMARGIN=INCH1D6\n");
        }

        String tonerSaveAuto = context.getString(R.string.preference_value_toner_save_auto);
        String[] tonerSaveValues = context.getResources().getStringArray(R.array.entry_values_toner_save);
        // An empty result means Auto, an unknown value or missing input. In that case nothing is
        // written.
        String s = PjlWriter.buildTonerSaveCommand(xs.getTonerSaveValue(), tonerSaveAuto, tonerSaveValues, printerCapabilities.getCanColorPrint());
        if (!s.isEmpty()) {
            out.writeBytes(s);
        }

        // If the input source matches none of entries 1 to 6 (for example entry 0), paperfeedvalue
        // stays null and the media source stays auto.
        String paperfeedvalue = null;
        String mediasrcvalue = "auto";
        String inputsource = xs.getInputSource();
        String[] inputsources = context.getResources().getStringArray(R.array.entry_values_print_input_source);
        String inputsource1 = inputsources[1];
        String inputsource2 = inputsources[2];
        String inputsource3 = inputsources[3];
        String inputsource4 = inputsources[4];
        String inputsource5 = inputsources[5];
        String inputsource6 = inputsources[6];

        if (inputsource.equals(inputsource1)) {
            paperfeedvalue = "FRONTTRAY";
            mediasrcvalue = "OKIMEDIAINTRAY1";
        } else if (inputsource.equals(inputsource2)) {
            paperfeedvalue = "TRAY1";
            mediasrcvalue = "OKIMEDIAINTRAY2";
        } else if (inputsource.equals(inputsource3)) {
            paperfeedvalue = "TRAY2";
            mediasrcvalue = "OKIMEDIAINTRAY3";
        } else if (inputsource.equals(inputsource4)) {
            paperfeedvalue = "TRAY3";
            mediasrcvalue = "OKIMEDIAINTRAY5";
        } else if (inputsource.equals(inputsource5)) {
            paperfeedvalue = "TRAY4";
            mediasrcvalue = "OKIMEDIAINTRAY6";
        } else if (inputsource.equals(inputsource6)) {
            paperfeedvalue = "TRAY5";
            mediasrcvalue = "OKIMEDIAINTRAY7";
        }

        // The paper-feed line is written only for PDF jobs where a specific tray matched.
        if (pdl == FileType.PDF && pdl.equals(FileType.PDF)) {
            if (pdl.equals(FileType.PDF) && paperfeedvalue != null) {
                out.writeBytes("@PJL SET OKIPAPERFEED=" + paperfeedvalue + "\n");
            }
        }

        // Picking a tray turns the automatic tray switch OFF. With no tray picked, the value after
        // the equals sign is empty. This line ends in CRLF, unlike most others.
        out.writeBytes(String.format("@PJL SET OKIAUTOTRAYSWITCH=%s\r\n", paperfeedvalue == null ? "" : "OFF"));

        if (pdl == FileType.PDF) {
            String duplex = xs.getDuplex();

            // Duplex turns off for no_duplex, an empty value, or a printer that cannot duplex. Any
            // other value turns it on: longedge binds on the long edge and everything else on the
            // short edge.
            if (duplex.equals("no_duplex") || duplex.equals("") || !printerCapabilities.getCanDuplexPrint()) {
                out.writeBytes("@PJL SET DUPLEX=OFF\n");
            } else {
                out.writeBytes("@PJL SET DUPLEX=ON\n");

                if (duplex.equals("longedge")) {
                    out.writeBytes("@PJL SET BINDING=LONGEDGE\n");
                } else {
                    out.writeBytes("@PJL SET BINDING=SHORTEDGE\n");
                }
            }
        }

        // Passing the media source lets writeThickness set one tray's weight, or every tray's when
        // the source is auto.
        PjlWriter.writeThickness(out, context, xs.getPaperThickness(), mediasrcvalue);
        out.writeBytes("@PJL SET QTY=1\n");
        out.writeBytes("@PJL SET COPIES=" + xs.getCopy() + "\n");
        out.writeBytes("");

        out.write(new byte[]{});

        // Grayscale wins whenever the printer cannot print colour, even if the user chose colour.
        if (xs.getColor().equals("set_mono") || !printerCapabilities.getCanColorPrint()) {
            out.writeBytes("@PJL SET RENDERMODE=GRAYSCALE\n");
        } else {
            out.writeBytes("@PJL SET RENDERMODE=COLOR\n");
        }

        out.writeBytes("@PJL SET BITSPERPIXEL=1\n");
        if (pdl == FileType.PCL) {
            out.writeBytes("@PJL ENTER LANGUAGE=PCL\n");
        } else {
            out.writeBytes("@PJL ENTER LANGUAGE=PDF\n");

            // Fit-to-paper is on only when the setting equals entry 1 of the fit-to array.
            boolean fitToPaper = context.getResources().getStringArray(R.array.entry_values_fit_to)[1].equals(xs.getDataTypePdfSelectPaperType());

            writePageSetting(out, fitToPaper);
        }
    }

    /**
     * Wraps one PostScript setpagedevice line between start and end markers. Fit-to-paper selects
     * PageSize policy 7, otherwise 0.
     */
    protected static void writePageSetting(DataOutput out, boolean fitToPaper) throws IOException {
        out.writeBytes("%PDF_START_PSPAGESETTING\r\n");
        if (fitToPaper) {
            out.writeBytes("<< /Policies << /PageSize 7 >> >> setpagedevice\n");
        } else {
            out.writeBytes("<< /Policies << /PageSize 0 >> >> setpagedevice\n");
        }

        out.writeBytes("%PDF_END_PSPAGESETTING\r\n");
    }

    /**
     * Stays null until the first register call and goes back to null after releaseAll.
     */
    private static ArrayList<OnMainActivityStartListener> releasables = null;

    public static String getDefaultUrl(Resources res) {
        return res.getString(R.string.web_home_default_url);
    }

    /**
     * Reads the whole stream in one read, with the buffer sized from available(). It then tries
     * the listed charsets in order and keeps the first that decodes without error. If none
     * succeeds, or the read fails, it re-reads the file as SJIS through readLines.
     */
    public static String readText(AssetManager assets, String filename) throws IOException {
        InputStream is;
        if (assets != null) {
            is = assets.open(filename);
        } else {
            is = new FileInputStream(filename);
        }
        int size = is.available();

        byte[] bt = new byte[size];
        int len;
        try {
            len = is.read(bt, 0, size);
        } catch (IOException e) {
            // On a read failure the file is reopened and read again line by line.
            return PjlWriter.readLines(assets, filename, "SJIS");
        }

        String[] codestr = new String[]{"UTF-8", "Shift_JIS", "", "ISO-2022-JP", "UTF-16"};
        CharBuffer buf = null;
        int loop = 0;
        ByteBuffer inp = ByteBuffer.wrap(bt);
        for (loop = 0; loop < 5; loop++) {
            if (Charset.isSupported(codestr[loop])) {
                Charset cs = Charset.forName(codestr[loop]);
                CharsetDecoder cd = cs.newDecoder();
                // The output buffer holds as many chars as bytes were read.
                buf = CharBuffer.allocate(len);
                buf.position(0);
                // Passing true marks the bytes as the complete input, so a truncated sequence at
                // the end counts as an error.
                CoderResult cr = cd.decode(inp, buf, true);
                if (!cr.isError()) {
                    break;
                }
                // Rewinding makes the next charset start decoding from byte 0 again.
                inp.rewind();
            }
        }
        // The loop reaches 5 only if no charset broke out of it after a clean decode.
        if (loop >= 5) {
            // 5チェックしてもUTF-8、Shift_JIS以外の時はとりあえずShift_JISで返す
            return PjlWriter.readLines(assets, filename, "SJIS");
        }
        // Flip limits the buffer to the decoded chars before toString.
        buf.flip();
        String s = buf.toString();

        //U+FEFFというゼロ幅の文字を削除する
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (i == 0 && c == 0xFEFF) { //先頭に割り込んできたバイトオーダーマークだと思われるものは無視
                continue;
            }
            //0x00の文字が現れたら処理を打ち切る
            if (c == 0x00) {
                break;
            }
            sb.append(c);
        }
        s = sb.toString();
        sb.delete(0, sb.length());

        return s;
    }

    /**
     * Each line gets a newline appended, so CRLF becomes LF and the last line always ends in one.
     * For example a\r\nb gives a\nb\n. On failure the partial text is cleared and the error is
     * rethrown.
     */
    private static String readLines(AssetManager assets, String filename, String cs) throws IOException {
        StringBuilder sb = new StringBuilder();

        InputStream is;
        if (assets != null) {
            is = assets.open(filename);
        } else {
            is = new FileInputStream(filename);
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, cs))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (Throwable e) {
            sb.delete(0, sb.length());
            throw e;
        }
        String s = sb.toString();
        sb.delete(0, sb.length());
        return s;
    }

    /**
     * The pattern puts the time first and then the date in year/month/day order, with a 24-hour
     * clock.
     */
    protected static String formatTime(LocalDateTime now) {
        DateTimeFormatter dtf1 = DateTimeFormatter.ofPattern("HH:mm:ss yyyy/MM/dd");
        return now.format(dtf1);
    }

    protected static String buildTonerSaveCommand(String tonerSaveValue, String tonerSaveAuto, String[] tonerSaveValues, boolean canColor) {
        if (tonerSaveValue == null || tonerSaveAuto == null || tonerSaveValues == null) {
            return "";
        }

        // if the setting was 'Auto', don't need to add commands
        if (tonerSaveValue.equals(tonerSaveAuto)) {
            return "";
        }

        // if the user didn't choose a valid value, don't need to add commands
        if (!Arrays.asList(tonerSaveValues).contains(tonerSaveValue)) {
            return "";
        }

        // color printers get OKITONERSAVEMODE, others get ECONOMODE
        return canColor ? String.format("@PJL SET OKITONERSAVEMODE=%s\n", tonerSaveValue) : String.format("@PJL SET ECONOMODE=%s\n", tonerSaveValue);
    }

    /**
     * The name=value pair is escaped as a whole, so a quote in either part becomes a space. A
     * closing double quote follows it.
     */
    protected static void writeField(DataOutput out, String name, String value, boolean jaJP) throws IOException {
        out.writeBytes("");
        String v = name + "=" + value;
        PjlWriter.writeEscaped(out, v, jaJP);
        out.writeBytes("\"");
    }

    /**
     * Creates the list lazily. The same listener can be added more than once and will then be
     * called once per add.
     */
    public static void register(OnMainActivityStartListener r) {
        if (null == releasables) {
            releasables = new ArrayList<>();
        }
        releasables.add(r);
    }

    /**
     * Calls each listener in the order it was registered, then drops the list so later register
     * calls start a new one.
     */
    public static void releaseAll() {
        if (null != releasables) {
            for (OnMainActivityStartListener r : releasables) {
                r.onMainActivityStart();
            }
            releasables.clear();
            releasables = null;
        }
    }

    /**
     * When authentication is off, the account id is 0 and the user id is the device name. When it
     * is on, both come from UserAuth.
     */
    protected static void writeJobAccount(DataOutput out, Context context, SettingsStore xs, UserAuth auth, boolean jaJP, String deviceName) throws IOException {
        String id = "0";
        String userName = deviceName;
        if (auth.isEnabled()) {
            id = auth.getUserId();
            userName = auth.getUserName();
        }

        out.writeBytes("@PJL OKIJOBACCOUNTJOB JOBACCOUNTID=" + id);
        out.writeBytes(" USERID=\"");
        PjlWriter.writeEscaped(out, userName, jaJP);
        out.writeBytes("\" JOBNAME=\"");
        PjlWriter.writeEscaped(out, context.getString(R.string.app_name) + "-" + xs.getJob(), jaJP);
        out.writeBytes("\"");
        out.write(new byte[]{});
    }

    /**
     * The access-control and login lines come from UserAuth. The block opens with the requirement
     * line and closes with the end-of-system-command line.
     */
    protected static void writeUserRequirement(DataOutput out, UserAuth auth) throws IOException {
        out.writeBytes("@PJL OKIUSERREQUIREMENT LANGUAGE=MJL\r\n");
        out.writeBytes(auth.buildAccessControlCommand());
        out.writeBytes(auth.buildLoginCommand());
        out.writeBytes("");
        out.writeBytes("@PJL OKIENDOFSYSTEMCOMMAND\r\n");
    }

    /**
     * Example: He said "hi" becomes He said  hi , and C:\x becomes C:\\x. Only backslashes are
     * doubled, so a replaced quote adds no escape.
     */
    protected static void writeEscaped(DataOutput out, String v, boolean jaJP) throws IOException {
        //ダブルクォート→空白文字に置換
        String val = v.replace("\"", " ");
        //バックスラッシュ自身をエスケープ
        val = val.replace("\\", "\\\\");
        //日本語ロケールではShift_JIS、それ以外はUTF-8で書き出す
        if (jaJP) {
            out.write(val.getBytes("Shift_JIS"));
        } else {
            out.write(val.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Entry 0 of the thickness array writes nothing, and so does a value not in entries 1 to 6.
     * The array needs at least seven entries.
     */
    protected static void writeThickness(DataOutput out, Context context, String thickness, String media_src) throws IOException {
        String[] thickness_values = context.getResources().getStringArray(R.array.entry_values_thickness);
        if (thickness.equals(thickness_values[0])) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put(thickness_values[1], "LIGHT");
        map.put(thickness_values[2], "MEDIUMLIGHT");
        map.put(thickness_values[3], "MEDIUM");
        map.put(thickness_values[4], "HEAVY");
        map.put(thickness_values[5], "ULTRAHEAVY");
        map.put(thickness_values[6], "ULTRAHEAVY2");
        if (!map.containsKey(thickness)) {
            return;
        }
        String value = map.get(thickness);
        String command;
        // A specific tray gets one line built from its media key. Auto writes the same weight for
        // trays 1, 2, 3, 5, 6 and 7.
        if (null != media_src && !"auto".equals(media_src)) {
            command = "";
            command += media_src + "=" + value + "\n";
        } else {
            command = "";
            command += "@PJL SET OKIMEDIAINTRAY1=" + value + "\n";
            out.writeBytes(command);
            command = "@PJL SET OKIMEDIAINTRAY2=" + value + "\n";
            out.writeBytes(command);
            command = "@PJL SET OKIMEDIAINTRAY3=" + value + "\n";
            out.writeBytes(command);
            command = "@PJL SET OKIMEDIAINTRAY5=" + value + "\n";
            out.writeBytes(command);
            command = "@PJL SET OKIMEDIAINTRAY6=" + value + "\n";
            out.writeBytes(command);
            command = "@PJL SET OKIMEDIAINTRAY7=" + value + "\n";
        }

        // Writes the single-tray line, or the tray-7 line left over from the auto branch.
        out.writeBytes(command);
    }
}
