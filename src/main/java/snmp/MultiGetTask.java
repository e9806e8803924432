/*
 * Reads a fixed list of OIDs over SNMP, one request per OID in array order, and reports the values
 * together. start runs doInBackground on an executor. For each OID it stores the reply's values,
 * joined by commas, under that OID. The first IOException or TimeoutException ends the loop and
 * reports ERROR or TIMEOUT with no values; otherwise the status is OK with the full map. deliver
 * drops the outcome when isCancelled is true, and finish stores it for getResult and posts the
 * callback on the main thread.
 */
package snmp;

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

public class MultiGetTask extends BaseTask {
    private final ConnectParams config;
    private final String[] oids;
    private Future<?> future;
    /**
     * Stays null until finish runs; the callback should read it through getResult inside
     * onComplete.
     */
    private MultiGetResult result;
    private MultiGetCallback listener;

    public MultiGetTask(String[] oids, ConnectParams config) {
        this.oids = oids;
        this.config = config;
    }

    private static void cancelFuture(boolean mayInterruptIfRunning, Future<?> future) {
        future.cancel(mayInterruptIfRunning);
    }

    private static String formatValue(VariableBinding node) {
        return node.getVariable().toString();
    }

    private void notifyListener() {
        this.listener.onComplete(this);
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
        HashMap<String, String> values = new HashMap();
        String[] oids = this.oids;
        int count = oids.length;

        String oid;
        int i;
        for (i = 0; i < count; ++i) {
            oid = oids[i];

            try {
                // Each binding in the reply becomes its variable text, and the texts are joined:
                // two bindings "a" and "b" give "a,b", and a reply with no bindings gives "".
                String value = this.createRequest(oid, this.config).send().stream().map((node) ->
                        formatValue(node)
                ).collect(Collectors.joining(","));
                // The map is keyed by OID text, so an OID listed twice keeps only its last value.
                values.put(oid, value);
            } catch (IOException e) {
                e.printStackTrace();
                // Values collected before the failure are discarded, and the remaining OIDs are
                // not requested.
                this.deliver(new MultiGetResult(MultiGetStatus.ERROR, null));
                return;
            } catch (TimeoutException e) {
                e.printStackTrace();
                this.deliver(new MultiGetResult(MultiGetStatus.TIMEOUT, null));
                return;
            }
        }

        // An empty oids array reaches here at once and reports OK with an empty map.
        MultiGetResult result = new MultiGetResult(MultiGetStatus.OK, values);
        this.deliver(result);
    }

    protected void deliver(MultiGetResult result) {
        // When isCancelled is true, nothing is stored and no callback fires, so getResult stays
        // null.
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

    public MultiGetResult getResult() {
        return this.result;
    }

    protected void finish(MultiGetResult result) {
        this.result = result;
        this.future = null;
        // The listener is checked when finish runs, so one set after the task has completed is
        // never called.
        if (this.listener != null) {
            this.runOnMain(this::notifyListener);
        }
    }

    public void setListener(MultiGetCallback listener) {
        this.listener = listener;
    }

    public static class MultiGetResult {
        private final MultiGetStatus status;
        /**
         * Null for ERROR and TIMEOUT; for OK it maps each requested OID to its comma-joined
         * values.
         */
        private final HashMap<String, String> values;

        public MultiGetResult(MultiGetStatus status, HashMap<String, String> values) {
            this.status = status;
            this.values = values;
        }

        public HashMap<String, String> getValues() {
            return this.values;
        }

        public MultiGetStatus getStatus() {
            return this.status;
        }
    }

    public interface MultiGetCallback {
        void onComplete(MultiGetTask task);
    }

    public enum MultiGetStatus {
        OK,
        ERROR,
        TIMEOUT
    }
}
