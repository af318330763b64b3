/*
 * MIDlet lifecycle hooks: the constructor creates the displayable `a` and starts `a.a_16`,
 * startApp and pauseApp show or hide it and toggle the shared static flag `a.m_2`, and destroyApp
 * calls `a.b()` and releases the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class S extends MIDlet{
	private static a canvas;
	private static Display display;
	
	public S()
	{
		display = Display.getDisplay(this);
		try
		{
			canvas = new a(this);
			a.a_16.start();
			return;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public void startApp()
	{
		display.setCurrent(canvas);
		// mark as running
		a.m_2 = false;
	}

	public final void pauseApp()
	{
		canvas.hideNotify();
		notifyPaused();
		// mark as paused
		a.m_2 = true;
	}

	public final void destroyApp(boolean unconditional)
	{
		// canvas stays null when the constructor's try block failed, so `a.b()` runs only after a
		// successful construction.
		if(canvas != null)
			a.b();
		canvas = null;
		if(display != null)
			display.setCurrent(null);
		display = null;
		notifyDestroyed();
	}
}
