import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest extends GameTest {

    static byte[] read(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] bytes = store.getRecord(1);
        store.closeRecordStore();
        return bytes;
    }

    static void write(String name, byte[] bytes) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        store.setRecord(1, bytes, 0, bytes.length);
        store.closeRecordStore();
    }

    @Test
    public void recordsAreCreatedRebuiltWhenWrongSizedAndResumeTheLevel() throws Exception {
        // Records on disk under a fresh home, so that a second start reads what the first wrote.
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        start("--rms", "file");
        byte[] save = read(GameLogic2.saveRecordName());
        assertEquals(344, save.length);
        assertEquals(1, save[8]);
        assertEquals(-1, save[124]);
        assertEquals(1, save[339]);
        assertEquals(3, read("ropt").length);

        // Exit saves both records; then they are replaced by a short save and a level to resume.
        ((AppMidlet) midlet).destroyApp(true);
        write(GameLogic2.saveRecordName(), new byte[10]);
        write("ropt", new byte[] {0, 0, 3});

        start("--rms", "file");
        assertEquals(344, read(GameLogic2.saveRecordName()).length);
        assertEquals(1, GameState.saveData[8]);
        // ropt[2] = 3 resumes level index 2 on screen 2.
        assertEquals(2, GameState.levelSelect);
        waitFor(() -> GameState.screenId == 2);
        assertEquals(2, GameState.screenId);
    }
}
