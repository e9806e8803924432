/*
 * Feeds HttpTransceiverThread two requests through one MessageQueue and reads results from the
 * other. The first request goes to a loopback port with nothing listening, and the second goes to
 * an in-process HttpServer that answers with a SOAP body. The test expects the single reply to
 * carry the second request's first field and the body element's name without its prefix.
 */
package wsd;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wsd.transport.HttpTransceiverThread;
import wsd.transport.MessageQueue;

/** The WSD search's HTTP worker goes on to the next device when one cannot be reached. */
@RunWith(RobolectricTestRunner.class)
public class HttpTransceiverThreadTest {

    @Test
    public void aDeviceThatCannotBeReachedDoesNotStopTheNext() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int closedPort;
        // Binding port 0 yields a free port, and closing the socket at once leaves that port
        // refusing connections.
        try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
            closedPort = socket.getLocalPort();
        }
        HttpServer device = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        device.createContext("/", exchange -> {
            byte[] body = "<s:Body><wxf:GetResponse/></s:Body>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        device.start();
        MessageQueue requests = new MessageQueue();
        MessageQueue responses = new MessageQueue();
        HttpTransceiverThread thread = new HttpTransceiverThread(requests, responses);
        thread.start();
        try {
            String host = "http://" + loopback.getHostAddress() + ":";
            requests.put(new String[] {"gone", "Get", "<get/>", host + closedPort + "/"});
            requests.put(new String[] {"here", "Get", "<get/>", host + device.getAddress().getPort() + "/"});
            // Without an answer in 20 s, the test reads this instead of waiting for ever.
            Thread watchdog = new Thread(() -> {
                try {
                    Thread.sleep(20000);
                    responses.put(new String[] {"no answer", ""});
                } catch (InterruptedException ignored) {
                }
            });
            // Daemon, so a watchdog still sleeping after a passing test does not keep the JVM
            // alive.
            watchdog.setDaemon(true);
            watchdog.start();
            // take blocks until either the worker or the watchdog puts a reply.
            String[] response = responses.take();
            assertEquals("here", response[0]);
            assertEquals("GetResponse", response[1]);
        } finally {
            // Stops the worker and the server even when an assertion fails.
            thread.interrupt();
            device.stop(0);
        }
    }
}
