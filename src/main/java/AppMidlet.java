/*
 * Ties the MIDlet lifecycle to the GameState canvas: the constructor builds it and starts its
 * static thread, startApp and pauseApp toggle the shared paused flag, and destroyApp shuts the
 * game down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet{
	private static GameState 		gameCanvas;	
	private static Display 			display;

	public AppMidlet(){
		display = Display.getDisplay(this);
		try{
			gameCanvas = new GameState(this);
			GameState.gameThread.start();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public void startApp() {
		display.setCurrent(gameCanvas);
		GameState.paused = false;
	}

	public final void pauseApp() {
		gameCanvas.hideNotify();
		notifyPaused();
		GameState.paused = true;
	}

	public final void destroyApp(boolean unconditional) {
		// Shutdown runs only when construction succeeded and the canvas exists.
		if(gameCanvas != null)GameState.shutdown(); 
		gameCanvas = null;
		if(display != null)display.setCurrent(null);
		display = null;
		notifyDestroyed();		
	}

}
