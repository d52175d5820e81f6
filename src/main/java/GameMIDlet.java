import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone launches. It shows one GameScreen, whose thread runs every screen.
 */
public class GameMIDlet extends MIDlet{
	
	public void startApp() {
		
		Display.getDisplay(this).setCurrent(new GameScreen());
		
	}
	
	public void pauseApp() {}
	
	public void destroyApp(boolean unconditional) {}
	
}
