import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

public class PlayTest extends GameTest {

    // Starts the MIDlet with a "ropt" record that resumes the given level (index 2 holds level + 1),
    // so start-up opens screen 2 through GameLogic2.enterGame.
    static void startInLevel(int level) throws Exception {
        Headless host = new Headless();
        java.lang.reflect.Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(host);
        emulator.initParams(new java.util.ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "AppMidlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        RecordStore rs = RecordStore.openRecordStore("ropt", true);
        rs.addRecord(new byte[] {0, 0, (byte) (level + 1)}, 0, 3);
        rs.closeRecordStore();
        emulator.initMIDlet(true);
        for (int i = 0; i < 100 && org.microemu.MIDletBridge.getCurrentMIDlet() == null; i++) Thread.sleep(50);
        midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        waitFor(() -> GameState.running && GameState.frameCount > 5 && GameState.screenId == 2);
    }

    // From level setup (mode 0), setup's left soft key shows the targets (mode 3) and theirs starts
    // play (mode 1).
    static void startPlay() throws Exception {
        key(SOFT_LEFT);
        waitFor(() -> GameState.mode == 3);
        key(SOFT_LEFT);
        waitFor(() -> GameState.mode == 1);
    }

    @Test
    public void resumedLevelSetsUpItsRecordsAndConfirmOpensTheLevelUpDialog() throws Exception {
        startInLevel(0);
        assertEquals(2, GameState.screenId);
        assertEquals(0, GameState.levelIndex);
        // Setup mode; the record levels come from the default save (110..123).
        assertEquals(0, GameState.mode);
        assertArrayEquals(new byte[] {1, 0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0}, GameState.levels);
        // Record 0: type 1 on cell 0, queue length 1, level index 0; record 12 on cell 15.
        assertEquals(1, GameState.slots[0]);
        assertEquals(0, GameState.slots[1]);
        assertEquals(1, GameState.slots[2]);
        assertEquals(0, GameState.slots[10]);
        assertEquals(15, GameState.slots[12 * 11 + 1]);
        assertEquals(GameState.stages[2], GameState.scoreTargets);
        // Confirm on cell 0 (record 0, type 1 at level 1 of 4) opens the level-up dialog.
        assertEquals(-1, GameState.dialogId);
        key(FIRE);
        if (GameState.selectedEntry == -1) key(FIRE);
        waitFor(() -> GameState.dialogId != -1);
        assertNotEquals(-1, GameState.dialogId);
        assertEquals(0, GameState.selectedUnit);
        assertEquals(1, GameState.curLevel);
        assertEquals(4, GameState.maxLevel);
        // The dialog's text box is up; its right soft key (event 23) closes it and the setup soft
        // keys (20 and 65) come back.
        assertEquals(-1, GameState.focus);
        key(SOFT_RIGHT);
        waitFor(() -> GameState.dialogId == -1);
        assertEquals(-1, GameState.dialogId);
        assertEquals(0, GameState.focus);
        assertEquals(1, GameState.levels[0]);
        assertEquals(20, GameState.menuIds[1]);
        assertEquals(65, GameState.menuIds[7]);
        // Level 2 of record 0 is sold from level 2 on (column 1 of its row is 1): here the dialog
        // shows what it needs and disables its left soft key, so even with the price in gold the
        // key (event 24) buys nothing.
        int price = GameState.costTable[3 * GameScreen.getIndexOffset(1) + 3];
        GameLogic.storeInt(0, price + 7);
        key(FIRE);
        waitFor(() -> GameState.dialogId != -1);
        assertEquals(4, GameLogic.getDialogValue(0, 4) & 4);
        key(SOFT_LEFT);
        frames(5);
        assertEquals(1, GameState.levels[0]);
        assertEquals(price + 7, TileRenderer.readInt(0));
        assertNotEquals(-1, GameState.dialogId);
    }
}
