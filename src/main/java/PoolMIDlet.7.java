import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class PoolMIDlet extends MIDlet {
    public boolean[] keyHeld = new boolean[17];
    public short w;
    public short h;
    public Font font;
    public int frameCount;
    public TextItem softLeft;
    public int slideCounter;
    public int[] ballColors;
    public short[] holes;
    public int listScroll;
    public Figure[] pawns = new Figure[56];
    public Vector3D[] ballPos = new Vector3D[56];
    public Vector3D camPos = new Vector3D();
    public Vector3D camRot = new Vector3D();
    public int cur;
    public int cameraMode;
    public int pocketCamera;
    public int pocketCameraTimer;
    public int pocketCameraScore;
    public int panelScale;
    public int aimBall;
    public int aimAngle;
    public int messageVariant;
    public byte[] ballColorIndex;
    public TextItem msg;
    public TextItem msg2;
    public TextItem pmsg;
    public Image imCueHint;
    public Image imNumbers;
    public Image imShotCursor;
    public Image imShotModes;
    public Image imScoreBar;
    public Image imBubble;
    public Image imThinking;
    public Image imIndicators;
    public Image imTarget;
    public Image imCallIcon;
    public Image[] imBalls;
    public byte[][] levels;
    public int lightX;
    public int gp;
    public int defGP_A;
    public int defGP_B;
    public int cueSlot;
    public int colorTick;
    public byte[] score = new byte[2];
    public int[] rackCount = new int[2];
    public int[] data = new int[146];
    public byte[][] balls = new byte[2][];
    public int[][] ballData = new int[2][];
    public int[][] ballX = new int[2][];
    public int[][] ballY = new int[2][];
    public int[][] ballZ = new int[2][];
    public int[][] ballVelX = new int[2][];
    public int[][] ballVelY = new int[2][];
    public int[][] ballSpeed = new int[2][];

    public final void drawFrame(Graphics g) {
        // data holds two blocks of 73 ints, one per value of cur (146 = 2 × 73). Every index here
        // is offset by cur * 73, so the same slot numbers address either block.
        int cth = cos16(data[10 + cur * 73]);
        int cts = sin16(data[10 + cur * 73]);
        int mode = 2;

        if ((data[2 + cur * 73] & 7) != 0) {
            if ((data[2 + cur * 73] & 0x400) == 0) {
                // rate every pocket by the moving balls heading towards it
                int[] pocketScore = new int[6];
                for (int i = 0; i < balls[cur].length; i++) {
                    if (balls[cur][i] >= 0 && ballSpeed[cur][i] != 0) {
                        for (int j = 0; j < 6; j++) {
                            int dx = (ballX[cur][i] >> 8) - holes[j * 3];
                            int dy = (ballY[cur][i] >> 8) - holes[j * 3 + 1];
                            int lsq = dx * dx + dy * dy;
                            // dx/dy point from the pocket to the ball, so the negated dot product
                            // with the velocity is positive only when the ball is moving towards
                            // the pocket.
                            int approach = -(ballVelX[cur][i] * dx + ballVelY[cur][i] * dy);
                            if (lsq < 100000 && approach > 0) {
                                int dist = isqrt(lsq);
                                // approach / dist is the speed component along the line to the
                                // pocket. A ball counts if it is already within 150 or closing
                                // faster than 240 per unit of distance.
                                if (dist < 150 || approach > dist * 240) {
                                    // Weights: index 0 adds 100, index 5 adds 256, any other
                                    // moving ball adds 1. Index 5 therefore outranks any number of
                                    // plain balls.
                                    if (i == 0) {
                                        pocketScore[j] += 100;
                                    } else if (i == 5) {
                                        pocketScore[j] += 256;
                                    } else {
                                        pocketScore[j]++;
                                    }
                                }
                            }
                        }
                    }
                }

                for (int i = 0; i < 6; i++) {
                    // The first scoring pocket starts the timer; after that, a later pocket only
                    // takes over with a strictly higher score. The best pocket wins, and ties go
                    // to the lower index.
                    if (pocketScore[i] != 0 && (pocketCameraTimer == 0 || pocketScore[i] > pocketCameraScore)) {
                        // Pockets 0–1 map to cameras 5–6 and pockets 4–5 to cameras 7–8. Pockets
                        // 2–3 keep the player's own cameraMode, which still restarts the timer.
                        if (i < 2) {
                            pocketCamera = 5 + i;
                        } else if (i < 4) {
                            pocketCamera = cameraMode;
                        } else {
                            pocketCamera = 3 + i;
                        }
                        // The chosen view is held for 15 drawFrame calls. Re-rating is skipped
                        // while bit 0x400 is set, but the countdown still runs.
                        pocketCameraTimer = 15;
                        pocketCameraScore = pocketScore[i];
                    }
                }
            }
            mode = cameraMode;
            if (pocketCameraTimer != 0) {
                mode = pocketCamera;
                pocketCameraTimer--;
            }
        } else if (
            (data[0 + cur * 73] != 0) ||
            ((data[2 + cur * 73] & 0x400000) == 0) ||
            ((data[6 + cur * 73] & 0x800) == 0) ||
            (data[27 + cur * 73] >= 0)
        ) {
            // States 6, 10, 0 and 9 use the fixed view 9; the other states choose a view from the
            // player and the shot.
            if ((data[4 + cur * 73] != 6) && (data[4 + cur * 73] != 10) && (data[4 + cur * 73] != 0) && (data[4 + cur * 73] != 9)) {
                if ((data[31 + cur * 73 + 0] != 0) && (data[31 + cur * 73 + 0] <= 17)) {
                    mode = 1;
                } else if (
                    ((data[4 + cur * 73] == 3) ||
                     (data[4 + cur * 73] == 4) ||
                     (data[4 + cur * 73] == 5) ||
                     (data[4 + cur * 73] == 1)) &&
                    (!keyHeld[0]) &&
                    (ballZ[cur][0] >= 0)
                ) {
                    mode = 0;
                }
            } else {
                mode = 9;
            }
        }

        switch (mode) {
            case 0:
                // Angles in data[10] are in 1/16 degree and camRot uses 4096 units per turn. For
                // example, data[10] = 0 gives 90° → 1024, and data[10] = 1440 (90°) gives 0.
                camRot.set((int) ((90.0F - data[10 + cur * 73] / 16.0F) * 4096.0F / 360.0F), 284, 0);
                // Ball coordinates become view units by subtracting the centre (235520, 137600)
                // and dividing by 256000, so a ball at exactly that centre maps to 0. X and Y are
                // swapped on purpose, as in every other placement here.
                camPos.set(
                    (int) (((ballY[cur][0] - 235520) / 256000.0F + 0.6F * cth / 1024.0F) * -1000.0F),
                    (int) (((ballX[cur][0] - 137600) / 256000.0F - 0.6F * cts / 1024.0F) * -1000.0F),
                    -400
                );
                break;
            case 1:
                {
                    int dir = data[19 + cur * 73];
                    int side = 0;
                    for (int i = 0; i < balls[cur].length; i++) {
                        if (balls[cur][i] > 0) {
                            side = (ballX[cur][i] & 1) == 1 ? 1 : 0;
                            // Setting i past the end stops the loop at the first ball with a
                            // positive number.
                            i = balls[cur].length;
                        }
                    }
                    // 480 sixteenths is 30°, so the view swings 30° to one side of data[19]. The
                    // side comes from the low bit of the first numbered ball's X.
                    int view = dir + (side != 0 ? -480 : 480);
                    camRot.set((int) ((90.0F - view / 16.0F) * 4096.0F / 360.0F), 284, 0);
                    // Dividing by 512000 instead of 256000 halves the ball's offset from the
                    // centre. The camera sits 1.6 units back along the view and higher (-750) than
                    // mode 0.
                    camPos.set(
                        (int) (((ballY[cur][0] - 235520) / 512000.0F + 1.6F * cos16(view) / 1024.0F) * -1000.0F),
                        (int) (((ballX[cur][0] - 137600) / 512000.0F - 1.6F * sin16(view) / 1024.0F) * -1000.0F),
                        -750
                    );
                    break;
                }
            case 2:
                camRot.set(1024, 1024, 0);
                camPos.set(0, 0, -3000);
                break;
            case 3:
                camRot.set(1024, 341, 0);
                camPos.set(-1900, 0, -900);
                break;
            case 4:
                camRot.set(-1024, 341, 0);
                camPos.set(1900, 0, -900);
                break;
            case 5:
                camRot.set(-512, 170, 0);
                camPos.set(920, 537, -100);
                break;
            case 6:
                camRot.set(-1536, 170, 0);
                camPos.set(920, -537, -100);
                break;
            case 7:
                camRot.set(512, 170, 0);
                camPos.set(-920, 537, -100);
                break;
            case 8:
                camRot.set(1536, 170, 0);
                camPos.set(-920, -537, -100);
                break;
            case 9:
                camRot.set(2560, 284, 0);
                camPos.set(1414, -1414, -1000);
                break;
            default:
                break;
        }
        // Figure 14 is dropped in every mode except 9.
        if (mode != 9) pawns[14] = null;

        if (ballX[cur] != null) {
            for (int i = 0; i < balls[cur].length; i++) {
                if (pawns[16 + i] != null) {
                    // Only balls whose figure is loaded get a position. Slots start at 16, leaving
                    // room for 40 balls in the 56-entry arrays.
                    ballPos[16 + i].set(
                        (int) ((ballY[cur][i] - 235520) / 256000.0F * -1000.0F),
                        (int) ((ballX[cur][i] - 137600) / 256000.0F * -1000.0F),
                        (int) (ballZ[cur][i] / 256000.0F * -1000.0F)
                    );
                }
            }
        }

        // cue stick
        if ((data[4 + cur * 73] != 1) && (data[4 + cur * 73] != 3) && (data[4 + cur * 73] != 4) && (data[4 + cur * 73] != 5)
                || ((data[2 + cur * 73] & 7) != 0) || (ballZ[cur][0] < 0)) {
            if (mode == 9) {
                setRotation(37 + cueSlot, 256.0F, 0.0F, 0.0F, 90.371F);
                rotate(37 + cueSlot, 0.0F, 256.0F, 0.0F,
                    (data[31 + cur * 73 + 0] == 0 ? data[31 + cur * 73 + 1] : data[31 + cur * 73 + 0]) << 4);
                rotate(37 + cueSlot, 0.0F, 0.0F, 256.0F, 65.0F);
                ballPos[37 + cueSlot].set(-613, 268, 0);
            } else {
                // The cue is parked far below the table rather than removed.
                ballPos[37 + cueSlot].set(0, 0, -100000);
            }
        } else {
            float dist = 0.032552082F;
            // 2.62144E08 is 256000 × 1024, so sideOffset and height come out in view units.
            // sideOffset is used against cos/sin scaled by 1024; height is used directly.
            float sideOffset = 12500 * data[11 + cur * 73] / 2.62144E08F;
            float height = 12500 * data[12 + cur * 73] / 2.62144E08F;

            if ((data[4 + cur * 73] == 4) || (data[4 + cur * 73] == 5)) {
                int pull = data[13 + cur * 73];
                // Pull mirrors around 256, so it rises to 256 and falls back. For example, 384 →
                // 128.
                if (pull > 256) pull = 512 - pull;

                // back = pull² × 255 / 65536: pull 256 gives 255 and pull 128 gives 63.
                int back = pull * pull * 255 >> 16;

                // In state 5 back is scaled by (16 - frameCount²) / 16. frameCount 0 keeps it
                // whole, 2 keeps 12/16, and 4 gives 0.
                if (data[4 + cur * 73] == 5) back = back * (16 - frameCount * frameCount) >> 4;

                // 255 / 2560 moves the cue back by about 0.1 at full pull.
                dist += back / 2560.0F;
            }

            setRotation(37 + cueSlot, 256.0F, 0.0F, 0.0F, 100.0F);
            rotate(37 + cueSlot, 0.0F, 0.0F, 256.0F, -90.0F - data[10 + cur * 73] / 16.0F);
            ballPos[37 + cueSlot].set(
                (int) (((ballY[cur][0] - 235520) / 256000.0F + (dist * cth + sideOffset * cts) / 1024.0F) * -1000.0F),
                (int) (((ballX[cur][0] - 137600) / 256000.0F - (dist * cts - sideOffset * cth) / 1024.0F) * -1000.0F),
                (int) (height * -1000.0F)
            );
        }

        // marker over the pocket to be called
        if ((data[0 + cur * 73] == 0) && ((data[2 + cur * 73] & 0x400000) != 0) && ((data[6 + cur * 73] & 0x800) != 0)
                && (data[4 + cur * 73] == 1) && (msg == null) && (data[27 + cur * 73] <= -100)) {
            // data[27] stores a called pocket as -100 - index, so -100 → pocket 0 and -105 →
            // pocket 5. Values above -100 never reach here.
            int hole = -100 - data[27 + cur * 73];

            if (pawns[34] == null) pawns[34] = loadFigure(67776, 415, -1);

            int bounce = frameCount & 0xf;
            // bounce is a triangle 0..8..0 over 16 frames, so the marker height moves between 0.1
            // and 0.18.
            if (bounce > 8) bounce = 16 - bounce;
            ballPos[34].set(
                (int) ((holes[hole * 3 + 1] - 920.0F) / 1000.0F * -1000.0F),
                (int) ((holes[hole * 3] - 537.0F) / 1000.0F * -1000.0F),
                (int) ((0.1F + bounce * 0.01F) * -1000.0F)
            );
        }

        // Masking with 0xfefefe before the shift halves each colour channel without a low bit
        // leaking into the next channel. -1 is passed in every other mode.
        renderScene(g, mode == 2 ? (cycleColor(colorTick) & 0xfefefe) >> 1 : -1, 0, 0, w, h, null);

        if (ballX[cur] != null) {
            if ((aimBall >= 0) && ((data[2 + cur * 73] & 7) == 0) && (data[4 + cur * 73] == 1) && (msg == null) && (!keyHeld[0])
                    && ((data[31 + cur * 73 + 0] == 0) || (data[31 + cur * 73 + 0] > 17))) {

                if (data[1 + cur * 73] == 1) {
                    float[] origin = new float[4];
                    int[] pp = new int[2];
                    int[] pp2 = new int[2];

                    int k = frameCount & 0x1f;
                    // k runs 0..16..1 over 32 frames. 0x0F0F0F × 16 = 0xF0F0F0, so no channel
                    // carries into another.
                    if (k > 16) k = 31 - k;
                    g.setColor(0x0F0F0F * k);

                    origin[0] = (ballY[cur][aimBall] - 235520) / 256000.0F;
                    origin[1] = (ballX[cur][aimBall] - 137600) / 256000.0F;
                    origin[2] = 0.0F;
                    origin[3] = 0.0F;
                    projectToScreen(origin, pp);

                    // The aim line runs from the ball centre to a point cos16/sin16 × 32 away
                    // along aimAngle (kept in whole degrees, hence << 4).
                    origin[0] = (ballY[cur][aimBall] - (cos16(aimAngle << 4) << 5) - 235520) / 256000.0F;
                    origin[1] = (ballX[cur][aimBall] + (sin16(aimAngle << 4) << 5) - 137600) / 256000.0F;
                    origin[2] = 0.0F;
                    origin[3] = 0.0F;
                    projectToScreen(origin, pp2);

                    g.drawLine(pp[0], pp[1], pp2[0], pp2[1]);
                } else if (data[1 + cur * 73] == 2) {
                    float[] origin = new float[4];
                    int[] pp = new int[2];

                    // cos16 × 12500 / 2048 is at most 6250 at full cosine. The target image sits
                    // that far from the ball along the aim angle.
                    origin[0] = (ballY[cur][aimBall] + (cos16(aimAngle << 4) * 12500 >> 11) - 235520) / 256000.0F;
                    origin[1] = (ballX[cur][aimBall] - (sin16(aimAngle << 4) * 12500 >> 11) - 137600) / 256000.0F;
                    origin[2] = 0.0F;
                    origin[3] = 0.0F;
                    projectToScreen(origin, pp);

                    g.drawImage(imTarget, pp[0] - (imTarget.getWidth() >> 1), pp[1] - (imTarget.getHeight() >> 1),
                        Graphics.TOP | Graphics.LEFT);
                }
            }

            // label balloon above the target ball
            if ((data[0 + cur * 73] != 0) && (data[0 + cur * 73] != 4) &&
                ((data[4 + cur * 73] == 1) || (data[4 + cur * 73] == 2) || (data[4 + cur * 73] == 11)) &&
                (msg == null) &&
                (data[8 + cur * 73] != -1)) {
                for (int i = 0; i < balls[cur].length; i++) {
                    byte n = balls[cur][i];
                    if (n == data[8 + cur * 73]) {
                        int[] pt = new int[2];
                        float[] pp = new float[4];
                        pp[0] = ballPos[16 + i].getX() / -1000.0F;
                        pp[1] = ballPos[16 + i].getY() / -1000.0F;
                        pp[2] = ballPos[16 + i].getZ() / -1000.0F;
                        pp[2] += 0.024414062F;

                        projectToScreen(pp, pt);

                        // The 11 px margins keep the 22 px wide balloon, centred on the point,
                        // inside the screen.
                        if ((pt[0] >= 11) && (pt[1] >= 0) && (pt[0] < w - 11) && (pt[1] < h)) {
                            int x = pt[0];
                            int y = pt[1];

                            // The balloon body plus tail is 29 px tall. Above y = 29 it would
                            // leave the top edge, so it is moved beside the ball instead.
                            if (y < 29) {
                                // too close to the top: the balloon goes sideways with a bent tail
                                int x2 = x - 11;
                                int y2 = y - 29;
                                int leftSide = x < w >> 1 ? 1 : 0;
                                int x4;
                                int x5;
                                int x6;

                                if (x < w >> 1) {
                                    x += 16;
                                    x4 = x2 + 8;
                                    x5 = x2;
                                    x6 = x4;
                                } else {
                                    x -= 38;
                                    x4 = x2 - 8;
                                    x5 = x4;
                                    x6 = x;
                                }
                                y = 0;

                                g.setColor(0xFFFFFF);

                                g.fillRect(x + 11 - 1, y + 24, 3, 5);
                                g.fillRect(x2 + 11 - 1, y2 + 24, 3, 5);
                                g.fillRect(x4 + 11 - 1, y2 + 24, 3, y + 5 - y2);
                                g.fillRect(x5 + 11 - 1, y2 + 24, 10, 3);
                                g.fillRect(x6 + 11 - 1, y + 26, 21, 3);

                                g.setColor(0);

                                g.drawLine(x + 11, y + 23, x + 11, y + 27);
                                g.drawLine(x2 + 11, y2 + 25, x2 + 11, y2 + 28);
                                g.drawLine(x4 + 11, y2 + 25, x4 + 11, y + 27);
                                g.drawLine(x2 + 11, y2 + 25, x4 + 11, y2 + 25);
                                g.drawLine(x4 + 11, y + 27, x + 11, y + 27);
                            } else {
                                x -= 11;
                                y -= 29;
                                g.setColor(0xFFFFFF);

                                g.fillRect(x + 11 - 1, y + 24, 3, 5);

                                g.setColor(0);
                                g.drawLine(x + 11, y + 22, x + 11, y + 28);
                            }

                            g.setColor(0xFFFFFF);

                            g.fillRect(x, y, 22, 20);
                            for (int i0 = 0; i0 < 4; i0++) g.drawLine(x + i0, y + 20 + i0, x + 21 - i0, y + 20 + i0);
                            // Numbers below 9 fill the whole 18×18 face plus the tail. Higher
                            // numbers leave two extra rows at the top unfilled.
                            g.setColor(ballColors[ballColorIndex[n]]);
                            if (n < 9) {
                                g.fillRect(x + 2, y + 2, 18, 18);
                                for (int i0 = 0; i0 < 2; i0++) g.drawLine(x + 2 + i0, y + 20 + i0, x + 19 - i0, y + 20 + i0);
                            } else {
                                g.fillRect(x + 2, y + 4, 18, 16);
                            }
                            g.drawImage(imBalls[ballColorIndex[n]], x + (22 - imBalls[0].getWidth() >> 1),
                                y + (24 - imBalls[0].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

                            // imNumbers is a strip of 15 equal cells. Glyph n - 1 is shown by
                            // shifting the strip left and clipping to one cell, so n must lie in
                            // 1..15.
                            g.setClip(x + (22 - (imNumbers.getWidth() / 15 - 1) >> 1), y + (26 - imNumbers.getHeight() >> 1),
                                imNumbers.getWidth() / 15, imNumbers.getHeight());
                            g.drawImage(imNumbers,
                                x + (22 - (imNumbers.getWidth() / 15 - 1) >> 1) - (n - 1) * imNumbers.getWidth() / 15,
                                y + (26 - imNumbers.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

                            // The clip has to be reset, or later drawing stays confined to the
                            // digit cell.
                            g.setClip(0, 0, w, h);
                            g.setColor(0x000000);

                            g.drawLine(x + 1, y + 1, x + 20, y + 1);
                            g.drawLine(x + 1, y + 1, x + 1, y + 20);
                            g.drawLine(x + 20, y + 1, x + 20, y + 20);

                            g.drawLine(x + 1, y + 20, x - 1 + 4, y + 20 + 4 - 2);
                            g.drawLine(x + 20, y + 20, x + 22 - 4, y + 20 + 4 - 2);

                            g.drawLine(x - 1 + 4, y + 20 + 4 - 2, x + 22 - 4, y + 20 + 4 - 2);
                            // continue skips the reset below. data[9] is cleared only when the
                            // target ball's anchor falls outside the drawable area.
                            continue;
                        }
                        data[9 + cur * 73] = 0;
                    }
                }
            }

            // hint when the cue ball is placed too close to another ball
            if (((data[4 + cur * 73] == 2) || (data[4 + cur * 73] == 11)) && (msg == null)) {
                int k2 = 1;
                for (int i = 0; i < balls[cur].length; i++) {
                    if (balls[cur][i] > 0) {
                        int dx = ballX[cur][0] - ballX[cur][i] >> 8;
                        int dy = ballY[cur][0] - ballY[cur][i] >> 8;
                        // Coordinates are reduced by 256 before squaring, and 2384 is about 48.8².
                        // Any numbered ball closer than that disables the hint; empty slots
                        // (negative numbers) are ignored.
                        if (dx * dx + dy * dy < 2384) {
                            k2 = 0;
                        }
                    }
                }
                if (k2 == 0) {
                    int[] pp = new int[2];
                    float[] origin = new float[4];
                    origin[0] = ballPos[16].getX() / -1000.0F;
                    origin[1] = ballPos[16].getY() / -1000.0F;
                    origin[2] = ballPos[16].getZ() / -1000.0F;
                    origin[0] += 0.024414062F;
                    origin[1] += 0.024414062F;

                    projectToScreen(origin, pp);
                    int cx2 = pp[0];
                    int cy2 = pp[1];

                    // The clip is half the image in each direction and the image is drawn half a
                    // width to the left. Only its top-right quarter appears at the point.
                    g.setClip(cx2, cy2, imCueHint.getWidth() >> 1, imCueHint.getHeight() >> 1);
                    g.drawImage(imCueHint, cx2 - (imCueHint.getWidth() >> 1), cy2, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, w, h);
                }
            }
        }

        int charHeight = font.getHeight() + 0;
        int iconY = 0;
        int r4 = 4;
        int dy = 0;

        if (data[0 + cur * 73] == 3) dy += charHeight * 2 + 4 + 6;

        // Each stacked panel is two text lines plus 10 px. dy is the total height the panels can
        // slide away.
        if ((rackCount[cur] != 1) && (data[0 + cur * 73] != 4)) {
            dy += charHeight * 2 + 4 + 6;
        }

        int scale = panelScale;
        if ((data[4 + cur * 73] != 1) && (data[4 + cur * 73] != 3) && (data[4 + cur * 73] != 4)) scale = 256;
        // panelY = 4 - dy × scale / 256: scale 0 leaves the panels at y = 4 and 256 moves them up
        // by their full height. States other than 1, 3 and 4 force 256.
        int panelY = r4 - (dy * scale >> 8);

        // players' names and frame scores
        if ((rackCount[cur] != 1) && (data[0 + cur * 73] != 4)) {
            int digitWidth = font.stringWidth("8");
            String rack = "(" + rackCount[cur] + ")";
            int rackWidth = font.stringWidth(rack);
            String nm1 = getPlayerLabel(0, false);
            String nm2 = getPlayerLabel((data[31 + cur * 73 + 0] == 0) ? data[31 + cur * 73 + 1] : data[31 + cur * 73 + 0], false);
            int w91 = font.stringWidth(nm1);
            int w92 = font.stringWidth(nm2);
            int nameWidth = w91 > w92 ? w91 : w92;
            int x1 = w - 1 - 9 - 3 - digitWidth - nameWidth - rackWidth;
            int y5 = panelY;

            panelY += charHeight * 2 + 4 + 6;
            iconY += y5 + charHeight * 2 + 2 + 3;

            drawNinePatch(g, 1, x1, y5, 9 + digitWidth + nameWidth + rackWidth, charHeight * 2 + 2);

            g.setColor(0xFFFFFF);
            g.drawString(rack, x1, y5 + 1 + (charHeight >> 1), Graphics.TOP | Graphics.LEFT);
            g.drawLine(x1 + 2 + rackWidth, y5, x1 + 2 + rackWidth, y5 + charHeight * 2 + 2);
            g.drawString(nm1, x1 + 5 + rackWidth, y5, Graphics.TOP | Graphics.LEFT);
            g.drawString(nm2, x1 + 5 + rackWidth, y5 + charHeight + 2, Graphics.TOP | Graphics.LEFT);
            // data[28] packs two 4-bit frame scores: the low nibble for the first row and the high
            // nibble for the second. Each shows 0..15.
            g.drawString(String.valueOf(data[28 + cur * 73] & 0xf), x1 + 9 + rackWidth + nameWidth, y5, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf((data[28 + cur * 73] & 0xf0) >> 4), x1 + 9 + rackWidth + nameWidth, y5 + charHeight + 2,
                Graphics.TOP | Graphics.LEFT);
        }

        // blinking label of the player to move
        if ((data[0 + cur * 73] != 4) && ((data[2 + cur * 73] & 7) == 0)
                && ((data[31 + cur * 73 + 0] == 0) || (data[31 + cur * 73 + 0] > 17))
                && ((data[31 + cur * 73 + 1] == 0) || (data[31 + cur * 73 + 1] > 17))
                && ((data[4 + cur * 73] == 1) || (data[4 + cur * 73] == 2) || (data[4 + cur * 73] == 11)
                    || (data[4 + cur * 73] == 3) || (data[4 + cur * 73] == 4))) {
            // k2 forms a 0..8..0 triangle over 64 frames, giving a grey up to 0xF8F8F8.
            int k2 = frameCount >> 2 & 0xf;
            if (k2 > 8) k2 = 16 - k2;
            int y = h - font.getHeight() - 2;

            if (softLeft != null) {
                int yqq = 8 + font.getHeight() + 0;
                y -= yqq;
                // When slideCounter is below 0 (out to -7) or above 30 (out to 45), the label
                // follows the soft-key bar moving in or out.
                if (slideCounter < 0) y += (yqq - 4) * -slideCounter / 7;
                else if (slideCounter > 30) y += (yqq - 4) * (slideCounter - 30) / 15;
            }
            g.setColor(0x1F1F1F * k2);
            int player = data[31 + cur * 73 + 0];
            // Only 0 and values above 17 reach here. 0, 18 and 19 label P1–P3, and anything else
            // shows P4.
            g.drawString(player == 0 ? "P1" : player == 18 ? "P2" : player == 19 ? "P3" : "P4", 2, y, Graphics.TOP | Graphics.LEFT);
        }

        switch (data[0 + cur * 73]) {
            case 3:
                {
                    int value = font.stringWidth("88");
                    int cxa = w - 1 - 2 - 3 - value - imScoreBar.getWidth();
                    int sy = panelY;
                    int iy = sy + (charHeight * 2 + 2 - imScoreBar.getHeight() >> 1);

                    drawNinePatch(g, 1, cxa - value - 2, sy, 4 + value * 2 + imScoreBar.getWidth(), charHeight * 2 + 2);

                    g.drawImage(imScoreBar, cxa, iy, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0);
                    int v1 = data[25 + cur * 73] / 8;
                    // Each bar half shows score / 8, capped at 7 steps. The unfilled rest is
                    // blacked out.
                    if (v1 > 7) v1 = 7;
                    g.fillRect(cxa + 1 + v1, iy + 3, 7 - v1, 10);
                    int v2 = data[26 + cur * 73] / 8;
                    if (v2 > 7) v2 = 7;
                    g.fillRect(cxa + 11, iy + 3, 7 - v2, 10);

                    g.setColor(0xFFFFFF);
                    g.drawString("P1", cxa - 2 - (value >> 1), sy, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(String.valueOf(data[25 + cur * 73]), cxa - 2 - (value >> 1), sy + charHeight + 2,
                        Graphics.HCENTER | Graphics.TOP);
                    g.drawString("P2", cxa + 2 + imScoreBar.getWidth() + (value >> 1), sy, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(String.valueOf(data[26 + cur * 73]), cxa + 2 + imScoreBar.getWidth() + (value >> 1),
                        sy + charHeight + 2, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
            default:
                break;
        }

        if (msg != null) {
            msg.paintItem(g, 0, h - 1);
        } else {
            if (((data[2 + cur * 73] & 7) == 0) && ((data[31 + cur * 73 + 0] == 0) || (data[31 + cur * 73 + 0] > 17))
                    && ((data[4 + cur * 73] == 1) || (data[4 + cur * 73] == 13) || (data[4 + cur * 73] == 12)
                        || (data[4 + cur * 73] == 8) || (data[4 + cur * 73] == 2) || (data[4 + cur * 73] == 11))) {
                if (data[0 + cur * 73] == 0) {
                    int sp = 4;
                    int fx = (frameCount & 0x10) != 0 ? 1 : 0;

                    if (data[6 + cur * 73] == 2) sp = 0;
                    else if (data[6 + cur * 73] == 4) sp = 1;
                    else if (data[6 + cur * 73] == 6) sp = 2;
                    else if (data[6 + cur * 73] == 2056) sp = 3;
                    else if (((data[6 + cur * 73] & 0xe) == 14) && (fx != 0)) {
                        // While the flag pattern 0xe is set, the icon blinks every 16 frames
                        // between the plain icon (sp 4) and one chosen by bits 0x200/0x400.
                        sp = (data[6 + cur * 73] & 0x200) != 0 ? 0 : (data[6 + cur * 73] & 0x400) != 0 ? 1 : 3;
                    }

                    if (((data[2 + cur * 73] & 0x20) != 0) && ((data[2 + cur * 73] & 0x100000) != 0)
                            && (((data[6 + cur * 73] & 0x800) == 0)
                                || ((data[6 + cur * 73] & 0x800) != 0) && ((data[2 + cur * 73] & 0x200000) != 0))) {
                        g.drawImage(imCallIcon, w - 2 - imIndicators.getWidth() / 5 - 2 - imCallIcon.getWidth(), iconY + 2,
                            Graphics.TOP | Graphics.LEFT);
                    }

                    g.setClip(w - 2 - imIndicators.getWidth() / 5, iconY + 2, imIndicators.getWidth() / 5, imIndicators.getHeight());
                    // imIndicators is a strip of 5 icons. The strip is shifted so cell sp lands in
                    // the clip, and sp 4 is the fifth.
                    g.drawImage(imIndicators, w - 2 - imIndicators.getWidth() / 5 * (sp + 1), iconY + 2, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, w, h);
                } else if ((data[0 + cur * 73] == 2) || (data[0 + cur * 73] == 1)) {
                    int ssp = data[7 + cur * 73];
                    byte sp = ballColorIndex[ssp];
                    int width = imBalls[sp].getWidth();

                    g.setColor(0xFFFFFF);
                    g.drawRect(w - 8 - width, iconY + 2, width + 5, width + 5);
                    g.setColor(0x000000);
                    g.drawRect(w - 7 - width, iconY + 3, width + 3, width + 3);
                    g.setColor(ballColors[sp]);
                    g.drawRect(w - 6 - width, iconY + 4, width + 1, width + 1);
                    g.drawImage(imBalls[sp], w - 5 - width, iconY + 5, Graphics.TOP | Graphics.LEFT);

                    g.setClip(
                        w - 5 - width + (width - (imNumbers.getWidth() / 15 - 1) >> 1),
                        iconY + 5 + (width + 2 - imNumbers.getHeight() >> 1),
                        imNumbers.getWidth() / 15,
                        imNumbers.getHeight()
                    );
                    g.drawImage(imNumbers,
                        w - 5 - width + (width - (imNumbers.getWidth() / 15 - 1) >> 1) - (ssp - 1) * imNumbers.getWidth() / 15,
                        iconY + 5 + (width + 2 - imNumbers.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, w, h);
                }
            }

            if ((data[2 + cur * 73] & 7) == 0) {
                if ((data[31 + cur * 73 + 0] != 0) && (data[31 + cur * 73 + 0] <= 17)) {
                    // the opponent is thinking
                    int rightAligned = ((data[31 + cur * 73 + 0] != 5) && (data[31 + cur * 73 + 0] != 14)
                        && (data[31 + cur * 73 + 0] != 16)) ? 1 : 0;

                    // Only half of imBubble is visible. rightAligned picks the left half (0) or
                    // the right half (shifted left).
                    g.setClip(1, 2 + imThinking.getHeight() * 2 / 3, imBubble.getWidth() >> 1, imBubble.getHeight());
                    g.drawImage(imBubble, 1 - (rightAligned != 0 ? 0 : imBubble.getWidth() >> 1), 2 + imThinking.getHeight() * 2 / 3,
                        Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, w, h);
                    g.drawImage(imThinking, 1, 2, Graphics.TOP | Graphics.LEFT);

                    int k2 = frameCount >> 3 & 7;
                    g.setColor(0);
                    for (int i = 0; i < 3; i++) {
                        // k2 counts 0..7 every 8 frames. Dot i shows while i < k2 < 4 + i, so the
                        // dots appear one by one, then drop out.
                        if ((k2 > i) && (k2 < 4 + i)) {
                            g.drawRect(5 + i * 4, 6, 1, 1);
                        }
                    }
                } else {
                    switch (data[4 + cur * 73]) {
                        case 1:
                            g.setClip(0, 2, 23, 17);
                            g.drawImage(imShotModes, -23, 2, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, w, h);
                            g.drawImage(imShotCursor, 1, 10 - (imShotCursor.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                        case 11:
                            g.setClip(0, 2, 23, 17);
                            g.drawImage(imShotModes, 0, 2, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, w, h);
                            g.drawImage(imShotCursor, 11 - (imShotCursor.getWidth() >> 1), 10 - (imShotCursor.getHeight() >> 1),
                                Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            g.setClip(0, 2, 23, 17);
                            g.drawImage(imShotModes, 0, -15, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, w, h);
                            g.drawImage(imShotCursor, 11 - (imShotCursor.getWidth() >> 1), 12 - (imShotCursor.getHeight() >> 1),
                                Graphics.TOP | Graphics.LEFT);
                            break;
                        case 4:
                            g.setClip(0, 2, 23, 17);
                            g.drawImage(imShotModes, -23, -15, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, w, h);
                            g.drawImage(imShotCursor, 7 - (imShotCursor.getWidth() >> 1), 7 - (imShotCursor.getHeight() >> 1),
                                Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                }
            }

            switch (data[4 + cur * 73]) {
                case 6:
                case 7:
                case 8:
                case 9:
                case 12:
                case 13:
                    if (msg2 != null) {
                        int y11 = 8;
                        if (slideCounter < 0) y11 -= (msg2.getItemHeight() + 4) * -slideCounter / 7;
                        else if (slideCounter > 30) y11 -= (msg2.getItemHeight() + 4) * (slideCounter - 30) / 15;

                        g.setColor(0);
                        g.drawRect((w - msg2.getItemWidth() >> 1) - 2, y11 - 2, msg2.getItemWidth() + 3, msg2.getItemHeight() + 3);
                        g.setColor(0xFFFFFF);
                        g.fillRect((w - msg2.getItemWidth() >> 1) - 1, y11 - 1, msg2.getItemWidth() + 2, msg2.getItemHeight() + 2);
                        msg2.paintItem(g, w - msg2.getItemWidth() >> 1, y11);
                        if ((data[31 + cur * 73 + 0] != 0) && (data[31 + cur * 73 + 0] <= 17) && (messageVariant != 0)) {
                            // pmsg is built once and reused on later frames. This method never
                            // clears it, so its text stays until another part of the code does.
                            if (pmsg == null) {
                                int sw;
                                switch (data[4 + cur * 73]) {
                                    case 6:
                                        sw = messageVariant == 1 ? 72 : 73;
                                        break;
                                    case 7:
                                        sw = messageVariant == 1 ? 70 : 71;
                                        break;
                                    default:
                                        sw = messageVariant == 1 ? 74 : 75;
                                        break;
                                }
                                pmsg = new TextItem(this);
                                pmsg.setText(sw, data[31 + cur * 73 + 0]);
                            }
                            pmsg.paintItem(g, 0, h - 1);
                        }
                    }
                    break;
                case 10:
                    if (frameCount < 32) {
                        if (pawns[33] == null) {
                            pawns[33] = loadFigure(68191, 500, -1);
                        }
                        // frameCount below 32 limits the animation to 32 frames. The sine argument
                        // advances 96/16 = 6° per frame.
                        int k2 = frameCount << 3;
                        float fx = sin16(k2 * 12) / 1024.0F;
                        ballPos[33].set(
                            (int) ((-1.145F + fx * 0.075F) * -1000.0F),
                            (int) ((1.145F - fx * 0.075F) * -1000.0F),
                            (int) ((0.575F + fx * 0.29F) * -1000.0F)
                        );
                        setRotation(33, 256.0F, 0.0F, 0.0F, k2 * 6.0F);
                        rotate(33, 0.0F, 0.0F, 256.0F, data[31 + cur * 73 + 1] * 128.0F + 70.0F);
                    }
                    break;
                default:
                    break;
            }

            // scrolling list of players and their scores
            if ((data[2 + cur * 73] & 0x2000) != 0) {
                int tn = 0;
                // Player slots are data[31..51] (21 entries, -1 when empty) and their scores are
                // data[52..72]; together they fill the 73-int block exactly. The count tn is also
                // the wrap period of the list below.
                for (int i = 0; i < 21; i++) {
                    if (data[31 + cur * 73 + i] != -1) tn++;
                }
                int vs = tn;
                int lh = font.getHeight() + 2;
                int qb = font.charWidth('W') * 10;
                int wx = font.stringWidth("88");

                // The visible list is cut to whole rows fitting in half the screen height.
                if (vs * lh > h >> 1) vs = (h >> 1) / lh;

                int n4 = qb + wx + 4;
                int listHeight = vs * lh;
                int sx = w - 12 - n4 >> 1;
                if (sx > 16) sx = 16;

                drawNinePatch(g, 7, w - n4 - (sx << 1) >> 1, h - listHeight >> 1, n4 + (sx << 1), listHeight);

                // up and down arrows
                g.setColor(0xFFFFFF);
                for (int i = 0; i < 3; i++) {
                    g.drawLine((w >> 1) - 3 + i, (h - listHeight >> 1) - 6 - 1 - i - (frameCount >> 3 & 1),
                        (w >> 1) + 2 - i, (h - listHeight >> 1) - 6 - 1 - i - (frameCount >> 3 & 1));
                    g.drawLine((w >> 1) - 3 + i, (h - listHeight >> 1) + listHeight + 6 + i + (frameCount >> 3 & 1),
                        (w >> 1) + 2 - i, (h - listHeight >> 1) + listHeight + 6 + i + (frameCount >> 3 & 1));
                }

                g.setClip(w - n4 >> 1, h - listHeight >> 1, n4, listHeight);
                for (int i = 0; i < 21; i++) {
                    if (data[31 + cur * 73 + i] != -1) {
                        // Row 0 is red, players with a zero score are grey, and the rest are
                        // black.
                        g.setColor((i == 0) ? 0xFF0000 : ((data[52 + cur * 73 + i] == 0) ? 0x888888 : 0x000000));
                        // each row is drawn three times so the list wraps around while scrolling
                        for (int p = -1; p < 2; p++) {
                            // listScroll is in 1/256 of a row, so row i sits (i * 256 -
                            // listScroll) * lh / 256 pixels from the centre line. The copies at p
                            // = -1 and p = 1 are shifted by a whole list (tn rows), so the top and
                            // bottom stay filled at any scroll value.
                            int y07 = (h - lh >> 1) + 1 + tn * lh * p + (((i << 8) - listScroll) * lh >> 8);
                            if ((y07 > (h - listHeight >> 1) - lh) && (y07 < (h - listHeight >> 1) + listHeight)) {
                                g.drawString(getPlayerLabel(data[31 + cur * 73 + i], false), w - n4 >> 1, y07,
                                    Graphics.TOP | Graphics.LEFT);
                                g.drawString(String.valueOf(data[52 + cur * 73 + i]), (w - n4 >> 1) + n4, y07,
                                    Graphics.TOP | Graphics.RIGHT);
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
