import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;

public class PacketRulesTest {

    @Test
    public void packetIsReadBackAndOnlyAMatchingChecksumIsAcked() throws Exception {
        byte[] data = Arrays.copyOf("a chunk of text".getBytes("UTF-8"), UDPUtils.BUFFER_SIZE - 12);
        byte[] seq = UDPUtils.intToByteArray(1999);
        byte[] checksum = UDPUtils.getChecksum(data);
        byte[] packet = UDPUtils.formPacket(UDPUtils.intToByteArray(65534), seq, checksum, data);
        assertEquals(65534, UDPUtils.byteArrayToInt(Arrays.copyOfRange(packet, 0, 4)));
        assertEquals(1999, UDPUtils.byteArrayToInt(Arrays.copyOfRange(packet, 4, 8)));
        assertArrayEquals(checksum, Arrays.copyOfRange(packet, 8, 12));
        assertArrayEquals(data, Arrays.copyOfRange(packet, 12, packet.length));

        byte[] changed = data.clone();
        changed[3]++;
        assertFalse(Arrays.equals(checksum, UDPUtils.getChecksum(changed)));

        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramSocket socket = new DatagramSocket(0, loopback);
        socket.setSoTimeout(200);
        int clientID = socket.getLocalPort();
        UDPReceiverConnection conn = new UDPReceiverConnection(clientID, UDPUtils.BUFFER_SIZE, 1999, loopback, clientID);
        byte[] bad = UDPUtils.formPacket(UDPUtils.intToByteArray(clientID), seq, checksum, changed);
        byte[] good = UDPUtils.formPacket(UDPUtils.intToByteArray(clientID), seq, checksum, data);
        DatagramPacket ack = new DatagramPacket(new byte[UDPUtils.BUFFER_SIZE], UDPUtils.BUFFER_SIZE);
        try {
            for (int i = 0; i < 50; i++) {
                conn.processPacket(bad);
            }
            assertThrows(SocketTimeoutException.class, () -> socket.receive(ack));

            // the connection drops a tenth of packets and acks on purpose: twenty tries get one through
            for (int i = 0; i < 20; i++) {
                conn.processPacket(good);
            }
            socket.receive(ack);
            assertEquals(clientID, UDPUtils.byteArrayToInt(Arrays.copyOfRange(ack.getData(), 0, 4)));
            assertArrayEquals(seq, Arrays.copyOfRange(ack.getData(), 4, 8));
        } finally {
            socket.close();
            new File("received/" + clientID + ".txt").delete();
        }
    }
}
