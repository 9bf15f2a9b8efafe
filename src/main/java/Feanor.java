/*
 * MIDlet entry point that only on its first startApp creates the NHC canvas, shows it and starts
 * it; later resumes keep that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Feanor extends MIDlet{
    NHC c;
    protected void startApp(){
        if(c==null){
            c = new NHC(this);
            Display.getDisplay(this).setCurrent(c);
            c.startCanvas();
        }
    }
    protected void pauseApp(){}
    protected void destroyApp(boolean unconditional){}
}
