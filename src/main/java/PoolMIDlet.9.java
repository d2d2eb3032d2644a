import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class PoolMIDlet extends MIDlet
{
    // ==========================================
    // ARRAYS
    // ==========================================
    // per-player state, 73 entries per player
    public int[] ballData = new int[146];
    public byte[][] ballNumbers = new byte[2][];
    public int[][] ballAngles = new int[2][];
    public int[][] posX = new int[2][];
    public int[][] posY = new int[2][];

    /**
     * Indexed by slot and holding a ball number, used when respotting in variant 3.
     */
    public byte[] ballGroups;
    /**
     * Entry 0 is where the cue ball returns, and entry 5 is where respotted balls start.
     */
    public int[] anchorX;
    public int[] anchorY;

    public int cursorPos;
    public int selectedIndex;
    public int activePlayer2;
    public int aimedBall;
    public int delay;

    public int aiPlan;
    public int lastAction;

    public int brightness;
    public int achievements;
    public int[] stats = new int[26];
    /**
     * Entry 1 counts finished games in the lives variant. Entry 2 counts those won by id 0, and
     * entry 3 all others.
     */
    public int[] counters = new int[6];
    public TextItem dialog;
    public Image backgroundImage;
    public Image badgeTop;
    public Image chipImage;

    // ── GAME LOGIC ───────────────────────────────────

    public final void advanceTurn()
    {
        // Settles the shot just played for the variant in offset 0, picks who shoots next, builds
        // the dialog, then resets the per-shot fields. Those resets must stay after the switch
        // because every branch reads them first.
        boolean switched = false;
        boolean clearShotFlag = true;
        // Captured before any branch rewrites offset 31. Every handover writes it into 32, and the
        // check after the switch compares offset 31 against it to tell a kept turn from a
        // handover.
        int previousPlayer = ballData[activePlayer2*73+31+0]; // who was shooting

        aimedBall = -100;
        // Offset 4 is a state code. 1 is the default, and branches overwrite it with 2, 7, 11, 12
        // or 13.
        ballData[activePlayer2*73+4] = 1;
        ballData[activePlayer2*73+11] = 0;
        ballData[activePlayer2*73+12] = 0;
        ballData[activePlayer2*73+2] &= ~0x10;

        // Id 0 potting three or more, or exactly two without the cue ball, sets achievement bit 2.
        if (ballData[activePlayer2*73+31+0] == 0 && (
            ballData[activePlayer2*73+15] > 2 ||
            (ballData[activePlayer2*73+15] == 2 && (ballData[activePlayer2*73+14] & 1) == 0)))
        {
            achievements |= 2;
        }

        switch (ballData[activePlayer2*73+0])
        {
            case 0:
            {
                boolean setReply = false;
                if ((ballData[activePlayer2*73+14] & 8) != 0)
                {
                    dialog = new TextItem(this);
                    // Legal only if the cue ball (bit 0) stayed up, bit 0x800 of the target mask
                    // was set, and either offset 16 was 3 or 0x40 is set.
                    boolean legal = ((ballData[activePlayer2*73+14] & 1) == 0) && ((ballData[activePlayer2*73+6] & 0x800) != 0) && ((ballData[activePlayer2*73+16] == 3) || ((ballData[activePlayer2*73+2] & 0x40) != 0));

                    // A shot that would count as legal is rejected when 0x400000 is set and the
                    // low two bytes of offset 27 differ. For example, 0x0302 is rejected and
                    // 0x0303 passes. The reset value -1 has equal bytes.
                    if (
                        ((ballData[activePlayer2*73+2] & 0x400000) != 0) &&
                        legal &&
                        ((ballData[activePlayer2*73+27] & 0xff) != ((ballData[activePlayer2*73+27] >> 8) & 0xff))
                    ){
                        legal = false;
                    }

                    if (!legal)
                    {
                        // Just turn switching as usual
                        ballData[activePlayer2*73+31+0] = ballData[activePlayer2*73+31+1];
                        ballData[activePlayer2*73+31+1] = previousPlayer;
                        dialog.setText(276, 0);
                        dialog.selected = 6;
                        // selected 6 is also what lets activePlayer2 1 keep its potted mask at the
                        // end.
                        ballData[activePlayer2*73+2] &= ~0x4000;
                    }
                    else
                    {
                        dialog.setText(269 + AdvanceRandom(4), 0);
                        dialog.selected = 6;
                    }
                }
                else if ((ballData[activePlayer2*73+14] & 1) != 0)
                {
                    // cue ball potted: put it back
                    setUnit(0, 0, anchorX[0], anchorY[0]);
                    ballData[activePlayer2*73+4] = 2;
                    switched = true;

                    // show dialog
                    dialog = new TextItem(this);
                    // Half the time the shooter is named if its id is 1..17. Otherwise, half the
                    // time the other id is named, passed only 2 times in 3 and else 0. The
                    // remaining case uses generic text. The first AdvanceRandom(2) is drawn even
                    // when the id doesn't qualify.
                    if (AdvanceRandom(2) == 0 && ballData[activePlayer2*73+31+0] != 0 && ballData[activePlayer2*73+31+0] <= 17)
                    {
                        dialog.setText(317 + AdvanceRandom(3), ballData[activePlayer2*73+31+0]);
                    }
                    else if (AdvanceRandom(2) == 0 && ballData[activePlayer2*73+31+1] != 0 && ballData[activePlayer2*73+31+1] <= 17)
                    {
                        dialog.setText(305 + AdvanceRandom(3), (AdvanceRandom(3) != 2 && ballData[activePlayer2*73+31+1] <= 17)?ballData[activePlayer2*73+31+1]:0);
                    }
                    else
                    {
                        dialog.setText(253 + AdvanceRandom(3), 0);
                    }
                    setReply = true;
                } else
                if (
                    (ballData[activePlayer2*73+5] != -1) &&
                    (ballData[activePlayer2*73+16] == ((ballData[activePlayer2*73+31+0] == 0)?(3-ballData[activePlayer2*73+5]):ballData[activePlayer2*73+5])) &&
                    ((ballData[activePlayer2*73+2] & 0x40) == 0)
                ) {
                    switched = true;

                    // show dialog
                    dialog = new TextItem(this);
                    if (AdvanceRandom(2) == 0 && ballData[activePlayer2*73+31+0] != 0 && ballData[activePlayer2*73+31+0] <= 17)
                    {
                        dialog.setText(323 + AdvanceRandom(2), ballData[activePlayer2*73+31+0]);
                    }
                    else if (AdvanceRandom(2) == 0 && ballData[activePlayer2*73+31+1] != 0 && ballData[activePlayer2*73+31+1] <= 17)
                    {
                        dialog.setText(311 + AdvanceRandom(3), (AdvanceRandom(3) != 2 && ballData[activePlayer2*73+31+1] <= 17)?ballData[activePlayer2*73+31+1]:0);
                    }
                    else
                    {
                        dialog.setText(260 + AdvanceRandom(3), 0);
                    }

                    // selected 3 suppresses the auto-aim below.
                    dialog.selected = (ballData[activePlayer2*73+2] & 0x80000) != 0 ? 3 : -1;
                } else
                if (
                    (ballData[activePlayer2*73+16] == 3) &&
                    ((ballData[activePlayer2*73+6] & 0x0800) == 0) &&
                    ((ballData[activePlayer2*73+2] & 0x40) == 0)
                )
                {
                    switched = true;

                    // show dialog
                    dialog = new TextItem(this);
                    dialog.setText(266 + AdvanceRandom(3), 0);

                    dialog.selected = (ballData[activePlayer2*73+2] & 0x80000) != 0 ? 3 : -1;
                }
                else if (ballData[activePlayer2*73+16] == -1)
                {
                    switched = true;

                    // show dialog
                    dialog = new TextItem(this);
                    if (AdvanceRandom(2) == 0 && ballData[activePlayer2*73+31+0] != 0 && ballData[activePlayer2*73+31+0] <= 17)
                    {
                        dialog.setText(320 + AdvanceRandom(3), ballData[activePlayer2*73+31+0]);
                    }
                    else if (AdvanceRandom(2) == 0 && ballData[activePlayer2*73+31+1] != 0 && ballData[activePlayer2*73+31+1] <= 17)
                    {
                        dialog.setText(308 + AdvanceRandom(3), (AdvanceRandom(3) != 2 && ballData[activePlayer2*73+31+1] <= 17)?ballData[activePlayer2*73+31+1]:0);
                    }
                    else
                    {
                        dialog.setText(256 + AdvanceRandom(4), 0);
                    }

                    dialog.selected = (ballData[activePlayer2*73+2] & 0x80000) != 0 ? 3 : -1;
                }
                else if (ballData[activePlayer2*73+14] == 0)
                {
                    // nothing potted
                    if (((ballData[activePlayer2*73+2] & 0x20) != 0) && ((
                        ((ballData[activePlayer2*73+2] & 0x100000) != 0) && ((ballData[activePlayer2*73+6] & 0x0800) == 0)
                    ) || (
                        ((ballData[activePlayer2*73+6] & 0x0800) != 0) && ((ballData[activePlayer2*73+2] & 0x200000) != 0)
                    )))
                    {
                        ballData[activePlayer2*73+29] = 0;

                        dialog = new TextItem(this);
                        dialog.setText(302, 0);
                    } else {
                        // Just turn switching as usual
                        ballData[activePlayer2*73+31+0] = ballData[activePlayer2*73+31+1];
                        ballData[activePlayer2*73+31+1] = previousPlayer;

                        // show dialog
                        dialog = new TextItem(this);
                        dialog.setText(replacePlaceholder(getString(232), getPlayerLabel(ballData[activePlayer2*73+31+0], false)), 0); // your shot
                    }

                    ballData[activePlayer2*73+2] &= ~0x20;
                } else
                if (ballData[activePlayer2*73+14] == 6)
                {
                    if (ballData[activePlayer2*73+5] != -1)
                    {
                        dialog = new TextItem(this);
                        dialog.setText(273 + AdvanceRandom(3), 0);
                    }
                    else
                    {
                        // show dialog
                        dialog = new TextItem(this);
                        dialog.setText(283, 0);

                        ballData[activePlayer2*73+4] = 7;
                        aiPlan = 0;
                        ballData[activePlayer2*73+23] = 0;
                        limitSpin();
                    }
                } else
                if ((ballData[activePlayer2*73+2] & 0x40) == 0 || ballData[activePlayer2*73+5] == -1)
                {
                    // Reached with bits 0 and 3 clear and the mask neither 0 nor 6. Exactly 2
                    // (only value 1 potted) gives group 1, and anything else gives group 2.
                    int group = (ballData[activePlayer2*73+14] == 2)?1:2;
                    if (ballData[activePlayer2*73+5] == -1)
                    {
                        // groups not yet assigned: assign them now
                        ballData[activePlayer2*73+5] = (ballData[activePlayer2*73+31+0] == 0)?group:(3-group);

                        // show dialog
                        dialog = new TextItem(this);
                        dialog.setText(new StringBuffer().append(getPlayerLabel(ballData[activePlayer2*73+31+0], false)).append(" - ")
                                .append(replacePlaceholder(getString(289),
                                getString(((ballData[activePlayer2*73+31+0] == 0 && ballData[activePlayer2*73+5] == 1) || (ballData[activePlayer2*73+31+0] != 0 && ballData[activePlayer2*73+5] == 2))?70:71))).toString(), 0);
                    } else
                    if (
                        ((ballData[activePlayer2*73+2] & 0x40) == 0) &&
                        (group != ((ballData[activePlayer2*73+31+0] == 0)?ballData[activePlayer2*73+5]:(3-ballData[activePlayer2*73+5])))
                    ) {
                        switched = true;

                        // show dialog
                        dialog = new TextItem(this);
                        if (AdvanceRandom(2) == 0 && ballData[activePlayer2*73+31+0] != 0 && ballData[activePlayer2*73+31+0] <= 17)
                        {
                            dialog.setText(325 + AdvanceRandom(2), ballData[activePlayer2*73+31+0]);
                        }
                        else if (AdvanceRandom(2) == 0 && ballData[activePlayer2*73+31+1] != 0 && ballData[activePlayer2*73+31+1] <= 17)
                        {
                            dialog.setText(314 + AdvanceRandom(3), (AdvanceRandom(3) != 2 && ballData[activePlayer2*73+31+1] <= 17)?ballData[activePlayer2*73+31+1]:0);
                        }
                        else
                        {
                            dialog.setText(263 + AdvanceRandom(3), 0);
                        }

                        dialog.selected = (ballData[activePlayer2*73+2] & 0x80000) != 0 ? 3 : -1;
                    }
                }

                // Fires only when dialog is still null, the turn was kept, and offset 15 is above
                // 1.
                if (dialog == null && !switched && ballData[activePlayer2*73+15] > 1)
                {
                    // show dialog
                    dialog = new TextItem(this);

                    if (
                        (AdvanceRandom(2) == 0) &&
                        (ballData[activePlayer2*73+31+0] != 0 && ballData[activePlayer2*73+31+0] <= 17) &&
                        (ballData[activePlayer2*73+31+1] != 0 && ballData[activePlayer2*73+31+1] <= 17)
                    ) {
                        dialog.setText(327 + AdvanceRandom(3), ballData[activePlayer2*73+31+1]);
                    } else {
                        dialog.setText(269 + AdvanceRandom(4), 0);
                    }
                }

                if (switched)
                {
                    // After a handover, 0x20 and 0x40 are set for the incoming shooter. A shot
                    // that keeps the turn clears 0x40 again below.
                    ballData[activePlayer2*73+2] |= 0x60;

                    // Just turn switching as usual
                    ballData[activePlayer2*73+31+0] = ballData[activePlayer2*73+31+1];
                    ballData[activePlayer2*73+31+1] = previousPlayer;
                }
                else
                {
                    ballData[activePlayer2*73+2] &= ~0x40;
                }

                // The target mask is rebuilt only when bit 3 wasn't potted and 0x80 is clear.
                // Otherwise it keeps its old value.
                if ((ballData[activePlayer2*73+14] & 8) == 0)
                {
                    if ((ballData[activePlayer2*73+2] & 0x80) == 0)
                    {
                        // work out which balls may be targeted next
                        ballData[activePlayer2*73+6] = 2056;
                        if ((ballData[activePlayer2*73+2] & 0x40) != 0)
                        {
                            // 2062 is 0x80E: while 0x40 is set, bits 1 and 2 are targetable as
                            // well.
                            ballData[activePlayer2*73+6] = 2062;
                        }
                        if (ballData[activePlayer2*73+5] == -1)
                        {
                            boolean hasGroup1 = false;
                            boolean hasGroup2 = false;
                            for (int i=0;i<ballNumbers[activePlayer2].length;i++)
                            {
                                if (ballNumbers[activePlayer2][i] == 1) hasGroup1 = true;
                                if (ballNumbers[activePlayer2][i] == 2) hasGroup2 = true;
                            }
                            // With groups unassigned and both group values still on the table,
                            // only bits 1 and 2 are targetable. This replaces 2056 or 2062 even
                            // when 0x40 is set.
                            if (hasGroup1 && hasGroup2)
                            {
                                ballData[activePlayer2*73+6] = 6;
                            }
                        }
                        else
                        {
                            int group = ((ballData[activePlayer2*73+31+0] == 0)?ballData[activePlayer2*73+5]:(3-ballData[activePlayer2*73+5]));
                            for (int i=0;i<ballNumbers[activePlayer2].length;i++)
                            {
                                if (ballNumbers[activePlayer2][i] == group)
                                {
                                    if ((ballData[activePlayer2*73+2] & 0x40) != 0)
                                    {
                                        // With 0x40, bits 1..3 plus the group bit shifted by 8.
                                        // Group 2 gives 0xE|0x400 = 0x40E.
                                        ballData[activePlayer2*73+6] = 0xe | (1 << (group + 8));
                                    }
                                    else
                                    {
                                        ballData[activePlayer2*73+6] = (1<<group);
                                    }
                                }
                            }
                        }
                    }

                    // Reads the target mask just rebuilt above, so it must stay after that step.
                    if (setReply)
                    {
                        dialog.selected = (((ballData[activePlayer2*73+2] & 0x100000) != 0) && (((ballData[activePlayer2*73+6] & 0x800) == 0) || ((ballData[activePlayer2*73+2] & 0x200000) != 0)))?4:-1;
                    }
                }
            }
            break;

            case 1:
            case 2:
            {
                boolean respot = false;
                int markerBall = (ballData[activePlayer2*73+0] == 1)?9:6;

                // Clean only if the cue ball stayed up, offset 16 matched the lowest number in
                // offset 7 (or 0x800 is set), and something was potted, or 0x800, 0x1000 is set,
                // or 0x20000 is clear.
                boolean foul = !(
                        ((ballData[activePlayer2*73+14] & 1) == 0) &&
                        (
                            ((ballData[activePlayer2*73+2] & 0x800) != 0) ||
                            (ballData[activePlayer2*73+16] == ballData[activePlayer2*73+7])
                        ) &&
                        (
                            ((ballData[activePlayer2*73+2] & 0x800) != 0) ||
                            ((ballData[activePlayer2*73+2] & 0x1000) != 0) ||
                            (ballData[activePlayer2*73+14] != 0) ||
                            ((ballData[activePlayer2*73+2] & 0x20000) == 0)
                        )
                );

                if (foul)
                {
                    // count consecutive fouls
                    ballData[activePlayer2*73+25+((ballData[activePlayer2*73+31+0] == 0)?0:1)]++;
                }
                else
                {
                    ballData[activePlayer2*73+25+((ballData[activePlayer2*73+31+0] == 0)?0:1)] = 0;
                }

                // The third foul in a row, with 0x10000 set, ends in dialog 288. The second foul
                // in a row shows warning 287 below.
                if (
                    (ballData[activePlayer2*73+25+((ballData[activePlayer2*73+31+0] == 0)?0:1)] > 2) &&
                    ((ballData[activePlayer2*73+2] & 0x10000) != 0)
                ) {
                    dialog = new TextItem(this);
                    dialog.setText(288, 0);
                    dialog.selected = 6;
                } else
                if (foul)
                {
                    // markerBall is bit 9 for variant 1 and bit 6 for variant 2 of the potted
                    // mask. Potting it on a foul, or while 0x800 is set, brings it back.
                    if ((ballData[activePlayer2*73+14] & (1<<markerBall)) != 0) { respot = true; }

                    ballData[activePlayer2*73+4] = 11;

                    if (
                        (ballData[activePlayer2*73+25+((ballData[activePlayer2*73+31+0] == 0)?0:1)] == 2) &&
                        ((ballData[activePlayer2*73+2] & 0x10000) != 0)
                    ) {
                        dialog = new TextItem(this);
                        dialog.setText(287, 0);
                    }
                    else if ((ballData[activePlayer2*73+14] & 1) != 0)
                    {
                        dialog = new TextItem(this);
                        if (AdvanceRandom(2) == 0 && ballData[activePlayer2*73+31+0] != 0 && ballData[activePlayer2*73+31+0] <= 17)
                        {
                            dialog.setText(317 + AdvanceRandom(3), ballData[activePlayer2*73+31+0]);
                        }
                        else if (AdvanceRandom(2) == 0 && ballData[activePlayer2*73+31+1] != 0 && ballData[activePlayer2*73+31+1] <= 17)
                        {
                            dialog.setText(305 + AdvanceRandom(3), (AdvanceRandom(3) != 2 && ballData[activePlayer2*73+31+1] <= 17)?ballData[activePlayer2*73+31+1]:0);
                        }
                        else
                        {
                            dialog.setText(253 + AdvanceRandom(3), 0);
                        }
                    }
                    else if (ballData[activePlayer2*73+16] == -1)
                    {
                        dialog = new TextItem(this);
                        if (AdvanceRandom(2) == 0 && ballData[activePlayer2*73+31+0] != 0 && ballData[activePlayer2*73+31+0] <= 17)
                        {
                            dialog.setText(320 + AdvanceRandom(3), ballData[activePlayer2*73+31+0]);
                        }
                        else if (AdvanceRandom(2) == 0 && ballData[activePlayer2*73+31+1] != 0 && ballData[activePlayer2*73+31+1] <= 17)
                        {
                            dialog.setText(308 + AdvanceRandom(3), (AdvanceRandom(3) != 2 && ballData[activePlayer2*73+31+1] <= 17)?ballData[activePlayer2*73+31+1]:0);
                        }
                        else
                        {
                            dialog.setText(256 + AdvanceRandom(4), 0);
                        }
                    }
                    else if (ballData[activePlayer2*73+16] != ballData[activePlayer2*73+7])
                    {
                        dialog = new TextItem(this);
                        if (AdvanceRandom(2) == 0 && ballData[activePlayer2*73+31+0] != 0 && ballData[activePlayer2*73+31+0] <= 17)
                        {
                            dialog.setText(323 + AdvanceRandom(2), ballData[activePlayer2*73+31+0]);
                        }
                        else if (AdvanceRandom(2) == 0 && ballData[activePlayer2*73+31+1] != 0 && ballData[activePlayer2*73+31+1] <= 17)
                        {
                            dialog.setText(311 + AdvanceRandom(3), (AdvanceRandom(3) != 2 && ballData[activePlayer2*73+31+1] <= 17)?ballData[activePlayer2*73+31+1]:0);
                        }
                        else
                        {
                            dialog.setText(260 + AdvanceRandom(3), 0);
                        }
                    } else
                    {
                        dialog = new TextItem(this);
                        dialog.setText(284 + AdvanceRandom(3), 0);
                    }

                    if ((ballData[activePlayer2*73+14] & 1) != 0)
                    {
                        // cue ball potted: put it back
                        setUnit(0, 0, anchorX[0], anchorY[0]);
                        ballData[activePlayer2*73+2] &= ~0x800;
                    }
                } else
                if ((ballData[activePlayer2*73+2] & 0x800) != 0)
                {
                    if ((ballData[activePlayer2*73+14] & (1<<markerBall)) != 0) { respot = true; }

                    // Just turn switching as usual
                    ballData[activePlayer2*73+31+0] = ballData[activePlayer2*73+31+1];
                    ballData[activePlayer2*73+31+1] = previousPlayer;

                    ballData[activePlayer2*73+4] = 12;
                    aiPlan = 0;
                    ballData[activePlayer2*73+23] = 0;
                    limitSpin();
                    ballData[activePlayer2*73+2] &= ~0x800;
                } else
                if ((ballData[activePlayer2*73+14] & (1<<markerBall)) != 0)
                {
                    dialog = new TextItem(this);
                    dialog.setText(269 + AdvanceRandom(4), 0);
                    dialog.selected = 6;
                } else if (ballData[activePlayer2*73+14] != 0)
                {
                    if (ballData[activePlayer2*73+15] > 1)
                    {
                        dialog = new TextItem(this);
                        if (
                            (AdvanceRandom(2) == 0) &&
                            (ballData[activePlayer2*73+31+0] != 0 && ballData[activePlayer2*73+31+0] <= 17) &&
                            (ballData[activePlayer2*73+31+1] != 0 && ballData[activePlayer2*73+31+1] <= 17)
                        ) {
                            dialog.setText(327 + AdvanceRandom(3), ballData[activePlayer2*73+31+1]);
                        } else {
                            dialog.setText(269 + AdvanceRandom(4), 0);
                        }
                    }
                }
                else
                {
                    // Just turn switching as usual
                    ballData[activePlayer2*73+31+0] = ballData[activePlayer2*73+31+1];
                    ballData[activePlayer2*73+31+1] = previousPlayer;
                    dialog = new TextItem(this);
                    dialog.setText(replacePlaceholder(getString(232), getPlayerLabel(ballData[activePlayer2*73+31+0], false)), 0); // your shot
                }

                if (respot)
                {
                    // ball was potted, so respot it
                    setUnit(5, markerBall, anchorX[5], anchorY[5]);
                    // Starts at anchor 5 and moves up 1024 (4 after the >>8) per step until no
                    // other ball with a non-negative number lies within a squared distance of
                    // 2384. Example: dx 40, dy 25 gives 2225, which still overlaps.
                    while (true)
                    {
                        boolean overlap = false;
                        // check if any of the balls are sitting on it
                        for (int i=0;i<ballNumbers[activePlayer2].length;i++)
                        {
                            if (i != 5 && ballNumbers[activePlayer2][i] >= 0)
                            {
                                int dx = (posX[activePlayer2][5] - posX[activePlayer2][i]) >> 8;
                                int dy = (posY[activePlayer2][5] - posY[activePlayer2][i]) >> 8;
                                if (dx*dx + dy*dy < 2384) overlap = true;
                            }
                        }

                        if (overlap) posY[activePlayer2][5] -= 1024;

                        if (!overlap)
                        {
                            setUnit(5, markerBall, posX[activePlayer2][5], posY[activePlayer2][5]);
                            ballData[activePlayer2*73+2] &= ~0x800;
                            break;
                        }
                    }
                }

                // With 0x400 set and a clean shot that left the marker ball on the table, any
                // dialog built above is dropped and state 13 follows.
                if (((ballData[activePlayer2*73+2] & 0x400) != 0) && !foul && ((ballData[activePlayer2*73+14] & (1<<markerBall)) == 0))
                {
                    dialog = null;

                    ballData[activePlayer2*73+4] = 13;
                    aiPlan = 0;
                    ballData[activePlayer2*73+23] = 0;
                    limitSpin();
                }
                else if (foul)
                {
                    // Just turn switching as usual
                    ballData[activePlayer2*73+31+0] = ballData[activePlayer2*73+31+1];
                    ballData[activePlayer2*73+31+1] = previousPlayer;
                }

                ballData[activePlayer2*73+2] &= ~0x1000;
                ballData[activePlayer2*73+7] = 0;

                // calculate the next lowest number
                for (int x=0;x<ballNumbers[activePlayer2].length;x++)
                {
                    if ((ballNumbers[activePlayer2][x] > 0) && ((ballNumbers[activePlayer2][x] < ballData[activePlayer2*73+7]) || (ballData[activePlayer2*73+7] == 0))) ballData[activePlayer2*73+7] = ballNumbers[activePlayer2][x];
                }

                ballData[activePlayer2*73+6] = (1<<ballData[activePlayer2*73+7]);
            }
            break;

            case 3:
            {
                // A foul is a potted cue ball or offset 16 left at -1.
                boolean foul = !(((ballData[activePlayer2*73+14] & 1) == 0) && (ballData[activePlayer2*73+16] != -1));
                if (foul)
                {
                    if ((ballData[activePlayer2*73+14] & 1) != 0)
                    {
                        // cue ball potted: put it back and respot the potted balls
                        setUnit(0, 0, anchorX[0], anchorY[0]);
                        ballData[activePlayer2*73+4] = 2;

                        // Each potted ball 1..15 is found through ballGroups, which must be at
                        // least as long as ballNumbers, and is respotted from anchor 5 with the
                        // same upward search.
                        for (int ball=1;ball<=15;ball++)
                        {
                            if ((ballData[activePlayer2*73+14] & (1<<ball)) != 0)
                            {
                                for (int slot=0;slot<ballNumbers[activePlayer2].length;slot++)
                                {
                                    if (ballGroups[slot] == ball)
                                    {
                                        setUnit(slot, ball, anchorX[5], anchorY[5]);

                                        while (true)
                                        {
                                            boolean overlap = false;
                                            // check if any of the balls are sitting on it
                                            for (int other=0;other<ballNumbers[activePlayer2].length;other++)
                                            {
                                                if (other != slot && ballNumbers[activePlayer2][other] >= 0)
                                                {
                                                    int dx = (posX[activePlayer2][slot] - posX[activePlayer2][other]) >> 8;
                                                    int dy = (posY[activePlayer2][slot] - posY[activePlayer2][other]) >> 8;
                                                    if (dx*dx + dy*dy < 2384) overlap = true;
                                                }
                                            }

                                            if (overlap) posY[activePlayer2][slot] -= 1024;

                                            if (!overlap)
                                            {
                                                setUnit(slot, ball, posX[activePlayer2][slot], posY[activePlayer2][slot]);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // show dialog
                        dialog = new TextItem(this);
                        if (AdvanceRandom(2) == 0 && ballData[activePlayer2*73+31+0] != 0 && ballData[activePlayer2*73+31+0] <= 17)
                        {
                            dialog.setText(317 + AdvanceRandom(3), ballData[activePlayer2*73+31+0]);
                        }
                        else if (AdvanceRandom(2) == 0 && ballData[activePlayer2*73+31+1] != 0 && ballData[activePlayer2*73+31+1] <= 17)
                        {
                            dialog.setText(305 + AdvanceRandom(3), (AdvanceRandom(3) != 2 && ballData[activePlayer2*73+31+1] <= 17)?ballData[activePlayer2*73+31+1]:0);
                        }
                        else
                        {
                            dialog.setText(253 + AdvanceRandom(3), 0);
                        }
                    }
                    else
                    {
                        // show dialog
                        dialog = new TextItem(this);
                        if (AdvanceRandom(2) == 0 && ballData[activePlayer2*73+31+0] != 0 && ballData[activePlayer2*73+31+0] <= 17)
                        {
                            dialog.setText(320 + AdvanceRandom(3), ballData[activePlayer2*73+31+0]);
                        }
                        else if (AdvanceRandom(2) == 0 && ballData[activePlayer2*73+31+1] != 0 && ballData[activePlayer2*73+31+1] <= 17)
                        {
                            dialog.setText(308 + AdvanceRandom(3), (AdvanceRandom(3) != 2 && ballData[activePlayer2*73+31+1] <= 17)?ballData[activePlayer2*73+31+1]:0);
                        }
                        else
                        {
                            dialog.setText(256 + AdvanceRandom(4), 0);
                        }
                        dialog.selected = (ballData[activePlayer2*73+2] & 0x80000) != 0 ? 3 : -1;
                    }
                } else if (ballData[activePlayer2*73+14] != 0)
                {
                    // add the numbers of the potted balls to the score
                    for (int ball=1;ball<=15;ball++)
                    {
                        // Adds the face numbers: potting 3 and 7 (mask 0x88) adds 10. Reaching 60
                        // selects 6.
                        if ((ballData[activePlayer2*73+14] & (1<<ball)) != 0) ballData[activePlayer2*73+25+((ballData[activePlayer2*73+31+0] == 0)?0:1)] += ball;
                    }
                    if (ballData[activePlayer2*73+25+((ballData[activePlayer2*73+31+0] == 0)?0:1)] >= 60)
                    {
                        dialog = new TextItem(this);
                        dialog.setText(269 + AdvanceRandom(4), 0);
                        dialog.selected = 6;
                    }
                    else if (ballData[activePlayer2*73+15] > 1)
                    {
                        dialog = new TextItem(this);
                        if (
                            (AdvanceRandom(2) == 0) &&
                            (ballData[activePlayer2*73+31+0] != 0 && ballData[activePlayer2*73+31+0] <= 17) &&
                            (ballData[activePlayer2*73+31+1] != 0 && ballData[activePlayer2*73+31+1] <= 17)
                        ) {
                            dialog.setText(327 + AdvanceRandom(3), ballData[activePlayer2*73+31+1]);
                        } else {
                            dialog.setText(269 + AdvanceRandom(4), 0);
                        }
                    }
                } else
                {
                    // Just turn switching as usual
                    ballData[activePlayer2*73+31+0] = ballData[activePlayer2*73+31+1];
                    ballData[activePlayer2*73+31+1] = previousPlayer;
                    dialog = new TextItem(this);
                    dialog.setText(replacePlaceholder(getString(232), getPlayerLabel(ballData[activePlayer2*73+31+0], false)), 0); // your shot
                }

                if (foul)
                {
                    // Just turn switching as usual
                    ballData[activePlayer2*73+31+0] = ballData[activePlayer2*73+31+1];
                    ballData[activePlayer2*73+31+1] = previousPlayer;
                }

                ballData[activePlayer2*73+7] = 0;
                // -1 sets every bit, so any ball can be targeted next shot.
                ballData[activePlayer2*73+6] = -1;
            }
            break;

            case 4:
            {
                // In this variant potting nothing is also a foul.
                boolean foul = !(((ballData[activePlayer2*73+14] & 1) == 0) && (ballData[activePlayer2*73+16] != -1) && (ballData[activePlayer2*73+14] != 0));
                boolean rotate = true;
                int livesBefore = ballData[activePlayer2*73+52+0];

                // they used up a life
                ballData[activePlayer2*73+52+0]--;

                if ((ballData[activePlayer2*73+14] & 1) != 0)
                {
                    // cue ball potted: put it back
                    setUnit(0, 0, anchorX[0], anchorY[0]);
                    ballData[activePlayer2*73+4] = 2;

                    dialog = new TextItem(this);
                    dialog.setText(253 + AdvanceRandom(3), 0);
                } else if (ballData[activePlayer2*73+16] == -1)
                {
                    dialog = new TextItem(this);
                    dialog.setText(256 + AdvanceRandom(4), 0);
                } else if (!foul)
                {
                    ballData[activePlayer2*73+52+0] += ((ballData[activePlayer2*73+2] & 0x1000000) != 0)?ballData[activePlayer2*73+15]:1;
                    if (ballData[activePlayer2*73+15] > 1)
                    {
                        dialog = new TextItem(this);
                        if (
                            (AdvanceRandom(2) == 0) &&
                            (ballData[activePlayer2*73+31+0] != 0 && ballData[activePlayer2*73+31+0] <= 17) &&
                            (ballData[activePlayer2*73+31+1] != 0 && ballData[activePlayer2*73+31+1] <= 17)
                        ) {
                            dialog.setText(327 + AdvanceRandom(3), ballData[activePlayer2*73+31+0]);
                        } else {
                            dialog.setText(269 + AdvanceRandom(4), 0);
                        }
                    }
                } else if (((ballData[activePlayer2*73+2] & 0x400) != 0) && ((ballData[activePlayer2*73+2] & 0x800000) != 0))
                {
                    ballData[activePlayer2*73+52+0]++;
                    rotate = false;
                }

                if (ballData[activePlayer2*73+52+0] == 0)
                {
                    triggerEvent(8);
                }
                else if (livesBefore > ballData[activePlayer2*73+52+0])
                {
                    triggerEvent(7);
                }
                else if (livesBefore < ballData[activePlayer2*73+52+0])
                {
                    triggerEvent(10);
                }

                // count the players still in the game
                int humanPlayers = 0;
                int activePlayers = 0;
                int lastActive = -1;
                for (int slot=0;slot<21;slot++)
                {
                    // A position counts while it has lives and an id. Id 0 or above 17 counts as
                    // human.
                    if (ballData[activePlayer2*73+52+slot] != 0 && ballData[activePlayer2*73+31+slot] != -1)
                    {
                        lastActive = slot;
                        activePlayers++;
                        if (ballData[activePlayer2*73+31+slot] == 0 || ballData[activePlayer2*73+31+slot] > 17)
                        {
                            humanPlayers++;
                        }
                    }
                }

                boolean restart = false;
                if (activePlayers == 1)
                {
                    // only one player left: game over
                    dialog = new TextItem(this);
                    dialog.setText(replacePlaceholder(getString(277 + AdvanceRandom(2)), getPlayerLabel(ballData[activePlayer2*73+31+lastActive], true)), 0);
                    dialog.selected = 5;
                    counters[1]++;
                    if (ballData[activePlayer2*73+31+lastActive] == 0)
                    {
                        counters[2]++;
                    }
                    else
                    {
                        counters[3]++;
                    }
                }
                else if (humanPlayers != 0)
                {
                    // table cleared: start a new rack
                    restart = true;
                    for (int i=0;i<ballNumbers[activePlayer2].length;i++)
                    {
                        if (ballNumbers[activePlayer2][i] > 0) restart = false;
                    }
                }
                else
                {
                    dialog = new TextItem(this);
                    dialog.setText(304, 0);
                    dialog.selected = 5;
                    counters[1]++;
                    counters[3]++;
                }

                if (rotate)
                {
                    // move to the next player still holding lives
                    for (; rotate; rotate = (ballData[activePlayer2*73+52+0] == 0))
                    {
                        int firstPlayer = ballData[activePlayer2*73+31+0];
                        int firstLives = ballData[activePlayer2*73+52+0];

                        int i;
                        // The list ends at the first -1, or after 21 entries. Lives move together
                        // with their ids so the two ranges stay aligned.
                        for (i=0;i<20 && ballData[activePlayer2*73+31+i+1] != -1;i++)
                        {
                            ballData[activePlayer2*73+31+i] = ballData[activePlayer2*73+31+i+1];
                            ballData[activePlayer2*73+52+i] = ballData[activePlayer2*73+52+i+1];
                        }
                        ballData[activePlayer2*73+31+i] = firstPlayer;
                        ballData[activePlayer2*73+52+i] = firstLives;
                    }

                    ballData[activePlayer2*73+2] |= 0x2000;
                    lastAction = 0;
                    selectedIndex = 0;
                    cursorPos = 0;
                }

                if (restart)
                {
                    initUnit();
                    prepareTransforms();
                    ballData[activePlayer2*73+4] = 2;
                    ballData[activePlayer2*73+2] |= 8;

                    dialog = new TextItem(this);
                    dialog.setText(replacePlaceholder(getString(249), getPlayerLabel(ballData[activePlayer2*73+31+0], true)), 0);

                    saveRecord();
                    clearShotFlag = false;
                    // This break leaves the switch early, so offsets 7 and 6 are not reset below
                    // for a new rack.
                    break;
                }

                ballData[activePlayer2*73+7] = 0;
                ballData[activePlayer2*73+6] = -1;
            }
            break;

            default:
            break;
        }

        if (ballData[activePlayer2*73+31+0] == previousPlayer)
        {
            // same player shoots again
            if ((++ballData[activePlayer2*73+29] >= 5) && (ballData[activePlayer2*73+31+0] == 0))
            {
                achievements |= 4;
            }
        }
        else ballData[activePlayer2*73+29] = 0;

        // Auto-aim is skipped in states 2 and 11 and when the dialog's selected is 3.
        if (
            (ballData[activePlayer2*73+4] != 2) &&
            ((dialog == null) || (dialog.selected != 3)) &&
            (ballData[activePlayer2*73+4] != 11)
        ) {
            // aim at the nearest ball that may be targeted
            int nearest = -1;
            int nearestDist = 0;
            for (int i=0;i<ballNumbers[activePlayer2].length;i++)
            {
                if (
                    (ballNumbers[activePlayer2][i] > 0) &&
                    (i != 0) &&
                    ((ballData[activePlayer2*73+6] & (1<<ballNumbers[activePlayer2][i])) != 0)
                ) {
                    // Slot 0 is the cue ball. Offset 10 takes the angle of the nearest qualifying
                    // ball and keeps its old value if none qualifies.
                    int dx = (posX[activePlayer2][i] - posX[activePlayer2][0]) >> 8;
                    int dy = (posY[activePlayer2][i] - posY[activePlayer2][0]) >> 8;
                    int dist = dx*dx + dy*dy;
                    if ((nearest == -1) || (dist < nearestDist))
                    {
                        nearestDist = dist;
                        nearest = i;
                        ballData[activePlayer2*73+10] = fixedAtan2(dx, dy);
                    }
                }
            }

        } else ballData[activePlayer2*73+10] = 2880;

        // Per-shot fields go back to their start values for the next shot. -1 in 16 is what the
        // foul tests read as nothing recorded.
        ballData[activePlayer2*73+8] = -1;
        ballData[activePlayer2*73+9] = 60;
        ballData[activePlayer2*73+15] = 0;
        ballData[activePlayer2*73+16] = -1;
        ballData[activePlayer2*73+20] = -1;

        ballData[activePlayer2*73+17] = -1;
        ballData[activePlayer2*73+27] = -1;
        ballData[activePlayer2*73+24] = -1;

        // The potted mask survives into the next turn only for activePlayer2 1 with a dialog whose
        // selected is 6. In every other case it is cleared here.
        if (activePlayer2 != 1 || dialog == null || dialog.selected != 6)
        {
            ballData[activePlayer2*73+14] = 0;
        }

        // 0x8000 mirrors 0x400 as it stood at the end of this shot. It must be read before the
        // next statement, which may clear 0x400.
        if ((ballData[activePlayer2*73+2] & 0x400) == 0)
        {
            ballData[activePlayer2*73+2] &= ~0x8000;
        }
        else
        {
            ballData[activePlayer2*73+2] |= 0x8000;
        }

        // Skipped only on the restart path of the lives variant, which leaves 0x400 set.
        if (clearShotFlag) ballData[activePlayer2*73+2] &= ~0x400;

        delay = 450;
    }

}
