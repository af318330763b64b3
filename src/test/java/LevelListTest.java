import static org.junit.Assert.*;

import org.junit.Test;

public class LevelListTest extends GameTest {

    // Screen 8 (reached by action 7 with gameType 2): the cursor moves over the open rows only,
    // and fire starts the selected level on screen 2.
    @Test
    public void cursorMovesOverOpenRowsAndFireStartsTheLevel() throws Exception {
        start();
        GameState.saveData[9] = 2;
        GameState.gameType = 2;
        EntityManager.openScreen(8);
        frames(4);
        assertEquals(8, GameState.screenId);
        assertTrue(GameState.slotVisible[2]);
        assertFalse(GameState.slotVisible[3]);
        key(DOWN);
        key(DOWN);
        assertEquals(2, GameState.selectedIndex);
        // Level 4 is not open yet, so the cursor stays on row 2.
        key(DOWN);
        assertEquals(2, GameState.selectedIndex);
        key(FIRE);
        waitFor(() -> GameState.screenId == 2);
        assertEquals(2, GameState.screenId);
        assertEquals(2, GameState.currentLevel);
    }
}
