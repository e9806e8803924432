/*
 * Sends queued datagrams on the shared UDP socket, reading each request as [host, port, payload].
 * The loop ends when the queue returns null or a non-I/O exception occurs. An I/O failure is
 * logged, and the next request is taken.
 */
package com.velnofen.mobileprint.wsdseach;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPSendThread extends Thread {
    private static final String TAG = "UDPSendThread";

    private final RequestQueue requestQueue;
    private final DatagramSocket udpSocket;
    private DatagramPacket packet;
    private byte[] sendbuffer;
    private volatile boolean done = false;

    public UDPSendThread(RequestQueue requestQueue, DatagramSocket udpSocket) {
        this.requestQueue = requestQueue;
        this.udpSocket = udpSocket;
    }

    public void run() {
        Log.i(TAG, "UDPSendThread開始");

        while (!done) {
            try {

                String[] requestMSG = requestQueue.getRequest();
                if (requestMSG != null) {
                    Log.i(TAG, "requestQueue受信");
                    InetAddress addr = InetAddress.getByName(requestMSG[0]);
                    // A non-numeric port throws NumberFormatException, which reaches the second
                    // catch and stops the thread.
                    int port = Integer.parseInt(requestMSG[1]);
                    sendbuffer = requestMSG[2].getBytes();
                    packet = new DatagramPacket(sendbuffer, sendbuffer.length, addr, port);
                    udpSocket.send(packet);

                } else {
                    break;
                }

            } catch (IOException e) {
                // Covers an unknown host from getByName as well as send failures.
                Log.w(TAG, "request send failed", e);
            } catch (Exception e) {
                Log.e(TAG, "UDPSendThread error", e);
                done = true;
            }
        }

        Log.i(TAG, "UDPSendThread終了");
    }
}
