import static org.junit.Assert.*;

import org.junit.Test;

public class RoundTest extends GameTest {

    // State byte of unit node i: bits 6.. of field 0, low 5 bits.
    static int state(int i) {
        return GameLogic2.getFieldValue(i, 0) >> 6 & 31;
    }

    @Test
    public void setupTargetsAndPlaySpawnTimedUnitsThatChangeState() throws Exception {
        PlayTest.startInLevel(0);
        assertEquals(0, GameState.mode);
        // Up from cell 0 reaches cell 3 and stops there: cells that no screen gave a rect (-500)
        // are never selected.
        key(UP);
        key(UP);
        assertEquals(3, GameState.selectedEntry);
        // Setup's left soft key resets the round and shows its targets (mode 3).
        key(SOFT_LEFT);
        waitFor(() -> GameState.mode == 3);
        assertEquals(3, GameState.mode);
        assertEquals(0, GameState.stageIndex);
        assertEquals(0, GameState.stageTime);
        assertEquals(0, GameState.score);
        // The targets' soft key starts play (mode 1); the clock runs and the first stage spawns a unit.
        key(SOFT_LEFT);
        waitFor(() -> GameState.mode == 1);
        assertEquals(1, GameState.mode);
        waitFor(() -> GameState.stageIndex > 0);
        assertTrue(GameState.stageIndex > 0);
        assertTrue(GameState.stageTime >= GameState.stages[6] * 1000);
        int unit = GameLogic2.isNodeHidden(0) ? 1 : 0;
        assertFalse(GameLogic2.isNodeHidden(unit));
        int first = state(unit);
        waitFor(() -> GameLogic2.isNodeHidden(unit) || state(unit) != first);
        assertTrue(GameLogic2.isNodeHidden(unit) || state(unit) != first);
    }
}
