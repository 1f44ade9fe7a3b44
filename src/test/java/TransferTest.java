/*
 * Runs a whole transfer: an 80-line file is written, a UDPReceiver is started on port 16001, and
 * two UDPSenders send the same file to it. Each sender's output file, named by its client id, must
 * then match the sent bytes exactly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Test;

public class TransferTest {

    @Test
    public void twoSendersDeliverTheFileThroughTheReceiver() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 80; i++) {
            text.append("Line ").append(i).append(" of the file that the test sends.\n");
        }
        byte[] sent = text.toString().getBytes("UTF-8");
        // BUFFER_SIZE - 13 = 1011 is the last of the 1012 data bytes in the first packet.
        sent[UDPUtils.BUFFER_SIZE - 13] = 0; // a zero byte that ends the first chunk is data, not padding
        File file = File.createTempFile("transfer", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), sent);

        int receiverPort = 16001;
        UDPReceiver receiver = new UDPReceiver(receiverPort);
        // As a daemon, the receiver thread does not keep the JVM running after the test.
        receiver.setDaemon(true);
        receiver.start();

        UDPSender[] senders = new UDPSender[2];
        for (int i = 0; i < senders.length; i++) {
            senders[i] = new UDPSender(file.getPath(), InetAddress.getByName("localhost"), receiverPort);
            senders[i].start();
        }
        for (UDPSender sender : senders) {
            // Each sender gets up to 30 seconds to finish.
            sender.join(30000);
            assertFalse("sender did not finish", sender.isAlive());
        }

        for (UDPSender sender : senders) {
            // The file name is the sender's 4-byte client id decoded to an int.
            File received = new File("received/" + UDPUtils.byteArrayToInt(sender.clientID) + ".txt");
            long deadline = System.currentTimeMillis() + 10000;
            byte[] got = new byte[0];
            // The file may still be growing after the sender ends, so the loop polls every 50 ms
            // for up to 10 seconds until the length matches; the assert then checks the content.
            while (System.currentTimeMillis() < deadline) {
                got = received.exists() ? Files.readAllBytes(received.toPath()) : new byte[0];
                if (got.length == sent.length) {
                    break;
                }
                Thread.sleep(50);
            }
            assertArrayEquals(sent, got);
            received.delete();
        }
    }
}
