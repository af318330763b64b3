import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends GameTest {

    static Node selected() {
        return GameState.nodes[GameLogic2.toNodeIndex(GameState.selectedNode)];
    }

    @Test
    public void softKeyOpensTheMenuKeysMoveAndConfirmAndTheOptionToggles() throws Exception {
        start();
        // Screen 1 binds the right soft key to event 47, which opens the menu stack at menu 0.
        key(SOFT_RIGHT);
        assertTrue(GameState.stackActive);
        assertEquals(0, GameState.stack[GameState.stackTop]);
        // Item 1 is selected first and reads strings[73] once a game was saved.
        String first = GameState.saveData[339] > 0 ? GameState.strings[73] : GameState.strings[GameState.data[545 + 4 + 3]];
        assertEquals(first, selected().name);
        // The item's node holds its type and, at index 1, its item: two values, no padding.
        assertEquals(2, selected().valueCount);
        key(DOWN);
        assertEquals(GameState.strings[GameState.data[545 + 12 * 4 + 3]], selected().name);
        // Confirm runs action 12 (type 1): menu 1 is pushed.
        key(FIRE);
        assertEquals(1, GameState.stackTop);
        assertEquals(1, GameState.stack[1]);
        // Confirm on the check box runs action 16 (type 4): toggles[0] flips.
        int before = GameState.toggles[0];
        key(FIRE);
        assertEquals(1 - before, GameState.toggles[0]);
        // applySettings: toggle 0 holds image group 8 while on and releases it when off.
        assertEquals(GameState.toggles[0], GameState.refCounts[8]);
        key(FIRE);
        assertEquals(before, GameState.toggles[0]);
        assertEquals(GameState.toggles[0], GameState.refCounts[8]);
        // Back to menu 0, then About (menu 4, a text menu): its text shows in its frame.
        key(SOFT_RIGHT);
        assertEquals(0, GameState.stackTop);
        for (int i = 0; i < 5 && !GameState.strings[GameState.data[545 + 15 * 4 + 3]].equals(selected().name); i++) key(DOWN);
        key(FIRE);
        assertEquals(4, GameState.stack[GameState.stackTop]);
        assertEquals(GameState.description, GameState.text);
        assertTrue(inked(GameState.listX, GameState.listY, GameState.viewWidth, GameScreen.getHeightById(0)) > 0);
        key(SOFT_RIGHT);
        assertEquals(0, GameState.stack[GameState.stackTop]);
    }

    // Pixels of the rectangle that are not white, as the canvas paints now.
    static int inked(int x, int y, int w, int h) {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(176, 220);
        canvas().paint(img.getGraphics());
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int c : rgb) if ((c & 0xffffff) != 0xffffff) n++;
        return n;
    }
}
