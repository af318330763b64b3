import static org.junit.Assert.*;

import org.junit.Test;

public class MenuEndTest extends GameTest {

    // The in-game menu (right soft key in play, event 16), here with its Help open, is left open
    // until the round's time is up: the result replaces it, and its soft keys lead to the level
    // list and screen 1, which paint and take keys.
    @Test
    public void theRoundsEndClosesTheInGameMenuAndItsHelp() throws Exception {
        PlayTest.startInLevel(0);
        PlayTest.startPlay();
        key(SOFT_RIGHT);
        assertTrue(GameState.stackActive);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals(1, GameState.stackTop);
        GameState.stageTime = GameState.stageLimit * 1000;
        waitFor(() -> GameState.mode == 2);
        assertEquals(2, GameState.mode);
        assertFalse(GameState.stackActive);
        frames(10);
        key(SOFT_LEFT);
        waitFor(() -> GameState.screenId == 8);
        assertEquals(8, GameState.screenId);
        frames(10);
        key(SOFT_RIGHT);
        waitFor(() -> GameState.screenId == 1);
        assertEquals(1, GameState.screenId);
        frames(10);
        pixel(0, 0);
        key(DOWN);
        key(FIRE);
        waitFor(() -> GameState.screenId == 8);
        assertEquals(8, GameState.screenId);
    }
}
