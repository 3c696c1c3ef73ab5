/*
 * Holds the reference value and control mode, draws them, and sends them over a Bluetooth serial
 * link as three-byte frames. Keys change the reference or the mode and then call Send or
 * SendConfig. Both return at once unless Connected is true, and otherwise pass a command code and
 * a value to EnvoieSemiWord, which packs them and writes them on a new thread. Connect must
 * succeed before any frame goes out. Disconnect closes the stream and connection and puts Connect
 * back.
 */
package AldaTec;

import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CDSPCanvas extends Canvas {

    CDSP midlet;
    private int width, height;
    private int code;
    public double data;
    boolean Connected=false;
    public boolean aboutFlag=false;
    public int reference;

    //commandes
    private int ID_ModeControleVitesse=240;
    private int ID_ModeControlePosition=243;
    private int ID_ModeControle=246;
    
    //Controle Mode
    public boolean VitessePositionFlag=true;
    private Image img;

    

    StreamConnection conn = null;
    DataOutputStream dataout = null;

    String err = "";
    String url = "btspp://001122334455:1;authenticate=false;encrypt=false;master=false";

    /**
     * If the image cannot be loaded, img stays null and paint leaves out the logo instead of
     * failing.
     */
    public CDSPCanvas(CDSP amidlet) {        
        midlet = amidlet;
        data = 0;
        code = 0;
        width = getWidth();
        height = getHeight();
        try {
            img = Image.createImage("/res/logogreen.png"); 
        } catch (Exception e) {
            e.printStackTrace();
            img = null;
        }
    }

    /**
     * Connector.open can block, so the link and its one output stream are opened on a worker
     * thread; Connect is taken away meanwhile and given back if that fails, and Disconnect is
     * added and Connected set only after both open.
     */
    public void Connect() {
        removeCommand(midlet.connectCommand);
        Thread th = new Thread() {
            public void run() {
                System.out.println("CDSPCanvas.btConnect.run()");                
                // Connect to the bluetooth module - establish a connection
                try {
                    setTitle("Connecting to BT device");
                    conn = (StreamConnection)Connector.open(url);
                    dataout = conn.openDataOutputStream();
                    setTitle("Connected to BT");
                    System.out.println("Sending message out");
                    addCommand(midlet.DisconnectCommand);
                    Connected = true;
                    
                } catch (Exception e) {
                    setTitle("Connecting failed");
                    addCommand(midlet.connectCommand);
                    System.out.println("Connecting to BT device Failed");
                    err = e.toString();
                    System.out.println(e);
                }
            }
        };
        th.start();
    }

    /**
     * The command swap and the flag reset run even if closing throws, so the canvas always returns
     * to the disconnected state; if conn is null, only this reset happens.
     */
    public void Disconnect(){
        try {
            if (conn!=null) {
              dataout.close();
              conn.close();
              setTitle("Disconnected OK");
              System.out.println("Disconnection to BT device OK");
            }
        } catch (Exception e) {
            err = e.toString();
            setTitle("Disconnection Failed");
            System.out.println(e);
        }
        removeCommand(midlet.DisconnectCommand);
        addCommand(midlet.connectCommand);
        Connected = false;
    }
    
    /**
     * The command code follows the mode flag, speed or position, and the current data is sent as
     * its value.
     */
    public void Send() {
            if(!Connected){
                System.out.println("Not connected, can not send");
                return;
            }

            if(VitessePositionFlag==true)
                code=ID_ModeControleVitesse;
            else
                code=ID_ModeControlePosition;
            EnvoieSemiWord(code, data);
        
    }

    /**
     * Mode changes reuse data as the value, 0 for speed and 1 for position, so after switching
     * mode the shown reference becomes that 0 or 1 until it is edited.
     */
    public void SendConfig() {
            if(!Connected){
                System.out.println("Not connected, can not send");
                return;
            }

            if(VitessePositionFlag==true)
               data=0;
            else
               data=1;
            EnvoieSemiWord(ID_ModeControle, data);
    }


    /**
     * The whole canvas is cleared to white on each paint, because the about text and the reference
     * view draw over the same area.
     */
    protected void paint(Graphics g) {
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, width, height);

        g.setColor(0x00000000);

        //logo
        if (img != null) {
            g.drawImage(img, width/2, height/4-10, Graphics.HCENTER | Graphics.VCENTER);
        }
        
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        
        if (aboutFlag==true){
            g.drawString("Commande de MAS", width/2, height*4/8, Graphics.HCENTER | Graphics.BASELINE);
            g.drawString("à distance", width/2, height*5/8, Graphics.HCENTER | Graphics.BASELINE);

            g.drawString("Marc Durand", width/2, height*7/8, Graphics.HCENTER | Graphics.BASELINE);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.drawString("Ecrit par :", width/2, height*6/8, Graphics.HCENTER | Graphics.BASELINE);
            g.drawString("Juin 2007", width/2, (int)(height*7.8/8), Graphics.HCENTER | Graphics.BASELINE);
            aboutFlag=false;
        }
        else{
            // The label follows the mode flag, and the value below it is data as a double, for
            // example 15.0.
            if(VitessePositionFlag==true)
               g.drawString("Speed reference", width/2, height*2/4+20, Graphics.HCENTER | Graphics.BASELINE);
            else
               g.drawString("Position reference", width/2, height*2/4+20, Graphics.HCENTER | Graphics.BASELINE);
              g.drawString(String.valueOf(data), width / 2, height * 3 / 4, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    /**
     * Keys change data even while disconnected; Send then only prints and returns, and repaint
     * still shows the new value.
     */
    public void keyPressed(int keyCode) {

        switch (keyCode) {
            case KEY_NUM0:
                data = 0;
                Send();
                break;
            //set to speed control mode
            case KEY_NUM1:
                VitessePositionFlag=true;
                SendConfig();
                break;
            //set to Position control mode    
            case KEY_NUM3:
                VitessePositionFlag=false;
                SendConfig();
                break;    
            case KEY_NUM4:
                data --;
                Send();
                break;
            case KEY_NUM6:
                data ++;
                Send();
                break;
            default :
                break;
            }
        repaint();
    }


    /**
     * A held 4 or 6 steps by 10 on each repeat event, so 5 goes to 15, then 25, while a single
     * press steps by 1.
     */
    public void keyRepeated(int keyCode){

        switch (keyCode) {

            case KEY_NUM4:
                data -=10;
                Send();
                break;
            case KEY_NUM6:
                data +=10;
                Send();
                break;
            default :
                break;
            }
        repaint();
    }

    /**
     * Envoie d'un seul mot
     * code: l'indicateur de la commande
     * data: la valeur du paramètre associé à la commande
     */
    private void EnvoieSemiWord(int code, double data)  {
        final byte[] Out = new byte[4];

        // The cast binds before the multiply, so data is truncated and then scaled by 4: 100.7
        // gives 100 and then 400.
        int idata=(int)data*4;

        //envoie de la première fraction de mot
        Out[0] = (byte) code;
        //premier octet
        Out[1]= (byte) ((idata)& 0x7F);
        //deuxième octet
        Out[2]= (byte) ((idata>>7)& 0x7F);


        if(Connected){        
        // Each send writes its own three bytes on the link's output stream, opened once in Connect
        // and closed in Disconnect.
        Thread th = new Thread() {
            public void run() {
                System.out.println("CDSPCanvas.Send");
                try {
                    setTitle("Sending to BT device");
                    System.out.println("Sending message out");
                    // Only code and the two data bytes are written. The worker reads the shared
                    // dataout stream that Connect opened.
                    dataout.write(Out,0,3);
                    dataout.flush();
                    System.out.println("Write and flush ok");
                    
                } catch (Exception e) {
                    setTitle("Sending failed");
                    System.out.println("Sending to BT device Failed");
                    err = e.toString();
                    System.out.println(e);
                }
            }
        };
        th.start();
        }
        else
            System.out.println("Erreur Port Com non ouvert");

    }

}
