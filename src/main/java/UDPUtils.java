/*
 * Builds and reads the packets: ints become 4-byte big-endian arrays, a CRC32 of the data gives
 * the checksum field, and formPacket copies the three headers and the data into one array that the
 * receiver can slice at fixed offsets.
 */
import java.util.zip.CRC32;

/*
* Packet format shared by the senders and the receiver:
* 4 bytes client id, 4 bytes sequence number, 4 bytes checksum, then the data.
*/
public class UDPUtils {

    public final static int BUFFER_SIZE = 1024;

    public static byte[] formPacket(byte[] clientID, byte[] seq, byte[] checksum, byte[] data){
        // Each header array needs at least 4 bytes or arraycopy throws; data of BUFFER_SIZE - 12 =
        // 1012 bytes fills exactly one 1024-byte buffer.
        byte[] packet = new byte[12 + data.length];
        System.arraycopy(clientID, 0, packet, 0, 4);
        System.arraycopy(seq, 0, packet, 4, 4);
        System.arraycopy(checksum, 0, packet, 8, 4);
        System.arraycopy(data, 0, packet, 12, data.length);
        return packet;
    }

    public static byte[] intToByteArray(int value){
        // Big-endian, so 1999 (0x7CF) becomes 00 00 07 CF.
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static int byteArrayToInt(byte[] bytes){
        // Masking with 0xFF stops negative bytes from sign-extending over the higher bytes.
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }

    public static byte[] getChecksum(byte[] data){
        CRC32 crc = new CRC32();
        crc.update(data);
        // getValue holds the unsigned 32-bit CRC in a long; the cast keeps the same 32 bits.
        return intToByteArray((int) crc.getValue());
    }

    public static String byteArrayToHexString(byte[] bytes){
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes){
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
