import static org.junit.Assert.*;

import org.junit.Test;

public class ConfirmDialogTest extends GameTest {

    // The pause key ('#') opens the dialog with its soft keys bound to events 5 and 6; the right
    // one (event 6, action 10) closes it.
    @Test
    public void pauseKeyOpensTheDialogAndItsSoftKeyClosesIt() throws Exception {
        start();
        key('#');
        assertTrue(GameState.pauseFlag);
        assertTrue(GameLogic.isActive(GameState.dialogId));
        assertEquals(5, GameState.menuIds[1]);
        assertEquals(6, GameState.menuIds[7]);
        int dialog = GameState.dialogId;
        key(SOFT_RIGHT);
        assertFalse(GameState.pauseFlag);
        assertFalse(GameLogic.isActive(dialog));
    }
}
