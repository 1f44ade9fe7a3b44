/*
 * Listens on one UDP port in an endless loop and hands each datagram it receives to a new handler
 * thread. Receive errors are printed and the loop carries on.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UDPReceiver extends Thread{

    protected DatagramSocket socket;
    protected final static int BUFFER_SIZE = UDPUtils.BUFFER_SIZE;

    protected int port;

    public UDPReceiver(int port) throws SocketException {
        this("UDP Receiver", port);
    }

    public UDPReceiver(String name, int port) throws SocketException {
        super(name);
        this.port = port;
        socket = new DatagramSocket(this.port);

    }

    public void run()  {
        while (true) {
            // A fresh buffer per datagram is needed because the handler thread reads the packet's
            // array later; reusing one array would let the next receive overwrite it.
            byte[] buffer = new byte[BUFFER_SIZE];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                new UDPReceiverPacketHandler(packet, BUFFER_SIZE).start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
