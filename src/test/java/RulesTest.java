import static org.junit.Assert.*;

import org.junit.Test;

// Rules that play rests on, through the game's own functions (no MIDlet needed).
public class RulesTest {

    // Packed timers: the elapsed part (bits 12..23) stops at the total (bits 0..11) and the top
    // byte passes through.
    @Test
    public void timersStopAtTheirTotal() {
        int timer = 0x01000000 | (100 << 12) | 300;
        assertEquals(0x01000000 | (200 << 12) | 300, TileRenderer.addToBitField(timer, 100));
        assertEquals(0x01000000 | (300 << 12) | 300, TileRenderer.addToBitField(timer, 250));
    }

    // Save totals are big-endian ints in the save bytes, capped at 99999.
    @Test
    public void saveTotalsAreBigEndianAndCapped() {
        GameState.saveData = new byte[344];
        GameLogic2.addScore(4, 258);
        assertArrayEquals(new byte[] {0, 0, 1, 2}, java.util.Arrays.copyOfRange(GameState.saveData, 4, 8));
        GameLogic2.addScore(4, 99990);
        assertEquals(99999, TileRenderer.readInt(4));
    }

    // The hand after the cursor reaches a record (stored: what the record held; the step tells
    // what the key planned): it takes the stored item, or keeps or puts down what it holds.
    @Test
    public void theHandFollowsWhatTheRecordHeld() {
        int item = 0x11000002, held = 0x12000003;
        assertEquals(item, InputHandler.handAfter(0, item, 0, 0));
        assertEquals(held, InputHandler.handAfter(0, 0, held, 0));
        assertEquals(0, InputHandler.handAfter(0, 0, held, 55));
        assertEquals(item, InputHandler.handAfter(3, item, held, 53));
        assertEquals(0, InputHandler.handAfter(3, item, held, 118));
        assertEquals(0, InputHandler.handAfter(3, 0, held, 0));
        assertEquals(0, InputHandler.handAfter(6, 0, held, 5));
        assertEquals(1073741889, InputHandler.handAfter(9, 0x400000C3, 0, 0));
        assertEquals(item, InputHandler.handAfter(12, item, held, 1989));
        assertEquals(0, InputHandler.handAfter(12, item, held, 2000));
        assertEquals(held, InputHandler.handAfter(12, item, held, 0));
    }

    // Items merge digit by digit: b's digits go above a's, the digit count adds up, and no more
    // than six digits fit; a code that is no item does not merge.
    @Test
    public void itemsMergeUpToSixDigits() {
        int merged = TileRenderer.mergeIds(0x11000002, 0x11000003);
        assertEquals(0x1200001A, merged);
        assertEquals(0x1300001A | (1 << 6), TileRenderer.mergeIds(merged, 0x11000001));
        assertEquals(-1, TileRenderer.mergeIds(0x14000000, 0x13000000));
        assertEquals(-1, TileRenderer.mergeIds(0x31000002, 0x11000003));
    }
}
