/*
 * Runs the phone's jobs against a live Bluetooth link. Once per class it launches DriveModule in a
 * second JVM, and a daemon thread feeds every line that process prints into the shared queue
 * heard. Each test boots the phone through a CDSPTest, connects before and disconnects after, and
 * checks the drive's lines by taking them from the queue in order. Because the queue outlives each
 * test, every test must consume exactly the lines it causes, or the next test reads them.
 */
package AldaTec;

import static javax.microedition.lcdui.Canvas.KEY_NUM0;
import static javax.microedition.lcdui.Canvas.KEY_NUM1;
import static javax.microedition.lcdui.Canvas.KEY_NUM3;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs over the link, with the drive stand-in running as a process (a device) of its own. */
public class CDSPLinkTest {
    static Process drive;
    static final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    final CDSPTest phone = new CDSPTest();

    @BeforeClass
    public static void startDrive() throws Exception {
        // Uses the running JVM's own java binary and class path, so the source file runs with the
        // same libraries the test sees. Stderr is merged into stdout, so drive errors also land in
        // the queue.
        drive = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "stubs/DriveModule.java").redirectErrorStream(true).start();
        // Copies each line to the console and to the queue. When destroy closes the stream, the
        // resulting UncheckedIOException just ends the thread.
        Thread reader = new Thread(() -> {
            try {
                new BufferedReader(new InputStreamReader(drive.getInputStream())).lines()
                        .peek(System.out::println).forEach(heard::add);
            } catch (UncheckedIOException stopped) {
            }
        });
        // Daemon, so a reader blocked on the stream cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Skips any earlier output until the ready line. Each heard() waits at most 30 seconds, so
        // a drive that never gets ready fails the class setup.
        while (!"Drive ready".equals(heard())) {
        }
    }

    @AfterClass
    public static void stopDrive() throws InterruptedException {
        drive.destroy();
        drive.waitFor();
    }

    /** The drive's next line, waited for. */
    static String heard() throws InterruptedException {
        // A null after 30 seconds means the drive said nothing, and the test fails at once instead
        // of hanging.
        String line = heard.poll(30, TimeUnit.SECONDS);
        assertNotNull(line);
        return line;
    }

    @Before
    public void start() throws Exception {
        phone.start();
        connect();
    }

    void connect() throws Exception {
        phone.command(phone.midlet.connectCommand);
        // Checks both sides: first the drive accepted the link, then the canvas reports Connected
        // within the polling window.
        assertEquals("Link opened", heard());
        CDSPTest.await(() -> phone.canvas.Connected);
    }

    @After
    public void disconnect() throws Exception {
        // Only a connected phone is asked to disconnect. Otherwise no "Link ended" line would
        // come, and heard() would fail after its timeout.
        if (phone.canvas.Connected) {
            phone.command(phone.midlet.DisconnectCommand);
            assertEquals("Link ended", heard());
        }
    }

    void key(int keyCode, String word) throws InterruptedException {
        phone.canvas.keyPressed(keyCode);
        assertEquals(word, heard());
    }

    @Test
    public void connectPutsDisconnectInPlaceOfConnect() {
        assertTrue(phone.commands().contains("Disconnect"));
        assertFalse(phone.commands().contains("Connect"));
    }

    @Test
    public void keysSendTheirWords() throws Exception {
        // The expected values are four times the reference. The drive reads two 7-bit bytes, low
        // first, as a signed 14-bit value, so 124 and 127 give 124 + 127*128 = 16380, which wraps
        // to 16380 - 16384 = -4.
        key(KEY_NUM6, "Word 240 4 0: code 240, value 4");
        key(KEY_NUM4, "Word 240 0 0: code 240, value 0");
        key(KEY_NUM3, "Word 246 4 0: code 246, value 4");
        key(KEY_NUM1, "Word 246 0 0: code 246, value 0");
        phone.canvas.keyRepeated(KEY_NUM6);
        assertEquals("Word 240 40 0: code 240, value 40", heard());
        key(KEY_NUM0, "Word 240 0 0: code 240, value 0");
        key(KEY_NUM4, "Word 240 124 127: code 240, value -4");
        phone.canvas.keyRepeated(KEY_NUM6);
        phone.canvas.keyRepeated(KEY_NUM6);
        // Compared as a set, so the two words pass in either arrival order. From -1 the repeats
        // step to 9 and 19, sent as 36 and 76.
        assertEquals(new HashSet<>(Arrays.asList("Word 240 36 0: code 240, value 36", "Word 240 76 0: code 240, value 76")),
                new HashSet<>(Arrays.asList(heard(), heard())));
    }

    @Test
    public void sendInPositionModeSendsTheTypedReference() throws Exception {
        // Key 3 puts the canvas in position mode, so the typed 25 goes out with code 243 and value
        // 100.
        key(KEY_NUM3, "Word 246 4 0: code 246, value 4");
        phone.command(phone.midlet.InputCommand);
        phone.midlet.canvasinput.inputField.setString("25");
        phone.command(phone.midlet.sendCommand);
        assertEquals("Word 243 100 0: code 243, value 100", heard());
    }

    @Test
    public void disconnectEndsTheLinkAndConnectLinksAgain() throws Exception {
        // Called directly. The reconnect at the end leaves a live link for the @After disconnect
        // to end.
        disconnect();
        assertTrue(phone.commands().contains("Connect"));
        assertFalse(phone.canvas.Connected);
        connect();
    }
}
