import static org.junit.Assert.*;

import org.junit.Test;

public class ResultKeyTest extends GameTest {

    @Test
    public void anArrowOnTheResultAfterTheCursorsUnitLeftIsStoppedByItsPanelAndTheListStillOpens() throws Exception {
        PlayTest.startInLevel(0);
        PlayTest.startPlay();
        // The cursor goes onto the first unit's button (cell 18). The unit runs out of patience
        // (field 2, what is left of it, is cut to 1 ms) and leaves, and the cursor is dropped.
        waitFor(() -> GameState.stageIndex > 0);
        RoundTest.moveTo(18, UP);
        GameState.entries[2] = 1;
        waitFor(() -> GameState.selectedEntry == -1);
        assertEquals(-1, GameState.selectedEntry);
        // The clock is put at the level's length: with no unit left the round ends.
        GameState.stageTime = GameState.stageLimit * 1000;
        waitFor(() -> GameState.mode == 2);
        assertEquals(2, GameState.mode);
        // An arrow on the result opens no radial menu: the result's panel stops it, so the cursor
        // stays dropped. Frames paint, and the left soft key opens the level list.
        key(DOWN);
        assertEquals(-1, GameState.selectedEntry);
        pixel(88, 110);
        key(SOFT_LEFT);
        waitFor(() -> GameState.screenId == 8);
        assertEquals(8, GameState.screenId);
    }
}
