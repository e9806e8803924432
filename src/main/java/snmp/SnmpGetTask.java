/*
 * Reads device information over SNMP in two rounds. doInBackground first fetches the sysDescr OID
 * and requires its text to start with the expected prefix. It then derives a model name from that
 * text through PrinterInfo and asks PrinterOids for that model's OID list, which a second fetch
 * reads. The outcome, OK with values, ERROR or TIMEOUT, passes through deliver, which drops it
 * when the task is cancelled, and then through finish, which stores it and posts the callback on
 * the main thread.
 */
package snmp;

import app.print.PrinterInfo;
import app.print.PrinterOids;
import app.print2.BaseTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class SnmpGetTask extends BaseTask {
    private final ConnectParams config;
    /**
     * Null when the one-argument constructor is used; doInBackground builds its requests without
     * this field.
     */
    private final String oid;
    private Future<?> future;
    private GetResult result;
    private GetCallback listener;

    public SnmpGetTask(String oid, ConnectParams config) {
        this.oid = oid;
        this.config = config;
    }

    public SnmpGetTask(ConnectParams config) {
        this(null, config);
    }

    private static void cancelFuture(boolean mayInterruptIfRunning, Future<?> future) {
        future.cancel(mayInterruptIfRunning);
    }

    private void notifyListener() {
        this.listener.onComplete(this);
    }

    private static String formatValue(VariableBinding node) {
        return node.getVariable().toString();
    }

    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        Optional.ofNullable(this.future).ifPresent((future) -> {
            cancelFuture(mayInterruptIfRunning, future);
        });
        this.future = null;
    }

    @Override
    protected void doInBackground() {
        GetResult result;
        try {
            // sysDescr identifies the device model
            GetResult identificationResult = this.fetch(new String[]{"1.3.6.1.2.1.1.1.0"});
            // The key is the same OID string that was requested. A reply with no bindings gives
            // "", which then fails validateResponse.
            String identification = (String) identificationResult.values.get("1.3.6.1.2.1.1.1.0");
            this.validateResponse(identification);
            String request = this.buidRequest(identification);
            String[] modelInfo = PrinterOids.getInfoOids(request);
            // Only the second fetch's map is delivered, so the identification text itself is not
            // part of the OK result.
            this.deliver(this.fetch(modelInfo));
            return;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new GetResult(GetStatus.ERROR, null);
        } catch (TimeoutException e) {
            e.printStackTrace();
            result = new GetResult(GetStatus.TIMEOUT, null);
        }

        this.deliver(result);
    }

    protected void deliver(GetResult result) {
        if (!this.isCancelled()) {
            this.finish(result);
        }
    }

    public void start() {
        ExecutorService service = Executors.newFixedThreadPool(20);
        this.future = service.submit(this::doInBackground);
        service.shutdown();
    }

    public ConnectParams getConfig() {
        return this.config;
    }

    protected SnmpRequest createRequest(String oid, ConnectParams config) {
        return new SnmpRequest(new OID(oid), config);
    }

    protected String buidRequest(String identification) {
        // The host is null because this PrinterInfo only serves to parse the model name out of the
        // description.
        PrinterInfo info = new PrinterInfo(null);
        info.parseAndSetModel(identification);
        return info.getModelName();
    }

    public String getOid() {
        return this.oid;
    }

    public GetResult getResult() {
        return this.result;
    }

    protected void finish(GetResult result) {
        this.result = result;
        this.future = null;
        if (this.listener != null) {
            this.runOnMain(this::notifyListener);
        }
    }

    /**
     * Sends one request per OID in order and stops at the first exception, which propagates, so
     * any partial map is lost. Each value is the comma-joined text of every binding in that reply.
     */
    protected GetResult fetch(String[] oids) throws IOException, TimeoutException {
        HashMap<String, String> values = new HashMap();
        String[] oidList = oids;
        int count = oids.length;

        for (int i = 0; i < count; ++i) {
            String oid = oidList[i];
            String value = this.createRequest(oid, this.config).send().stream().map((node) ->
                    formatValue(node)
            ).collect(Collectors.joining(","));
            values.put(oid, value);
        }

        return new GetResult(GetStatus.OK, values);
    }

    protected void validateResponse(String identification) throws IOException {
        // Null, or any text that does not start with the fixed prefix, throws a plain IOException,
        // which doInBackground turns into ERROR.
        if (identification == null || !identification.startsWith("OKI")) {
            throw new IOException();
        }
    }

    public void setListener(GetCallback listener) {
        this.listener = listener;
    }

    public interface GetCallback {
        void onComplete(SnmpGetTask task);
    }

    public static class GetResult {
        private final GetStatus status;
        private final HashMap<String, String> values;

        public GetResult(GetStatus status, HashMap<String, String> values) {
            this.status = status;
            this.values = values;
        }

        public HashMap<String, String> getValues() {
            return this.values;
        }

        public GetStatus getStatus() {
            return this.status;
        }
    }

    public enum GetStatus {
        OK,
        ERROR,
        TIMEOUT
    }
}
