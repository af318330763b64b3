import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts AppMidlet the way MicroEmulator starts a MIDlet (its headless host, records in memory).
public class StartTest {

    static MIDlet start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "AppMidlet"});
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) Thread.sleep(50);
        return MIDletBridge.getCurrentMIDlet();
    }

    @Test
    public void startShowsCanvasAndDestroyStopsThread() throws Exception {
        MIDlet midlet = start();
        assertTrue(midlet instanceof AppMidlet);
        for (int i = 0; i < 100 && !(Display.getDisplay(midlet).getCurrent() instanceof GameState); i++) Thread.sleep(50);
        GameState canvas = (GameState) Display.getDisplay(midlet).getCurrent();
        assertNotNull(canvas);
        assertTrue(GameState.gameThread.isAlive());
        ((AppMidlet) midlet).destroyApp(true);
        assertFalse(GameState.gameThread.isAlive());
    }
}
