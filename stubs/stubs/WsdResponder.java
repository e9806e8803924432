/*
 * Answers WS-Discovery Probe and Resolve datagrams for one printer on a daemon thread and sends
 * each reply straight back to the sender; other actions get no reply. The socket is bound to the
 * printer's own host and joins no multicast group, unlike real devices, which take probes sent to
 * 239.255.255.250.
 */
package stubs;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Stand-in printer service: the WS-Discovery target service on UDP. A Probe gets ProbeMatches
 * (with XAddrs unless the printer withholds them), a Resolve of the printer's endpoint gets
 * ResolveMatches; both go back to the sender.
 */
public class WsdResponder implements Closeable {
    public static final int PORT = 3702;
    private static final String DISCOVERY = "http://schemas.xmlsoap.org/ws/2005/04/discovery";

    private final PrinterStub printer;
    private final DatagramSocket socket;

    public WsdResponder(PrinterStub printer, int port) throws SocketException {
        this.printer = printer;
        socket = new DatagramSocket(new InetSocketAddress(printer.host, port));
        Thread thread = new Thread(this::serve, "stub-wsd");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[8192];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                String answer = answer(new Soap(packet.getData(), packet.getLength()));
                if (answer != null) {
                    byte[] data = Soap.bytes(answer);
                    socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected String answer(Soap request) {
        String action = request.action();
        String types = String.join(" ", printer.deviceTypes);
        String endpoint = "<wsa:EndpointReference><wsa:Address>" + printer.uuid + "</wsa:Address></wsa:EndpointReference>"
                + "<wsd:Types>" + types + "</wsd:Types>";
        String namespaces = "xmlns:wsd=\"" + DISCOVERY + "\" xmlns:wsdp=\"http://schemas.xmlsoap.org/ws/2006/02/devprof\""
                + " xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\""
                + " xmlns:wscn=\"http://schemas.microsoft.com/windows/2006/08/wdp/scan\"";
        // Any Probe matches whatever Types or Scopes it asks for, whereas under WS-Discovery a
        // device answers only probes that match it.
        if ((DISCOVERY + "/Probe").equals(action)) {
            String xAddrs = printer.xAddrsInProbe ? "<wsd:XAddrs>" + printer.http.getDeviceUrl() + "</wsd:XAddrs>" : "";
            return request.reply(DISCOVERY + "/ProbeMatches", namespaces, Soap.ANONYMOUS,
                    "<wsd:ProbeMatches><wsd:ProbeMatch>" + endpoint + xAddrs
                            + "<wsd:MetadataVersion>1</wsd:MetadataVersion></wsd:ProbeMatch></wsd:ProbeMatches>");
        }
        if ((DISCOVERY + "/Resolve").equals(action) && printer.uuid.equals(request.text("Address"))) {
            return request.reply(DISCOVERY + "/ResolveMatches", namespaces, Soap.ANONYMOUS,
                    "<wsd:ResolveMatches><wsd:ResolveMatch>" + endpoint
                            + "<wsd:XAddrs>" + printer.http.getDeviceUrl() + "</wsd:XAddrs>"
                            + "<wsd:MetadataVersion>1</wsd:MetadataVersion></wsd:ResolveMatch></wsd:ResolveMatches>");
        }
        return null;
    }

    @Override
    public void close() {
        socket.close();
    }
}
