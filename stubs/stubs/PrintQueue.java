package stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in printer (stubs/): the print side of its state. Jobs that reach it (raw port or IPP
 * Print-Job) are kept as files in a folder of their own; the flags say whether the printer is
 * online and accepts jobs, and the display text is what its PJL status reports. It starts the
 * print services: the raw port, the web server with IPP, and the same over TLS (IPPS).
 */
public class PrintQueue implements Closeable {
    public volatile boolean online = true;
    public volatile boolean acceptingJobs = true;
    public volatile String display = "READY";
    /** While set, the raw port takes no data (a printer whose buffer is full). */
    public volatile boolean paused = false;

    private final File folder;
    private final List<File> jobs = new CopyOnWriteArrayList<>();

    public RawPort raw;
    public IppServer ipp;
    public IppServer ipps;

    public PrintQueue() throws IOException {
        this.folder = Files.createTempDirectory("printer-stub-jobs").toFile();
        this.folder.deleteOnExit();
    }

    /** Starts the print services on free ports of the given address. */
    public static PrintQueue start(String host) throws IOException {
        PrintQueue queue = new PrintQueue();
        try {
            queue.raw = new RawPort(queue, host, 0);
            queue.ipp = new IppServer(queue, host, 0, false);
            queue.ipps = new IppServer(queue, host, 0, true);
        } catch (IOException e) {
            queue.close();
            throw e;
        }
        return queue;
    }

    /**
     * The printer's supplies as its SNMP agent reports them, in the standard printer MIB and in
     * the maker's table: toner levels in percent (black, cyan, magenta, yellow), the printer
     * status (3 = idle), and used/max counts of the drums,
     * the waste box and the belt and fuser units.
     */
    public final Map<String, String> supplies = new LinkedHashMap<>();

    {
        String oki = "1.3.6.1.4.1.2001.1.1.1.1.100.";
        String[] toner = {"80", "60", "40", "20"};
        for (int slot = 1; slot <= 4; slot++) {
            // the standard printer MIB and the maker's own table hold the same levels
            supplies.put("1.3.6.1.2.1.43.11.1.1.9.1." + slot, toner[slot - 1]);
            supplies.put(oki + "3.1.1.3." + slot, toner[slot - 1]);
        }
        supplies.put("1.3.6.1.2.1.25.3.5.1.1.1", "3");
        supplies.put("1.3.6.1.4.1.2001.1.1.1.1.2.30.0", "3");
        for (int slot = 1; slot <= 4; slot++) {
            supplies.put(oki + "4.1.1.3." + slot, String.valueOf(slot * 2000));
            supplies.put(oki + "4.1.1.4." + slot, "20000");
        }
        supplies.put(oki + "5.1.1.3.1", "5000");
        supplies.put(oki + "5.1.1.4.1", "50000");
        supplies.put(oki + "6.1.1.3.1", "15000");
        supplies.put(oki + "6.1.1.4.1", "50000");
        supplies.put(oki + "8.1.1.2.1", "1");
        supplies.put(oki + "8.1.1.3.1", "3000");
        supplies.put(oki + "8.1.1.4.1", "12000");
    }

    /** Points the app's port settings at these services. */
    public void configureApp() {
        System.setProperty("mobileprint.port.raw", String.valueOf(this.raw.getPort()));
        System.setProperty("mobileprint.port.http", String.valueOf(this.ipp.getPort()));
        System.setProperty("mobileprint.port.https", String.valueOf(this.ipps.getPort()));
    }

    @Override
    public void close() throws IOException {
        if (this.raw != null) {
            this.raw.close();
        }
        if (this.ipp != null) {
            this.ipp.close();
        }
        if (this.ipps != null) {
            this.ipps.close();
        }
    }

    /** Keeps one job; returns its file. */
    public synchronized File keep(byte[] data, String how) throws IOException {
        File file = new File(this.folder, "job" + (this.jobs.size() + 1) + "-" + how + ".prn");
        Files.write(file.toPath(), data);
        file.deleteOnExit();
        this.jobs.add(file);
        notifyAll();
        return file;
    }

    public List<File> jobs() {
        return this.jobs;
    }

    /** Waits until the printer holds the given number of jobs or the time is up. */
    public synchronized boolean awaitJobs(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (this.jobs.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return this.jobs.size() >= count;
    }
}
