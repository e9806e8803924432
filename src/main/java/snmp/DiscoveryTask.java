/*
 * Discovers devices by sending one SNMP request for the sysDescr value to the configured host and
 * collecting matching replies during a fixed wait. start runs doInBackground on an executor; it
 * opens a transport and an Snmp session, sends the PDU with a listener, then sleeps for the
 * configured timeout while replies come in. Each reply goes through onResponse, which keeps
 * bindings that are not exceptions, carry the sysDescr OID and start with the expected prefix, and
 * posts a PrinterInfo for each to the main thread. After the wait the resources are closed, and
 * finish marks the task done and notifies the done listener unless the task was cancelled.
 */
package snmp;

import android.util.Log;

import app.print.PrinterInfo;
import app.print2.BaseTask;

import java.net.SocketException;
import java.util.Optional;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

public class DiscoveryTask extends BaseTask {
    private final ConnectParams config;
    private final Timer timer;
    /**
     * Becomes true only in finish, which doInBackground skips when the task was cancelled.
     */
    private boolean done;
    /**
     * Set by start and cleared by cancel and finish, so a cancel after completion finds null and
     * does nothing.
     */
    private Future<?> future;
    private ResultListener resultListener;
    private DoneListener doneListener;

    public DiscoveryTask(ConnectParams config) {
        this.config = config;
        this.done = false;
        this.timer = new Timer();
        // Nothing is scheduled on this timer, so its thread is released at once.
        this.timer.cancel();
    }

    private static void cancelFuture(boolean mayInterruptIfRunning, Future<?> future) {
        future.cancel(mayInterruptIfRunning);
    }

    private static boolean isNoError(VariableBinding node) {
        return !node.isException();
    }

    private static boolean isSysDescrOid(VariableBinding node) {
        return node.getOid().equals(new OID("1.3.6.1.2.1.1.1.0"));
    }

    /**
     * The value's text must begin with this fixed prefix; devices that answer with any other
     * description are ignored.
     */
    private static boolean hasOkPrefix(VariableBinding node) {
        String text = node.getVariable().toString();
        return text.startsWith("OKI");
    }

    private void deliverResult(PrinterInfo result) {
        this.resultListener.onResult(result);
    }

    private void addEntry(ResponseEvent event, VariableBinding node) {
        // Peer addresses print as host/port, so only the part before the first slash is kept,
        // giving a bare host for PrinterInfo.
        String host = event.getPeerAddress().toString();
        if (host.contains("/")) {
            host = host.substring(0, host.indexOf("/"));
        }

        PrinterInfo result = new PrinterInfo(host);
        result.parseAndSetModel(node.getVariable().toString());
        this.notifyResult(result);
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        // ofNullable covers a task that was never started or has already finished, where future is
        // null.
        Optional.ofNullable(this.future).ifPresent((future) -> {
            cancelFuture(mayInterruptIfRunning, future);
        });
        this.future = null;
    }

    @Override
    protected void doInBackground() {
        Log.d("SearchTask", "doInBackground");

        // Try-with-resources closes the walk and then the transport when the wait ends or anything
        // throws, which stops further replies from reaching onResponse.
        try (SnmpTransport transport = this.createTransport();
             SnmpWalk walk = this.createWalk(transport);) {
            CommunityTarget target = this.createTarget();
            PDU pdu = this.createPdu();
            // listen has to come before send so that the transport is already receiving when a
            // reply comes back.
            walk.listen();
            walk.send(pdu, target, null, new ResponseListener() {
                @Override
                public <A extends Address> void onResponse(ResponseEvent<A> event) {
                    DiscoveryTask.this.onResponse(event);
                }
            });
            Log.d("snmp.SearchTask", "timeout = " + this.config.getTimeout());
            // responses arrive asynchronously while waiting for the timeout
            Thread.sleep(this.config.getTimeout());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A cancelled task skips finish, so done stays false and the done listener is never
        // called; an exception caught above still leads to finish.
        if (!this.isCancelled()) {
            this.finish();
        }

    }

    protected PDU createPdu() {
        PDU pdu = new PDU();
        pdu.setType(-96);
        pdu.setMaxRepetitions(5);
        pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.1.1.0")));
        return pdu;
    }

    protected CommunityTarget createTarget() {
        CommunityTarget target = new CommunityTarget();
        // The port is appended in the host/port form that UdpAddress parses.
        target.setAddress(new UdpAddress(this.config.getHost() + "/161"));
        target.setCommunity(new OctetString(this.config.getCommunity()));
        // Each attempt gets a tenth of the configured timeout, and the retries are multiplied by
        // ten. With timeout 3000 and retries 2, each attempt waits 300 and up to 20 retries
        // follow, while doInBackground itself sleeps the full 3000.
        target.setTimeout(this.config.getTimeout() / 10);
        target.setRetries(this.config.getRetries() * 10);
        target.setVersion(0);
        return target;
    }

    protected SnmpTransport createTransport() throws SocketException {
        return new SnmpTransport();
    }

    protected SnmpWalk createWalk(SnmpTransport transport) {
        return new SnmpWalk(transport);
    }

    public void start() {
        // Each start makes its own pool and shuts it down right after submitting. The submitted
        // job still runs to the end and the pool's threads then exit, and future stays available
        // for cancel.
        ExecutorService service = Executors.newFixedThreadPool(20);
        this.future = service.submit(this::doInBackground);
        service.shutdown();
    }

    public boolean isDone() {
        return this.done;
    }

    protected void finish() {
        this.done = true;
        if (this.doneListener != null) {
            // The listener is checked on the worker thread but called on the main thread.
            this.runOnMain(this.doneListener::onDone);
        }

        this.future = null;
    }

    protected void notifyResult(PrinterInfo result) {
        // A result found while no ResultListener is set is dropped. The check runs for each
        // result, so a listener set during a run receives only the results found after it was set.
        if (this.resultListener != null) {
            this.runOnMain(() -> {
                this.deliverResult(result);
            });
        }

    }

    /**
     * A null response, meaning the request timed out, adds nothing. Every binding that passes all
     * three filters becomes its own result.
     */
    protected void onResponse(ResponseEvent event) {
        PDU response = event.getResponse();
        if (response != null) {
            response.getVariableBindings().stream().filter((node) -> {
                return isNoError(node);
            }).filter((node) -> {
                return isSysDescrOid(node);
            }).filter((node) -> {
                return hasOkPrefix(node);
            }).forEach((node) -> {
                this.addEntry(event, node);
            });
        }
    }

    public void setDoneListener(DoneListener listener) {
        this.doneListener = listener;
    }

    public interface DoneListener {
        void onDone();
    }

    public interface ResultListener {
        void onResult(PrinterInfo result);
    }
}
