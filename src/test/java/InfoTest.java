/*
 * Checks the information screens behind the main menu and the bitmap text layout they use, by
 * sending keys through Emulator and reading the state, item texts and fields. Each test starts
 * from scene 3 on the MIDlet shared by the whole run. Some tests first set shownAchievements,
 * pendingAchievements or unlockedOpponents, so the screen shows a known case.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Help, rules, statistics, cues and trophies, achievements, opponents. */
public class InfoTest {
    PoolMIDlet m;

    @Before
    public void mainMenu() throws Exception {
        m = Emulator.start();
        Emulator.scene(3);
    }

    @Test
    public void helpPagesStartWithTheVersionAndPageOnToTheLast() {
        // Up from row 0 wraps to the last main-menu row (index 4); two fires then reach the first
        // help page, state 10.
        Emulator.play("255", 3);
        assertEquals(10, m.state);
        // The message argument prints the page text when the version is missing.
        assertTrue(new String(m.items[0].chars), new String(m.items[0].chars).contains("1.0.0"));
        Emulator.play("L", 3);
        assertEquals(86, m.itemTable[0]);
        // Fourteen left presses after the first page page through to the end and land in state 6.
        for (int i = 0; i < 13; ++i)
            Emulator.play("L", 2);
        assertEquals(6, m.state);
    }

    @Test
    public void bitmapTextTakesALetterTheFontLacksAsASpaceAndBreaksAtANewline() {
        TextItem text = new TextItem(m);
        // The first line's width must equal entry 94 of smallFontWidths; the newline splits the
        // text into exactly two lines.
        text.layout("\u00e9\nb", 9, 0, 92);
        assertEquals(2, text.lineWidths.length);
        assertEquals(m.smallFontWidths[94], text.lineWidths[0]);
    }

    @Test
    public void eachVariantShowsItsRules() {
        Emulator.play("25", 3);
        Emulator.play("85", 3);
        assertEquals(21, m.state);
        Emulator.play("85", 3);
        assertEquals(22, m.state);
        assertEquals(m.getString(110), new String(m.items[0].chars));
        Emulator.play("RR", 3);
        assertEquals(6, m.state);
    }

    @Test
    public void statisticsShowTheCounts() {
        m.quickGameStats[1] = 42;
        Emulator.play("885", 3);
        Emulator.play("5", 3);
        assertEquals(34, m.state);
        assertTrue(new String(m.items[3].chars).contains("42"));
        Emulator.play("R", 3);
        assertEquals(16, m.state);
    }

    @Test
    public void onlyAnUnlockedCueCanBeTaken() {
        m.selectedCue = 0;
        // Bits 0 and 2 unlocked: cues 0 and 2 can be taken, cue 1 cannot.
        m.shownAchievements = 1 | 4;
        Emulator.play("885", 3);
        Emulator.play("25", 3);
        assertEquals(28, m.state);
        // aimedBall holds the figure index shifted left 8 bits: 256 is figure 1 and 18 << 8 is
        // figure 18.
        Emulator.play("6", 20);
        assertEquals(256, m.aimedBall);
        // Fire on locked figure 1 leaves selectedCue at 0.
        Emulator.play("5", 3);
        assertEquals(0, m.selectedCue);
        Emulator.play("65", 20);
        assertEquals(2, m.selectedCue);
        // Left from the first figure wraps to the last of the 19.
        Emulator.play("44", 3);
        Emulator.play("4", 40);
        assertEquals(18 << 8, m.aimedBall);
    }

    @Test
    public void anAchievementIsAnnouncedOnceAndLeadsOnToTheAskedScene() {
        synchronized (m.frameTask) {
            m.shownAchievements = 1;
            // Bit 3 pending but unshown: setScene(3) first shows announcement state 30, marks bit
            // 3 shown at once, and reaches scene 3 only after dismissal, with the bit cleared from
            // pending.
            m.pendingAchievements = 1 << 3;
            m.setScene(3);
        }
        assertEquals(30, m.state);
        assertTrue(new String(m.items[0].chars).startsWith("\"Six Shooter\""));
        assertEquals(8 | 1, m.shownAchievements & (8 | 1));
        while (m.state == 30 || m.state == 31)
            Emulator.play("L", 3);
        assertEquals(3, m.state);
        assertEquals(0, m.pendingAchievements & 8);
    }

    @Test
    public void lockedOpponentsCannotBeChosen() {
        // Bits 0 to 2 unlocked: fire on the fourth grid cell (three rights) picks nothing, two
        // lefts back to cell 1 pick bit 1.
        m.unlockedOpponents = 7;
        m.matchData[2] &= ~8;
        Emulator.play("55", 3);
        Emulator.play("L", 3);
        assertEquals(23, m.state);
        Emulator.play("6665", 3);
        assertEquals(0, m.chosenOpponents);
        Emulator.play("445", 3);
        assertEquals(1 << 1, m.chosenOpponents);
        Emulator.play("2", 3);
        assertEquals(16, m.selectedIndex);
    }
}
