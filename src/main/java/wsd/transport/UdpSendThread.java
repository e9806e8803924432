/*
 * Sends queued UDP datagrams over the shared socket. Each item is {host, port, payload}; the
 * payload is encoded with the platform default charset and sent to that host and port. Any
 * failure, such as an unresolvable host or a non-numeric port, is logged and the next item is
 * taken. The loop ends when take returns null after an interrupt, or once stopped is seen true.
 */
package wsd.transport;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpSendThread extends Thread {
    private final DatagramSocket socket;
    private final MessageQueue requestQueue;
    private volatile boolean stopped = false;
    private byte[] buffer;
    private DatagramPacket packet;

    public UdpSendThread(MessageQueue requestQueue, DatagramSocket socket) {
        this.requestQueue = requestQueue;
        this.socket = socket;
    }

    @Override
    public void run() {
        Log.i("UDPSendThread", "UDPSendThread開始");
        while (true) {
            if (stopped) {
                break;
            }

            try {
                String[] work = requestQueue.take();
                if (work == null) {
                    break;
                }
                Log.i("UDPSendThread", "requestQueue受信");
                InetAddress address = InetAddress.getByName(work[0]);
                int port = Integer.parseInt(work[1]);
                buffer = work[2].getBytes();
                packet = new DatagramPacket(buffer, buffer.length, address, port);
                socket.send(packet);
            } catch (Exception e) {
                Log.w("UDPSendThread", "send failed", e);
            }
        }
        Log.i("UDPSendThread", "UDPSendThread終了");
    }
}
