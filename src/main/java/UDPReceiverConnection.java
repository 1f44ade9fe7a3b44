/*
 * Holds one sender's receive state: the next expected sequence number, the chunks stored so far
 * and an output file under received/. processPacket stores only the expected sequence with a
 * matching checksum, strips its trailing zeros and acks it. Older sequences are re-acked with the
 * last in-order number, and newer ones are ignored. An all-zero chunk marks the end and writes
 * every stored chunk to the file in sequence order. About one in ten packets and one in ten acks
 * are dropped to simulate loss.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

/*
* This creates a new socket for the client.
*/
public class UDPReceiverConnection{
    private int count = 0;
    private int currSeqNumber;
    private int bufferSize;
    private final static int HEADER_SIZE = 12;
    private int clientID;

    protected DatagramSocket socket;
    private int port;
    private InetAddress address;
    /**
     * Set once the all-zero end chunk arrives; after that no chunk is stored and the file is not
     * written again.
     */
    private boolean finished;

    private FileOutputStream fos;

    private SortedMap<Integer, byte[]> receivedBytes;


    public UDPReceiverConnection(int senderId, int bufferSize, int initialSeqNumber, InetAddress address, int port)
            throws SocketException {
        this.bufferSize = bufferSize;
        this.clientID = senderId;
        this.address = address;
        this.port = port;
        socket = new DatagramSocket();
        currSeqNumber = initialSeqNumber;
        finished = false;
        receivedBytes = new TreeMap<>();

        // set up stuff to write to the file for this client
        String filepath = "received/" + clientID + ".txt";
        // The file received/<clientID>.txt is opened once per connection, and FileOutputStream
        // truncates any earlier content.
        try {
            File d = new File("received");
            if (!d.exists()){
                d.mkdir();
            }
            File f = new File(filepath);
            if (!f.exists()) {
                f.createNewFile();
            }
            fos = new FileOutputStream(filepath);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    public void sendAck(byte[] seq){
        // Acks carry zeroed data and a zeroed checksum; the sender reads only the sequence number
        // at bytes 4 to 8.
        byte[] sendData = new byte[this.bufferSize - this.HEADER_SIZE];
        byte[] sendChecksum = new byte[4];
        byte[] sendPacketData = UDPUtils.formPacket(UDPUtils.intToByteArray(this.clientID), seq, sendChecksum, sendData);
        DatagramPacket sendPacket = new DatagramPacket(sendPacketData, sendPacketData.length, this.address, this.port);
        try {
            this.socket.send(sendPacket);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void processPacket(byte[] packet){
        Random r = new Random();
        // nextInt(1000) > 900 holds for 901 to 999, which is 99 of 1000 values, so about 10% of
        // packets are ignored before any processing.
        if (r.nextInt(1000) > 900){
            return; // simulate lost message
        }
        byte[] seq = new byte[4];
        System.arraycopy(packet, 4, seq, 0, seq.length);
        int receivedSeq = UDPUtils.byteArrayToInt(seq);
        // a sequence from the past was already received - ack the last one we got in order
        if (receivedSeq < currSeqNumber){
            // For example, with currSeqNumber 105 a duplicate of 103 is answered with an ack for
            // 104, which lets the sender's highest-acked number catch up.
            this.sendAck(UDPUtils.intToByteArray(currSeqNumber - 1));
        }
        // otherwise handle packet correctly
        if (receivedSeq == currSeqNumber){

            byte[] receivedChecksum = new byte[4];
            System.arraycopy(packet, 8, receivedChecksum, 0, receivedChecksum.length);

            byte[] data = new byte[this.bufferSize - this.HEADER_SIZE];
            System.arraycopy(packet, this.HEADER_SIZE, data, 0, data.length);

            byte[] calculatedChecksum = UDPUtils.getChecksum(data);
            // On a checksum mismatch nothing is sent, so the sender times out and resends the
            // chunk.
            if (Arrays.equals(receivedChecksum, calculatedChecksum)){
                // A zero-filled data area marks the end. currSeqNumber is not advanced, so a
                // resent end chunk matches again and is only acked.
                if (Arrays.equals(data, new byte[data.length]) && !finished){
                    System.out.println("*****Receiving finished.");
                    this.finished = true;
                    try {
                        for (Map.Entry<Integer, byte[]> entry : this.receivedBytes.entrySet()) {
                            byte[] chunk = entry.getValue();
                            // every chunk but the last was sent full: give back the zeros stripped from its end
                            if (entry.getKey() < this.receivedBytes.lastKey()){
                                chunk = Arrays.copyOf(chunk, this.bufferSize - this.HEADER_SIZE);
                            }
                            this.fos.write(chunk);
                        }
                        this.fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                else if(!finished){
                    try {
                        // strip the zero padding from the end of the chunk
                        ArrayList<Byte> fileData = new ArrayList<Byte>();
                        for (byte b: data){
                            fileData.add(b);
                        }
                        // For example, a last chunk holding 3 file bytes followed by zeros keeps
                        // only those 3. A full chunk loses its trailing zeros too, and they are
                        // restored when the file is written.
                        while (!fileData.isEmpty() && fileData.get(fileData.size() - 1) == 0){
                            fileData.remove(fileData.size() - 1);
                        }
                        data = new byte[fileData.size()];
                        for (int i = 0; i < data.length; i++){
                            data[i] = fileData.get(i);
                        }
                        this.receivedBytes.put(receivedSeq, data);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    currSeqNumber++;
                }

                // A drop here loses only the ack. The chunk is already stored, so the sender's
                // resend is treated as an older sequence and re-acked.
                if (r.nextInt(1000) > 900){
                    return; // simulate lost message
                }
                sendAck(seq);
            }
        }
    }

}
