import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTest {

    @Test
    public void exitItemSavesAndEndsTheMidlet() throws Exception {
        start();
        key(SOFT_RIGHT);
        // Menu 0 lists actions 1, 12, 14, 15, 13 and 5: the last one exits.
        for (int i = 0; i < 5; i++) key(DOWN);
        GameState.saveData[9] = 7;
        // No frame follows the exit, so the key is pressed without waiting for frames.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(FIRE);
        waitFor(() -> !GameState.gameThread.isAlive());
        assertFalse(GameState.gameThread.isAlive());
        assertTrue(GameState.exiting);
        // The teardown saved the progress.
        RecordStore store = RecordStore.openRecordStore(GameLogic2.saveRecordName(), false);
        assertEquals(7, store.getRecord(1)[9]);
        store.closeRecordStore();
    }
}
