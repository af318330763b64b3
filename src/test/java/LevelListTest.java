import static org.junit.Assert.*;

import org.junit.Test;

public class LevelListTest extends GameTest {

    // Entry 0 of the selection screen opens level list 8 (game type 2): the cursor moves over the
    // open rows only, and fire starts the selected level on screen 2.
    @Test
    public void cursorMovesOverOpenRowsAndFireStartsTheLevel() throws Exception {
        start();
        GameState.saveData[9] = 2;
        key(DOWN);
        key(FIRE);
        waitFor(() -> GameState.screenId == 8);
        assertEquals(8, GameState.screenId);
        assertEquals(2, GameState.gameType);
        assertTrue(GameState.slotVisible[2]);
        assertFalse(GameState.slotVisible[3]);
        // The right soft key goes back to screen 1; entry 0 opens the list again.
        key(SOFT_RIGHT);
        waitFor(() -> GameState.screenId == 1);
        assertEquals(1, GameState.screenId);
        key(DOWN);
        key(FIRE);
        waitFor(() -> GameState.screenId == 8);
        key(DOWN);
        key(DOWN);
        assertEquals(2, GameState.levelBase);
        // Level 4 is not open yet, so the cursor stays on row 2.
        key(DOWN);
        assertEquals(2, GameState.levelBase);
        key(FIRE);
        waitFor(() -> GameState.screenId == 2);
        assertEquals(2, GameState.screenId);
        assertEquals(2, GameState.currentLevel);
    }
}
