/*
 * Plays quick games and a solo run end to end. setUp walks from the main menu into a match (state
 * 11), then Emulator.moveUntil keeps making moves until the game leaves state 11. mainMenu clears
 * matchData[2] and the solo-run bit 0x40000 of defaultRules first, so each test starts as a plain
 * quick game. quickGameStats is read before and after to check what was counted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Set up a quick game, play it out, its menu, leave and continue it, a solo run. */
public class MatchTest {
    PoolMIDlet m;

    @Before
    public void mainMenu() throws Exception {
        m = Emulator.start();
        // Bit 3 of this slot is checked clear after every finished game below.
        m.matchData[2] = 0;
        m.defaultRules &= ~0x40000;
        Emulator.scene(3);
    }

    /** Quick game, the variant in its row, the rules, the opponents in the grid, the summary. */
    void setUp(String variant, String opponents) {
        Emulator.play("5", 3);
        assertEquals(5, m.state);
        // The variant string moves down that many rows before fire, so "" is variant 0 and "8888"
        // variant 4, as matchData[0] confirms.
        Emulator.play(variant + "5", 3);
        assertEquals(19, m.state);
        Emulator.play("L", 3);
        assertEquals(23, m.state);
        Emulator.play(opponents + "L", 3);
        assertEquals(14, m.state);
        Emulator.play("L", 3);
        assertEquals(11, m.state);
    }

    @Test
    public void everyVariantPlaysToItsWinnerAndCountsTheGame() {
        String[] variants = {"", "8", "88", "888", "8888"};
        for (int v = 0; v < variants.length; ++v) {
            int played = m.quickGameStats[1];
            int time = m.quickGameStats[0];
            // The lives variant is played by two people on the phone: Player 2 is in the grid's last row.
            setUp(variants[v], v == 4 ? "2665" : "5");
            assertEquals(v, m.matchData[0]);
            // Slot 32 holds the first opponent chosen: cell 0 gives 1, and the path "2665" (up
            // wraps to the last row, then two rights) gives 18.
            assertEquals(v == 4 ? 18 : 1, m.matchData[32]);
            // 60000 moves is only a cap; moveUntil throws with the state and phase if the game has
            // not ended by then.
            Emulator.moveUntil(() -> m.state != 11, 60000);
            assertEquals(played + 1, m.quickGameStats[1]);
            assertTrue(m.quickGameStats[0] > time);
            assertEquals(0, m.matchData[2] & 8);
            Emulator.scene(3);
        }
    }

    @Test
    public void theMatchMenuShowsTheRulesAndLeavingKeepsTheMatchForAfterARestart() throws Exception {
        setUp("", "5");
        // Waits for the player's own turn in phase 1 with no dialog open, so the left soft key
        // opens the match menu (state 12) rather than closing a dialog.
        Emulator.moveUntil(() -> m.dialog == null && m.matchData[4] == 1 && m.matchData[31] == 0, 5000);
        Emulator.play("L", 3);
        assertEquals(12, m.state);
        Emulator.play("85", 3);
        assertEquals(20, m.state);
        assertEquals(m.getString(109), new String(m.items[0].chars));
        Emulator.play("R", 3);
        Emulator.play("885", 3);
        assertEquals(13, m.state);
        Emulator.play("L", 3);
        assertEquals(3, m.state);
        // Cloned so the comparison after restart is against the values, not the same array.
        int[] x = m.posX[0].clone();
        // The relaunch keeps the in-memory record store, so unchanged positions show the match was
        // stored when left.
        m = Emulator.restart();
        assertArrayEquals(x, m.posX[0]);
        Emulator.play("5", 3);
        assertEquals(14, m.state);
        Emulator.play("L", 3);
        assertEquals(11, m.state);
        assertEquals(1, m.matchData[4]);
        assertArrayEquals(x, m.posX[0]);
    }

    @Test
    public void aSoloRunAddsUpItsScoreAndKeepsTheBest() {
        // A best of -1 means any finished run, even one scoring 0, leaves it at 0 or more.
        m.quickGameStats[5] = -1;
        int runs = m.quickGameStats[4];
        Emulator.play("55885", 3);
        assertTrue((m.defaultRules & 0x40000) != 0);
        Emulator.play("L", 3);
        Emulator.play("565L", 3);
        Emulator.play("L", 3);
        assertEquals(11, m.state);
        Emulator.moveUntil(() -> m.state != 11, 60000);
        // A finished solo run leaves slot 28 at -1.
        assertEquals(-1, m.matchData[28]);
        assertEquals(runs + 1, m.quickGameStats[4]);
        assertTrue(m.quickGameStats[5] >= 0);
    }
}
