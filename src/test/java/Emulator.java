import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs PoolMIDlet in MicroEmulator's headless host, as the README's start command runs it in a
 * window, and sends keys through its GameView.
 */
public class Emulator {
    static PoolMIDlet midlet;

    /** Starts the host once per test run and waits for the main menu. */
    static PoolMIDlet start() throws Exception {
        if (midlet == null) {
            Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                    "--propertiesjad", "pool.jad", "PoolMIDlet"}));
            host.setDaemon(true);
            host.start();
            long end = System.currentTimeMillis() + 30000;
            while (!(MIDletBridge.getCurrentMIDlet() instanceof PoolMIDlet) && System.currentTimeMillis() < end)
                Thread.sleep(50);
            midlet = (PoolMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        waitFor(() -> midlet.state == 3 || midlet.state >= 4);
        return midlet;
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to 20 seconds for the condition, checked between frames. */
    static void waitFor(Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out in state " + midlet.state);
            Thread.sleep(20);
        }
    }

    /**
     * Plays the given keys (digits, L and R for the soft keys) at full speed: each key is pressed
     * and released, then the game runs the given number of frames while the timer waits.
     */
    static void play(String keys, int frames) {
        for (char c : keys.toCharArray()) {
            int code = c == 'L' ? -6 : c == 'R' ? -7 : c;
            midlet.canvas.keyPressed(code);
            midlet.canvas.keyReleased(code);
            frames(frames);
        }
    }

    /** Runs frames of the game on this thread while the timer waits. */
    static void frames(int n) {
        synchronized (midlet.state2) {
            for (int i = 0; i < n; ++i)
                midlet.gameTick();
        }
    }

    /** Presses and releases a key; the game latches the press and sees it on its next frames. */
    static void key(int keyCode) throws InterruptedException {
        midlet.canvas.keyPressed(keyCode);
        midlet.canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }
}
