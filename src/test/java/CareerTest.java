/*
 * Drives career mode through Emulator and checks the state number, the career arrays and the
 * second match record (offset RECORD_SIZE) after each key. finishMatch skips real play: it writes
 * a result into that record and runs one updateFrame with a dialog whose followUp is 5 and key 5
 * held. Emulator.start returns the same MIDlet every time it is called in a run, so career data
 * set by one test is still there in the next. For that reason the second and third tests set up
 * the career themselves. Only the first test restarts the MIDlet, to show that the ladder place
 * was stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A career ladder, its challenges and results, kept between runs. */
public class CareerTest {
    /**
     * Reassigned after restart, which hands back a new MIDlet.
     */
    PoolMIDlet m;

    /** Ends the career match as updateFrame does when its last dialog closes: tag 5, winner on turn. */
    void finishMatch(boolean won) {
        // Holding the frameTask lock means no timer frame can see the record half written;
        // Emulator's helpers take the same lock.
        synchronized (m.frameTask) {
            // Slot 32 holds the current challenger (1, then 2 in the first test), so a loss copies
            // that number into slot 31 and a win writes 0.
            if (!won)
                m.matchData[PoolMIDlet.RECORD_SIZE + 31] = m.matchData[PoolMIDlet.RECORD_SIZE + 32];
            else
                m.matchData[PoolMIDlet.RECORD_SIZE + 31] = 0;
            // Result code: 1 for a win, 0x10 for a loss.
            m.matchData[PoolMIDlet.RECORD_SIZE + 28] = won ? 1 : 0x10;
            m.dialog = new TextItem(m);
            m.dialog.followUp = 5;
            // With key 5 already held, this single updateFrame closes the dialog and acts on
            // follow-up 5 without a key going through the canvas.
            m.keyHeld[5] = true;
            m.updateFrame();
        }
    }

    @Test
    public void aCareerClimbsOnAWinStaysOnALossAndCarriesOnAfterARestart() throws Exception {
        m = Emulator.start();
        // A negative first slot in the career record means no career yet, so fire on the career
        // row opens career set-up (state 17) instead of the ladder.
        m.matchData[PoolMIDlet.RECORD_SIZE] = -1;
        // Only bit 0 is shown and nothing is pending, so the first win's trophy (bit 11) is the
        // one announcement.
        m.pendingAchievements = 0;
        m.shownAchievements = 1;
        Emulator.scene(3);
        Emulator.play("85", 3);
        assertEquals(17, m.state);
        Emulator.play("L", 3);
        Emulator.play("L", 3);
        assertEquals(24, m.state);
        assertEquals(0, m.findPlayerPlace());
        assertEquals(17, m.careerData[25]);
        // The first challenge: the opponent one place up, introduced once.
        Emulator.play("L", 3);
        assertEquals(29, m.state);
        // Bit 1 of careerData[0] is set once the introduction has been seen.
        assertEquals(1, m.careerData[0] >> 1 & 1);
        Emulator.play("L", 3);
        assertEquals(14, m.state);
        assertEquals(1, m.matchData[PoolMIDlet.RECORD_SIZE + 32]);
        Emulator.play("L", 3);
        assertEquals(11, m.state);
        assertEquals(1, m.activeRecord);
        finishMatch(true);
        // Beating the first opponent earns a trophy, announced before the ladder.
        assertEquals(31, m.state);
        // Keeps pressing while states 30 or 31 last, so the test does not depend on how many pages
        // the trophy text takes.
        while (m.state == 30 || m.state == 31)
            Emulator.play("L", 3);
        assertTrue((m.shownAchievements & 1 << 11) != 0);
        assertEquals(25, m.state);
        // Gives state 25 seventy frames before the new place is read.
        Emulator.frames(70);
        assertEquals(1, m.findPlayerPlace());
        assertEquals(1, m.careerData[8]);
        assertEquals(1, m.careerStats[3]);
        // A loss against the next one up leaves the ladder as it is.
        Emulator.play("L", 3);
        Emulator.play("L", 3);
        assertEquals(2, m.matchData[PoolMIDlet.RECORD_SIZE + 32]);
        Emulator.play("L", 3);
        finishMatch(false);
        Emulator.frames(70);
        assertEquals(1, m.findPlayerPlace());
        // restart relaunches in the same host, whose record store is in memory, so place 1 after
        // reopening shows the ladder was saved.
        m = Emulator.restart();
        Emulator.play("85", 3);
        assertEquals(25, m.state);
        assertEquals(1, m.findPlayerPlace());
    }

    @Test
    public void aNewNineBallCareerAsksFirstThenReseedsTheLadder() throws Exception {
        m = Emulator.start();
        Emulator.scene(3);
        // A career is created only when none exists, so this works whether or not an earlier test
        // in the run made one.
        if (m.matchData[PoolMIDlet.RECORD_SIZE] < 0) {
            m.matchData[PoolMIDlet.RECORD_SIZE] = 0;
            m.startCareer();
        }
        // Place 5 and a zeroed careerData[13] make the reseed visible: afterwards they read 0 and
        // 5.
        m.careerData[8] = 5;
        m.careerData[13] = 0;
        Emulator.scene(4);
        Emulator.play("85", 3);
        assertEquals(15, m.state);
        // Right soft key declines the confirmation (state 15), returning to options with
        // careerData[8] untouched.
        Emulator.play("R", 3);
        assertEquals(4, m.state);
        assertEquals(5, m.careerData[8]);
        Emulator.play("85", 3);
        Emulator.play("L", 3);
        assertEquals(17, m.state);
        Emulator.play("L", 3);
        assertEquals(18, m.state);
        // Fire in state 18 stores 1 in the career record's variant slot, the nine-ball game.
        Emulator.play("5", 3);
        assertEquals(1, m.matchData[PoolMIDlet.RECORD_SIZE]);
        Emulator.play("L", 3);
        assertEquals(24, m.state);
        assertEquals(0, m.careerData[8]);
        assertTrue(m.careerData[13] == 5);
    }

    @Test
    public void aWinIntoTheNextTierIsAPromotionAndALossShowsThePlayersTier() throws Exception {
        m = Emulator.start();
        // Writes the career directly between frames instead of going through set-up menus.
        synchronized (m.frameTask) {
            m.matchData[PoolMIDlet.RECORD_SIZE] = 0;
            m.startCareer();
            // The player third from the bottom, the first opponent above.
            m.careerData[8] = 1;
            m.careerData[9] = 2;
            m.careerData[10] = 0;
            m.careerData[11] = 3;
            m.pendingAchievements = 0;
            // -1 marks every trophy as already shown, so the win goes straight to the ladder
            // (state 24) with no announcement.
            m.shownAchievements = -1;
        }
        Emulator.play("L", 3);
        Emulator.play("L", 3);
        Emulator.play("L", 3);
        assertEquals(11, m.state);
        assertEquals(3, m.matchData[PoolMIDlet.RECORD_SIZE + 32]);
        finishMatch(true);
        assertEquals(24, m.state);
        assertEquals(3, m.findPlayerPlace());
        assertEquals(3, m.careerData[10]);
        // Now ninth from the bottom: a loss there shows the top tier.
        synchronized (m.frameTask) {
            // careerData[11] set to 4 and careerData[17] set to 0 make the next challenge one
            // whose loss leads to state 27, not back to the ladder.
            m.careerData[11] = 4;
            m.careerData[17] = 0;
        }
        Emulator.play("L", 3);
        Emulator.play("L", 3);
        Emulator.play("L", 3);
        finishMatch(false);
        assertEquals(27, m.state);
    }
}
