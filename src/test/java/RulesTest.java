/*
 * Tests the physics and rule decisions by calling PoolMIDlet methods directly, under the frameTask
 * lock, rather than by sending keys. table() starts a match in record 0, enters state 11 with no
 * dialog and takes every ball but the cue ball off. ball() puts one ball back with a position,
 * direction and speed. Each test then runs simulatePhysics, countReachableBalls or advanceTurn and
 * reads the ball arrays and match slots. Positions carry 8 fraction bits (x << 8); directions have
 * length about 256, as in (0, 256) and (-181, -181).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The physics and rules a match rests on, on a table laid out by hand between two frames. */
public class RulesTest {
    PoolMIDlet m;

    /** An 8-ball match against the first opponent, every ball but the cue ball taken off. */
    void table() throws Exception {
        table(0);
    }

    void table(int variant) throws Exception {
        m = Emulator.start();
        synchronized (m.frameTask) {
            // Slots 28, 31, 32 and 33 are written before startMatch, which reads them to begin the
            // match against opponent 1.
            m.activeRecord = 0;
            m.matchData[0] = variant;
            m.matchData[28] = 0;
            m.matchData[31] = 0;
            m.matchData[32] = 1;
            m.matchData[33] = -1;
            m.startMatch();
            m.setScene(11);
            m.dialog = null;
            // A ball off the table is stored as -100 minus its number, which stays negative even
            // for 0; the same formula applied twice gives the number back, e.g. 5 to -105 to 5.
            for (int i = 1; i < m.ballNumbers[0].length; ++i)
                m.ballNumbers[0][i] = (byte) (-100 - m.ballNumbers[0][i]);
        }
    }

    void ball(int i, int x, int y, int dx, int dy, int speed) {
        // Only restores a ball that is off the table, so the cue ball, never taken off, is left as
        // it is.
        if (m.ballNumbers[0][i] < 0)
            m.ballNumbers[0][i] = (byte) (-100 - m.ballNumbers[0][i]);
        m.placeBall(i, m.ballNumbers[0][i], x << 8, y << 8);
        m.ballDirX[0][i] = dx;
        m.ballDirY[0][i] = dy;
        m.ballSpeed[0][i] = speed;
    }

    /**
     * Moving means some ball on the table (number 0 or more) still has a nonzero speed.
     */
    boolean moving() {
        for (int i = 0; i < m.ballNumbers[0].length; ++i)
            if (m.ballNumbers[0][i] >= 0 && m.ballSpeed[0][i] != 0)
                return true;
        return false;
    }

    @Test
    public void aShotMovesTheBallItHitsAndBothStop() throws Exception {
        table();
        synchronized (m.frameTask) {
            // Cue ball at y 600 heading +y at ball 1 on the same x at y 900: once both stop, ball
            // 1 is past 900 and the cue ball short of it.
            ball(0, 537, 600, 0, 256, 8000);
            ball(1, 537, 900, 0, 0, 0);
            // The 10000-step cap ends a ball that never stops with a failed assertion instead of a
            // hang.
            for (int i = 0; i < 10000 && moving(); ++i)
                m.simulatePhysics();
            assertTrue(!moving());
            assertTrue(m.posY[0][1] > 900 << 8);
            assertTrue(m.posY[0][0] < 900 << 8);
        }
    }

    @Test
    public void aBallComesBackOffTheCushion() throws Exception {
        table();
        synchronized (m.frameTask) {
            ball(0, 537, 400, 0, -256, 8000);
            int steps = 0;
            // Steps until the direction turns positive, the bounce, capped at 1000 steps; the ball
            // must still be on the table and below y 132.
            while (m.ballDirY[0][0] < 0 && steps++ < 1000)
                m.simulatePhysics();
            assertTrue(m.ballDirY[0][0] > 0);
            assertTrue(m.ballNumbers[0][0] >= 0);
            assertTrue(m.posY[0][0] > 132 << 8);
        }
    }

    @Test
    public void aBallRunIntoAPocketIsPotted() throws Exception {
        table();
        synchronized (m.frameTask) {
            // Runs diagonally toward the corner nearest the origin; ending with a negative number
            // means it was potted.
            ball(1, 240, 240, -181, -181, 8000);
            for (int i = 0; i < 10000 && moving(); ++i)
                m.simulatePhysics();
            assertTrue(m.ballNumbers[0][1] < 0);
        }
    }

    @Test
    public void aBallBlockedOnEitherSideLeavesTheSameNumberOfClearShots() throws Exception {
        table();
        synchronized (m.frameTask) {
            ball(1, 537, 1000, 0, 0, 0);
            ball(2, 590, 800, 0, 0, 0);
            // The third argument is a mask of target ball numbers. The blocker sits 53 units
            // right, then 53 left of the line from the cue ball at (537, 600) to ball 1 at (537,
            // 1000).
            int right = m.countReachableBalls(537 << 8, 600 << 8, 1 << m.ballNumbers[0][1]);
            ball(2, 484, 800, 0, 0, 0);
            assertEquals(right, m.countReachableBalls(537 << 8, 600 << 8, 1 << m.ballNumbers[0][1]));
            assertTrue(right > 0 && right < 4);
        }
    }

    @Test
    public void aPottedCueBallGivesTheOpponentTheBallInHand() throws Exception {
        table();
        synchronized (m.frameTask) {
            // Slot 14 is a mask of potted ball numbers, so bit 0 is the cue ball: the turn passes
            // to 1 in phase 2, with the cue ball back at startPosX[0].
            m.matchData[14] = 1;
            m.advanceTurn();
            assertEquals(1, m.matchData[31]);
            assertEquals(2, m.matchData[4]);
            assertEquals(m.startPosX[0], m.posX[0][0]);
        }
    }

    @Test
    public void theFirstLegalPotOnAnOpenTableGivesTheShooterThatGroup() throws Exception {
        table();
        synchronized (m.frameTask) {
            // Open table (slot 5 at -1) and ball 2 potted as the only ball in the mask: shooter 0
            // takes group 2 and keeps the turn.
            m.matchData[5] = -1;
            m.matchData[2] &= ~0x40;
            m.matchData[16] = 2;
            m.matchData[14] = 1 << 2;
            m.advanceTurn();
            assertEquals(2, m.matchData[5]);
            assertEquals(0, m.matchData[31]);
        }
    }

    @Test
    public void inNineBallMissingTheLowestBallIsAFoulAndAPottedNineComesBack() throws Exception {
        table(1);
        synchronized (m.frameTask) {
            int nine = 0;
            while (m.startBallNumbers[nine] != 9)
                ++nine;
            // -109 is the off-table form of the nine; after advanceTurn it is back as 9 at
            // startPosX[5], the turn with 1 in phase 11.
            m.ballNumbers[0][nine] = -109;
            m.matchData[7] = 1;
            m.matchData[16] = 2;
            m.matchData[14] = 1 << 9;
            m.matchData[2] &= ~0x800;
            m.advanceTurn();
            assertEquals(1, m.matchData[31]);
            assertEquals(11, m.matchData[4]);
            assertEquals(9, m.ballNumbers[0][nine]);
            assertEquals(m.startPosX[5], m.posX[0][nine]);
        }
    }
}
