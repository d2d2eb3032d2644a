import com.mascotcapsule.micro3d.v3.Figure;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * State for two blocks chosen by activePlayer2. ballData holds 73 ints per block (146 = 2 * 73),
 * and each per-ball array has one row per block. Positions carry 8 fraction bits, directions in
 * angles and accelerationX have length 256, and ballPocketed holds the matching speed.
 */
public class PoolMIDlet extends MIDlet
{
    final static int PLAYER_DATA_SIZE = 73;

    public int lastHitBall = -1;
    public short[] cushions;
    public short[] faceIndices;
    /**
     * Ball i uses figures[16 + i], so at most 40 balls fit.
     */
    public Figure[] figures = new Figure[56];
    public int activePlayer2;
    public int lastTarget;
    public int cursorX;
    public int aimedBall;
    public int aimOffset;
    public String playerName;
    public Image chipImage;
    public int bestLevel;
    public int[] ballScore = new int[2];
    public int[] ballData = new int[146];
    public byte[][] ballNumbers = new byte[2][];
    public int[][] ballAngles = new int[2][], ballRotations = new int[2][], posX = new int[2][], posY = new int[2][],
            angles = new int[2][], accelerationX = new int[2][], ballPocketed = new int[2][];

    public final int raycastBall(int ox, int oy, int dx, int dy, int self, boolean aimBall, boolean foul)
    {
        int minBall = -1;
        int minDist = 0;

        // This ball number is skipped by foul rays: 9 when slot 0 of the block is 1, otherwise 6.
        int enemy = (ballData[activePlayer2 * PLAYER_DATA_SIZE + 0] == 1) ? 9 : 6;
        for (int i = 0; i < ballNumbers[activePlayer2].length; i++)
        {
            if (ballNumbers[activePlayer2][i] >= 0 && i != self)
            {
                int distX = (posX[activePlayer2][i] - ox);
                int distY = (posY[activePlayer2][i] - oy);
                // With a direction of length 256, distTan is the ball's sideways offset from the
                // ray and distDot its distance along it, both in position units.
                int distTan = (distX * dy - distY * dx) >> 8;
                int distDot = (distX * dx + distY * dy) >> 8;

                // 12500 is the centre-to-centre contact distance, and only balls in front of the
                // origin count.
                if (distTan > -12500 && distTan < 12500)
                {
                    if (distDot > 0)
                    {
                        // With foul set, that ball is skipped only when the ray passes within a
                        // quarter of the contact distance of its centre.
                        if (foul && ballNumbers[activePlayer2][i] == enemy && distTan < 3125 && distTan > -3125)
                        {
                            continue;
                        }

                        if (minBall == -1 || (distDot < minDist))
                        {
                            minBall = i;
                            minDist = distDot;
                            if (aimBall)
                            {
                                // 38146 is about (12500 / 64) squared. aimOffset is rewritten at
                                // each nearer ball, so it ends up matching the returned ball.
                                aimOffset = (ballData[activePlayer2 * PLAYER_DATA_SIZE + 10] + fixedAtan2(-(distTan >> 6), -isqrt(38146 - (distTan >> 6) * (distTan >> 6)))) >> 4;
                            }
                        }
                    }
                }
            }
        }

        return minBall;
    }

    public final int raycastBallTo(int x, int y, int destX, int destY, int self, boolean aimBall, boolean foul)
    {
        int deltaX = (destX - x);
        int deltaY = (destY - y);
        // Length is in table units, so deltaX / length gives a direction of length about 256.
        // Example: deltaX 768000 and deltaY 0 give length 3000 and direction (256, 0).
        int length = isqrt((deltaX >> 8) * (deltaX >> 8) + (deltaY >> 8) * (deltaY >> 8));

        // A distance that rounds to zero would divide by zero below. -1 means no ball was hit, as
        // it does from raycastBall.
        if (length == 0)
        {
            return -1;
        }

        return raycastBall(x, y, deltaX / length, deltaY / length, self, aimBall, foul);
    }

    /**
     * Counts clear lines from (x, y) to balls whose number has its bit set in mask. Each ball is
     * tried at four aim points, so one ball can add up to 4. Index 0 is passed as self and never
     * blocks.
     */
    public final int countReachableBalls(int x, int y, int mask)
    {
        int cnt = 0;
        int aX, aY;
        int tmp1, tmp2;

        for (int i = 0; i < ballNumbers[activePlayer2].length; i++)
        {
            if (ballNumbers[activePlayer2][i] >= 0 && (mask & (1 << ballNumbers[activePlayer2][i])) != 0)
            {
                tmp1 = ((posX[activePlayer2][i] - x) >> 8);
                tmp2 = ((posY[activePlayer2][i] - y) >> 8);

                int dist = isqrt(tmp1 * tmp1 + tmp2 * tmp2);
                // This is the direction to the ball at length 1024. The +1 avoids a division by
                // zero when the point sits on the ball.
                aX = (tmp1 << 10) / (dist + 1);
                aY = (tmp2 << 10) / (dist + 1);

                for (int k = 0; k < 4; k++)
                {
                    // Aim points lie 12500 back from the ball, shifted sideways by -630, -450,
                    // -270 and -90 per 1024.
                    int angle = k * 180 - 630;
                    int posRX = posX[activePlayer2][i] - ((12500 * (aX - ((angle * aY) >> 10))) >> 10);
                    int posRY = posY[activePlayer2][i] - ((12500 * (aY + ((angle * aX) >> 10))) >> 10);
                    // A point counts only if the target is the first ball the ray meets.
                    if (raycastBallTo(x, y, posRX, posRY, 0, false, false) == i)
                    {
                        cnt++;
                    }
                }
            }
        }

        return cnt;
    }

    /**
     * For player 0, block 0 gives label 69 with "1", and any other block gives playerName. Players
     * up to 17, negative values included, read from 114 or 131 onward. Above 17, label 69 gets
     * player - 16, so 18 gives "2".
     */
    public final String getPlayerLabel(int player, boolean exclusive)
    {
        if (player == 0)
        {
            if (activePlayer2 == 0)
            {
                return replacePlaceholder(getString(69), "1");
            }

            return playerName;
        }

        if (player <= 17)
        {
            return getString(((exclusive) ? 114 : 131) - 1 + player);
        }

        return replacePlaceholder(getString(69), String.valueOf(player - 16));
    }

    public final void selectPhysicsSteps()
    {
        // 235520 is 920 << 8, halfway between the 90 and 1750 Y limits. Values of exactly ±720 or
        // ±2160 match none of the ranges and choose 3.
        if ((aimedBall >= 0 && posY[activePlayer2][aimedBall] <= 235520) ||
            (aimedBall < 0 && ballData[activePlayer2 * PLAYER_DATA_SIZE + 10] > -720 && ballData[activePlayer2 * PLAYER_DATA_SIZE + 10] < 720) ||
            (aimedBall < 0 && ((ballData[activePlayer2 * PLAYER_DATA_SIZE + 10] > 720 && ballData[activePlayer2 * PLAYER_DATA_SIZE + 10] < 2160) ||
                               (ballData[activePlayer2 * PLAYER_DATA_SIZE + 10] > -2160 && ballData[activePlayer2 * PLAYER_DATA_SIZE + 10] < -720)) && posY[activePlayer2][0] <= 235520))
        {
            lastTarget = 4;
        }
        else
        {
            lastTarget = 3;
        }

        cursorX = 0;
    }

    public final void simulatePhysics()
    {
        int newX, newY;
        int moveDist;
        int connectedBalls;
        int sumX, sumY;
        int force;

        int collisionBall;
        int collisionDist;
        int dist2;
        int tmp1, tmp2;
        int top = 0;
        int cushionImpact = 0;

        // The low three bits of the flags word form a stillness countdown. Each step takes one
        // off, and any ball that moves sets them back to 7, so the turn advances only after seven
        // steps in a row with nothing moving. The other bits are kept.
        ballData[activePlayer2 * PLAYER_DATA_SIZE + 2] = (ballData[activePlayer2 * PLAYER_DATA_SIZE + 2] & ~7) | ((ballData[activePlayer2 * PLAYER_DATA_SIZE + 2] & 7) - 1);

        // rotation speeds - decrease in time
        ballData[activePlayer2 * PLAYER_DATA_SIZE + 11] = (ballData[activePlayer2 * PLAYER_DATA_SIZE + 11] * 245) >> 8;
        // Spin decays by 245/256 each step, so 1000 becomes 957.
        ballData[activePlayer2 * PLAYER_DATA_SIZE + 12] = (ballData[activePlayer2 * PLAYER_DATA_SIZE + 12] * 245) >> 8;

        for (int i = 0; i < ballNumbers[activePlayer2].length; i++)
        {
            // Only balls still on the table with non-zero speed move.
            if (ballNumbers[activePlayer2][i] >= 0 && ballPocketed[activePlayer2][i] != 0)
            {
                collisionBall = -1;
                // The ball may travel at most its speed this step. collisionDist shrinks to the
                // first ball or cushion contact.
                collisionDist = ballPocketed[activePlayer2][i];

                // hittest units with current unit
                for (int k = 0; k < ballNumbers[activePlayer2].length; k++)
                {
                    tmp1 = posX[activePlayer2][k] - posX[activePlayer2][i];
                    tmp2 = posY[activePlayer2][k] - posY[activePlayer2][i];

                    // Only balls ahead of the mover, with a positive dot product against its
                    // direction, can be hit.
                    if (ballNumbers[activePlayer2][k] >= 0 && i != k && (tmp1 * angles[activePlayer2][i] + tmp2 * accelerationX[activePlayer2][i]) > 0)
                    {
                        dist2 = (tmp1 * accelerationX[activePlayer2][i] - tmp2 * angles[activePlayer2][i]) >> 8;
                        if (dist2 > -12500 && dist2 < 12500)
                        {
                            moveDist = (tmp1 * angles[activePlayer2][i] + tmp2 * accelerationX[activePlayer2][i]) >> 8;
                            // Cheap rejection before the square root, since contact always comes
                            // up to 12500 earlier than the distance along the path.
                            if ((moveDist - 12500) < collisionDist)
                            {
                                // 156250000 is 12500 squared. This gives the distance along the
                                // path at which the centres are exactly 12500 apart, the contact
                                // distance used throughout.
                                moveDist -= isqrt(156250000 - dist2 * dist2);
                                if (moveDist < collisionDist)
                                {
                                    collisionBall = k;
                                    collisionDist = moveDist;
                                }
                            }
                        }
                    }
                }

                // compute new X,Y based on velocity
                newX = posX[activePlayer2][i] + angles[activePlayer2][i] * ((collisionDist + 128) >> 8);
                // Directions have length 256, so scaling by distance >> 8 gives the move in
                // position units, and +128 rounds to nearest. Example: collisionDist 1000 moves 4
                // times the direction, about 1024.
                newY = posY[activePlayer2][i] + accelerationX[activePlayer2][i] * ((collisionDist + 128) >> 8);

                if (collisionBall != -1)
                {
                    // get all balls in contact ahead of the moving ball
                    connectedBalls = 0;
                    sumX = 0;
                    sumY = 0;

                    // The mover's speed and direction are captured before its velocity is
                    // rewritten, because the push given to each contact ball below must use the
                    // pre-collision values.
                    int baseMass = ((ballPocketed[activePlayer2][i] >> 8));
                    int baseVX = angles[activePlayer2][i];
                    int baseVY = accelerationX[activePlayer2][i];

                    for (int k = 0; k < ballNumbers[activePlayer2].length; k++)
                    {
                        tmp1 = (posX[activePlayer2][k] - newX) >> 4;
                        tmp2 = (posY[activePlayer2][k] - newY) >> 4;
                        // Offsets are taken at 1/16 scale so the squares stay within int range.
                        // 760500 is a little over the squared contact distance at this scale
                        // (12500 >> 4 is about 781, squared about 610000), so balls that only just
                        // touch after rounding still count.
                        if (ballNumbers[activePlayer2][k] >= 0 && i != k && ((tmp1 * angles[activePlayer2][i] + tmp2 * accelerationX[activePlayer2][i]) > 0) && (tmp1 * tmp1 + tmp2 * tmp2) < 760500)
                        {
                            sumX += tmp1;
                            sumY += tmp2;
                            // connectedBalls is an int bitmask, so this holds only for ball
                            // indices below 32.
                            connectedBalls |= (1 << k);
                        }
                    }

                    // subtract the contact balls' own speed along the moving direction
                    int mass = baseMass;
                    for (int k = 0; k < ballNumbers[activePlayer2].length; k++)
                    {
                        if ((connectedBalls & (1 << k)) != 0)
                        {
                            // Each contact ball's own speed along the mover's direction lowers the
                            // effective closing speed.
                            mass -= (((ballPocketed[activePlayer2][k] >> 8) * (baseVX * angles[activePlayer2][k] + baseVY * accelerationX[activePlayer2][k])) >> 16);
                        }
                    }

                    // collision force
                    force = (mass * (baseVX * sumX + baseVY * sumY)) / (((sumX * sumX + sumY * sumY) >> 4) + 1);
                    // A floor of 1 keeps a small push even when the contact balls' own speeds
                    // cancel the closing speed.
                    if (force < 1)
                    {
                        force = 1;
                    }

                    // set new move
                    tmp1 = (angles[activePlayer2][i] * ballPocketed[activePlayer2][i] - force * (sumX >> 4) * 255) >> 8;
                    tmp2 = (accelerationX[activePlayer2][i] * ballPocketed[activePlayer2][i] - force * (sumY >> 4) * 255) >> 8;

                    // Spin acts on ball index 0 only, at its first contact in the step, and is
                    // then cleared.
                    if (i == 0 && (ballData[activePlayer2 * PLAYER_DATA_SIZE + 11] != 0 || ballData[activePlayer2 * PLAYER_DATA_SIZE + 12] != 0))
                    {
                        tmp1 += (force * ((sumX >> 4) * (ballData[activePlayer2 * PLAYER_DATA_SIZE + 12] >> 1) - (sumY >> 4) * ((ballData[activePlayer2 * PLAYER_DATA_SIZE + 11] * 3) >> 2))) >> 8;
                        tmp2 += (force * ((sumY >> 4) * (ballData[activePlayer2 * PLAYER_DATA_SIZE + 12] >> 1) + (sumX >> 4) * ((ballData[activePlayer2 * PLAYER_DATA_SIZE + 11] * 3) >> 2))) >> 8;
                        ballData[activePlayer2 * PLAYER_DATA_SIZE + 11] = 0;
                        ballData[activePlayer2 * PLAYER_DATA_SIZE + 12] = 0;
                    }

                    ballPocketed[activePlayer2][i] = isqrt(tmp1 * tmp1 + tmp2 * tmp2);
                    // A zero speed keeps the old direction, which avoids dividing by zero.
                    if (ballPocketed[activePlayer2][i] != 0)
                    {
                        angles[activePlayer2][i] = (tmp1 << 8) / ballPocketed[activePlayer2][i];
                        accelerationX[activePlayer2][i] = (tmp2 << 8) / ballPocketed[activePlayer2][i];
                    }

                    // add force to other units depend on distance between them
                    for (int k = 0; k < ballNumbers[activePlayer2].length; k++)
                    {
                        if ((connectedBalls & (1 << k)) != 0)
                        {
                            tmp1 = (posX[activePlayer2][k] - newX) >> 4;
                            tmp2 = (posY[activePlayer2][k] - newY) >> 4;

                            // Each contact ball's push grows with its share of the combined
                            // contact direction.
                            force = (baseMass - (((ballPocketed[activePlayer2][k] >> 8) * (baseVX * angles[activePlayer2][k] + baseVY * accelerationX[activePlayer2][k])) >> 16))
                                    * (baseVX * tmp1 + baseVY * tmp2)
                                    / ((isqrt(((tmp1 * tmp1 + tmp2 * tmp2) >> 8) * ((sumX * sumX + sumY * sumY) >> 8)) << 4) + 1);
                            if (force < 1)
                            {
                                force = 1;
                            }

                            tmp1 = (angles[activePlayer2][k] * ballPocketed[activePlayer2][k] + force * (tmp1 >> 4) * 244) >> 8;
                            tmp2 = (accelerationX[activePlayer2][k] * ballPocketed[activePlayer2][k] + force * (tmp2 >> 4) * 244) >> 8;

                            ballPocketed[activePlayer2][k] = isqrt(tmp1 * tmp1 + tmp2 * tmp2);
                            if (ballPocketed[activePlayer2][k] != 0)
                            {
                                angles[activePlayer2][k] = (tmp1 << 8) / ballPocketed[activePlayer2][k];
                                accelerationX[activePlayer2][k] = (tmp2 << 8) / ballPocketed[activePlayer2][k];
                            }

                            // ball 6 has contacts
                            if (i == 5 || k == 5)
                            {
                                ballData[activePlayer2 * PLAYER_DATA_SIZE + 2] &= ~(1 << 14);
                            }
                        }
                    }

                    // first ball hit by the cue ball
                    if (ballData[activePlayer2 * PLAYER_DATA_SIZE + 16] == -1 && i == 0)
                    {
                        ballData[activePlayer2 * PLAYER_DATA_SIZE + 16] = ballNumbers[activePlayer2][collisionBall];
                    }

                    top += force;
                }

                // test the unit against the cushions
                int hitCushion = -1;
                for (int k = 0; k < cushions.length >> 3; k++)
                {
                    if (angles[activePlayer2][i] * cushions[k * 8 + 6] + accelerationX[activePlayer2][i] * cushions[k * 8 + 7] < 0)
                    {
                        dist2 = ((newX >> 8) - cushions[k * 8]) * cushions[k * 8 + 6] + ((newY >> 8) - cushions[k * 8 + 1]) * cushions[k * 8 + 7];
                        // The face is touched when the centre comes within 6250 of the cushion
                        // line, half the ball contact distance.
                        if (dist2 < 6250)
                        {
                            moveDist =
                                    ((posX[activePlayer2][i] >> 8) - cushions[k * 8]) * cushions[k * 8 + 6] + ((posY[activePlayer2][i] >> 8) - cushions[k * 8 + 1]) * cushions[k * 8 + 7];
                            if (moveDist > dist2)
                            {
                                // This is the part of this step's travel at which the centre is
                                // exactly 6250 from the line. A start already inside clamps to 0.
                                int hitDist = collisionDist * (moveDist - 6250) / (moveDist - dist2);
                                if (hitDist < 0)
                                {
                                    hitDist = 0;
                                }

                                int hitX = posX[activePlayer2][i] + ((angles[activePlayer2][i] * hitDist) >> 8);
                                int hitY = posY[activePlayer2][i] + ((accelerationX[activePlayer2][i] * hitDist) >> 8);

                                tmp1 = cushions[k * 8 + 3] - cushions[k * 8];
                                tmp2 = cushions[k * 8 + 4] - cushions[k * 8 + 1];

                                int along = ((hitX >> 8) - cushions[k * 8]) * tmp1 + ((hitY >> 8) - cushions[k * 8 + 1]) * tmp2;
                                // The hit counts only if it projects strictly inside the segment
                                // and comes before any earlier contact this step.
                                if (along > 0 && along < tmp1 * tmp1 + tmp2 * tmp2 && hitDist < collisionDist)
                                {
                                    // hitCushion packs the cushion index times 4 plus the contact
                                    // kind: 0 for the start cap, 1 for the face, 2 for the end
                                    // cap.
                                    hitCushion = k * 4 + 1;
                                    collisionDist = hitDist;
                                    newX = hitX;
                                    newY = hitY;
                                }
                            }

                            // End caps are tested only when the cushion's two angles differ. Each
                            // end point acts as a circle of radius 6250, and 39062500 is 6250
                            // squared.
                            if (cushions[k * 8 + 2] != cushions[k * 8 + 5])
                            {
                                // check cushion end points
                                tmp1 = (cushions[k * 8] - (posX[activePlayer2][i] >> 8));
                                tmp2 = (cushions[k * 8 + 1] - (posY[activePlayer2][i] >> 8));

                                dist2 = tmp1 * accelerationX[activePlayer2][i] - tmp2 * angles[activePlayer2][i];
                                if (dist2 > -6250 && dist2 < 6250)
                                {
                                    moveDist = tmp1 * angles[activePlayer2][i] + tmp2 * accelerationX[activePlayer2][i];
                                    if ((moveDist - 6250) < collisionDist)
                                    {
                                        moveDist -= isqrt(39062500 - dist2 * dist2);
                                        if (moveDist >= 0 && moveDist < collisionDist)
                                        {
                                            hitCushion = k * 4 + 0;
                                            collisionDist = moveDist;
                                            newX = posX[activePlayer2][i] + ((angles[activePlayer2][i] * collisionDist) >> 8);
                                            newY = posY[activePlayer2][i] + ((accelerationX[activePlayer2][i] * collisionDist) >> 8);
                                        }
                                    }
                                }

                                tmp1 = (cushions[k * 8 + 3] - (posX[activePlayer2][i] >> 8));
                                tmp2 = (cushions[k * 8 + 4] - (posY[activePlayer2][i] >> 8));

                                dist2 = tmp1 * accelerationX[activePlayer2][i] - tmp2 * angles[activePlayer2][i];
                                if (dist2 > -6250 && dist2 < 6250)
                                {
                                    moveDist = tmp1 * angles[activePlayer2][i] + tmp2 * accelerationX[activePlayer2][i];
                                    if ((moveDist - 6250) < collisionDist)
                                    {
                                        moveDist -= isqrt(39062500 - dist2 * dist2);
                                        if (moveDist >= 0 && moveDist < collisionDist)
                                        {
                                            hitCushion = k * 4 + 2;
                                            collisionDist = moveDist;
                                            newX = posX[activePlayer2][i] + ((angles[activePlayer2][i] * collisionDist) >> 8);
                                            newY = posY[activePlayer2][i] + ((accelerationX[activePlayer2][i] * collisionDist) >> 8);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (hitCushion != -1)
                {
                    // Unpacks the cushion index and turns it into the offset of its 8-short
                    // record.
                    int offset = (hitCushion >> 2) * 8;

                    // ball 6 hits a straight cushion hard
                    if (i == 5 && cushions[offset + 2] == cushions[offset + 5])
                    {
                        if ((angles[activePlayer2][i] * cushions[offset + 6] + accelerationX[activePlayer2][i] * cushions[offset + 7]) < -32768)
                        {
                            ballData[activePlayer2 * PLAYER_DATA_SIZE + 2] |= (1 << 14);
                        }
                    }

                    tmp1 = (newX - (cushions[offset + 3] << 8));
                    tmp2 = (newY - (cushions[offset + 4] << 8));

                    moveDist = cushions[offset + 3] - cushions[offset];
                    dist2 = cushions[offset + 4] - cushions[offset + 1];

                    // interpolate the cushion angle along the edge
                    int along = ((newX >> 8) - cushions[offset]) * moveDist + ((newY >> 8) - cushions[offset + 1]) * dist2;
                    int edgeLen = moveDist * moveDist + dist2 * dist2;
                    if (along < -(edgeLen >> 3))
                    {
                        along = -edgeLen >> 3;
                    }
                    else if (along > ((edgeLen * 9) >> 3))
                    {
                        along = (edgeLen * 9) >> 3;
                    }

                    // The angle runs linearly from cushions[offset + 2] * 16 at one eighth of the
                    // edge before its start to cushions[offset + 5] * 16 at one eighth past its
                    // end. The clamp above keeps along in that range, and along = -edgeLen / 8
                    // gives exactly the first angle.
                    int angle =
                            (cushions[offset + 2] << 4) + ((cushions[offset + 5] - cushions[offset + 2]) * (along + (edgeLen >> 3))) / (((edgeLen * 10) >> 7) + 1);

                    int normalX = fixedSin(angle) >> 2;
                    int normalY = -fixedCos(angle) >> 2;

                    int impact = (ballPocketed[activePlayer2][i]
                            * (angles[activePlayer2][i] * cushions[offset + 6] + accelerationX[activePlayer2][i] * cushions[offset + 7])) >> 16;

                    // The bounce removes the approach component along the stored normal plus
                    // 205/256 (about 0.8) of the interpolated normal.
                    tmp1 = (angles[activePlayer2][i] * ballPocketed[activePlayer2][i] - impact * (((normalX * 205) >> 8) + cushions[offset + 6])) >> 8;
                    tmp2 = (accelerationX[activePlayer2][i] * ballPocketed[activePlayer2][i] - impact * (((normalY * 205) >> 8) + cushions[offset + 7])) >> 8;

                    if (i == 0 && (ballData[activePlayer2 * PLAYER_DATA_SIZE + 11] != 0 || ballData[activePlayer2 * PLAYER_DATA_SIZE + 12] != 0))
                    {
                        tmp1 -= ((impact * (normalX * (ballData[activePlayer2 * PLAYER_DATA_SIZE + 12] >> 2) + normalY * ((ballData[activePlayer2 * PLAYER_DATA_SIZE + 11] * 3) >> 2))) >> 16);
                        tmp2 -= ((impact * (normalY * (ballData[activePlayer2 * PLAYER_DATA_SIZE + 12] >> 2) - normalX * ((ballData[activePlayer2 * PLAYER_DATA_SIZE + 11] * 3) >> 2))) >> 16);
                        ballData[activePlayer2 * PLAYER_DATA_SIZE + 11] = 0;
                        ballData[activePlayer2 * PLAYER_DATA_SIZE + 12] = 0;
                    }

                    ballPocketed[activePlayer2][i] = isqrt(tmp1 * tmp1 + tmp2 * tmp2);
                    if (ballPocketed[activePlayer2][i] != 0)
                    {
                        angles[activePlayer2][i] = (tmp1 << 8) / ballPocketed[activePlayer2][i];
                        accelerationX[activePlayer2][i] = (tmp2 << 8) / ballPocketed[activePlayer2][i];
                    }

                    // impact is negative when driving into the cushion, so cushionImpact grows
                    // with harder hits and picks the louder sound above 10000.
                    cushionImpact -= impact;

                    if (ballData[activePlayer2 * PLAYER_DATA_SIZE + 16] != -1)
                    {
                        ballData[activePlayer2 * PLAYER_DATA_SIZE + 2] |= (1 << 12);
                    }
                }

                posX[activePlayer2][i] = newX;
                posY[activePlayer2][i] = newY;

                if (figures[16 + i] != null)
                {
                    if (angles[activePlayer2][i] != 0 || accelerationX[activePlayer2][i] != 0)
                    {
                        rotate(16 + i, -angles[activePlayer2][i], accelerationX[activePlayer2][i], 0.0f, collisionDist * 0.004583662f);
                    }
                }

                // Friction takes 80 off the speed each step. Below 256 the ball stops, so it
                // leaves the moving set and the stillness countdown can run.
                ballPocketed[activePlayer2][i] -= 80;

                if (ballPocketed[activePlayer2][i] < 256)
                {
                    ballPocketed[activePlayer2][i] = 0;
                }

                // check pockets
                for (int k = 0; k < faceIndices.length / 3; k++)
                {
                    // hit pocket
                    if ((((posX[activePlayer2][i] >> 8) - faceIndices[k * 3]) * ((posX[activePlayer2][i] >> 8) - faceIndices[k * 3])
                            + ((posY[activePlayer2][i] >> 8) - faceIndices[k * 3 + 1]) * ((posY[activePlayer2][i] >> 8) - faceIndices[k * 3 + 1])) <
                        faceIndices[k * 3 + 2] * faceIndices[k * 3 + 2])
                    {
                        // In mode 0 with flag bit 22 set, the pocket index for ball number 3 is
                        // stored from bit 8 of slot 27.
                        if (ballData[activePlayer2 * PLAYER_DATA_SIZE + 0] == 0 && (ballData[activePlayer2 * PLAYER_DATA_SIZE + 2] & (1 << 22)) != 0 && ballNumbers[activePlayer2][i] == 3)
                        {
                            ballData[activePlayer2 * PLAYER_DATA_SIZE + 27] |= (k << 8);
                        }

                        ballData[activePlayer2 * PLAYER_DATA_SIZE + 14] |= (1 << ballNumbers[activePlayer2][i]);
                        // A pocketed ball's number is stored as -100 - n, so ball 3 becomes -103.
                        // Every ">= 0" check then skips it, and the number can still be recovered.
                        ballNumbers[activePlayer2][i] = (byte)(-100 - ballNumbers[activePlayer2][i]);
                        ballData[activePlayer2 * PLAYER_DATA_SIZE + 15]++;
                        playMusic(6);
                        lastHitBall = 0;
                    }
                }

                // ball left the table: put it into the nearest pocket
                if (ballNumbers[activePlayer2][i] >= 0)
                {
                    // 23040, 252160 and 448000 are 90, 985 and 1750 shifted left by 8. A ball
                    // beyond them is placed on the nearest pocket centre and counted as pocketed.
                    if ((posX[activePlayer2][i] < 23040 || posY[activePlayer2][i] < 23040 || posX[activePlayer2][i] > 252160 || posY[activePlayer2][i] > 448000))
                    {
                        int nearest = 0;
                        int nearestDist = 0;
                        for (int k = 0; k < faceIndices.length / 3; k++)
                        {
                            dist2 = ((posX[activePlayer2][i] >> 8) - faceIndices[k * 3]) * ((posX[activePlayer2][i] >> 8) - faceIndices[k * 3]) + ((posY[activePlayer2][i] >> 8) - faceIndices[k * 3 + 1]) * ((posY[activePlayer2][i] >> 8) - faceIndices[k * 3 + 1]);
                            // k == 0 seeds the search, so the start value of nearestDist never
                            // matters.
                            if (k == 0 || dist2 < nearestDist)
                            {
                                nearest = k;
                                nearestDist = dist2;
                            }
                        }
                        posX[activePlayer2][i] = faceIndices[nearest * 3] << 8;
                        posY[activePlayer2][i] = faceIndices[nearest * 3 + 1] << 8;

                        if (ballData[activePlayer2 * PLAYER_DATA_SIZE + 0] == 0 && (ballData[activePlayer2 * PLAYER_DATA_SIZE + 2] & (1 << 22)) != 0 && ballNumbers[activePlayer2][i] == 3)
                        {
                            ballData[activePlayer2 * PLAYER_DATA_SIZE + 27] |= (nearest << 8);
                        }

                        ballData[activePlayer2 * PLAYER_DATA_SIZE + 14] |= (1 << ballNumbers[activePlayer2][i]);
                        ballNumbers[activePlayer2][i] = (byte)(-100 - ballNumbers[activePlayer2][i]);
                        ballData[activePlayer2 * PLAYER_DATA_SIZE + 15]++;
                        playMusic(6);
                        lastHitBall = 0;
                    }
                }

                // Any ball that moved this step restarts the stillness countdown.
                ballData[activePlayer2 * PLAYER_DATA_SIZE + 2] |= 7;
            }
        }

        // top sums this step's collision pushes. Above 16 a hit sound plays, and a louder one
        // above 400.
        if (top > 16)
        {
            playMusic((top > 400) ? 2 : 1);
        }

        if (cushionImpact != 0)
        {
            playMusic((cushionImpact > 10000) ? 4 : 3);
        }

        if ((ballData[activePlayer2 * PLAYER_DATA_SIZE + 2] & 7) == 0)
        {
            advanceTurn();
        }
    }
}
