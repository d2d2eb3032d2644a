import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class PoolMIDlet extends MIDlet {

    public short[] itemTable;
    public short screenWidth;
    public short screenHeight;
    public boolean[] keyHeld = new boolean[17];
    public Image imageBanner;

    public int selectedIndex;
    public int pocketCount;
    public int contentHeight;

    public int[] animationTable;
    public byte[][] levelData;
    public Image imageT2;
    public Player[] audios;
    public FrameTimerTask state2;
    public int seq;
    public int activePlayer2;
    public int activePlayer;
    public TextItem[] balls = new TextItem[11];
    public Image arrowImage2;
    public int brightness, lightX, lightZ, currentLevel;

    public Image background;

    public byte drawnMode = -1;
    public char[] charBuffer = new char[8];

    public int defaultFlagsA, bestLevel;
    public int[] counters = new int[6], stats = new int[26];

    public int[] bestScores = new int[12];
    public int level, frameB, playMode;
    public int[] iconOffsets;

    public int panelScale;
    public int aimedBall;
    public int delay;
    public int lastAction;
    public byte[] ballGroups;
    public byte[] ballToColor;
    public int[] anchorX;
    public int[] anchorY;
    public TextItem dialog;

    public int[] ballData = new int[73 * 2];
    public byte[][] ballNumbers = new byte[2][];
    public int[][] ballAngles = new int[2][];
    public int[][] ballRotations = new int[2][];
    public int[][] ballVx = new int[2][];
    public int[][] posX = new int[2][];
    public int[][] posY = new int[2][];
    public int[][] ballMass = new int[2][];
    public int[][] angles = new int[2][];
    public int[][] accelerationX = new int[2][];
    public int[][] ballPocketed = new int[2][];

    public final int screenCenter() {
        if (selectedIndex != -1) {
            if (keyHeld[5]) {
                //selection status, key pressed
                short i = itemTable[(selectedIndex * 3) + 1];
                if (i < 0) {
                    return (int) i;
                }

                setScene(i);
            } else {
                int previousIndex = selectedIndex;
                int step = (keyHeld[2] ? -1 : 0) + (keyHeld[8] ? 1 : 0);

                if (step != 0) {
                    boolean searching = true;

                    // move the selection, wrapping around and skipping entries that cannot be selected
                    while (searching) {
                        selectedIndex += step;
                        if (selectedIndex < 0) {
                            selectedIndex = itemTable.length / 3 - 1;
                        } else if (selectedIndex >= itemTable.length / 3) {
                            selectedIndex = 0;
                        }

                        int type = itemTable[selectedIndex * 3 + 2];
                        // An entry can be selected only if its type is in this list and flag 0x20
                        // of its item is clear.
                        if ((type == 5 || type == 16 || type == 6 || type == 2 || type == 17 || type == 3
                                || type == 1 || type == 8 || type == 11)
                                && (balls[selectedIndex].flags & 0x20) == 0) {
                            searching = false;
                        }
                    }

                    refreshMenu();
                    return -1;
                }
            }
        } else if ((drawnMode == 2 || drawnMode == 5) && contentHeight + 16 > screenHeight - 10 - 10) {
            // scroll the text view
            if (keyHeld[2]) {
                if (pocketCount < 4) {
                    pocketCount = 0;
                } else {
                    pocketCount -= 4;
                }
            } else if (keyHeld[8]) {
                // The scroll offset moves in steps of 4 and is clamped to 0..contentHeight + 16 -
                // view. For example content 300 on a 200-pixel screen gives a maximum offset of
                // 136.
                if (pocketCount >= contentHeight + 16 - (screenHeight - 10 - 10) - 4) {
                    pocketCount = contentHeight + 16 - (screenHeight - 10 - 10);
                } else {
                    pocketCount += 4;
                }
            }
        }

        return -1;
    }

    /**
     * Writes the low 24 bits in RGB byte order and drops the top byte. For example 0x123456 gives
     * 0x12, 0x34, 0x56.
     */
    public final void writeColor24(byte[] target, int offset, int value) {
        target[offset + 0] = (byte) (value >> 16);
        target[offset + 1] = (byte) (value >> 8);
        target[offset + 2] = (byte) value;
    }

    public final Figure loadFigure(int dataOffset, int dataLength, int textureType) {
        byte[] data;
        Figure result = null;

        try {
            data = readBytes(dataOffset, dataLength);

            // A texture type of -1000 - n selects ball n, so -1003 means ball 3.
            if (textureType <= -1000) {
                int texturenum = -1000 - textureType;
                // Keeps the high nibble of each channel and scales it by 14, so every channel
                // stays within 0..210 and cannot spill into the next. For example 0xF0 becomes
                // 210.
                int color = ((iconOffsets[ballToColor[texturenum]] & 0xf0f0f0) >> 4) * 14;
                int secondColor = ballData[(activePlayer2 * 73) + 0] != 0 && texturenum >= 9 ? 14540253 : color;

                writeColor24(data, 899, color);
                writeColor24(data, 896, secondColor);
            } else if (dataOffset == 73865) {
                int color = colorForLevel(this.brightness);
                writeColor24(data, 1620, color);
                // Masking each channel before scaling keeps the per-channel result exact, so no
                // bits carry into the neighbouring channel. For example 0x808080 gives 0x606060
                // here and 0x404040 on the next line.
                writeColor24(data, 1623, (color & 0xfcfcfc) * 3 >> 2);
                writeColor24(data, 1626, ((color & 0xfefefe) >> 1));
            } else if (dataOffset == 76428) {
                int color = colorForLevel(this.brightness);
                // Raises each channel by a quarter of its distance to 256. Subtraction binds
                // tighter than the shifts, so each term is ((256 - c) >> 2) << shift. For example
                // a channel of 128 becomes 160 and a channel of 0 becomes 64.
                writeColor24(data, 336, color +
                        (256 - ((color & 16711680) >> 16) >> 2 << 16) +
                        (256 - (((color & 65280) >> 8)) >> 2 << 8) +
                        (256 - (color & 255) >> 2));
            } else if (textureType >= 0 && textureType <= 10) {
                int[] colorOffsets = new int[]{
                        0x3A4, 0x39E, 0x3A1, 0x3AA, 0x3A7, 0x3B0,
                        0x3AA, 0x3AD, 0x3B3, 0x3B6,
                        0x41F, 0x419, 0x41C, 0x422, 0x425
                };
                byte firstOffset = 0;
                byte[] paletteIndices = readBytes(82457, 55);
                byte[] palette = readBytes(82512, 180);

                // Each figure has its own group of five colour offsets in colorOffsets, starting
                // at 0, 5 or 10.
                if (dataOffset == 78348) {
                    firstOffset = 0x0;
                } else if (dataOffset == 79622) {
                    firstOffset = 0x5;
                } else {
                    firstOffset = 0xa;
                }

                for (int part = 0; part < 0x5; ++part) {
                    // Each palette record is 10 bytes with RGB at bytes 3..5. Each texture type
                    // uses a row of 5 palette indices, so type 2, part 1 reads paletteIndices[11].
                    writeColor24(data, colorOffsets[firstOffset + part],
                            (palette[paletteIndices[textureType * 5 + part] * 10 + 3] & 0xff) << 0x10 |
                                    (palette[paletteIndices[textureType * 5 + part] * 10 + 4] & 0xff) << 0x8 |
                                    (palette[paletteIndices[textureType * 5 + part] * 10 + 5] & 0xff));
                }
            }

            // Textures are attached only after the figure is built from the modified data.
            result = new Figure(data);

            if (dataOffset == 68191) {
                result.setTexture(new Texture(readBytes(68691, 5174), true));
            } else if (dataOffset == 87703) {
                result.setTexture(new Texture(readBytes(82692, 2102), true));
            } else if (dataOffset == 88839) {
                result.setTexture(new Texture(readBytes(84794, 2102), true));
            }

        } catch (Exception e) {
        }

        // Reset whether or not loading succeeded. On any exception the result is null, or a figure
        // without its texture.
        state2.lastFrameTime = 0;

        return result;
    }

    public final void initFigures(boolean reuseFigures, boolean setBackground, boolean createBall, boolean createTable) {
        // Slots 12 and 32 are reloaded only when figures are not reused.
        if (!reuseFigures) {
            figures[12] = loadFigure(73865, 2563, -1);
            figures[32] = loadFigure(76428, 590, -1);
        }

        int[] coordinates;

        if (createTable) {
            coordinates = this.readInts(0xA262, 152);
            // The table holds (offset, length) pairs, one per value of activePlayer. The type
            // passed equals activePlayer, so types 0..10 are recoloured by loadFigure.
            figures[37 + this.activePlayer] = loadFigure(
                    coordinates[this.activePlayer << 1],
                    coordinates[1 + (this.activePlayer << 1)],
                    this.activePlayer);
        }

        panelScale = 0;
    }

    public final void createPart(int arg0) {
        int ballNumber = ballNumbers[activePlayer2][arg0];

        if (ballNumber < 0) {
            // A negative ball number is stored as -100 - n, so -103 is ball 3.
            ballNumber = -100 - ballNumber;
        }

        figures[16 + arg0] = loadFigure(77018, 1330, -1000 - ballNumber);
    }

    public final void prepareTransforms() {
        figures[0] = null;

        // give every newly created ball figure a random orientation
        for (int index = 0; index < ballNumbers[activePlayer2].length; ++index) {

            if (figures[16 + index] == null) {
                createPart(index);

                AffineTrans rotation = new AffineTrans();
                AffineTrans combined = new AffineTrans();
                // 4096 is one full unit: a unit axis, and a random angle across a whole turn. Only
                // newly created figures get this random X then Z rotation.
                rotation.setRotation(new Vector3D(4096, 0, 0), this.nextRandom(4096));
                combined.mul(transforms[16 + index], rotation);
                transforms[16 + index] = combined;
                rotation.setRotation(new Vector3D(0, 0, 4096), this.nextRandom(4096));
                combined.mul(transforms[16 + index], rotation);
                transforms[16 + index] = combined;
            }
        }

        delay = 900;
    }

    public final void projectToScreen(float[] in, int[] out) {
        // Input coordinates are scaled by -1000 into world units before the camera offset is
        // subtracted.
        Vector3D vpp = new Vector3D((int) (-1000.0f * in[0]) - cameraPosition.getX(), (int) (-1000.0f * in[1]) - cameraPosition.getY(), (int) (-1000.0f * in[2]) - cameraPosition.getZ());
        Vector3D up = new Vector3D(0, 1, 0);
        Vector3D vpn = new Vector3D(0, 0, 1);
        AffineTrans lookAt = new AffineTrans();

        lookAt.lookAt(vpp, up, vpn);

        AffineTrans skybox = new AffineTrans();
        skybox.rotationX(cameraRotation.getY());

        AffineTrans rotMapTrans = new AffineTrans();
        rotMapTrans.rotationY(cameraRotation.getX());

        AffineTrans exposure = new AffineTrans();
        AffineTrans proj2 = new AffineTrans();

        // The camera pitch (taken from cameraRotation y) is applied after the yaw (taken from
        // cameraRotation x), and both are applied after the look-at transform.
        exposure.mul(skybox, rotMapTrans);
        proj2.mul(exposure, lookAt);

        Vector3D v = proj2.transform(new Vector3D(0, 0, 0));
        int h = (this.screenWidth > this.screenHeight ? this.screenWidth : this.screenHeight) * 4 / 3;

        // The focal length is 4/3 of the larger screen side, for example 426 on a 240x320 screen.
        // The transformed z must be nonzero.
        out[0] = (this.screenWidth >> 1) + h * v.getX() / v.getZ();
        out[1] = (this.screenHeight >> 1) + h * v.getY() / v.getZ();
    }

    public Vector3D[] positions = new Vector3D[16 + 40];

    public final void renderFigure(int fnum, Vector3D vpn, Vector3D vuv, Effect3D fx) {
        Vector3D vpp = new Vector3D(
                positions[fnum].getX() - cameraPosition.getX(),
                positions[fnum].getY() - cameraPosition.getY(),
                positions[fnum].getZ() - cameraPosition.getZ());
        AffineTrans tViewPlat = new AffineTrans();
        tViewPlat.lookAt(vpp, vuv, vpn);
        AffineTrans skybox = new AffineTrans();
        skybox.rotationX(cameraRotation.getY());
        AffineTrans rotMapTrans = new AffineTrans();
        rotMapTrans.rotationY(cameraRotation.getX());
        AffineTrans rotTrans = new AffineTrans();
        AffineTrans exposure = new AffineTrans();
        AffineTrans proj2 = new AffineTrans();
        rotTrans.mul(skybox, rotMapTrans);
        exposure.mul(rotTrans, tViewPlat);
        // The figure's own transform is applied first, then the view, then the camera rotation.
        proj2.mul(exposure, transforms[fnum]);

        FigureLayout proj = new FigureLayout(
                proj2,
                512, 512,
                this.screenWidth >> 1,
                this.screenHeight >> 1);

        proj.setPerspective(
                1,
                0x2000,
                this.screenWidth < this.screenHeight ? 0x17f : fixedAtan2(this.screenWidth, -(this.screenHeight * 0x3 >> 0x1)) * 0x100 / 0x168);

        graphics3d.renderFigure(figures[fnum], 0, 0, proj, fx);
    }

    public Graphics3D graphics3d;
    public Figure[] figures = new Figure[16 + 40];
    public AffineTrans[] transforms = new AffineTrans[16 + 40];
    public Vector3D cameraPosition = new Vector3D();
    public Vector3D cameraRotation = new Vector3D();

    public final void paint(Graphics g, int clearColor, int x, int y, int w, int h, Figure shadow) {
        if (clearColor == -1) {
            // -1 draws the background image anchored top-left, -2 leaves the target untouched, and
            // any other value fills the given rectangle with that colour.
            g.drawImage(background, 0, 0, 0x14);
        } else if (clearColor != -2) {
            g.setColor(clearColor);
            g.fillRect(x, y, w, h);
        }

        Effect3D fx = new Effect3D();
        Vector3D vpn = new Vector3D(0, 0, 1);
        Vector3D vuv = new Vector3D(0, 1, 0);

        graphics3d.bind(g);

        boolean center = false;

        for (int i = 0; i < figures.length; i++) {
            // Ball slots 16..31 are drawn only while their z position is not positive. All other
            // occupied slots are always drawn.
            if (figures[i] != null && (i < 16 || i > 31 || positions[i].getZ() <= 0)) {
                renderFigure(i, vpn, vuv, fx);
                center = true;
            }

            // Flushes after slot 12 and after slot 31, but only if something was rendered since
            // the last flush. This keeps earlier groups as separate batches from later ones.
            if ((i == 12 || i == 31) && center) {
                graphics3d.flush();
                center = false;
            }
        }

        graphics3d.flush();
        graphics3d.release(g);
    }

    public final void setRotation2(int id, float param2, float param3, float param4, float param5) {
        AffineTrans tLight = transforms[id];
        // Axis components are scaled by 16 and the angle is converted from degrees to 4096 units
        // per turn, both negated. For example 90 degrees becomes -1024.
        tLight.setRotation(new Vector3D((int) (-param2 * 16.0f), (int) (-param3 * 16.0f), (int) (-param4 * 16.0f)), (int) (-param5 * 4096.0f / 360.0f));
    }

    public final void rotate(int mid, float lelem1, float lelem2, float lelem3, float lelem4) {
        AffineTrans rotation = new AffineTrans();
        AffineTrans combined = new AffineTrans();
        rotation.setRotation(new Vector3D((int) (-lelem1 * 16.0f), (int) (-lelem2 * 16.0f), (int) (-lelem3 * 16.0f)), (int) (-lelem4 * 4096.0f / 360.0f));
        // The new rotation is multiplied on the left of the existing transform. setRotation2
        // instead replaces the rotation of the stored transform in place.
        combined.mul(rotation, transforms[mid]);
        transforms[mid] = combined;
    }

    public final int findEmptySlot() {
        //find the last empty slot for new item
        int n = -1;

        // Returns the highest zero slot among stats[8..25], or -1 if none is zero.
        for (int slot = 0; slot < 18; ++slot) {
            if (stats[8 + slot] == 0) {
                n = slot;
            }
        }

        return n;
    }

    public final int getFrameIndex(int a) {
        int b = 52;

        // 0 maps to 46, values below 3 (including negatives) to 47, 3 to 48, 4..6 to 49, 7 to 50,
        // 17 to 52 and everything else to 51.
        if (a == 0) {
            b = 46;
        } else if (a < 3) {
            b = 47;
        } else if (a == 3) {
            b = 48;
        } else if (a < 7) {
            b = 49;
        } else if (a == 7) {
            b = 50;
        } else if (a != 17) {
            b = 51;
        }

        return b;
    }

    public final int colorForLevel(int value) {
        int first;
        int blue;

        // Meant for inputs 0..255. For example 0 gives 0x00AA00, 128 gives 0x0064C8 and 255 gives
        // 0xC80104.
        if (value <= 0x80) {
            first = 0xaa - ((value * 0x46) >> 0x7);
            blue = 0xc8 - (((0x80 - value) * (0x80 - value) * 0xc8) >> 0xe);

            return 0 | first << 0x8 | blue << 0x0;
        } else {
            first = 0xc8 - (((0xff - value) * (0xff - value) * 0xc8) >> 0xe);
            int green = 0xc8 - ((value * 0x64) >> 0x7);
            blue = 0xc8 - (((value - 0x80) * (value - 0x80) * 0xc8) >> 0xe);
            return first << 0x10 | green << 0x8 | blue << 0x0;
        }
    }

    public final int rainbowColor(int hue) {
        int rgb = 0;

        for (int base = 0; base < 3; base += 1) {
            // The three channels are offset by 85, about a third of the cycle. The mask keeps the
            // phase within 0..255.
            int phase = (hue - (base * 85) + 256) & 255;
            int dtmp;
            if (phase < 43) {
                dtmp = phase * 6;
            } else if (phase < 128) {
                dtmp = 256;
            } else if (phase < 171) {
                dtmp = 1020 - (phase * 6);
            } else {
                dtmp = 0;
            }

            // Each channel stays between 0x88 and 0xAA, so hue 0 gives 0x8888AA.
            rgb |= ((0x88 + (dtmp * 34 >> 8)) << (16 - (8 * base)));
        }

        return rgb;
    }

    public final void loadLevelData() {
        // Five ints per game mode: anchor X offset, anchor Y offset, group offset, colour offset
        // and ball count. Lengths passed to readInts are in bytes, hence count << 2.
        int[] offsets = readInts(41470, 100);

        anchorX = readInts(
                offsets[ballData[(activePlayer2 * 73) + 0] * 5 + 0],
                offsets[ballData[(activePlayer2 * 73) + 0] * 5 + 4] << 2);

        anchorY = readInts(
                offsets[ballData[(activePlayer2 * 73) + 0] * 5 + 1],
                offsets[ballData[(activePlayer2 * 73) + 0] * 5 + 4] << 2);

        ballGroups = readBytes(
                offsets[ballData[(activePlayer2 * 73) + 0] * 5 + 2],
                offsets[ballData[(activePlayer2 * 73) + 0] * 5 + 4]);

        ballToColor = readBytes(
                offsets[ballData[(activePlayer2 * 73) + 0] * 5 + 3],
                offsets[ballData[(activePlayer2 * 73) + 0] * 5 + 4]);
    }

    public final void initUnit() {
        loadLevelData();

        angles[activePlayer2] = new int[anchorX.length];
        accelerationX[activePlayer2] = new int[anchorX.length];
        ballPocketed[activePlayer2] = new int[anchorX.length];
        posX[activePlayer2] = new int[anchorX.length];
        posY[activePlayer2] = new int[anchorX.length];
        ballMass[activePlayer2] = new int[anchorX.length];
        ballAngles[activePlayer2] = new int[anchorX.length];
        ballRotations[activePlayer2] = new int[anchorX.length];
        ballVx[activePlayer2] = new int[anchorX.length];

        ballNumbers[activePlayer2] = new byte[ballGroups.length];
        System.arraycopy(anchorX, 0, posX[activePlayer2], 0, anchorX.length);
        System.arraycopy(anchorY, 0, posY[activePlayer2], 0, anchorX.length);
        System.arraycopy(ballGroups, 0, ballNumbers[activePlayer2], 0, ballGroups.length);

        int index;
        int other;
        int tmpX;
        int tmpY;
        // shuffle the starting positions of the balls
        switch (ballData[(activePlayer2 * 73) + 0]) {
            case 1:
                // Mode 1 swaps positions only among balls numbered 2..8. The loop always ends
                // because the current ball itself qualifies. Ball numbers stay in their slots.
                for (index = 0; index < ballNumbers[activePlayer2].length; ++index) {
                    if (ballNumbers[activePlayer2][index] > 1 && ballNumbers[activePlayer2][index] < 9) {
                        do {
                            other = this.nextRandom(ballNumbers[activePlayer2].length);
                        } while (ballNumbers[activePlayer2][other] <= 1 || ballNumbers[activePlayer2][other] >= 9);

                        tmpX = posX[activePlayer2][index];
                        posX[activePlayer2][index] = posX[activePlayer2][other];
                        posX[activePlayer2][other] = tmpX;
                        tmpY = posY[activePlayer2][index];
                        posY[activePlayer2][index] = posY[activePlayer2][other];
                        posY[activePlayer2][other] = tmpY;
                    }
                }
                break;
            case 2:
                // Mode 2 swaps positions among balls numbered 2..5.
                for (index = 0; index < ballNumbers[activePlayer2].length; ++index) {
                    if (ballNumbers[activePlayer2][index] > 1 && ballNumbers[activePlayer2][index] < 6) {
                        do {
                            other = this.nextRandom(ballNumbers[activePlayer2].length);
                        } while (ballNumbers[activePlayer2][other] <= 1 || ballNumbers[activePlayer2][other] >= 6);

                        tmpX = posX[activePlayer2][index];
                        posX[activePlayer2][index] = posX[activePlayer2][other];
                        posX[activePlayer2][other] = tmpX;
                        tmpY = posY[activePlayer2][index];
                        posY[activePlayer2][index] = posY[activePlayer2][other];
                        posY[activePlayer2][other] = tmpY;
                    }
                }
                break;
            case 3:
            case 4:
                // Modes 3 and 4 shuffle every position except index 0.
                for (index = 1; index < ballNumbers[activePlayer2].length; ++index) {
                    other = this.nextRandom(ballNumbers[activePlayer2].length - 1) + 1;
                    tmpX = posX[activePlayer2][index];
                    posX[activePlayer2][index] = posX[activePlayer2][other];
                    posX[activePlayer2][other] = tmpX;
                    tmpY = posY[activePlayer2][index];
                    posY[activePlayer2][index] = posY[activePlayer2][other];
                    posY[activePlayer2][other] = tmpY;
                }
        }

        for (index = 0; index < ballNumbers[activePlayer2].length; ++index) {
            posX[activePlayer2][index] += nextRandom(513) - 256;
            posY[activePlayer2][index] += nextRandom(513) - 256;
            // Both start equal to the jittered position.
            ballAngles[activePlayer2][index] = posX[activePlayer2][index];
            ballRotations[activePlayer2][index] = posY[activePlayer2][index];
        }

        aimedBall = -100;
        lastAction = 0;

        // Field 2 and field 1 are reset only when field 28 is zero and this is player 0 or field
        // 32 is 1. Otherwise field 2 keeps only the bits in 0x1ff0000.
        if (ballData[(activePlayer2 * 73) + 28] == 0 && (activePlayer2 == 0 || ballData[(activePlayer2 * 73) + (31 + 1)] == 1)) {
            ballData[(activePlayer2 * 73) + 2] = defaultFlagsA;
            ballData[(activePlayer2 * 73) + 1] = bestLevel;
        } else {
            ballData[(activePlayer2 * 73) + 2] &= 0x1ff0000;
        }

        ballData[(activePlayer2 * 73) + 2] |= 1024;
        ballData[(activePlayer2 * 73) + 3] = 11;
        ballData[(activePlayer2 * 73) + 4] = 0;
        ballData[(activePlayer2 * 73) + 8] = -1;
        ballData[(activePlayer2 * 73) + 16] = -1;
        ballData[(activePlayer2 * 73) + 17] = -1;
        ballData[(activePlayer2 * 73) + 5] = -1;
        ballData[(activePlayer2 * 73) + 20] = -1;
        ballData[(activePlayer2 * 73) + 27] = -1;
        ballData[(activePlayer2 * 73) + 24] = -1;
        ballData[(activePlayer2 * 73) + 25] = 0;
        ballData[(activePlayer2 * 73) + 26] = 0;
        ballData[(activePlayer2 * 73) + 14] = 0;
        ballData[(activePlayer2 * 73) + 15] = 0;
        ballData[(activePlayer2 * 73) + 11] = 0;
        ballData[(activePlayer2 * 73) + 12] = 0;
        ballData[(activePlayer2 * 73) + 29] = 0;
        ballData[(activePlayer2 * 73) + 9] = 60;
        ballData[(activePlayer2 * 73) + 10] = 2880;

        switch (ballData[(activePlayer2 * 73) + 0]) {
            case 0:
                ballData[(activePlayer2 * 73) + 6] = 6;
                break;
            case 1:
            case 2:
                ballData[(activePlayer2 * 73) + 6] = 2;
                ballData[(activePlayer2 * 73) + 7] = 1;
                break;
            case 3:
                ballData[(activePlayer2 * 73) + 6] = -1;
                break;
            case 4:
                ballData[(activePlayer2 * 73) + 2] |= 8192;
                ballData[(activePlayer2 * 73) + 6] = -1;
                ballData[(activePlayer2 * 73) + 4] = 2;
        }
    }

    public final void setUnit(int index, int number, int x, int y) {
        ballNumbers[activePlayer2][index] = (byte) number;
        posX[activePlayer2][index] = x;
        posY[activePlayer2][index] = y;
        ballMass[activePlayer2][index] = 0;
        ballAngles[activePlayer2][index] = x;
        ballRotations[activePlayer2][index] = y;
        ballVx[activePlayer2][index] = 0;
        ballPocketed[activePlayer2][index] = 0;

        // The figure is created only if the slot is empty, so an existing figure keeps its
        // orientation.
        if (figures[16 + index] == null) {
            createPart(index);
        }
    }

    public final void startLevel() {
        if (ballData[(activePlayer2 * 73) + 0] == 4) {
            dialog = new TextItem(this);
            dialog.setText(replacePlaceholder(getString(249), getPlayerLabel(ballData[(activePlayer2 * 73) + (31 + 0)], true)), 0);
        } else if (activePlayer2 == 0) {
            dialog = new TextItem(this);
            dialog.setText(300, 0);
            dialog.selected = 0;
        } else {
            dialog = new TextItem(this);
            dialog.setText(179 + ballData[(activePlayer2 * 73) + (31 + 1)], ballData[(activePlayer2 * 73) + (31 + 1)]);
            dialog.selected = 1;
        }

        this.initUnit();
        // Set after initUnit because initUnit overwrites field 2 or masks it to 0x1ff0000 and so
        // would clear bit 8.
        ballData[(activePlayer2 * 73) + 2] |= 8;
    }
}
