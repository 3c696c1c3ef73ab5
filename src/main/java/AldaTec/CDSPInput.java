/*
 * Gives the Send and Back commands a form whose only item is an 8-character decimal field; CDSP
 * relabels it by mode and reads its text.
 */
package AldaTec;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class CDSPInput extends Form{
    private CDSP midlet;
    private int width, height;
    private int code;
    TextField inputField;
    StringItem referenceType;

    public CDSPInput(CDSP amidlet){
        super("Saisie Référence");
        midlet=amidlet;
        width=getWidth();
        height=getHeight();
        inputField=new TextField("Reference ", "", 8, TextField.DECIMAL);
        append(inputField);
    }
}
