import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest extends GameTest {

    @Test
    public void pauseRunsThePausePathOnceAndResumeContinues() throws Exception {
        start();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        frames(5);
        assertTrue(GameState.paused);
        assertTrue(GameState.pauseLocked);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        frames(5);
        assertFalse(GameState.paused);
        // The game runs on: time advances again.
        int time = GameState.time;
        frames(3);
        assertTrue(GameState.time > time);
    }
}
