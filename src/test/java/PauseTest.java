import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hiding pauses the game, a match resumes in its menu; back in the main menu exits. */
public class PauseTest {
    @Test
    public void aHiddenMatchResumesInItsMenu() throws Exception {
        PoolMIDlet m = Emulator.start();
        Emulator.scene(3);
        Emulator.play("55", 3);
        Emulator.play("L", 3);
        Emulator.play("5L", 3);
        Emulator.play("L", 3);
        assertEquals(11, m.state);
        m.canvas.hideNotify();
        int frame = m.frame;
        Emulator.frames(5);
        assertEquals(frame, m.frame);
        m.canvas.showNotify();
        Emulator.frames(2);
        assertEquals(12, m.state);
    }

    @Test
    public void backInTheMainMenuLeavesTheGame() throws Exception {
        PoolMIDlet m = Emulator.start();
        Emulator.scene(3);
        // The host ends the MIDlet on the timer's own thread, as on a phone.
        Emulator.key(-7);
        Emulator.waitFor(() -> m.paused);
        assertTrue(m.paused);
        Emulator.launch();
    }
}
