/*
 * MIDlet lifecycle glue: the constructor builds canvas and starts a.worker, startApp shows it and
 * clears a.paused, pauseApp sets that flag, and destroyApp releases everything.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class S extends MIDlet {
	private static a canvas;
	public static Display display;

	public S() {
		display = Display.getDisplay(this);
		try {
			canvas = new a(this);
			a.worker.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void startApp() {
		display.setCurrent(canvas);
		a.paused = false;
	}

	public final void pauseApp() {
		canvas.hideNotify();
		notifyPaused();
		a.paused = true;
	}

	public final void destroyApp(boolean unconditional) {
		// Skips a.cleanup() when construction threw before canvas was assigned, or when destroyApp
		// already ran.
		if (canvas != null) {
			a.cleanup();
		}
		canvas = null;
		if (display != null) {
			display.setCurrent(null);
		}
		display = null;
		notifyDestroyed();
	}
}
