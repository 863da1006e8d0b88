/*
 * Encodes its text as ASCII and sends it once, as a single datagram, when the thread runs. Each
 * instance carries one frame, and each send uses a new socket on a free local port. A failure is
 * printed and the frame is dropped, with no retry.
 */
package conn;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends one frame to the machine's panel as one UDP datagram, on a thread of its own. The panel's
 * address is a setting: the system properties painel.ip and painel.porta.
 */
public class Client extends Thread {

    private final String dado;

    public Client(String dado) {
        this.dado = dado;
    }

    @Override
    public void run() {
        byte[] bytes = dado.getBytes(StandardCharsets.US_ASCII);
        // The try-with-resources closes the socket after the send, and also when the address
        // lookup or the send throws.
        try (DatagramSocket socket = new DatagramSocket()) {
            // The host and the port come from system properties, so a test can point the frames at
            // its own socket.
            InetAddress painel = InetAddress.getByName(System.getProperty("painel.ip", "192.168.4.1"));
            socket.send(new DatagramPacket(bytes, bytes.length, painel, Integer.getInteger("painel.porta", 6555)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
