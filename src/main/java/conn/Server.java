/*
 * Receives datagrams on a fixed port in an endless loop. Each one is decoded as ASCII and posted
 * to the handler's thread as a message with what 0. The loop ends only when close() shuts the
 * socket. close() also waits for the thread, so the port can be bound again once it returns.
 */
package conn;

import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Listens on a UDP port on a thread of its own and hands each datagram's text to the handler, as a
 * Message whose obj is the String, so that it reaches the screen on the handler's thread.
 */
public class Server extends Thread {

    private final DatagramSocket socket;
    private final Handler handler;

    public Server(int porta, Handler handler) throws SocketException {
        this.socket = new DatagramSocket(porta);
        this.handler = handler;
    }

    @Override
    public void run() {
        // The one buffer is shared by every receive; a datagram longer than 1024 bytes is cut to
        // 1024.
        byte[] buffer = new byte[1024];
        while (true) {
            // A new packet each round, because receive shrinks the packet's length to the datagram
            // it got, and a reused packet would cut later datagrams short.
            DatagramPacket pacote = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(pacote);
            } catch (IOException e) {
                // close() ends the wait, and with it the thread.
                return;
            }
            // The String copies the bytes out before the next receive overwrites the shared
            // buffer.
            String data = new String(pacote.getData(), 0, pacote.getLength(), StandardCharsets.US_ASCII);
            handler.obtainMessage(0, data).sendToTarget();
        }
    }

    /** Frees the port and ends the thread. */
    public void close() throws InterruptedException {
        socket.close();
        // The port is free once the thread has left its wait.
        join();
    }
}
