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

    /** Ends the MIDlet as the phone would and starts it again in the same host, with its record store. */
    static PoolMIDlet restart() throws Exception {
        midlet.destroyApp(true);
        return launch();
    }

    /** Starts the MIDlet again in the same host after it ended. */
    static PoolMIDlet launch() throws Exception {
        PoolMIDlet old = midlet;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet() instanceof PoolMIDlet);
        midlet = (PoolMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> midlet.state == 3);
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
            synchronized (midlet.frameTask) {
                midlet.canvas.keyPressed(code);
                midlet.canvas.keyReleased(code);
                frames(frames);
            }
        }
    }

    /**
     * One move of a player who always says yes: closes a dialog, takes the first choice, places
     * the cue ball where it fits, aims at once and shoots; the computer's turns and rolling
     * balls just run.
     */
    static void move() {
        PoolMIDlet m = midlet;
        int ap = m.activeRecord * 73;
        int phase = m.matchData[ap + 4];
        boolean computer = m.matchData[ap + 31] > 0 && m.matchData[ap + 31] <= 17;
        if (m.state != 11)
            play("L", 2);
        else if (m.dialog != null)
            play("5", 2);
        else if (computer || phase == 5 || phase == 10)
            frames(10);
        else if (phase == 2 || phase == 11)
            play(m.nextRandom(2) == 0 ? "5" : "6", 2);
        else if (phase == 1 || phase == 3 || phase == 4)
            play("5", 2);
        else
            play("L", 2);
    }

    /** Moves until the condition holds, at most the given number of moves. */
    static void moveUntil(Condition c, int moves) {
        for (int i = 0; i < moves && !c.holds(); ++i)
            move();
        if (!c.holds())
            throw new AssertionError("not reached in state " + midlet.state + " phase " + midlet.matchData[midlet.activeRecord * 73 + 4]);
    }

    /** Sets the scene between two frames, as a fixture. */
    static void scene(int scene) {
        synchronized (midlet.frameTask) {
            midlet.setScene(scene);
        }
    }

    /** Runs frames of the game on this thread, as the timer does, while the timer waits. */
    static void frames(int n) {
        synchronized (midlet.frameTask) {
            for (int i = 0; i < n; ++i) {
                midlet.gameTick();
                midlet.canvas.renderFrame();
            }
        }
    }

    /** Presses and releases a key; the game latches the press and sees it on its next frames. */
    static void key(int keyCode) throws InterruptedException {
        synchronized (midlet.frameTask) {
            midlet.canvas.keyPressed(keyCode);
            midlet.canvas.keyReleased(keyCode);
        }
        Thread.sleep(150);
    }
}
