/*
 * Runs a MIDlet with two screens, a canvas that shows and changes a motor reference and a form for
 * typing one, and routes the commands of both screens through one listener. The canvas starts with
 * Input, Connect, About and Exit, while Send and Back belong to the form. Connect and Disconnect
 * take each other's place on the canvas as the link opens or closes, and exiting closes an open
 * link before the MIDlet ends.
 */
package AldaTec;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class CDSP extends MIDlet implements CommandListener {
    Display display;
    Command InputCommand;
    Command backCommand, sendCommand, exitCommand, aboutCommand, connectCommand, DisconnectCommand;
    CDSPCanvas canvas;
    CDSPInput canvasinput;

    public CDSP() {
        display = Display.getDisplay(this);
        InputCommand = new Command("Input", Command.SCREEN, 0);
        aboutCommand = new Command("About", Command.EXIT, 0);
        exitCommand = new Command("Exit", Command.EXIT, 0);
        connectCommand = new Command("Connect", Command.SCREEN, 1);
        DisconnectCommand = new Command("Disconnect", Command.SCREEN, 1);
        sendCommand = new Command("Send", Command.SCREEN, 0);
        backCommand = new Command("Back", Command.SCREEN, 1);

        // The canvas is built first because the form's Input handling and the send path both read
        // and write its fields.
        canvas = new CDSPCanvas(this);
        canvas.addCommand(InputCommand);
        canvas.addCommand(connectCommand); 
        canvas.addCommand(aboutCommand);
        canvas.addCommand(exitCommand);

        canvas.setCommandListener(this);

        //setup the input screen
        canvasinput = new CDSPInput(this);

        //add commands
        canvasinput.addCommand(sendCommand);
        canvasinput.addCommand(backCommand);

        //set listener for the input screen 
        canvasinput.setCommandListener(this);
    }
    protected void startApp() {
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unConditional) {
        // Connected becomes true only after Connect's worker has opened both the connection and
        // its stream, so this closes exactly an opened link.
        if(canvas.Connected)
            canvas.Disconnect();
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {

        if (c == sendCommand) {
            display.setCurrent(canvas);
            // The decimal entry's whole part becomes the reference, so the canvas only receives
            // whole values from this form; an empty or unfinished entry changes and sends nothing.
            try {
                canvas.data=(int)Double.parseDouble(canvasinput.inputField.getString());
                canvas.Send();
            } catch (NumberFormatException e) {
                System.out.println("Not a number, nothing sent");
            }
        } else if (c == InputCommand) {
            // Prefills the field with the whole part of the current reference, so 12.0 shows as
            // 12, and the label is chosen to match the canvas mode.
            canvasinput.inputField.setString(Integer.toString((int)canvas.data));
            display.setCurrent(canvasinput);
            if(canvas.VitessePositionFlag==true)
                canvasinput.inputField.setLabel("Speed ");
            else
                canvasinput.inputField.setLabel("Position ");
        } else if (c == backCommand) {
            display.setCurrent(canvas);
        } else if (c == connectCommand) {
          canvas.Connect();
        } else if (c == DisconnectCommand) {
          canvas.Disconnect();
        } else if (c == aboutCommand) {
            // The flag is one-shot: paint draws the about text once and clears it, so the next
            // repaint, such as after any key, shows the reference again.
            canvas.aboutFlag=true;
            canvas.repaint();
        } else if (c == exitCommand) {
            // Exit goes through destroyApp so that an open link is closed before notifyDestroyed.
            destroyApp(true);
        }
    }
}
