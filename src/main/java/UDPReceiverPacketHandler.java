import java.net.DatagramPacket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class UDPReceiverPacketHandler extends Thread{

    /*
        This is map of "clients" that send to this server.
     */
    protected static volatile Map<Integer, UDPReceiverConnection> clients = new TreeMap<Integer, UDPReceiverConnection>();

    protected DatagramPacket packet = null;

    private int bufferSize;



    public UDPReceiverPacketHandler(DatagramPacket packet, int bufferSize) {
        this("UDP Receiver Packet Handler", packet, bufferSize);
    }

    public UDPReceiverPacketHandler(String name, DatagramPacket packet, int bufferSize) {
        super(name);
        this.packet = packet;
        this.bufferSize = bufferSize;
    }

    public void run() {
        // handlers run on their own threads: one at a time may look up and add clients
        synchronized (clients) {
            passPacketToClientConnectionHandler();
        }
    }

    /**
     * This runs under the clients lock taken in run, so one connection never processes two packets
     * at once.
     */
    public synchronized void passPacketToClientConnectionHandler(){
        // This is the whole receive buffer, not trimmed to the datagram length.
        byte[] buffer = packet.getData();
        byte[] clientByte = Arrays.copyOf(buffer, 4);
        byte[] seqByte = Arrays.copyOfRange(buffer, 4, 4 + 4);
        int sequence = UDPUtils.byteArrayToInt(seqByte);

        int client = UDPUtils.byteArrayToInt(clientByte);

        if (clients.containsKey(client)){
            UDPReceiverConnection conn = clients.get(client);
            conn.processPacket(buffer);
        }

        else{
            try {
                // the sender's socket is bound to the port equal to its client id
                UDPReceiverConnection conn = new UDPReceiverConnection(client, bufferSize, sequence,
                        packet.getAddress(), client);
                clients.put(client, conn);
                conn.processPacket(buffer);
            } catch (SocketException e) {
                e.printStackTrace();
            }

        }
    }




}
