import static org.junit.Assert.*;

import org.junit.Test;

public class EndTest extends GameTest {

    // Plays level 0 from setup through its targets into play, then ends the round with the given
    // score, gained at once with the popups of the scores it passes: the clock is put at the
    // level's length before any stage spawns (stands in for the minute of play), so updateGame
    // scores the level at once.
    static void playRound(int score) throws Exception {
        PlayTest.startPlay();
        assertEquals(1, GameState.mode);
        GameScreen.addProgress(score);
        GameState.stageTime = GameState.stageLimit * 1000;
        waitFor(() -> GameState.mode == 2);
        assertEquals(2, GameState.mode);
        frames(10);
    }

    @Test
    public void aFailedRoundIsRetriedFromTheListAndAPassedOneSavesTheBestScoreAndOpensTheNext() throws Exception {
        PlayTest.startInLevel(0);
        // Below the pass score (50): nothing is saved, level 1 stays closed.
        playRound(10);
        assertFalse(GameState.levelWon);
        assertEquals(0, TileRenderer.readInt(10));
        assertEquals(0, GameState.saveData[9]);
        // The result's left soft key goes on to the level list, where confirm retries level 0.
        key(SOFT_LEFT);
        waitFor(() -> GameState.screenId == 8);
        assertEquals(8, GameState.screenId);
        frames(10);
        key(FIRE);
        waitFor(() -> GameState.screenId == 2 && GameState.frameCount > 5);
        assertEquals(2, GameState.screenId);
        assertEquals(0, GameState.levelIndex);
        // Pass (50) and bonus (100) reached: best score 120, level 1 opens, bit 0 at 335 is set.
        playRound(120);
        assertTrue(GameState.levelWon);
        assertEquals(120, TileRenderer.readInt(10));
        assertEquals(1, GameState.saveData[9]);
        assertEquals(1, GameState.currentLevel);
        assertEquals(1, TileRenderer.readInt(335) & 1);
        key(SOFT_LEFT);
        waitFor(() -> GameState.screenId == 8);
        assertEquals(8, GameState.screenId);
        // The bonus popup of the result is not carried onto the list.
        for (int i = 0; i < 5; i++) assertEquals(0, GameState.popupSlots[i << 2]);
        // From the list the right soft key goes back to screen 1.
        frames(10);
        key(SOFT_RIGHT);
        waitFor(() -> GameState.screenId == 1);
        assertEquals(1, GameState.screenId);
    }
}
