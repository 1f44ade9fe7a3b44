/*
 * Reads a whole file into memory, cuts it into fixed-size chunks keyed by consecutive sequence
 * numbers from a random start, and adds an all-zero end chunk. Chunks go out one at a time from a
 * socket bound to a random port that is also the client id. After each send the thread waits up to
 * 50 ms for an ack. Before the end chunk, both an ack and a timeout move on to the next chunk. A
 * timeout goes back to the first unacknowledged chunk once more than windowSize are outstanding or
 * the end chunk is pending.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class UDPSender extends Thread {

    protected int destPort;
    protected InetAddress destAddress = null;
    protected DatagramSocket socket;
    protected final static int BUFFER_SIZE = UDPUtils.BUFFER_SIZE;
    protected int seqNumber;
    protected int initialSeqNumber;
    protected int lastSeqNumberAcked;
    protected byte[] clientID;
    private Map<Integer, byte[]> dataChunks;

    private static int windowSize = 8;
    private byte[] bytesToSend;


    public UDPSender(String filename, InetAddress destAddress, int destPort) throws SocketException {
        this("UDP Sender", filename, destAddress, destPort);
    }

    public UDPSender(String name, String filename, InetAddress destAddress, int destPort) throws SocketException {
        super(name);
        Random r = new Random();
        // nextInt(64511) gives 0 to 64510, so the id, which is also the local port, lies in 1024
        // to 65534.
        this.clientID = UDPUtils.intToByteArray(1024 + r.nextInt(65535 - 1024));
        this.destAddress = destAddress;
        this.destPort = destPort;
        // The receiver sends acks to the port equal to the client id, so the socket must be bound
        // to exactly that port.
        this.socket = new DatagramSocket(UDPUtils.byteArrayToInt(this.clientID));
        // The 50 ms timeout makes receive throw SocketTimeoutException, which waitForAck uses to
        // choose between moving on and going back.
        socket.setSoTimeout(50);
        dataChunks = new TreeMap<>();
        try{
            File f = new File(filename);
            FileInputStream fin = new FileInputStream(f);
            bytesToSend = new byte[(int)f.length()];
            fin.read(bytesToSend);
            fin.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void run(){
        Random r = new Random();
        // initialSeqNumber must be set before sendBytes, because buildDataChunkMap keys every
        // chunk from it.
        seqNumber = r.nextInt(2000);
        initialSeqNumber = seqNumber;
        lastSeqNumberAcked = seqNumber -  1; // put it one number back
        sendBytes(bytesToSend);
        socket.close();
    }

    private void sendByteChunk(byte[] bytes){
        assert bytes.length <= BUFFER_SIZE - 12;
        byte[] hash = UDPUtils.getChecksum(bytes);
        byte[] seq = UDPUtils.intToByteArray(seqNumber);
        byte[] udpPacket = UDPUtils.formPacket(clientID, seq, hash, bytes);
        System.out.println(UDPUtils.byteArrayToInt(clientID) + " sending seq: \t" + UDPUtils.byteArrayToHexString(seq));
        try {
            DatagramPacket packet = new DatagramPacket(udpPacket, udpPacket.length, destAddress, destPort);
            socket.send(packet);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // blast out window size packets without waiting for ack on last
    private void sendBytes(byte[] bytes){
        buildDataChunkMap(bytes);
        // The loop ends once waitForAck moves seqNumber one past the end chunk's key, which is
        // initialSeqNumber plus the number of data chunks.
        while (dataChunks.containsKey(seqNumber)) {
            sendByteChunk(dataChunks.get(seqNumber));
            // wait for ack for our packet
            waitForAck();
        }


        System.out.println("Sending finished");
    }

    private void buildDataChunkMap(byte[] bytes){
        int dataChunkSize = BUFFER_SIZE - 12;
        // For example, with a chunk size of C, a file of 2.5C bytes gives ceil(2.5) = 3 chunks,
        // while an empty file gives 0 chunks and only the end chunk.
        int numChunks = (int) Math.ceil(bytes.length * 1.0 / dataChunkSize);
        for (int i = 0; i < numChunks; i++){
            // copyOfRange pads with zeros past the end of the file, so every chunk, the last one
            // included, is exactly dataChunkSize long.
            byte[] chunk = Arrays.copyOfRange(bytes, i * dataChunkSize, i * dataChunkSize + dataChunkSize);
            dataChunks.put(initialSeqNumber + i, chunk); // offset by initial so we only send x packets
        }
        dataChunks.put(initialSeqNumber + numChunks, new byte[dataChunkSize]); // empty message to signal that we've finished sending.
    }

    private void waitForAck(){
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            this.socket.receive(packet);

            byte[] seq = new byte[4];
            System.arraycopy(buffer, 4, seq, 0, seq.length);
            System.out.println("Sender " + this.getId() +  " received ack: " +
                    UDPUtils.byteArrayToHexString(seq));
            int receivedSeqNumber = UDPUtils.byteArrayToInt(seq);
            // only move the latest acknowledged sequence forward
            if (receivedSeqNumber > this.lastSeqNumberAcked){
                this.lastSeqNumberAcked = receivedSeqNumber; // handling those dastardly cases where out acks come out of order...
            }
            // the final empty message is passed only once it is acked
            if (seqNumber < initialSeqNumber + this.dataChunks.size() - 1 || lastSeqNumberAcked == seqNumber){
                seqNumber++;
            }

        } catch (SocketTimeoutException e){
            // past the window or at the final empty message: go back to the first unacked packet
            if (seqNumber - lastSeqNumberAcked > windowSize || seqNumber == initialSeqNumber + this.dataChunks.size() - 1){
                seqNumber = lastSeqNumberAcked + 1; // retransmit
            } else {
                seqNumber++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
