import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The game's canvas: it holds every static field of the game and runs the frame loop on gameThread.
public class GameState extends Canvas implements Runnable {

    // The thread that runs the canvas; wake() ends its wait between two frames.
    public static Worker gameThread;
    public static AppMidlet midlet;
    public static GameState keyHandler;
    public static boolean paused;
    public static boolean exiting;

    public GameState(MIDlet owner) {
        midlet = (AppMidlet) owner;
        keyHandler = this;
        setFullScreenMode(true);
        gameThread = new Worker(this);
    }

    public void run() {
        while (!exiting) {
            repaint();
            serviceRepaints();
            synchronized (gameThread) {
                try {
                    gameThread.wait(50);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public void paint(Graphics g) {
    }

    // Public so that AppMidlet can call it when the phone pauses the MIDlet.
    public void hideNotify() {
        paused = true;
    }

    // Ends the frame loop and waits for gameThread, unless it is the caller.
    public static void shutdown() {
        exiting = true;
        gameThread.wake();
        if (Thread.currentThread() != gameThread) {
            try {
                gameThread.join(2000);
            } catch (InterruptedException e) {
            }
        }
    }

    static class Worker extends Thread {
        Worker(Runnable body) {
            super(body);
        }

        synchronized void wake() {
            notifyAll();
        }
    }
}
