import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTest {

    @Test
    public void startOpensTheFirstScreenAndDestroyStopsTheThread() throws Exception {
        start();
        assertTrue(midlet instanceof AppMidlet);
        assertNotNull(canvas());
        assertEquals(176, canvas().getWidth());
        assertEquals(220, canvas().getHeight());
        // Start-up loaded the tables, strings and images and opened screen 1.
        assertEquals(1, GameState.screenId);
        assertNotNull(GameState.strings[0]);
        // Frames decode through the in-memory PNG at the sizes the data gives.
        assertEquals(16, GameState.images[0].getWidth());
        assertEquals(12, GameState.images[8].getHeight());
        assertTrue(GameState.gameThread.isAlive());
        ((AppMidlet) midlet).destroyApp(true);
        assertFalse(GameState.gameThread.isAlive());
    }
}
