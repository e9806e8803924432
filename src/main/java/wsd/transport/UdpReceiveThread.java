/*
 * Listens on the shared UDP socket for WS-Discovery replies and turns each parsed ProbeMatches or
 * ResolveMatches into a queue item for the search loop. Items are {ip, "ProbeMatches", xml, wsaTo,
 * wsaAddress, wsdTypes, xAddrs} or {ip, "ResolveMatches", xml, wsaTo, wsaAddress, xAddrs}.
 * Datagrams without "soap", or that fail to parse, are skipped. The thread ends when receive
 * throws, which includes the socket timeout set from the constructor's value.
 */
package wsd.transport;

import android.util.Log;

import com.velnofen.mobileprint.wsdseach.xml.soap.ProbeMatches;
import com.velnofen.mobileprint.wsdseach.xml.soap.ResolveMatches;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

public class UdpReceiveThread extends Thread {
    private final DatagramSocket socket;
    private final int timeout;
    private final MessageQueue messageQueue;
    private byte[] buffer;
    private DatagramPacket packet;
    private String[] lastMessage = null;

    public UdpReceiveThread(MessageQueue messageQueue, DatagramSocket socket, int timeout) {
        this.messageQueue = messageQueue;
        this.socket = socket;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        buffer = new byte[2048];
        packet = new DatagramPacket(buffer, buffer.length);
        Log.i("UDPReceiveThread", "UDPReceiveThread開始");
        try {
            // With this timeout, a gap of timeout milliseconds without any datagram ends the
            // thread; for example, 5000 means five quiet seconds stop listening.
            socket.setSoTimeout(timeout);
            while (true) {
                // The string below decodes the whole buffer, not just the received length, so
                // clearing it keeps bytes of a longer earlier datagram out of this one.
                Arrays.fill(buffer, (byte) 0);
                socket.receive(packet);
                String ip = packet.getAddress().getHostAddress();
                Log.i("UDPReceiveThread", "UDPパケット受信:" + ip);
                int size = packet.getLength();
                Log.i("UDPReceiveThread", "UDPパケット受信バイト数:" + size);
                // An empty datagram also ends the loop.
                if (size == 0) {
                    break;
                }
                String buf = new String(packet.getData());
                if (!buf.contains("soap")) {
                    Log.i("UDPReceiveThread", "soap:" + ip);
                    continue;
                }
                ByteArrayInputStream byteStream = new ByteArrayInputStream(buf.getBytes());

                // ProbeMatches is tested first, so a datagram naming both is handled as
                // ProbeMatches.
                if (buf.contains("ProbeMatches")) {
                    ProbeMatches message = new ProbeMatches(byteStream);
                    if (message.messageParser()) {
                        lastMessage = new String[] {ip, "ProbeMatches", buf, message.getWsaTo(), message.getWsaAddress(), message.getWsdTypes(), message.getWsdXAddrs()};
                        messageQueue.put(lastMessage);
                    }
                } else if (buf.contains("ResolveMatches")) {
                    ResolveMatches message = new ResolveMatches(byteStream);
                    if (message.messageParser()) {
                        lastMessage = new String[] {ip, "ResolveMatches", buf, message.getWsaTo(), message.getWsaAddress(), message.getWsdXAddrs()};
                        messageQueue.put(lastMessage);
                    }
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i("UDPReceiveThread", "UDPReceiveThread終了");
    }
}
