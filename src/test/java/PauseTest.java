import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest extends GameTest {

    // The phone pauses the MIDlet: the pause path sends the pause key once, which opens the pause
    // dialog; after the resume, its left soft key (event 5, action 9) ends the pause.
    @Test
    public void pauseShowsThePauseDialogOnceAndItsSoftKeyResumes() throws Exception {
        start();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        frames(5);
        assertTrue(GameState.pauseLocked);
        assertTrue(GameState.pauseFlag);
        int dialog = GameState.dialogId;
        assertTrue(GameLogic.isActive(dialog));
        frames(5);
        assertEquals(dialog, GameState.dialogId);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        frames(2);
        assertFalse(GameState.paused);
        key(SOFT_LEFT);
        assertFalse(GameState.pauseFlag);
        assertFalse(GameLogic.isActive(dialog));
    }
}
