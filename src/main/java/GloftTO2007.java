/*
 * MIDlet entry point: the constructor keeps the instance and builds the Game canvas, startApp
 * shows it and clears Game.hidden, and shutdown clears Game.running before destroying the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftTO2007 extends MIDlet{
	
	static Game canvas;
	
	static GloftTO2007 app;
	
	public GloftTO2007(){
		app = this;
		
		canvas = new Game();
	}

	public void startApp(){
		Display.getDisplay(this).setCurrent(canvas);
		Game.hidden = false;
	}
	public void pauseApp(){
		notifyPaused();
	}
	public void destroyApp(boolean unconditional){
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		canvas = null;
	}
	
	public static void shutdown(){
		Game.running = false;
		
		app.destroyApp(true);
		app.notifyDestroyed();
		app = null;
	}
}
