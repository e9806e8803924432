package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the network printer / multi-function printer (a device, not rebuilt): one small
 * program on this machine's loopback that answers what the app sends, computed from the request
 * and from its own state. Each service is a class of its own in this folder, started here.
 * Tests start it in-process; {@link #main} starts it alone.
 */
public class PrinterStub implements Closeable {

    /** The print services (raw port, IPP, IPPS) and the jobs they received. */
    public PrintQueue print;

    private final List<Closeable> services = new ArrayList<>();

    /** Starts every service of the stand-in printer. */
    public static PrinterStub start() throws IOException {
        PrinterStub stub = new PrinterStub();
        stub.services.add(stub.print = PrintQueue.start("127.0.0.1"));
        return stub;
    }

    @Override
    public void close() throws IOException {
        for (Closeable service : services) {
            service.close();
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("printer stand-in running on loopback; Ctrl-C stops it");
        Thread.currentThread().join();
    }
}
