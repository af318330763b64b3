import static org.junit.Assert.*;

import org.junit.Test;

public class ActionsTest extends GameTest {

    static int top() {
        return GameState.stack[GameState.stackTop];
    }

    // Menu 0 (screen 1) closes on item 1 (action 1); in play the soft key opens the in-game menu 2,
    // whose "quit level" (action 7) goes back to the level list of the game type and closes it.
    @Test
    public void mainMenuClosesAndTheInGameMenuQuitsToTheLevelList() throws Exception {
        start();
        key(SOFT_RIGHT);
        assertEquals(0, top());
        key(FIRE);
        assertFalse(GameState.stackActive);
        // Screen 1 opens again: the menu's items are gone and the right soft key opens menu 0.
        assertEquals(1, GameState.screenId);
        assertFalse(GameLogic.isActive(GameState.menuObject));
        assertEquals(47, GameState.menuIds[7]);
        key(SOFT_RIGHT);
        assertEquals(0, top());
        key(FIRE);
        assertFalse(GameState.stackActive);
        // Entry 0 of the selection screen: game type 2, level list 8, then level 0 into play.
        key(DOWN);
        key(FIRE);
        waitFor(() -> GameState.screenId == 8);
        key(FIRE);
        waitFor(() -> GameState.screenId == 2);
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        assertEquals(1, GameState.mode);
        key(SOFT_RIGHT);
        assertTrue(GameState.stackActive);
        assertEquals(2, top());
        // Menu 2 lists actions 6, 12, 14, 7 and 11.
        for (int i = 0; i < 3; i++) key(DOWN);
        key(FIRE);
        waitFor(() -> GameState.screenId == 8);
        assertEquals(8, GameState.screenId);
        assertFalse(GameState.stackActive);
    }
}
