/*
 * Queries one printer over SNMP version 1, after a PJL status check and an HTTP probe, and fills
 * the shared PrinterInfo with what it learns. start runs doInBackground on a fresh single-thread
 * executor; that method reads the vendor model and identity, then in INFO mode also consumables,
 * alert data, page counts and tray levels, applying each to printJob in turn. Each read sends one
 * PDU of OIDs built by buildPdu and parses the reply with stream helpers that skip exception
 * bindings and take the first match in response order. Results reach the listener as
 * PRE_PRINT_SUCCESS, SUPPLIES_SUCCESS or ERROR through notifyIfActive, which skips them once
 * isCancelled reports true.
 */
package app.print2;

import android.util.Log;

import app.print.PrinterStatusQuery;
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

import lombok.SneakyThrows;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

import snmp.ConnectParams;
import snmp.SnmpTransport;
import snmp.SnmpWalk;

public class PrinterDetailTask extends BaseTask {

    /**
     * Drops bindings the agent marked as exceptions, such as a missing object, so no parser tries
     * to read them as values.
     */
    protected static final Predicate<VariableBinding> notDisabled = b -> !b.isException();
    protected static final Function<VariableBinding,String> valueText = b -> b.getVariable().toString();
    /**
     * Turns an OID string into a binding with no value, the form buildPdu adds to each request.
     */
    protected static final Function<String, VariableBinding> varBind = PrinterDetailTask::toVarBind;

    public enum PrintMode { PRINT, INFO }

    private final PrintMode mode;
    private final PrinterInfo printJob;
    private final CommunityTarget<Address> snmpClient;
    /**
     * Future of the latest start call; cleared by cancel and just before each notification.
     */
    private Future<?> pending;
    /**
     * May stay null, in which case clearAndNotify skips delivery.
     */
    private StatusListener listener;

    /**
     * The SNMP target is built once here, so host, community, timeout and retries stay fixed for
     * the task's life.
     */
    public PrinterDetailTask(ConnectParams params, PrinterInfo job, PrintMode printMode) {
        printJob = job;
        snmpClient = createSnmpClient(params);
        mode = printMode;
    }

    private static void cancelFuture(boolean mayInterrupt, Future<?> future) {
        future.cancel(mayInterrupt);
    }

    private static boolean isColorModeOid(VariableBinding binding) {
        return binding.getOid().toString().equals("1.3.6.1.4.1.2001.1.1.1.1.11.1.10.70.0");
    }

    /**
     * Exact, case-sensitive match, so "color" gives false.
     */
    private static Boolean parseColorFlag(String value) {
        return value.equals("COLOR");
    }

    private void notifyListener(final StatusEvent event) {
        listener.onEvent(event);
    }

    private static boolean isOidEqual(String oid, VariableBinding binding) {
        return binding.getOid().toString().equals(oid);
    }

    /**
     * Maps the codes "2" to "5" to "TRUE" and passes every other value through; for example "3"
     * gives "TRUE" while "1" stays "1".
     */
    private static String normalizeFlag(String value) {
        return Arrays.asList("2", "3", "4", "5").contains(value)? "TRUE" : value;
    }

    private static boolean startsWithOki(String value) {
        return value.startsWith("OKI");
    }

    private static boolean isOidIn(List<String> names, VariableBinding binding) {
        return names.contains(binding.getOid().toString());
    }

    /**
     * Negative readings become 0; for example -2 gives 0 and 17 stays 17.
     */
    private static Integer clampToZero(Integer value) {
        return Math.max(value, 0);
    }

    private static boolean isSysNameOid(VariableBinding binding) {
        return binding.getOid().toString().equals("1.3.6.1.2.1.1.5.0");
    }

    private static Boolean alwaysTrue(VariableBinding binding) {
        return true;
    }

    private static VariableBinding toVarBind(String name) {
        return new VariableBinding(new OID(name));
    }

    /**
     * Sends this job's setting OIDs in one request; the type is read in both states, while name,
     * level, supply and the two pairs of values are read only when the job reports online. Unlike
     * the other readers, a missing OID or failed response propagates as IOException, which makes
     * doInBackground report ERROR.
     */
    protected ConsumableLevels readMarkerSupplies(SnmpWalk walk, int modelId) throws IOException {
        String[] oids = PrinterOids.getSettingOids(printJob);
        PDU response = walk.send(buildPdu(oids), snmpClient).getResponse();
        IntSetting type = new IntSetting(readInt(response, PrinterOids.getTypeOid(modelId)));
        IntSetting name;
        IntSetting level;
        IntSetting supply;
        TankLevels tank1;
        TankLevels tank2;
        if (printJob.isOnline()) {
            name = new IntSetting(readInt(response, PrinterOids.getNameOid(modelId)));
            level = new IntSetting(readInt(response, PrinterOids.getLevelOid(modelId)));
            supply = new IntSetting(readInt(response, PrinterOids.getSupplyOid(modelId)));
            String curToolName = "1.3.6.1.4.1.2001.1.1.1.1.100.5.1.1.3.1";
            String curToolMax = "1.3.6.1.4.1.2001.1.1.1.1.100.5.1.1.4.1";
            int curLast = readInt(response, curToolName);
            int curCap = readInt(response, curToolMax);
            tank1 = new TankLevels(curLast, curCap);
            String curToolName2 = "1.3.6.1.4.1.2001.1.1.1.1.100.6.1.1.3.1";
            String curToolMax2 = "1.3.6.1.4.1.2001.1.1.1.1.100.6.1.1.4.1";
            int lastUntil = readInt(response, curToolName2);
            int capacity = readInt(response, curToolMax2);
            tank2 = new TankLevels(lastUntil, capacity);
            return new ConsumableLevels(type, name, level, supply, tank1, tank2);
        }
        // Offline jobs get only the type; the other fields come from the single-argument
        // constructor.
        return new ConsumableLevels(type);
    }

    /**
     * Reads the first row's current and maximum values, and rows two to four as well when the job
     * is online; any IOException, including a missing OID thrown from readInt, yields SupplyLevels
     * with every slot empty.
     */
    protected SupplyLevels readTrayLevels(SnmpWalk walk) {
        try {
            String[] oids = PrinterOids.getOidsFor(printJob.isOnline());
            PDU response = walk.send(buildPdu(oids), snmpClient).getResponse();
            TankLevels tray1 = new TankLevels(readInt(response, "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.1"), readInt(response, "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.1"));
            if (printJob.isOnline()) {
                TankLevels tray2 = new TankLevels(readInt(response, "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.2"), readInt(response, "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.2"));
                TankLevels tray3 = new TankLevels(readInt(response, "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.3"), readInt(response, "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.3"));
                TankLevels tray4 = new TankLevels(readInt(response, "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.4"), readInt(response, "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.4"));
                return new SupplyLevels(tray1, tray2, tray3, tray4);
            }
            return new SupplyLevels(tray1);
        } catch (IOException e) {
            return new SupplyLevels();
        }
    }

    /**
     * Two requests: the first yields a header whose color chooses the OIDs of the second. A color
     * other than WHITE or CLEAR, or any IOException, yields the empty AlertInfo.
     */
    protected AlertInfo readPrinterInfo(SnmpWalk walk, String model) {
        try {
            String[] oids = PrinterOids.getPaperOid();
            PDU response = walk.send(buildPdu(oids), snmpClient).getResponse();
            // readFirstValue takes the first usable value regardless of which OID it belongs to.
            AlertInfo.Header header = new AlertInfo.Header(readFirstValue(response));
            if (!isSupportedColor(header.getColor())) {
                // Throwing into the local catch reuses the same fallback as a failed request.
                throw new IOException();
            }

            oids = new String[] {
                    PrinterOids.getSizeOid(header.getColor(), model),
                    PrinterOids.getPlatenColorOid(header.getColor()),
                    PrinterOids.getPlatenColorNameOid(header.getColor())
            };
            response = walk.send(buildPdu(oids), snmpClient).getResponse();
            // oids keeps the request order, so index 0 feeds the IntSetting and indexes 1 and 2
            // the current and maximum of the TankLevels.
            IntSetting ink = new IntSetting(readInt(response, oids[0]));
            int current = readInt(response, oids[1]);
            int max = readInt(response, oids[2]);
            TankLevels level = new TankLevels(current, max);
            return new AlertInfo(header, ink, level);
        } catch (IOException e) {
            return new AlertInfo();
        }
    }

    protected SnmpWalk createSession(SnmpTransport transport) {
        return new SnmpWalk(transport);
    }

    /**
     * The first request only checks that the job OIDs return at least one usable binding; only
     * then are the current and maximum values fetched. A failed check or request gives an empty
     * TankLevels.
     */
    protected TankLevels readPageCounts(SnmpWalk walk) {
        try {
            String[] oids = PrinterOids.getJobOids();
            PDU response = walk.send(buildPdu(oids), snmpClient).getResponse();
            boolean isSuccess = readSuccess(response);
            if (!isSuccess) {
                throw new IOException();
            }
            oids = new String[] {
                    "1.3.6.1.4.1.2001.1.1.1.1.100.8.1.1.3.1",
                    "1.3.6.1.4.1.2001.1.1.1.1.100.8.1.1.4.1"
            };
            response = walk.send(buildPdu(oids), snmpClient).getResponse();
            int currentPage = readInt(response, "1.3.6.1.4.1.2001.1.1.1.1.100.8.1.1.3.1");
            int currentMax = readInt(response, "1.3.6.1.4.1.2001.1.1.1.1.100.8.1.1.4.1");
            return new TankLevels(currentPage, currentMax);
        } catch (IOException e) {
            return new TankLevels();
        }
    }

    /**
     * Only these two exact, case-sensitive strings pass; null gives false.
     */
    protected boolean isSupportedColor(String color) {
        return Arrays.asList("WHITE", "CLEAR").contains(color);
    }

    /**
     * Returns the body with its line breaks removed, since readLine strips them and nothing is
     * added between lines; any IOException is logged and turned into null, which doInBackground
     * checks for.
     */
    protected String httpGet(final String url) {
        Log.d("GetPrinterDetailInfoTask", "httpGet " + url);

        URLConnection connection;
        try {
            connection = openConnection(url);
            connection.setDoInput(true);
            // try-with-resources closes the reader and stream even when reading fails midway.
            try (InputStream is = connection.getInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
                return body.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Clears pending first, so a later cancel has nothing left to cancel, then hands the callback
     * to runOnMain instead of calling the listener on the background thread.
     */
    protected void clearAndNotify(StatusEvent event) {
        pending = null;
        if (listener != null) {
            runOnMain(() -> notifyListener(event));
        }
    }

    /**
     * True only when the color-mode binding is present, usable and exactly "COLOR"; another value
     * or a missing binding gives false, while a failed response throws through checkResponse.
     */
    protected boolean readColorSupport(PDU response) {
        checkResponse(response);
        List<? extends VariableBinding> data = response.getVariableBindings();
        return data.stream()
                .filter(notDisabled)
                .filter(PrinterDetailTask::isColorModeOid)
                .map(valueText)
                .map(PrinterDetailTask::parseColorFlag)
                .findFirst().orElse(false);
    }

    /**
     * Ignores OIDs and returns the first usable value in response order, or null when there is
     * none.
     */
    protected String readFirstValue(PDU response) {
        checkResponse(response);
        List<? extends VariableBinding> data = response.getVariableBindings();
        return data.stream()
                .filter(notDisabled)
                .map(valueText)
                .findFirst().orElse(null);
    }

    /**
     * Single-OID form; parsing and failure rules are those of readIntList.
     */
    protected int readInt(PDU response, String name) {
        return readIntList(response, Collections.singletonList(name));
    }

    /**
     * Returns the first usable binding whose OID is in names, in response order rather than list
     * order, parsed as an int and clamped at zero, so "-5" gives 0. No match throws an undeclared
     * IOException through SneakyThrows; a non-numeric value throws NumberFormatException, which
     * the callers' IOException handlers do not catch.
     */
    @SneakyThrows
    protected int readIntList(PDU response, List<String> names) {
        checkResponse(response);
        List<? extends VariableBinding> data = response.getVariableBindings();
        return data.stream()
                .filter(notDisabled)
                .filter(b -> isOidIn(names, b))
                .map(valueText)
                .map(Integer::parseInt)
                .map(PrinterDetailTask::clampToZero)
                .findFirst().orElseThrow(IOException::new);
    }

    /**
     * Cancels the latest submitted run, if any, and forgets it; a second cancel, or one after a
     * notification, finds pending null and does nothing.
     */
    @Override
    public void cancel(boolean interrupt) {
        Optional.ofNullable(pending).ifPresent(future -> cancelFuture(interrupt, future));
        pending = null;
    }

    /**
     * Value of the binding picked by isSysNameOid, or null when it is absent or an exception.
     */
    protected String readSysName(PDU response) {
        checkResponse(response);
        List<? extends VariableBinding> data = response.getVariableBindings();
        return data.stream()
                .filter(notDisabled)
                .filter(PrinterDetailTask::isSysNameOid)
                .map(valueText)
                .findFirst().orElse(null);
    }

    /**
     * Order matters: the model parsed from the first SNMP request decides which OIDs readStatus
     * and the INFO-mode readers ask for, so parseAndSetModel runs before getModelName is used.
     */
    @Override
    protected void doInBackground() {
        PjlCommand job = createJobChecker(printJob.getPrinterId());
        // The port comes from the system property mobileprint.port.http, default 80. Because &&
        // stops early, the HTTP fetch is made only when the PJL query reports online, and the task
        // ends with ERROR only when that fetch then returns null.
        if (new PrinterStatusQuery.OnlineParser().isOnline(job.sendCommand()) && httpGet("http://" + printJob.getPrinterId() + ":" + Integer.getInteger("mobileprint.port.http", 80)) == null) {
            notifyIfActive(new SimpleStatusEvent(StatusEvent.EventType.ERROR, printJob));
            return;
        }
        try {
            // Nested try-with-resources closes the session before the transport; an exception from
            // either, or from any read, ends in the ERROR event below.
            try (SnmpTransport transport = new SnmpTransport()) {
                try (SnmpWalk walk = createSession(transport)) {
                    walk.listen();
                    String[] oids = PrinterOids.getSysDescrOids();
                    PDU response = walk.send(buildPdu(oids), snmpClient).getResponse();
                    printJob.parseAndSetModel(readVendorModel(response));
                    String model = printJob.getModelName();
                    PrinterInfo.Identity identity = readStatus(walk, model);
                    printJob.applyIdentity(identity);
                    // PRINT mode needs only the identity; INFO mode sends the further requests
                    // below, each applied to printJob before the next.
                    if (mode == PrintMode.PRINT) {
                        notifyIfActive(new SimpleStatusEvent(StatusEvent.EventType.PRE_PRINT_SUCCESS, printJob));
                    } else {
                        int modelId = PrinterOids.getModelId(model);
                        // readMarkerSupplies may throw, while the three readers after it fall back
                        // to empty values on their own.
                        ConsumableLevels settings = readMarkerSupplies(walk, modelId);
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

    /**
     * The OID depends on the model already stored in printJob, so this must run after
     * parseAndSetModel; the value goes through normalizeFlag, and a missing binding gives null.
     */
    protected String readValueForKey(PDU response) {
        checkResponse(response);
        String name = PrinterOids.getSetupOid(printJob.getModelName());
        List<? extends VariableBinding> data = response.getVariableBindings();
        return data.stream()
                .filter(notDisabled)
                .filter(b -> isOidEqual(name, b))
                .map(valueText)
                .map(PrinterDetailTask::normalizeFlag)
                .findFirst().orElse(null);
    }

    // First value that starts with the vendor prefix
    @SneakyThrows
    protected String readVendorModel(PDU response) {
        // No matching value throws IOException, which aborts doInBackground with ERROR before any
        // identity is applied.
        checkResponse(response);
        List<? extends VariableBinding> data = response.getVariableBindings();
        return data.stream()
                .filter(notDisabled)
                .map(valueText)
                .filter(PrinterDetailTask::startsWithOki)
                .findFirst().orElseThrow(IOException::new);
    }

    // True when the response holds at least one usable binding
    protected boolean readSuccess(PDU response) {
        // A failed response throws through checkResponse rather than returning false.
        checkResponse(response);
        List<? extends VariableBinding> data = response.getVariableBindings();
        return data.stream()
                .filter(notDisabled)
                .map(PrinterDetailTask::alwaysTrue)
                .findFirst().orElse(false);
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * A cancelled run neither clears pending nor calls the listener.
     */
    protected void notifyIfActive(StatusEvent event) {
        if (isCancelled()) {
            return;
        }
        clearAndNotify(event);
    }

    @SneakyThrows
    protected void checkResponse(PDU response) {
        // A null response and any nonzero error status both become IOException, thrown undeclared
        // through SneakyThrows.
        if (response == null || response.getErrorStatus() != 0) throw new IOException();
    }

    protected URLConnection openConnection(String url) throws IOException {
        return new URL(url).openConnection();
    }

    /**
     * Adds one value-less binding per name in array order; an empty array gives a PDU with no
     * bindings.
     */
    protected PDU buildPdu(String[] names) {
        PDU pdu = new PDU();
        Arrays.stream(names).map(varBind).forEach(pdu::add);
        return pdu;
    }

    /**
     * Each call replaces pending, so onCancelled cancels only the latest submission.
     */
    public void start() {
        // A new executor per call; shutdown right after submit lets the queued run finish and then
        // ends the thread, so no executor outlives its single task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        pending = executor.submit(this::doInBackground);
        executor.shutdown();
    }

    /**
     * One request serves three parsers: the device name, the normalized setup value and the
     * color-mode flag, which becomes the Identity's third argument.
     */
    protected PrinterInfo.Identity readStatus(SnmpWalk walk, String model) throws IOException {
        String[] oids = PrinterOids.getModelOids(model);
        PDU response = walk.send(buildPdu(oids), snmpClient).getResponse();
        String deviceName = readSysName(response);
        String fileName = readValueForKey(response);
        boolean online = readColorSupport(response);
        return new PrinterInfo.Identity(deviceName, fileName, online);
    }

    protected PrinterStatusQuery createJobChecker(String id) {
        return new PrinterStatusQuery(id);
    }

    protected CommunityTarget<Address> createSnmpClient(ConnectParams params) {
        CommunityTarget<Address> target = new CommunityTarget<>();
        // SNMP4J address text takes the form host/port, and 161 is the standard SNMP agent port.
        target.setAddress(new UdpAddress(params.getHost() + "/161"));
        target.setCommunity(new OctetString(params.getCommunity()));
        target.setTimeout(params.getTimeoutMillis());
        target.setRetries(params.getRetries());
        // SNMP version 1 with community-string access.
        target.setVersion(SnmpConstants.version1);
        return target;
    }

    public interface StatusEvent {

        /**
         * ERROR covers both the failed HTTP probe and any exception during the SNMP reads.
         */
        enum EventType { PRE_PRINT_SUCCESS, SUPPLIES_SUCCESS, ERROR }

        PrinterInfo getJob();

        EventType getType();
    }

    public interface StatusListener {

        void onEvent(StatusEvent event);
    }

    /**
     * Pairs a type with a job; the job is the same shared PrinterInfo the task fills, passed by
     * reference.
     */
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
