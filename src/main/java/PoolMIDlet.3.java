import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class PoolMIDlet extends MIDlet {

	public short screenWidth, screenHeight;
	public byte state = -1;
	public TextItem cueBall;
	public TextItem leftSoftKey;
	public int aimAngle;
	public int power;
	public boolean actionQueued;
	public boolean aiming;
	public int [] frameData;
	public int activePlayer2;
	public int starMask;
	public TextItem dialog;
	public Image frameImage;
	public Image highlightImage;
	public Image cursorImage;
	public Image bigImage;
	public Image[] digitImages;
	public int defaultFlagsA;
	public int[] stats = new int[26];
	public int[] ballData = new int[2 * 73];
	public int[][] posX = new int[2][];
	/**
	 * Draws a framed box from a nine-patch frame image. The interior is either
	 * tiled from the image's center piece or filled with a solid color, then
	 * the corners and the tiled edges are drawn around it.
	 *
	 * @param g      The graphics context to draw on.
	 * @param indx   The index of the frame image; its 13 layout values start at
	 *               {@code frameData[indx * 13]}.
	 * @param x      The x-coordinate of the inner area.
	 * @param y      The y-coordinate of the inner area.
	 * @param width  The width of the inner area.
	 * @param height The height of the inner area.
	 */
	public final void drawNinePatch(Graphics g, int indx, int x, int y, int width, int height) {
		Image image = digitImages[indx];
			// Each frame has 13 values. Offsets 2, 3 and 4 are the left, tile and right piece
			// widths, and 5, 6 and 7 the top, tile and bottom heights. Offsets 8 to 11 say how far
			// the left, right, top and bottom borders reach outside the inner area. Offset 12 is a
			// fill color, or -1 to tile.
			if (this.frameData[indx * 13 + 12] == -1) { // no fill color: tile the center piece
			// The tile sizes at offsets 3 and 6 must be positive, or this loop and the edge loops
			// never advance.
			for (int m = 0; m < height; m += frameData[indx * 13 + 6]) {
				int clipBottom = frameData[indx * 13 + 6];
				// The last tile is clipped to what remains: a width of 50 with 16-pixel tiles
				// draws at 0, 16, 32 and 48, the last clipped to 2 pixels.
				if (clipBottom > height - m) {
					clipBottom = height - m;
				}
				for (int n = 0; n < width; n += frameData[indx * 13 + 3]) {
					int clipLeft = frameData[indx * 13 + 3];
					if (clipLeft > width - n) {
						clipLeft = width - n;
					}
					g.setClip(n + x, m + y, clipLeft, clipBottom);
					// Shifting the image back by the left width and top height puts its center
					// piece at the clip origin; anchor 20 is TOP|LEFT.
					g.drawImage(image, n + x - frameData[indx * 13 + 2], m + y - frameData[indx * 13 + 5], 20);
				}
			}
		} else {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			g.setColor(frameData[indx * 13 + 12]);
			g.fillRect(x, y, width, height);
		}
		// draw corner pieces
		g.setClip(x - frameData[indx * 13 + 8], y - frameData[indx * 13 + 10], frameData[indx * 13 + 2], frameData[indx * 13 + 5]);
		g.drawImage(image, x - frameData[indx * 13 + 8], y - frameData[indx * 13 + 10], 20);
		g.setClip(x + width - frameData[indx * 13 + 4] + frameData[indx * 13 + 9], y - frameData[indx * 13 + 10], frameData[indx * 13 + 4], frameData[indx * 13 + 5]);
		// Right pieces align the image's right edge with x + width plus the right outset, so no
		// offset into the image is needed.
		g.drawImage(image, x + (width + frameData[indx * 13 + 9]) - image.getWidth(), y - frameData[indx * 13 + 10], 20);
		g.setClip(x - frameData[indx * 13 + 8], y + height - frameData[indx * 13 + 7] + frameData[indx * 13 + 11], frameData[indx * 13 + 2], frameData[indx * 13 + 7]);
		// Bottom pieces align the image's bottom edge with y + height plus the bottom outset.
		g.drawImage(image, x - frameData[indx * 13 + 8], y + (height + frameData[indx * 13 + 11]) - image.getHeight(), 20);
		g.setClip(x + width - frameData[indx * 13 + 4] + frameData[indx * 13 + 9], y + height - frameData[indx * 13 + 7] + frameData[indx * 13 + 11], frameData[indx * 13 + 4], frameData[indx * 13 + 7]);
		g.drawImage(image, x + (width + frameData[indx * 13 + 9]) - image.getWidth(), y + (height + frameData[indx * 13 + 11]) - image.getHeight(), 20);
		// draw top and bottom
		for (int o = frameData[indx * 13 + 2] - frameData[indx * 13 + 8], p = width + frameData[indx * 13 + 9] - frameData[indx * 13 + 4]; o < p; o += frameData[indx * 13 + 3]) {
			int clipLeft = frameData[indx * 13 + 3];
			if (clipLeft > p - o) {
				clipLeft = p - o;
			}
			g.setClip(o + x, y - frameData[indx * 13 + 10], clipLeft, frameData[indx * 13 + 5]);
			g.drawImage(image, o + x - frameData[indx * 13 + 2], y - frameData[indx * 13 + 10], 20);
			g.setClip(x + o, y + (height - frameData[indx * 13 + 7] + frameData[indx * 13 + 11]), clipLeft, frameData[indx * 13 + 7]);
			g.drawImage(image, o + x - frameData[indx * 13 + 2], y + (height + frameData[indx * 13 + 11]) - image.getHeight(), 20);
		}
		// draw left and right
		for (int m2 = frameData[indx * 13 + 5] - frameData[indx * 13 + 10], npm = height + frameData[indx * 13 + 11] - frameData[indx * 13 + 7]; m2 < npm; m2 += frameData[indx * 13 + 6]) {
			int clipBottom = frameData[indx * 13 + 6];
			if (clipBottom > npm - m2) {
				clipBottom = npm - m2;
			}
			g.setClip(x - frameData[indx * 13 + 8], y + m2, frameData[indx * 13 + 2], clipBottom);
			g.drawImage(image, x - frameData[indx * 13 + 8], y + m2 - frameData[indx * 13 + 5], 20);
			g.setClip(x + (width - frameData[indx * 13 + 4] + frameData[indx * 13 + 9]), y + m2, frameData[indx * 13 + 4], clipBottom);
			g.drawImage(image, x + (width + frameData[indx * 13 + 9]) - image.getWidth(), y + m2 - frameData[indx * 13 + 5], 20);
		}
		// Leaves the clip at the full screen for whatever is drawn next.
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Chooses the texts of the two soft-key slots for the current state.
	 * States without an entry leave the slots unchanged.
	 */
	public final void layoutForType() {
		int leftItem = -1;
		int rightItem = -1;
		switch (this.state) {
			case 9: {
				leftItem = 24;
				rightItem = -1;
				break;
			}
			case 21: {
				leftItem = 24;
				rightItem = 1;
				break;
			}
			case 35:
			case 34:
			case 33:
			case 32:
			case 22:
			case 20:
			case 8: {
				leftItem = 24;
				rightItem = -1;
				break;
			}
			case 28: {
				leftItem = 24;
				rightItem = 1;
				break;
			}
			case 0:
			case 1:
			case 2: {
				leftItem = -1;
				rightItem = -1;
				break;
			}
			case 16: {
				leftItem = 24;
				rightItem = 1;
				break;
			}
			case 23: {
				// 262144 is bit 18 of defaultFlagsA.
				if (((this.ballData[0] != 4) && ((this.defaultFlagsA & 262144) == 0)) || (this.starMask != 0)) {
					leftItem = 24;
					rightItem = 5;
				} else {
					leftItem = 24;
					rightItem = -1;
				}
				break;
			}
			case 4: {
				leftItem = 24;
				rightItem = 1;
				break;
			}
			case 6:
			case 5:
			case 7: {
				leftItem = 24;
				rightItem = 1;
				break;
			}
			case 15:
			case 36: {
				leftItem = 75;
				rightItem = 74;
				break;
			}
			case 18: {
				leftItem = 24;
				rightItem = 5;
				break;
			}
			case 17: {
				leftItem = 24;
				rightItem = 2;
				break;
			}
			case 10: {
				leftItem = 24;
				rightItem = 2;
				break;
			}
			case 13: {
				leftItem = 75;
				rightItem = 74;
				break;
			}
			case 19: {
				leftItem = 24;
				rightItem = 2;
				break;
			}
			case 12: {
				leftItem = 24;
				rightItem = 1;
				break;
			}
			case 30:
			case 31: {
				leftItem = -1;
				rightItem = 2;
				break;
			}
			case 29: {
				leftItem = 4;
				rightItem = 2;
				break;
			}
			case 25:
			case 26: {
				if (this.stats[2] == -1) {
					leftItem = 4;
					rightItem = 5;
				} else {
					leftItem = -1;
					rightItem = -1;
				}
				break;
			}
			case 24: {
				leftItem = 4;
				rightItem = 2;
				break;
			}
			case 3: {
				leftItem = 0;
				rightItem = 1;
				break;
			}
			case 27: {
				if ((this.stats[2] == -1)
						&& (this.stats[6] == -1)
						&& (this.stats[7] == -1)) {
					leftItem = 4;
					rightItem = 5;
				} else {
					leftItem = -1;
					rightItem = -1;
				}
				break;
			}
			case 11: {
				// ballData holds one 73-int record per player, picked by activePlayer2. Any of the
				// low three bits at offset 2 hides both keys.
				if ((this.ballData[this.activePlayer2 * 73 + 2] & 7) != 0) {
					leftItem = -1;
					rightItem = -1;
				} else if (this.dialog != null) {
					leftItem = -1;
					rightItem = -1;
				} else {
					switch (this.ballData[this.activePlayer2 * 73 + 4]) {
						case 3:
						case 4: {
							// An offset-31 value from 1 to 17 hides the left key; 0 or above 17
							// shows it.
							if ((this.ballData[this.activePlayer2 * 73 + 31 + 0] != 0) && (this.ballData[this.activePlayer2 * 73 + 31 + 0] <= 17)) {
								leftItem = -1;
							} else {
								leftItem = 24;
							}
							rightItem = 4;
							break;
						}
						case 7: {
							if ((this.ballData[this.activePlayer2 * 73 + 31 + 0] != 0) && (this.ballData[this.activePlayer2 * 73 + 31 + 0] <= 17)) {
								leftItem = -1;
								rightItem = -1;
							} else {
								leftItem = 71;
								rightItem = 70;
							}
							break;
						}
						case 9:
						case 12:
						case 8:
						case 13: {
							if ((this.ballData[this.activePlayer2 * 73 + 31 + 0] != 0) && (this.ballData[this.activePlayer2 * 73 + 31 + 0] <= 17)) {
								leftItem = -1;
								rightItem = -1;
							} else {
								leftItem = 75;
								rightItem = 74;
							}
							break;
						}
						case 2:
						case 11: {
							leftItem = -1;
							rightItem = 4;
							break;
						}
						case 1: {
							if (((this.ballData[this.activePlayer2 * 73 + 2] & 16) != 0)
									&& ((this.ballData[this.activePlayer2 * 73 + 31 + 0] == 0) || (this.ballData[this.activePlayer2 * 73 + 31 + 0] > 17))) {
								leftItem = 24;
							} else leftItem = -1;
							rightItem = 4;
							break;
						}
						case 6: {
							if ((this.ballData[this.activePlayer2 * 73 + 31 + 0] != 0) && (this.ballData[this.activePlayer2 * 73 + 31 + 0] <= 17)) {
								leftItem = -1;
								rightItem = -1;
							} else {
								leftItem = 73;
								rightItem = 72;
							}
							break;
						}
						case 5:
						case 10: {
							leftItem = -1;
							rightItem = -1;
							break;
						}
						// An unlisted value at offset 4 returns without touching the slots.
						default:
							return;
					}
				}
				break;
			}
			case 14: {
				leftItem = 3;
				rightItem = 2;
				break;
			}
			default:
				return;
		}
		this.setSlots(leftItem, rightItem);
	}

	/**
	 * Flags the given soft-key item as activated, provided its slot
	 * currently holds an entry.
	 *
	 * @param item The soft-key item that was selected.
	 */
	public final void markSlotDirty(TextItem item) {
		// Checking the index keeps a null item from matching an empty slot, whose field is also
		// null.
		if (item == this.cueBall && this.aimAngle != -1) {
			this.actionQueued = true;
		} else if (item == this.leftSoftKey && this.power != -1) {
			this.aiming = true;
		}
	}

	/**
	 * Updates the texts of the two soft-key slots. Nothing is done if both
	 * slots already hold the requested entries; -1 leaves a slot empty.
	 *
	 * @param leftSlot  The text index for the left slot.
	 * @param rightSlot The text index for the right slot.
	 */
	public final void setSlots(int leftSlot, int rightSlot) {
		// Unchanged indices skip rebuilding and re-laying out both texts.
		if ((leftSlot == this.aimAngle)
				&& (rightSlot == this.power)) {
			return;
		}
		// clear the slots first
		if (this.cueBall != null) {
			this.cueBall = null;
			this.aimAngle = -1;
		}
		if (this.leftSoftKey != null) {
			this.leftSoftKey = null;
			this.power = -1;
		}
		// left slot
		if (leftSlot != -1) {
			this.cueBall = new TextItem(this);
			// Text is limited to half the screen less 10 pixels, e.g. 110 on a 240-pixel screen.
			// Only the first line's width becomes the item width.
			this.cueBall.layoutText(this.getString(leftSlot), 13, 0, (screenWidth >> 1) - 8 - 2);
			this.cueBall.width = this.cueBall.lineWidths[0];
		}
		// The index is stored even when -1, so after this call cueBall is non-null exactly when
		// aimAngle is not -1.
		this.aimAngle = leftSlot;
		// right slot
		if (rightSlot != -1) {
			this.leftSoftKey = new TextItem(this);
			this.leftSoftKey.layoutText(this.getString(rightSlot), 13, 0, (screenWidth >> 1) - 8 - 2);
			this.leftSoftKey.width = this.leftSoftKey.lineWidths[0];
		}
		// Likewise leftSoftKey is non-null exactly when power is not -1.
		this.power = rightSlot;
	}

	}
