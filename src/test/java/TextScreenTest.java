import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class TextScreenTest extends GameTest {

    // Holds a key down for ms, then releases it.
    static void hold(int code, int ms) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(ms);
        display.keyReleased(code);
        frames(4);
    }

    @Test
    public void heldKeysScrollTheTextAndTheSoftKeyClosesItAtTheEnd() throws Exception {
        start();
        // Action 13 (extras) is disabled by enterGame, so no menu lists it: the screen is opened
        // the way GameUtils.openExtras opens it.
        EntityManager.openScreen(15);
        waitFor(() -> GameState.screenId == 15 && GameState.nextScreen == 0);
        assertEquals(0, GameState.scrollPos);
        // The soft key is bound only once no text is left below.
        key(SOFT_LEFT);
        assertEquals(15, GameState.screenId);
        // Confirm pages down; held keys scroll.
        key(FIRE);
        int paged = GameState.scrollPos;
        assertTrue(paged > 0);
        hold(DOWN, 600);
        int down = GameState.scrollPos;
        assertTrue(down > paged);
        hold(UP, 200);
        assertTrue(GameState.scrollPos < down);
        waitFor(() -> { try { hold(DOWN, 300); } catch (Exception e) { } return !GameState.canScrollDown; });
        key(SOFT_LEFT);
        waitFor(() -> GameState.screenId == 1);
        assertEquals(1, GameState.screenId);
    }
}
