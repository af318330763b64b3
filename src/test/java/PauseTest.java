import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest extends GameTest {

    // In play in level 2, the phone pauses the MIDlet: the pause path sends the pause key once,
    // which opens the pause dialog; after the resume, its right soft key (event 6, action 10) ends
    // the pause and play goes on where it was. The pause key and the left soft key do the same,
    // and after that the screen's own right soft key opens the in-game menu again.
    @Test
    public void pauseShowsThePauseDialogOnceAndBothSoftKeysResumeTheLevel() throws Exception {
        PlayTest.startInLevel(1);
        PlayTest.startPlay();
        waitFor(() -> GameState.stageIndex > 0);
        assertEquals(1, GameState.stageIndex);
        int[] slider = GameState.directionOffsets.clone();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        frames(5);
        assertTrue(GameState.pauseLocked);
        assertTrue(GameState.pauseFlag);
        int dialog = GameState.dialogId;
        assertTrue(GameLogic.isActive(dialog));
        // The clock stands while the MIDlet is paused.
        int clock = GameState.stageTime;
        frames(5);
        assertEquals(dialog, GameState.dialogId);
        assertEquals(clock, GameState.stageTime);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        frames(2);
        assertFalse(GameState.paused);
        key(SOFT_RIGHT);
        assertFalse(GameState.pauseFlag);
        assertFalse(GameLogic.isActive(dialog));
        frames(10);
        assertEquals(2, GameState.screenId);
        assertEquals(1, GameState.levelIndex);
        assertEquals(1, GameState.mode);
        assertEquals(1, GameState.stageIndex);
        assertFalse(GameLogic2.isNodeHidden(0));
        assertTrue(GameState.stageTime > clock);
        // The end of the pause lays the screen out again; its kept slider offsets stay as read.
        assertArrayEquals(slider, GameState.directionOffsets);

        key('#');
        assertTrue(GameState.pauseFlag);
        key(SOFT_LEFT);
        assertFalse(GameState.pauseFlag);
        frames(10);
        assertEquals(2, GameState.screenId);
        assertEquals(1, GameState.mode);
        assertTrue(GameState.stageTime > clock);
        key(SOFT_RIGHT);
        assertTrue(GameState.stackActive);
    }
}
