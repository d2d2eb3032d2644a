import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The player's name, edited in the career set-up. */
public class NameTest {
    @Test
    public void arrowsEditTheEightCharactersAndTheNameDropsTrailingSpaces() throws Exception {
        PoolMIDlet m = Emulator.start();
        Emulator.scene(3);
        for (int i = 0; i < 8; ++i)
            m.nameChars[i] = i == 0 ? 'A' : ' ';
        m.activeRecord = 1;
        Emulator.scene(17);
        // Up steps A to B; the cursor wraps from the first character to the last.
        Emulator.play("26", 3);
        Emulator.play("8", 3);
        Emulator.play("44", 3);
        assertEquals(7, m.items[1].cursor);
        Emulator.play("2", 3);
        assertEquals('B', m.nameChars[0]);
        assertEquals('~', m.nameChars[1]);
        assertEquals('!', m.nameChars[7]);
        Emulator.play("L", 3);
        assertEquals(18, m.state);
        assertEquals("B~     !", m.playerName);
    }
}
