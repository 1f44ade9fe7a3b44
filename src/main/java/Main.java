/*
 * Starts one receiver thread on port 16000, then ten sender threads that each send the same file
 * to it on localhost, so all transfers run at the same time.
 */
import java.net.InetAddress;
import java.net.SocketException;

public class Main {

    public static void main(String[] args) {
        int receiverPort = 16000;
        String fileName = "sendfiles/lorem.txt";
        int numSenders = 10;

        try {
            new UDPReceiver(receiverPort).start();
        }
        catch (SocketException e){
            System.out.println("Error creating UDPReceiver");
            e.printStackTrace();
        }

        // Senders are started even if the receiver could not be created, and each one runs on its
        // own.
        for (int i = 0 ; i < numSenders ; i++) {
            try {
                new UDPSender(fileName, InetAddress.getByName("localhost"),
                    receiverPort).start();
            }catch (Exception e){
                System.out.println("Error creating UDPReceiver");
                e.printStackTrace();
            }
        }
    }
}
