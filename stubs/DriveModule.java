/*
 * Stand-in for the drive's Bluetooth module, a device that is not rebuilt here. It starts the
 * emulated Bluetooth air of BlueCove on localhost, takes the module's address 001122334455, offers
 * one SPP service (channel 1), accepts links one after another and prints each 3-byte word it gets.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class DriveModule {
    public static void main(String[] args) throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.deviceAddress", "001122334455");
        StreamConnectionNotifier service = (StreamConnectionNotifier) Connector.open(
                "btspp://localhost:0000110100001000800000805F9B34FB;name=Drive");
        System.out.println("Drive ready");
        byte[] word = new byte[3];
        while (true) {
            StreamConnection link = service.acceptAndOpen();
            System.out.println("Link opened");
            try (DataInputStream in = link.openDataInputStream()) {
                while (true) {
                    in.readFully(word);
                    // two 7-bit bytes, low first, make a signed 14-bit value
                    int value = ((word[1] & 0x7F) | (word[2] & 0x7F) << 7) << 18 >> 18;
                    System.out.println("Word " + (word[0] & 0xFF) + " " + word[1] + " " + word[2]
                            + ": code " + (word[0] & 0xFF) + ", value " + value);
                }
            } catch (IOException e) {
                System.out.println("Link ended");
            }
            link.close();
        }
    }
}
