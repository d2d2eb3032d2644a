/*
 * Checks the options screens that "8885" opens from the main menu (state 4), by pressing keys and
 * reading the fields each row changes. The screens covered are the sound toggles, the colour
 * sliders, the hint reset and the rule rows. A change is checked as a flipped bit, a value held at
 * its limit or a cycled value shown back in the row's item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The options and their saving. */
public class OptionsTest {
    PoolMIDlet m;

    @Before
    public void options() throws Exception {
        m = Emulator.start();
        Emulator.scene(3);
        Emulator.play("8885", 3);
    }

    @Test
    public void musicSoundsAndVibrationToggleTheirFlagsAndKeepTheRow() {
        // Each fire on a sound row flips one bit: row 0 bit 2, row 1 bit 0, row 2 bit 1, giving 4,
        // 5, then 7 against the start.
        int flags = m.flags;
        Emulator.play("5", 3);
        assertEquals(7, m.state);
        Emulator.play("5", 3);
        assertEquals(flags ^ 4, m.flags);
        Emulator.play("85", 3);
        assertEquals(flags ^ 5, m.flags);
        assertEquals(1, m.selectedIndex);
        Emulator.play("85", 3);
        assertEquals(flags ^ 7, m.flags);
        assertTrue(m.items[2].chars.length > 0);
        Emulator.play("8R", 3);
        Emulator.play("R", 3);
        // Back in the main menu the changed settings are saved.
        assertEquals(false, m.dirty);
    }

    @Test
    public void colourSlidersStopAtTheirLimits() {
        Emulator.play("58885", 3);
        assertEquals(8, m.state);
        // Forty presses are more than enough; the hue must end at 0, not wrap.
        for (int i = 0; i < 40; ++i)
            Emulator.play("4", 1);
        assertEquals(0, m.clothHue);
        Emulator.play("8", 2);
        for (int i = 0; i < 40; ++i)
            Emulator.play("6", 1);
        assertEquals(255, m.backgroundHue);
    }

    @Test
    public void resetHintsShowsOnlyOnceAHintWasGivenAndClearsThem() {
        // With bits 3 to 6 clear the menu has three rows; setting bit 4 adds a fourth, the reset
        // row. Up wraps to it, and fire clears all four bits in state 35.
        m.flags &= ~0x78;
        Emulator.scene(4);
        assertEquals(3, m.itemTable.length / 3);
        m.flags |= 0x10;
        Emulator.scene(4);
        assertEquals(4, m.itemTable.length / 3);
        Emulator.play("25", 3);
        assertEquals(35, m.state);
        assertEquals(0, m.flags & 0x78);
    }

    @Test
    public void theRuleRowsCycleAndToggleTheirValuesAndShowThem() {
        Emulator.play("R", 3);
        Emulator.play("55", 3);
        assertEquals(19, m.state);
        int aid = m.defaultAimingAid;
        Emulator.play("6", 3);
        // The aiming-aid row cycles through 0, 1 and 2, and its item's variant shows the value.
        assertEquals((aid + 1) % 3, m.defaultAimingAid);
        assertEquals(m.defaultAimingAid, m.items[2].variant);
        Emulator.play("8", 3);
        // Games per match steps 1, 3, 5, 7, 9 on each fire and wraps from 9 back to 1.
        for (int games : new int[] {3, 5, 7, 9, 1}) {
            Emulator.play("5", 3);
            assertEquals(games, m.gamesPerMatch[0]);
        }
        Emulator.play("88", 3);
        int rules = m.defaultRules;
        Emulator.play("5", 3);
        // This row flips bit 19 of defaultRules and shows it as 0 or 1 in items[5].
        assertEquals(rules ^ 1 << 19, m.defaultRules);
        assertEquals((m.defaultRules >> 19) & 1, m.items[5].variant);
    }
}
