/*
 * Listens on the shared UDP socket for discovery replies and posts parsed ProbeMatches and
 * ResolveMatches datagrams to a response queue. Each datagram is first checked for "soap", then
 * for a match name. ProbeMatches go out as [IP, "ProbeMatches", XML, To, Address, Types, XAddrs]
 * and ResolveMatches as [IP, "ResolveMatches", XML, To, Address, XAddrs]. Datagrams that fail
 * parsing or contain neither name are skipped. The thread stops on the first socket exception,
 * which includes the receive timeout.
 */
package com.velnofen.mobileprint.wsdseach;

import android.util.Log;

import com.velnofen.mobileprint.wsdseach.xml.soap.ProbeMatches;
import com.velnofen.mobileprint.wsdseach.xml.soap.ResolveMatches;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

public class UDPReceiveThread extends Thread {
    private static final String TAG = "UDPReceiveThread";

    private final RequestQueue responseQueue;
    private final DatagramSocket udpSocket;
    private DatagramPacket packet;
    /**
     * Receive timeout in milliseconds, applied once when run starts. A value of 0 makes receive
     * wait indefinitely.
     */
    private final int mTimeOut;
    private byte[] receivebuffer;
    private String[] receiveMSG = null;

    public UDPReceiveThread(RequestQueue responseQueue, DatagramSocket udpSocket, int timeoutMSec) {
        this.responseQueue = responseQueue;
        this.udpSocket = udpSocket;
        mTimeOut = timeoutMSec;
    }

    @Override
    public void run() {
        // One 2048-byte buffer and packet are reused for every datagram. Bytes beyond 2048 in a
        // longer datagram are discarded by the socket.
        receivebuffer = new byte[2048];
        packet = new DatagramPacket(receivebuffer, receivebuffer.length);
        Log.i(TAG, "UDPReceiveThread開始");

        try {
            // If no datagram arrives within the timeout, receive throws SocketTimeoutException,
            // which is an IOException. The catch below then ends the thread once replies stop
            // arriving. Closing the socket ends it the same way.
            udpSocket.setSoTimeout(mTimeOut);
            while (true) {
                // The string below is built from the whole buffer rather than the received length.
                // Clearing the buffer keeps bytes left from a longer earlier datagram out of this
                // one.
                Arrays.fill(receivebuffer, (byte) 0);   // 受信バッファ初期化
                udpSocket.receive(packet);
                String ipaddr = packet.getAddress().getHostAddress();
                Log.i(TAG, "UDPパケット受信:" + ipaddr);
                ByteArrayInputStream inTemp;

                int receivedBytes = packet.getLength();                        // 受信バイト数
                Log.i(TAG, "UDPパケット受信バイト数:" + receivedBytes);

                // An empty datagram ends the thread without an exception.
                if (receivedBytes == 0) {
                    break;
                }
                String data = new String(packet.getData());
                if (data.contains("soap")) {
                    inTemp = new ByteArrayInputStream(data.getBytes());
                } else {
                    Log.i(TAG, "soap:" + ipaddr);
                    continue;
                }

                if (data.contains("ProbeMatches")) {
                    ProbeMatches responseMessage = new ProbeMatches(inTemp);
                    // Only a successful parse is queued, and receiveMSG is replaced for each
                    // match.
                    if (responseMessage.messageParser()) {
                        receiveMSG = new String[]{
                                ipaddr,
                                "ProbeMatches",
                                data,
                                responseMessage.getWsaTo(),
                                responseMessage.getWsaAddress(),
                                responseMessage.getWsdTypes(),
                                responseMessage.getWsdXAddrs()};
                        responseQueue.putRequest(receiveMSG);
                    }
                } else {
                    if (data.contains("ResolveMatches")) {
                        ResolveMatches responseMessage = new ResolveMatches(inTemp);
                        if (responseMessage.messageParser()) {
                            receiveMSG = new String[]{
                                    ipaddr,
                                    "ResolveMatches",
                                    data,
                                    responseMessage.getWsaTo(),
                                    responseMessage.getWsaAddress(),
                                    responseMessage.getWsdXAddrs()};
                            responseQueue.putRequest(receiveMSG);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "UDPReceiveThread終了");
    }
}
