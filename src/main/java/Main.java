/*
 * Shows the game canvas, created along with the MIDlet, as the current display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet{
    
    Display display;
    public static Main instance;
    MarioCanvas canvas=new MarioCanvas();
    
    
    public void startApp(){
        // Only the first start sets the display; later starts after a pause change nothing.
        if(display==null){
           instance=this;
           display=Display.getDisplay(this);
           display.setCurrent(canvas); 
        }
    }
    
    public void pauseApp(){
    
    }
    
    public void destroyApp(boolean unconditional){
        this.notifyDestroyed(); 
    }

}
