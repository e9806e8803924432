package app.print2;

import android.util.Log;

import app.print.OkiStatusQuery;
import app.print.PjlCommand;
import app.print.PrinterInfo;
import app.print.PrinterOids;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Predicate;

import l5.e_2;

import lombok.SneakyThrows;

import snmp.b_2;
import snmp.w_2;
import snmp.x_2;

import s5.p_2;

/**
 * Runs one printer query off the main thread and reports a single StatusEvent: PRE_PRINT_SUCCESS
 * or SUPPLIES_SUCCESS depending on mode, or ERROR. Events are dropped once the task is cancelled.
 */
public class PrinterDetailTask extends BaseTask {

    /**
     * First filter in every reader below: entries whose y() is true are ignored.
     */
    protected static final Predicate<s5.s_2> notDisabled = b -> !b.y();
    protected static final Function<s5.s_2,String> valueText = b -> b.c().toString();
    /**
     * Wraps each OID string so buildPdu can add it; entries are added in array order.
     */
    protected static final Function<String, s5.s_2> varBind = PrinterDetailTask::toVarBind;

    public enum PrintMode { PRINT, INFO }

    private final PrintMode mode;
    private final PrinterInfo printJob;
    private final e_2 snmpClient;
    private Future<?> pending;
    private StatusListener listener;

    public PrinterDetailTask(x_2 params, PrinterInfo job, PrintMode m) {
        printJob = job;
        snmpClient = createSnmpClient(params);
        mode = m;
    }

    private static void cancelFuture(boolean i, Future<?> f) {
        f.cancel(i);
    }

    private static boolean isColorModeOid(s5.s_2 b) {
        return b.a().toString().equals("1.3.6.1.4.1.2001.1.1.1.1.11.1.10.70.0");
    }

    private static Boolean parseColorFlag(String v) {
        return v.equals("COLOR");
    }

    private void notifyListener(final StatusEvent event) {
        listener.onEvent(event);
    }

    private static boolean isOidEqual(String oid, s5.s_2 b) {
        return b.a().toString().equals(oid);
    }

    private static String normalizeFlag(String v) {
        // Values "2" through "5" become "TRUE"; anything else passes through, e.g. "1" stays "1".
        return Arrays.asList("2", "3", "4", "5").contains(v)? "TRUE" : v;
    }

    private static boolean startsWithOki(String v) {
        return v.startsWith("OKI");
    }

    private static boolean isOidIn(List<String> names, s5.s_2 b) {
        return names.contains(b.a().toString());
    }

    private static Integer clampToZero(Integer v) {
        // Negative readings become 0, e.g. -3 gives 0, so levels never go below zero.
        return Math.max(v, 0);
    }

    private static boolean isSysNameOid(s5.s_2 b) {
        return b.a().toString().equals("1.3.6.1.2.1.1.5.0");
    }

    private static Boolean alwaysTrue(s5.s_2 b) {
        return true;
    }

    private static s5.s_2 toVarBind(String name) {
        return new s5.s_2(new s5.j_2(name));
    }

    /**
     * Type is read in every case; name, level, supply and both tanks only when
     * printJob.isOnline(). A required OID absent from the reply throws IOException out of readInt,
     * which this method does not catch.
     */
    protected PrintSettings readMarkerSupplies(w_2 walk, int modelId) throws l5.i_2 {
        String[] oids = PrinterOids.getSettingOids(printJob);
        l5.k_2 r = walk.s(buildPdu(oids), snmpClient).c();
        IntSetting type = new IntSetting(readInt(r, PrinterOids.getTypeOid(modelId)));
        IntSetting name;
        IntSetting level;
        IntSetting supply;
        TankLevels tank1;
        TankLevels tank2;
        // Offline printers get a PrintSettings carrying only the type.
        if (printJob.isOnline()) {
            name = new IntSetting(readInt(r, PrinterOids.getNameOid(modelId)));
            level = new IntSetting(readInt(r, PrinterOids.getLevelOid(modelId)));
            supply = new IntSetting(readInt(r, PrinterOids.getSupplyOid(modelId)));
            String curToolName = "1.3.6.1.4.1.2001.1.1.1.1.100.5.1.1.3.1";
            String curToolMax = "1.3.6.1.4.1.2001.1.1.1.1.100.5.1.1.4.1";
            int curLast = readInt(r, curToolName);
            int curCap = readInt(r, curToolMax);
            tank1 = new TankLevels(curLast, curCap);
            String curToolName2 = "1.3.6.1.4.1.2001.1.1.1.1.100.6.1.1.3.1";
            String curToolMax2 = "1.3.6.1.4.1.2001.1.1.1.1.100.6.1.1.4.1";
            int lastUntil = readInt(r, curToolName2);
            int capacity = readInt(r, curToolMax2);
            tank2 = new TankLevels(lastUntil, capacity);
            return new PrintSettings(type, name, level, supply, tank1, tank2);
        }
        return new PrintSettings(type);
    }

    /**
     * Offline, only tray 1 is read and the other three slots are empty TankLevels. Any IOException
     * yields four empty slots instead of failing the whole query.
     */
    protected SupplyLevels readTrayLevels(w_2 walk) {
        try {
            String[] oids = PrinterOids.getOidsFor(printJob.isOnline());
            l5.k_2 v = walk.s(buildPdu(oids), snmpClient).c();
            TankLevels tray1 = new TankLevels(readInt(v, "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.1"), readInt(v, "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.1"));
            if (printJob.isOnline()) {
                TankLevels tray2 = new TankLevels(readInt(v, "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.2"), readInt(v, "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.2"));
                TankLevels tray3 = new TankLevels(readInt(v, "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.3"), readInt(v, "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.3"));
                TankLevels tray4 = new TankLevels(readInt(v, "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.4"), readInt(v, "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.4"));
                return new SupplyLevels(tray1, tray2, tray3, tray4);
            }
            return new SupplyLevels(tray1);
        } catch (IOException e) {
            return new SupplyLevels();
        }
    }

    /**
     * Two requests: the first value of the first reply selects the color, which then picks the
     * OIDs for the second request.
     */
    protected AlertInfo readPrinterInfo(w_2 walk, String model) {
        try {
            String[] oids = PrinterOids.getPaperOid();
            l5.k_2 v = walk.s(buildPdu(oids), snmpClient).c();
            AlertInfo.Header header = new AlertInfo.Header(readFirstValue(v));
            // Only WHITE and CLEAR continue; any other color, or none, ends in an empty AlertInfo.
            if (!isSupportedColor(header.getColor())) {
                throw new IOException();
            }

            oids = new String[] {
                    PrinterOids.getSizeOid(header.getColor(), model),
                    PrinterOids.getPlatenColorOid(header.getColor()),
                    PrinterOids.getPlatenColorNameOid(header.getColor())
            };
            v = walk.s(buildPdu(oids), snmpClient).c();
            // Indexes must match the oids array built above: 0 is the size, 1 the current level, 2
            // the max.
            IntSetting ink = new IntSetting(readInt(v, oids[0]));
            int current = readInt(v, oids[1]);
            int max = readInt(v, oids[2]);
            TankLevels level = new TankLevels(current, max);
            return new AlertInfo(header, ink, level);
        } catch (IOException e) {
            return new AlertInfo();
        }
    }

    protected w_2 createSession(b_2 t) {
        return new w_2(t);
    }

    /**
     * The first reply only gates the second: with no usable entry the result is an empty
     * TankLevels.
     */
    protected TankLevels readPageCounts(w_2 walk) {
        try {
            String[] oids = PrinterOids.getJobOids();
            l5.k_2 v = walk.s(buildPdu(oids), snmpClient).c();
            boolean isSuccess = readSuccess(v);
            if (!isSuccess) {
                throw new IOException();
            }
            oids = new String[] {
                    "1.3.6.1.4.1.2001.1.1.1.1.100.8.1.1.3.1",
                    "1.3.6.1.4.1.2001.1.1.1.1.100.8.1.1.4.1"
            };
            v = walk.s(buildPdu(oids), snmpClient).c();
            int currentPage = readInt(v, "1.3.6.1.4.1.2001.1.1.1.1.100.8.1.1.3.1");
            int currentMax = readInt(v, "1.3.6.1.4.1.2001.1.1.1.1.100.8.1.1.4.1");
            return new TankLevels(currentPage, currentMax);
        } catch (IOException e) {
            return new TankLevels();
        }
    }

    protected boolean isSupportedColor(String v) {
        return Arrays.asList("WHITE", "CLEAR").contains(v);
    }

    /**
     * Returns the body with line breaks removed, since readLine strips them: "a\nb" gives "ab".
     * Returns null on any IOException, which doInBackground treats as a failure.
     */
    protected String httpGet(final String url) {
        Log.d("GetPrinterDetailInfoTask", "httpGet " + url);

        URLConnection u;
        try {
            u = openConnection2(url);
            u.setDoInput(true);
            try (InputStream is = u.getInputStream();
                 BufferedReader r = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder b = new StringBuilder();
                String t;
                while ((t = r.readLine()) != null) {
                    b.append(t);
                }
                return b.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Clears pending before posting. The listener is called on the main thread, and nothing is
     * posted when no listener is set.
     */
    protected void clearAndNotify(StatusEvent event) {
        pending = null;
        if (listener != null) {
            runOnMain(() -> notifyListener(event));
        }
    }

    /**
     * A missing color-mode entry means false; only the exact text "COLOR" gives true.
     */
    protected boolean readColorSupport(l5.k_2 v) {
        checkResponse(v);
        List<? extends s5.s_2> data = v.O();
        return data.stream()
                .filter(notDisabled)
                .filter(PrinterDetailTask::isColorModeOid)
                .map(valueText)
                .map(PrinterDetailTask::parseColorFlag)
                .findFirst().orElse(false);
    }

    protected String readFirstValue(l5.k_2 v) {
        checkResponse(v);
        List<? extends s5.s_2> data = v.O();
        return data.stream()
                .filter(notDisabled)
                .map(valueText)
                .findFirst().orElse(null);
    }

    protected int readInt(l5.k_2 v, String name) {
        return readIntList(v, Collections.singletonList(name));
    }

    @SneakyThrows
    protected int readIntList(l5.k_2 v, List<String> names) {
        checkResponse(v);
        List<? extends s5.s_2> data = v.O();
        return data.stream()
                .filter(notDisabled)
                .filter(b -> isOidIn(names, b))
                .map(valueText)
                .map(Integer::parseInt)
                .map(PrinterDetailTask::clampToZero)
                .findFirst().orElseThrow(IOException::new);
    }

    @Override
    public void onCancelled3(boolean interrupt) {
        Optional.ofNullable(pending).ifPresent(future -> cancelFuture(interrupt, future));
        pending = null;
    }

    protected String readSysName(l5.k_2 v) {
        checkResponse(v);
        List<? extends s5.s_2> data = v.O();
        return data.stream()
                .filter(notDisabled)
                .filter(PrinterDetailTask::isSysNameOid)
                .map(valueText)
                .findFirst().orElse(null);
    }

    /**
     * Steps run in a fixed order because later requests depend on earlier results.
     */
    @Override
    protected void doInBackground() {
        PjlCommand job = createJobChecker(printJob.getPrinterId());
        // Reports ERROR without opening a session only when the checker accepts the job result and
        // the HTTP fetch fails.
        if (new OkiStatusQuery.Checker().check(job.getResult()) && httpGet("http://" + printJob.getPrinterId()) == null) {
            notifyIfActive(new SimpleStatusEvent(StatusEvent.EventType.ERROR, printJob));
            return;
        }
        try {
            try (b_2 transport = new b_2()) {
                try (w_2 walk = createSession(transport)) {
                    walk.z();
                    String[] oids = PrinterOids.getSysDescrOids();
                    l5.k_2 v = walk.s(buildPdu(oids), snmpClient).c();
                    // Must precede readStatus: readValueForKey looks up the setup OID from
                    // printJob.getModelName().
                    printJob.parseAndSetModel(readVendorModel(v));
                    String model = printJob.getModelName();
                    PrinterInfo.Identity identity = readStatus(walk, model);
                    printJob.applyIdentity(identity);
                    // PRINT mode stops after the identity step; supplies are only read in INFO
                    // mode.
                    if (mode == PrintMode.PRINT) {
                        notifyIfActive(new SimpleStatusEvent(StatusEvent.EventType.PRE_PRINT_SUCCESS, printJob));
                    } else {
                        int modelId = PrinterOids.getModelId(model);
                        // Runs after applyIdentity, since this and readTrayLevels branch on
                        // printJob.isOnline(). Failures here reach the catch below and report
                        // ERROR, while the three later readers fall back to empty values.
                        PrintSettings settings = readMarkerSupplies(walk, modelId);
                        printJob.applyConsumables(settings);
                        AlertInfo info = readPrinterInfo(walk, model);
                        printJob.applyAlert(info);
                        TankLevels levels = readPageCounts(walk);
                        printJob.applyTank(levels);
                        SupplyLevels supplies = readTrayLevels(walk);
                        printJob.applyDrumToner(supplies);

                        notifyIfActive(new SimpleStatusEvent(StatusEvent.EventType.SUPPLIES_SUCCESS, printJob));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyIfActive(new SimpleStatusEvent(StatusEvent.EventType.ERROR, printJob));
        }
    }

    protected String readValueForKey(l5.k_2 v) {
        checkResponse(v);
        String name = PrinterOids.getSetupOid(printJob.getModelName());
        List<? extends s5.s_2> data = v.O();
        return data.stream()
                .filter(notDisabled)
                .filter(b -> isOidEqual(name, b))
                .map(valueText)
                .map(PrinterDetailTask::normalizeFlag)
                .findFirst().orElse(null);
    }

    // First value that starts with the vendor prefix
    @SneakyThrows
    protected String readVendorModel(l5.k_2 v) {
        checkResponse(v);
        List<? extends s5.s_2> data = v.O();
        return data.stream()
                .filter(notDisabled)
                .map(valueText)
                .filter(PrinterDetailTask::startsWithOki)
                .findFirst().orElseThrow(IOException::new);
    }

    // True when the response holds at least one usable binding
    protected boolean readSuccess(l5.k_2 v) {
        checkResponse(v);
        // A reply holding only ignored entries counts as failure.
        List<? extends s5.s_2> data = v.O();
        return data.stream()
                .filter(notDisabled)
                .map(PrinterDetailTask::alwaysTrue)
                .findFirst().orElse(false);
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Once cancelled, events are dropped and pending is left as is.
     */
    protected void notifyIfActive(StatusEvent event) {
        if (isCancelled()) {
            return;
        }
        clearAndNotify(event);
    }

    @SneakyThrows
    protected void checkResponse(l5.k_2 v) {
        if (v == null || v.C() != 0) throw new IOException();
    }

    protected URLConnection openConnection2(String url) throws IOException {
        return new URL(url).openConnection();
    }

    protected l5.k_2 buildPdu(String[] names) {
        l5.k_2 v = new l5.k_2();
        Arrays.stream(names).map(varBind).forEach(v::a);
        return v;
    }

    /**
     * Each call replaces pending, so onCancelled3 cancels only the latest submission.
     */
    public void start() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        pending = executor.submit(this::doInBackground);
    }

    /**
     * One request serves all three reads. Missing entries give a null name, a null setup value and
     * false.
     */
    protected PrinterInfo.Identity readStatus(w_2 walk, String model) throws l5.i_2 {
        String[] oids = PrinterOids.getModelOids(model);
        l5.k_2 v = walk.s(buildPdu(oids), snmpClient).c();
        String deviceName = readSysName(v);
        String fileName = readValueForKey(v);
        boolean online = readColorSupport(v);
        return new PrinterInfo.Identity(deviceName, fileName, online);
    }

    protected OkiStatusQuery createJobChecker(String id) {
        return new OkiStatusQuery(id);
    }

    protected e_2 createSnmpClient(x_2 params) {
        e_2 c = new e_2();
        c.c(new p_2(params.b() + "/161"));
        c.M(new s5.k_2(params.a()));
        c.C(params.d());
        c.l(params.c());
        c.D(0);
        return c;
    }

    public interface StatusEvent {

        enum EventType { PRE_PRINT_SUCCESS, SUPPLIES_SUCCESS, ERROR }

        PrinterInfo getJob();

        EventType getType();
    }

    public interface StatusListener {

        void onEvent(StatusEvent event);
    }

    protected static class SimpleStatusEvent implements StatusEvent {

        private final EventType type;
        private final PrinterInfo job;

        public SimpleStatusEvent(EventType type, PrinterInfo job) {
            this.type = type;
            this.job = job;
        }

        @Override
        public PrinterInfo getJob() {
            return job;
        }

        @Override
        public EventType getType() {
            return type;
        }
    }
}
