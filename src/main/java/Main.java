/*
 * MIDlet entry point that keeps a static reference to itself, shows a MainCanvas on start, and
 * lets other code end the application through static exitApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
	static Main instance;
	Display display;

    public MainCanvas screen = new MainCanvas(this);
    
	public Main(){
		instance=this;
		display=Display.getDisplay(instance);
	}

    public void startApp() {
        Display.getDisplay(this).setCurrent(screen);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    public static void exitApp(){
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // Cleared last, so a second exitApp call would throw NullPointerException.
        instance = null;
    }
}
