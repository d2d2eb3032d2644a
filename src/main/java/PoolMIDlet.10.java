import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class PoolMIDlet extends MIDlet {
	/**
	 * Key flags by index: 2/8 up/down, 4/6 left/right, and 5 confirms, as used below.
	 */
	public boolean[] input = new boolean[17];
	public short screenWidth;
	public int frame;
	public byte state = -1;
	public int framesSinceFlashBegin;
	public boolean aimAngle2;
	public boolean aimAngle1;
	public byte[] cardLevels;
	public short[] cushionSegments;
	public short[] seekOp;
	public int cursorPos;
	public int selectedIndex;
	/**
	 * Ball n uses figure and transform 16+n.
	 */
	public Figure[] myFigure = new Figure[56];
	public AffineTrans[] myFigureTransforms = new AffineTrans[56];
	public int activePlayer2;
	public int menuOption;
	public int flashRange;
	public int aimFactor;
	public int breakEventFlag;
	public int idleTimer;
	public int aiDecision;
	public int headSpin;
	public byte[] byteTable;
	public int[] anchorX;
	public int[] anchorY;
	public TextItem dialog;
	public TextItem ghostBall;
	public TextItem ghostSlot;
	public Image barLevelImg;
	public Image stageSelBGImg;
	public Image panelImg;
	public Image overlayImg;
	public int flags;
	public int scrollOffset;
	public int lightX;
	public int achTrigger;
	public int courseId;
	public int[] gameResult = new int[26];
	public int[] soloStats = new int[6];
	public int[] chanceRemaining = new int[12];
	public int[] localVars3 = new int[2];
	/**
	 * Two records of 73 ints, one per activePlayer2 value.
	 */
	public int[] localVars5 = new int[146];
	public byte[][] player1Player2Hole = new byte[2][];
	public int[][] ballPrevX = new int[2][];
	public int[][] ballPrevY = new int[2][];
	public int[][] ballPrevZ = new int[2][];
	public int[][] ballX = new int[2][];
	public int[][] ballY = new int[2][];
	public int[][] ballZ = new int[2][];
	public int[][] ballVelX = new int[2][];
	public int[][] ballVelY = new int[2][];
	public int[][] ballVelZ = new int[2][];

	// Per-frame game logic: ball animation, dialog flow, AI decisions and shot input.
	public final void updateFrame() {
		// Re-normalize the rotation rows of one ball transform every few frames.
		if((frame & 7) == 0 && ballX[activePlayer2] != null) {
			// Runs only when frame is a multiple of 8, and n advances every 16 frames, so each
			// ball's transform is visited twice in a row. Only balls still on the table (hole
			// value 0 or more) are touched.
			int n = (frame >> 4) % ballX[activePlayer2].length;
			if(player1Player2Hole[activePlayer2][n] >= 0) {
				int[] m = new int[12];
				myFigureTransforms[16 + n].get(m);
				for(int i = 0; i < 3; i++) {
					int d = 0;
					for(int j = 0; j < 3; j++) d += m[i * 4 + j] * m[i * 4 + j];
					// Each rotation row is scaled back to length 4096. For d = 4096² the factor s
					// is 1024 and m*s>>10 leaves the row as it is; a row of length 4000 gets s =
					// 1048 and becomes about 4093.
					int s = 0x400000 / isqrt(d);
					for(int j = 0; j < 3; j++)
						m[i * 4 + j] = (m[i * 4 + j] * s) >> 10;
				}
				myFigureTransforms[16 + n].set(m);
			}
		}
		// localVars5 holds one 73-int record per activePlayer2 value, and slot 4 is the phase.
		// Entry 31+0 names who acts now: 0, or a value from 1 to 17, for which the code drives the
		// controls itself (see 500).
		if(localVars5[activePlayer2 * 73 + 31 + 0] != 0 && localVars5[activePlayer2 * 73 + 31 + 0] <= 17) {
			if(localVars5[activePlayer2 * 73 + 4] == 6 || localVars5[activePlayer2 * 73 + 4] == 9)
				flashRange = 0;
			else
				flashRange = 256;
		} else if(framesSinceFlashBegin < 30 && (localVars5[activePlayer2 * 73 + 4] == 1 || localVars5[activePlayer2 * 73 + 4] == 3 || localVars5[activePlayer2 * 73 + 4] == 4 || localVars5[activePlayer2 * 73 + 4] == 2 || localVars5[activePlayer2 * 73 + 4] == 11))
			flashRange = 256;
		else
			flashRange = 0;
		if(menuOption != flashRange) {
			// Eases menuOption toward flashRange by 24 per frame and snaps on the last step: going
			// from 0 to 256 takes 11 frames (ten steps to 240, then a snap).
			if(flashRange < menuOption - 24) menuOption -= 24;
			else if(flashRange > menuOption + 24) menuOption += 24;
			else menuOption = flashRange;
		}
		// Pocketed balls keep moving and drop into the pocket.
		for(int n = 0; n < player1Player2Hole[activePlayer2].length; n++) {
			// Previous positions are copied for every ball, pocketed or not, before anything
			// moves.
			ballPrevX[activePlayer2][n] = ballX[activePlayer2][n];
			ballPrevY[activePlayer2][n] = ballY[activePlayer2][n];
			ballPrevZ[activePlayer2][n] = ballZ[activePlayer2][n];
			if(player1Player2Hole[activePlayer2][n] < 0) {
				if(ballPrevZ[activePlayer2][n] > -23040) {
					ballX[activePlayer2][n] += ballVelX[activePlayer2][n] << 2;
					ballY[activePlayer2][n] += ballVelY[activePlayer2][n] << 2;
					// The fall follows squares of 2560: from 0 it steps to -2560, -10240 and then
					// -23040 (3² × 2560). At that depth the test above stops any further movement.
					int i = isqrt(-ballZ[activePlayer2][n] / 2560);
					ballZ[activePlayer2][n] = -(i + 1) * (i + 1) * 2560;
				} else if(ballZ[activePlayer2][n] <= -23040) {
					// In state 11, a ball that has finished falling loses its figure.
					if(state == 11) myFigure[16 + n] = null;
				}
			}
		}
		if(dialog != null) {
			// Because of short-circuiting, characterCount only counts while a computer-driven side
			// is on turn. Such a dialog then closes by itself after 120 frames unless its
			// follow-up tag (displayedCharCount) is 5. Key 5 closes any dialog at once.
			if(!input[5] && (localVars5[activePlayer2 * 73 + 31 + 0] == 0 || localVars5[activePlayer2 * 73 + 31 + 0] > 17 || (++dialog.characterCount <= 120 || dialog.displayedCharCount == 5))) {
				if(input[2]) {
					dialog.activeItem -= 2;
					if(dialog.activeItem < 0) dialog.activeItem = 0;
				} else if(input[8]) {
					dialog.activeItem += 2;
					if(dialog.activeItem > 256) dialog.activeItem = 256;
				}
				return;
			}
			// The follow-up tag is read before dialog is cleared. It selects the step below, and
			// each case may open the next dialog.
			int t = dialog.displayedCharCount;
			dialog = null;
			input[5] = false;
			switch(t) {
			case 0:
				dialog = new TextItem(this);
				dialog.setText(getPlayerLabel(0, true) + " " + getString(301) + " " + getPlayerLabel(localVars5[activePlayer2 * 73 + 31 + 1], true), 0);
				dialog.displayedCharCount = 1;
				limitSpin();
				break;
			case 1:
				dialog = new TextItem(this);
				if(activePlayer2 == 1 && localVars5[activePlayer2 * 73 + 31 + 1] > 7) {
					dialog.setText(replacePlaceholder(getString(233), String.valueOf(localVars3[activePlayer2])) + " " + replacePlaceholder(replacePlaceholder(getString(234), getString(165), 1), getString(165 + (localVars5[activePlayer2 * 73 + 31 + 1] - 7)), 2) + " " + replacePlaceholder(getString(248), getPlayerLabel(0, true)), 0);
				} else if(localVars3[activePlayer2] != 1) {
					dialog.setText(replacePlaceholder(getString(233), String.valueOf(localVars3[activePlayer2])) + " " + replacePlaceholder(getString(248), getPlayerLabel(0, true)), 0);
				} else {
					dialog.setText(replacePlaceholder(getString(248), getPlayerLabel(0, true)), 0);
				}
				localVars5[activePlayer2 * 73 + 4] = 6;
				localVars5[activePlayer2 * 73 + 23] = 0;
				aiDecision = 0;
				break;
			case 2:
				// The two sides swap when exactly one of bits 0x200 (the random result drawn in
				// phase 10) and 0x100 (the chosen option) is set.
				if(((localVars5[activePlayer2 * 73 + 2] & 0x200) != 0 && (localVars5[activePlayer2 * 73 + 2] & 0x100) == 0) || ((localVars5[activePlayer2 * 73 + 2] & 0x200) == 0 && (localVars5[activePlayer2 * 73 + 2] & 0x100) != 0)) {
					int tmp = localVars5[activePlayer2 * 73 + 31 + 0];
					localVars5[activePlayer2 * 73 + 31 + 0] = localVars5[activePlayer2 * 73 + 31 + 1];
					localVars5[activePlayer2 * 73 + 31 + 1] = tmp;
				}
				dialog = new TextItem(this);
				dialog.setText(replacePlaceholder(getString(252), getPlayerLabel(localVars5[activePlayer2 * 73 + 31 + 0], false)), 0);
				localVars5[activePlayer2 * 73 + 4] = 9;
				aiDecision = 0;
				localVars5[activePlayer2 * 73 + 23] = 0;
				limitSpin();
				break;
			case 3:
				dialog = new TextItem(this);
				dialog.setText(279 + nextRandom(2), 0);
				localVars5[activePlayer2 * 73 + 4] = 8;
				aiDecision = 0;
				localVars5[activePlayer2 * 73 + 23] = 0;
				limitSpin();
				break;
			case 4:
				dialog = new TextItem(this);
				dialog.setText(replacePlaceholder(getString(281 + nextRandom(2)), getPlayerLabel(localVars5[activePlayer2 * 73 + 31 + 0], false)), 0);
				break;
			case 5:
				if(localVars5[activePlayer2 * 73 + 31 + 0] == 0) {
					if(localVars5[activePlayer2 * 73 + 0] == 2) {
						achTrigger |= 8;
					} else if(localVars5[activePlayer2 * 73 + 0] == 1) {
						achTrigger |= 0x100;
					} else if(localVars5[activePlayer2 * 73 + 0] == 0) {
						int cnt = 0;
						for(int i = 0; i < player1Player2Hole[activePlayer2].length; i++) {
							if(player1Player2Hole[activePlayer2][i] == 3 - localVars5[activePlayer2 * 73 + 5]) cnt++;
						}
						if(cnt == 7) achTrigger |= 0x80;
					} else if(localVars5[activePlayer2 * 73 + 0] == 3) {
						if(localVars5[activePlayer2 * 73 + 25] >= 70) achTrigger |= 0x20;
						if(localVars5[activePlayer2 * 73 + 25] >= 80) achTrigger |= 0x200;
					} else if(localVars5[activePlayer2 * 73 + 0] == 4 && localVars5[activePlayer2 * 73 + 52 + 0] > 0) {
						int cnt = 0;
						for(int i = 0; i < 21; i++) {
							if(localVars5[activePlayer2 * 73 + 31 + i] != -1 && localVars5[activePlayer2 * 73 + 31 + i] != 0 && localVars5[activePlayer2 * 73 + 31 + i] <= 17) cnt++;
						}
						if(cnt > 5) achTrigger |= 0x10;
					}
					if((localVars5[activePlayer2 * 73 + 2] & 0x4000) != 0) achTrigger |= 0x40;
					if((localVars5[activePlayer2 * 73 + 2] & 0x8000) != 0 && localVars5[activePlayer2 * 73 + 0] != 0) achTrigger |= 0x400;
				}
				if(activePlayer2 == 1 && (localVars5[87] & 1) != 0 && localVars5[activePlayer2 * 73 + 31 + 0] != 0) {
					achTrigger |= 0x10000;
				}
				// Slot 28 packs two win counts into nibbles: the low one for side 0, the high one
				// for the other side (see case 6). The match goes on while both are below
				// (localVars3+1)>>1, e.g. 2 wins for 3 games, unless mode is 4 or a solo run is
				// active.
				if((localVars5[activePlayer2 * 73 + 28] & 0x0f) < (localVars3[activePlayer2] + 1) >> 1 && (localVars5[activePlayer2 * 73 + 28] & 0xf0) < ((localVars3[activePlayer2] + 1) >> 1) << 4 && localVars5[activePlayer2 * 73 + 0] != 4 && (activePlayer2 != 0 || (localVars5[2] & 0x40000) == 0)) {
					initUnit();
					prepareTransforms();
					// Slot 30 remembers who started last. If the same side would start again, the
					// two entries swap so the start alternates.
					if(localVars5[activePlayer2 * 73 + 31 + 0] == localVars5[activePlayer2 * 73 + 30]) {
						int tmp = localVars5[activePlayer2 * 73 + 31 + 0];
						localVars5[activePlayer2 * 73 + 31 + 0] = localVars5[activePlayer2 * 73 + 31 + 1];
						localVars5[activePlayer2 * 73 + 31 + 1] = tmp;
					}
					localVars5[activePlayer2 * 73 + 30] = localVars5[activePlayer2 * 73 + 31 + 0];
					// sc is the number of the next game: win counts of 1 and 0 give 2.
					int sc = (localVars5[activePlayer2 * 73 + 28] & 0x0f) + ((localVars5[activePlayer2 * 73 + 28] & 0xf0) >> 4) + 1;
					dialog = new TextItem(this);
					dialog.setText(replacePlaceholder(getString(246), String.valueOf(sc)) + " " + replacePlaceholder(getString(249), getPlayerLabel(localVars5[activePlayer2 * 73 + 31 + 0], true)), 0);
					localVars5[activePlayer2 * 73 + 2] |= 8;
					localVars5[activePlayer2 * 73 + 4] = 2;
					localVars5[activePlayer2 * 73 + 23] = 0;
					saveRecord();
				} else if(activePlayer2 == 0) {
					boolean f = true;
					// During a solo run (bit 0x40000 of record 0), slot 28 holds the running score
					// and -1 marks a finished run.
					if((localVars5[2] & 0x40000) != 0 && localVars5[0] != 4 && localVars5[28] != -1) {
						dialog = new TextItem(this);
						if(localVars5[activePlayer2 * 73 + 31 + 0] == 0) {
							int ball = localVars5[activePlayer2 * 73 + 31 + 1];
							if(ball <= 17) {
								localVars5[28] += ball;
							}
							int j;
							// Drops entry 31+1 by shifting the list left up to its -1 terminator,
							// then stores the dropped value in the freed place. For example,
							// [0,A,B,C,-1] becomes [B,0,C,A,-1]. j stops at 19 so 31+j+2 stays
							// within the 21 entries (offsets 31..51).
							for(j = 0; j < 19 && localVars5[activePlayer2 * 73 + 31 + j] != -1; ++j) {
								localVars5[activePlayer2 * 73 + 31 + j + 1] = localVars5[activePlayer2 * 73 + 31 + j + 2];
							}
							localVars5[activePlayer2 * 73 + 31 + j] = ball;
							localVars5[activePlayer2 * 73 + 31 + 0] = localVars5[activePlayer2 * 73 + 31 + 1];
							localVars5[activePlayer2 * 73 + 31 + 1] = 0;
							dialog.setText(replacePlaceholder(getString(60), String.valueOf(localVars5[28])) + " " + replacePlaceholder(getString(249), getPlayerLabel(localVars5[activePlayer2 * 73 + 31 + 0], true)), 0);
							initUnit();
							prepareTransforms();
							localVars5[2] |= 8;
							localVars5[4] = 2;
							localVars5[23] = 0;
							saveRecord();
							f = false;
						} else {
							// soloStats[5] keeps the best solo score.
							if(localVars5[28] > soloStats[5]) {
								soloStats[5] = localVars5[28];
							}
							dialog.setText(replacePlaceholder(getString(61), String.valueOf(localVars5[28])), 0);
							dialog.displayedCharCount = 5;
							localVars5[28] = -1;
							f = false;
						}
					}
					if(f) {
						localVars5[2] &= ~8;
						setScene(3);
					}
				} else {
					int ball = (localVars5[activePlayer2 * 73 + 31 + 0] == 0 ? localVars5[activePlayer2 * 73 + 31 + 1] : localVars5[activePlayer2 * 73 + 31 + 0]);
					// For a single game, the win flag is set when entry 31+0 is 0. Otherwise it
					// comes from localVars5[101], slot 28 of the second record, having a low
					// nibble of 2.
					if(localVars3[1] == 1) {
						gameResult[2] = (localVars5[activePlayer2 * 73 + 31 + 0] == 0 ? 1 : 0);
					} else {
						gameResult[2] = ((localVars5[101] & 0x0f) == 2 ? 1 : 0);
					}
					if(gameResult[2] == 1) {
						if(localVars5[activePlayer2 * 73 + 31 + 1] == 1) {
							achTrigger |= (1 << 11);
						} else if(localVars5[activePlayer2 * 73 + 31 + 1] == 3) {
							achTrigger |= (1 << 12);
						} else if(localVars5[activePlayer2 * 73 + 31 + 1] == 7) {
							achTrigger |= (1 << 13);
						} else if(localVars5[activePlayer2 * 73 + 31 + 1] == gameResult[25]) {
							achTrigger |= (1 << (localVars5[73] == 0 ? 14 : 15));
							if(localVars5[activePlayer2 * 73 + 1] == 0) {
								achTrigger |= (1 << 18);
							}
						}
						gameResult[3]++;
						if(gameResult[3] == 5) {
							achTrigger |= (1 << 17);
						}
					} else {
						gameResult[3] = 0;
					}
					int mj = findEmptySlot();
					if(mj == 2 && gameResult[2] == 1) {
						int tmp = gameResult[10];
						gameResult[10] = gameResult[11];
						gameResult[11] = tmp;
						setScene(24);
						gameResult[2] = -1;
					} else if(mj == 6 && gameResult[2] == 1) {
						int tmp = gameResult[14];
						gameResult[14] = gameResult[15];
						gameResult[15] = tmp;
						setScene(24);
						gameResult[2] = -1;
					} else if(mj == 16 && gameResult[2] == 1 && gameResult[1] == 0 && gameResult[4] == 0) {
						setScene(24);
					} else if(mj < 3) {
						setScene(25);
					} else if(mj < 7) {
						setScene(26);
					} else {
						setScene(27);
					}
					if(mj + gameResult[2] - gameResult[1] == 17) {
						gameResult[4]++;
						// chanceRemaining keeps 6 counters per mode value, at index mode*6 + k.
						chanceRemaining[localVars5[activePlayer2 * 73 + 0] * 6 + 4]++;
						gameResult[5]++;
						if(gameResult[5] > chanceRemaining[localVars5[activePlayer2 * 73 + 0] * 6 + 5]) {
							chanceRemaining[localVars5[activePlayer2 * 73 + 0] * 6 + 5] = gameResult[5];
						}
					} else {
						gameResult[5] = 0;
					}
					int mj2 = findEmptySlot();
					if(mj2 > chanceRemaining[localVars5[activePlayer2 * 73 + 0] * 6 + 3]) {
						chanceRemaining[localVars5[activePlayer2 * 73 + 0] * 6 + 3] = mj2;
					}
				}
				if(state != 11) saveRecord();
				break;
			case 6:
				dialog = new TextItem(this);
				if(activePlayer2 == 1) {
					chanceRemaining[localVars5[activePlayer2 * 73 + 0] * 6 + 1]++;
				} else {
					soloStats[1]++;
				}
				if(localVars5[activePlayer2 * 73 + 31 + 0] == 0) {
					if(activePlayer2 == 1) {
						chanceRemaining[localVars5[activePlayer2 * 73 + 0] * 6 + 2]++;
					} else {
						soloStats[2]++;
					}
				} else {
					if(activePlayer2 == 0) {
						soloStats[3]++;
					}
				}
				if(activePlayer2 != 0 || (localVars5[activePlayer2 * 73 + 2] & 0x40000) == 0) {
					if(localVars5[activePlayer2 * 73 + 31 + 0] == 0) {
						// Adds one to the low nibble or 16 to the high nibble, leaving the other
						// count untouched.
						localVars5[activePlayer2 * 73 + 28] = (localVars5[activePlayer2 * 73 + 28] & 0xf0) | ((localVars5[activePlayer2 * 73 + 28] & 0x0f) + 1);
					} else {
						localVars5[activePlayer2 * 73 + 28] = ((localVars5[activePlayer2 * 73 + 28] & 0xf0) + (1 << 4)) | (localVars5[activePlayer2 * 73 + 28] & 0x0f);
					}
				}
				// Against a computer side, the match ends once either count reaches the target.
				// The opponent's number then picks the message (196+n or 213+n).
				if(activePlayer2 != 0 && ((localVars5[activePlayer2 * 73 + 28] & 0x0f) >= (localVars3[activePlayer2] + 1) >> 1 || (localVars5[activePlayer2 * 73 + 28] & 0xf0) >= ((localVars3[activePlayer2] + 1) >> 1) << 4)) {
					if(localVars5[activePlayer2 * 73 + 31 + 0] == 0) {
						dialog.setText(196 + localVars5[activePlayer2 * 73 + 31 + 1], localVars5[activePlayer2 * 73 + 31 + 1]);
						// Marks opponent n in bit n-1 of lightX; for example, opponent 3 sets bit
						// 2 (value 4).
						lightX |= (1 << (localVars5[activePlayer2 * 73 + 31 + 1] - 1));
						playMusic(9);
					} else {
						dialog.setText(213 + localVars5[activePlayer2 * 73 + 31 + 0], localVars5[activePlayer2 * 73 + 31 + 0]);
						playMusic(8);
					}
				} else {
					dialog.setText(replacePlaceholder(getString(277 + nextRandom(2)), getPlayerLabel(localVars5[activePlayer2 * 73 + 31 + 0], true)), 0);
				}
				// Tag 5 keeps this dialog up until key 5 is pressed.
				dialog.displayedCharCount = 5;
				localVars5[activePlayer2 * 73 + 2] |= 0x80;
				break;
			case 7: {
				// Pick the pocket that lies closest to the aiming line of ball 5.
				int nearest = -1;
				// Subtraction binds before >>, so these are (ball 5 - cue) >> 8, the aiming
				// direction in table units.
				int rx = ballX[activePlayer2][5] - ballX[activePlayer2][0] >> 8;
				int ry = ballY[activePlayer2][5] - ballY[activePlayer2][0] >> 8;
				localVars5[activePlayer2 * 73 + 27] = -100;
				for(int i = 0; i < 6; i++) {
					int mj3 = seekOp[i * 3] - (ballX[activePlayer2][5] >> 8);
					int mj4 = seekOp[i * 3 + 1] - (ballY[activePlayer2][5] >> 8);
					// mj5 is the distance ahead along the line and mj6 the distance beside it,
					// both scaled by the line's length. Pockets behind ball 5 are skipped.
					int mj5 = mj3 * rx + mj4 * ry;
					if(mj5 <= 0) continue;
					int mj6 = mj3 * ry - mj4 * rx;
					if(mj6 < 0) mj6 = -mj6;
					int mj7 = isqrt((mj5 >> 8) * (mj5 >> 8) + (mj6 >> 8) * (mj6 >> 8));
					// The sideways term weighs 16 times the forward term, so a pocket near the
					// line wins over one that is merely far ahead.
					int mj8 = mj5 / mj7 + ((mj6 / mj7) << 4);
					if(nearest == -1 || mj8 < nearest) {
						// Slot 27 encoding: -1 means nothing is chosen yet, -(100+p) means pocket
						// p is being picked, and p itself means p is confirmed (see 993).
						localVars5[activePlayer2 * 73 + 27] = -(100 + i);
						nearest = mj8;
					}
				}
				break;
			}
			default:
				break;
			}
			return;
		}
		// The phase prompt is built once and kept until a decision clears ghostBall.
		if(ghostBall == null && (localVars5[activePlayer2 * 73 + 4] == 6 || localVars5[activePlayer2 * 73 + 4] == 9 || localVars5[activePlayer2 * 73 + 4] == 8 || localVars5[activePlayer2 * 73 + 4] == 7 || localVars5[activePlayer2 * 73 + 4] == 12 || localVars5[activePlayer2 * 73 + 4] == 13)) {
			ghostBall = new TextItem(this);
			switch(localVars5[activePlayer2 * 73 + 4]) {
			case 6:
				ghostBall.layoutText(replacePlaceholder(getString(237), getPlayerLabel(0, false)), 0, 0, screenWidth - 48);
				break;
			case 7:
				ghostBall.layoutText(replacePlaceholder(getString(240), getPlayerLabel(localVars5[activePlayer2 * 73 + 31 + 0], false)), 0, 0, screenWidth - 48);
				break;
			case 8:
				ghostBall.layoutText(replacePlaceholder(getString(238), getPlayerLabel(localVars5[activePlayer2 * 73 + 31 + 0], false)), 0, 0, screenWidth - 48);
				break;
			case 9:
				ghostBall.layoutText(replacePlaceholder(getString(239), getPlayerLabel(localVars5[activePlayer2 * 73 + 31 + 0], false)), 0, 0, screenWidth - 48);
				break;
			case 12:
				ghostBall.layoutText(replacePlaceholder(getString(242), getPlayerLabel(localVars5[activePlayer2 * 73 + 31 + 0], false)), 0, 0, screenWidth - 48);
				break;
			case 13:
				ghostBall.layoutText(replacePlaceholder(getString(241), getPlayerLabel(localVars5[activePlayer2 * 73 + 31 + 0], false)), 0, 0, screenWidth - 48);
				break;
			default:
				break;
			}
		}
		// Bits 0-2 of slot 2 mean the balls are moving.
		if((localVars5[activePlayer2 * 73 + 2] & 7) != 0) {
			simulatePhysics();
		}
		// One-time hints per phase on a human turn. Flags bits 0x08 to 0x40 stop repeats, and each
		// returns so only one hint shows per frame.
		if(localVars5[activePlayer2 * 73 + 31 + 0] == 0 || localVars5[activePlayer2 * 73 + 31 + 0] > 17) {
			if((flags & 0x08) == 0 && (localVars5[activePlayer2 * 73 + 4] == 2 || localVars5[activePlayer2 * 73 + 4] == 11)) {
				dialog = new TextItem(this);
				dialog.setText(80, 0);
				flags |= 0x08;
				return;
			}
			if((flags & 0x10) == 0 && localVars5[activePlayer2 * 73 + 4] == 1) {
				dialog = new TextItem(this);
				dialog.setText(replacePlaceholder(getString(81), getString(82)), 0);
				flags |= 0x10;
				return;
			}
			if((flags & 0x20) == 0 && localVars5[activePlayer2 * 73 + 4] == 3) {
				dialog = new TextItem(this);
				dialog.setText(83, 0);
				flags |= 0x20;
				return;
			}
			if((flags & 0x40) == 0 && localVars5[activePlayer2 * 73 + 4] == 4) {
				dialog = new TextItem(this);
				dialog.setText(84, 0);
				flags |= 0x40;
				return;
			}
		}
		// Cycle the highlighted target ball hint.
		if(localVars5[activePlayer2 * 73 + 0] != 0 && localVars5[activePlayer2 * 73 + 0] != 4 && (localVars5[activePlayer2 * 73 + 4] == 1 || localVars5[activePlayer2 * 73 + 4] == 2 || localVars5[activePlayer2 * 73 + 4] == 11)) {
			// Every 30 frames the hint moves to the next ball number on the table: the next higher
			// one in most modes, the next lower in mode 3. After the last one it becomes -1 and
			// the cycle restarts. With 2, 5 and 9 left, a last value of 5 gives 9, then -1, then
			// 2.
			if(--localVars5[activePlayer2 * 73 + 9] <= 0) {
				int lastPocketedBall = localVars5[activePlayer2 * 73 + 8];
				localVars5[activePlayer2 * 73 + 8] = -1;
				for(int i = 0; i < player1Player2Hole[activePlayer2].length; ++i) {
					if(player1Player2Hole[activePlayer2][i] > 0) {
						if(localVars5[activePlayer2 * 73 + 0] == 3) {
							if(lastPocketedBall == -1 || (lastPocketedBall != -1 && player1Player2Hole[activePlayer2][i] < lastPocketedBall)) {
								if(localVars5[activePlayer2 * 73 + 8] == -1 || player1Player2Hole[activePlayer2][i] > localVars5[activePlayer2 * 73 + 8]) {
									localVars5[activePlayer2 * 73 + 8] = player1Player2Hole[activePlayer2][i];
								}
							}
						} else {
							if(lastPocketedBall == -1 || (lastPocketedBall != -1 && player1Player2Hole[activePlayer2][i] > lastPocketedBall)) {
								if(localVars5[activePlayer2 * 73 + 8] == -1 || player1Player2Hole[activePlayer2][i] < localVars5[activePlayer2 * 73 + 8]) {
									localVars5[activePlayer2 * 73 + 8] = player1Player2Hole[activePlayer2][i];
								}
							}
						}
					}
				}
				localVars5[activePlayer2 * 73 + 9] = 30;
			}
			// Any key except index 0 hides the hint and restarts the 30-frame wait.
			for(int i = 0; i < 17; i++) {
				if(input[i] && i != 0) {
					localVars5[activePlayer2 * 73 + 8] = -1;
					localVars5[activePlayer2 * 73 + 9] = 30;
				}
			}
		}
		if((localVars5[activePlayer2 * 73 + 2] & 0x2000) != 0 && dialog == null) {
			if(!input[5] && (localVars5[activePlayer2 * 73 + 31 + 0] == 0 || localVars5[activePlayer2 * 73 + 31 + 0] > 17 || ++headSpin <= 75)) {
				if(cursorPos != 0) {
					if(cursorPos > 0) {
						cursorPos -= 32;
						selectedIndex += 32;
					} else {
						cursorPos += 32;
						selectedIndex -= 32;
					}
					int cnt = 0;
					for(int i = 0; i < 21; i++) {
						if(localVars5[activePlayer2 * 73 + 31 + i] != -1) cnt++;
					}
					// Each entry is 256 wide and the scroll moves 32 per frame, so one entry takes
					// 8 frames. Adding cnt<<8 before % wraps negative values: with 5 entries, -32
					// becomes 1248.
					selectedIndex = (selectedIndex + (cnt << 8)) % (cnt << 8);
				} else if(input[2]) {
					cursorPos = -256;
					headSpin = 0;
				} else if(input[8]) {
					cursorPos = 256;
					headSpin = 0;
				}
			} else {
				consumeKeyPress();
				localVars5[activePlayer2 * 73 + 2] &= (~0x2000);
			}
			if(aimAngle1) {
				setScene(12);
			}
			return;
		}
		if((localVars5[activePlayer2 * 73 + 2] & 7) == 0) {
			if(localVars5[activePlayer2 * 73 + 31 + 0] != 0 && localVars5[activePlayer2 * 73 + 31 + 0] <= 17 && dialog == null) {
				// Real keys are cleared first, so only the keys set below drive the computer side
				// through the same control code that follows.
				consumeKeyPress();
				// team is the group of the side on turn: slot 5 for side 0, 3 minus slot 5
				// otherwise, or -1 when no group is set.
				int team = localVars5[activePlayer2 * 73 + 5] == -1 ? -1 : (localVars5[activePlayer2 * 73 + 31 + 0] == 0 ? localVars5[activePlayer2 * 73 + 5] : 3 - localVars5[activePlayer2 * 73 + 5]);
				int validBalls = localVars5[activePlayer2 * 73 + 6];
				if(localVars5[activePlayer2 * 73 + 0] == 0 && (validBalls & 0x0800) == 0 && (team == -1 || (localVars5[activePlayer2 * 73 + 2] & 0x40) != 0)) {
					// 6 is bits 1 and 2, so both groups count as valid targets.
					validBalls = 6;
				}
				aiSwitch:
				switch(localVars5[activePlayer2 * 73 + 4]) {
				case 6:
					if(aiDecision == 0) {
						aiDecision = nextRandom(2) + 1;
					}
					break;
				case 7:
					if(aiDecision == 0) {
						int[] mj = new int[2];
						for(int i = 0; i < player1Player2Hole[activePlayer2].length; i++) {
							if(player1Player2Hole[activePlayer2][i] == 1 || player1Player2Hole[activePlayer2][i] == 2) {
								int mj2 = 999999;
								for(int j = 0; j < seekOp.length / 3; j++) {
									int mj3 = (ballX[activePlayer2][i] >> 8) - seekOp[j * 3];
									int mj4 = (ballY[activePlayer2][i] >> 8) - seekOp[j * 3 + 1];
									int mj5 = isqrt(mj3 * mj3 + mj4 * mj4);
									if(mj5 < mj2) mj2 = mj5;
								}
								// For each group, sums every ball's distance to its nearest
								// pocket; the group with the smaller total is chosen.
								mj[player1Player2Hole[activePlayer2][i] - 1] += mj2;
							}
						}
						aiDecision = (mj[0] < mj[1] ? 1 : 2);
					}
					break;
				case 8:
					if(aiDecision == 0) {
						int db1 = countReachableBalls(ballX[activePlayer2][0], ballY[activePlayer2][0], validBalls);
						int nx = 0;
						int ny = 0;
						int db2 = db1;
						// cardLevels holds three values per opponent, at (n-1)*3. The second one
						// adds 4 more tries per step.
						for(int i = 0; i < 4 + 4 * cardLevels[(localVars5[activePlayer2 * 73 + 31 + 0] - 1) * 3 + 1]; i++) {
							int mx;
							int my;
							do {
								mx = (156 + nextRandom(763)) << 8;
								my = (156 + nextRandom(305)) << 8;
								for(int j = 0; j < player1Player2Hole[activePlayer2].length && mx != -1; j++) {
									if(j == 0 || player1Player2Hole[activePlayer2][j] < 0) continue;
									int mj = mx - ballX[activePlayer2][j] >> 8;
									int mj2 = my - ballY[activePlayer2][j] >> 8;
									// 2384 is about (12500/256)², the squared contact distance in
									// table units, so a spot is redrawn while it would overlap a
									// ball still on the table.
									if(mj * mj + mj2 * mj2 < 2384) {
										mx = -1;
									}
								}
							} while(mx == -1);
							// A spot is kept only if more balls are reachable from it than from
							// the current cue position. If no spot beats the cue position, the
							// decision is 2.
							int db3 = countReachableBalls(mx, my, validBalls);
							if(db3 > db2) {
								db2 = db3;
								nx = mx;
								ny = my;
							}
						}
						if(db2 == db1) {
							aiDecision = 2;
						} else {
							aiDecision = 1;
							localVars5[activePlayer2 * 73 + 17] = nx;
							localVars5[activePlayer2 * 73 + 18] = ny;
						}
					}
					break;
				case 9:
					if(aiDecision == 0) {
						aiDecision = (nextRandom(30 + cardLevels[(localVars5[activePlayer2 * 73 + 31 + 0] - 1) * 3 + 1]) < 30 ? 1 : 2);
					}
					break;
				case 10:
					break;
				case 12:
				case 13:
					if(aiDecision == 0) {
						int nearest = -1;
						for(int i = 0; i < player1Player2Hole[activePlayer2].length; i++) {
							if(player1Player2Hole[activePlayer2][i] >= 0 && (localVars5[activePlayer2 * 73 + 6] & (1 << player1Player2Hole[activePlayer2][i])) != 0) {
								int dx = ballX[activePlayer2][i] - ballX[activePlayer2][0] >> 8;
								int dy = ballY[activePlayer2][i] - ballY[activePlayer2][0] >> 8;
								int dl = isqrt(dx * dx + dy * dy);
								int dvx = (dx << 10) / (dl + 1);
								int dvy = (dy << 10) / (dl + 1);
								for(int j = 0; j < 8; j++) {
									// The eight offsets run from -630 to 630 in steps of 180.
									int mj = j * 180 - 630;
									int mx = ballX[activePlayer2][i] - ((12500 * (dvx - ((mj * dvy) >> 10))) >> 10);
									int my = ballY[activePlayer2][i] - ((12500 * (dvy + ((mj * dvx) >> 10))) >> 10);
									if(raycastBallTo(ballX[activePlayer2][0], ballY[activePlayer2][0], mx, my, 0, false, false) == i) {
										dx = mx - ballX[activePlayer2][0] >> 8;
										dy = my - ballY[activePlayer2][0] >> 8;
										int ds = (dx * dx + dy * dy) * (1024 + mj) >> 10;
										int tendency = 4 + (j > 3 ? 7 - j : j);
										ds *= tendency;
										if(nearest == -1 || ds < nearest) nearest = ds;
									}
								}
							}
						}
						// Phase 12 answers 1 if some valid ball can be struck; phase 13 answers 1
						// only if none can.
						if((nearest != -1 && localVars5[activePlayer2 * 73 + 4] == 12) || (nearest == -1 && localVars5[activePlayer2 * 73 + 4] == 13)) {
							aiDecision = 1;
						} else {
							aiDecision = 2;
						}
					}
					break;
				default:
					// Plan the AI shot: cue ball placement, aim angle, power and spin.
					if(localVars5[activePlayer2 * 73 + 20] == -1) {
						if(localVars5[activePlayer2 * 73 + 17] == -1 && (localVars5[activePlayer2 * 73 + 4] == 2 || localVars5[activePlayer2 * 73 + 4] == 11)) {
							boolean reseek;
							do {
								if((localVars5[activePlayer2 * 73 + 2] & 0x400) == 0) {
									int mj = -1;
									for(int i = 0; i < 8 + 4 * cardLevels[(localVars5[activePlayer2 * 73 + 31 + 0] - 1) * 3 + 1]; i++) {
										int mx, my;
										do {
											mx = (156 + nextRandom(763)) << 8;
											if(localVars5[activePlayer2 * 73 + 4] == 11) {
												my = (1684 - nextRandom(764)) << 8;
											} else {
												my = (156 + nextRandom(305)) << 8;
											}
											for(int j = 0; j < player1Player2Hole[activePlayer2].length && mx != -1; j++) {
												if(j == 0 || player1Player2Hole[activePlayer2][j] < 0) continue;
												int mj2 = mx - ballX[activePlayer2][j] >> 8;
												int mj3 = my - ballY[activePlayer2][j] >> 8;
												if(mj2 * mj2 + mj3 * mj3 < 2384) mx = -1;
											}
										} while(mx == -1);
										int db = countReachableBalls(mx, my, validBalls);
										if(db > mj) {
											mj = db;
											localVars5[activePlayer2 * 73 + 17] = mx;
											localVars5[activePlayer2 * 73 + 18] = my;
										}
									}
									localVars5[activePlayer2 * 73 + 20] = -1;
								} else {
									// With bit 0x400 set, the spot is drawn near x = 537<<8
									// (137472), the centre x also used at 666, with y at most 460.
									localVars5[activePlayer2 * 73 + 17] = 137472 + ((nextRandom(382) - 190) << 8);
									localVars5[activePlayer2 * 73 + 18] = (460 - nextRandom(152)) << 8;
								}
								reseek = true;
								// The spot is checked again against every ball, and the search
								// repeats until it is clear.
								for(int i = 0; i < player1Player2Hole[activePlayer2].length; i++) {
									if(i == 0 || player1Player2Hole[activePlayer2][i] < 0) continue;
									int mj = localVars5[activePlayer2 * 73 + 17] - ballX[activePlayer2][i] >> 8;
									int mj2 = localVars5[activePlayer2 * 73 + 18] - ballY[activePlayer2][i] >> 8;
									if(mj * mj + mj2 * mj2 < 2384) reseek = false;
								}
							} while(!reseek);
						}
						int mlx = (localVars5[activePlayer2 * 73 + 17] != -1 ? localVars5[activePlayer2 * 73 + 17] : ballX[activePlayer2][0]);
						int mly = (localVars5[activePlayer2 * 73 + 17] != -1 ? localVars5[activePlayer2 * 73 + 18] : ballY[activePlayer2][0]);
						boolean calculated = false;
						int costmin = -1;
						// Direct pots into a pocket.
						for(int i = 0; i < player1Player2Hole[activePlayer2].length; i++) {
							if(player1Player2Hole[activePlayer2][i] >= 0 && (validBalls & (1 << player1Player2Hole[activePlayer2][i])) != 0) {
								int dx = ballX[activePlayer2][i] - mlx >> 8;
								int dy = ballY[activePlayer2][i] - mly >> 8;
								for(int j = 0; j < seekOp.length / 3; j++) {
									short mx = seekOp[j * 3];
									short my = seekOp[j * 3 + 1];
									int mj = mx - 537;
									int mj2 = my - 920;
									int mj3 = mj > 0 ? mj : -mj;
									int mj4 = mj2 > 0 ? mj2 : -mj2;
									// The aim point is the pocket point pulled toward the table
									// centre (537, 920) by the pocket's third value, plus a term
									// that grows with the offset along the other axis.
									int targetX = mx + -mj * ((seekOp[j * 3 + 2] * 4 + 12500 * mj4 / 235520) >> 2) / 537;
									int targetY = my + -mj2 * ((seekOp[j * 3 + 2] * 4 + 12500 * mj3 / 137600) >> 2) / 920;
									int mx3 = targetX - (ballX[activePlayer2][i] >> 8);
									int my3 = targetY - (ballY[activePlayer2][i] >> 8);
									// Only pockets ahead of the cue-to-ball direction are tried.
									if(mx3 * dx + my3 * dy <= 0) continue;
									// The object ball's path to the pocket must be free of other
									// balls.
									if(raycastBallTo(ballX[activePlayer2][i], ballY[activePlayer2][i], targetX << 8, targetY << 8, i, false, localVars5[activePlayer2 * 73 + 0] == 1 || localVars5[activePlayer2 * 73 + 0] == 2) != -1) continue;
									int d = isqrt(mx3 * mx3 + my3 * my3);
									int dvx = (mx3 << 10) / (d + 1);
									int dvy = (my3 << 10) / (d + 1);
									// This is the ghost ball, 12500 short of the object ball on
									// its pocket line: where the cue ball centre must be at
									// contact.
									int gx = ballX[activePlayer2][i] - (dvx * 12500 >> 10);
									int gy = ballY[activePlayer2][i] - (dvy * 12500 >> 10);
									// The cue ball must reach this ball before any other.
									if(raycastBallTo(mlx, mly, gx, gy, 0, false, false) != i) continue;
									// cut is about 1024 × cos of the cut angle. At 256 or less, a
									// cut of more than about 75°, the pot is skipped.
									int cut = (dx * dvx + dy * dvy) / (isqrt(dx * dx + dy * dy) + 1);
									int dvxa = dvx > 0 ? dvx : -dvx;
									if(cut <= 256) {
										continue;
									}
									// For pockets 2 and 3, the ball must travel with |dvy| under
									// 2|dvx|, i.e. within about 63° of the x axis.
									if(j >> 1 == 1 && !(dvy < dvxa << 1 && dvy > -(dvxa << 1))) {
										continue;
									}
									// A straight shot (cut 1024) costs 1024 and a 60° cut (cut
									// 512) costs 2048.
									int cost = 1048576 / cut;
									// When the aim point lies in the middle band (y 460–1380) and
									// the ball travels within about 39° of the y axis, cost is
									// multiplied by (24 - two levels) >> 2, e.g. 4 for levels 4
									// and 4.
									if(targetY > 460 && targetY < 1380 && dvx > -640 && dvx < 640) {
										cost *= (24 - cardLevels[(localVars5[activePlayer2 * 73 + 31 + 0] - 1) * 3 + 2] - cardLevels[(localVars5[activePlayer2 * 73 + 31 + 0] - 1) * 3 + 1]) >> 2;
									}
									if(costmin != -1 && cost >= costmin) continue;
									int bx = gx - mlx;
									int by = gy - mly;
									// Removing the component along the object ball's path leaves
									// the direction the cue ball deflects after contact. n is that
									// direction, about 1024 long.
									int mb = (bx * dvx + by * dvy) >> 10;
									bx -= (mb * dvx >> 10);
									by -= (mb * dvy >> 10);
									int mj7 = isqrt((bx >> 10) * (bx >> 10) + (by >> 10) * (by >> 10));
									if(mj7 != 0) {
										int nx = bx / mj7;
										int ny = by / mj7;
										// A cue ball path that scratches into another pocket makes the shot costlier.
										for(int k = 0; k < seekOp.length / 3; k++) {
											int px = seekOp[k * 3] << 8;
											int py = seekOp[k * 3 + 1] << 8;
											int ex = px - gx;
											int ey = py - gy;
											if((ex >> 8) * nx + (ey >> 8) * ny > 0) {
												int md = (ex >> 8) * ny - (ey >> 8) * nx;
												// The scratch window widens by 6250 for each step of
												// the second level value.
												int range = 6250 * cardLevels[(localVars5[activePlayer2 * 73 + 31 + 0] - 1) * 3 + 1];
												if(md < range && md > -range && raycastBallTo(gx, gy, px, py, i, false, false) == -1) cost <<= 2;
											}
										}
									}
									// Cost is checked again because the scratch test may have
									// raised it.
									if(costmin != -1 && cost >= costmin) continue;
									costmin = cost;
									calculated = true;
									localVars5[activePlayer2 * 73 + 19] = fixedAtan2(gx - mlx, gy - mly);
									// Thinner cuts get more power: a straight shot (cut 1024)
									// gives 32 + 63 = 95, and a cut of 257 gives 32 + 254 = 286.
									localVars5[activePlayer2 * 73 + 20] = 32 + (65536 / (cut + 1));
									localVars5[activePlayer2 * 73 + 21] = nextRandom(257) - 128;
									localVars5[activePlayer2 * 73 + 22] = nextRandom(257) - 128;
									// Nearly straight shots never keep a positive slot-22 spin.
									if(cut > 1000 + (cardLevels[(localVars5[activePlayer2 * 73 + 31 + 0] - 1) * 3 + 1] << 1) && localVars5[activePlayer2 * 73 + 22] > 0) {
										localVars5[activePlayer2 * 73 + 22] = 0;
									}
									// Records the pocket to call for ball 3 when bit 0x400000 is
									// set.
									if(localVars5[activePlayer2 * 73 + 0] == 0 && player1Player2Hole[activePlayer2][i] == 3 && (localVars5[activePlayer2 * 73 + 2] & 0x400000) != 0) {
										localVars5[activePlayer2 * 73 + 24] = j;
									}
								}
							}
						}
						// No pot found: just hit a valid ball.
						if(!calculated) {
							costmin = -1;
							for(int i = 0; i < player1Player2Hole[activePlayer2].length; i++) {
								if(player1Player2Hole[activePlayer2][i] >= 0 && (localVars5[activePlayer2 * 73 + 6] & (1 << player1Player2Hole[activePlayer2][i])) != 0) {
									int dx = ballX[activePlayer2][i] - mlx >> 8;
									int dy = ballY[activePlayer2][i] - mly >> 8;
									int dl = isqrt(dx * dx + dy * dy);
									int dvx = (dx << 10) / (dl + 1);
									int dvy = (dy << 10) / (dl + 1);
									int mr = nextRandom(2) * 2 - 1;
									// Tries nine offsets, from -640 to 640 in steps of 160; the
									// random sign decides which side is tried first.
									for(int j = -4; j < 5; j++) {
										int mj = j * 160 * mr;
										int d3 = ballX[activePlayer2][i] - (12500 * (dvx - ((mj * dvy) >> 10)) >> 10);
										int d4 = ballY[activePlayer2][i] - (12500 * (dvy + ((mj * dvx) >> 10)) >> 10);
										if(raycastBallTo(mlx, mly, d3, d4, 0, false, false) == i) {
											dx = d3 - mlx >> 8;
											dy = d4 - mly >> 8;
											int ds = (dx * dx + dy * dy) * (1024 + mj) >> 10;
											int tendency = 4 + (j > 3 ? 7 - j : j);
											ds *= tendency;
											if(costmin != -1 && ds >= costmin) continue;
											costmin = ds;
											localVars5[activePlayer2 * 73 + 19] = fixedAtan2(d3 - mlx, d4 - mly);
											if(localVars5[activePlayer2 * 73 + 0] != 0) {
												localVars5[activePlayer2 * 73 + 20] = 120 + nextRandom(128) + nextRandom((11 - cardLevels[(localVars5[activePlayer2 * 73 + 31 + 0] - 1) * 3 + 1]) * 3 + 2);
											} else {
												localVars5[activePlayer2 * 73 + 20] = 80 + nextRandom(96) + nextRandom((11 - cardLevels[(localVars5[activePlayer2 * 73 + 31 + 0] - 1) * 3 + 1]) * 12 + 8);
											}
											localVars5[activePlayer2 * 73 + 21] = 0;
											localVars5[activePlayer2 * 73 + 22] = 0;
											calculated = true;
										}
									}
								}
							}
						}
						// Still nothing: try random directions with cushion rebounds.
						if(!calculated) {
							int found = -1;
							byte lastColor1 = -1;
							int sideDist = 0;
							localVars5[activePlayer2 * 73 + 22] = 0;
							for(int j = 0; j < 20 * cardLevels[(localVars5[activePlayer2 * 73 + 31 + 0] - 1) * 3 + 1]; j++) {
								// A full turn is 5760 angle units, 16 per degree, matching the
								// ±2880 wrap used for aiming.
								int r = nextRandom(5760);
								int mx = mlx;
								int my = mly;
								int ux = fixedSin(r);
								int uy = -fixedCos(r);
								// Follows the ray through up to 2 + level/4 legs, reflecting off
								// cushions between them.
								for(int k = 0; k < 2 + (cardLevels[(localVars5[activePlayer2 * 73 + 31 + 0] - 1) * 3 + 1] >> 2); k++) {
									int mb = -1;
									int cd = 0;
									int i;
									for(i = 0; i < player1Player2Hole[activePlayer2].length; i++) {
										if(player1Player2Hole[activePlayer2][i] >= 0 && i != 0) {
											int dx = ballX[activePlayer2][i] - mx;
											int dy = ballY[activePlayer2][i] - my;
											int cp = dx * uy - dy * ux;
											int cp2 = dx * ux + dy * uy;
											if(cp2 > 0) {
												// Directions from fixedSin/fixedCos count as 1024
												// long here: 12800000 = 12500 × 1024, so |cp| below
												// it means the ray passes within contact distance of
												// the ball.
												if(cp > -12800000 && cp < 12800000) {
													if(mb == -1 || cp2 < cd) {
														mb = i;
														cd = cp2;
													}
												} else if(lastColor1 == -1 || (cp >> 8) * (cp >> 8) < (sideDist >> 8) * (sideDist >> 8)) {
													// Among near misses just outside contact width, the
													// closest one's side distance and aim are kept for
													// use when no valid hit is found.
													lastColor1 = player1Player2Hole[activePlayer2][i];
													sideDist = cp;
													localVars5[activePlayer2 * 73 + 19] = r;
													localVars5[activePlayer2 * 73 + 20] = 96 * (k + 1);
												}
											}
										}
									}
									if(mb == -1) {
										int nextX = mx;
										int nextY = my;
										int nextUx = ux;
										int nextUy = uy;
										int newk = 99999999;
										// Cushion data is 8 shorts per segment. Every third
										// segment from index 1 is tested, with its normal at
										// offsets 6 and 7.
										for(int c = 1; c < cushionSegments.length >> 3; c += 3) {
											// Cushion normals are 256 long, so 12500*n>>9 moves
											// the cushion line out by 6250, half the 12500 contact
											// distance, to where the ball centre meets it.
											int cx = (cushionSegments[c << 3] << 8) + (12500 * cushionSegments[(c << 3) + 6] >> 9) - mx;
											int cy = (cushionSegments[(c << 3) + 1] << 8) + (12500 * cushionSegments[(c << 3) + 7] >> 9) - my;
											int dot = ux * cushionSegments[(c << 3) + 6] + uy * cushionSegments[(c << 3) + 7];
											if(dot < 0) {
												int co = ((cx >> 8) * cushionSegments[(c << 3) + 6] + (cy >> 8) * cushionSegments[(c << 3) + 7]) / (dot >> 8);
												if(co < newk) {
													newk = co;
													nextX = mx + co * ux;
													nextY = my + co * uy;
													// With normals 256 long, the mirror term
													// 2(u·n)n/256² reduces to (dot*n)>>15, since 2/65536
													// = 1/32768.
													nextUx = ux - ((dot * cushionSegments[(c << 3) + 6]) >> 15);
													nextUy = uy - ((dot * cushionSegments[(c << 3) + 7]) >> 15);
												}
											}
										}
										mx = nextX;
										my = nextY;
										ux = nextUx;
										uy = nextUy;
									} else {
										if((localVars5[activePlayer2 * 73 + 6] & (1 << player1Player2Hole[activePlayer2][mb])) != 0) {
											found = i;
											localVars5[activePlayer2 * 73 + 19] = r;
											localVars5[activePlayer2 * 73 + 20] = 96 * (k + 1);
											// Pushing j and k past their limits ends both
											// searches.
											j = 1000;
										}
										k = 100;
									}
								}
							}
							if(found == -1) {
								// With no valid hit, the closest miss becomes side spin, 64 per
								// contact distance missed, clamped to ±250. A miss at twice the
								// contact width gives 128.
								localVars5[activePlayer2 * 73 + 21] = (sideDist << 6) / 12800000;
								if(localVars5[activePlayer2 * 73 + 21] > 250) {
									localVars5[activePlayer2 * 73 + 21] = 250;
								} else if(localVars5[activePlayer2 * 73 + 21] < -250) {
									localVars5[activePlayer2 * 73 + 21] = -250;
								}
							}
						}
						// Bit 0x400 overrides power with a value of at least 256 and sets spin
						// from the level values.
						if((localVars5[activePlayer2 * 73 + 2] & 0x400) != 0) {
							localVars5[activePlayer2 * 73 + 20] = 256 + nextRandom(4 + 6 * cardLevels[(localVars5[activePlayer2 * 73 + 31 + 0] - 1) * 3 + 2]);
						}
						if((localVars5[activePlayer2 * 73 + 2] & 0x400) != 0) {
							localVars5[activePlayer2 * 73 + 21] = nextRandom(cardLevels[(localVars5[activePlayer2 * 73 + 31 + 0] - 1) * 3 + 1] * 24 + 17) - (cardLevels[(localVars5[activePlayer2 * 73 + 31 + 0] - 1) * 3 + 1] * 12 + 8);
							localVars5[activePlayer2 * 73 + 22] = nextRandom(64) + 128;
						}
						// Aim error is in angle units of 16 per degree. Levels 8 (first) and 6
						// (third) with slot 29 at 2 give 8 + 8 = 16, so the angle shifts by up to
						// ±1°.
						int aimerror = 2 * (12 - cardLevels[(localVars5[activePlayer2 * 73 + 31 + 0] - 1) * 3 + 0]) + (10 - cardLevels[(localVars5[activePlayer2 * 73 + 31 + 0] - 1) * 3 + 2]) * localVars5[activePlayer2 * 73 + 29];
						localVars5[activePlayer2 * 73 + 19] += nextRandom(2 * aimerror + 1) - aimerror;
						// Power is pulled toward 320 by a random share: from 160, a draw of 4 adds
						// (320-160)*4>>4 = 40.
						localVars5[activePlayer2 * 73 + 20] += ((320 - localVars5[activePlayer2 * 73 + 20]) * nextRandom(11 - cardLevels[(localVars5[activePlayer2 * 73 + 31 + 0] - 1) * 3 + 2])) >> 4;
						break;
					}
					// Press keys to steer the controls toward the planned shot.
					switch(localVars5[activePlayer2 * 73 + 4]) {
					case 1: {
						// The difference is wrapped to ±2880, half a turn, so the aim turns the
						// short way.
						int diff = localVars5[activePlayer2 * 73 + 19] - localVars5[activePlayer2 * 73 + 10];
						while(diff < -2880) diff += 5760;
						while(diff > 2880) diff -= 5760;
						if(diff > 0 && diff >= aimFactor) {
							input[6] = true;
							break aiSwitch;
						}
						if(diff < 0 && diff <= -aimFactor) {
							input[4] = true;
							break aiSwitch;
						}
						// Fires only on an exact match. Within the current step no key is pressed,
						// aimFactor drops back to 1, and the aim closes in one unit at a time.
						if(diff == 0) {
							input[5] = true;
						}
						break aiSwitch;
					}
					case 2:
					case 11: {
						boolean reachedX = false;
						boolean reachedY = false;
						// 2048 is a tolerance of 8 table units either way.
						if(ballX[activePlayer2][0] > localVars5[activePlayer2 * 73 + 17] + 2048) {
							input[4] = true;
						} else if(ballX[activePlayer2][0] < localVars5[activePlayer2 * 73 + 17] - 2048) {
							input[6] = true;
						} else {
							reachedX = true;
						}
						if(ballY[activePlayer2][0] > localVars5[activePlayer2 * 73 + 18] + 2048) {
							input[2] = true;
						} else if(ballY[activePlayer2][0] < localVars5[activePlayer2 * 73 + 18] - 2048) {
							input[8] = true;
						} else {
							reachedY = true;
						}
						if(reachedX && reachedY) {
							setUnit(0, 0, localVars5[activePlayer2 * 73 + 17], localVars5[activePlayer2 * 73 + 18]);
							input[5] = true;
						}
						break aiSwitch;
					}
					case 3:
						// Spin counts as reached within 20 on each axis.
						if(localVars5[activePlayer2 * 73 + 11] > localVars5[activePlayer2 * 73 + 21] + 20) {
							input[4] = true;
							break aiSwitch;
						}
						if(localVars5[activePlayer2 * 73 + 11] < localVars5[activePlayer2 * 73 + 21] - 20) {
							input[6] = true;
							break aiSwitch;
						}
						if(localVars5[activePlayer2 * 73 + 12] > localVars5[activePlayer2 * 73 + 22] + 20) {
							input[8] = true;
							break aiSwitch;
						}
						if(localVars5[activePlayer2 * 73 + 12] < localVars5[activePlayer2 * 73 + 22] - 20) {
							input[2] = true;
							break aiSwitch;
						}
						input[5] = true;
						break aiSwitch;
					case 4: {
						int swp = localVars5[activePlayer2 * 73 + 13];
						if(swp > 256) {
							swp = 512 - swp;
						}
						// Presses 5 once the rising half of the meter reaches the planned power. A
						// planned power of 95 is reached near swp 140, since 140²·320>>16 = 95.
						if(swp * swp * 320 >> 16 <= localVars5[activePlayer2 * 73 + 20] && localVars5[activePlayer2 * 73 + 13] <= 256) {
							break aiSwitch;
						}
						input[5] = true;
						break aiSwitch;
					}
					default:
						break aiSwitch;
					}
				}
			}
			// Choosing the pocket to call.
			if(localVars5[activePlayer2 * 73 + 0] == 0 && (localVars5[activePlayer2 * 73 + 2] & 0x400000) != 0 && (localVars5[activePlayer2 * 73 + 6] & 0x800) != 0 && localVars5[activePlayer2 * 73 + 4] == 1 && dialog == null) {
				if(aimAngle1) {
					setScene(12);
					return;
				}
				if(aimAngle2) {
					localVars5[activePlayer2 * 73 + 4] = 2;
					myFigure[34] = null;
					aimAngle2 = false;
					return;
				}
				if(localVars5[activePlayer2 * 73 + 27] == -1) {
					dialog = new TextItem(this);
					dialog.setText(303, 0);
					dialog.displayedCharCount = 7;
					return;
				}
				if(localVars5[activePlayer2 * 73 + 27] < 0) {
					int pocket = -100 - localVars5[activePlayer2 * 73 + 27];
					if(localVars5[activePlayer2 * 73 + 31 + 0] != 0 && localVars5[activePlayer2 * 73 + 31 + 0] <= 17) {
						consumeKeyPress();
						if(localVars5[activePlayer2 * 73 + 24] == -1) {
							localVars5[activePlayer2 * 73 + 24] = nextRandom(6);
						}
						if((frame & 7) == 0) {
							// Pocket index is row*2 + side. The computer moves one row per press,
							// then picks the side, acting only every 8 frames.
							if(pocket >> 1 < localVars5[activePlayer2 * 73 + 24] >> 1) {
								input[8] = true;
							} else if(pocket >> 1 > localVars5[activePlayer2 * 73 + 24] >> 1) {
								input[2] = true;
							} else if(pocket == localVars5[activePlayer2 * 73 + 24]) {
								input[5] = true;
							} else {
								input[(localVars5[activePlayer2 * 73 + 24] & 1) == 0 ? 4 : 6] = true;
							}
						}
					}
					if(input[4]) {
						pocket &= ~1;
					} else if(input[6]) {
						// Key 4 picks the even pocket of the row and key 6 the odd one.
						pocket = pocket & ~1 | 1;
					}
					if(input[2] && pocket > 1) {
						pocket -= 2;
					} else if(input[8] && pocket < seekOp.length / 3 - 2) {
						pocket += 2;
					}
					if(localVars5[activePlayer2 * 73 + 27] != -100 - pocket) {
						localVars5[activePlayer2 * 73 + 27] = -100 - pocket;
					}
					if(input[5]) {
						// Turns -(100+p) into p, the called pocket. A value of 0 or more ends this
						// branch on later frames.
						localVars5[activePlayer2 * 73 + 27] = -100 - localVars5[activePlayer2 * 73 + 27];
						myFigure[34] = null;
					}
					consumeKeyPress();
					return;
				}
			}
			// Occasional idle remarks while the player takes too long.
			if(localVars5[activePlayer2 * 73 + 4] == 2 || localVars5[activePlayer2 * 73 + 4] == 1 || localVars5[activePlayer2 * 73 + 4] == 3 || localVars5[activePlayer2 * 73 + 4] == 11) {
				// Any key while idleTimer is below 75 sets it back to 75, so a remark comes at
				// least 75 frames after the last key. After a remark the wait is 300.
				if(idleTimer < 75 && (input[2] || input[8] || input[4] || input[6] || input[5])) {
					idleTimer = 75;
				}
				if(--idleTimer <= 0) {
					dialog = new TextItem(this);
					if(nextRandom(2) == 0 && localVars5[activePlayer2 * 73 + 31 + 1] != 0 && localVars5[activePlayer2 * 73 + 31 + 1] <= 17) {
						dialog.setText(330 + nextRandom(9), nextRandom(3) == 2 ? 0 : localVars5[activePlayer2 * 73 + 31 + 1]);
					} else {
						dialog.setText(290 + nextRandom(10), 0);
					}
					idleTimer = 300;
				}
			}
			switch(localVars5[activePlayer2 * 73 + 4]) {
			case 1: {
				int playerInput = (input[4] ? -1 : 0) + (input[6] ? 1 : 0);
				// breakEventFlag -100 forces the target raycast once, even without a key.
				if(playerInput != 0 || breakEventFlag == -100) {
					int sp2;
					if(breakEventFlag < 0 || (localVars5[activePlayer2 * 73 + 31 + 0] != 0 && localVars5[activePlayer2 * 73 + 31 + 0] <= 17)) {
						sp2 = 64;
					} else {
						int dx = ballX[activePlayer2][0] - ballX[activePlayer2][breakEventFlag] >> 8;
						int dy = ballY[activePlayer2][0] - ballY[activePlayer2][breakEventFlag] >> 8;
						int len = isqrt(dx * dx + dy * dy);
						// The floor of 129 keeps 512/len at 3 or less, so the cap never exceeds
						// 64.
						if(len < 129) len = 129;
						// This parses as 1 << (3 + 512/len). A len of 129–170 gives 64, up to 256
						// gives 32, up to 512 gives 16 and beyond that 8, so distant targets turn
						// in finer steps.
						sp2 = 1 << 3 + (512 / len);
					}
					if(aimFactor > sp2) aimFactor = sp2;
					localVars5[activePlayer2 * 73 + 10] += (playerInput * aimFactor);
					while(localVars5[activePlayer2 * 73 + 10] < -2880) localVars5[activePlayer2 * 73 + 10] += 5760;
					while(localVars5[activePlayer2 * 73 + 10] > 2880) localVars5[activePlayer2 * 73 + 10] -= 5760;
					breakEventFlag = raycastBall(ballX[activePlayer2][0], ballY[activePlayer2][0], fixedSin(localVars5[activePlayer2 * 73 + 10]) >> 2, -fixedCos(localVars5[activePlayer2 * 73 + 10]) >> 2, 0, true, false);
					// A ball outside the valid-group mask does not count as a target.
					if(breakEventFlag != -1 && (localVars5[activePlayer2 * 73 + 6] & (1 << player1Player2Hole[activePlayer2][breakEventFlag])) == 0) {
						breakEventFlag = -1;
					}
				}
				if(playerInput != 0 && aimFactor != 0) {
					// A held key doubles the step each frame (1, 2, 4 ...) up to the cap above.
					aimFactor <<= 1;
				} else {
					aimFactor = 1;
				}
				if(input[5]) {
					localVars5[activePlayer2 * 73 + 4] = 3;
					consumeKeyPress();
					break;
				}
				if(aimAngle2) {
					// Going back returns to cue placement if the cue was in hand this turn (bit
					// 0x10). That is phase 11 in modes 1 and 2 unless bit 0x400 is set, and phase
					// 2 otherwise.
					localVars5[activePlayer2 * 73 + 4] = ((localVars5[activePlayer2 * 73 + 2] & 0x10) != 0 ? (localVars5[activePlayer2 * 73 + 0] != 2 && localVars5[activePlayer2 * 73 + 0] != 1 || ((localVars5[activePlayer2 * 73 + 2] & 0x400) != 0) ? 2 : 11) : 1);
					aimAngle2 = false;
				}
				break;
			}
			case 2:
			case 11:
				localVars5[activePlayer2 * 73 + 2] |= 0x10;
				if(input[4] || input[6] || input[2] || input[8]) {
					// 4096 is 16 table units per frame. The limits are 156..918 in x and 156..460
					// in y (1684 in phase 11), times 256: the same ranges the computer draws its
					// spots from.
					ballX[activePlayer2][0] += (input[4] ? -4096 : 0) + (input[6] ? 4096 : 0);
					if(ballX[activePlayer2][0] < 39936) {
						ballX[activePlayer2][0] = 39936;
					} else if(ballX[activePlayer2][0] > 235008) {
						ballX[activePlayer2][0] = 235008;
					}
					ballY[activePlayer2][0] += (input[2] ? -4096 : 0) + (input[8] ? 4096 : 0);
					if(ballY[activePlayer2][0] < 39936) {
						ballY[activePlayer2][0] = 39936;
					} else if(localVars5[activePlayer2 * 73 + 4] == 11) {
						if(ballY[activePlayer2][0] > 431104) {
							ballY[activePlayer2][0] = 431104;
						}
					} else if(ballY[activePlayer2][0] > 117760) {
						ballY[activePlayer2][0] = 117760;
					}
					setUnit(0, 0, ballX[activePlayer2][0], ballY[activePlayer2][0]);
				}
				if(input[5]) {
					// Placement is accepted only if no ball lies within contact distance.
					boolean detect = false;
					for(int i = 0; i < player1Player2Hole[activePlayer2].length; i++) {
						if(i != 0 && player1Player2Hole[activePlayer2][i] >= 0) {
							int mj = ballX[activePlayer2][0] - ballX[activePlayer2][i] >> 8;
							int mj2 = ballY[activePlayer2][0] - ballY[activePlayer2][i] >> 8;
							if(mj * mj + mj2 * mj2 < 2384) detect = true;
						}
					}
					if(!detect) {
						localVars5[activePlayer2 * 73 + 4] = 1;
						breakEventFlag = -100;
						consumeKeyPress();
					}
				}
				break;
			case 3: {
				if(input[5]) {
					localVars5[activePlayer2 * 73 + 4] = 4;
					// The meter starts from a small random value.
					localVars5[activePlayer2 * 73 + 13] = nextRandom(8);
					consumeKeyPress();
					break;
				}
				if(aimAngle2) {
					localVars5[activePlayer2 * 73 + 4] = 1;
					aimAngle2 = false;
					break;
				}
				int spinX = (input[4] ? -24 : 0) + (input[6] ? 24 : 0);
				if(spinX != 0) {
					localVars5[activePlayer2 * 73 + 11] += spinX;
					if(localVars5[activePlayer2 * 73 + 11] < -256) {
						localVars5[activePlayer2 * 73 + 11] = -256;
					} else if(localVars5[activePlayer2 * 73 + 11] > 256) {
						localVars5[activePlayer2 * 73 + 11] = 256;
					}
					// Keeps spin inside a circle of radius 256 (65536 = 256²) by shrinking the
					// other axis. Spin of x 200 and y 200 gives y of about 159.
					if(localVars5[activePlayer2 * 73 + 11] * localVars5[activePlayer2 * 73 + 11] + localVars5[activePlayer2 * 73 + 12] * localVars5[activePlayer2 * 73 + 12] > 65536) {
						localVars5[activePlayer2 * 73 + 12] = (localVars5[activePlayer2 * 73 + 12] > 0 ? 1 : -1) * isqrt(65536 - localVars5[activePlayer2 * 73 + 11] * localVars5[activePlayer2 * 73 + 11]);
					}
				}
				int spinY = (input[8] ? -24 : 0) + (input[2] ? 24 : 0);
				if(spinY != 0) {
					localVars5[activePlayer2 * 73 + 12] += spinY;
					if(localVars5[activePlayer2 * 73 + 12] < -256) {
						localVars5[activePlayer2 * 73 + 12] = -256;
					} else if(localVars5[activePlayer2 * 73 + 12] > 256) {
						localVars5[activePlayer2 * 73 + 12] = 256;
					}
					if(localVars5[activePlayer2 * 73 + 11] * localVars5[activePlayer2 * 73 + 11] + localVars5[activePlayer2 * 73 + 12] * localVars5[activePlayer2 * 73 + 12] > 65536) {
						localVars5[activePlayer2 * 73 + 11] = (localVars5[activePlayer2 * 73 + 11] > 0 ? 1 : -1) * isqrt(65536 - localVars5[activePlayer2 * 73 + 12] * localVars5[activePlayer2 * 73 + 12]);
					}
				}
				break;
			}
			case 4:
				if(input[5]) {
					frame = 0;
					localVars5[activePlayer2 * 73 + 4] = 5;
					break;
				}
				if(aimAngle2) {
					localVars5[activePlayer2 * 73 + 4] = 3;
					aimAngle2 = false;
					break;
				}
				// The meter advances 6 per frame and wraps at 512, about 85 frames per cycle;
				// values above 256 are the falling half.
				localVars5[activePlayer2 * 73 + 13] = (localVars5[activePlayer2 * 73 + 13] + 6) & 0x1ff;
				break;
			case 5:
				// Waits 5 frames after the confirm (frame was reset to 0) before firing.
				if(frame > 4) {
					int swp = localVars5[activePlayer2 * 73 + 13];
					if(swp > 256) {
						swp = 512 - swp;
					}
					int pwr = swp * swp * 320 >> 16;
					// Spin is scaled by power/256, so at the top power of 320 it grows by 1.25.
					localVars5[activePlayer2 * 73 + 11] = (localVars5[activePlayer2 * 73 + 11] * pwr) >> 8;
					localVars5[activePlayer2 * 73 + 12] = (localVars5[activePlayer2 * 73 + 12] * pwr) >> 8;
					localVars5[activePlayer2 * 73 + 2] &= ~0x4000;
					ballVelX[activePlayer2][0] = fixedSin(localVars5[activePlayer2 * 73 + 10]) >> 2;
					ballVelY[activePlayer2][0] = -fixedCos(localVars5[activePlayer2 * 73 + 10]) >> 2;
					ballVelZ[activePlayer2][0] = pwr * 100;
					// Bits 0-2 mark the balls as moving, which runs simulatePhysics each frame
					// until they are cleared.
					localVars5[activePlayer2 * 73 + 2] |= 7;
					consumeKeyPress();
					selectPhysicsSteps();
					playMusic(0);
				}
				break;
			case 10:
				if(frame == 1) {
					playMusic(5);
				} else if(frame == 32) {
					playMusic(4);
				}
				if(frame >= 39) {
					// Bit 0x20 of the draw sets or clears 0x200. Tag 2 then compares it with the
					// choice (see 144).
					int rnd = nextRandom(256) & 0x20;
					if(rnd == 32) {
						localVars5[activePlayer2 * 73 + 2] |= 0x200;
					} else {
						localVars5[activePlayer2 * 73 + 2] &= ~0x200;
					}
					myFigure[33] = null;
					dialog = new TextItem(this);
					dialog.setText((localVars5[activePlayer2 * 73 + 2] & 0x200) != 0 ? 250 : 251, 0);
					dialog.displayedCharCount = 2;
				}
				break;
			default:
				if(localVars5[activePlayer2 * 73 + 31 + 0] != 0 && localVars5[activePlayer2 * 73 + 31 + 0] <= 17) {
					consumeKeyPress();
					aimAngle1 = false;
					aimAngle2 = false;
					// The computer's decision is applied on the 22nd frame of the phase, by
					// setting aimAngle1 or aimAngle2.
					if(++localVars5[activePlayer2 * 73 + 23] == 22) {
						if(aiDecision == 1) {
							aimAngle1 = true;
						} else {
							aimAngle2 = true;
						}
					}
				}
				if(aimAngle1 || aimAngle2) {
					if(aimAngle2) {
						// aimAngle1 sets bit 0x100 and aimAngle2 clears it; the phases below read
						// the choice from that bit.
						localVars5[activePlayer2 * 73 + 2] &= ~0x100;
					} else {
						localVars5[activePlayer2 * 73 + 2] |= 0x100;
					}
					aimAngle1 = false;
					aimAngle2 = false;
					ghostSlot = null;
					// Clearing ghostBall lets the next phase build its own prompt.
					ghostBall = null;
					switch(localVars5[activePlayer2 * 73 + 4]) {
					case 6:
						localVars5[activePlayer2 * 73 + 4] = 10;
						frame = 0;
						break;
					case 7:
						// Group 1 goes to side 0 when 0x100 is set, and to the other side when it
						// is clear. Slot 6 becomes the mask of the on-turn side's group.
						localVars5[activePlayer2 * 73 + 5] = (localVars5[activePlayer2 * 73 + 31 + 0] == 0 && (localVars5[activePlayer2 * 73 + 2] & 0x100) != 0) || (localVars5[activePlayer2 * 73 + 31 + 0] != 0 && (localVars5[activePlayer2 * 73 + 2] & 0x100) == 0) ? 1 : 2;
						localVars5[activePlayer2 * 73 + 6] = 1 << (localVars5[activePlayer2 * 73 + 31 + 0] == 0 ? localVars5[activePlayer2 * 73 + 5] : 3 - localVars5[activePlayer2 * 73 + 5]);
						breakEventFlag = -100;
						localVars5[activePlayer2 * 73 + 4] = 1;
						dialog = new TextItem(this);
						dialog.setText(getPlayerLabel(localVars5[activePlayer2 * 73 + 31 + 0], false) + " - " + replacePlaceholder(getString(289), getString((localVars5[activePlayer2 * 73 + 31 + 0] == 0 && localVars5[activePlayer2 * 73 + 5] == 1) || (localVars5[activePlayer2 * 73 + 31 + 0] != 0 && localVars5[activePlayer2 * 73 + 5] == 2) ? 70 : 71)), 0);
						break;
					case 8:
						if((localVars5[activePlayer2 * 73 + 2] & 0x100) != 0) {
							setUnit(0, 0, anchorX[0], anchorY[0]);
							localVars5[activePlayer2 * 73 + 4] = 2;
						} else {
							localVars5[activePlayer2 * 73 + 4] = 1;
						}
						if(localVars5[activePlayer2 * 73 + 0] == 0 && (localVars5[activePlayer2 * 73 + 2] & 0x100000) != 0 && ((localVars5[activePlayer2 * 73 + 6] & 0x0800) == 0 || (localVars5[activePlayer2 * 73 + 2] & 0x200000) != 0)) {
							dialog = new TextItem(this);
							dialog.setText(replacePlaceholder(getString(281 + nextRandom(2)), getPlayerLabel(localVars5[activePlayer2 * 73 + 31 + 0], false)), 0);
						}
						break;
					case 9:
						if((localVars5[activePlayer2 * 73 + 2] & 0x100) == 0) {
							int tmp = localVars5[activePlayer2 * 73 + 31 + 0];
							localVars5[activePlayer2 * 73 + 31 + 0] = localVars5[activePlayer2 * 73 + 31 + 1];
							localVars5[activePlayer2 * 73 + 31 + 1] = tmp;
						}
						localVars5[activePlayer2 * 73 + 30] = localVars5[activePlayer2 * 73 + 31 + 0];
						dialog = new TextItem(this);
						dialog.setText(replacePlaceholder(getString(249), getPlayerLabel(localVars5[activePlayer2 * 73 + 31 + 0], true)), 0);
						localVars5[activePlayer2 * 73 + 4] = 2;
						break;
					case 12:
						if((localVars5[activePlayer2 * 73 + 2] & 0x100) == 0) {
							int tmp = localVars5[activePlayer2 * 73 + 31 + 0];
							localVars5[activePlayer2 * 73 + 31 + 0] = localVars5[activePlayer2 * 73 + 31 + 1];
							localVars5[activePlayer2 * 73 + 31 + 1] = tmp;
						}
						dialog = new TextItem(this);
						dialog.setText(replacePlaceholder(getString(232), getPlayerLabel(localVars5[activePlayer2 * 73 + 31 + 0], false)), 0);
						localVars5[activePlayer2 * 73 + 4] = 1;
						break;
					case 13:
						if((localVars5[activePlayer2 * 73 + 2] & 0x100) != 0) {
							localVars5[activePlayer2 * 73 + 2] |= 0x800;
							// A mask of -1 makes every ball a valid target.
							localVars5[activePlayer2 * 73 + 6] = -1;
						} else {
							localVars5[activePlayer2 * 73 + 2] &= ~0x800;
						}
						localVars5[activePlayer2 * 73 + 4] = 1;
						break;
					default:
						break;
					}
				}
				consumeKeyPress();
				break;
			}
		}
		if(aimAngle1) {
			setScene(12);
		}
	}
}
