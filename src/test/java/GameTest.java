import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts AppMidlet in MicroEmulator's headless host (records in memory, one MIDlet per
// test JVM) and drives the real canvas with the phone's key codes.
public class GameTest {
    // MicroEmulator's default phone: arrows, select and the two soft keys.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet midlet;

    // Extra emulator arguments go before the MIDlet's class name, e.g. "--rms", "file".
    static MIDlet start(String... options) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--appclassloader";
        args[options.length + 1] = "system";
        args[options.length + 2] = "AppMidlet";
        Headless.main(args);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == before; i++) Thread.sleep(50);
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor(() -> GameState.running && GameState.frameCount > 5);
        return midlet;
    }

    static GameState canvas() {
        return (GameState) Display.getDisplay(midlet).getCurrent();
    }

    // Presses and releases a key through the emulator's display, then lets a few frames run.
    static void key(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(100);
        display.keyReleased(code);
        frames(4);
    }

    static void frames(int n) throws Exception {
        int until = GameState.frameCount + n;
        waitFor(() -> GameState.frameCount >= until);
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(25);
    }

    // The colour of one pixel of the canvas as it paints now.
    static int pixel(int x, int y) {
        Image img = Image.createImage(176, 220);
        canvas().paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
