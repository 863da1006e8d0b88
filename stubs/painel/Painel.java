/*
 * Stand-in for the machine's panel, the controller that the screens reach over its Wi-Fi: it
 * listens on 127.0.0.1 at the painel.porta setting and answers each frame "10,10,<bits>,1,C" with
 * "20,20,<weight>,<bits>,<error>" to the sender's address, port 6554. Arguments: weight [error];
 * each line on standard input sets a new weight.
 */
package painel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class Painel extends Thread {

    private final DatagramSocket socket;
    private final int erro;
    private volatile int peso;

    public Painel(int peso, int erro) throws IOException {
        this.socket = new DatagramSocket(Integer.getInteger("painel.porta", 6555), InetAddress.getLoopbackAddress());
        this.peso = peso;
        this.erro = erro;
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[256];
        while (true) {
            DatagramPacket pacote = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(pacote);
                String[] campos = new String(pacote.getData(), 0, pacote.getLength(), StandardCharsets.US_ASCII).split(",");
                if (campos.length == 5 && campos[0].equals("10") && campos[1].equals("10")) {
                    byte[] resposta = ("20,20," + peso + "," + campos[2] + "," + erro).getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(resposta, resposta.length, pacote.getAddress(), 6554));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        Painel painel = new Painel(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        painel.start();
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String linha; (linha = entrada.readLine()) != null; ) {
            painel.peso = Integer.parseInt(linha.trim());
        }
    }
}
