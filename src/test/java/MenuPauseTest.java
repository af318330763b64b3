import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuPauseTest extends GameTest {

    // Menu 0 is open on screen 1 when the phone pauses the MIDlet, which rebuilds the node tree:
    // the menu closes with it, and once the pause dialog's left soft key ends the pause, screen 1
    // paints and its right soft key opens menu 0 again, whose keys work.
    @Test
    public void thePhonesPauseOverAnOpenMenuClosesItAndScreenOneWorksAfter() throws Exception {
        start();
        key(SOFT_RIGHT);
        assertTrue(GameState.stackActive);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        frames(5);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        frames(2);
        key(SOFT_LEFT);
        assertFalse(GameState.pauseFlag);
        frames(5);
        pixel(0, 0);
        assertFalse(GameState.stackActive);
        key(SOFT_RIGHT);
        assertTrue(GameState.stackActive);
        assertEquals(0, GameState.stack[GameState.stackTop]);
        key(DOWN);
        key(FIRE);
        assertEquals(1, GameState.stack[GameState.stackTop]);
    }
}
