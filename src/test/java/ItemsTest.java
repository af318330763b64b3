import static org.junit.Assert.*;

import org.junit.Test;

public class ItemsTest extends GameTest {

    // Front entry (field 3) of record r: what the record holds once the cursor has got there.
    static void waitFront(int r, int value) throws Exception {
        waitFor(() -> GameState.queueCount == 0 && !GameState.queueBusy && GameState.slots[r * 11 + 3] == value);
        assertEquals(value, GameState.slots[r * 11 + 3]);
        assertEquals(1, GameState.slots[r * 11 + 2]);
    }

    // Confirm on an empty record opens its radial menu at the centre (entry 50000 + cell); down
    // picks choice 1 (below), confirm takes it.
    static void choose(int type, int key) throws Exception {
        key(FIRE);
        assertTrue(GameState.menuOpen);
        assertEquals(type, GameState.menuType);
        assertEquals(50000 + GameState.selectedEntry % 10000, GameState.selectedEntry);
        if (key != 0) key(key);
        key(FIRE);
        assertFalse(GameState.menuOpen);
        assertTrue(GameState.selectedEntry < 10000);
    }

    @Test
    public void itemsArePickedUpPutDownAndMergedThroughRadialMenus() throws Exception {
        PlayTest.startInLevel(0);
        PlayTest.startPlay();
        // No unit comes while the test plays (one that runs out of patience empties the hand).
        GameState.stageTime = -60000;
        assertEquals(0, GameState.selectedEntry);
        // Cell 0 is record 0 (type 1): its menu offers the base items; choice 1 is 0x11000000.
        choose(1, DOWN);
        waitFront(0, 0x11000000);
        // Pick up: the hand takes the item, the record is empty.
        key(FIRE);
        assertEquals(0x11000000, GameState.heldItem);
        waitFront(0, 0);
        // Put down: with an item in hand the menu is type 10, its centre puts the item back.
        choose(10, 0);
        assertEquals(0, GameState.heldItem);
        waitFront(0, 0x11000000);
        key(FIRE);
        assertEquals(0x11000000, GameState.heldItem);
        // Cell 1 is record 3 (type 2): a one-digit item is extended by its menu (type 4), digit 1.
        key(DOWN);
        assertEquals(1, GameState.selectedEntry);
        choose(4, DOWN);
        assertEquals(0, GameState.heldItem);
        waitFront(3, 0x12000000);
        // A second base item (choice 2, left: 0x11000001) merges with the two-digit one on record 3
        // (0x13000040), and the menu extends the merge: four digits.
        key(RIGHT);
        assertEquals(0, GameState.selectedEntry);
        choose(1, LEFT);
        waitFront(0, 0x11000001);
        key(FIRE);
        assertEquals(0x11000001, GameState.heldItem);
        key(DOWN);
        choose(4, DOWN);
        assertEquals(0, GameState.heldItem);
        waitFront(3, TileRenderer.buildEncodedId(TileRenderer.mergeIds(0x12000000, 0x11000001), 1));
        assertEquals(0x14000040, GameState.slots[3 * 11 + 3]);
    }
}
