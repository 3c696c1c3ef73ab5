/*
 * Boots the CDSP MIDlet in a headless MicroEmulator before each test and keeps the MIDlet, its
 * canvas and its display access; CDSPLinkTest reuses these helpers. Tests act as a user would,
 * through commandAction on the current screen and key events on the canvas. They then read canvas
 * fields, the command labels of the current screen, or what one paint draws. Screen changes and
 * connecting happen off the test thread, so their results are polled with await.
 */
package AldaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/** The jobs on the phone with no drive there, through CDSP as the headless phone runs it. */
public class CDSPTest {
    CDSP midlet;
    CDSPCanvas canvas;
    DisplayAccess phone;

    @Before
    public void start() throws Exception {
        // Loading through the system class loader makes the MIDlet's class the same CDSP the test
        // sees, so the cast below works.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AldaTec.CDSP"});
        midlet = (CDSP) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        phone = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Tests assume the canvas is showing, so setup is not done until it is current.
        await(() -> phone.getCurrent() == canvas);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 seconds, stopping early once true. The last
        // call asserts, so a timeout fails the test.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** Runs on the phone's event thread, so that no repaint of the phone's own comes between. */
    <T> T onPhone(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        // callSerially queues the job behind the phone's pending events. get waits up to 10
        // seconds and rethrows a failure of the job wrapped in an ExecutionException.
        midlet.display.callSerially(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /** What one paint of the canvas draws: its strings, and "logo" for an image. */
    List<String> paint() {
        List<String> drawn = new ArrayList<>();
        // Records only strings and images, in draw order. Colours, fonts and fills are dropped.
        canvas.paint(new Graphics() {
            public void setColor(int rgb) {}
            public void setFont(Font font) {}
            public void fillRect(int x, int y, int width, int height) {}
            public void drawImage(Image img, int x, int y, int anchor) { drawn.add("logo"); }
            public void drawString(String s, int x, int y, int anchor) { drawn.add(s); }
        });
        return drawn;
    }

    List<String> commands() {
        List<String> labels = new ArrayList<>();
        // Labels come from the command UI of the screen now current, so they change as screens and
        // the link state change.
        for (Object ui : phone.getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }
        return labels;
    }

    void command(Command c) {
        // Fires the command as if chosen on whatever screen is current.
        phone.commandAction(c, phone.getCurrent());
    }

    @Test
    public void startShowsTheSpeedReferenceAndTheCommands() {
        assertTrue(canvas.VitessePositionFlag);
        // A fresh canvas is in speed mode with reference zero.
        assertEquals(Arrays.asList("logo", "Speed reference", "0.0"), paint());
        assertTrue(commands().containsAll(Arrays.asList("Input", "Connect", "About", "Exit")));
    }

    @Test
    public void inputLabelsTheFieldAfterTheModeWithTheWholeReference() throws Exception {
        // Set directly, and the field shows only the whole part, 12.
        canvas.data = 12.7;
        command(midlet.InputCommand);
        await(() -> phone.getCurrent() == midlet.canvasinput);
        assertEquals("Speed ", midlet.canvasinput.inputField.getLabel());
        assertEquals("12", midlet.canvasinput.inputField.getString());

        command(midlet.backCommand);
        // Key 3 switches to position mode, which changes the field's label.
        canvas.keyPressed(Canvas.KEY_NUM3);
        command(midlet.InputCommand);
        assertEquals("Position ", midlet.canvasinput.inputField.getLabel());
    }

    @Test
    public void backReturnsToTheCanvasUnchanged() throws Exception {
        canvas.keyPressed(Canvas.KEY_NUM6);
        command(midlet.InputCommand);
        midlet.canvasinput.inputField.setString("42");
        command(midlet.backCommand);
        await(() -> phone.getCurrent() == canvas);
        // Back drops the typed 42, so the reference stays at the 1.0 set by key 6.
        assertEquals(1.0, canvas.data, 0);
    }

    @Test
    public void sendWithoutLinkTakesTheTypedReference() throws Exception {
        command(midlet.InputCommand);
        midlet.canvasinput.inputField.setString("25");
        command(midlet.sendCommand);
        await(() -> phone.getCurrent() == canvas);
        assertEquals(25.0, canvas.data, 0);
        assertFalse(canvas.Connected);

        // Reuses the same form: "12.5" yields 12, and an empty string leaves the last reference as
        // it is.
        midlet.canvasinput.inputField.setString("12.5");
        command(midlet.sendCommand);
        assertEquals(12.0, canvas.data, 0);
        midlet.canvasinput.inputField.setString("");
        command(midlet.sendCommand);
        assertEquals(12.0, canvas.data, 0);
    }

    @Test
    public void aboutStandsForOnePaint() throws Exception {
        // Command and paint run as one job on the event thread, so the about screen's single paint
        // is caught before any repaint. The next paint is the normal view again.
        List<String> about = onPhone(() -> {
            command(midlet.aboutCommand);
            return paint();
        });
        assertTrue(about.contains("Commande de MAS"));
        assertFalse(about.contains("0.0"));
        assertEquals(Arrays.asList("logo", "Speed reference", "0.0"), onPhone(this::paint));
    }

    @Test
    public void connectWithoutDriveFailsAndKeepsConnect() throws Exception {
        command(midlet.connectCommand);
        // With no drive listening, the attempt fails off the test thread, and the failure shows in
        // the canvas title.
        await(() -> "Connecting failed".equals(canvas.getTitle()));
        assertFalse(canvas.Connected);
        assertTrue(commands().contains("Connect"));
        assertFalse(commands().contains("Disconnect"));
    }

    @Test
    public void exitGoesBackToTheLauncher() throws Exception {
        command(midlet.exitCommand);
        // Exit hands control back to MicroEmulator's launcher MIDlet.
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void keysChangeTheReference() {
        canvas.keyPressed(Canvas.KEY_NUM6);
        canvas.keyPressed(Canvas.KEY_NUM6);
        assertEquals(2.0, canvas.data, 0);
        canvas.keyPressed(Canvas.KEY_NUM4);
        assertEquals(1.0, canvas.data, 0);
        // A press steps by 1 and a repeat by 10: 1 + 10 = 11, then 11 - 10 - 10 = -9. Key 0 resets
        // to zero.
        canvas.keyRepeated(Canvas.KEY_NUM6);
        assertEquals(11.0, canvas.data, 0);
        canvas.keyRepeated(Canvas.KEY_NUM4);
        canvas.keyRepeated(Canvas.KEY_NUM4);
        assertEquals(-9.0, canvas.data, 0);
        canvas.keyPressed(Canvas.KEY_NUM0);
        assertEquals(0.0, canvas.data, 0);
    }
}
