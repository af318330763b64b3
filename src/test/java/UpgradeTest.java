import static org.junit.Assert.*;

import org.junit.Test;

public class UpgradeTest extends GameTest {

    // In level 2 the level-up dialog of record 0 sells its level 2 (column 1 of the row is 1): the
    // left soft key takes the price from the gold and the bought level is saved, so the next
    // start of the level keeps it.
    @Test
    public void aLevelWhoseRequirementIsMetIsBoughtAndKept() throws Exception {
        PlayTest.startInLevel(1);
        // The saved levels are what was bought: nothing is raised for free.
        assertEquals(1, GameState.levels[0]);
        int price = GameState.costTable[3 * GameScreen.getIndexOffset(1) + 3];
        GameLogic.storeInt(0, price + 7);
        GameState.saveData[9] = 1;
        key(FIRE);
        if (GameState.selectedEntry == -1) key(FIRE);
        waitFor(() -> GameState.dialogId != -1);
        assertEquals(1, GameState.curLevel);
        key(SOFT_LEFT);
        waitFor(() -> GameState.levels[0] == 2);
        assertEquals(2, GameState.levels[0]);
        assertEquals(7, TileRenderer.readInt(0));
        assertEquals(2, SaveTest.read(GameLogic2.saveRecordName())[110]);
        // Setup's right soft key goes to the level list, where confirm starts level 2 again.
        key(SOFT_RIGHT);
        waitFor(() -> GameState.screenId == 8);
        frames(10);
        key(FIRE);
        waitFor(() -> GameState.screenId == 2 && GameState.frameCount > 5);
        assertEquals(1, GameState.levelIndex);
        assertEquals(2, GameState.levels[0]);
    }
}
