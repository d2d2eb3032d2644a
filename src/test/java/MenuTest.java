/*
 * Checks menu movement and the input layer beneath it. Key codes go through canvas.keyPressed and
 * keyReleased, the game latches them in keyHeld, and frames act on them. The soft-key slide is
 * driven by idle frames and key presses. Each test starts from scene 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Moving through the menus, and the key latch and soft-key slide they rest on. */
public class MenuTest {
    PoolMIDlet m;

    @Before
    public void mainMenu() throws Exception {
        m = Emulator.start();
        Emulator.scene(3);
    }

    @Test
    public void upDownFireAndBackWalkTheMenus() {
        Emulator.play("8885", 3);
        assertEquals(4, m.state);
        Emulator.play("R", 3);
        assertEquals(3, m.state);
        Emulator.play("L", 3);
        assertEquals(5, m.state);
    }

    @Test
    public void selectionWrapsAndSkipsRowsThatCannotBeSelected() {
        Emulator.play("2", 3);
        // Up from row 0 wraps to the last row, 4; down from there wraps back to 0.
        assertEquals(4, m.selectedIndex);
        Emulator.play("8", 3);
        assertEquals(0, m.selectedIndex);
        // The rules screen opens on the aiming aid, below a heading and a separator.
        Emulator.play("55", 3);
        assertEquals(19, m.state);
        // Rows 0 and 1 cannot be selected, so the screen opens on 2. The last index is
        // itemTable.length / 3 - 1, since each row takes three shorts.
        assertEquals(2, m.selectedIndex);
        Emulator.play("2", 3);
        assertEquals(m.itemTable.length / 3 - 1, m.selectedIndex);
    }

    @Test
    public void aHeldKeyStaysHeldUntilReleasedAndAConsumedOneStaysQuiet() {
        // Pressed but never released: keyHeld[6] stays true until consumeKeyPress clears it, and
        // the release afterwards does not set it again.
        m.canvas.keyPressed('6');
        Emulator.frames(3);
        assertTrue(m.keyHeld[6]);
        m.consumeKeyPress();
        Emulator.frames(3);
        assertFalse(m.keyHeld[6]);
        m.canvas.keyReleased('6');
        Emulator.frames(1);
        assertFalse(m.keyHeld[6]);
    }

    @Test
    public void softKeysSlideOutWhenIdleAndBackOnAKey() {
        Emulator.frames(50);
        // Fifty idle frames leave the slide at 45; a key makes it negative, and ten frames bring
        // it back into 0 to 30.
        assertEquals(45, m.softKeySlide);
        Emulator.play("6", 1);
        assertTrue(m.softKeySlide < 0);
        Emulator.frames(10);
        assertTrue(m.softKeySlide >= 0 && m.softKeySlide <= 30);
    }
}
