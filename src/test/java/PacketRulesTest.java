/*
 * Checks the packet rules from both sides. The first test slices a formed packet back into its
 * fields, then feeds a UDPReceiverConnection packets whose checksum does not match their data and
 * expects no ack, then matching packets and expects an ack that echoes client id and sequence. The
 * second test answers a running UDPSender with stale acks before correct ones and expects the
 * thread to end only after that.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class PacketRulesTest {

    @Test
    public void packetIsReadBackAndOnlyAMatchingChecksumIsAcked() throws Exception {
        // The text is zero-padded to 1012 bytes so the packet is exactly BUFFER_SIZE long.
        byte[] data = Arrays.copyOf("a chunk of text".getBytes("UTF-8"), UDPUtils.BUFFER_SIZE - 12);
        byte[] seq = UDPUtils.intToByteArray(1999);
        byte[] checksum = UDPUtils.getChecksum(data);
        byte[] packet = UDPUtils.formPacket(UDPUtils.intToByteArray(65534), seq, checksum, data);
        assertEquals(65534, UDPUtils.byteArrayToInt(Arrays.copyOfRange(packet, 0, 4)));
        assertEquals(1999, UDPUtils.byteArrayToInt(Arrays.copyOfRange(packet, 4, 8)));
        assertArrayEquals(checksum, Arrays.copyOfRange(packet, 8, 12));
        assertArrayEquals(data, Arrays.copyOfRange(packet, 12, packet.length));

        byte[] changed = data.clone();
        // One changed byte must change the CRC; the bad packets below keep the original checksum
        // with this altered data.
        changed[3]++;
        assertFalse(Arrays.equals(checksum, UDPUtils.getChecksum(changed)));

        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port; its number serves as both the client id and the
        // port the connection's acks are expected on.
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
            // Fifty mismatched packets must yield no ack within the 200 ms timeout.
            assertThrows(SocketTimeoutException.class, () -> socket.receive(ack));

            // the connection drops a tenth of packets and acks on purpose: twenty tries get one through
            for (int i = 0; i < 20; i++) {
                conn.processPacket(good);
            }
            socket.receive(ack);
            // The ack carries the client id in bytes 0 to 3 and the acked sequence in bytes 4 to
            // 7.
            assertEquals(clientID, UDPUtils.byteArrayToInt(Arrays.copyOfRange(ack.getData(), 0, 4)));
            assertArrayEquals(seq, Arrays.copyOfRange(ack.getData(), 4, 8));
        } finally {
            socket.close();
            // Removes the file under received/ named after the client id, so it does not carry
            // over into later runs.
            new File("received/" + clientID + ".txt").delete();
        }
    }

    @Test
    public void senderEndsOnlyOnceItsEndMarkerIsAcked() throws Exception {
        File file = File.createTempFile("chunk", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "one chunk".getBytes("UTF-8"));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramSocket receiver = new DatagramSocket(0, loopback);
        receiver.setSoTimeout(2000);
        UDPSender sender = new UDPSender(file.getPath(), loopback, receiver.getLocalPort());
        sender.start();
        DatagramPacket packet = new DatagramPacket(new byte[UDPUtils.BUFFER_SIZE], UDPUtils.BUFFER_SIZE);
        try {
            // ack each packet with the sequence before it: the end marker's ack is always stale,
            // so a sender that ends on it stops sending and the receive times out
            for (int i = 0; i < 10; i++) {
                receiver.receive(packet);
                int seq = UDPUtils.byteArrayToInt(Arrays.copyOfRange(packet.getData(), 4, 8));
                // Each ack is only a 12-byte header with a zero checksum and no data.
                byte[] ack = UDPUtils.formPacket(sender.clientID, UDPUtils.intToByteArray(seq - 1), new byte[4], new byte[0]);
                receiver.send(new DatagramPacket(ack, ack.length, packet.getAddress(), packet.getPort()));
            }

            // From here each ack echoes the real sequence; the loop ends once the sender thread
            // exits, and join waits up to a second per round. If the sender stops sending while
            // still alive, receive times out after 2000 ms and the test fails.
            while (sender.isAlive()) {
                receiver.receive(packet);
                byte[] ack = UDPUtils.formPacket(sender.clientID, Arrays.copyOfRange(packet.getData(), 4, 8), new byte[4], new byte[0]);
                receiver.send(new DatagramPacket(ack, ack.length, packet.getAddress(), packet.getPort()));
                sender.join(1000);
            }
        } finally {
            receiver.close();
        }
    }
}
