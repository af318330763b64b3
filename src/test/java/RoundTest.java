import static org.junit.Assert.*;

import org.junit.Test;

public class RoundTest extends GameTest {

    // State byte of unit node i: bits 6.. of field 0, low 5 bits.
    static int state(int i) {
        return GameLogic2.getFieldValue(i, 0) >> 6 & 31;
    }

    @Test
    public void setupTargetsAndPlaySpawnAUnitThatIsServedByKeys() throws Exception {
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
        // The targets' panel stops the arrows: the cursor under it stays.
        key(DOWN);
        assertEquals(3, GameState.selectedEntry);
        // The targets' soft key starts play (mode 1); the clock runs and the first stage spawns a unit.
        key(SOFT_LEFT);
        waitFor(() -> GameState.mode == 1);
        assertEquals(1, GameState.mode);
        waitFor(() -> GameState.stageIndex > 0);
        assertTrue(GameState.stageIndex > 0);
        assertTrue(GameState.stageTime >= GameState.stages[6] * 1000);
        // The first unit comes as unit 0 (cell 18) in state 0 and wants a two-digit item: a base
        // item (digit 0 of field 7) from record 0 (cell 0), extended on record 3 (cell 1).
        assertFalse(GameLogic2.isNodeHidden(0));
        assertEquals(0, state(0));
        int wanted = GameLogic2.getFieldValue(0, 7);
        int[] choice = {DOWN, LEFT, UP, RIGHT};
        // Confirm on the unit: once the cursor is there it takes the order (state 1, then 2).
        moveTo(18, UP);
        key(FIRE);
        waitFor(() -> state(0) == 1);
        assertEquals(1, state(0));
        moveTo(7, DOWN);
        moveTo(0, RIGHT);
        key(FIRE);
        key(choice[wanted & 7]);
        key(FIRE);
        key(FIRE);
        moveTo(1, DOWN);
        key(FIRE);
        key(choice[wanted >> 3 & 7]);
        key(FIRE);
        key(FIRE);
        // The cursor carries the item to the unit, which takes it (state 3) and, served, waits to
        // pay (state 4); the pay raises the score and the unit leaves.
        moveTo(0, RIGHT);
        moveTo(18, UP);
        key(FIRE);
        waitFor(() -> GameState.pendingItem == wanted);
        assertEquals(wanted, GameState.pendingItem);
        waitFor(() -> state(0) == 4);
        assertEquals(0, GameState.pendingItem);
        assertEquals(4, state(0));
        assertEquals(0, GameState.score);
        key(FIRE);
        waitFor(() -> GameState.score > 0);
        assertEquals(GameState.score, GameState.goldEarned);
        assertTrue(GameState.score > 30);
        assertTrue(GameLogic2.isNodeHidden(0));
    }

    // Moves the selection with key k until it reaches cell.
    static void moveTo(int cell, int k) throws Exception {
        for (int i = 0; i < 4 && GameState.selectedEntry != cell; i++) key(k);
        assertEquals(cell, GameState.selectedEntry);
    }
}
