/*
 * Unbounded FIFO hand-off between threads: put appends and wakes all waiters, and take blocks
 * until an item exists.
 */
package wsd.transport;

import java.util.LinkedList;
import java.util.Queue;

public class MessageQueue {
    private final Queue<String[]> queue = new LinkedList<>();

    public synchronized String[] take() {
        while (queue.peek() == null) {
            try
            {
                wait();
            } catch (InterruptedException e) {
                System.out.println("interrupted");
                e.printStackTrace();
                // Null is the stop signal, so consumers end their loops when interrupted while
                // waiting.
                return null;
            }

        }
        return queue.poll();
    }

    public synchronized void put(String[] message) {
        queue.offer(message);
        notifyAll();
    }
}
