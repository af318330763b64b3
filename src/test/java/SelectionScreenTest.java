import static org.junit.Assert.*;

import org.junit.Test;

public class SelectionScreenTest extends GameTest {

    // Screen 1: the first key selects entry 0, up and down keep to it, fire takes it.
    @Test
    public void upDownChangeTheSelectionAndFireTakesIt() throws Exception {
        start();
        assertEquals(1, GameState.screenId);
        assertEquals(-1, GameState.selectedUnit);
        int empty = pixel(88, 110);
        key(UP);
        assertEquals(0, GameState.selectedUnit);
        // The status panel of the selected entry now covers the middle of the screen.
        assertNotEquals(empty, pixel(88, 110));
        // Entry 0 is the only one: up and down keep to it.
        key(UP);
        assertEquals(0, GameState.selectedUnit);
        key(DOWN);
        assertEquals(0, GameState.selectedUnit);
        // Fire takes entry 0: its level list, screen 8, opens.
        key(FIRE);
        waitFor(() -> GameState.screenId == 8);
        assertEquals(8, GameState.screenId);
        assertEquals(0, GameState.restoreId);
        assertEquals(GameState.saveData[8], GameState.restoreValue);
    }
}
