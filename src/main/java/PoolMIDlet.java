import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PoolMIDlet extends MIDlet {
    final static int RECORD_SIZE = 73;
    public boolean[] keyHeld = new boolean[17];
    public boolean[] keyUp = new boolean[17];
    public boolean[] keyPressed = new boolean[17];
    public TextItem[] items = new TextItem[11];
    public long randomSeed;
    public short screenWidth;
    public short screenHeight;
    public GameView canvas;
    public FrameTimerTask frameTask;
    public Timer timer;
    public Display display;
    public Font font;
    public int frame;
    public boolean busy;
    public boolean painting;
    public boolean dirty;
    public byte state = -1;
    public byte drawnMode = -2;
    public byte previousState;
    public int loadProgress;
    public boolean paused = true;
    public boolean rightSoftFired;
    public int vibrationStep = -1;
    public TextItem rightSoftKey;
    public TextItem leftSoftKey;
    public int softKeySlide;
    public int rightSoftTextId;
    public int leftSoftTextId;
    public boolean leftSoftFired;
    // Soft-key presses from the phone's thread, taken by the next gameTick as leftSoftFired and
    // rightSoftFired.
    public boolean leftSoftPressed;
    public boolean rightSoftPressed;
    public boolean wasPaused;
    public byte[][] dataChunks = new byte[2][];
    public char[] textChars;
    public short[] textOffsets;
    public byte[] cardLevels;
    public int[] ballColors;
    public int[] frameData;
    public int[] portraitOffsets;
    public short[] cushions;
    public short[] pockets;
    public int menuPanelX;
    public int menuPanelY;
    public int bottomY;
    public int cursorPos;
    public int goalImageX;
    public short[] itemTable;
    public int selectedIndex;
    public int listScroll;
    public int contentHeight;
    public Graphics3D g3d;
    public Figure[] figures = new Figure[56];
    public Vector3D[] figurePositions = new Vector3D[56];
    public AffineTrans[] figureTransforms = new AffineTrans[56];
    public Vector3D cameraPosition = new Vector3D();
    public Vector3D cameraRotation = new Vector3D();
    public int activeRecord;
    public int cameraMode;
    public int pocketCamera;
    public int pocketCameraTimer;
    public int pocketCameraScore;
    public int panelScale;
    public int panelScaleTarget;
    public int aimStep;
    public int chosenOpponents;
    public int aimedBall;
    public int aimOffset;
    public int remarkDelay;
    public int aiChoice;
    public int playerListTimer;
    public byte[] startBallNumbers;
    public byte[] ballToColor;
    public int[] startPosX;
    public int[] startPosY;
    public String playerName;
    public byte[] largeFontWidths;
    public byte[] smallFontWidths;
    public TextItem dialog;
    public TextItem decisionPrompt;
    public TextItem opponentAnswer;
    public Image background;
    public Image selectionArrowImage;
    public Image largeFontImage;
    public Image smallFontImage;
    public Image speechTailImage;
    public Image sliderMarkerImage;
    public Image ratingBarImage;
    public Image ratingStarsImage;
    public Image cueBallImage;
    public Image gameCountImage;
    public Image arrowImage;
    public Image blockedPlacementImage;
    public Image ballNumberImage;
    public Image avatarImage;
    public Image shotModesImage;
    public Image scoreBarImage;
    public Image thinkingBottomImage;
    public Image thinkingTopImage;
    public Image groupIconsImage;
    public Image sparkleImage;
    public Image selectedMarkImage;
    public Image gaugeImage;
    public Image aimTargetImage;
    public Image rowStripImage;
    public Image rowStripEndImage;
    public Image flagsImage;
    public Image freeShotImage;
    public Image[] ballIcons;
    public Image[] ninePatchImages;
    public Image[] portraits = new Image[17];
    public Image lockedImage;
    public Image goalImage;
    public Image coinImage;
    public int[] trackTable;
    public byte[][] soundData;
    public Player[] players;
    public int flags;
    public int clothHue;
    public int unlockedOpponents;
    public int shownAchievements;
    public int pendingAchievements;
    public int defaultRules;
    public int defaultAimingAid;
    public int level;
    public int frameB;
    public int selectedCue;
    public int backgroundHue;
    public char[] nameChars = new char[8];
    public int[] careerData = new int[26];
    public int[] quickGameStats = new int[6];
    public int[] careerStats = new int[12];
    public byte[] ballStatus = new byte[2];
    public int[] gamesPerMatch = new int[2];
    /**
     * Two 73-int records, the quick game (0) and the career (1); record p starts at index p * RECORD_SIZE.
     */
    public int[] matchData = new int[146];
    public byte[][] ballNumbers = new byte[2][];
    public int[][] prevPosX = new int[2][];
    public int[][] prevPosY = new int[2][];
    public int[][] prevPosZ = new int[2][];
    public int[][] posX = new int[2][];
    public int[][] posY = new int[2][];
    public int[][] posZ = new int[2][];
    public int[][] ballDirX = new int[2][];
    public int[][] ballDirY = new int[2][];
    public int[][] ballSpeed = new int[2][];

    public PoolMIDlet() {
        try {
            InputStream is = getClass().getResourceAsStream("/rditch");
            dataChunks[0] = new byte[41470];
            // The array is allocated before the read, so a missing resource leaves it zero-filled,
            // not null.
            new DataInputStream(is).readFully(dataChunks[0]);
            is.close();
        } catch (Exception e) {
        }
        System.gc();

        canvas = new GameView(this);

        // This is a small, plain, proportional font (size 8, style 0, face 64).
        font = Font.getFont(64, 0, 8);
        g3d = new Graphics3D();
        for (int i = 0; i < 56; ++i) {
            figurePositions[i] = new Vector3D();
            figureTransforms[i] = new AffineTrans();
            // Every one of the 56 transforms starts as the identity.
            figureTransforms[i].setIdentity();
        }
        screenWidth = (short) canvas.getWidth();
        screenHeight = (short) canvas.getHeight();

        display = Display.getDisplay(this);
        frameTask = new FrameTimerTask(this);
        timer = new Timer();
        // Fires every 67 ms, about 15 times a second, starting at once on the timer thread.
        timer.schedule(frameTask, 0L, 67L);

        for (int i = 0; i < 11; ++i) {
            items[i] = new TextItem(this);
        }

        setScene(0);
    }

    /**
     * showLoadProgress is called with rising values from 0 to 100 between the load phases.
     */
    public final void initGame() {
        showLoadProgress(0);
        if (!loadRecord()) {
            // no saved record: start from defaults
            selectedCue = 0;
            flags = 0;
            clothHue = 0;
            backgroundHue = 0;
            pendingAchievements = 0;
            unlockedOpponents = 7;
            shownAchievements = 1;
            defaultRules = 29032448;
            defaultAimingAid = 1;
            level = 3;
            frameB = 1;
            // This is the first entry of record 1, the career's kind. It is saved in four bytes, so -1
            // survives a reload.
            matchData[RECORD_SIZE] = -1;
            for (int i = 0; i < 8; ++i)
                nameChars[i] = i == 0 ? 'A' : ' ';
        }
        showLoadProgress(10);
        try {
            textChars = new char[17222];
            // One more offset than strings: string i occupies textChars from textOffsets[i] up to
            // textOffsets[i + 1]. The offsets are shorts, so the running total must stay below
            // 32768.
            textOffsets = new short[381];
            InputStream textStream = getClass().getResourceAsStream("/text");
            DataInputStream dis = new DataInputStream(textStream);
            for (int i = 0; i < 380; ++i) {
                char[] chars = dis.readUTF().toCharArray();
                System.arraycopy(chars, 0, textChars, textOffsets[i], chars.length);
                textOffsets[i + 1] = (short) (textOffsets[i] + chars.length);
            }
            textStream.close();
        } catch (Exception e) {
        }
        buildName();
        showLoadProgress(30);

        blockedPlacementImage = loadImage(8512, 555);
        ballNumberImage = loadImage(13968, 308);
        avatarImage = loadImage(15258, 156);
        shotModesImage = loadImage(15414, 351);
        scoreBarImage = loadImage(16137, 139);
        thinkingBottomImage = loadImage(1882, 350);
        thinkingTopImage = loadImage(3375, 157);
        groupIconsImage = loadImage(15765, 372);
        selectedMarkImage = loadImage(2919, 127);
        freeShotImage = loadImage(3046, 197);
        aimTargetImage = loadImage(3243, 132);
        coinImage = loadImage(3886, 436);
        ratingBarImage = loadImage(15112, 146);
        ratingStarsImage = loadImage(14569, 543);
        cueBallImage = loadImage(2232, 283);
        gameCountImage = loadImage(2515, 404);
        arrowImage = loadImage(14386, 183);
        showLoadProgress(45);
        selectionArrowImage = loadImage(3532, 354);
        largeFontImage = loadImage(9067, 2239);
        smallFontImage = loadImage(11306, 2662);
        speechTailImage = loadImage(1449, 159);
        sliderMarkerImage = loadImage(1608, 274);
        goalImage = loadImage(16276, 505);
        largeFontWidths = readBytes(0, 95);
        smallFontWidths = readBytes(95, 95);
        cardLevels = readBytes(190, 51);
        ballColors = readInts(565, 44);
        frameData = readInts(609, 520);
        portraitOffsets = readInts(1129, 320);
        cushions = readShorts(241, 288);
        pockets = readShorts(529, 36);

        showLoadProgress(60);
        ballIcons = new Image[11];
        for (int i = 0; i < 11; ++i) {
            ballIcons[i] = loadTintedPng(14276, 110,
                    ballColors[i], 0x00FFFFFF);
        }

        // frameData rows are 13 ints wide: [0] = offset, [1] = length
        ninePatchImages = new Image[10];
        for (int i = 0; i < 10; ++i) {
            // A zero length marks a row with no image, so that ninePatchImages entry stays null.
            if (frameData[i * 13 + 1] != 0)
                ninePatchImages[i] = loadImage(frameData[i * 13 + 0], frameData[i * 13 + 1]);
        }
        showLoadProgress(70);
        loadMusic();
        // dataChunks[0] is released, with a collection, before the 53909-byte dataChunks[1] is
        // allocated, so the two buffers are never held together.
        dataChunks[0] = null;
        System.gc();
        dataChunks[1] = new byte[53909];
        showLoadProgress(80);
        try {
            InputStream r0Stream = getClass().getResourceAsStream("/r0");
            new DataInputStream(r0Stream).readFully(dataChunks[1]);
            r0Stream.close();
        } catch (Exception e) {
        }
        System.gc();
        showLoadProgress(100);
    }

    /**
     * Returns true only if the marker byte matched and every field was read. If an exception
     * occurs partway, the fields read so far stay overwritten and the caller falls back to its
     * defaults.
     */
    public final boolean loadRecord() {
        boolean loaded = false;
        try {
            // With create set to false, this throws when no save exists, and the catch turns that
            // into a false result.
            RecordStore rs = RecordStore.openRecordStore("PP3", false);
            ByteArrayInputStream bis;
            // The record is already copied into a byte array, so the store can be closed before
            // parsing.
            try {
                bis = new ByteArrayInputStream(rs.getRecord(1));
            } finally {
                rs.closeRecordStore();
            }
            // 105 marks a valid save
            if (readLittleEndian(bis, 1) == 105) {
                flags = readLittleEndian(bis, 1);
                clothHue = readLittleEndian(bis, 1);
                backgroundHue = readLittleEndian(bis, 1);
                selectedCue = readLittleEndian(bis, 1);
                unlockedOpponents = readLittleEndian(bis, 4);
                shownAchievements = readLittleEndian(bis, 4);
                pendingAchievements = readLittleEndian(bis, 4);
                defaultRules = readLittleEndian(bis, 4);
                defaultAimingAid = readLittleEndian(bis, 1);
                level = readLittleEndian(bis, 1);
                frameB = readLittleEndian(bis, 1);
                for (int i = 0; i < 8; i++)
                    nameChars[i] = (char) readLittleEndian(bis, 2);
                for (int i = 0; i < 26; i++)
                    careerData[i] = readLittleEndian(bis, 4);
                for (int i = 0; i < 6; i++)
                    quickGameStats[i] = readLittleEndian(bis, 4);
                for (int i = 0; i < 12; i++)
                    careerStats[i] = readLittleEndian(bis, 4);
                for (int p = 0; p < 2; ++p) {
                    ballStatus[p] = (byte) readLittleEndian(bis, 1);
                    gamesPerMatch[p] = readLittleEndian(bis, 4);
                    for (int k = 0; k < RECORD_SIZE; ++k)
                        matchData[p * RECORD_SIZE + k] = readLittleEndian(bis, 4);
                    int n = readLittleEndian(bis, 1);
                    // When the count is 0, nothing is allocated and the ten arrays for this record
                    // keep whatever they held.
                    if (n != 0) {
                        ballNumbers[p] = new byte[n];
                        prevPosX[p] = new int[n];
                        prevPosY[p] = new int[n];
                        prevPosZ[p] = new int[n];
                        posX[p] = new int[n];
                        posY[p] = new int[n];
                        posZ[p] = new int[n];
                        ballDirX[p] = new int[n];
                        ballDirY[p] = new int[n];
                        ballSpeed[p] = new int[n];
                        for (int i = 0; i < n; ++i) {
                            // The byte cast restores the sign of the value saved in four bytes.
                            ballNumbers[p][i] = (byte) readLittleEndian(bis, 4);
                            prevPosX[p][i] = readLittleEndian(bis, 4);
                            prevPosY[p][i] = readLittleEndian(bis, 4);
                            prevPosZ[p][i] = readLittleEndian(bis, 4);
                            posX[p][i] = readLittleEndian(bis, 4);
                            posY[p][i] = readLittleEndian(bis, 4);
                            posZ[p][i] = readLittleEndian(bis, 4);
                            ballDirX[p][i] = readLittleEndian(bis, 4);
                            ballDirY[p][i] = readLittleEndian(bis, 4);
                            ballSpeed[p][i] = readLittleEndian(bis, 4);
                        }
                    }
                }
                loaded = true;
            }
            bis.close();
        } catch (Exception e) {
        }
        return loaded;
    }

    /**
     * The field order and byte widths here must match loadRecord exactly, or every later field is
     * read at the wrong offset.
     */
    public final void saveRecord() {
        try {
            // Deleting the store first means the new store holds one record, which MIDP numbers 1,
            // the id loadRecord fetches. A missing store throws, which is ignored.
            RecordStore.deleteRecordStore("PP3");
        } catch (Exception e) {
        }
        System.gc();
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            writeLittleEndian(bos, 105, 1);
            writeLittleEndian(bos, flags, 1);
            writeLittleEndian(bos, clothHue, 1);
            writeLittleEndian(bos, backgroundHue, 1);
            writeLittleEndian(bos, selectedCue, 1);
            writeLittleEndian(bos, unlockedOpponents, 4);
            writeLittleEndian(bos, shownAchievements, 4);
            writeLittleEndian(bos, pendingAchievements, 4);
            writeLittleEndian(bos, defaultRules, 4);
            writeLittleEndian(bos, defaultAimingAid, 1);
            writeLittleEndian(bos, level, 1);
            writeLittleEndian(bos, frameB, 1);
            for (int i = 0; i < 8; i++)
                writeLittleEndian(bos, nameChars[i], 2);
            for (int i = 0; i < 26; i++)
                writeLittleEndian(bos, careerData[i], 4);
            for (int i = 0; i < 6; i++)
                writeLittleEndian(bos, quickGameStats[i], 4);
            for (int i = 0; i < 12; i++)
                writeLittleEndian(bos, careerStats[i], 4);
            for (int p = 0; p < 2; ++p) {
                writeLittleEndian(bos, ballStatus[p], 1);
                writeLittleEndian(bos, gamesPerMatch[p], 4);
                for (int k = 0; k < RECORD_SIZE; ++k)
                    writeLittleEndian(bos, matchData[p * RECORD_SIZE + k], 4);
                // A count of 0 stands for a null set. The count is one byte, so at most 255
                // entries per record survive a reload. All ten parallel arrays are indexed up to
                // ballNumbers[p].length, so each must be at least that long.
                if (ballNumbers[p] != null) {
                    writeLittleEndian(bos, ballNumbers[p].length, 1);
                    for (int i = 0; i < ballNumbers[p].length; ++i) {
                        writeLittleEndian(bos, ballNumbers[p][i], 4);
                        writeLittleEndian(bos, prevPosX[p][i], 4);
                        writeLittleEndian(bos, prevPosY[p][i], 4);
                        writeLittleEndian(bos, prevPosZ[p][i], 4);
                        writeLittleEndian(bos, posX[p][i], 4);
                        writeLittleEndian(bos, posY[p][i], 4);
                        writeLittleEndian(bos, posZ[p][i], 4);
                        writeLittleEndian(bos, ballDirX[p][i], 4);
                        writeLittleEndian(bos, ballDirY[p][i], 4);
                        writeLittleEndian(bos, ballSpeed[p][i], 4);
                    }
                } else {
                    writeLittleEndian(bos, 0, 1);
                }
            }
            bos.close();
            byte[] data = bos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("PP3", true);
            try {
                rs.addRecord(data, 0, data.length);
                // Only a written save counts as stored, so the dirty flag is cleared here; after a
                // failed one it stays set and the next save tries again.
                dirty = false;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        frameTask.nextFrameTime = 0;
    }

    /**
     * Reads size bytes low byte first, each masked to 0..255, so bytes 0x01 0x02 give 0x0201 =
     * 513. One-byte fields therefore come back unsigned: a value of -1 written in one byte reads
     * back as 255. At end of stream read() returns -1, which the mask turns into 0xFF.
     */
    public final int readLittleEndian(ByteArrayInputStream bis, int size) {
        int n = 0;
        for (int i = 0; i < size; ++i)
            n += (bis.read() & 0xFF) << (8 * i);
        return n;
    }

    /**
     * Writes the low size bytes of n, low byte first, and drops the rest: 513 with size 2 writes
     * 0x01, 0x02, and with size 1 writes only 0x01.
     */
    public final void writeLittleEndian(ByteArrayOutputStream bos, int n, int size) {
        for (int i = 0; i < size; ++i)
            bos.write(n >> (8 * i));
    }

    /**
     * Values above 30 flip to minus half the excess, so 40 becomes -5. Values from 1 to 30 become
     * 0, and values of 0 or less are left unchanged.
     */
    public final void showSoftKeys() {
        if (softKeySlide > 30)
            softKeySlide = -((softKeySlide - 30) >> 1);
        else if (softKeySlide > 0)
            softKeySlide = 0;
    }

    /**
     * One 67 ms step: latches the keys GameView reported, advances the frame counter and the
     * soft-key slide, then runs the current scene. busy is held for the whole step so that paint
     * waits for it.
     */
    public final void gameTick() {
        if (paused)
            return;
        busy = true;
        // A press holds a key until its release or until consumeKeyPress clears it, which then
        // keeps it quiet until it is pressed again.
        for (int i = 0; i < 17; ++i) {
            if (keyPressed[i]) {
                keyHeld[i] = true;
                keyPressed[i] = false;
                showSoftKeys();
            } else if (keyUp[i]) {
                keyHeld[i] = false;
            }
        }
        // The soft keys are taken the same way, so a press while a step runs waits for the next.
        if (leftSoftPressed) {
            leftSoftPressed = false;
            leftSoftFired = true;
        }
        if (rightSoftPressed) {
            rightSoftPressed = false;
            rightSoftFired = true;
        }
        ++frame;
        if (softKeySlide < 45)
            ++softKeySlide;
        switch (state) {
        case 0:
            // The splash stays about two seconds before loading starts.
            if (frame * 67 >= 2010) {
                initGame();
                setScene(2);
            }
            break;
        case 2:
            if (frame > 30 || consumeKeyPress() != -1)
                setScene(3);
            break;
        case 11:
            // A match that was hidden resumes in its menu.
            if (wasPaused) {
                setScene(12);
            } else {
                // Play time counts in frames: for quick games, or for the career's kind.
                if (activeRecord == 0)
                    ++quickGameStats[0];
                else
                    ++careerStats[matchData[RECORD_SIZE] * 6];
                updateFrame();
            }
            break;
        default:
            menuTick();
            break;
        }
        busy = false;
    }

    /**
     * Runs the menu and information scenes. handleMenuKeys moves the selection and enters a row's
     * scene; the negative codes of the rows are their actions. The left soft key selects or goes
     * on, the right one goes back.
     */
    public final void menuTick() {
        switch (state) {
        case 8:
            // The two colour rows slide with left and right, 0 to 255, and the preview is drawn
            // again.
            if ((keyHeld[4] || keyHeld[6]) && selectedIndex != -1 && itemTable[selectedIndex * 3 + 2] == 16) {
                int colorValue = (selectedIndex == 0 ? clothHue : backgroundHue) + (keyHeld[6] ? 8 : -8);
                colorValue = colorValue < 0 ? 0 : colorValue > 255 ? 255 : colorValue;
                if (selectedIndex == 0)
                    clothHue = colorValue;
                else
                    backgroundHue = colorValue;
                dirty = true;
                drawnMode = -2;
                refreshScene();
            }
            break;
        case 17:
            // Left and right move the cursor over the eight characters; up and down step the
            // character at it through the glyphs of the bitmap font.
            if (keyHeld[4] || keyHeld[6]) {
                items[1].cursor = (items[1].cursor + (keyHeld[6] ? 1 : 7)) & 7;
                consumeKeyPress();
            } else if (keyHeld[2] || keyHeld[8]) {
                String glyphs = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
                int c = glyphs.indexOf(nameChars[items[1].cursor]) + (keyHeld[2] ? 1 : glyphs.length() - 1);
                nameChars[items[1].cursor] = glyphs.charAt(c % glyphs.length());
                dirty = true;
                consumeKeyPress();
            }
            break;
        case 18:
        case 19:
            // Each row shows its value; left and right change it like fire does.
            for (int i = 0; i < itemTable.length / 3; ++i) {
                int code = itemTable[i * 3 + 1];
                if (code == -40)
                    items[i].variant = defaultAimingAid;
                else if (code == -41 || code == -43)
                    items[i].variant = gamesPerMatch[activeRecord];
                else if (code <= -116)
                    items[i].variant = (defaultRules & 1 << -code - 100) != 0 ? 1 : 0;
            }
            if ((keyHeld[4] || keyHeld[6]) && selectedIndex != -1 && itemTable[selectedIndex * 3 + 1] != -42)
                keyHeld[5] = true;
            break;
        case 23:
            // The 5 by 4 grid of opponents: 17 computer players, then Players 2 to 4.
            if (keyHeld[4] || keyHeld[6] || keyHeld[2] || keyHeld[8]) {
                selectedIndex = (selectedIndex + (keyHeld[6] ? 1 : keyHeld[4] ? 19 : keyHeld[8] ? 5 : 15)) % 20;
                consumeKeyPress();
            } else if (keyHeld[5]) {
                if (unlocked(selectedIndex))
                    chosenOpponents = matchData[0] == 4 || (defaultRules & 0x40000) != 0 ? chosenOpponents ^ 1 << selectedIndex
                            : 1 << selectedIndex;
                consumeKeyPress();
            } else if (leftSoftFired) {
                if (chosenOpponents == 0 && unlocked(selectedIndex))
                    chosenOpponents = 1 << selectedIndex;
                if (chosenOpponents != 0) {
                    // The player is entry 0; the chosen ones follow, then -1. Everyone starts
                    // with the lives of the lives variant.
                    int n = 1;
                    matchData[31] = 0;
                    for (int slot = 0; slot < 20; ++slot)
                        if ((chosenOpponents & 1 << slot) != 0)
                            matchData[31 + n++] = slot + 1;
                    for (; n < 21; ++n)
                        matchData[31 + n] = -1;
                    for (n = 0; n < 21; ++n)
                        matchData[52 + n] = gamesPerMatch[0];
                    matchData[2] &= ~8;
                    matchData[28] = 0;
                    setScene(14);
                }
            }
            break;
        case 28:
            // The cues and trophies turn with left and right; aimedBall follows aimOffset.
            if (keyHeld[4] || keyHeld[6]) {
                aimOffset = (aimOffset + (keyHeld[6] ? 256 : 4864 - 256)) % 4864;
                items[0].type = items[1].type = -1;
                consumeKeyPress();
            } else if ((keyHeld[5] || leftSoftFired) && (aimOffset >> 8) <= 10 && (shownAchievements & 1 << (aimOffset >> 8)) != 0) {
                selectedCue = aimOffset >> 8;
                items[0].type = -1;
                dirty = true;
                consumeKeyPress();
            }
            if (aimedBall == -100000)
                aimedBall = aimOffset;
            else if (aimedBall != aimOffset) {
                int d = (aimOffset - aimedBall + 4864 + 2432) % 4864 - 2432;
                aimedBall = d > -64 && d < 64 ? aimOffset : (aimedBall + (d > 0 ? 64 : -64) + 4864) % 4864;
            }
            break;
        case 9:
        case 20:
        case 22:
        case 30:
        case 31:
            // Speech pages scroll with up and down.
            items[0].scrollOffset += keyHeld[2] ? -2 : keyHeld[8] ? 2 : 0;
            break;
        default:
            break;
        }
        // The left soft key selects the row, but goes on in the rules screens.
        if (leftSoftFired && state != 18 && state != 19)
            keyHeld[5] = true;
        int action = -1;
        // Scenes 10, 23, 24, 28 and 29 keep the rows of the scene before, which are not theirs.
        if (itemTable != null && state != 10 && state != 23 && state != 24 && state != 28 && state != 29)
            action = handleMenuKeys();
        switch (action) {
        case -2:
            activeRecord = 0;
            setScene((matchData[2] & 8) != 0 ? 14 : 5);
            break;
        case -3:
        case -4:
            activeRecord = 1;
            if (matchData[RECORD_SIZE] < 0)
                newCareer();
            else if (action == -4)
                setScene(15);
            else
                // Slot 3 of the career record is 11 during a match, else the last ladder scene.
                setScene(matchData[RECORD_SIZE + 3] == 11 ? 14 : matchData[RECORD_SIZE + 3]);
            break;
        case -5:
            if (state == 21) {
                setScene(22);
            } else {
                matchData[0] = selectedIndex;
                activeRecord = 0;
                // One game a match; three lives each in the lives variant.
                gamesPerMatch[0] = selectedIndex == 4 ? 3 : 1;
                setScene(19);
            }
            break;
        case -6:
            cursorPos = 0;
            setScene(10);
            break;
        case -7:
            buildName();
            setScene(18);
            break;
        case -8:
            flags &= ~0x78;
            dirty = true;
            setScene(35);
            break;
        case -10:
            challenge();
            break;
        case -20:
        case -21:
        case -22:
            flags ^= action == -20 ? 4 : action == -21 ? 1 : 2;
            dirty = true;
            refreshMusic();
            refreshScene();
            break;
        case -40:
            defaultAimingAid = (defaultAimingAid + 1) % 3;
            dirty = true;
            consumeKeyPress();
            break;
        case -41:
        case -43:
            // Games per match run 1, 3, 5, 7, 9; lives 1 to 9.
            gamesPerMatch[activeRecord] = action == -41 ? (gamesPerMatch[activeRecord] + 2) % 10 | 1 : gamesPerMatch[activeRecord] % 9 + 1;
            consumeKeyPress();
            break;
        case -42:
            leftSoftFired = true;
            break;
        case -44:
            matchData[RECORD_SIZE] ^= 1;
            refreshScene();
            break;
        default:
            if (action <= -116) {
                defaultRules ^= 1 << -action - 100;
                dirty = true;
                consumeKeyPress();
            }
            break;
        }
        if (action == -1 || action == -42)
            softKeys();
        leftSoftFired = rightSoftFired = false;
    }

    /**
     * What the soft keys (and fire, on the screens without rows) do outside the menu rows: the
     * left key (leftSoftFired) goes on, the right key (rightSoftFired) goes back.
     */
    public final void softKeys() {
        int ap = activeRecord * 73;
        boolean on = leftSoftFired || keyHeld[5];
        switch (state) {
        case 3:
            if (rightSoftFired)
                destroyApp(true);
            break;
        case 10:
            // The help pages run from text 85 to 98.
            if (rightSoftFired || on && cursorPos == 13)
                setScene(6);
            else if (on) {
                ++cursorPos;
                refreshScene();
            }
            break;
        case 12:
            if (rightSoftFired)
                setScene(11);
            break;
        case 13:
            // Leaving keeps the match saved, to be continued from the menu.
            if (rightSoftFired)
                setScene(12);
            else if (leftSoftFired) {
                saveRecord();
                setScene(3);
            }
            break;
        case 14:
            if (on) {
                if ((matchData[ap + 2] & 8) == 0) {
                    startMatch();
                    // Solo runs are counted as they begin.
                    if (activeRecord == 0 && matchData[0] != 4 && (matchData[2] & 0x40000) != 0)
                        ++quickGameStats[4];
                }
                setScene(11);
            } else if (rightSoftFired)
                setScene((matchData[ap + 2] & 8) != 0 ? 36 : activeRecord == 0 ? 23 : 3);
            break;
        case 15:
            if (leftSoftFired)
                newCareer();
            else if (rightSoftFired)
                setScene(4);
            break;
        case 36:
            if (leftSoftFired) {
                matchData[ap + 2] &= ~8;
                saveRecord();
                setScene(3);
            } else if (rightSoftFired)
                setScene(14);
            break;
        case 18:
            if (on)
                startCareer();
            else if (rightSoftFired)
                setScene(17);
            break;
        case 19:
            if (on) {
                chosenOpponents = 0;
                setScene(23);
            } else if (rightSoftFired)
                setScene(5);
            break;
        case 23:
            if (rightSoftFired)
                setScene(19);
            break;
        case 24:
        case 25:
        case 26:
        case 27:
            if (on && (careerData[2] == -1 || state == 24))
                challenge();
            else if (rightSoftFired && careerData[2] == -1)
                setScene(3);
            break;
        case 29:
            if (on) {
                // The next challenger, as setScene 29 and drawScreen 3 pick it.
                matchData[ap + 31] = 0;
                matchData[ap + 32] = careerData[8 + findPlayerPlace() + (careerData[1] == 1 ? -1 : 1)];
                matchData[ap + 33] = -1;
                matchData[ap + 2] &= ~8;
                matchData[ap + 28] = 0;
                setScene(14);
            } else if (rightSoftFired)
                setScene(3);
            break;
        case 30:
        case 31:
            if (on)
                setScene(previousState);
            break;
        case 17:
            // Leaving before the ladder is seeded leaves no career behind.
            if (rightSoftFired) {
                if (careerData[8] == careerData[9])
                    matchData[RECORD_SIZE] = -1;
                setScene(3);
            }
            break;
        default:
            if (rightSoftFired)
                setScene(state == 7 || state == 9 || state == 35 ? 4 : state == 8 ? 7
                        : state == 20 ? 12 : state == 21 ? 6 : state == 22 ? 21 : state == 28 || state >= 32 ? 16 : 3);
            break;
        }
    }

    /**
     * Whether a slot of the opponents' grid can be chosen: Players 2 to 4 always, a computer
     * opponent once unlocked in unlockedOpponents.
     */
    public final boolean unlocked(int slot) {
        return slot >= 17 || (unlockedOpponents & 1 << slot) != 0;
    }

    /**
     * A new career begins with the player's name; its kind is 8-ball unless one was played.
     */
    public final void newCareer() {
        activeRecord = 1;
        if (matchData[RECORD_SIZE] < 0)
            matchData[RECORD_SIZE] = 0;
        setScene(17);
    }

    /**
     * Seeds the ladder, place 0 at the bottom to 17 at the top: the player at the bottom, then
     * the 17 opponents in their order, the champion on top.
     */
    public final void startCareer() {
        for (int i = 0; i < 26; ++i)
            careerData[i] = i > 8 ? i - 8 : 0;
        careerData[2] = careerData[6] = careerData[7] = -1;
        gamesPerMatch[1] = 1;
        matchData[RECORD_SIZE + 2] &= ~8;
        setScene(24);
    }

    /**
     * The next challenge: the player challenges the place above, or at the top defends it
     * against the place below.
     */
    public final void challenge() {
        careerData[1] = findPlayerPlace() == 17 ? 1 : 0;
        setScene(29);
    }

    /**
     * Lays the current scene out again with fresh values, keeping the selected row.
     */
    public final void refreshScene() {
        int row = selectedIndex;
        if (state != 8)
            consumeKeyPress();
        setScene(state);
        selectedIndex = row;
    }

    /**
     * Builds the player's name from the eight characters of nameChars, without the trailing
     * spaces.
     */
    public final void buildName() {
        int n = 8;
        while (n > 0 && nameChars[n - 1] == ' ')
            --n;
        playerName = new String(nameChars, 0, n);
    }


    public final void setScene( int newState )
    {
        // Every figureTransforms and items entry must already exist, because setIdentity and the image
        // reset below use them without a null check.
        for ( int i = 0; i < 56; i++ )
        {
            this.figures[ i ] = null;
            this.figureTransforms[ i ].setIdentity();
        }
        this.decisionPrompt = this.opponentAnswer = null;
        this.sparkleImage = this.rowStripImage = this.rowStripEndImage = this.flagsImage = this.gaugeImage = null;
        for ( int i = 0; i < 17; i++ )
            this.portraits[ i ] = null;
        for ( int i = 0; i < 11; i++ )
            this.items[ i ].image = null;
        this.lockedImage = null;
        // All scene images and figures were dropped just above, so collecting here frees them
        // before the new scene loads its own.
        System.gc();
        // previousState keeps the scene being left; case 12 checks it for 11.
        this.previousState = this.state;
        // Re-entering the same scene keeps the key state, the queued action and the frame counter.
        if ( newState != this.state )
        {
            // Reset input and per-scene flags when the scene changes.
            consumeKeyPress();
            this.rightSoftFired = this.leftSoftFired = false;
            this.frame = 0;
            this.state = ( byte ) newState;
        }
        this.frameTask.nextFrameTime = 0;
        showSoftKeys();
        this.wasPaused = false;
        // A pending, not yet shown achievement is displayed before these scenes.
        if ( ( newState == 3
                || newState == 25
                || newState == 26
                || newState == 27
                || newState == 24 ) && this.pendingAchievements != 0 )
            for ( int i = 0, mask = 1; i < 19; i++, mask <<= 1 )
                if ( ( this.pendingAchievements & mask ) != 0 )
                    if ( ( this.shownAchievements & mask ) == 0 )
                    {
                        // The requested scene is stored first so the recursive call saves it in
                        // previousState. Because 30 and 31 differ from it, that call also resets input
                        // and the frame counter. Neither 30 nor 31 is in the list above, so the
                        // recursion stops after one level.
                        this.state = ( byte ) newState;
                        this.setScene( i <= 10 ? 30 : 31 );
                        this.playMusic( -1 );
                        this.playMusic( 11 );
                        // Returning here skips the music and setup of the requested scene. Only
                        // the first unshown achievement is announced per call.
                        return;
                    }
                    else
                        this.pendingAchievements &= ~mask;
        // Scene 3 follows the music flag; scenes 11 and 24 to 27 stop all music.
        if ( newState == 3 )
            this.refreshMusic();
        else if ( newState == 11
                || newState == 24
                || newState == 25
                || newState == 26
                || newState == 27 )
            this.playMusic( -1 );
        switch ( newState )
        {
        case 0:
            this.items[ 1 ].setImage( this.loadImage( 16781, 12105 ) );
            break;
        case 2:
            this.items[ 0 ].setImage( this.loadImage( 66061, 1715 ) );
            break;
        case 3:
            // Pending changes are saved on returning to scene 3.
            if ( this.dirty ) this.saveRecord();
            this.cursorPos = 0;
            this.itemTable = this.readShorts( 42311, 30 );
            this.layoutItems( 0 );
            break;
        case 4:
            // The length argument counts bytes, as the offsets show: 42341 + 24 = 42365, where the
            // next table starts. With flag bits 3 to 6 (mask 120) all clear, 18 bytes are read,
            // which drops one row of three shorts.
            this.itemTable = this.readShorts( 42341, 24 - ( ( this.flags & 120 ) == 0 ? 6 : 0 ) );
            this.layoutItems( 0 );
            break;
        case 5:
            this.itemTable = this.readShorts( 42389, 30 );
            this.layoutItems( 0 );
            break;
        case 6:
            this.itemTable = this.readShorts( 42419, 12 );
            this.layoutItems( 0 );
            break;
        case 7:
        {
            this.itemTable = this.readShorts( 42443, 24 );
            int i = 0;
            // The three lines show string 30 or 31 for flag bits 2, 0 and 1, in that order.
            this.items[ i++ ].layout( replacePlaceholder( this.getString( 27 ), this.getString( ( this.flags & 4 ) == 0 ?
                        30 : 31 ) ), 5, 16777215, 92 );
            this.items[ i++ ].layout( replacePlaceholder( this.getString( 26 ), this.getString( ( this.flags & 1 ) == 0 ?
                        30 : 31 ) ), 5, 16777215, 92 );
            this.items[ i++ ].layout( replacePlaceholder( this.getString( 28 ), this.getString( ( this.flags & 2 ) == 0 ?
                        30 : 31 ) ), 5, 16777215, 92 );
            this.layoutItems( 0 );
        }
        break;
        case 8:
            this.itemTable = this.readShorts( 42467, 18 );
            this.figures[ 12 ] = this.loadFigure( 73865, 2563, -1 );

            this.figures[ 32 ] = this.loadFigure( 76428, 590, -1 );

            this.items[ 1 ].width = this.screenWidth;
            // Leaves one 22-pixel line per menu row after the first. 18 bytes give 9 shorts and 3
            // rows, so the height is screenHeight - 44.
            this.items[ 1 ].height = this.screenHeight - ( this.itemTable.length / 3 - 1 ) * 22;
            this.layoutItems( -1 );
            break;
        case 9:
            this.items[ 0 ].setSpeech( 79, 0 );
            this.itemTable = null;
            this.drawScreen( 0 );
            break;
        case 10:
            this.itemTable = new short[ 3 ];
            this.itemTable[ 0 ] = ( short ) ( 85 + this.cursorPos );
            this.itemTable[ 2 ] = 9;
            if ( this.cursorPos == 0 )
            {
                // When cursorPos is 0, the first page shows string 85 with the MIDlet-Version
                // property filled in.
                this.itemTable[ 0 ] = -1;
                this.items[ 0 ].layout( replacePlaceholder( this.getString( 85 ),
                        this.getAppProperty( "MIDlet-Version" ) ), 9, 0, 92 );
            }
            this.layoutItems( 0 );
            break;
        case 11:
            this.loadRackLayout();
            this.drawScreen( -1 );
            this.initFigures( false, false, true, true );
            this.prepareTransforms();
            break;
        case 12:
            if ( this.previousState == 11 )
            {
                // Holds key 5 one frame at a time until the dialog left over from scene 11 closes.
                while ( this.dialog != null )
                {
                    this.keyHeld[ 5 ] = true;
                    this.updateFrame();
                }
                // updateFrame may have moved to another scene, and laying out this menu would then
                // overwrite it.
                if ( this.state != 12 ) return;
            }
            this.itemTable = this.readShorts( 42509, 18 );
            this.layoutItems( 0 );
            break;
        case 13:
            this.itemTable = this.readShorts( 42527, 12 );
            this.layoutItems( 0 );
            break;
        case 14:
            if ( this.activeRecord == 0 )
            {
                int itemCount = 4;
                // The row count must match the lines written below. It is 5 when the kind is 4, 7
                // when flag 0x40000 is set, 5 when gamesPerMatch[0] is not 1, and 4 otherwise.
                if ( this.matchData[ 0 ] == 4 )
                    itemCount++;
                else if ( ( this.matchData[ 2 ] & 0x40000 ) != 0 )
                    itemCount += 3;
                else if ( this.gamesPerMatch[ 0 ] != 1 )
                    itemCount++;
                this.itemTable = new short[ itemCount * 3 ];
                for ( int i = 0; i < itemCount; i++ )
                {
                    this.itemTable[ i * 3 + 0 ] = -1;
                    this.itemTable[ i * 3 + 2 ] = 0;
                }
                this.itemTable[ 0 ] = 53;
                this.itemTable[ 1 * 3 + 2 ] = 14;
                this.itemTable[ 2 * 3 + 0 ] = ( short ) ( 16 + this.matchData[ 0 ] );
                int i = 3;
                if ( this.matchData[ 0 ] == 4 || ( this.matchData[ 2 ] & 0x40000 ) != 0 )
                {
                    int count = 0;
                    for ( int j = 0; j < 20; j++ )
                        if ( this.matchData[ this.activeRecord * 73 + 31 + j + 1 ] != -1 ) count++;
                    this.items[ i++ ].layout( replacePlaceholder( this.getString( 58 ),
                            String.valueOf( count ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                }
                this.items[ i++ ].layout( replacePlaceholder( this.getString( 57 ),
                        this.getPlayerLabel( this.matchData[ this.activeRecord * 73 + 31 + 0 ], false ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                if ( this.matchData[ 0 ] != 4 )
                    if ( ( this.matchData[ 2 ] & 0x40000 ) != 0 )
                    {
                        // Row i takes string 59 as a heading and the value goes into the following
                        // line, so i advances twice.
                        this.itemTable[ i++ * 3 ] = 59;
                        this.items[ i++ ].layout( replacePlaceholder( this.getString( 60 ),
                                String.valueOf( this.matchData[ 28 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                    }
                    else if ( this.gamesPerMatch[ 0 ] != 1 )
                        this.items[ i++ ].layout( replacePlaceholder( replacePlaceholder( this.getString( 56 ),
                                String.valueOf( ( ( this.matchData[ 28 ] & 0xF ) + ( ( this.matchData[ 28 ] & 0xF0 ) >> 4 ) ) + 1 ) ),
                                String.valueOf( this.gamesPerMatch[ 0 ] ), 2 ), 1, 0,
                                this.screenWidth - 14 - 10 - 8 );
            }
            else
            {
                // Falls back to the second entry when the first is 0.
                int opponent = ( this.matchData[ this.activeRecord * 73 + 31 + 0 ] == 0 ) ?
                        this.matchData[ this.activeRecord * 73 + 31 + 1 ] : this.matchData[ this.activeRecord * 73 + 31 + 0 ];
                int itemCount = 4;
                if ( this.matchData[ RECORD_SIZE + 3 ] == 11 )
                {
                    itemCount += 2;
                    if (this.gamesPerMatch[ 1 ] != 1)
                        itemCount++;
                }
                this.itemTable = new short[ itemCount * 3 ];
                for (int i = 0; i < itemCount; i++)
                {
                    this.itemTable[ i * 3 + 0 ] = -1;
                    this.itemTable[ i * 3 + 2 ] = 0;
                }
                this.itemTable[ 0 ] = 53;
                this.itemTable[ 1 * 3 + 2 ] = 14;
                this.itemTable[ 2 * 3 + 0 ] = this.matchData[ RECORD_SIZE ] == 0 ?
                        ( short ) 21 : ( short ) 22;
                this.items[ 3 ].layout( replacePlaceholder( this.getString( 54 ),
                        this.getString( this.rankNameId( this.findPlayerPlace() ) ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                if ( this.matchData[ RECORD_SIZE + 3 ] == 11 )
                {
                    this.items[ 4 ].layout( replacePlaceholder( this.getString( 55 ),
                            this.getPlayerLabel( opponent, false ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                    int i = 5;
                    if (this.gamesPerMatch[ 1 ] != 1)
                        items[ i++ ].layout( replacePlaceholder( replacePlaceholder( this.getString( 56 ),
                                String.valueOf( ( ( this.matchData[ RECORD_SIZE + 28 ] & 0xF ) + ( ( this.matchData[ RECORD_SIZE + 28 ] & 0xF0 ) >> 4 ) ) + 1 ) ),
                                String.valueOf( this.gamesPerMatch[ 1 ] ), 2 ), 1, 0,
                                this.screenWidth - 14 - 10 - 8 );
                    this.items[ i++ ].layout( replacePlaceholder( this.getString( 57 ),
                            this.getPlayerLabel( this.matchData[ this.activeRecord * 73 + 31 + 0 ], false ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                }
            }
            this.layoutItems( 2 );
            break;
        case 15:
        case 36:
            // Scenes 15 and 36 share this setup.
            this.items[ 0 ].setImage( this.loadImage( 46455, 162 ) );
            this.items[ 0 ].height += 4;
            this.itemTable = this.readShorts( 42365, 24 );
            this.layoutItems( 2 );
            break;
        case 16:
            this.itemTable = this.readShorts( 42485, 24 );
            this.layoutItems( 0 );
            break;
        case 17:
            this.itemTable = this.readShorts( 42431, 12 );
            this.items[ 1 ].cursor = 0;
            this.items[ 1 ].width = 92;
            this.items[ 1 ].height = 13;
            this.layoutItems( 0 );
            break;
        case 18:
        case 19:
            this.gaugeImage = this.loadImage( 43573, 420 );
            // Only kinds 0 to 4 pick a table; any other value keeps the previous itemTable.
            // Lengths are rows times 3 shorts times 2 bytes, so 9 * 3 * 2 = 54 bytes.
            switch ( this.matchData[ this.activeRecord * 73 + 0 ] )
            {
            case 0:
                if ( newState == 18 )
                    this.itemTable = this.readShorts( 42215, 9 * 3 * 2 );
                else
                    this.itemTable = this.readShorts( 41999, 11 * 3 * 2 );
                break;
            case 1:
            case 2:
                if ( newState == 18 )
                    this.itemTable = this.readShorts( 42269, 7 * 3 * 2 );
                else
                    this.itemTable = this.readShorts( 42065, 9 * 3 * 2 );
                break;
            case 3:
                this.itemTable = this.readShorts( 42119, 8 * 3 * 2 );
                break;
            case 4:
                this.itemTable = this.readShorts( 42167, 8 * 3 * 2 );
                break;
            }
            this.layoutItems( 2 );
            this.busy = false;
            this.gameTick();
            break;
        case 20:
        {
            this.items[ 0 ].setSpeech( 109 + this.matchData[ this.activeRecord * 73 + 0 ], 0 );
            this.itemTable = null;
            this.drawScreen( 0 );
        }
        break;
        case 21:
            // Uses the same table as scene 5.
            this.itemTable = this.readShorts( 42389, 30 );
            this.layoutItems( 0 );
            break;
        case 22:
            this.items[ 0 ].setSpeech( 109 + this.selectedIndex, 0 );
            this.itemTable = null;
            this.drawScreen( 0 );
            break;
        case 23:
            this.drawScreen( 1 );
            this.selectedIndex = this.chosenOpponents = 0;
            break;
        case 24:
        {
            this.matchData[ RECORD_SIZE + 3 ] = newState;
            this.initFigures( false, true, false, false );
            int emptySlot = this.findPlayerPlace();
            if ( emptySlot == 0 )
                this.items[ 0 ].layout( this.getString( 176 ), 0, 0, this.screenWidth * 3 >> 2 );
            else if ( emptySlot == 3 )
                this.items[ 0 ].layout( this.getString( 177 ), 0, 0, this.screenWidth * 3 >> 2 );
            else if ( emptySlot == 7 )
                this.items[ 0 ].layout( this.getString( 178 ), 0, 0, this.screenWidth * 3 >> 2 );
            else
                this.items[ 0 ].layout( this.getString( 179 ), 0, 0, this.screenWidth * 3 >> 2 );
            break;
        }
        case 25:
        {
            this.matchData[ RECORD_SIZE + 3 ] = newState;
            int emptySlot = findPlayerPlace();
            this.itemTable = new short[ 9 ];
            // Rows are filled from s = 3 downward, skipping zero careerData entries, until three are
            // found. The row whose s equals emptySlot + 1 gets style 5 instead of 4.
            for (int i = 0, s = 3; i < 3; s--)
                if ( this.careerData[ 8 + s ] != 0 )
                {
                    this.itemTable[ i * 3 ] = ( short ) ( 130 + this.careerData[ 8 + s ] );
                    this.itemTable[ i * 3 + 1 ] = -10;
                    this.itemTable[ i * 3 + 2 ] = ( s == emptySlot + 1 ) ?
                        ( short ) 5 : ( short ) 4;
                    i++;
                }
            this.layoutItems( 0 );
            int j = 3;
            this.items[ j ].layout( this.playerName, 4, 0, 92 );
            // Moves the name line up from the last position. emptySlot 2 swaps twice and ends at
            // items[1]; emptySlot 0 leaves it at items[3].
            for (; emptySlot > 3 - j; j--)
            {
                TextItem ball = this.items[ j ];
                this.items[ j ] = this.items[ j - 1 ];
                this.items[ j - 1 ] = ball;
            }
            this.sparkleImage = this.loadImage( 43993, 957 );
            this.saveRecord();
            break;
        }
        case 26:
        {
            this.matchData[ RECORD_SIZE + 3 ] = newState;
            int emptySlot = this.findPlayerPlace();
            this.itemTable = new short[ 12 ];
            for (int i = 0, s = 7; i < 4; s--)
                if ( this.careerData[ 8 + s ] != 0 )
                {
                    this.itemTable[ i * 3 ] = ( short ) ( 130 + this.careerData[ 8 + s ] );
                    this.itemTable[ i * 3 + 1 ] = -10;
                    this.itemTable[ i * 3 + 2 ] = ( s == emptySlot + 1 ) ?
                        ( short ) 8 : ( short ) 7;
                    i++;
                }
            this.layoutItems( 4 );
            int j = 4;
            this.items[ j ].layout( this.playerName, 7, 0, 92 );
            // The same move over four lines: emptySlot 5 swaps twice and ends at items[2].
            for (; emptySlot > 7 - j; j--)
            {
                TextItem ball = this.items[ j ];
                this.items[ j ] = this.items[ j - 1 ];
                this.items[ j - 1 ] = ball;
            }
            this.rowStripImage = this.loadImage( 47139, 113 );
            this.rowStripEndImage = this.loadImage( 47252, 145 );
            this.saveRecord();
            break;
        }
        case 27:
        {
            this.matchData[ RECORD_SIZE + 3 ] = newState;
            int emptySlot = findPlayerPlace();
            this.itemTable = new short[ 30 ];
            for (int i = 0, s = 17; i < 10; s--)
                if ( this.careerData[ 8 + s ] != 0 )
                {
                    this.itemTable[ i * 3 ] = ( short ) ( 130 + this.careerData[ 8 + s ] );
                    this.itemTable[ i * 3 + 1 ] = -10;
                    this.itemTable[ i * 3 + 2 ] = ( s == emptySlot + 1 ) ?
                        ( short ) 11 : ( short ) 10;
                    // variant is the stored careerData value minus 7; the name line gets 0 below.
                    this.items[ i ].variant = this.careerData[ 8 + s ] - 7;
                    i++;
                }
            this.layoutItems( 5 );
            int j = 10;
            this.items[ j ].layout( this.playerName, emptySlot == 17 ? 11 :
                10, 0, 92 );
            this.items[ j ].variant = 0;
            // emptySlot 10 gives 6, while 17 gives 0.
            this.selectedIndex = emptySlot == 17 ? 0 : 16 - emptySlot;
            for (; emptySlot > 17 - j; j--)
            {
                TextItem ball = this.items[ j ];
                this.items[ j ] = this.items[ j - 1 ];
                this.items[ j - 1 ] = ball;
            }
            this.flagsImage = this.loadImage( 48052, 2409 );
            this.saveRecord();
            break;
        }
        case 28:
            this.initFigures( true, false, false, false );
            this.drawScreen( -1 );
            this.lockedImage = this.loadImage( 44950, 726 );
            // aimOffset is selectedCue times 256.
            this.aimOffset = this.selectedCue << 8;
            this.aimedBall = -100000;
            this.items[ 0 ].type = -1;
            this.items[ 1 ].type = -1;
            this.busy = false;
            this.gameTick();
            break;
        case 29:
        {
            // Picks the careerData entry one below or one above emptySlot, depending on careerData[1]. Bit
            // challenger of careerData[0] makes screen 3 show only the first time.
            int challenger = this.careerData[ 8 + this.findPlayerPlace() + ( this.careerData[ 1 ] == 1 ?
                    -1 : 1 ) ];
            this.matchData[ RECORD_SIZE + 3 ] = newState;
            if ( ( this.careerData[ 0 ] & ( 1 << challenger ) ) == 0 )
            {
                this.drawScreen( 3 );
                this.cursorPos = 0;
                this.careerData[ 0 ] |= ( 1 << challenger );
            }
            else
            {
                this.busy = false;
                this.leftSoftFired = true;
                this.gameTick();
            }
        }
        break;
        case 30:
            // Covers bits 0 to 10 only. Setting i to 19 ends the loop after the first unshown
            // achievement.
            for (int i = 0; i <= 10; i++)
                if ( ( this.pendingAchievements & ( 1 << i ) ) != 0 && ( this.shownAchievements & ( 1 << i ) ) == 0 )
                {
                    this.items[ 0 ].setSpeech( new StringBuffer().append( "\"" ).append(
                            this.getString( 360 + i ) ).append( "\" " ).append( replacePlaceholder( this.getString( 359 ),
                            this.getString( 339 + i ) ) ).toString(), 0 );
                    // Moving the bit from pendingAchievements to shownAchievements and setting dirty stops it
                    // from being announced again after the next save.
                    this.pendingAchievements &= ~( 1 << i );
                    this.shownAchievements |= ( 1 << i );
                    this.dirty = true;
                    i = 19;
                }
            this.itemTable = null;
            this.drawScreen( 0 );
            break;
        case 31:
            for (int i = 11; i < 19; i++)
                if ( ( this.pendingAchievements & ( 1 << i ) ) != 0 && ( this.shownAchievements & ( 1 << i ) ) == 0 )
                {
                    this.items[ 0 ].setSpeech( new StringBuffer().append( "\"" ).append(
                            this.getString( 361 + i ) ).append( "\" " ).append( replacePlaceholder( this.getString( 371 ),
                            this.getString( 339 + i ) ) ).toString(), 0 );
                    this.items[ 0 ].scrollOffset = -1;
                    initFigures( false, false, false, false );
                    // 152 bytes are 38 ints, an offset and length pair for each of the 19
                    // achievement bits. Figure slot 37 + i runs from 48 to 55 for bits 11 to 18.
                    int[] figureIds = readInts( 41570, 152 );
                    this.figures[ 37 + i ] = this.loadFigure( figureIds[ i << 1 ],
                            figureIds[ ( i << 1 ) + 1 ], i );
                    this.figurePositions[ 37 + i ].set( 0, 0, 0 );
                    if ( i == 13 )
                        setFigureRotation( 37 + i, 0.0F, 256.0F, 0.0F, 80.0F );
                    else if ( i == 12 )
                        setFigureRotation( 37 + i, 0.0F, 256.0F, 0.0F, 90.0F );
                    this.pendingAchievements &= ~( 1 << i );
                    this.shownAchievements |= ( 1 << i );
                    this.dirty = true;
                    i = 19;
                }
            break;
        case 32:
        case 33:
        case 34:
        {
            int statsBase = 0;
            if ( newState == 34 )
            {
                this.items[ 0 ].layout( this.getString( 9 ), 0, 0, this.screenWidth - 14 - 10 - 8 );
                this.itemTable = new short[ 8 * 3 ];
            }
            else if ( newState == 33 )
            {
                statsBase = 6;
                this.items[ 0 ].layout( this.getString( 22 ), 0, 0, this.screenWidth - 14 - 10 - 8 );
            }
            else
                this.items[ 0 ].layout( this.getString( 21 ), 0, 0, this.screenWidth - 14 - 10 - 8 );

            if ( newState != 34 )
            {
                // statsBase selects the block of six careerStats, 0 or 6. Entry 3 gives 6 rows up to 7,
                // 8 rows at exactly 17, and 7 rows otherwise.
                if ( this.careerStats[ statsBase + 3 ] <= 7 )
                    this.itemTable = new short[ 6 * 3 ];
                else if ( this.careerStats[ statsBase + 3 ] != 17 )
                    this.itemTable = new short[ 7 * 3 ];
                else
                    this.itemTable = new short[ 8 * 3 ];
            }
            for (int i = 0; i < this.itemTable.length / 3; i++)
            {
                this.itemTable[ i * 3 ] = -1;
                this.itemTable[ i * 3 + 1 ] = -1;
                this.itemTable[ i * 3 + 2 ] = 0;
            }
            int timeTotalSeconds;
            if ( newState == 34 )
                timeTotalSeconds = this.quickGameStats[ 0 ] / 15;
            else
                timeTotalSeconds = this.careerStats[ statsBase + 0 ] / 15;
            this.itemTable[ 5 ] = 14;
            String s = replacePlaceholder( this.getString( 45 ),
                    String.valueOf( timeTotalSeconds % 60 ) );
            if ( timeTotalSeconds > 59 )
            {
                timeTotalSeconds /= 60;
                s = new StringBuffer().append( replacePlaceholder( this.getString( 44 ),
                        String.valueOf( timeTotalSeconds % 60 ) ) ).append( ' ' ).append( s ).toString();
                if ( timeTotalSeconds > 59 )
                {
                    timeTotalSeconds /= 60;
                    s = new StringBuffer().append( replacePlaceholder( this.getString( 43 ),
                            String.valueOf( timeTotalSeconds % 24 ) ) ).append( ' ' ).append( s ).toString();
                    if ( timeTotalSeconds > 23 )
                    {
                        timeTotalSeconds /= 24;
                        s = new StringBuffer().append( replacePlaceholder( this.getString( 42 ),
                                String.valueOf( timeTotalSeconds ) ) ).append( ' ' ).append( s ).toString();
                    }
                }
            }
            this.items[ 2 ].layout( replacePlaceholder( this.getString( 41 ), s ), 1, 0, this.screenWidth - 14 - 10 - 8 );
            if ( newState == 34 )
            {
                this.items[ 3 ].layout( replacePlaceholder( this.getString( 32 ),
                        String.valueOf( this.quickGameStats[ 1 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                this.items[ 4 ].layout( replacePlaceholder( this.getString( 37 ),
                        String.valueOf( this.quickGameStats[ 2 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                this.items[ 5 ].layout( replacePlaceholder( this.getString( 38 ),
                        String.valueOf( this.quickGameStats[ 3 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                this.items[ 6 ].layout( replacePlaceholder( this.getString( 39 ),
                        String.valueOf( this.quickGameStats[ 4 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                this.items[ 7 ].layout( replacePlaceholder( this.getString( 40 ),
                        String.valueOf( this.quickGameStats[ 5 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
            }
            else
            {
                int bestStreak = this.careerStats[ statsBase + 3 ];
                this.items[ 3 ].layout( replacePlaceholder( this.getString( 32 ),
                        String.valueOf( this.careerStats[ statsBase + 1 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                this.items[ 4 ].layout( replacePlaceholder( this.getString( 37 ),
                        String.valueOf( this.careerStats[ statsBase + 2 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                this.items[ 5 ].layout( replacePlaceholder( this.getString( 33 ),
                        this.getString( this.rankNameId( bestStreak ) ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                if ( bestStreak > 7 )
                    if ( bestStreak != 17 )
                        this.items[ 6 ].layout( replacePlaceholder( this.getString( 34 ),
                                String.valueOf( 18 - this.careerStats[ statsBase + 3 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                    else
                    {
                        this.items[ 6 ].layout( replacePlaceholder( this.getString( 35 ),
                                String.valueOf( this.careerStats[ statsBase + 4 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                        this.items[ 7 ].layout( replacePlaceholder( this.getString( 36 ),
                                String.valueOf( this.careerStats[ statsBase + 5 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                    }
            }
            this.layoutItems( 2 );
        }
        break;
        case 35:
            this.itemTable = new short[ 3 ];
            this.itemTable[ 0 ] = 64;
            this.itemTable[ 2 ] = 0;
            this.layoutItems( 2 );
            break;
        default:
            break;
        }
    }

    public final void loadMusic()
    {
        try
        {
            // 156 bytes are 39 ints, holding an offset, length and priority for each of 13 tracks.
            // A zero length leaves that track's data and player null. A failing read ends loading
            // silently.
            this.trackTable = this.readInts( 28886, 156 );
            this.soundData = new byte[ 13 ][];
            for ( int i = 0; i < 13; i++ )
                if ( this.trackTable[ i * 3 + 1 ] != 0 )
                    this.soundData[ i ] = this.readBytes( this.trackTable[ i * 3 ],
                            this.trackTable[ i * 3 + 1 ] );
        }
        catch ( Exception e ) {}
        this.players = new Player[ 13 ];
        for ( int i = 0; i < 13; i++ )
            if ( this.soundData[ i ] != null )
                try
                {
                    // If creating or realizing a player fails, its slot stays null and the
                    // remaining tracks still load.
                    this.players[ i ] = Manager.createPlayer( new ByteArrayInputStream( this.soundData[ i ] ), "audio/midi" );
                    this.players[ i ].realize();
                }
                catch ( Exception e ) {}
    }

    public final void playMusic( int track )
    {
        // Track -1 always proceeds and stops everything. Track 12 ignores flag bit 0; other tracks
        // play only with that bit clear and a player present.
        if ( track == -1 || track == 12 || ( this.flags & 1 ) == 0 && this.players[track] != null )
            try
            {
                int playerState = 0;
                if ( track != -1 ) playerState = this.players[track].getState();
                // A track that is already prefetched or started is stopped if running and started
                // again, and other players are left alone.
                if ( playerState == Player.PREFETCHED || playerState == Player.STARTED )
                {
                    if ( playerState == Player.STARTED )
                        this.players[track].stop();
                }
                else
                {
                    // A running track with a higher priority keeps playing and suppresses the new one.
                    for ( int n = 0; n < 13; n++ )
                        if ( this.players[n] != null )
                        {
                            int otherState = this.players[n].getState();
                            if ( otherState == Player.PREFETCHED || otherState == Player.STARTED )
                                if ( otherState != Player.STARTED || track < 0 ||
                                        this.trackTable[n * 3 + 2] <= this.trackTable[track * 3 + 2] )
                                {
                                    this.players[n].stop();
                                    this.players[n].deallocate();
                                }
                                else track = -100;
                        }
                    // Prefetches only after the other players are released.
                    if ( track >= 0 ) this.players[track].prefetch();
                }
                if ( track >= 0 )
                {
                    ((VolumeControl) this.players[track].
                        getControl( "VolumeControl" )).setLevel(75);
                    this.players[track].setLoopCount( 1 );
                    this.players[track].start();
                }
            }
            catch ( Exception e ) {}
    }

    public final void refreshMusic()
    {
        // With flag bit 2 clear, track 12 plays, and playMusic starts it whatever flag bit 0 says.
        // With the bit set, all music stops.
        if ( ( this.flags & ( 1 << 2 ) ) == 0 ) this.playMusic( 12 );
        else this.playMusic( -1 );
    }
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
		Image image = ninePatchImages[indx];
			// Each frame has 13 values. Offsets 2, 3 and 4 are the left, tile and right piece
			// widths, and 5, 6 and 7 the top, tile and bottom heights. Offsets 8 to 11 say how far
			// the left, right, top and bottom borders reach outside the inner area. Offset 12 is a
			// fill color, or -1 to tile.
			if (this.frameData[indx * 13 + 12] == -1) { // no fill color: tile the center piece
			// The tile sizes at offsets 3 and 6 must be positive, or this loop and the edge loops
			// never advance.
			for (int m = 0; m < height; m += frameData[indx * 13 + 6]) {
				int clipHeight = frameData[indx * 13 + 6];
				// The last tile is clipped to what remains: a width of 50 with 16-pixel tiles
				// draws at 0, 16, 32 and 48, the last clipped to 2 pixels.
				if (clipHeight > height - m) {
					clipHeight = height - m;
				}
				for (int n = 0; n < width; n += frameData[indx * 13 + 3]) {
					int clipWidth = frameData[indx * 13 + 3];
					if (clipWidth > width - n) {
						clipWidth = width - n;
					}
					g.setClip(n + x, m + y, clipWidth, clipHeight);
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
		for (int o = frameData[indx * 13 + 2] - frameData[indx * 13 + 8], endX = width + frameData[indx * 13 + 9] - frameData[indx * 13 + 4]; o < endX; o += frameData[indx * 13 + 3]) {
			int clipWidth = frameData[indx * 13 + 3];
			if (clipWidth > endX - o) {
				clipWidth = endX - o;
			}
			g.setClip(o + x, y - frameData[indx * 13 + 10], clipWidth, frameData[indx * 13 + 5]);
			g.drawImage(image, o + x - frameData[indx * 13 + 2], y - frameData[indx * 13 + 10], 20);
			g.setClip(x + o, y + (height - frameData[indx * 13 + 7] + frameData[indx * 13 + 11]), clipWidth, frameData[indx * 13 + 7]);
			g.drawImage(image, o + x - frameData[indx * 13 + 2], y + (height + frameData[indx * 13 + 11]) - image.getHeight(), 20);
		}
		// draw left and right
		for (int m2 = frameData[indx * 13 + 5] - frameData[indx * 13 + 10], endY = height + frameData[indx * 13 + 11] - frameData[indx * 13 + 7]; m2 < endY; m2 += frameData[indx * 13 + 6]) {
			int clipHeight = frameData[indx * 13 + 6];
			if (clipHeight > endY - m2) {
				clipHeight = endY - m2;
			}
			g.setClip(x - frameData[indx * 13 + 8], y + m2, frameData[indx * 13 + 2], clipHeight);
			g.drawImage(image, x - frameData[indx * 13 + 8], y + m2 - frameData[indx * 13 + 5], 20);
			g.setClip(x + (width - frameData[indx * 13 + 4] + frameData[indx * 13 + 9]), y + m2, frameData[indx * 13 + 4], clipHeight);
			g.drawImage(image, x + (width + frameData[indx * 13 + 9]) - image.getWidth(), y + m2 - frameData[indx * 13 + 5], 20);
		}
		// Leaves the clip at the full screen for whatever is drawn next.
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Chooses the texts of the two soft-key slots for the current state.
	 * States without an entry leave the slots unchanged.
	 */
	public final void updateSoftKeys() {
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
				// 262144 is bit 18 of defaultRules.
				if (((this.matchData[0] != 4) && ((this.defaultRules & 262144) == 0)) || (this.chosenOpponents != 0)) {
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
				if (this.careerData[2] == -1) {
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
				if ((this.careerData[2] == -1)
						&& (this.careerData[6] == -1)
						&& (this.careerData[7] == -1)) {
					leftItem = 4;
					rightItem = 5;
				} else {
					leftItem = -1;
					rightItem = -1;
				}
				break;
			}
			case 11: {
				// matchData holds one 73-int record per activeRecord value. Any of the
				// low three bits at offset 2 hides both keys.
				if ((this.matchData[this.activeRecord * 73 + 2] & 7) != 0) {
					leftItem = -1;
					rightItem = -1;
				} else if (this.dialog != null) {
					leftItem = -1;
					rightItem = -1;
				} else {
					switch (this.matchData[this.activeRecord * 73 + 4]) {
						case 3:
						case 4: {
							// An offset-31 value from 1 to 17 hides the left key; 0 or above 17
							// shows it.
							if ((this.matchData[this.activeRecord * 73 + 31 + 0] != 0) && (this.matchData[this.activeRecord * 73 + 31 + 0] <= 17)) {
								leftItem = -1;
							} else {
								leftItem = 24;
							}
							rightItem = 4;
							break;
						}
						case 7: {
							if ((this.matchData[this.activeRecord * 73 + 31 + 0] != 0) && (this.matchData[this.activeRecord * 73 + 31 + 0] <= 17)) {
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
							if ((this.matchData[this.activeRecord * 73 + 31 + 0] != 0) && (this.matchData[this.activeRecord * 73 + 31 + 0] <= 17)) {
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
							if (((this.matchData[this.activeRecord * 73 + 2] & 16) != 0)
									&& ((this.matchData[this.activeRecord * 73 + 31 + 0] == 0) || (this.matchData[this.activeRecord * 73 + 31 + 0] > 17))) {
								leftItem = 24;
							} else leftItem = -1;
							rightItem = 4;
							break;
						}
						case 6: {
							if ((this.matchData[this.activeRecord * 73 + 31 + 0] != 0) && (this.matchData[this.activeRecord * 73 + 31 + 0] <= 17)) {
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
	public final void pressSoftKey(TextItem item) {
		// Checking the index keeps a null item from matching an empty slot, whose field is also
		// null.
		if (item == this.rightSoftKey && this.rightSoftTextId != -1) {
			this.rightSoftPressed = true;
		} else if (item == this.leftSoftKey && this.leftSoftTextId != -1) {
			this.leftSoftPressed = true;
		}
	}

	/**
	 * Updates the texts of the two soft-key slots. Nothing is done if both
	 * slots already hold the requested entries; -1 leaves a slot empty.
	 *
	 * @param rightTextId The text index for the right soft key.
	 * @param leftTextId  The text index for the left soft key.
	 */
	public final void setSlots(int rightTextId, int leftTextId) {
		// Unchanged indices skip rebuilding and re-laying out both texts.
		if ((rightTextId == this.rightSoftTextId)
				&& (leftTextId == this.leftSoftTextId)) {
			return;
		}
		// clear the slots first
		if (this.rightSoftKey != null) {
			this.rightSoftKey = null;
			this.rightSoftTextId = -1;
		}
		if (this.leftSoftKey != null) {
			this.leftSoftKey = null;
			this.leftSoftTextId = -1;
		}
		// left slot
		if (rightTextId != -1) {
			this.rightSoftKey = new TextItem(this);
			// Text is limited to half the screen less 10 pixels, e.g. 110 on a 240-pixel screen.
			// Only the first line's width becomes the item width.
			this.rightSoftKey.layout(this.getString(rightTextId), 13, 0, (screenWidth >> 1) - 8 - 2);
			this.rightSoftKey.width = this.rightSoftKey.lineWidths[0];
		}
		// The index is stored even when -1, so after this call rightSoftKey is non-null exactly when
		// rightSoftTextId is not -1.
		this.rightSoftTextId = rightTextId;
		// right slot
		if (leftTextId != -1) {
			this.leftSoftKey = new TextItem(this);
			this.leftSoftKey.layout(this.getString(leftTextId), 13, 0, (screenWidth >> 1) - 8 - 2);
			this.leftSoftKey.width = this.leftSoftKey.lineWidths[0];
		}
		// Likewise leftSoftKey is non-null exactly when leftSoftTextId is not -1.
		this.leftSoftTextId = leftTextId;
	}

	public final void drawScreen(int backdrop)
	{
		// The background is cached, so the same state is never repainted. layoutItems relies on
		// this when it calls here on every layout.
		if (backdrop == drawnMode) return;
		if (background == null) background = Image.createImage(screenWidth, screenHeight);
		Graphics g = background.getGraphics();
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		Image texture = loadImage(50461, 697);
		// The texture fills the whole screen first, and every state draws over it.
		for (int x = 0; x < screenWidth; x += texture.getWidth()) for (int y = 0; y < screenHeight; y += texture.getHeight()) g.drawImage(texture, x, y, Graphics.TOP | Graphics.LEFT);
		// State 2 pins the 100 pixel panel to a 14 pixel margin; other states centre it. For
		// example, a width of 176 gives 38.
		menuPanelX = backdrop == 2 ? 14 : (screenWidth - 100 >> 1);
		switch(drawnMode = (byte) backdrop) {
		case -1:
		{
			// plain colour over the top two thirds, darkening towards the bottom edge
			int topColor = rainbowColor(backgroundHue);
			g.setColor(topColor);
			g.fillRect(0, 0, screenWidth, 2 * screenHeight / 3);
			for (int l = 2 * screenHeight / 3; l < screenHeight; l += 4)
			{
				// s runs from 256 at two thirds of the height down to about 128 at the bottom.
				// Each channel is scaled by s / 256, so the last band is about half as bright as
				// the top colour.
				int s = 0x100 - (((l - 2 * screenHeight / 3) << 7) / (screenHeight - 2 * screenHeight / 3));
				g.setColor((((topColor >> 0x10) * s) >> 8) << 0x10 | ((((topColor >> 8) & 0xFF) * s) >> 8) << 8 | ((((topColor >> 0) & 0xFF) * s) >> 8));
				g.fillRect(0, l, screenWidth, 4);
			}
			break;
		}
		case 0:
		{
			Image titleImage = loadImage(45676, 461);
			Image bottomScrewsImage = loadImage(42539, 510);
			Image corkImage = loadImage(43049, 161);
			Image borderImage = loadImage(46617, 522);
			Image cyanoImage = loadImage(46137, 318);
			menuPanelY = ((screenHeight - 113 - titleImage.getHeight()) >> 1) - 3 + titleImage.getHeight();
			int topScrewsY = menuPanelY - 5 - titleImage.getHeight() + 8;
			// number of 26 pixel wide tiles across the top strip
			int tileCount = (screenWidth - 26 - 26 + 26 - 1) / 26;
			int cyanoY = topScrewsY - cyanoImage.getHeight() - 2;
			// The strip never starts below the top edge.
			if (cyanoY > 0) cyanoY = 0;
			g.setClip(((screenWidth - tileCount * 26) >> 1) - 26, cyanoY, 26, cyanoImage.getHeight());
			g.drawImage(cyanoImage, ((screenWidth - tileCount * 26) >> 1) - 26, cyanoY, Graphics.TOP | Graphics.LEFT);
			g.setClip(((screenWidth - tileCount * 26) >> 1) + tileCount * 26, cyanoY, 26, cyanoImage.getHeight());
			g.drawImage(cyanoImage, ((screenWidth - tileCount * 26) >> 1) + tileCount * 26 - 52, cyanoY, Graphics.TOP | Graphics.LEFT);
			for (int x = 0; x < tileCount; ++x)
			{
				g.setClip(((screenWidth - tileCount * 26) >> 1) + x * 26, cyanoY, 26, cyanoImage.getHeight());
				g.drawImage(cyanoImage, ((screenWidth - tileCount * 26) >> 1) + x * 26 - 26, cyanoY, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, screenWidth, screenHeight);

			bottomY = menuPanelY + 111;
			// bottomY stays between screenHeight minus the screw height and screenHeight.
			if (bottomY < screenHeight - bottomScrewsImage.getHeight()) bottomY = screenHeight - bottomScrewsImage.getHeight();
			if (bottomY > screenHeight) bottomY = screenHeight;
			for (int x = 0; x < screenWidth; x += bottomScrewsImage.getWidth()) g.drawImage(bottomScrewsImage, x, bottomY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(corkImage, ((screenWidth - corkImage.getWidth()) >> 1) - 50, bottomY + 17, Graphics.TOP | Graphics.LEFT);
			g.drawImage(corkImage, ((screenWidth - corkImage.getWidth()) >> 1) + 50, bottomY + 17, Graphics.TOP | Graphics.LEFT);
			drawNinePatch(g, 0, menuPanelX, menuPanelY, 100, 95);
			g.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, topScrewsY, Graphics.TOP | Graphics.LEFT);
			if (nextRandom(2) == 0)
			{
				// The border image is a row of 11 pixel frames. The left side shows frame 1 to 8
				// and the right side frame 0 to 7, each drawn on half the draws.
				g.setClip(menuPanelX - 27, bottomY - borderImage.getHeight(), 11, borderImage.getHeight());
				g.drawImage(borderImage, menuPanelX - 11 * (nextRandom(8) + 1) - 16, bottomY - borderImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			if (nextRandom(2) == 0)
			{
				g.setClip(menuPanelX + 100 + 16, bottomY - borderImage.getHeight(), 11, borderImage.getHeight());
				g.drawImage(borderImage, menuPanelX + 100 + 16 - 11 * (nextRandom(8)), bottomY - borderImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			// -1 marks that no arrow is drawn, which happens on about half the draws.
			goalImageX = nextRandom(2) == 0 ? nextRandom(screenWidth - 32 - goalImage.getWidth()) + 16 : -1;
			break;
		}
		case 1:
		{
			Image noofsImage = loadImage(43210, 151);
			int fontHeight = font.getHeight();
			int rowHeight = ratingBarImage.getHeight();
			// Five pips, each a sixth of the sheet plus a 2 pixel gap, with no gap after the last.
			// For example, a 60 pixel sheet gives (10 + 2) * 5 - 2 = 58.
			int colWidth = (ratingStarsImage.getWidth() / 6 + 2) * 5 - 2;
			drawNinePatch(g, 6, 14, ((screenHeight - (93 + fontHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2)) >> 1) + 2 + 7 + 11 + 40 + 10 - 2, screenWidth - 14 - 10, 93 + fontHeight + 4);
			int offX = screenWidth - 7 - 40 - 8 - 2 - colWidth >> 1;
			g.drawImage(noofsImage, offX + (40 - noofsImage.getWidth() >> 1), ((screenHeight - (93 + fontHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2)) >> 1) - noofsImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			drawNinePatch(g, 3, offX + 7, ((screenHeight - (93 + fontHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2)) >> 1) + 7, 40, 40);
			offX += 57;
			for (int sn = 0; sn < 20; ++sn)
			{
				// squares not yet unlocked (bit clear in unlockedOpponents, first 17 only) are greyed out
				boolean locked = sn < 17 && ((unlockedOpponents & (1 << sn)) == 0);
				int sX = ((screenWidth - 115 + 1) >> 1) + 1 + 23 * (sn % 5);
				int sY = ((screenHeight - (93 + fontHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2)) >> 1) + 2 + 7 + 11 + 40 + 10 - 2 + 1 + 23 * (sn / 5) + fontHeight + 4;
				if (!locked)
				{
					g.setColor(0xDD9955);
					g.drawRect(sX - 1, sY - 1, 21, 21);
				}
				g.setColor(locked ? 0x999999 : 0xEEEEEE);
				g.fillRect(sX, sY, 20, 20);
				// portraitOffsets keeps four ints per square. The pair at 0 and 1 loads the 20 pixel
				// image used here, and the pair at 2 and 3 loads the 40 pixel one shown in state
				// 3.
				g.drawImage(loadImage(portraitOffsets[sn << 2], portraitOffsets[(sn << 2) + 1]), sX, sY, Graphics.TOP | Graphics.LEFT);
				if (locked)
				{
					g.setColor(0x999999);
					for (int i = 1; i < 20; i += 2)
					{
						g.drawLine(sX + i, sY, sX, sY + i);
						g.drawLine(sX + i - 1, sY + 19, sX + 19, sY + i - 1);
					}
				}
			}
			int ws = 0;
			g.setColor(0x000000);
			for(int row = 0; row < 3; ++row)
			{
				int sY = ((screenHeight - (93 + fontHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2)) >> 1) + 7 + (40 - (rowHeight + 2) * 3 + 2 >> 1) + (rowHeight + 2) * row + (rowHeight - ratingBarImage.getHeight() >> 1);
				g.drawImage(ratingBarImage, offX + ws + 2, sY, Graphics.TOP | Graphics.LEFT);
				g.drawImage(ratingBarImage, offX + ws + 2 + colWidth - 7, sY, Graphics.TOP | Graphics.LEFT);
				for (int x = 0; x < colWidth; x += 7)
				{
					int tileWidth = 7;
					if (tileWidth > colWidth - x) tileWidth = colWidth - x;
					// The middle of the bar repeats ratingBarImage columns from 1 onward in 7 pixel
					// tiles. The last tile is shortened so the bar ends at colWidth, between the
					// two end caps drawn above.
					g.setClip(offX + ws + 2 + x + 1, sY, tileWidth, ratingBarImage.getHeight());
					g.drawImage(ratingBarImage, offX + ws + 2 + x, sY, Graphics.TOP | Graphics.LEFT);
				}
				for (int x = 0; x < 5; ++x)
				{
					int sX = offX + ws + 2 + 1 + (ratingStarsImage.getWidth() / 6 + 2) * x;
					g.setClip(sX, sY + 1, ratingStarsImage.getWidth() / 6, ratingStarsImage.getHeight());
					// The card sheet is six equal columns. Column 3 + row is the empty pip for
					// that row and column row is the filled one.
					g.drawImage(ratingStarsImage, sX - ratingStarsImage.getWidth() * (3 + row) / 6, sY + 1, Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
			}
			break;
		}
		case 3:
		{
			Image noofsImage = loadImage(43210, 151);
			int fontHeight = font.getHeight();
			// The careerData entries are one-based ids, so 1 is subtracted. careerData[1] == 1 selects the
			// slot before the free one, and anything else selects the slot after.
			int opponentIndex = careerData[8 + findPlayerPlace() + (careerData[1] == 1 ? -1 : 1)] - 1;
			items[0].layout("\"" + getString(148 + opponentIndex) + "\"", 0, 0, screenWidth - 14 - 10 - 4);
			int rowHeight = ratingBarImage.getHeight() > fontHeight ? ratingBarImage.getHeight() : fontHeight;
			int panelHeight = items[0].getTotalHeight() + fontHeight + 10 + (rowHeight + 2) * 3;
			int boxHeight = panelHeight + 2 + 7 + 11 + 40 + 10 + 10 - 2;
			// A box taller than the screen shrinks only the lower panel.
			if (boxHeight > screenHeight)
			{
				panelHeight -= boxHeight - screenHeight;
				boxHeight = screenHeight;
			}
			int boxTop = screenHeight - boxHeight >> 1;
			int boxBottom = boxTop + 2 + 7 + 11 + 40 + 10 - 2;

			g.drawImage(noofsImage, screenWidth - noofsImage.getWidth() >> 1, boxTop - noofsImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			drawNinePatch(g, 3, screenWidth - 40 >> 1, boxTop + 7, 40, 40);
			Image squareImg = loadImage(portraitOffsets[(opponentIndex << 2) + 2], portraitOffsets[(opponentIndex << 2) + 3]);
			g.setClip(screenWidth - 40 >> 1, boxTop + 7, 40, 40);
			g.drawImage(squareImg, (screenWidth + 40 >> 1) - squareImg.getWidth(), boxTop + 7, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
			drawNinePatch(g, 6, 14, boxBottom, screenWidth - 14 - 10, panelHeight);
			String opponentName = getString(131 + opponentIndex);
			g.setColor(0x000000);
			g.drawString(opponentName, screenWidth - font.stringWidth(opponentName) >> 1, boxBottom + 4, Graphics.TOP | Graphics.LEFT);
			int colWidth = (ratingStarsImage.getWidth() / 6 + 2) * 5 - 2;
			int labelWidth = 0;
			for(int ofs = 0; ofs < 3; ++ofs)
			{
				int w = font.stringWidth(getString(65 + ofs));
				if (w > labelWidth) labelWidth = w;
			}
			labelWidth += 2;
			int sX = screenWidth - 1 - 8 - 2 - labelWidth - colWidth >> 1;
			for(int row = 0; row < 3; ++row)
			{
				int sY = boxBottom + fontHeight + 6 + (rowHeight + 2) * row;
				g.drawString(getString(65 + row), sX, sY + (rowHeight - fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				int iconY = sY + (rowHeight - ratingBarImage.getHeight() >> 1);
				g.drawImage(ratingBarImage, sX + labelWidth + 2, iconY, Graphics.TOP | Graphics.LEFT);
				g.drawImage(ratingBarImage, sX + labelWidth + 2 + colWidth - 7, iconY, Graphics.TOP | Graphics.LEFT);
				for (int x = 0; x < colWidth; x += 7)
				{
					int tileWidth = 7;
					if (tileWidth > colWidth - x) tileWidth = colWidth - x;
					g.setClip(sX + labelWidth + 2 + x + 1, iconY, tileWidth, ratingBarImage.getHeight());
					g.drawImage(ratingBarImage, sX + labelWidth + 2 + x, iconY, Graphics.TOP | Graphics.LEFT);
				}
				// each level point fills half a pip, so two points make a whole one
				for (int x = 0, lev = cardLevels[opponentIndex * 3 + row]; x < 5; ++x, lev -= 2)
				{
					int pipX = sX + labelWidth + 1 + 2 + (ratingStarsImage.getWidth() / 6 + 2) * x;
					g.setClip(pipX, iconY + 1, ratingStarsImage.getWidth() / 6, ratingStarsImage.getHeight());
					g.drawImage(ratingStarsImage, pipX - ratingStarsImage.getWidth() * (3 + row) / 6, iconY + 1, Graphics.TOP | Graphics.LEFT);
					if (lev > 0)
					{
						// A single leftover point clips the filled pip to half a column. For
						// example, level 3 draws full, half, empty, empty, empty.
						g.setClip(pipX, iconY + 1, ratingStarsImage.getWidth() / (lev == 1 ? 12 : 6), ratingStarsImage.getHeight());
						g.drawImage(ratingStarsImage, pipX - ratingStarsImage.getWidth() * row / 6, iconY + 1, Graphics.TOP | Graphics.LEFT);
					}
				}
				g.setClip(0, 0, screenWidth, screenHeight);
			}
			break;
		}
		case 4:
		{
			Image left = loadImage(47397, 215);
			Image centre = loadImage(47612, 236);
			Image right = loadImage(47848, 204);
			Image bottom = loadImage(43361, 212);
			rowStripImage = loadImage(47139, 113);
			int panelWidth = 123;
			// The panel is four centre rows plus the height of the highlight image. The image is
			// loaded only to measure it and is released at once.
			int panelHeight = centre.getHeight() * 4 + rowStripImage.getHeight();
			rowStripImage = null;
			int x = screenWidth - panelWidth >> 1;
			int y = screenHeight - panelHeight >> 1;
			g.setClip(x, y, panelWidth, panelHeight + bottom.getHeight());
			// Five rows are drawn, but the clip cuts the fifth and the bottom edge covers it, so
			// the panel ends exactly at panelHeight.
			for (int row = 0; row < 5; ++row)
			{
				for (int col = 0; col < panelWidth; col += centre.getWidth()) g.drawImage(centre, x + col, y + row * centre.getHeight(), Graphics.TOP | Graphics.LEFT);
				g.drawImage(left, x, y + row * centre.getHeight(), Graphics.TOP | Graphics.LEFT);
				g.drawImage(right, x + panelWidth - right.getWidth(), y + row * centre.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			for (int col = 0; col < panelWidth; col += bottom.getWidth()) g.drawImage(bottom, x + col, y + panelHeight, Graphics.TOP | Graphics.LEFT);
			break;
		}
		default:
			break;
		}
	}

	public final void layoutItems(int backdrop)
	{
		contentHeight = 1;
		selectedIndex = -1;
		listScroll = 0;
		// itemTable holds three shorts per item: text id at 0 and item type at 2
		for (int id = 0; id < itemTable.length / 3; ++id) {
		// Type 16 items get a gradient, and a text id of -1 means the item has no text.
		if(itemTable[id * 3 + 2] == 16) {
			items[id].initGradient(id);
		} else if(itemTable[id * 3] != -1) {
			switch (itemTable[id * 3 + 2])
			{
			case 0:
			case 1:
				items[id].layout(getString(itemTable[id * 3]), itemTable[id * 3 + 2], 0,
					screenWidth - 14 - 10 - 8);
				break;
			case 2:
			case 3:
				// Types 2 and 3 reserve 20 pixels beside the text, and type 17 reserves the gauge
				// width plus 6.
				items[id].layout(getString(itemTable[id * 3]), itemTable[id * 3 + 2], 0, screenWidth - 14 - 10 - 8 - 20);
				break;
			case 4:
			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				items[id].layout(getString(itemTable[id * 3]), itemTable[id * 3 + 2], 0, 92);
				break;
			case 17:
				items[id].layout(getString(itemTable[id * 3]), itemTable[id * 3 + 2], 0, screenWidth - 14 - 10 - 8 - gaugeImage.getWidth() - 6);
				break;
			default:
				break;
			}
		}
		// The type is stored for every item, including those without text.
		items[id].type = (byte) itemTable[id * 3 + 2];
		// the first selectable item gets the initial selection
		if (selectedIndex == -1 && (
			itemTable[id * 3 + 2] == 5 || itemTable[id * 3 + 2] == 16 ||
			itemTable[id * 3 + 2] == 6 || itemTable[id * 3 + 2] == 2 ||
			itemTable[id * 3 + 2] == 17 || itemTable[id * 3 + 2] == 3 ||
			itemTable[id * 3 + 2] == 1 || itemTable[id * 3 + 2] == 8 ||
			itemTable[id * 3 + 2] == 11)) selectedIndex = id;
		// Each item adds its height plus a 1 pixel gap.
		contentHeight += items[id].getTotalHeight() + 1;
		}
		drawScreen(backdrop);
	}

	public final void showLoadProgress(int percent)
	{
		// A paused midlet resumes only once its canvas is shown; until then the request is
		// dropped.
		if (paused) {
			if (!canvas.isShown()) return;
			paused = false;
		}
		// state reads 1 only while the request is pending, and the previous state is restored
		// afterwards.
		byte oldState = state;
		busy = false;
		state = 1;
		loadProgress = percent;
		canvas.renderFrame();
		// wait until the canvas has taken up the request
		while (((loadProgress == percent) || painting) && !paused) Thread.yield();
		state = oldState;
		busy = true;
	}

   public final void paint(Graphics graphics) {
      if(this.paused) {
         return;
      }

      // Waits by yielding until neither flag is set. painting is then held for the whole draw and
      // cleared at the end, so an overlapping paint waits here.
      while(this.busy || this.painting) {
         Thread.yield();
      }

      this.painting = true;
      this.nextRandom(2);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setFont(this.font);
      switch(this.state) {
         case 0:
         case 1: {
            // The black splash is painted only in state 0 or when loadProgress reads exactly 0.
            // The reset to -1 below keeps later state-1 frames from clearing the screen again.
            if(this.state != 1 || this.loadProgress == 0) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               // Minus binds tighter than >> in Java, so this is (screenWidth - width) / 2, the
               // centred position. The same pattern is used throughout.
               this.items[1].paint(graphics, this.screenWidth - this.items[1].getTotalWidth() >> 1, this.screenHeight - this.items[1].getTotalHeight() >> 1);
            }

            if(this.state == 1) {
               int lineHeight = this.font.getHeight();
               int barY = this.screenHeight * 2 / 3;
               graphics.setColor(0);
               graphics.fillRect(0, barY - lineHeight - 3, this.screenWidth, lineHeight * 2 + 6);
               graphics.setColor(16777215);
               graphics.drawString("LOADING", this.screenWidth >> 1, barY - lineHeight - 1, 17);

               // ten-segment progress bar
               for(int segment = 0; segment < 10; ++segment) {
                  // A segment lights once loadProgress passes its midpoint. For example, 50 lights
                  // segments 0 to 4, whose thresholds are 5 to 45.
                  graphics.setColor(this.loadProgress > segment * 10 + 5 ? 13369361 : 11184810);
                  // On a 176-pixel screen this gives a 9-pixel pitch, a 45-pixel start and 6-pixel
                  // segments.
                  graphics.fillRect(segment * (this.screenWidth / 18) + (this.screenWidth >> 2) + 1, barY + 1, this.screenWidth / 20 - 2, lineHeight);
               }

               this.loadProgress = -1;
            }
            break;
         }
         case 2:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.items[0].paint(graphics, this.screenWidth - this.items[0].getTotalWidth() >> 1, this.screenHeight - this.items[0].getTotalHeight() >> 1);
            break;
         case 11:
            this.drawFrame(graphics);
            break;
         case 23: {
            graphics.drawImage(this.background, 0, 0, 20);
            int labelWidth = 0;

            for(int row = 0; row < 3; ++row) {
               int stringWidth = this.font.stringWidth(this.getString(65 + row));
               if(stringWidth > labelWidth) {
                  labelWidth = stringWidth;
               }
            }

            labelWidth += 2;
            int lineHeight = this.font.getHeight();
            // ratingStarsImage is six frames wide. For example, a 60-pixel sheet gives (10 + 2) * 5 - 2 =
            // 58 for five frames with 2-pixel gaps.
            int starsWidth = (this.ratingStarsImage.getWidth() / 6 + 2) * 5 - 2;
            int rowHeight = this.ratingBarImage.getHeight();

            // 5x4 grid of card slots
            for(int slot = 0; slot < 20; ++slot) {
               if((this.chosenOpponents & 1 << slot) != 0) {
                  // Slots are on a 23-pixel pitch, five per row: 5 * 23 = 115.
                  int slotX = (this.screenWidth - 115 + 1 >> 1) + 1 + 23 * (slot % 5);
                  // The panel height sum recurs in every y position of this state, so a change in
                  // one must be made in all of them.
                  int slotY = (this.screenHeight - (93 + lineHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2) >> 1) + 2 + 7 + 11 + 40 + 10
                        - 2 + 1 + 23 * (slot / 5);
                  graphics.drawImage(this.selectedMarkImage, slotX + 12, slotY + 12 + lineHeight + 4, 20);
               }
            }

            int cursorX = (this.screenWidth - 115 + 1 >> 1) + 1 + 23 * (this.selectedIndex % 5);
            int cursorY = (this.screenHeight - (93 + lineHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2) >> 1) + 2 + 7 + 11 + 40 + 10 - 2 + 1
                  + 23 * (this.selectedIndex / 5) + (lineHeight + 4);
            graphics.setColor(2237098);
            graphics.drawRect(cursorX - 2, cursorY - 2, 23, 23);
            int labelX = (this.screenWidth - 7 - 40 - 8 - 2 - starsWidth >> 1) + 57 - labelWidth;
            int labelY = (this.screenHeight - (93 + lineHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2) >> 1) + 7
                  + (40 - (rowHeight + 2) * 3 + 2 >> 1);
            String caption;
            // Indices 0 to 16 are cards with faces. Slots 17 to 19 show a caption numbered
            // selectedIndex - 15, that is 2 to 4.
            if(this.selectedIndex < 17) {
               if((this.unlockedOpponents & 1 << this.selectedIndex) != 0) {
                  caption = this.getString(131 + this.selectedIndex);
                  if(this.portraits[this.selectedIndex] == null) {
                     // keep only one card face loaded at a time
                     for(int face = 0; face < 17; ++face) {
                        this.portraits[face] = null;
                     }

                     // portraitOffsets holds four ints per card, and entries 2 and 3 are passed to
                     // loadImage. Card 5, for example, reads portraitOffsets[22] and [23].
                     this.portraits[this.selectedIndex] = this.loadImage(this.portraitOffsets[(this.selectedIndex << 2) + 2], this.portraitOffsets[(this.selectedIndex << 2) + 3]);
                  }

                  graphics.setClip((this.screenWidth - 7 - 40 - 8 - 2 - starsWidth >> 1) + 7,
                        (this.screenHeight - (93 + lineHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2) >> 1) + 7, 40, 40);
                  // (W + 23 - s) >> 1 is exactly 40 more than the (W - 57 - s) >> 1 used by the
                  // clip above, so the face's right edge lines up with the right edge of the
                  // 40-pixel box. A face wider than 40 is cut on the left.
                  graphics.drawImage(this.portraits[this.selectedIndex], (this.screenWidth - 7 + 40 - 8 - 2 - starsWidth >> 1) + 7 - this.portraits[this.selectedIndex].getWidth(),
                        (this.screenHeight - (93 + lineHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2) >> 1) + 7, 20);
                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

                  for(int row = 0; row < 3; ++row) {
                     int starX = labelX + labelWidth + 2 + 1;
                     int starY = labelY + (rowHeight + 2) * row;

                     // each star stands for two points, an odd value ends in a half star
                     for(int stars = this.cardLevels[this.selectedIndex * 3 + row]; stars > 0; stars -= 2) {
                        graphics.setClip(starX, starY + 1, this.ratingStarsImage.getWidth() / (stars == 1 ? 12 : 6), this.ratingStarsImage.getHeight());
                        // Shifting the sheet by row frames makes row r draw with frame r.
                        graphics.drawImage(this.ratingStarsImage, starX - this.ratingStarsImage.getWidth() * row / 6, starY + 1, 20);
                        starX += this.ratingStarsImage.getWidth() / 6 + 2;
                     }

                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  }
               } else {
                  caption = this.getString(68);
                  graphics.setColor(0);

                  for(int row = 0; row < 3; ++row) {
                     graphics.drawString("?",
                           labelX + labelWidth + 2 + 1 + (this.ratingStarsImage.getWidth() / 6 + 2) * 2 + this.ratingStarsImage.getWidth() / 12,
                           labelY + (rowHeight + 2) * row + (rowHeight - lineHeight >> 1), 17);
                  }
               }
            } else {
               caption = replacePlaceholder(this.getString(69), String.valueOf(this.selectedIndex - 15));
            }

            graphics.setColor(0);
            graphics.drawString(caption, this.screenWidth >> 1,
                  (this.screenHeight - (93 + lineHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2) >> 1) + 2 + 7 + 11 + 40 + 10 - 2 + 2,
                  17);
            break;
         }
         case 24: {
            int revealStart = 40;
            if(this.frame > 20) {
               this.cameraRotation.set(307, 284, 0);
               this.cameraPosition.set(-900, 1675, -950);
               this.renderScene(graphics, this.rainbowColor(this.backgroundHue), 0, 0, this.screenWidth, this.screenHeight, null);
            }

            // vertical stripes that close and then open again
            if(this.frame < 40) {
               int stripeShift = 0;
               // Frames 0 to 19 widen each 24-pixel stripe by 1.2 px per frame until the screen is
               // black at frame 20. For example, frame 10 gives 10 * 256 * 24 / 5120 = 12.
               int stripeWidth = (this.frame << 8) * 24 / 5120;
               // From frame 20 the stripe shifts right and narrows. At frame 30 the shift is 12
               // and the width 12; at frame 39 they are 22 and 2. From frame 40 the stripes stop.
               if(this.frame >= 20) {
                  stripeShift = stripeWidth - 24;
                  stripeWidth = 48 - stripeWidth;
               }

               graphics.setColor(0);

               for(int stripeX = 0; stripeX < this.screenWidth; stripeX += 24) {
                  graphics.fillRect(stripeX + stripeShift, 0, stripeWidth, this.screenHeight);
               }
               break;
            }

            if(this.frame < revealStart) {
               break;
            }

            // Box height grows by 1/20 of the screen per frame after frame 40 and is capped at
            // half the screen from frame 50 on. For example, frame 45 gives screenHeight * 1280 /
            // 5120, a quarter of the screen.
            int progress = this.frame - revealStart << 8;
            int boxHeight;
            if(progress > 2560) {
               boxHeight = this.screenHeight >> 1;
            } else {
               boxHeight = this.screenHeight * progress / 5120;
            }

            this.drawNinePatch(graphics, 7, (this.screenWidth >> 3) - 4, this.screenHeight - boxHeight >> 1, (this.screenWidth * 3 >> 2) + 8, boxHeight);
            graphics.setClip(this.screenWidth >> 3, this.screenHeight - boxHeight >> 1, this.screenWidth * 3 >> 2, boxHeight);
            if(this.frame >= revealStart) {
               this.items[0].paint(graphics, this.screenWidth >> 3, (this.screenHeight * 3 >> 2) - ((this.frame - revealStart) * 3 >> 3));
            }
            break;
         }
         case 28: {
            int[] figureIds = this.readInts(41570, 152);

            // only the current and the next of the 19 figures stay loaded
            for(int segment = 0; segment < 19; ++segment) {
               // aimedBall holds the segment in its high bits: aimedBall >> 8 gives 0 to 18, and
               // 19 * 256 = 4864 is one full turn. Only that segment and the next one, wrapping 18
               // to 0, keep a figure in slots 37 to 55; all others are released.
               if(segment != this.aimedBall >> 8 && segment != ((this.aimedBall >> 8) + 1) % 19) {
                  if(this.figures[37 + segment] != null) {
                     this.figures[37 + segment] = null;
                  }
               } else if(this.figures[37 + segment] == null) {
                  this.figures[37 + segment] = this.loadFigure(figureIds[segment << 1], figureIds[(segment << 1) + 1], segment);
               }
            }

            for(int segment = 0; segment < 19; ++segment) {
               if(segment == this.aimedBall >> 8 || segment == ((this.aimedBall >> 8) + 1) % 19) {
                  // Wraps the distance between a segment and aimedBall into the range -2432 to
                  // 2431, with 7296 being 4864 plus 2432, so the two neighbours across the 18-to-0
                  // seam sit side by side. For example, segment 0 with aimedBall 4800 gives (0 -
                  // 4800 + 7296) % 4864 - 2432 = 64, so the offset is -0.128.
                  float offset = -(((segment << 8) - this.aimedBall + 7296) % 4864 - 2432) * 0.002F;
                  if(segment <= 10) {
                     this.figurePositions[37 + segment].set((int)((2.25F + fixedSin(this.frame << 6) * 0.0005F) * -1000.0F),
                           (int)((offset * 3.0F + fixedCos(this.frame << 6) * 0.0005F) * -1000.0F), -500);
                  } else if(segment == 11) {
                     this.figurePositions[37 + segment].set(-750, (int)(offset * -1000.0F), 150);
                  } else if(segment != 13 && segment != 12) {
                     this.figurePositions[37 + segment].set(-750, (int)(offset * -1000.0F), 220);
                  } else {
                     this.figurePositions[37 + segment].set(-750, (int)(offset * -1000.0F), 130);
                  }

                  if(segment <= 10) {
                     this.setFigureRotation(37 + segment, 256.0F, 0.0F, 0.0F, 0.0F);
                     this.rotate(37 + segment, 256.0F, 0.0F, 0.0F, 45.0F);
                     this.rotate(37 + segment, 0.0F, 0.0F, 256.0F, 180.0F - (this.frame << 2));
                  } else if(segment == 11 || segment == 17) {
                     this.setFigureRotation(37 + segment, 256.0F, 0.0F, 0.0F, 0.0F);
                     this.rotate(37 + segment, 0.0F, 256.0F, 0.0F, -10.0F);
                  }
               }
            }

            float tilt;
            // Tilt is 90 up to 2560, falls to 80 across segment 10 (2560 to 2816), holds, and
            // climbs back to 90 across segment 18 (4608 to 4864). For example, aimedBall 2688
            // gives 85.
            if(this.aimedBall < 2560) {
               tilt = 90.0F;
            } else if(this.aimedBall < 2816) {
               tilt = 90.0F - 10.0F * (this.aimedBall - 2560) / 256.0F;
            } else if(this.aimedBall > 4608) {
               tilt = 90.0F - 10.0F * (4864 - this.aimedBall) / 256.0F;
            } else {
               tilt = 80.0F;
            }

            // Converts degrees to 4096 steps per turn. A tilt of 80 gives 10 * 4096 / 360 = 113.
            this.cameraRotation.set(-1024, (int)((90.0F - tilt) * 4096.0F / 360.0F), 0);
            this.cameraPosition.set(0, 0, 0);
            this.renderScene(graphics, -1, 0, 0, this.screenWidth, this.screenHeight, null);
            // The board image appears only while aimedBall equals aimOffset and the segment's bit
            // in shownAchievements is clear.
            if((this.shownAchievements & 1 << (this.aimedBall >> 8)) == 0 && this.aimedBall == this.aimOffset) {
               graphics.drawImage(this.lockedImage, this.screenWidth - this.lockedImage.getWidth() >> 1, this.screenHeight - this.lockedImage.getHeight() >> 1, 20);
            }

            if(this.items[1].type != -1) {
               this.drawNinePatch(graphics, 7, (this.screenWidth >> 3) - 4, this.screenHeight - 32 - 4 - this.items[1].getTotalHeight() - 4, this.items[1].getTotalWidth() + 8, this.items[1].getTotalHeight() + 8);
               this.items[1].paint(graphics, this.screenWidth >> 3, this.screenHeight - 32 - 4 - this.items[1].getTotalHeight());
            }

            if(this.aimedBall == this.aimOffset) {
               int bounce = this.frame >> 2 & 1;
               // arrowImage holds a left and a right half. Each side clips to its half, and the
               // bounce moves both inward by 1 px every 4 frames.
               graphics.setClip(4 + bounce, this.screenHeight - this.arrowImage.getHeight() >> 1, this.arrowImage.getWidth() >> 1, this.arrowImage.getHeight());
               graphics.drawImage(this.arrowImage, 4 + bounce, this.screenHeight - this.arrowImage.getHeight() >> 1, 20);
               graphics.setClip(this.screenWidth - 4 - (this.arrowImage.getWidth() >> 1) - bounce, this.screenHeight - this.arrowImage.getHeight() >> 1,
                     this.arrowImage.getWidth() >> 1, this.arrowImage.getHeight());
               graphics.drawImage(this.arrowImage, this.screenWidth - 4 - this.arrowImage.getWidth() - bounce, this.screenHeight - this.arrowImage.getHeight() >> 1, 20);
               // The text is rebuilt only when the item's type is -1. getString(78) is appended
               // when the shown segment equals selectedCue.
               if(this.items[0].type == -1) {
                  this.items[0].layout(new StringBuffer().append(this.getString(339 + (this.aimedBall >> 8)))
                        .append(this.selectedCue == this.aimedBall >> 8 ? new StringBuffer().append(" ").append(this.getString(78)).toString() : "")
                        .toString(), 0, 0, this.screenWidth * 3 >> 2);
               }

               if(this.items[0].type == 0) {
                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  graphics.setColor(0);
                  graphics.drawRect((this.screenWidth >> 3) - 2, 2, (this.screenWidth * 3 >> 2) + 3, this.items[0].getTotalHeight() + 3);
                  graphics.setColor((this.shownAchievements & 1 << (this.aimedBall >> 8)) != 0 ? 16777215 : 8947848);
                  graphics.fillRect((this.screenWidth >> 3) - 1, 3, (this.screenWidth * 3 >> 2) + 2, this.items[0].getTotalHeight() + 2);
                  this.items[0].paint(graphics, this.screenWidth >> 3, 4);
               }
            }
            break;
         }
         case 29: {
            graphics.drawImage(this.background, 0, 0, 20);
            int lineHeight = this.font.getHeight();
            int rowHeight = this.ratingBarImage.getHeight() > lineHeight ? this.ratingBarImage.getHeight() : lineHeight;
            int textHeight = this.items[0].getTotalHeight() + lineHeight + 10 + (rowHeight + 2) * 3;
            int panelHeight = textHeight + 2 + 7 + 11 + 40 + 10 + 10 - 2;
            int overflow = panelHeight > this.screenHeight ? panelHeight - this.screenHeight : 0;
            if(overflow != 0) {
               panelHeight = this.screenHeight;
            }

            int textY = (this.screenHeight - panelHeight >> 1) + 2 + 7 + 11 + 40 + 10 - 2 + lineHeight + 8 + (rowHeight + 2) * 3;
            if(overflow != 0) {
               // text taller than the screen: scroll with up/down keys
               if(this.keyHeld[2] && this.cursorPos > 0) {
                  // Scrolls 2 px per frame. The markers below show while more text lies beyond
                  // each edge, and each shown marker takes 4 px from the clip.
                  this.cursorPos -= 2;
               } else if(this.keyHeld[8] && this.cursorPos < overflow + 1) {
                  this.cursorPos += 2;
               }

               int clipY = textY;
               int clipHeight = this.items[0].getTotalHeight() - overflow;
               int blink = this.frame >> 3 & 1;
               if(this.cursorPos < overflow + 1) {
                  graphics.drawLine(this.screenWidth >> 1, textY + clipHeight - blink - 1, (this.screenWidth >> 1) + 1, textY + clipHeight - blink - 1);
                  graphics.drawLine((this.screenWidth >> 1) - 1, textY + clipHeight - blink - 2, (this.screenWidth >> 1) + 2, textY + clipHeight - blink - 2);
                  clipHeight -= 4;
               }

               if(this.cursorPos > 0) {
                  graphics.drawLine(this.screenWidth >> 1, textY + blink, (this.screenWidth >> 1) + 1, textY + blink);
                  graphics.drawLine((this.screenWidth >> 1) - 1, textY + blink + 1, (this.screenWidth >> 1) + 2, textY + blink + 1);
                  clipY += 4;
                  clipHeight -= 4;
               }

               graphics.setClip(0, clipY, this.screenWidth, clipHeight);
               this.items[0].paint(graphics, 18, textY - this.cursorPos);
               break;
            }

            this.items[0].paint(graphics, 18, textY);
            break;
         }
         case 31: {
            // The angle is in sixteenths of a degree, matching the angle / 16 in the rotation.
            // Frame 0 gives 2880, which is 180 degrees, and each frame turns 2 degrees.
            int angle = 2880 - (this.frame << 5);
            this.cameraRotation.set((int)((90.0F - angle / 16.0F) * 4096.0F / 360.0F), 284, 0);
            this.cameraPosition.set((int)(1.5F * fixedCos(angle) / 1024.0F * -1000.0F), (int)(-1.5F * fixedSin(angle) / 1024.0F * -1000.0F), -1000);
            this.renderScene(graphics, this.rainbowColor(this.backgroundHue), 0, 0, this.screenWidth, this.screenHeight, null);
            if(this.items[0].scrollOffset != -1) {
               this.items[0].paint(graphics, 0, this.screenHeight - 1);
            }
            break;
         }
         default: {
            graphics.drawImage(this.background, 0, 0, 20);
            if(this.itemTable == null) {
               this.items[0].paint(graphics, 0, this.bottomY - 1);
               break;
            }

            int itemAreaWidth = this.drawnMode == 2 ? this.screenWidth - 14 - 10 : 100;
            int itemY = this.menuPanelY + (95 - this.contentHeight >> 1);
            if(this.drawnMode != 2 && this.drawnMode != 5) {
               if(this.drawnMode == 4) {
                  itemY = this.screenHeight - this.contentHeight >> 1;
               }
            } else if(this.contentHeight + 16 > this.screenHeight - 10 - 10) {
               // list taller than the screen: keep the selected item centred where possible
               if(this.selectedIndex != -1) {
                  int selectedCenter = 8;

                  // Sums item heights plus the 1-pixel gap used when drawing, adding only half of
                  // the selected item's height. Setting item past the end ends the loop.
                  for(int item = 0; item < this.itemTable.length / 3; ++item) {
                     if(item == this.selectedIndex) {
                        selectedCenter += this.items[item].getTotalHeight() >> 1;
                        item = this.itemTable.length;
                     } else {
                        selectedCenter += this.items[item].getTotalHeight() + 1;
                     }
                  }

                  // Three cases: near the top the list is pinned to the top, in the middle the
                  // selected item is centred, and near the end the list's bottom is pinned. 18 is
                  // the 10-pixel margin plus the 8-pixel padding the panel draws above itemY.
                  if(selectedCenter < this.screenHeight - 10 - 10 >> 1) {
                     itemY = 18;
                  } else if(selectedCenter < this.contentHeight + 16 - (this.screenHeight - 10 - 10 >> 1)) {
                     itemY = 18 + (this.screenHeight - 10 - 10 >> 1) - selectedCenter;
                  } else {
                     itemY = 18 + (this.screenHeight - 10 - 10) - (this.contentHeight + 16);
                  }
               } else {
                  // With no selection, listScroll scrolls the list directly.
                  itemY = 18 - this.listScroll;
               }
            } else {
               itemY = (this.screenHeight - 10 - 10 - this.contentHeight >> 1) + 10;
            }

            if(this.drawnMode == 2) {
               this.drawNinePatch(graphics, 6, this.menuPanelX, itemY - 8, this.screenWidth - 14 - 10, this.contentHeight + 16);
            } else if(this.drawnMode == 5) {
               int panelWidth = 92 + (this.flagsImage.getWidth() >> 2) + 24;
               this.drawNinePatch(graphics, 9, this.screenWidth - panelWidth >> 1, itemY - 2, panelWidth, this.contentHeight + 4);
            } else if(this.state == 8) {
               int angle = this.frame << 4;
               this.cameraRotation.set((int)((90.0F - angle / 16.0F) * 4096.0F / 360.0F), 284, 0);
               this.cameraPosition.set((int)(2.4F * fixedCos(angle) / 1024.0F * -1000.0F), (int)(-2.4F * fixedSin(angle) / 1024.0F * -1000.0F),
                     -1000);
               this.renderScene(graphics, -2, 0, 0, this.screenWidth, this.screenHeight, null);
               itemY = this.screenHeight - this.contentHeight >> 1;
               this.goalImageX = -1;
            }

            int firstItemY = itemY;

            // itemTable holds three shorts per item. The third is written with 4 or 5 when rows
            // are exchanged.
            for(int item = 0; item < this.itemTable.length / 3; ++item) {
               int itemX = this.menuPanelX + 4 + (itemAreaWidth - 8 - this.items[item].getTotalWidth() >> 1);
               int rowY = itemY;
               int shownItem = item;
               int highlighted = item == this.selectedIndex ? 1 : 0;
               int sparkleX = -1;
               int sparkleY = -1;
               if(this.state == 25 || this.state == 26 || this.state == 27) {
                  if(this.careerData[2] != -1) {
                     int movingUp = this.careerData[2] == 1 && this.careerData[1] == 0 ? 1 : 0;
                     int movingDown = this.careerData[2] == 0 && this.careerData[1] == 1 ? 1 : 0;
                     // careerData[7] is set only while it is still -1, so this fires at most once until
                     // it is reset.
                     if((this.careerData[2] == 0 && this.findPlayerPlace() + 1 - this.careerData[1] > 9 || this.findPlayerPlace() + 1 - this.careerData[1] >= 17) && this.careerData[7] == -1) {
                        this.careerData[7] = 1;
                     }

                     if(this.careerData[2] != -1 && this.careerData[6] == -1 && this.state == 27) {
                        // Draws again while the value lies between two below and one above
                        // findPlayerPlace(), so careerData[6] is set once, away from the current rank.
                        do {
                           this.careerData[6] = this.nextRandom(9) + 8;
                        } while(this.careerData[6] > this.findPlayerPlace() - 3 && this.careerData[6] < this.findPlayerPlace() + 2);
                     }

                     if(movingUp == 0 && movingDown == 0) {
                        this.careerData[2] = -1;
                        this.showSoftKeys();
                     } else {
                        int rank = this.findPlayerPlace();
                        int rowShift = 0;
                        int arriving = 0;
                        switch(this.state) {
                           case 25: {
                              int leaving = item == 3 - rank ? 1 : 0;
                              arriving = item == 2 - rank ? 1 : 0;
                              if(leaving != 0) {
                                 if(this.frame >= 30) {
                                    --shownItem;
                                 }

                                 if(this.frame < 45) {
                                    graphics.setClip(this.menuPanelX + 100 * this.frame / 15, this.menuPanelY, 100, 95);
                                    if(this.frame < 15) {
                                       sparkleX = this.menuPanelX + 50 + (this.items[shownItem].lineWidths[0] + 100 >> 1) * (this.frame - 7) / 15
                                             - this.sparkleImage.getWidth() / 12;
                                       sparkleY = rowY + (this.items[item].getTotalHeight() - this.sparkleImage.getHeight() >> 1);
                                    }
                                    break;
                                 }

                                 graphics.setClip(this.menuPanelX, this.menuPanelY, 100 * (this.frame - 45) / 15, 95);
                                 break;
                              }

                              if(arriving != 0) {
                                 if(this.frame >= 30) {
                                    ++shownItem;
                                 }

                                 if(this.frame > 15 && this.frame < 30) {
                                    graphics.setClip(this.menuPanelX + 100 * (this.frame - 15) / 15, this.menuPanelY, 100, 95);
                                    sparkleX = this.menuPanelX + 50 + (this.items[shownItem].lineWidths[0] + 100 >> 1) * (this.frame - 22) / 15
                                          - this.sparkleImage.getWidth() / 12;
                                    sparkleY = rowY + (this.items[item].getTotalHeight() - this.sparkleImage.getHeight() >> 1);
                                    break;
                                 }

                                 if(this.frame >= 30 && this.frame < 45) {
                                    graphics.setClip(this.menuPanelX, this.menuPanelY, 100 * (this.frame - 30) / 15, 95);
                                 }
                              }
                              break;
                           }
                           case 26: {
                              int leaving = item == 7 - rank ? 1 : 0;
                              arriving = item == 6 - rank ? 1 : 0;
                              if(leaving != 0) {
                                 if(this.frame < 45) {
                                    // For the leaving row in states 26 and 27: it is fully off to
                                    // the right by frame 15, stays off, and slides back from frame
                                    // 45 to 60. The arriving row goes out over frames 15 to 30 and
                                    // back over 30 to 45. The two rows trade labels at frame 30
                                    // through shownItem.
                                    itemX += (this.screenWidth - this.menuPanelX) * this.frame / 15;
                                 } else {
                                    itemX += (this.screenWidth - this.menuPanelX) * (60 - this.frame) / 15;
                                 }

                                 if(this.frame >= 30) {
                                    --shownItem;
                                 }
                                 break;
                              }

                              if(arriving != 0) {
                                 if(this.frame > 15 && this.frame < 30) {
                                    itemX += (this.screenWidth - this.menuPanelX) * (this.frame - 15) / 15;
                                 } else if(this.frame >= 30 && this.frame < 45) {
                                    itemX += (this.screenWidth - this.menuPanelX) * (45 - this.frame) / 15;
                                 }

                                 if(this.frame >= 30) {
                                    ++shownItem;
                                 }
                              }
                              break;
                           }
                           case 27: {
                              int leaving = item == 17 - rank ? 1 : 0;
                              arriving = item == (movingUp != 0 ? 16 : 18) - rank ? 1 : 0;
                              if(leaving != 0) {
                                 if(this.frame < 45) {
                                    itemX += (this.screenWidth - this.menuPanelX) * this.frame / 15;
                                 } else {
                                    itemX += (this.screenWidth - this.menuPanelX) * (60 - this.frame) / 15;
                                 }

                                 if(this.frame >= 30) {
                                    if(movingUp != 0) {
                                       --shownItem;
                                       break;
                                    }

                                    ++shownItem;
                                 }
                                 break;
                              }

                              if(arriving != 0) {
                                 if(this.frame > 15 && this.frame < 30) {
                                    itemX += (this.screenWidth - this.menuPanelX) * (this.frame - 15) / 15;
                                 } else if(this.frame >= 30 && this.frame < 45) {
                                    itemX += (this.screenWidth - this.menuPanelX) * (45 - this.frame) / 15;
                                 }

                                 if(this.frame >= 30) {
                                    if(movingUp != 0) {
                                       ++shownItem;
                                       break;
                                    }

                                    --shownItem;
                                 }
                              }
                              break;
                           }
                           default:
                              break;
                        }

                        // animation finished: swap the two rows for good
                        if(this.frame >= 60 && arriving != 0) {
                           TextItem swapped = this.items[item];
                           this.items[item] = this.items[shownItem];
                           this.items[shownItem] = swapped;
                           int savedStat = this.careerData[8 + rank];
                           this.careerData[8 + rank] = this.careerData[8 + rank + (this.careerData[1] == 1 ? -1 : 1)];
                           this.careerData[8 + rank + (this.careerData[1] == 1 ? -1 : 1)] = savedStat;
                           if(this.careerData[1] == 1) {
                              ++this.selectedIndex;
                              if(item > 1) {
                                 this.itemTable[(item - 2) * 3 + 2] = 4;
                              }

                              this.itemTable[(item - 1) * 3 + 2] = 5;
                           } else if(this.selectedIndex != 0) {
                              --this.selectedIndex;
                              this.itemTable[item * 3 + 2] = 4;
                              this.itemTable[(item - 1) * 3 + 2] = 5;
                           }

                           this.careerData[2] = -1;
                           this.showSoftKeys();
                           shownItem = item;
                           int newRank = this.findPlayerPlace();
                           // matchData holds blocks of 73 ints per record and careerStats blocks of
                           // 6. Entry 3 of the block keeps the highest findPlayerPlace() result
                           // seen.
                           if(newRank > this.careerStats[this.matchData[this.activeRecord * 73 + 0] * 6 + 3]) {
                              this.careerStats[this.matchData[this.activeRecord * 73 + 0] * 6 + 3] = newRank;
                           }
                        }
                     }

                     highlighted = 0;
                  } else if(this.careerData[7] != -1 || this.careerData[6] != -1) {
                     highlighted = 0;
                  }
               }

               // Rows that lie wholly above or below the screen are not painted.
               if(rowY < this.screenHeight && rowY + this.items[shownItem].getTotalHeight() >= 0) {
                  this.items[shownItem].paint(graphics, itemX, rowY);
               }

               graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               if(sparkleX != -1 && sparkleY != -1) {
                  graphics.setClip(sparkleX, sparkleY, this.sparkleImage.getWidth() / 6, this.sparkleImage.getHeight());
                  graphics.drawImage(this.sparkleImage, sparkleX - this.frame % 6 * (this.sparkleImage.getWidth() / 6), sparkleY, 20);
                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               }

               if(highlighted != 0) {
                  int arrowY = itemY + (this.items[item].getTotalHeight() >> 1);
                  int animated = this.state != 25 && this.state != 26 && this.state != 27 ? 0 : 1;
                  int arrowLeft = this.menuPanelX - this.selectionArrowImage.getWidth() * 2 / 3;
                  if(this.drawnMode == 2 || this.drawnMode == 5) {
                     arrowLeft = this.menuPanelX - this.selectionArrowImage.getWidth();
                  }

                  // selectionArrowImage holds two frames stacked vertically. The clip shows half its
                  // height, and in states 25 to 27 the image is lifted by that half so the lower
                  // frame shows.
                  graphics.setClip(arrowLeft, arrowY - (this.selectionArrowImage.getHeight() >> 3), this.selectionArrowImage.getWidth(), this.selectionArrowImage.getHeight() >> 1);
                  graphics.drawImage(this.selectionArrowImage, arrowLeft,
                        arrowY - (this.selectionArrowImage.getHeight() >> 3) - (animated != 0 ? this.selectionArrowImage.getHeight() >> 1 : 0), 20);
                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               }

               // The 1-pixel gap here must match the +1 in the centring sum above, or the
               // selection drifts off centre.
               itemY += this.items[shownItem].getTotalHeight() + 1;
            }

            if(this.drawnMode == 4) {
               int stripLeft = this.screenWidth - this.items[0].getTotalWidth() >> 1;
               int stripRight = stripLeft + 113 - this.rowStripEndImage.getWidth();
               int stripY = firstItemY - (this.rowStripImage.getHeight() >> 1);

               // Draws one strip more than there are items, each ending in the cursor image at 113
               // pixels from the strip's left.
               for(int row = 0; row < this.itemTable.length / 3 + 1; ++row) {
                  // tile the highlight image up to the cursor image
                  for(int tileX = stripLeft; tileX < stripRight; tileX += this.rowStripImage.getWidth()) {
                     int width = this.rowStripImage.getWidth();
                     if(width > stripRight - tileX) {
                        width = stripRight - tileX;
                     }

                     graphics.setClip(tileX, stripY, width, this.rowStripImage.getHeight());
                     graphics.drawImage(this.rowStripImage, tileX, stripY, 20);
                  }

                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  graphics.drawImage(this.rowStripEndImage, stripRight, stripY, 20);
                  stripY += this.items[row].getTotalHeight() + 1;
               }
               break;
            }

            if(this.drawnMode == 0 && this.goalImageX != -1) {
               int goalY = this.screenHeight - this.goalImage.getHeight();
               // If the goal image would start above bottomY, it is lowered so that half of it
               // hangs off screen.
               if(goalY < this.bottomY) {
                  goalY = this.screenHeight - (this.goalImage.getHeight() >> 1);
               }

               graphics.drawImage(this.goalImage, this.goalImageX, goalY, 20);
               break;
            }

            if(this.state == 27 && this.dialog != null) {
               this.dialog.paint(graphics, 0, this.screenHeight - 1);
            }
            break;
         }
      }

      // The vibration starts on the paint that finds vibrationStep at 0 and is stopped on the fifth,
      // when the count passes 4. Flags bit 2 blocks this whole path.
      if((this.flags & 2) == 0 && this.vibrationStep != -1) {
         if(this.vibrationStep++ == 0) {
            this.display.vibrate(400);
         } else if(this.vibrationStep > 4) {
            this.display.vibrate(0);
            this.vibrationStep = -1;
         }
      }

      int softKeyBarHeight = 8 + this.font.getHeight();
      int softKeyY = this.screenHeight - 1 - softKeyBarHeight;
      // soft keys slide in and out with softKeySlide
      if(this.softKeySlide < 0) {
         // With softKeySlide at -7 or below, the bar is pushed down by its full height less 4.
         // Between 31 and 45 it slides out the same distance, so 45 moves it fully.
         softKeyY += (softKeyBarHeight - 4) * -this.softKeySlide / 7;
      } else if(this.softKeySlide > 30) {
         softKeyY += (softKeyBarHeight - 4) * (this.softKeySlide - 30) / 15;
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      if(this.rightSoftKey != null) {
         this.rightSoftKey.paint(graphics, this.screenWidth - this.rightSoftKey.getTotalWidth() - 5, softKeyY + 4);
      }

      if(this.leftSoftKey != null) {
         this.leftSoftKey.paint(graphics, 5, softKeyY + 4);
      }

      // coinImage holds two halves: the left half is drawn in the lower-left corner and the
      // right half in the lower-right corner.
      if(this.state == 11 && this.matchData[this.activeRecord * 73 + 4] == 6 && this.leftSoftKey != null) {
         int bannerY = softKeyY - 1 - this.coinImage.getHeight();
         graphics.setClip(1, bannerY, this.coinImage.getWidth() >> 1, this.coinImage.getHeight());
         graphics.drawImage(this.coinImage, 1, bannerY, 20);
         graphics.setClip(this.screenWidth - 1 - (this.coinImage.getWidth() >> 1), bannerY, this.coinImage.getWidth() >> 1, this.coinImage.getHeight());
         graphics.drawImage(this.coinImage, this.screenWidth - 1 - this.coinImage.getWidth(), bannerY, 20);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      }

      this.painting = false;
   }

    public final int handleMenuKeys() {
        if (selectedIndex != -1) {
            if (keyHeld[5]) {
                //selection status, key pressed
                short itemTarget = itemTable[(selectedIndex * 3) + 1];
                if (itemTarget < 0) {
                    return itemTarget;
                }

                setScene(itemTarget);
            } else {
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
                                && (items[selectedIndex].type & 0x20) == 0) {
                            searching = false;
                        }
                    }

                    consumeKeyPress();
                    return -1;
                }
            }
        } else if ((drawnMode == 2 || drawnMode == 5) && contentHeight + 16 > screenHeight - 10 - 10) {
            // scroll the text view
            if (keyHeld[2]) {
                if (listScroll < 4) {
                    listScroll = 0;
                } else {
                    listScroll -= 4;
                }
            } else if (keyHeld[8]) {
                // The scroll offset moves in steps of 4 and is clamped to 0..contentHeight + 16 -
                // view. For example content 300 on a 200-pixel screen gives a maximum offset of
                // 136.
                if (listScroll >= contentHeight + 16 - (screenHeight - 10 - 10) - 4) {
                    listScroll = contentHeight + 16 - (screenHeight - 10 - 10);
                } else {
                    listScroll += 4;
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
                int ballNumber = -1000 - textureType;
                // Keeps the high nibble of each channel and scales it by 14, so every channel
                // stays within 0..210 and cannot spill into the next. For example 0xF0 becomes
                // 210.
                int color = ((ballColors[ballToColor[ballNumber]] & 0xf0f0f0) >> 4) * 14;
                int secondColor = matchData[(activeRecord * 73) + 0] != 0 && ballNumber >= 9 ? 14540253 : color;

                writeColor24(data, 899, color);
                writeColor24(data, 896, secondColor);
            } else if (dataOffset == 73865) {
                int color = clothColor(this.clothHue);
                writeColor24(data, 1620, color);
                // Masking each channel before scaling keeps the per-channel result exact, so no
                // bits carry into the neighbouring channel. For example 0x808080 gives 0x606060
                // here and 0x404040 on the next line.
                writeColor24(data, 1623, (color & 0xfcfcfc) * 3 >> 2);
                writeColor24(data, 1626, ((color & 0xfefefe) >> 1));
            } else if (dataOffset == 76428) {
                int color = clothColor(this.clothHue);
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
        frameTask.nextFrameTime = 0;

        return result;
    }

    public final void initFigures(boolean skipTable, boolean setBackground, boolean createBall, boolean loadCue) {
        // Slots 12 and 32 are reloaded only when figures are not reused.
        if (!skipTable) {
            figures[12] = loadFigure(73865, 2563, -1);
            figures[32] = loadFigure(76428, 590, -1);
        }

        int[] figureIds;

        if (loadCue) {
            figureIds = this.readInts(0xA262, 152);
            // The table holds (offset, length) pairs, one per value of selectedCue. The type
            // passed equals selectedCue, so types 0..10 are recoloured by loadFigure.
            figures[37 + this.selectedCue] = loadFigure(
                    figureIds[this.selectedCue << 1],
                    figureIds[1 + (this.selectedCue << 1)],
                    this.selectedCue);
        }

        panelScale = 0;
    }

    public final void createBallFigure(int ball) {
        int ballNumber = ballNumbers[activeRecord][ball];

        if (ballNumber < 0) {
            // A negative ball number is stored as -100 - n, so -103 is ball 3.
            ballNumber = -100 - ballNumber;
        }

        figures[16 + ball] = loadFigure(77018, 1330, -1000 - ballNumber);
    }

    public final void prepareTransforms() {
        figures[0] = null;

        // give every newly created ball figure a random orientation
        for (int index = 0; index < ballNumbers[activeRecord].length; ++index) {

            if (figures[16 + index] == null) {
                createBallFigure(index);

                AffineTrans rotation = new AffineTrans();
                AffineTrans combined = new AffineTrans();
                // 4096 is one full unit: a unit axis, and a random angle across a whole turn. Only
                // newly created figures get this random X then Z rotation.
                rotation.setRotation(new Vector3D(4096, 0, 0), this.nextRandom(4096));
                combined.mul(figureTransforms[16 + index], rotation);
                figureTransforms[16 + index] = combined;
                rotation.setRotation(new Vector3D(0, 0, 4096), this.nextRandom(4096));
                combined.mul(figureTransforms[16 + index], rotation);
                figureTransforms[16 + index] = combined;
            }
        }

        remarkDelay = 900;
    }

    public final void projectToScreen(float[] in, int[] out) {
        // Input coordinates are scaled by -1000 into world units before the camera offset is
        // subtracted.
        Vector3D vpp = new Vector3D((int) (-1000.0f * in[0]) - cameraPosition.getX(), (int) (-1000.0f * in[1]) - cameraPosition.getY(), (int) (-1000.0f * in[2]) - cameraPosition.getZ());
        Vector3D up = new Vector3D(0, 1, 0);
        Vector3D vpn = new Vector3D(0, 0, 1);
        AffineTrans lookAt = new AffineTrans();

        lookAt.lookAt(vpp, up, vpn);

        AffineTrans pitchRot = new AffineTrans();
        pitchRot.rotationX(cameraRotation.getY());

        AffineTrans yawRot = new AffineTrans();
        yawRot.rotationY(cameraRotation.getX());

        AffineTrans cameraRot = new AffineTrans();
        AffineTrans viewTrans = new AffineTrans();

        // The camera pitch (taken from cameraRotation y) is applied after the yaw (taken from
        // cameraRotation x), and both are applied after the look-at transform.
        cameraRot.mul(pitchRot, yawRot);
        viewTrans.mul(cameraRot, lookAt);

        Vector3D v = viewTrans.transform(new Vector3D(0, 0, 0));
        int focalLength = (this.screenWidth > this.screenHeight ? this.screenWidth : this.screenHeight) * 4 / 3;

        // The focal length is 4/3 of the larger screen side, for example 426 on a 240x320 screen.
        // The transformed z must be nonzero.
        out[0] = (this.screenWidth >> 1) + focalLength * v.getX() / v.getZ();
        out[1] = (this.screenHeight >> 1) + focalLength * v.getY() / v.getZ();
    }

    public final void renderFigure(int figureIndex, Vector3D vpn, Vector3D vuv, Effect3D fx) {
        Vector3D vpp = new Vector3D(
                figurePositions[figureIndex].getX() - cameraPosition.getX(),
                figurePositions[figureIndex].getY() - cameraPosition.getY(),
                figurePositions[figureIndex].getZ() - cameraPosition.getZ());
        AffineTrans lookAt = new AffineTrans();
        lookAt.lookAt(vpp, vuv, vpn);
        AffineTrans pitchRot = new AffineTrans();
        pitchRot.rotationX(cameraRotation.getY());
        AffineTrans yawRot = new AffineTrans();
        yawRot.rotationY(cameraRotation.getX());
        AffineTrans cameraRot = new AffineTrans();
        AffineTrans viewTrans = new AffineTrans();
        AffineTrans modelView = new AffineTrans();
        cameraRot.mul(pitchRot, yawRot);
        viewTrans.mul(cameraRot, lookAt);
        // The figure's own transform is applied first, then the view, then the camera rotation.
        modelView.mul(viewTrans, figureTransforms[figureIndex]);

        FigureLayout proj = new FigureLayout(
                modelView,
                512, 512,
                this.screenWidth >> 1,
                this.screenHeight >> 1);

        proj.setPerspective(
                1,
                0x2000,
                this.screenWidth < this.screenHeight ? 0x17f : fixedAtan2(this.screenWidth, -(this.screenHeight * 0x3 >> 0x1)) * 0x100 / 0x168);

        g3d.renderFigure(figures[figureIndex], 0, 0, proj, fx);
    }

    public final void renderScene(Graphics g, int clearColor, int x, int y, int w, int h, Figure shadow) {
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

        g3d.bind(g);

        boolean renderedSinceFlush = false;

        for (int i = 0; i < figures.length; i++) {
            // Ball slots 16..31 are drawn only while their z position is not positive. All other
            // occupied slots are always drawn.
            if (figures[i] != null && (i < 16 || i > 31 || figurePositions[i].getZ() <= 0)) {
                renderFigure(i, vpn, vuv, fx);
                renderedSinceFlush = true;
            }

            // Flushes after slot 12 and after slot 31, but only if something was rendered since
            // the last flush. This keeps earlier groups as separate batches from later ones.
            if ((i == 12 || i == 31) && renderedSinceFlush) {
                g3d.flush();
                renderedSinceFlush = false;
            }
        }

        g3d.flush();
        g3d.release(g);
    }

    public final void setFigureRotation(int figureIndex, float axisX, float axisY, float axisZ, float degrees) {
        // Axis components are scaled by 16 and the angle is converted from degrees to 4096 units
        // per turn, both negated. For example 90 degrees becomes -1024.
        figureTransforms[figureIndex].setRotation(new Vector3D((int) (-axisX * 16.0f), (int) (-axisY * 16.0f), (int) (-axisZ * 16.0f)), (int) (-degrees * 4096.0f / 360.0f));
    }

    public final void rotate(int figureIndex, float axisX, float axisY, float axisZ, float degrees) {
        AffineTrans rotation = new AffineTrans();
        AffineTrans combined = new AffineTrans();
        rotation.setRotation(new Vector3D((int) (-axisX * 16.0f), (int) (-axisY * 16.0f), (int) (-axisZ * 16.0f)), (int) (-degrees * 4096.0f / 360.0f));
        // The new rotation is multiplied on the left of the existing transform. setFigureRotation
        // instead replaces the rotation of the stored transform in place.
        combined.mul(rotation, figureTransforms[figureIndex]);
        figureTransforms[figureIndex] = combined;
    }

    public final int findPlayerPlace() {
        //find the last empty slot for new item
        int place = -1;

        // Returns the highest zero slot among careerData[8..25], or -1 if none is zero.
        for (int slot = 0; slot < 18; ++slot) {
            if (careerData[8 + slot] == 0) {
                place = slot;
            }
        }

        return place;
    }

    public final int rankNameId(int place) {
        int nameId = 52;

        // 0 maps to 46, values below 3 (including negatives) to 47, 3 to 48, 4..6 to 49, 7 to 50,
        // 17 to 52 and everything else to 51.
        if (place == 0) {
            nameId = 46;
        } else if (place < 3) {
            nameId = 47;
        } else if (place == 3) {
            nameId = 48;
        } else if (place < 7) {
            nameId = 49;
        } else if (place == 7) {
            nameId = 50;
        } else if (place != 17) {
            nameId = 51;
        }

        return nameId;
    }

    public final int clothColor(int value) {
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
            int intensity;
            if (phase < 43) {
                intensity = phase * 6;
            } else if (phase < 128) {
                intensity = 256;
            } else if (phase < 171) {
                intensity = 1020 - (phase * 6);
            } else {
                intensity = 0;
            }

            // Each channel stays between 0x88 and 0xAA, so hue 0 gives 0x8888AA.
            rgb |= ((0x88 + (intensity * 34 >> 8)) << (16 - (8 * base)));
        }

        return rgb;
    }

    public final void loadRackLayout() {
        // Five ints per game mode: anchor X offset, anchor Y offset, group offset, colour offset
        // and ball count. Lengths passed to readInts are in bytes, hence count << 2.
        int[] offsets = readInts(41470, 100);

        startPosX = readInts(
                offsets[matchData[(activeRecord * 73) + 0] * 5 + 0],
                offsets[matchData[(activeRecord * 73) + 0] * 5 + 4] << 2);

        startPosY = readInts(
                offsets[matchData[(activeRecord * 73) + 0] * 5 + 1],
                offsets[matchData[(activeRecord * 73) + 0] * 5 + 4] << 2);

        startBallNumbers = readBytes(
                offsets[matchData[(activeRecord * 73) + 0] * 5 + 2],
                offsets[matchData[(activeRecord * 73) + 0] * 5 + 4]);

        ballToColor = readBytes(
                offsets[matchData[(activeRecord * 73) + 0] * 5 + 3],
                offsets[matchData[(activeRecord * 73) + 0] * 5 + 4]);
    }

    public final void setupRack() {
        loadRackLayout();

        ballDirX[activeRecord] = new int[startPosX.length];
        ballDirY[activeRecord] = new int[startPosX.length];
        ballSpeed[activeRecord] = new int[startPosX.length];
        posX[activeRecord] = new int[startPosX.length];
        posY[activeRecord] = new int[startPosX.length];
        posZ[activeRecord] = new int[startPosX.length];
        prevPosX[activeRecord] = new int[startPosX.length];
        prevPosY[activeRecord] = new int[startPosX.length];
        prevPosZ[activeRecord] = new int[startPosX.length];

        ballNumbers[activeRecord] = new byte[startBallNumbers.length];
        System.arraycopy(startPosX, 0, posX[activeRecord], 0, startPosX.length);
        System.arraycopy(startPosY, 0, posY[activeRecord], 0, startPosX.length);
        System.arraycopy(startBallNumbers, 0, ballNumbers[activeRecord], 0, startBallNumbers.length);

        int index;
        int other;
        int tmpX;
        int tmpY;
        // shuffle the starting positions of the balls
        switch (matchData[(activeRecord * 73) + 0]) {
            case 1:
                // Mode 1 swaps positions only among balls numbered 2..8. The loop always ends
                // because the current ball itself qualifies. Ball numbers stay in their slots.
                for (index = 0; index < ballNumbers[activeRecord].length; ++index) {
                    if (ballNumbers[activeRecord][index] > 1 && ballNumbers[activeRecord][index] < 9) {
                        do {
                            other = this.nextRandom(ballNumbers[activeRecord].length);
                        } while (ballNumbers[activeRecord][other] <= 1 || ballNumbers[activeRecord][other] >= 9);

                        tmpX = posX[activeRecord][index];
                        posX[activeRecord][index] = posX[activeRecord][other];
                        posX[activeRecord][other] = tmpX;
                        tmpY = posY[activeRecord][index];
                        posY[activeRecord][index] = posY[activeRecord][other];
                        posY[activeRecord][other] = tmpY;
                    }
                }
                break;
            case 2:
                // Mode 2 swaps positions among balls numbered 2..5.
                for (index = 0; index < ballNumbers[activeRecord].length; ++index) {
                    if (ballNumbers[activeRecord][index] > 1 && ballNumbers[activeRecord][index] < 6) {
                        do {
                            other = this.nextRandom(ballNumbers[activeRecord].length);
                        } while (ballNumbers[activeRecord][other] <= 1 || ballNumbers[activeRecord][other] >= 6);

                        tmpX = posX[activeRecord][index];
                        posX[activeRecord][index] = posX[activeRecord][other];
                        posX[activeRecord][other] = tmpX;
                        tmpY = posY[activeRecord][index];
                        posY[activeRecord][index] = posY[activeRecord][other];
                        posY[activeRecord][other] = tmpY;
                    }
                }
                break;
            case 3:
            case 4:
                // Modes 3 and 4 shuffle every position except index 0.
                for (index = 1; index < ballNumbers[activeRecord].length; ++index) {
                    other = this.nextRandom(ballNumbers[activeRecord].length - 1) + 1;
                    tmpX = posX[activeRecord][index];
                    posX[activeRecord][index] = posX[activeRecord][other];
                    posX[activeRecord][other] = tmpX;
                    tmpY = posY[activeRecord][index];
                    posY[activeRecord][index] = posY[activeRecord][other];
                    posY[activeRecord][other] = tmpY;
                }
        }

        for (index = 0; index < ballNumbers[activeRecord].length; ++index) {
            posX[activeRecord][index] += nextRandom(513) - 256;
            posY[activeRecord][index] += nextRandom(513) - 256;
            // Both start equal to the jittered position.
            prevPosX[activeRecord][index] = posX[activeRecord][index];
            prevPosY[activeRecord][index] = posY[activeRecord][index];
        }

        aimedBall = -100;
        playerListTimer = 0;

        // Field 2 and field 1 are reset only when field 28 is zero and this is player 0 or field
        // 32 is 1. Otherwise field 2 keeps only the bits in 0x1ff0000.
        if (matchData[(activeRecord * 73) + 28] == 0 && (activeRecord == 0 || matchData[(activeRecord * 73) + (31 + 1)] == 1)) {
            matchData[(activeRecord * 73) + 2] = defaultRules;
            matchData[(activeRecord * 73) + 1] = defaultAimingAid;
        } else {
            matchData[(activeRecord * 73) + 2] &= 0x1ff0000;
        }

        matchData[(activeRecord * 73) + 2] |= 1024;
        matchData[(activeRecord * 73) + 3] = 11;
        matchData[(activeRecord * 73) + 4] = 0;
        matchData[(activeRecord * 73) + 8] = -1;
        matchData[(activeRecord * 73) + 16] = -1;
        matchData[(activeRecord * 73) + 17] = -1;
        matchData[(activeRecord * 73) + 5] = -1;
        matchData[(activeRecord * 73) + 20] = -1;
        matchData[(activeRecord * 73) + 27] = -1;
        matchData[(activeRecord * 73) + 24] = -1;
        matchData[(activeRecord * 73) + 25] = 0;
        matchData[(activeRecord * 73) + 26] = 0;
        matchData[(activeRecord * 73) + 14] = 0;
        matchData[(activeRecord * 73) + 15] = 0;
        matchData[(activeRecord * 73) + 11] = 0;
        matchData[(activeRecord * 73) + 12] = 0;
        matchData[(activeRecord * 73) + 29] = 0;
        matchData[(activeRecord * 73) + 9] = 60;
        matchData[(activeRecord * 73) + 10] = 2880;

        switch (matchData[(activeRecord * 73) + 0]) {
            case 0:
                matchData[(activeRecord * 73) + 6] = 6;
                break;
            case 1:
            case 2:
                matchData[(activeRecord * 73) + 6] = 2;
                matchData[(activeRecord * 73) + 7] = 1;
                break;
            case 3:
                matchData[(activeRecord * 73) + 6] = -1;
                break;
            case 4:
                matchData[(activeRecord * 73) + 2] |= 8192;
                matchData[(activeRecord * 73) + 6] = -1;
                matchData[(activeRecord * 73) + 4] = 2;
        }
    }

    public final void placeBall(int index, int number, int x, int y) {
        ballNumbers[activeRecord][index] = (byte) number;
        posX[activeRecord][index] = x;
        posY[activeRecord][index] = y;
        posZ[activeRecord][index] = 0;
        prevPosX[activeRecord][index] = x;
        prevPosY[activeRecord][index] = y;
        prevPosZ[activeRecord][index] = 0;
        ballSpeed[activeRecord][index] = 0;

        // The figure is created only if the slot is empty, so an existing figure keeps its
        // orientation.
        if (figures[16 + index] == null) {
            createBallFigure(index);
        }
    }

    public final void startMatch() {
        if (matchData[(activeRecord * 73) + 0] == 4) {
            dialog = new TextItem(this);
            dialog.setSpeech(replacePlaceholder(getString(249), getPlayerLabel(matchData[(activeRecord * 73) + (31 + 0)], true)), 0);
        } else if (activeRecord == 0) {
            dialog = new TextItem(this);
            dialog.setSpeech(300, 0);
            dialog.followUp = 0;
        } else {
            dialog = new TextItem(this);
            dialog.setSpeech(179 + matchData[(activeRecord * 73) + (31 + 1)], matchData[(activeRecord * 73) + (31 + 1)]);
            dialog.followUp = 1;
        }

        this.setupRack();
        // Set after setupRack because setupRack overwrites field 2 or masks it to 0x1ff0000 and so
        // would clear bit 8.
        matchData[(activeRecord * 73) + 2] |= 8;
    }

    public final void drawFrame(Graphics g) {
        // matchData holds two 73-int blocks, one per activeRecord (146 = 2 × 73). Every index here
        // is offset by activeRecord * 73, so the same slot numbers address either block.
        int cueCos = fixedCos(matchData[10 + activeRecord * 73]);
        int cueSin = fixedSin(matchData[10 + activeRecord * 73]);
        int mode = 2;

        if ((matchData[2 + activeRecord * 73] & 7) != 0) {
            if ((matchData[2 + activeRecord * 73] & 0x400) == 0) {
                // rate every pocket by the moving balls heading towards it
                int[] pocketScore = new int[6];
                for (int i = 0; i < ballNumbers[activeRecord].length; i++) {
                    if (ballNumbers[activeRecord][i] >= 0 && ballSpeed[activeRecord][i] != 0) {
                        for (int j = 0; j < 6; j++) {
                            int dx = (posX[activeRecord][i] >> 8) - pockets[j * 3];
                            int dy = (posY[activeRecord][i] >> 8) - pockets[j * 3 + 1];
                            int lsq = dx * dx + dy * dy;
                            // dx/dy point from the pocket to the ball, so the negated dot product
                            // with the velocity is positive only when the ball is moving towards
                            // the pocket.
                            int approach = -(ballDirX[activeRecord][i] * dx + ballDirY[activeRecord][i] * dy);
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
            (matchData[0 + activeRecord * 73] != 0) ||
            ((matchData[2 + activeRecord * 73] & 0x400000) == 0) ||
            ((matchData[6 + activeRecord * 73] & 0x800) == 0) ||
            (matchData[27 + activeRecord * 73] >= 0)
        ) {
            // States 6, 10, 0 and 9 use the fixed view 9; the other states choose a view from the
            // player and the shot.
            if ((matchData[4 + activeRecord * 73] != 6) && (matchData[4 + activeRecord * 73] != 10) && (matchData[4 + activeRecord * 73] != 0) && (matchData[4 + activeRecord * 73] != 9)) {
                if ((matchData[31 + activeRecord * 73 + 0] != 0) && (matchData[31 + activeRecord * 73 + 0] <= 17)) {
                    mode = 1;
                } else if (
                    ((matchData[4 + activeRecord * 73] == 3) ||
                     (matchData[4 + activeRecord * 73] == 4) ||
                     (matchData[4 + activeRecord * 73] == 5) ||
                     (matchData[4 + activeRecord * 73] == 1)) &&
                    (!keyHeld[0]) &&
                    (posZ[activeRecord][0] >= 0)
                ) {
                    mode = 0;
                }
            } else {
                mode = 9;
            }
        }

        switch (mode) {
            case 0:
                // Angles in matchData slot 10 are in 1/16 degree and cameraRotation uses 4096 units per turn. For
                // example, slot 10 = 0 gives 90° → 1024, and slot 10 = 1440 (90°) gives 0.
                cameraRotation.set((int) ((90.0F - matchData[10 + activeRecord * 73] / 16.0F) * 4096.0F / 360.0F), 284, 0);
                // Ball coordinates become view units by subtracting the centre (235520, 137600)
                // and dividing by 256000, so a ball at exactly that centre maps to 0. X and Y are
                // swapped on purpose, as in every other placement here.
                cameraPosition.set(
                    (int) (((posY[activeRecord][0] - 235520) / 256000.0F + 0.6F * cueCos / 1024.0F) * -1000.0F),
                    (int) (((posX[activeRecord][0] - 137600) / 256000.0F - 0.6F * cueSin / 1024.0F) * -1000.0F),
                    -400
                );
                break;
            case 1:
                {
                    int dir = matchData[19 + activeRecord * 73];
                    int side = 0;
                    for (int i = 0; i < ballNumbers[activeRecord].length; i++) {
                        if (ballNumbers[activeRecord][i] > 0) {
                            side = (posX[activeRecord][i] & 1) == 1 ? 1 : 0;
                            // Setting i past the end stops the loop at the first ball with a
                            // positive number.
                            i = ballNumbers[activeRecord].length;
                        }
                    }
                    // 480 sixteenths is 30°, so the view swings 30° to one side of matchData slot 19. The
                    // side comes from the low bit of the first numbered ball's X.
                    int view = dir + (side != 0 ? -480 : 480);
                    cameraRotation.set((int) ((90.0F - view / 16.0F) * 4096.0F / 360.0F), 284, 0);
                    // Dividing by 512000 instead of 256000 halves the ball's offset from the
                    // centre. The camera sits 1.6 units back along the view and higher (-750) than
                    // mode 0.
                    cameraPosition.set(
                        (int) (((posY[activeRecord][0] - 235520) / 512000.0F + 1.6F * fixedCos(view) / 1024.0F) * -1000.0F),
                        (int) (((posX[activeRecord][0] - 137600) / 512000.0F - 1.6F * fixedSin(view) / 1024.0F) * -1000.0F),
                        -750
                    );
                    break;
                }
            case 2:
                cameraRotation.set(1024, 1024, 0);
                cameraPosition.set(0, 0, -3000);
                break;
            case 3:
                cameraRotation.set(1024, 341, 0);
                cameraPosition.set(-1900, 0, -900);
                break;
            case 4:
                cameraRotation.set(-1024, 341, 0);
                cameraPosition.set(1900, 0, -900);
                break;
            case 5:
                cameraRotation.set(-512, 170, 0);
                cameraPosition.set(920, 537, -100);
                break;
            case 6:
                cameraRotation.set(-1536, 170, 0);
                cameraPosition.set(920, -537, -100);
                break;
            case 7:
                cameraRotation.set(512, 170, 0);
                cameraPosition.set(-920, 537, -100);
                break;
            case 8:
                cameraRotation.set(1536, 170, 0);
                cameraPosition.set(-920, -537, -100);
                break;
            case 9:
                cameraRotation.set(2560, 284, 0);
                cameraPosition.set(1414, -1414, -1000);
                break;
            default:
                break;
        }
        // Figure 14 is dropped in every mode except 9.
        if (mode != 9) figures[14] = null;

        if (posX[activeRecord] != null) {
            for (int i = 0; i < ballNumbers[activeRecord].length; i++) {
                if (figures[16 + i] != null) {
                    // Only balls whose figure is loaded get a position. Slots start at 16, leaving
                    // room for 40 balls in the 56-entry arrays.
                    figurePositions[16 + i].set(
                        (int) ((posY[activeRecord][i] - 235520) / 256000.0F * -1000.0F),
                        (int) ((posX[activeRecord][i] - 137600) / 256000.0F * -1000.0F),
                        (int) (posZ[activeRecord][i] / 256000.0F * -1000.0F)
                    );
                }
            }
        }

        // cue stick
        if ((matchData[4 + activeRecord * 73] != 1) && (matchData[4 + activeRecord * 73] != 3) && (matchData[4 + activeRecord * 73] != 4) && (matchData[4 + activeRecord * 73] != 5)
                || ((matchData[2 + activeRecord * 73] & 7) != 0) || (posZ[activeRecord][0] < 0)) {
            if (mode == 9) {
                setFigureRotation(37 + selectedCue, 256.0F, 0.0F, 0.0F, 90.371F);
                rotate(37 + selectedCue, 0.0F, 256.0F, 0.0F,
                    (matchData[31 + activeRecord * 73 + 0] == 0 ? matchData[31 + activeRecord * 73 + 1] : matchData[31 + activeRecord * 73 + 0]) << 4);
                rotate(37 + selectedCue, 0.0F, 0.0F, 256.0F, 65.0F);
                figurePositions[37 + selectedCue].set(-613, 268, 0);
            } else {
                // The cue is parked far below the table rather than removed.
                figurePositions[37 + selectedCue].set(0, 0, -100000);
            }
        } else {
            float dist = 0.032552082F;
            // 2.62144E08 is 256000 × 1024, so sideOffset and height come out in view units.
            // sideOffset is used against cos/sin scaled by 1024; height is used directly.
            float sideOffset = 12500 * matchData[11 + activeRecord * 73] / 2.62144E08F;
            float height = 12500 * matchData[12 + activeRecord * 73] / 2.62144E08F;

            if ((matchData[4 + activeRecord * 73] == 4) || (matchData[4 + activeRecord * 73] == 5)) {
                int pull = matchData[13 + activeRecord * 73];
                // Pull mirrors around 256, so it rises to 256 and falls back. For example, 384 →
                // 128.
                if (pull > 256) pull = 512 - pull;

                // back = pull² × 255 / 65536: pull 256 gives 255 and pull 128 gives 63.
                int back = pull * pull * 255 >> 16;

                // In state 5 back is scaled by (16 - frame²) / 16. frame 0 keeps it
                // whole, 2 keeps 12/16, and 4 gives 0.
                if (matchData[4 + activeRecord * 73] == 5) back = back * (16 - frame * frame) >> 4;

                // 255 / 2560 moves the cue back by about 0.1 at full pull.
                dist += back / 2560.0F;
            }

            setFigureRotation(37 + selectedCue, 256.0F, 0.0F, 0.0F, 100.0F);
            rotate(37 + selectedCue, 0.0F, 0.0F, 256.0F, -90.0F - matchData[10 + activeRecord * 73] / 16.0F);
            figurePositions[37 + selectedCue].set(
                (int) (((posY[activeRecord][0] - 235520) / 256000.0F + (dist * cueCos + sideOffset * cueSin) / 1024.0F) * -1000.0F),
                (int) (((posX[activeRecord][0] - 137600) / 256000.0F - (dist * cueSin - sideOffset * cueCos) / 1024.0F) * -1000.0F),
                (int) (height * -1000.0F)
            );
        }

        // marker over the pocket to be called
        if ((matchData[0 + activeRecord * 73] == 0) && ((matchData[2 + activeRecord * 73] & 0x400000) != 0) && ((matchData[6 + activeRecord * 73] & 0x800) != 0)
                && (matchData[4 + activeRecord * 73] == 1) && (dialog == null) && (matchData[27 + activeRecord * 73] <= -100)) {
            // matchData slot 27 stores a called pocket as -100 - index, so -100 → pocket 0 and -105 →
            // pocket 5. Values above -100 never reach here.
            int hole = -100 - matchData[27 + activeRecord * 73];

            if (figures[34] == null) figures[34] = loadFigure(67776, 415, -1);

            int bounce = frame & 0xf;
            // bounce is a triangle 0..8..0 over 16 frames, so the marker height moves between 0.1
            // and 0.18.
            if (bounce > 8) bounce = 16 - bounce;
            figurePositions[34].set(
                (int) ((pockets[hole * 3 + 1] - 920.0F) / 1000.0F * -1000.0F),
                (int) ((pockets[hole * 3] - 537.0F) / 1000.0F * -1000.0F),
                (int) ((0.1F + bounce * 0.01F) * -1000.0F)
            );
        }

        // Masking with 0xfefefe before the shift halves each colour channel without a low bit
        // leaking into the next channel. -1 is passed in every other mode.
        renderScene(g, mode == 2 ? (rainbowColor(backgroundHue) & 0xfefefe) >> 1 : -1, 0, 0, screenWidth, screenHeight, null);

        if (posX[activeRecord] != null) {
            if ((aimedBall >= 0) && ((matchData[2 + activeRecord * 73] & 7) == 0) && (matchData[4 + activeRecord * 73] == 1) && (dialog == null) && (!keyHeld[0])
                    && ((matchData[31 + activeRecord * 73 + 0] == 0) || (matchData[31 + activeRecord * 73 + 0] > 17))) {

                if (matchData[1 + activeRecord * 73] == 1) {
                    float[] origin = new float[4];
                    int[] lineStart = new int[2];
                    int[] lineEnd = new int[2];

                    int pulse = frame & 0x1f;
                    // pulse runs 0..16..1 over 32 frames. 0x0F0F0F × 16 = 0xF0F0F0, so no channel
                    // carries into another.
                    if (pulse > 16) pulse = 31 - pulse;
                    g.setColor(0x0F0F0F * pulse);

                    origin[0] = (posY[activeRecord][aimedBall] - 235520) / 256000.0F;
                    origin[1] = (posX[activeRecord][aimedBall] - 137600) / 256000.0F;
                    origin[2] = 0.0F;
                    origin[3] = 0.0F;
                    projectToScreen(origin, lineStart);

                    // The aim line runs from the ball centre to a point fixedCos/fixedSin × 32 away
                    // along aimOffset (kept in whole degrees, hence << 4).
                    origin[0] = (posY[activeRecord][aimedBall] - (fixedCos(aimOffset << 4) << 5) - 235520) / 256000.0F;
                    origin[1] = (posX[activeRecord][aimedBall] + (fixedSin(aimOffset << 4) << 5) - 137600) / 256000.0F;
                    origin[2] = 0.0F;
                    origin[3] = 0.0F;
                    projectToScreen(origin, lineEnd);

                    g.drawLine(lineStart[0], lineStart[1], lineEnd[0], lineEnd[1]);
                } else if (matchData[1 + activeRecord * 73] == 2) {
                    float[] origin = new float[4];
                    int[] targetPos = new int[2];

                    // fixedCos × 12500 / 2048 is at most 6250 at full cosine. The target image sits
                    // that far from the ball along the aim angle.
                    origin[0] = (posY[activeRecord][aimedBall] + (fixedCos(aimOffset << 4) * 12500 >> 11) - 235520) / 256000.0F;
                    origin[1] = (posX[activeRecord][aimedBall] - (fixedSin(aimOffset << 4) * 12500 >> 11) - 137600) / 256000.0F;
                    origin[2] = 0.0F;
                    origin[3] = 0.0F;
                    projectToScreen(origin, targetPos);

                    g.drawImage(aimTargetImage, targetPos[0] - (aimTargetImage.getWidth() >> 1), targetPos[1] - (aimTargetImage.getHeight() >> 1),
                        Graphics.TOP | Graphics.LEFT);
                }
            }

            // label balloon above the target ball
            if ((matchData[0 + activeRecord * 73] != 0) && (matchData[0 + activeRecord * 73] != 4) &&
                ((matchData[4 + activeRecord * 73] == 1) || (matchData[4 + activeRecord * 73] == 2) || (matchData[4 + activeRecord * 73] == 11)) &&
                (dialog == null) &&
                (matchData[8 + activeRecord * 73] != -1)) {
                for (int i = 0; i < ballNumbers[activeRecord].length; i++) {
                    byte ballNumber = ballNumbers[activeRecord][i];
                    if (ballNumber == matchData[8 + activeRecord * 73]) {
                        int[] screenPos = new int[2];
                        float[] worldPos = new float[4];
                        worldPos[0] = figurePositions[16 + i].getX() / -1000.0F;
                        worldPos[1] = figurePositions[16 + i].getY() / -1000.0F;
                        worldPos[2] = figurePositions[16 + i].getZ() / -1000.0F;
                        worldPos[2] += 0.024414062F;

                        projectToScreen(worldPos, screenPos);

                        // The 11 px margins keep the 22 px wide balloon, centred on the point,
                        // inside the screen.
                        if ((screenPos[0] >= 11) && (screenPos[1] >= 0) && (screenPos[0] < screenWidth - 11) && (screenPos[1] < screenHeight)) {
                            int x = screenPos[0];
                            int y = screenPos[1];

                            // The balloon body plus tail is 29 px tall. Above y = 29 it would
                            // leave the top edge, so it is moved beside the ball instead.
                            if (y < 29) {
                                // too close to the top: the balloon goes sideways with a bent tail
                                int tipX = x - 11;
                                int tipY = y - 29;
                                int bendX;
                                int upperRunX;
                                int lowerRunX;

                                if (x < screenWidth >> 1) {
                                    x += 16;
                                    bendX = tipX + 8;
                                    upperRunX = tipX;
                                    lowerRunX = bendX;
                                } else {
                                    x -= 38;
                                    bendX = tipX - 8;
                                    upperRunX = bendX;
                                    lowerRunX = x;
                                }
                                y = 0;

                                g.setColor(0xFFFFFF);

                                g.fillRect(x + 11 - 1, y + 24, 3, 5);
                                g.fillRect(tipX + 11 - 1, tipY + 24, 3, 5);
                                g.fillRect(bendX + 11 - 1, tipY + 24, 3, y + 5 - tipY);
                                g.fillRect(upperRunX + 11 - 1, tipY + 24, 10, 3);
                                g.fillRect(lowerRunX + 11 - 1, y + 26, 21, 3);

                                g.setColor(0);

                                g.drawLine(x + 11, y + 23, x + 11, y + 27);
                                g.drawLine(tipX + 11, tipY + 25, tipX + 11, tipY + 28);
                                g.drawLine(bendX + 11, tipY + 25, bendX + 11, y + 27);
                                g.drawLine(tipX + 11, tipY + 25, bendX + 11, tipY + 25);
                                g.drawLine(bendX + 11, y + 27, x + 11, y + 27);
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
                            g.setColor(ballColors[ballToColor[ballNumber]]);
                            if (ballNumber < 9) {
                                g.fillRect(x + 2, y + 2, 18, 18);
                                for (int i0 = 0; i0 < 2; i0++) g.drawLine(x + 2 + i0, y + 20 + i0, x + 19 - i0, y + 20 + i0);
                            } else {
                                g.fillRect(x + 2, y + 4, 18, 16);
                            }
                            g.drawImage(ballIcons[ballToColor[ballNumber]], x + (22 - ballIcons[0].getWidth() >> 1),
                                y + (24 - ballIcons[0].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

                            // ballNumberImage is a strip of 15 equal cells. Glyph ballNumber - 1 is shown by
                            // shifting the strip left and clipping to one cell, so ballNumber must lie in
                            // 1..15.
                            g.setClip(x + (22 - (ballNumberImage.getWidth() / 15 - 1) >> 1), y + (26 - ballNumberImage.getHeight() >> 1),
                                ballNumberImage.getWidth() / 15, ballNumberImage.getHeight());
                            g.drawImage(ballNumberImage,
                                x + (22 - (ballNumberImage.getWidth() / 15 - 1) >> 1) - (ballNumber - 1) * ballNumberImage.getWidth() / 15,
                                y + (26 - ballNumberImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

                            // The clip has to be reset, or later drawing stays confined to the
                            // digit cell.
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0x000000);

                            g.drawLine(x + 1, y + 1, x + 20, y + 1);
                            g.drawLine(x + 1, y + 1, x + 1, y + 20);
                            g.drawLine(x + 20, y + 1, x + 20, y + 20);

                            g.drawLine(x + 1, y + 20, x - 1 + 4, y + 20 + 4 - 2);
                            g.drawLine(x + 20, y + 20, x + 22 - 4, y + 20 + 4 - 2);

                            g.drawLine(x - 1 + 4, y + 20 + 4 - 2, x + 22 - 4, y + 20 + 4 - 2);
                            // continue skips the reset below. matchData slot 9 is cleared only when the
                            // target ball's anchor falls outside the drawable area.
                            continue;
                        }
                        matchData[9 + activeRecord * 73] = 0;
                    }
                }
            }

            // hint when the cue ball is placed too close to another ball
            if (((matchData[4 + activeRecord * 73] == 2) || (matchData[4 + activeRecord * 73] == 11)) && (dialog == null)) {
                int spotClear = 1;
                for (int i = 0; i < ballNumbers[activeRecord].length; i++) {
                    if (ballNumbers[activeRecord][i] > 0) {
                        int dx = posX[activeRecord][0] - posX[activeRecord][i] >> 8;
                        int dy = posY[activeRecord][0] - posY[activeRecord][i] >> 8;
                        // Coordinates are reduced by 256 before squaring, and 2384 is about 48.8².
                        // Any numbered ball closer than that disables the hint; empty slots
                        // (negative numbers) are ignored.
                        if (dx * dx + dy * dy < 2384) {
                            spotClear = 0;
                        }
                    }
                }
                if (spotClear == 0) {
                    int[] pp = new int[2];
                    float[] origin = new float[4];
                    origin[0] = figurePositions[16].getX() / -1000.0F;
                    origin[1] = figurePositions[16].getY() / -1000.0F;
                    origin[2] = figurePositions[16].getZ() / -1000.0F;
                    origin[0] += 0.024414062F;
                    origin[1] += 0.024414062F;

                    projectToScreen(origin, pp);
                    int hintX = pp[0];
                    int hintY = pp[1];

                    // The clip is half the image in each direction and the image is drawn half a
                    // width to the left. Only its top-right quarter appears at the point.
                    g.setClip(hintX, hintY, blockedPlacementImage.getWidth() >> 1, blockedPlacementImage.getHeight() >> 1);
                    g.drawImage(blockedPlacementImage, hintX - (blockedPlacementImage.getWidth() >> 1), hintY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            }
        }

        int charHeight = font.getHeight();
        int iconY = 0;
        int slideHeight = 0;

        if (matchData[0 + activeRecord * 73] == 3) slideHeight += charHeight * 2 + 4 + 6;

        // Each stacked panel is two text lines plus 10 px. slideHeight is the total height the panels can
        // slide away.
        if ((gamesPerMatch[activeRecord] != 1) && (matchData[0 + activeRecord * 73] != 4)) {
            slideHeight += charHeight * 2 + 4 + 6;
        }

        int scale = panelScale;
        if ((matchData[4 + activeRecord * 73] != 1) && (matchData[4 + activeRecord * 73] != 3) && (matchData[4 + activeRecord * 73] != 4)) scale = 256;
        // panelY = 4 - slideHeight × scale / 256: scale 0 leaves the panels at y = 4 and 256 moves them up
        // by their full height. States other than 1, 3 and 4 force 256.
        int panelY = 4 - (slideHeight * scale >> 8);

        // players' names and frame scores
        if ((gamesPerMatch[activeRecord] != 1) && (matchData[0 + activeRecord * 73] != 4)) {
            int digitWidth = font.stringWidth("8");
            String rack = "(" + gamesPerMatch[activeRecord] + ")";
            int rackWidth = font.stringWidth(rack);
            String firstLabel = getPlayerLabel(0, false);
            String secondLabel = getPlayerLabel((matchData[31 + activeRecord * 73 + 0] == 0) ? matchData[31 + activeRecord * 73 + 1] : matchData[31 + activeRecord * 73 + 0], false);
            int firstLabelWidth = font.stringWidth(firstLabel);
            int secondLabelWidth = font.stringWidth(secondLabel);
            int nameWidth = firstLabelWidth > secondLabelWidth ? firstLabelWidth : secondLabelWidth;
            int scoreBoxX = screenWidth - 1 - 9 - 3 - digitWidth - nameWidth - rackWidth;
            int scoreBoxY = panelY;

            panelY += charHeight * 2 + 4 + 6;
            iconY += scoreBoxY + charHeight * 2 + 2 + 3;

            drawNinePatch(g, 1, scoreBoxX, scoreBoxY, 9 + digitWidth + nameWidth + rackWidth, charHeight * 2 + 2);

            g.setColor(0xFFFFFF);
            g.drawString(rack, scoreBoxX, scoreBoxY + 1 + (charHeight >> 1), Graphics.TOP | Graphics.LEFT);
            g.drawLine(scoreBoxX + 2 + rackWidth, scoreBoxY, scoreBoxX + 2 + rackWidth, scoreBoxY + charHeight * 2 + 2);
            g.drawString(firstLabel, scoreBoxX + 5 + rackWidth, scoreBoxY, Graphics.TOP | Graphics.LEFT);
            g.drawString(secondLabel, scoreBoxX + 5 + rackWidth, scoreBoxY + charHeight + 2, Graphics.TOP | Graphics.LEFT);
            // matchData slot 28 packs two 4-bit frame scores: the low nibble for the first row and the high
            // nibble for the second. Each shows 0..15.
            g.drawString(String.valueOf(matchData[28 + activeRecord * 73] & 0xf), scoreBoxX + 9 + rackWidth + nameWidth, scoreBoxY, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf((matchData[28 + activeRecord * 73] & 0xf0) >> 4), scoreBoxX + 9 + rackWidth + nameWidth, scoreBoxY + charHeight + 2,
                Graphics.TOP | Graphics.LEFT);
        }

        // blinking label of the player to move
        if ((matchData[0 + activeRecord * 73] != 4) && ((matchData[2 + activeRecord * 73] & 7) == 0)
                && ((matchData[31 + activeRecord * 73 + 0] == 0) || (matchData[31 + activeRecord * 73 + 0] > 17))
                && ((matchData[31 + activeRecord * 73 + 1] == 0) || (matchData[31 + activeRecord * 73 + 1] > 17))
                && ((matchData[4 + activeRecord * 73] == 1) || (matchData[4 + activeRecord * 73] == 2) || (matchData[4 + activeRecord * 73] == 11)
                    || (matchData[4 + activeRecord * 73] == 3) || (matchData[4 + activeRecord * 73] == 4))) {
            // pulse forms a 0..8..0 triangle over 64 frames, giving a grey up to 0xF8F8F8.
            int pulse = frame >> 2 & 0xf;
            if (pulse > 8) pulse = 16 - pulse;
            int y = screenHeight - font.getHeight() - 2;

            if (leftSoftKey != null) {
                int softKeyBarHeight = 8 + font.getHeight();
                y -= softKeyBarHeight;
                // When softKeySlide is below 0 (out to -7) or above 30 (out to 45), the label
                // follows the soft-key bar moving in or out.
                if (softKeySlide < 0) y += (softKeyBarHeight - 4) * -softKeySlide / 7;
                else if (softKeySlide > 30) y += (softKeyBarHeight - 4) * (softKeySlide - 30) / 15;
            }
            g.setColor(0x1F1F1F * pulse);
            int shooter = matchData[31 + activeRecord * 73 + 0];
            // Only 0 and values above 17 reach here. 0, 18 and 19 label P1–P3, and anything else
            // shows P4.
            g.drawString(shooter == 0 ? "P1" : shooter == 18 ? "P2" : shooter == 19 ? "P3" : "P4", 2, y, Graphics.TOP | Graphics.LEFT);
        }

        switch (matchData[0 + activeRecord * 73]) {
            case 3:
                {
                    int digitsWidth = font.stringWidth("88");
                    int iconX = screenWidth - 1 - 2 - 3 - digitsWidth - scoreBarImage.getWidth();
                    int boxY = panelY;
                    int iconTop = boxY + (charHeight * 2 + 2 - scoreBarImage.getHeight() >> 1);

                    drawNinePatch(g, 1, iconX - digitsWidth - 2, boxY, 4 + digitsWidth * 2 + scoreBarImage.getWidth(), charHeight * 2 + 2);

                    g.drawImage(scoreBarImage, iconX, iconTop, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0);
                    int p1Bar = matchData[25 + activeRecord * 73] / 8;
                    // Each bar half shows score / 8, capped at 7 steps. The unfilled rest is
                    // blacked out.
                    if (p1Bar > 7) p1Bar = 7;
                    g.fillRect(iconX + 1 + p1Bar, iconTop + 3, 7 - p1Bar, 10);
                    int p2Bar = matchData[26 + activeRecord * 73] / 8;
                    if (p2Bar > 7) p2Bar = 7;
                    g.fillRect(iconX + 11, iconTop + 3, 7 - p2Bar, 10);

                    g.setColor(0xFFFFFF);
                    g.drawString("P1", iconX - 2 - (digitsWidth >> 1), boxY, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(String.valueOf(matchData[25 + activeRecord * 73]), iconX - 2 - (digitsWidth >> 1), boxY + charHeight + 2,
                        Graphics.HCENTER | Graphics.TOP);
                    g.drawString("P2", iconX + 2 + scoreBarImage.getWidth() + (digitsWidth >> 1), boxY, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(String.valueOf(matchData[26 + activeRecord * 73]), iconX + 2 + scoreBarImage.getWidth() + (digitsWidth >> 1),
                        boxY + charHeight + 2, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
            default:
                break;
        }

        if (dialog != null) {
            dialog.paint(g, 0, screenHeight - 1);
        } else {
            if (((matchData[2 + activeRecord * 73] & 7) == 0) && ((matchData[31 + activeRecord * 73 + 0] == 0) || (matchData[31 + activeRecord * 73 + 0] > 17))
                    && ((matchData[4 + activeRecord * 73] == 1) || (matchData[4 + activeRecord * 73] == 13) || (matchData[4 + activeRecord * 73] == 12)
                        || (matchData[4 + activeRecord * 73] == 8) || (matchData[4 + activeRecord * 73] == 2) || (matchData[4 + activeRecord * 73] == 11))) {
                if (matchData[0 + activeRecord * 73] == 0) {
                    int iconCell = 4;
                    int blinkOn = (frame & 0x10) != 0 ? 1 : 0;

                    if (matchData[6 + activeRecord * 73] == 2) iconCell = 0;
                    else if (matchData[6 + activeRecord * 73] == 4) iconCell = 1;
                    else if (matchData[6 + activeRecord * 73] == 6) iconCell = 2;
                    else if (matchData[6 + activeRecord * 73] == 2056) iconCell = 3;
                    else if (((matchData[6 + activeRecord * 73] & 0xe) == 14) && (blinkOn != 0)) {
                        // While the flag pattern 0xe is set, the icon blinks every 16 frames
                        // between the plain icon (iconCell 4) and one chosen by bits 0x200/0x400.
                        iconCell = (matchData[6 + activeRecord * 73] & 0x200) != 0 ? 0 : (matchData[6 + activeRecord * 73] & 0x400) != 0 ? 1 : 3;
                    }

                    if (((matchData[2 + activeRecord * 73] & 0x20) != 0) && ((matchData[2 + activeRecord * 73] & 0x100000) != 0)
                            && (((matchData[6 + activeRecord * 73] & 0x800) == 0)
                                || ((matchData[6 + activeRecord * 73] & 0x800) != 0) && ((matchData[2 + activeRecord * 73] & 0x200000) != 0))) {
                        g.drawImage(freeShotImage, screenWidth - 2 - groupIconsImage.getWidth() / 5 - 2 - freeShotImage.getWidth(), iconY + 2,
                            Graphics.TOP | Graphics.LEFT);
                    }

                    g.setClip(screenWidth - 2 - groupIconsImage.getWidth() / 5, iconY + 2, groupIconsImage.getWidth() / 5, groupIconsImage.getHeight());
                    // groupIconsImage is a strip of 5 icons. The strip is shifted so cell iconCell lands in
                    // the clip, and iconCell 4 is the fifth.
                    g.drawImage(groupIconsImage, screenWidth - 2 - groupIconsImage.getWidth() / 5 * (iconCell + 1), iconY + 2, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                } else if ((matchData[0 + activeRecord * 73] == 2) || (matchData[0 + activeRecord * 73] == 1)) {
                    int targetNumber = matchData[7 + activeRecord * 73];
                    byte colorIndex = ballToColor[targetNumber];
                    int width = ballIcons[colorIndex].getWidth();

                    g.setColor(0xFFFFFF);
                    g.drawRect(screenWidth - 8 - width, iconY + 2, width + 5, width + 5);
                    g.setColor(0x000000);
                    g.drawRect(screenWidth - 7 - width, iconY + 3, width + 3, width + 3);
                    g.setColor(ballColors[colorIndex]);
                    g.drawRect(screenWidth - 6 - width, iconY + 4, width + 1, width + 1);
                    g.drawImage(ballIcons[colorIndex], screenWidth - 5 - width, iconY + 5, Graphics.TOP | Graphics.LEFT);

                    g.setClip(
                        screenWidth - 5 - width + (width - (ballNumberImage.getWidth() / 15 - 1) >> 1),
                        iconY + 5 + (width + 2 - ballNumberImage.getHeight() >> 1),
                        ballNumberImage.getWidth() / 15,
                        ballNumberImage.getHeight()
                    );
                    g.drawImage(ballNumberImage,
                        screenWidth - 5 - width + (width - (ballNumberImage.getWidth() / 15 - 1) >> 1) - (targetNumber - 1) * ballNumberImage.getWidth() / 15,
                        iconY + 5 + (width + 2 - ballNumberImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            }

            if ((matchData[2 + activeRecord * 73] & 7) == 0) {
                if ((matchData[31 + activeRecord * 73 + 0] != 0) && (matchData[31 + activeRecord * 73 + 0] <= 17)) {
                    // the opponent is thinking
                    int rightAligned = ((matchData[31 + activeRecord * 73 + 0] != 5) && (matchData[31 + activeRecord * 73 + 0] != 14)
                        && (matchData[31 + activeRecord * 73 + 0] != 16)) ? 1 : 0;

                    // Only half of thinkingBottomImage is visible. rightAligned picks the left half (0) or
                    // the right half (shifted left).
                    g.setClip(1, 2 + thinkingTopImage.getHeight() * 2 / 3, thinkingBottomImage.getWidth() >> 1, thinkingBottomImage.getHeight());
                    g.drawImage(thinkingBottomImage, 1 - (rightAligned != 0 ? 0 : thinkingBottomImage.getWidth() >> 1), 2 + thinkingTopImage.getHeight() * 2 / 3,
                        Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(thinkingTopImage, 1, 2, Graphics.TOP | Graphics.LEFT);

                    int dotPhase = frame >> 3 & 7;
                    g.setColor(0);
                    for (int i = 0; i < 3; i++) {
                        // dotPhase counts 0..7 every 8 frames. Dot i shows while i < dotPhase < 4 + i, so the
                        // dots appear one by one, then drop out.
                        if ((dotPhase > i) && (dotPhase < 4 + i)) {
                            g.drawRect(5 + i * 4, 6, 1, 1);
                        }
                    }
                } else {
                    switch (matchData[4 + activeRecord * 73]) {
                        case 1:
                            g.setClip(0, 2, 23, 17);
                            g.drawImage(shotModesImage, -23, 2, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawImage(avatarImage, 1, 10 - (avatarImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                        case 11:
                            g.setClip(0, 2, 23, 17);
                            g.drawImage(shotModesImage, 0, 2, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawImage(avatarImage, 11 - (avatarImage.getWidth() >> 1), 10 - (avatarImage.getHeight() >> 1),
                                Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            g.setClip(0, 2, 23, 17);
                            g.drawImage(shotModesImage, 0, -15, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawImage(avatarImage, 11 - (avatarImage.getWidth() >> 1), 12 - (avatarImage.getHeight() >> 1),
                                Graphics.TOP | Graphics.LEFT);
                            break;
                        case 4:
                            g.setClip(0, 2, 23, 17);
                            g.drawImage(shotModesImage, -23, -15, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawImage(avatarImage, 7 - (avatarImage.getWidth() >> 1), 7 - (avatarImage.getHeight() >> 1),
                                Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                }
            }

            switch (matchData[4 + activeRecord * 73]) {
                case 6:
                case 7:
                case 8:
                case 9:
                case 12:
                case 13:
                    if (decisionPrompt != null) {
                        int promptY = 8;
                        if (softKeySlide < 0) promptY -= (decisionPrompt.getTotalHeight() + 4) * -softKeySlide / 7;
                        else if (softKeySlide > 30) promptY -= (decisionPrompt.getTotalHeight() + 4) * (softKeySlide - 30) / 15;

                        g.setColor(0);
                        g.drawRect((screenWidth - decisionPrompt.getTotalWidth() >> 1) - 2, promptY - 2, decisionPrompt.getTotalWidth() + 3, decisionPrompt.getTotalHeight() + 3);
                        g.setColor(0xFFFFFF);
                        g.fillRect((screenWidth - decisionPrompt.getTotalWidth() >> 1) - 1, promptY - 1, decisionPrompt.getTotalWidth() + 2, decisionPrompt.getTotalHeight() + 2);
                        decisionPrompt.paint(g, screenWidth - decisionPrompt.getTotalWidth() >> 1, promptY);
                        if ((matchData[31 + activeRecord * 73 + 0] != 0) && (matchData[31 + activeRecord * 73 + 0] <= 17) && (aiChoice != 0)) {
                            // opponentAnswer is built once and reused on later frames. This method never
                            // clears it, so its text stays until another part of the code does.
                            if (opponentAnswer == null) {
                                int speechId;
                                switch (matchData[4 + activeRecord * 73]) {
                                    case 6:
                                        speechId = aiChoice == 1 ? 72 : 73;
                                        break;
                                    case 7:
                                        speechId = aiChoice == 1 ? 70 : 71;
                                        break;
                                    default:
                                        speechId = aiChoice == 1 ? 74 : 75;
                                        break;
                                }
                                opponentAnswer = new TextItem(this);
                                opponentAnswer.setSpeech(speechId, matchData[31 + activeRecord * 73 + 0]);
                            }
                            opponentAnswer.paint(g, 0, screenHeight - 1);
                        }
                    }
                    break;
                case 10:
                    if (frame < 32) {
                        if (figures[33] == null) {
                            figures[33] = loadFigure(68191, 500, -1);
                        }
                        // frame below 32 limits the animation to 32 frames. The sine argument
                        // advances 96/16 = 6° per frame.
                        int animStep = frame << 3;
                        float wave = fixedSin(animStep * 12) / 1024.0F;
                        figurePositions[33].set(
                            (int) ((-1.145F + wave * 0.075F) * -1000.0F),
                            (int) ((1.145F - wave * 0.075F) * -1000.0F),
                            (int) ((0.575F + wave * 0.29F) * -1000.0F)
                        );
                        setFigureRotation(33, 256.0F, 0.0F, 0.0F, animStep * 6.0F);
                        rotate(33, 0.0F, 0.0F, 256.0F, matchData[31 + activeRecord * 73 + 1] * 128.0F + 70.0F);
                    }
                    break;
                default:
                    break;
            }

            // scrolling list of players and their scores
            if ((matchData[2 + activeRecord * 73] & 0x2000) != 0) {
                int playerCount = 0;
                // Player slots are matchData[31..51] (21 entries, -1 when empty) and their scores are
                // matchData[52..72]; together they fill the 73-int block exactly. playerCount is also
                // the wrap period of the list below.
                for (int i = 0; i < 21; i++) {
                    if (matchData[31 + activeRecord * 73 + i] != -1) playerCount++;
                }
                int visibleRows = playerCount;
                int rowHeight = font.getHeight() + 2;
                int nameColumnWidth = font.charWidth('W') * 10;
                int scoreWidth = font.stringWidth("88");

                // The visible list is cut to whole rows fitting in half the screen height.
                if (visibleRows * rowHeight > screenHeight >> 1) visibleRows = (screenHeight >> 1) / rowHeight;

                int listWidth = nameColumnWidth + scoreWidth + 4;
                int listHeight = visibleRows * rowHeight;
                int sideMargin = screenWidth - 12 - listWidth >> 1;
                if (sideMargin > 16) sideMargin = 16;

                drawNinePatch(g, 7, screenWidth - listWidth - (sideMargin << 1) >> 1, screenHeight - listHeight >> 1, listWidth + (sideMargin << 1), listHeight);

                // up and down arrows
                g.setColor(0xFFFFFF);
                for (int i = 0; i < 3; i++) {
                    g.drawLine((screenWidth >> 1) - 3 + i, (screenHeight - listHeight >> 1) - 6 - 1 - i - (frame >> 3 & 1),
                        (screenWidth >> 1) + 2 - i, (screenHeight - listHeight >> 1) - 6 - 1 - i - (frame >> 3 & 1));
                    g.drawLine((screenWidth >> 1) - 3 + i, (screenHeight - listHeight >> 1) + listHeight + 6 + i + (frame >> 3 & 1),
                        (screenWidth >> 1) + 2 - i, (screenHeight - listHeight >> 1) + listHeight + 6 + i + (frame >> 3 & 1));
                }

                g.setClip(screenWidth - listWidth >> 1, screenHeight - listHeight >> 1, listWidth, listHeight);
                for (int i = 0; i < 21; i++) {
                    if (matchData[31 + activeRecord * 73 + i] != -1) {
                        // Row 0 is red, players with a zero score are grey, and the rest are
                        // black.
                        g.setColor((i == 0) ? 0xFF0000 : ((matchData[52 + activeRecord * 73 + i] == 0) ? 0x888888 : 0x000000));
                        // each row is drawn three times so the list wraps around while scrolling
                        for (int p = -1; p < 2; p++) {
                            // selectedIndex is in 1/256 of a row, so row i sits (i * 256 -
                            // selectedIndex) * rowHeight / 256 pixels from the centre line. The copies at p
                            // = -1 and p = 1 are shifted by a whole list (playerCount rows), so the top and
                            // bottom stay filled at any scroll value.
                            int rowY = (screenHeight - rowHeight >> 1) + 1 + playerCount * rowHeight * p + (((i << 8) - selectedIndex) * rowHeight >> 8);
                            if ((rowY > (screenHeight - listHeight >> 1) - rowHeight) && (rowY < (screenHeight - listHeight >> 1) + listHeight)) {
                                g.drawString(getPlayerLabel(matchData[31 + activeRecord * 73 + i], false), screenWidth - listWidth >> 1, rowY,
                                    Graphics.TOP | Graphics.LEFT);
                                g.drawString(String.valueOf(matchData[52 + activeRecord * 73 + i]), (screenWidth - listWidth >> 1) + listWidth, rowY,
                                    Graphics.TOP | Graphics.RIGHT);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    public final int raycastBall(int ox, int oy, int dx, int dy, int self, boolean aimBall, boolean foul)
    {
        int minBall = -1;
        int minDist = 0;

        // This ball number is skipped by foul rays: 9 when slot 0 of the block is 1, otherwise 6.
        int skippedNumber = (matchData[activeRecord * RECORD_SIZE + 0] == 1) ? 9 : 6;
        for (int i = 0; i < ballNumbers[activeRecord].length; i++)
        {
            if (ballNumbers[activeRecord][i] >= 0 && i != self)
            {
                int distX = (posX[activeRecord][i] - ox);
                int distY = (posY[activeRecord][i] - oy);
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
                        if (foul && ballNumbers[activeRecord][i] == skippedNumber && distTan < 3125 && distTan > -3125)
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
                                aimOffset = (matchData[activeRecord * RECORD_SIZE + 10] + fixedAtan2(-(distTan >> 6), -isqrt(38146 - (distTan >> 6) * (distTan >> 6)))) >> 4;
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
        int dirX, dirY;
        int deltaX, deltaY;

        for (int i = 0; i < ballNumbers[activeRecord].length; i++)
        {
            if (ballNumbers[activeRecord][i] >= 0 && (mask & (1 << ballNumbers[activeRecord][i])) != 0)
            {
                deltaX = ((posX[activeRecord][i] - x) >> 8);
                deltaY = ((posY[activeRecord][i] - y) >> 8);

                int dist = isqrt(deltaX * deltaX + deltaY * deltaY);
                // This is the direction to the ball at length 1024. The +1 avoids a division by
                // zero when the point sits on the ball.
                dirX = (deltaX << 10) / (dist + 1);
                dirY = (deltaY << 10) / (dist + 1);

                for (int k = 0; k < 4; k++)
                {
                    // Aim points lie 12500 back from the ball, shifted sideways by -270, -90, 90
                    // and 270 per 1024.
                    int sideShift = k * 180 - 270;
                    int aimX = posX[activeRecord][i] - ((12500 * (dirX - ((sideShift * dirY) >> 10))) >> 10);
                    int aimY = posY[activeRecord][i] - ((12500 * (dirY + ((sideShift * dirX) >> 10))) >> 10);
                    // A point counts only if the target is the first ball the ray meets.
                    if (raycastBallTo(x, y, aimX, aimY, 0, false, false) == i)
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
    public final String getPlayerLabel(int player, boolean shortName)
    {
        if (player == 0)
        {
            if (activeRecord == 0)
            {
                return replacePlaceholder(getString(69), "1");
            }

            return playerName;
        }

        if (player <= 17)
        {
            return getString(((shortName) ? 114 : 131) - 1 + player);
        }

        return replacePlaceholder(getString(69), String.valueOf(player - 16));
    }

    public final void chooseShotCamera()
    {
        // 235520 is 920 << 8, halfway between the 90 and 1750 Y limits. Values of exactly ±720 or
        // ±2160 match none of the ranges and choose 3.
        if ((aimedBall >= 0 && posY[activeRecord][aimedBall] <= 235520) ||
            (aimedBall < 0 && matchData[activeRecord * RECORD_SIZE + 10] > -720 && matchData[activeRecord * RECORD_SIZE + 10] < 720) ||
            (aimedBall < 0 && ((matchData[activeRecord * RECORD_SIZE + 10] > 720 && matchData[activeRecord * RECORD_SIZE + 10] < 2160) ||
                               (matchData[activeRecord * RECORD_SIZE + 10] > -2160 && matchData[activeRecord * RECORD_SIZE + 10] < -720)) && posY[activeRecord][0] <= 235520))
        {
            cameraMode = 4;
        }
        else
        {
            cameraMode = 3;
        }

        pocketCameraTimer = 0;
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
        int vecX, vecY;
        int hitForceSum = 0;
        int cushionImpact = 0;

        // The low three bits of the flags word form a stillness countdown. Each step takes one
        // off, and any ball that moves sets them back to 7, so the turn advances only after seven
        // steps in a row with nothing moving. The other bits are kept.
        matchData[activeRecord * RECORD_SIZE + 2] = (matchData[activeRecord * RECORD_SIZE + 2] & ~7) | ((matchData[activeRecord * RECORD_SIZE + 2] & 7) - 1);

        // rotation speeds - decrease in time
        matchData[activeRecord * RECORD_SIZE + 11] = (matchData[activeRecord * RECORD_SIZE + 11] * 245) >> 8;
        // Spin decays by 245/256 each step, so 1000 becomes 957.
        matchData[activeRecord * RECORD_SIZE + 12] = (matchData[activeRecord * RECORD_SIZE + 12] * 245) >> 8;

        for (int i = 0; i < ballNumbers[activeRecord].length; i++)
        {
            // Only balls still on the table with non-zero speed move.
            if (ballNumbers[activeRecord][i] >= 0 && ballSpeed[activeRecord][i] != 0)
            {
                collisionBall = -1;
                // The ball may travel at most its speed this step. collisionDist shrinks to the
                // first ball or cushion contact.
                collisionDist = ballSpeed[activeRecord][i];

                // hittest units with current unit
                for (int k = 0; k < ballNumbers[activeRecord].length; k++)
                {
                    vecX = posX[activeRecord][k] - posX[activeRecord][i];
                    vecY = posY[activeRecord][k] - posY[activeRecord][i];

                    // Only balls ahead of the mover, with a positive dot product against its
                    // direction, can be hit.
                    if (ballNumbers[activeRecord][k] >= 0 && i != k && (vecX * ballDirX[activeRecord][i] + vecY * ballDirY[activeRecord][i]) > 0)
                    {
                        dist2 = (vecX * ballDirY[activeRecord][i] - vecY * ballDirX[activeRecord][i]) >> 8;
                        if (dist2 > -12500 && dist2 < 12500)
                        {
                            moveDist = (vecX * ballDirX[activeRecord][i] + vecY * ballDirY[activeRecord][i]) >> 8;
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
                newX = posX[activeRecord][i] + ballDirX[activeRecord][i] * ((collisionDist + 128) >> 8);
                // Directions have length 256, so scaling by distance >> 8 gives the move in
                // position units, and +128 rounds to nearest. Example: collisionDist 1000 moves 4
                // times the direction, about 1024.
                newY = posY[activeRecord][i] + ballDirY[activeRecord][i] * ((collisionDist + 128) >> 8);

                if (collisionBall != -1)
                {
                    // get all balls in contact ahead of the moving ball
                    connectedBalls = 0;
                    sumX = 0;
                    sumY = 0;

                    // The mover's speed and direction are captured before its velocity is
                    // rewritten, because the push given to each contact ball below must use the
                    // pre-collision values.
                    int baseSpeed = ((ballSpeed[activeRecord][i] >> 8));
                    int baseVX = ballDirX[activeRecord][i];
                    int baseVY = ballDirY[activeRecord][i];

                    for (int k = 0; k < ballNumbers[activeRecord].length; k++)
                    {
                        vecX = (posX[activeRecord][k] - newX) >> 4;
                        vecY = (posY[activeRecord][k] - newY) >> 4;
                        // Offsets are taken at 1/16 scale so the squares stay within int range.
                        // 760500 is a little over the squared contact distance at this scale
                        // (12500 >> 4 is about 781, squared about 610000), so balls that only just
                        // touch after rounding still count.
                        if (ballNumbers[activeRecord][k] >= 0 && i != k && ((vecX * ballDirX[activeRecord][i] + vecY * ballDirY[activeRecord][i]) > 0) && (vecX * vecX + vecY * vecY) < 760500)
                        {
                            sumX += vecX;
                            sumY += vecY;
                            // connectedBalls is an int bitmask, so this holds only for ball
                            // indices below 32.
                            connectedBalls |= (1 << k);
                        }
                    }

                    // subtract the contact balls' own speed along the moving direction
                    int closingSpeed = baseSpeed;
                    for (int k = 0; k < ballNumbers[activeRecord].length; k++)
                    {
                        if ((connectedBalls & (1 << k)) != 0)
                        {
                            // Each contact ball's own speed along the mover's direction lowers the
                            // effective closing speed.
                            closingSpeed -= (((ballSpeed[activeRecord][k] >> 8) * (baseVX * ballDirX[activeRecord][k] + baseVY * ballDirY[activeRecord][k])) >> 16);
                        }
                    }

                    // collision force
                    force = (closingSpeed * (baseVX * sumX + baseVY * sumY)) / (((sumX * sumX + sumY * sumY) >> 4) + 1);
                    // A floor of 1 keeps a small push even when the contact balls' own speeds
                    // cancel the closing speed.
                    if (force < 1)
                    {
                        force = 1;
                    }

                    // set new move
                    vecX = (ballDirX[activeRecord][i] * ballSpeed[activeRecord][i] - force * (sumX >> 4) * 255) >> 8;
                    vecY = (ballDirY[activeRecord][i] * ballSpeed[activeRecord][i] - force * (sumY >> 4) * 255) >> 8;

                    // Spin acts on ball index 0 only, at its first contact in the step, and is
                    // then cleared.
                    if (i == 0 && (matchData[activeRecord * RECORD_SIZE + 11] != 0 || matchData[activeRecord * RECORD_SIZE + 12] != 0))
                    {
                        vecX += (force * ((sumX >> 4) * (matchData[activeRecord * RECORD_SIZE + 12] >> 1) - (sumY >> 4) * ((matchData[activeRecord * RECORD_SIZE + 11] * 3) >> 2))) >> 8;
                        vecY += (force * ((sumY >> 4) * (matchData[activeRecord * RECORD_SIZE + 12] >> 1) + (sumX >> 4) * ((matchData[activeRecord * RECORD_SIZE + 11] * 3) >> 2))) >> 8;
                        matchData[activeRecord * RECORD_SIZE + 11] = 0;
                        matchData[activeRecord * RECORD_SIZE + 12] = 0;
                    }

                    ballSpeed[activeRecord][i] = isqrt(vecX * vecX + vecY * vecY);
                    // A zero speed keeps the old direction, which avoids dividing by zero.
                    if (ballSpeed[activeRecord][i] != 0)
                    {
                        ballDirX[activeRecord][i] = (vecX << 8) / ballSpeed[activeRecord][i];
                        ballDirY[activeRecord][i] = (vecY << 8) / ballSpeed[activeRecord][i];
                    }

                    // add force to other units depend on distance between them
                    for (int k = 0; k < ballNumbers[activeRecord].length; k++)
                    {
                        if ((connectedBalls & (1 << k)) != 0)
                        {
                            vecX = (posX[activeRecord][k] - newX) >> 4;
                            vecY = (posY[activeRecord][k] - newY) >> 4;

                            // Each contact ball's push grows with its share of the combined
                            // contact direction.
                            force = (baseSpeed - (((ballSpeed[activeRecord][k] >> 8) * (baseVX * ballDirX[activeRecord][k] + baseVY * ballDirY[activeRecord][k])) >> 16))
                                    * (baseVX * vecX + baseVY * vecY)
                                    / ((isqrt(((vecX * vecX + vecY * vecY) >> 8) * ((sumX * sumX + sumY * sumY) >> 8)) << 4) + 1);
                            if (force < 1)
                            {
                                force = 1;
                            }

                            vecX = (ballDirX[activeRecord][k] * ballSpeed[activeRecord][k] + force * (vecX >> 4) * 244) >> 8;
                            vecY = (ballDirY[activeRecord][k] * ballSpeed[activeRecord][k] + force * (vecY >> 4) * 244) >> 8;

                            ballSpeed[activeRecord][k] = isqrt(vecX * vecX + vecY * vecY);
                            if (ballSpeed[activeRecord][k] != 0)
                            {
                                ballDirX[activeRecord][k] = (vecX << 8) / ballSpeed[activeRecord][k];
                                ballDirY[activeRecord][k] = (vecY << 8) / ballSpeed[activeRecord][k];
                            }

                            // ball 6 has contacts
                            if (i == 5 || k == 5)
                            {
                                matchData[activeRecord * RECORD_SIZE + 2] &= ~(1 << 14);
                            }
                        }
                    }

                    // first ball hit by the cue ball
                    if (matchData[activeRecord * RECORD_SIZE + 16] == -1 && i == 0)
                    {
                        matchData[activeRecord * RECORD_SIZE + 16] = ballNumbers[activeRecord][collisionBall];
                    }

                    hitForceSum += force;
                }

                // test the unit against the cushions
                int hitCushion = -1;
                for (int k = 0; k < cushions.length >> 3; k++)
                {
                    if (ballDirX[activeRecord][i] * cushions[k * 8 + 6] + ballDirY[activeRecord][i] * cushions[k * 8 + 7] < 0)
                    {
                        dist2 = ((newX >> 8) - cushions[k * 8]) * cushions[k * 8 + 6] + ((newY >> 8) - cushions[k * 8 + 1]) * cushions[k * 8 + 7];
                        // The face is touched when the centre comes within 6250 of the cushion
                        // line, half the ball contact distance.
                        if (dist2 < 6250)
                        {
                            moveDist =
                                    ((posX[activeRecord][i] >> 8) - cushions[k * 8]) * cushions[k * 8 + 6] + ((posY[activeRecord][i] >> 8) - cushions[k * 8 + 1]) * cushions[k * 8 + 7];
                            if (moveDist > dist2)
                            {
                                // This is the part of this step's travel at which the centre is
                                // exactly 6250 from the line. A start already inside clamps to 0.
                                int hitDist = collisionDist * (moveDist - 6250) / (moveDist - dist2);
                                if (hitDist < 0)
                                {
                                    hitDist = 0;
                                }

                                int hitX = posX[activeRecord][i] + ((ballDirX[activeRecord][i] * hitDist) >> 8);
                                int hitY = posY[activeRecord][i] + ((ballDirY[activeRecord][i] * hitDist) >> 8);

                                vecX = cushions[k * 8 + 3] - cushions[k * 8];
                                vecY = cushions[k * 8 + 4] - cushions[k * 8 + 1];

                                int along = ((hitX >> 8) - cushions[k * 8]) * vecX + ((hitY >> 8) - cushions[k * 8 + 1]) * vecY;
                                // The hit counts only if it projects strictly inside the segment
                                // and comes before any earlier contact this step.
                                if (along > 0 && along < vecX * vecX + vecY * vecY && hitDist < collisionDist)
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
                                vecX = (cushions[k * 8] - (posX[activeRecord][i] >> 8));
                                vecY = (cushions[k * 8 + 1] - (posY[activeRecord][i] >> 8));

                                dist2 = vecX * ballDirY[activeRecord][i] - vecY * ballDirX[activeRecord][i];
                                if (dist2 > -6250 && dist2 < 6250)
                                {
                                    moveDist = vecX * ballDirX[activeRecord][i] + vecY * ballDirY[activeRecord][i];
                                    if ((moveDist - 6250) < collisionDist)
                                    {
                                        moveDist -= isqrt(39062500 - dist2 * dist2);
                                        if (moveDist >= 0 && moveDist < collisionDist)
                                        {
                                            hitCushion = k * 4 + 0;
                                            collisionDist = moveDist;
                                            newX = posX[activeRecord][i] + ((ballDirX[activeRecord][i] * collisionDist) >> 8);
                                            newY = posY[activeRecord][i] + ((ballDirY[activeRecord][i] * collisionDist) >> 8);
                                        }
                                    }
                                }

                                vecX = (cushions[k * 8 + 3] - (posX[activeRecord][i] >> 8));
                                vecY = (cushions[k * 8 + 4] - (posY[activeRecord][i] >> 8));

                                dist2 = vecX * ballDirY[activeRecord][i] - vecY * ballDirX[activeRecord][i];
                                if (dist2 > -6250 && dist2 < 6250)
                                {
                                    moveDist = vecX * ballDirX[activeRecord][i] + vecY * ballDirY[activeRecord][i];
                                    if ((moveDist - 6250) < collisionDist)
                                    {
                                        moveDist -= isqrt(39062500 - dist2 * dist2);
                                        if (moveDist >= 0 && moveDist < collisionDist)
                                        {
                                            hitCushion = k * 4 + 2;
                                            collisionDist = moveDist;
                                            newX = posX[activeRecord][i] + ((ballDirX[activeRecord][i] * collisionDist) >> 8);
                                            newY = posY[activeRecord][i] + ((ballDirY[activeRecord][i] * collisionDist) >> 8);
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
                        if ((ballDirX[activeRecord][i] * cushions[offset + 6] + ballDirY[activeRecord][i] * cushions[offset + 7]) < -32768)
                        {
                            matchData[activeRecord * RECORD_SIZE + 2] |= (1 << 14);
                        }
                    }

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

                    int impact = (ballSpeed[activeRecord][i]
                            * (ballDirX[activeRecord][i] * cushions[offset + 6] + ballDirY[activeRecord][i] * cushions[offset + 7])) >> 16;

                    // The bounce removes the approach component along the stored normal plus
                    // 205/256 (about 0.8) of the interpolated normal.
                    vecX = (ballDirX[activeRecord][i] * ballSpeed[activeRecord][i] - impact * (((normalX * 205) >> 8) + cushions[offset + 6])) >> 8;
                    vecY = (ballDirY[activeRecord][i] * ballSpeed[activeRecord][i] - impact * (((normalY * 205) >> 8) + cushions[offset + 7])) >> 8;

                    if (i == 0 && (matchData[activeRecord * RECORD_SIZE + 11] != 0 || matchData[activeRecord * RECORD_SIZE + 12] != 0))
                    {
                        vecX -= ((impact * (normalX * (matchData[activeRecord * RECORD_SIZE + 12] >> 2) + normalY * ((matchData[activeRecord * RECORD_SIZE + 11] * 3) >> 2))) >> 16);
                        vecY -= ((impact * (normalY * (matchData[activeRecord * RECORD_SIZE + 12] >> 2) - normalX * ((matchData[activeRecord * RECORD_SIZE + 11] * 3) >> 2))) >> 16);
                        matchData[activeRecord * RECORD_SIZE + 11] = 0;
                        matchData[activeRecord * RECORD_SIZE + 12] = 0;
                    }

                    ballSpeed[activeRecord][i] = isqrt(vecX * vecX + vecY * vecY);
                    if (ballSpeed[activeRecord][i] != 0)
                    {
                        ballDirX[activeRecord][i] = (vecX << 8) / ballSpeed[activeRecord][i];
                        ballDirY[activeRecord][i] = (vecY << 8) / ballSpeed[activeRecord][i];
                    }

                    // impact is negative when driving into the cushion, so cushionImpact grows
                    // with harder hits and picks the louder sound above 10000.
                    cushionImpact -= impact;

                    if (matchData[activeRecord * RECORD_SIZE + 16] != -1)
                    {
                        matchData[activeRecord * RECORD_SIZE + 2] |= (1 << 12);
                    }
                }

                posX[activeRecord][i] = newX;
                posY[activeRecord][i] = newY;

                if (figures[16 + i] != null)
                {
                    if (ballDirX[activeRecord][i] != 0 || ballDirY[activeRecord][i] != 0)
                    {
                        rotate(16 + i, -ballDirX[activeRecord][i], ballDirY[activeRecord][i], 0.0f, collisionDist * 0.004583662f);
                    }
                }

                // Friction takes 80 off the speed each step. Below 256 the ball stops, so it
                // leaves the moving set and the stillness countdown can run.
                ballSpeed[activeRecord][i] -= 80;

                if (ballSpeed[activeRecord][i] < 256)
                {
                    ballSpeed[activeRecord][i] = 0;
                }

                // check pockets
                for (int k = 0; k < pockets.length / 3; k++)
                {
                    // hit pocket
                    if ((((posX[activeRecord][i] >> 8) - pockets[k * 3]) * ((posX[activeRecord][i] >> 8) - pockets[k * 3])
                            + ((posY[activeRecord][i] >> 8) - pockets[k * 3 + 1]) * ((posY[activeRecord][i] >> 8) - pockets[k * 3 + 1])) <
                        pockets[k * 3 + 2] * pockets[k * 3 + 2])
                    {
                        // In mode 0 with flag bit 22 set, the pocket index for ball number 3 is
                        // stored from bit 8 of slot 27.
                        if (matchData[activeRecord * RECORD_SIZE + 0] == 0 && (matchData[activeRecord * RECORD_SIZE + 2] & (1 << 22)) != 0 && ballNumbers[activeRecord][i] == 3)
                        {
                            matchData[activeRecord * RECORD_SIZE + 27] |= (k << 8);
                        }

                        matchData[activeRecord * RECORD_SIZE + 14] |= (1 << ballNumbers[activeRecord][i]);
                        // A pocketed ball's number is stored as -100 - n, so ball 3 becomes -103.
                        // Every ">= 0" check then skips it, and the number can still be recovered.
                        ballNumbers[activeRecord][i] = (byte)(-100 - ballNumbers[activeRecord][i]);
                        matchData[activeRecord * RECORD_SIZE + 15]++;
                        playMusic(6);
                        vibrationStep = 0;
                    }
                }

                // ball left the table: put it into the nearest pocket
                if (ballNumbers[activeRecord][i] >= 0)
                {
                    // 23040, 252160 and 448000 are 90, 985 and 1750 shifted left by 8. A ball
                    // beyond them is placed on the nearest pocket centre and counted as pocketed.
                    if ((posX[activeRecord][i] < 23040 || posY[activeRecord][i] < 23040 || posX[activeRecord][i] > 252160 || posY[activeRecord][i] > 448000))
                    {
                        int nearest = 0;
                        int nearestDist = 0;
                        for (int k = 0; k < pockets.length / 3; k++)
                        {
                            dist2 = ((posX[activeRecord][i] >> 8) - pockets[k * 3]) * ((posX[activeRecord][i] >> 8) - pockets[k * 3]) + ((posY[activeRecord][i] >> 8) - pockets[k * 3 + 1]) * ((posY[activeRecord][i] >> 8) - pockets[k * 3 + 1]);
                            // k == 0 seeds the search, so the start value of nearestDist never
                            // matters.
                            if (k == 0 || dist2 < nearestDist)
                            {
                                nearest = k;
                                nearestDist = dist2;
                            }
                        }
                        posX[activeRecord][i] = pockets[nearest * 3] << 8;
                        posY[activeRecord][i] = pockets[nearest * 3 + 1] << 8;

                        if (matchData[activeRecord * RECORD_SIZE + 0] == 0 && (matchData[activeRecord * RECORD_SIZE + 2] & (1 << 22)) != 0 && ballNumbers[activeRecord][i] == 3)
                        {
                            matchData[activeRecord * RECORD_SIZE + 27] |= (nearest << 8);
                        }

                        matchData[activeRecord * RECORD_SIZE + 14] |= (1 << ballNumbers[activeRecord][i]);
                        ballNumbers[activeRecord][i] = (byte)(-100 - ballNumbers[activeRecord][i]);
                        matchData[activeRecord * RECORD_SIZE + 15]++;
                        playMusic(6);
                        vibrationStep = 0;
                    }
                }

                // Any ball that moved this step restarts the stillness countdown.
                matchData[activeRecord * RECORD_SIZE + 2] |= 7;
            }
        }

        // hitForceSum sums this step's collision pushes. Above 16 a hit sound plays, and a louder one
        // above 400.
        if (hitForceSum > 16)
        {
            playMusic((hitForceSum > 400) ? 2 : 1);
        }

        if (cushionImpact != 0)
        {
            playMusic((cushionImpact > 10000) ? 4 : 3);
        }

        if ((matchData[activeRecord * RECORD_SIZE + 2] & 7) == 0)
        {
            advanceTurn();
        }
    }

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
        int previousPlayer = matchData[activeRecord*73+31+0]; // who was shooting

        aimedBall = -100;
        // Offset 4 is a state code. 1 is the default, and branches overwrite it with 2, 7, 11, 12
        // or 13.
        matchData[activeRecord*73+4] = 1;
        matchData[activeRecord*73+11] = 0;
        matchData[activeRecord*73+12] = 0;
        matchData[activeRecord*73+2] &= ~0x10;

        // Id 0 potting three or more, or exactly two without the cue ball, sets achievement bit 2.
        if (matchData[activeRecord*73+31+0] == 0 && (
            matchData[activeRecord*73+15] > 2 ||
            (matchData[activeRecord*73+15] == 2 && (matchData[activeRecord*73+14] & 1) == 0)))
        {
            pendingAchievements |= 2;
        }

        switch (matchData[activeRecord*73+0])
        {
            case 0:
            {
                boolean setReply = false;
                if ((matchData[activeRecord*73+14] & 8) != 0)
                {
                    dialog = new TextItem(this);
                    // Legal only if the cue ball (bit 0) stayed up, bit 0x800 of the target mask
                    // was set, and either offset 16 was 3 or 0x40 is set.
                    boolean legal = ((matchData[activeRecord*73+14] & 1) == 0) && ((matchData[activeRecord*73+6] & 0x800) != 0) && ((matchData[activeRecord*73+16] == 3) || ((matchData[activeRecord*73+2] & 0x40) != 0));

                    // A shot that would count as legal is rejected when 0x400000 is set and the
                    // low two bytes of offset 27 differ. For example, 0x0302 is rejected and
                    // 0x0303 passes. The reset value -1 has equal bytes.
                    if (
                        ((matchData[activeRecord*73+2] & 0x400000) != 0) &&
                        legal &&
                        ((matchData[activeRecord*73+27] & 0xff) != ((matchData[activeRecord*73+27] >> 8) & 0xff))
                    ){
                        legal = false;
                    }

                    if (!legal)
                    {
                        // Just turn switching as usual
                        matchData[activeRecord*73+31+0] = matchData[activeRecord*73+31+1];
                        matchData[activeRecord*73+31+1] = previousPlayer;
                        dialog.setSpeech(276, 0);
                        dialog.followUp = 6;
                        // followUp 6 is also what lets activeRecord 1 keep its potted mask at the
                        // end.
                        matchData[activeRecord*73+2] &= ~0x4000;
                    }
                    else
                    {
                        dialog.setSpeech(269 + nextRandom(4), 0);
                        dialog.followUp = 6;
                    }
                }
                else if ((matchData[activeRecord*73+14] & 1) != 0)
                {
                    // cue ball potted: put it back
                    placeBall(0, 0, startPosX[0], startPosY[0]);
                    matchData[activeRecord*73+4] = 2;
                    switched = true;

                    // show dialog
                    dialog = new TextItem(this);
                    // Half the time the shooter is named if its id is 1..17. Otherwise, half the
                    // time the other id is named, passed only 2 times in 3 and else 0. The
                    // remaining case uses generic text. The first nextRandom(2) is drawn even
                    // when the id doesn't qualify.
                    if (nextRandom(2) == 0 && matchData[activeRecord*73+31+0] != 0 && matchData[activeRecord*73+31+0] <= 17)
                    {
                        dialog.setSpeech(317 + nextRandom(3), matchData[activeRecord*73+31+0]);
                    }
                    else if (nextRandom(2) == 0 && matchData[activeRecord*73+31+1] != 0 && matchData[activeRecord*73+31+1] <= 17)
                    {
                        dialog.setSpeech(305 + nextRandom(3), (nextRandom(3) != 2 && matchData[activeRecord*73+31+1] <= 17)?matchData[activeRecord*73+31+1]:0);
                    }
                    else
                    {
                        dialog.setSpeech(253 + nextRandom(3), 0);
                    }
                    setReply = true;
                } else
                if (
                    (matchData[activeRecord*73+5] != -1) &&
                    (matchData[activeRecord*73+16] == ((matchData[activeRecord*73+31+0] == 0)?(3-matchData[activeRecord*73+5]):matchData[activeRecord*73+5])) &&
                    ((matchData[activeRecord*73+2] & 0x40) == 0)
                ) {
                    switched = true;

                    // show dialog
                    dialog = new TextItem(this);
                    if (nextRandom(2) == 0 && matchData[activeRecord*73+31+0] != 0 && matchData[activeRecord*73+31+0] <= 17)
                    {
                        dialog.setSpeech(323 + nextRandom(2), matchData[activeRecord*73+31+0]);
                    }
                    else if (nextRandom(2) == 0 && matchData[activeRecord*73+31+1] != 0 && matchData[activeRecord*73+31+1] <= 17)
                    {
                        dialog.setSpeech(311 + nextRandom(3), (nextRandom(3) != 2 && matchData[activeRecord*73+31+1] <= 17)?matchData[activeRecord*73+31+1]:0);
                    }
                    else
                    {
                        dialog.setSpeech(260 + nextRandom(3), 0);
                    }

                    // followUp 3 suppresses the auto-aim below.
                    dialog.followUp = (matchData[activeRecord*73+2] & 0x80000) != 0 ? 3 : -1;
                } else
                if (
                    (matchData[activeRecord*73+16] == 3) &&
                    ((matchData[activeRecord*73+6] & 0x0800) == 0) &&
                    ((matchData[activeRecord*73+2] & 0x40) == 0)
                )
                {
                    switched = true;

                    // show dialog
                    dialog = new TextItem(this);
                    dialog.setSpeech(266 + nextRandom(3), 0);

                    dialog.followUp = (matchData[activeRecord*73+2] & 0x80000) != 0 ? 3 : -1;
                }
                else if (matchData[activeRecord*73+16] == -1)
                {
                    switched = true;

                    // show dialog
                    dialog = new TextItem(this);
                    if (nextRandom(2) == 0 && matchData[activeRecord*73+31+0] != 0 && matchData[activeRecord*73+31+0] <= 17)
                    {
                        dialog.setSpeech(320 + nextRandom(3), matchData[activeRecord*73+31+0]);
                    }
                    else if (nextRandom(2) == 0 && matchData[activeRecord*73+31+1] != 0 && matchData[activeRecord*73+31+1] <= 17)
                    {
                        dialog.setSpeech(308 + nextRandom(3), (nextRandom(3) != 2 && matchData[activeRecord*73+31+1] <= 17)?matchData[activeRecord*73+31+1]:0);
                    }
                    else
                    {
                        dialog.setSpeech(256 + nextRandom(4), 0);
                    }

                    dialog.followUp = (matchData[activeRecord*73+2] & 0x80000) != 0 ? 3 : -1;
                }
                else if (matchData[activeRecord*73+14] == 0)
                {
                    // nothing potted
                    if (((matchData[activeRecord*73+2] & 0x20) != 0) && ((
                        ((matchData[activeRecord*73+2] & 0x100000) != 0) && ((matchData[activeRecord*73+6] & 0x0800) == 0)
                    ) || (
                        ((matchData[activeRecord*73+6] & 0x0800) != 0) && ((matchData[activeRecord*73+2] & 0x200000) != 0)
                    )))
                    {
                        matchData[activeRecord*73+29] = 0;

                        dialog = new TextItem(this);
                        dialog.setSpeech(302, 0);
                    } else {
                        // Just turn switching as usual
                        matchData[activeRecord*73+31+0] = matchData[activeRecord*73+31+1];
                        matchData[activeRecord*73+31+1] = previousPlayer;

                        // show dialog
                        dialog = new TextItem(this);
                        dialog.setSpeech(replacePlaceholder(getString(232), getPlayerLabel(matchData[activeRecord*73+31+0], false)), 0); // your shot
                    }

                    matchData[activeRecord*73+2] &= ~0x20;
                } else
                if (matchData[activeRecord*73+14] == 6)
                {
                    if (matchData[activeRecord*73+5] != -1)
                    {
                        dialog = new TextItem(this);
                        dialog.setSpeech(273 + nextRandom(3), 0);
                    }
                    else
                    {
                        // show dialog
                        dialog = new TextItem(this);
                        dialog.setSpeech(283, 0);

                        matchData[activeRecord*73+4] = 7;
                        aiChoice = 0;
                        matchData[activeRecord*73+23] = 0;
                        showSoftKeys();
                    }
                } else
                if ((matchData[activeRecord*73+2] & 0x40) == 0 || matchData[activeRecord*73+5] == -1)
                {
                    // Reached with bits 0 and 3 clear and the mask neither 0 nor 6. Exactly 2
                    // (only value 1 potted) gives group 1, and anything else gives group 2.
                    int group = (matchData[activeRecord*73+14] == 2)?1:2;
                    if (matchData[activeRecord*73+5] == -1)
                    {
                        // groups not yet assigned: assign them now
                        matchData[activeRecord*73+5] = (matchData[activeRecord*73+31+0] == 0)?group:(3-group);

                        // show dialog
                        dialog = new TextItem(this);
                        dialog.setSpeech(new StringBuffer().append(getPlayerLabel(matchData[activeRecord*73+31+0], false)).append(" - ")
                                .append(replacePlaceholder(getString(289),
                                getString(((matchData[activeRecord*73+31+0] == 0 && matchData[activeRecord*73+5] == 1) || (matchData[activeRecord*73+31+0] != 0 && matchData[activeRecord*73+5] == 2))?70:71))).toString(), 0);
                    } else
                    if (
                        ((matchData[activeRecord*73+2] & 0x40) == 0) &&
                        (group != ((matchData[activeRecord*73+31+0] == 0)?matchData[activeRecord*73+5]:(3-matchData[activeRecord*73+5])))
                    ) {
                        switched = true;

                        // show dialog
                        dialog = new TextItem(this);
                        if (nextRandom(2) == 0 && matchData[activeRecord*73+31+0] != 0 && matchData[activeRecord*73+31+0] <= 17)
                        {
                            dialog.setSpeech(325 + nextRandom(2), matchData[activeRecord*73+31+0]);
                        }
                        else if (nextRandom(2) == 0 && matchData[activeRecord*73+31+1] != 0 && matchData[activeRecord*73+31+1] <= 17)
                        {
                            dialog.setSpeech(314 + nextRandom(3), (nextRandom(3) != 2 && matchData[activeRecord*73+31+1] <= 17)?matchData[activeRecord*73+31+1]:0);
                        }
                        else
                        {
                            dialog.setSpeech(263 + nextRandom(3), 0);
                        }

                        dialog.followUp = (matchData[activeRecord*73+2] & 0x80000) != 0 ? 3 : -1;
                    }
                }

                // Fires only when dialog is still null, the turn was kept, and offset 15 is above
                // 1.
                if (dialog == null && !switched && matchData[activeRecord*73+15] > 1)
                {
                    // show dialog
                    dialog = new TextItem(this);

                    if (
                        (nextRandom(2) == 0) &&
                        (matchData[activeRecord*73+31+0] != 0 && matchData[activeRecord*73+31+0] <= 17) &&
                        (matchData[activeRecord*73+31+1] != 0 && matchData[activeRecord*73+31+1] <= 17)
                    ) {
                        dialog.setSpeech(327 + nextRandom(3), matchData[activeRecord*73+31+1]);
                    } else {
                        dialog.setSpeech(269 + nextRandom(4), 0);
                    }
                }

                if (switched)
                {
                    // After a handover, 0x20 and 0x40 are set for the incoming shooter. A shot
                    // that keeps the turn clears 0x40 again below.
                    matchData[activeRecord*73+2] |= 0x60;

                    // Just turn switching as usual
                    matchData[activeRecord*73+31+0] = matchData[activeRecord*73+31+1];
                    matchData[activeRecord*73+31+1] = previousPlayer;
                }
                else
                {
                    matchData[activeRecord*73+2] &= ~0x40;
                }

                // The target mask is rebuilt only when bit 3 wasn't potted and 0x80 is clear.
                // Otherwise it keeps its old value.
                if ((matchData[activeRecord*73+14] & 8) == 0)
                {
                    if ((matchData[activeRecord*73+2] & 0x80) == 0)
                    {
                        // work out which balls may be targeted next
                        matchData[activeRecord*73+6] = 2056;
                        if ((matchData[activeRecord*73+2] & 0x40) != 0)
                        {
                            // 2062 is 0x80E: while 0x40 is set, bits 1 and 2 are targetable as
                            // well.
                            matchData[activeRecord*73+6] = 2062;
                        }
                        if (matchData[activeRecord*73+5] == -1)
                        {
                            boolean hasGroup1 = false;
                            boolean hasGroup2 = false;
                            for (int i=0;i<ballNumbers[activeRecord].length;i++)
                            {
                                if (ballNumbers[activeRecord][i] == 1) hasGroup1 = true;
                                if (ballNumbers[activeRecord][i] == 2) hasGroup2 = true;
                            }
                            // With groups unassigned and both group values still on the table,
                            // only bits 1 and 2 are targetable. This replaces 2056 or 2062 even
                            // when 0x40 is set.
                            if (hasGroup1 && hasGroup2)
                            {
                                matchData[activeRecord*73+6] = 6;
                            }
                        }
                        else
                        {
                            int group = ((matchData[activeRecord*73+31+0] == 0)?matchData[activeRecord*73+5]:(3-matchData[activeRecord*73+5]));
                            for (int i=0;i<ballNumbers[activeRecord].length;i++)
                            {
                                if (ballNumbers[activeRecord][i] == group)
                                {
                                    if ((matchData[activeRecord*73+2] & 0x40) != 0)
                                    {
                                        // With 0x40, bits 1..3 plus the group bit shifted by 8.
                                        // Group 2 gives 0xE|0x400 = 0x40E.
                                        matchData[activeRecord*73+6] = 0xe | (1 << (group + 8));
                                    }
                                    else
                                    {
                                        matchData[activeRecord*73+6] = (1<<group);
                                    }
                                }
                            }
                        }
                    }

                    // Reads the target mask just rebuilt above, so it must stay after that step.
                    if (setReply)
                    {
                        dialog.followUp = (((matchData[activeRecord*73+2] & 0x100000) != 0) && (((matchData[activeRecord*73+6] & 0x800) == 0) || ((matchData[activeRecord*73+2] & 0x200000) != 0)))?4:-1;
                    }
                }
            }
            break;

            case 1:
            case 2:
            {
                boolean respot = false;
                int markerBall = (matchData[activeRecord*73+0] == 1)?9:6;

                // Clean only if the cue ball stayed up, offset 16 matched the lowest number in
                // offset 7 (or 0x800 is set), and something was potted, or 0x800, 0x1000 is set,
                // or 0x20000 is clear.
                boolean foul = !(
                        ((matchData[activeRecord*73+14] & 1) == 0) &&
                        (
                            ((matchData[activeRecord*73+2] & 0x800) != 0) ||
                            (matchData[activeRecord*73+16] == matchData[activeRecord*73+7])
                        ) &&
                        (
                            ((matchData[activeRecord*73+2] & 0x800) != 0) ||
                            ((matchData[activeRecord*73+2] & 0x1000) != 0) ||
                            (matchData[activeRecord*73+14] != 0) ||
                            ((matchData[activeRecord*73+2] & 0x20000) == 0)
                        )
                );

                if (foul)
                {
                    // count consecutive fouls
                    matchData[activeRecord*73+25+((matchData[activeRecord*73+31+0] == 0)?0:1)]++;
                }
                else
                {
                    matchData[activeRecord*73+25+((matchData[activeRecord*73+31+0] == 0)?0:1)] = 0;
                }

                // The third foul in a row, with 0x10000 set, ends in dialog 288. The second foul
                // in a row shows warning 287 below.
                if (
                    (matchData[activeRecord*73+25+((matchData[activeRecord*73+31+0] == 0)?0:1)] > 2) &&
                    ((matchData[activeRecord*73+2] & 0x10000) != 0)
                ) {
                    dialog = new TextItem(this);
                    dialog.setSpeech(288, 0);
                    dialog.followUp = 6;
                } else
                if (foul)
                {
                    // markerBall is bit 9 for variant 1 and bit 6 for variant 2 of the potted
                    // mask. Potting it on a foul, or while 0x800 is set, brings it back.
                    if ((matchData[activeRecord*73+14] & (1<<markerBall)) != 0) { respot = true; }

                    matchData[activeRecord*73+4] = 11;

                    if (
                        (matchData[activeRecord*73+25+((matchData[activeRecord*73+31+0] == 0)?0:1)] == 2) &&
                        ((matchData[activeRecord*73+2] & 0x10000) != 0)
                    ) {
                        dialog = new TextItem(this);
                        dialog.setSpeech(287, 0);
                    }
                    else if ((matchData[activeRecord*73+14] & 1) != 0)
                    {
                        dialog = new TextItem(this);
                        if (nextRandom(2) == 0 && matchData[activeRecord*73+31+0] != 0 && matchData[activeRecord*73+31+0] <= 17)
                        {
                            dialog.setSpeech(317 + nextRandom(3), matchData[activeRecord*73+31+0]);
                        }
                        else if (nextRandom(2) == 0 && matchData[activeRecord*73+31+1] != 0 && matchData[activeRecord*73+31+1] <= 17)
                        {
                            dialog.setSpeech(305 + nextRandom(3), (nextRandom(3) != 2 && matchData[activeRecord*73+31+1] <= 17)?matchData[activeRecord*73+31+1]:0);
                        }
                        else
                        {
                            dialog.setSpeech(253 + nextRandom(3), 0);
                        }
                    }
                    else if (matchData[activeRecord*73+16] == -1)
                    {
                        dialog = new TextItem(this);
                        if (nextRandom(2) == 0 && matchData[activeRecord*73+31+0] != 0 && matchData[activeRecord*73+31+0] <= 17)
                        {
                            dialog.setSpeech(320 + nextRandom(3), matchData[activeRecord*73+31+0]);
                        }
                        else if (nextRandom(2) == 0 && matchData[activeRecord*73+31+1] != 0 && matchData[activeRecord*73+31+1] <= 17)
                        {
                            dialog.setSpeech(308 + nextRandom(3), (nextRandom(3) != 2 && matchData[activeRecord*73+31+1] <= 17)?matchData[activeRecord*73+31+1]:0);
                        }
                        else
                        {
                            dialog.setSpeech(256 + nextRandom(4), 0);
                        }
                    }
                    else if (matchData[activeRecord*73+16] != matchData[activeRecord*73+7])
                    {
                        dialog = new TextItem(this);
                        if (nextRandom(2) == 0 && matchData[activeRecord*73+31+0] != 0 && matchData[activeRecord*73+31+0] <= 17)
                        {
                            dialog.setSpeech(323 + nextRandom(2), matchData[activeRecord*73+31+0]);
                        }
                        else if (nextRandom(2) == 0 && matchData[activeRecord*73+31+1] != 0 && matchData[activeRecord*73+31+1] <= 17)
                        {
                            dialog.setSpeech(311 + nextRandom(3), (nextRandom(3) != 2 && matchData[activeRecord*73+31+1] <= 17)?matchData[activeRecord*73+31+1]:0);
                        }
                        else
                        {
                            dialog.setSpeech(260 + nextRandom(3), 0);
                        }
                    } else
                    {
                        dialog = new TextItem(this);
                        dialog.setSpeech(284 + nextRandom(3), 0);
                    }

                    if ((matchData[activeRecord*73+14] & 1) != 0)
                    {
                        // cue ball potted: put it back
                        placeBall(0, 0, startPosX[0], startPosY[0]);
                        matchData[activeRecord*73+2] &= ~0x800;
                    }
                } else
                if ((matchData[activeRecord*73+2] & 0x800) != 0)
                {
                    if ((matchData[activeRecord*73+14] & (1<<markerBall)) != 0) { respot = true; }

                    // Just turn switching as usual
                    matchData[activeRecord*73+31+0] = matchData[activeRecord*73+31+1];
                    matchData[activeRecord*73+31+1] = previousPlayer;

                    matchData[activeRecord*73+4] = 12;
                    aiChoice = 0;
                    matchData[activeRecord*73+23] = 0;
                    showSoftKeys();
                    matchData[activeRecord*73+2] &= ~0x800;
                } else
                if ((matchData[activeRecord*73+14] & (1<<markerBall)) != 0)
                {
                    dialog = new TextItem(this);
                    dialog.setSpeech(269 + nextRandom(4), 0);
                    dialog.followUp = 6;
                } else if (matchData[activeRecord*73+14] != 0)
                {
                    if (matchData[activeRecord*73+15] > 1)
                    {
                        dialog = new TextItem(this);
                        if (
                            (nextRandom(2) == 0) &&
                            (matchData[activeRecord*73+31+0] != 0 && matchData[activeRecord*73+31+0] <= 17) &&
                            (matchData[activeRecord*73+31+1] != 0 && matchData[activeRecord*73+31+1] <= 17)
                        ) {
                            dialog.setSpeech(327 + nextRandom(3), matchData[activeRecord*73+31+1]);
                        } else {
                            dialog.setSpeech(269 + nextRandom(4), 0);
                        }
                    }
                }
                else
                {
                    // Just turn switching as usual
                    matchData[activeRecord*73+31+0] = matchData[activeRecord*73+31+1];
                    matchData[activeRecord*73+31+1] = previousPlayer;
                    dialog = new TextItem(this);
                    dialog.setSpeech(replacePlaceholder(getString(232), getPlayerLabel(matchData[activeRecord*73+31+0], false)), 0); // your shot
                }

                if (respot)
                {
                    // ball was potted, so respot it
                    placeBall(5, markerBall, startPosX[5], startPosY[5]);
                    // Starts at anchor 5 and moves up 1024 (4 after the >>8) per step until no
                    // other ball with a non-negative number lies within a squared distance of
                    // 2384. Example: dx 40, dy 25 gives 2225, which still overlaps.
                    while (true)
                    {
                        boolean overlap = false;
                        // check if any of the balls are sitting on it
                        for (int i=0;i<ballNumbers[activeRecord].length;i++)
                        {
                            if (i != 5 && ballNumbers[activeRecord][i] >= 0)
                            {
                                int dx = (posX[activeRecord][5] - posX[activeRecord][i]) >> 8;
                                int dy = (posY[activeRecord][5] - posY[activeRecord][i]) >> 8;
                                if (dx*dx + dy*dy < 2384) overlap = true;
                            }
                        }

                        if (overlap) posY[activeRecord][5] -= 1024;

                        if (!overlap)
                        {
                            placeBall(5, markerBall, posX[activeRecord][5], posY[activeRecord][5]);
                            matchData[activeRecord*73+2] &= ~0x800;
                            break;
                        }
                    }
                }

                // With 0x400 set and a clean shot that left the marker ball on the table, any
                // dialog built above is dropped and state 13 follows.
                if (((matchData[activeRecord*73+2] & 0x400) != 0) && !foul && ((matchData[activeRecord*73+14] & (1<<markerBall)) == 0))
                {
                    dialog = null;

                    matchData[activeRecord*73+4] = 13;
                    aiChoice = 0;
                    matchData[activeRecord*73+23] = 0;
                    showSoftKeys();
                }
                else if (foul)
                {
                    // Just turn switching as usual
                    matchData[activeRecord*73+31+0] = matchData[activeRecord*73+31+1];
                    matchData[activeRecord*73+31+1] = previousPlayer;
                }

                matchData[activeRecord*73+2] &= ~0x1000;
                matchData[activeRecord*73+7] = 0;

                // calculate the next lowest number
                for (int x=0;x<ballNumbers[activeRecord].length;x++)
                {
                    if ((ballNumbers[activeRecord][x] > 0) && ((ballNumbers[activeRecord][x] < matchData[activeRecord*73+7]) || (matchData[activeRecord*73+7] == 0))) matchData[activeRecord*73+7] = ballNumbers[activeRecord][x];
                }

                matchData[activeRecord*73+6] = (1<<matchData[activeRecord*73+7]);
            }
            break;

            case 3:
            {
                // A foul is a potted cue ball or offset 16 left at -1.
                boolean foul = !(((matchData[activeRecord*73+14] & 1) == 0) && (matchData[activeRecord*73+16] != -1));
                if (foul)
                {
                    if ((matchData[activeRecord*73+14] & 1) != 0)
                    {
                        // cue ball potted: put it back and respot the potted balls
                        placeBall(0, 0, startPosX[0], startPosY[0]);
                        matchData[activeRecord*73+4] = 2;

                        // Each potted ball 1..15 is found through startBallNumbers, which must be at
                        // least as long as ballNumbers, and is respotted from anchor 5 with the
                        // same upward search.
                        for (int ball=1;ball<=15;ball++)
                        {
                            if ((matchData[activeRecord*73+14] & (1<<ball)) != 0)
                            {
                                for (int slot=0;slot<ballNumbers[activeRecord].length;slot++)
                                {
                                    if (startBallNumbers[slot] == ball)
                                    {
                                        placeBall(slot, ball, startPosX[5], startPosY[5]);

                                        while (true)
                                        {
                                            boolean overlap = false;
                                            // check if any of the balls are sitting on it
                                            for (int other=0;other<ballNumbers[activeRecord].length;other++)
                                            {
                                                if (other != slot && ballNumbers[activeRecord][other] >= 0)
                                                {
                                                    int dx = (posX[activeRecord][slot] - posX[activeRecord][other]) >> 8;
                                                    int dy = (posY[activeRecord][slot] - posY[activeRecord][other]) >> 8;
                                                    if (dx*dx + dy*dy < 2384) overlap = true;
                                                }
                                            }

                                            if (overlap) posY[activeRecord][slot] -= 1024;

                                            if (!overlap)
                                            {
                                                placeBall(slot, ball, posX[activeRecord][slot], posY[activeRecord][slot]);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // show dialog
                        dialog = new TextItem(this);
                        if (nextRandom(2) == 0 && matchData[activeRecord*73+31+0] != 0 && matchData[activeRecord*73+31+0] <= 17)
                        {
                            dialog.setSpeech(317 + nextRandom(3), matchData[activeRecord*73+31+0]);
                        }
                        else if (nextRandom(2) == 0 && matchData[activeRecord*73+31+1] != 0 && matchData[activeRecord*73+31+1] <= 17)
                        {
                            dialog.setSpeech(305 + nextRandom(3), (nextRandom(3) != 2 && matchData[activeRecord*73+31+1] <= 17)?matchData[activeRecord*73+31+1]:0);
                        }
                        else
                        {
                            dialog.setSpeech(253 + nextRandom(3), 0);
                        }
                    }
                    else
                    {
                        // show dialog
                        dialog = new TextItem(this);
                        if (nextRandom(2) == 0 && matchData[activeRecord*73+31+0] != 0 && matchData[activeRecord*73+31+0] <= 17)
                        {
                            dialog.setSpeech(320 + nextRandom(3), matchData[activeRecord*73+31+0]);
                        }
                        else if (nextRandom(2) == 0 && matchData[activeRecord*73+31+1] != 0 && matchData[activeRecord*73+31+1] <= 17)
                        {
                            dialog.setSpeech(308 + nextRandom(3), (nextRandom(3) != 2 && matchData[activeRecord*73+31+1] <= 17)?matchData[activeRecord*73+31+1]:0);
                        }
                        else
                        {
                            dialog.setSpeech(256 + nextRandom(4), 0);
                        }
                        dialog.followUp = (matchData[activeRecord*73+2] & 0x80000) != 0 ? 3 : -1;
                    }
                } else if (matchData[activeRecord*73+14] != 0)
                {
                    // add the numbers of the potted balls to the score
                    for (int ball=1;ball<=15;ball++)
                    {
                        // Adds the face numbers: potting 3 and 7 (mask 0x88) adds 10. Reaching 60
                        // selects 6.
                        if ((matchData[activeRecord*73+14] & (1<<ball)) != 0) matchData[activeRecord*73+25+((matchData[activeRecord*73+31+0] == 0)?0:1)] += ball;
                    }
                    if (matchData[activeRecord*73+25+((matchData[activeRecord*73+31+0] == 0)?0:1)] >= 60)
                    {
                        dialog = new TextItem(this);
                        dialog.setSpeech(269 + nextRandom(4), 0);
                        dialog.followUp = 6;
                    }
                    else if (matchData[activeRecord*73+15] > 1)
                    {
                        dialog = new TextItem(this);
                        if (
                            (nextRandom(2) == 0) &&
                            (matchData[activeRecord*73+31+0] != 0 && matchData[activeRecord*73+31+0] <= 17) &&
                            (matchData[activeRecord*73+31+1] != 0 && matchData[activeRecord*73+31+1] <= 17)
                        ) {
                            dialog.setSpeech(327 + nextRandom(3), matchData[activeRecord*73+31+1]);
                        } else {
                            dialog.setSpeech(269 + nextRandom(4), 0);
                        }
                    }
                } else
                {
                    // Just turn switching as usual
                    matchData[activeRecord*73+31+0] = matchData[activeRecord*73+31+1];
                    matchData[activeRecord*73+31+1] = previousPlayer;
                    dialog = new TextItem(this);
                    dialog.setSpeech(replacePlaceholder(getString(232), getPlayerLabel(matchData[activeRecord*73+31+0], false)), 0); // your shot
                }

                if (foul)
                {
                    // Just turn switching as usual
                    matchData[activeRecord*73+31+0] = matchData[activeRecord*73+31+1];
                    matchData[activeRecord*73+31+1] = previousPlayer;
                }

                matchData[activeRecord*73+7] = 0;
                // -1 sets every bit, so any ball can be targeted next shot.
                matchData[activeRecord*73+6] = -1;
            }
            break;

            case 4:
            {
                // In this variant potting nothing is also a foul.
                boolean foul = !(((matchData[activeRecord*73+14] & 1) == 0) && (matchData[activeRecord*73+16] != -1) && (matchData[activeRecord*73+14] != 0));
                boolean rotate = true;
                int livesBefore = matchData[activeRecord*73+52+0];

                // they used up a life
                matchData[activeRecord*73+52+0]--;

                if ((matchData[activeRecord*73+14] & 1) != 0)
                {
                    // cue ball potted: put it back
                    placeBall(0, 0, startPosX[0], startPosY[0]);
                    matchData[activeRecord*73+4] = 2;

                    dialog = new TextItem(this);
                    dialog.setSpeech(253 + nextRandom(3), 0);
                } else if (matchData[activeRecord*73+16] == -1)
                {
                    dialog = new TextItem(this);
                    dialog.setSpeech(256 + nextRandom(4), 0);
                } else if (!foul)
                {
                    matchData[activeRecord*73+52+0] += ((matchData[activeRecord*73+2] & 0x1000000) != 0)?matchData[activeRecord*73+15]:1;
                    if (matchData[activeRecord*73+15] > 1)
                    {
                        dialog = new TextItem(this);
                        if (
                            (nextRandom(2) == 0) &&
                            (matchData[activeRecord*73+31+0] != 0 && matchData[activeRecord*73+31+0] <= 17) &&
                            (matchData[activeRecord*73+31+1] != 0 && matchData[activeRecord*73+31+1] <= 17)
                        ) {
                            dialog.setSpeech(327 + nextRandom(3), matchData[activeRecord*73+31+1]);
                        } else {
                            dialog.setSpeech(269 + nextRandom(4), 0);
                        }
                    }
                } else if (((matchData[activeRecord*73+2] & 0x400) != 0) && ((matchData[activeRecord*73+2] & 0x800000) != 0))
                {
                    matchData[activeRecord*73+52+0]++;
                    rotate = false;
                }

                if (matchData[activeRecord*73+52+0] == 0)
                {
                    playMusic(8);
                }
                else if (livesBefore > matchData[activeRecord*73+52+0])
                {
                    playMusic(7);
                }
                else if (livesBefore < matchData[activeRecord*73+52+0])
                {
                    playMusic(10);
                }

                // count the players still in the game
                int humanPlayers = 0;
                int activePlayers = 0;
                int lastActive = -1;
                for (int slot=0;slot<21;slot++)
                {
                    // A position counts while it has lives and an id. Id 0 or above 17 counts as
                    // human.
                    if (matchData[activeRecord*73+52+slot] != 0 && matchData[activeRecord*73+31+slot] != -1)
                    {
                        lastActive = slot;
                        activePlayers++;
                        if (matchData[activeRecord*73+31+slot] == 0 || matchData[activeRecord*73+31+slot] > 17)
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
                    dialog.setSpeech(replacePlaceholder(getString(277 + nextRandom(2)), getPlayerLabel(matchData[activeRecord*73+31+lastActive], true)), 0);
                    dialog.followUp = 5;
                    quickGameStats[1]++;
                    if (matchData[activeRecord*73+31+lastActive] == 0)
                    {
                        quickGameStats[2]++;
                    }
                    else
                    {
                        quickGameStats[3]++;
                    }
                }
                else if (humanPlayers != 0)
                {
                    // table cleared: start a new rack
                    restart = true;
                    for (int i=0;i<ballNumbers[activeRecord].length;i++)
                    {
                        if (ballNumbers[activeRecord][i] > 0) restart = false;
                    }
                }
                else
                {
                    dialog = new TextItem(this);
                    dialog.setSpeech(304, 0);
                    dialog.followUp = 5;
                    quickGameStats[1]++;
                    quickGameStats[3]++;
                }

                if (rotate)
                {
                    // move to the next player still holding lives
                    for (; rotate; rotate = (matchData[activeRecord*73+52+0] == 0))
                    {
                        int firstPlayer = matchData[activeRecord*73+31+0];
                        int firstLives = matchData[activeRecord*73+52+0];

                        int i;
                        // The list ends at the first -1, or after 21 entries. Lives move together
                        // with their ids so the two ranges stay aligned.
                        for (i=0;i<20 && matchData[activeRecord*73+31+i+1] != -1;i++)
                        {
                            matchData[activeRecord*73+31+i] = matchData[activeRecord*73+31+i+1];
                            matchData[activeRecord*73+52+i] = matchData[activeRecord*73+52+i+1];
                        }
                        matchData[activeRecord*73+31+i] = firstPlayer;
                        matchData[activeRecord*73+52+i] = firstLives;
                    }

                    matchData[activeRecord*73+2] |= 0x2000;
                    playerListTimer = 0;
                    selectedIndex = 0;
                    cursorPos = 0;
                }

                if (restart)
                {
                    setupRack();
                    prepareTransforms();
                    matchData[activeRecord*73+4] = 2;
                    matchData[activeRecord*73+2] |= 8;

                    dialog = new TextItem(this);
                    dialog.setSpeech(replacePlaceholder(getString(249), getPlayerLabel(matchData[activeRecord*73+31+0], true)), 0);

                    saveRecord();
                    clearShotFlag = false;
                    // This break leaves the switch early, so offsets 7 and 6 are not reset below
                    // for a new rack.
                    break;
                }

                matchData[activeRecord*73+7] = 0;
                matchData[activeRecord*73+6] = -1;
            }
            break;

            default:
            break;
        }

        if (matchData[activeRecord*73+31+0] == previousPlayer)
        {
            // same player shoots again
            if ((++matchData[activeRecord*73+29] >= 5) && (matchData[activeRecord*73+31+0] == 0))
            {
                pendingAchievements |= 4;
            }
        }
        else matchData[activeRecord*73+29] = 0;

        // Auto-aim is skipped in states 2 and 11 and when the dialog's followUp is 3.
        if (
            (matchData[activeRecord*73+4] != 2) &&
            ((dialog == null) || (dialog.followUp != 3)) &&
            (matchData[activeRecord*73+4] != 11)
        ) {
            // aim at the nearest ball that may be targeted
            int nearest = -1;
            int nearestDist = 0;
            for (int i=0;i<ballNumbers[activeRecord].length;i++)
            {
                if (
                    (ballNumbers[activeRecord][i] > 0) &&
                    (i != 0) &&
                    ((matchData[activeRecord*73+6] & (1<<ballNumbers[activeRecord][i])) != 0)
                ) {
                    // Slot 0 is the cue ball. Offset 10 takes the angle of the nearest qualifying
                    // ball and keeps its old value if none qualifies.
                    int dx = (posX[activeRecord][i] - posX[activeRecord][0]) >> 8;
                    int dy = (posY[activeRecord][i] - posY[activeRecord][0]) >> 8;
                    int dist = dx*dx + dy*dy;
                    if ((nearest == -1) || (dist < nearestDist))
                    {
                        nearestDist = dist;
                        nearest = i;
                        matchData[activeRecord*73+10] = fixedAtan2(dx, dy);
                    }
                }
            }

        } else matchData[activeRecord*73+10] = 2880;

        // Per-shot fields go back to their start values for the next shot. -1 in 16 is what the
        // foul tests read as nothing recorded.
        matchData[activeRecord*73+8] = -1;
        matchData[activeRecord*73+9] = 60;
        matchData[activeRecord*73+15] = 0;
        matchData[activeRecord*73+16] = -1;
        matchData[activeRecord*73+20] = -1;

        matchData[activeRecord*73+17] = -1;
        matchData[activeRecord*73+27] = -1;
        matchData[activeRecord*73+24] = -1;

        // The potted mask survives into the next turn only for activeRecord 1 with a dialog whose
        // followUp is 6. In every other case it is cleared here.
        if (activeRecord != 1 || dialog == null || dialog.followUp != 6)
        {
            matchData[activeRecord*73+14] = 0;
        }

        // 0x8000 mirrors 0x400 as it stood at the end of this shot. It must be read before the
        // next statement, which may clear 0x400.
        if ((matchData[activeRecord*73+2] & 0x400) == 0)
        {
            matchData[activeRecord*73+2] &= ~0x8000;
        }
        else
        {
            matchData[activeRecord*73+2] |= 0x8000;
        }

        // Skipped only on the restart path of the lives variant, which leaves 0x400 set.
        if (clearShotFlag) matchData[activeRecord*73+2] &= ~0x400;

        remarkDelay = 450;
    }

	// Per-frame game logic: ball animation, dialog flow, AI decisions and shot input.
	public final void updateFrame() {
		// Re-normalize the rotation rows of one ball transform every few frames.
		if((frame & 7) == 0 && posX[activeRecord] != null) {
			// Runs only when frame is a multiple of 8, and n advances every 16 frames, so each
			// ball's transform is visited twice in a row. Only balls still on the table (hole
			// value 0 or more) are touched.
			int n = (frame >> 4) % posX[activeRecord].length;
			if(ballNumbers[activeRecord][n] >= 0) {
				int[] m = new int[12];
				figureTransforms[16 + n].get(m);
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
				figureTransforms[16 + n].set(m);
			}
		}
		// matchData holds one 73-int record per activeRecord value, and slot 4 is the phase.
		// Entry 31+0 names who acts now: 0, or a value from 1 to 17, for which the code drives the
		// controls itself (the computer turn below).
		if(matchData[activeRecord * 73 + 31 + 0] != 0 && matchData[activeRecord * 73 + 31 + 0] <= 17) {
			if(matchData[activeRecord * 73 + 4] == 6 || matchData[activeRecord * 73 + 4] == 9)
				panelScaleTarget = 0;
			else
				panelScaleTarget = 256;
		} else if(softKeySlide < 30 && (matchData[activeRecord * 73 + 4] == 1 || matchData[activeRecord * 73 + 4] == 3 || matchData[activeRecord * 73 + 4] == 4 || matchData[activeRecord * 73 + 4] == 2 || matchData[activeRecord * 73 + 4] == 11))
			panelScaleTarget = 256;
		else
			panelScaleTarget = 0;
		if(panelScale != panelScaleTarget) {
			// Eases panelScale toward panelScaleTarget by 24 per frame and snaps on the last step: going
			// from 0 to 256 takes 11 frames (ten steps to 240, then a snap).
			if(panelScaleTarget < panelScale - 24) panelScale -= 24;
			else if(panelScaleTarget > panelScale + 24) panelScale += 24;
			else panelScale = panelScaleTarget;
		}
		// Pocketed balls keep moving and drop into the pocket.
		for(int n = 0; n < ballNumbers[activeRecord].length; n++) {
			// Previous positions are copied for every ball, pocketed or not, before anything
			// moves.
			prevPosX[activeRecord][n] = posX[activeRecord][n];
			prevPosY[activeRecord][n] = posY[activeRecord][n];
			prevPosZ[activeRecord][n] = posZ[activeRecord][n];
			if(ballNumbers[activeRecord][n] < 0) {
				if(prevPosZ[activeRecord][n] > -23040) {
					posX[activeRecord][n] += ballDirX[activeRecord][n] << 2;
					posY[activeRecord][n] += ballDirY[activeRecord][n] << 2;
					// The fall follows squares of 2560: from 0 it steps to -2560, -10240 and then
					// -23040 (3² × 2560). At that depth the test above stops any further movement.
					int fallStep = isqrt(-posZ[activeRecord][n] / 2560);
					posZ[activeRecord][n] = -(fallStep + 1) * (fallStep + 1) * 2560;
				} else if(posZ[activeRecord][n] <= -23040) {
					// In state 11, a ball that has finished falling loses its figure.
					if(state == 11) figures[16 + n] = null;
				}
			}
		}
		if(dialog != null) {
			// Because of short-circuiting, cursor only counts while a computer-driven side
			// is on turn. Such a dialog then closes by itself after 120 frames unless its
			// follow-up tag (followUp) is 5. Key 5 closes any dialog at once.
			if(!keyHeld[5] && (matchData[activeRecord * 73 + 31 + 0] == 0 || matchData[activeRecord * 73 + 31 + 0] > 17 || (++dialog.cursor <= 120 || dialog.followUp == 5))) {
				if(keyHeld[2]) {
					dialog.scrollOffset -= 2;
					if(dialog.scrollOffset < 0) dialog.scrollOffset = 0;
				} else if(keyHeld[8]) {
					dialog.scrollOffset += 2;
					if(dialog.scrollOffset > 256) dialog.scrollOffset = 256;
				}
				return;
			}
			// The follow-up tag is read before dialog is cleared. It selects the step below, and
			// each case may open the next dialog.
			int followUp = dialog.followUp;
			dialog = null;
			keyHeld[5] = false;
			switch(followUp) {
			case 0:
				dialog = new TextItem(this);
				dialog.setSpeech(getPlayerLabel(0, true) + " " + getString(301) + " " + getPlayerLabel(matchData[activeRecord * 73 + 31 + 1], true), 0);
				dialog.followUp = 1;
				showSoftKeys();
				break;
			case 1:
				dialog = new TextItem(this);
				if(activeRecord == 1 && matchData[activeRecord * 73 + 31 + 1] > 7) {
					dialog.setSpeech(replacePlaceholder(getString(233), String.valueOf(gamesPerMatch[activeRecord])) + " " + replacePlaceholder(replacePlaceholder(getString(234), getString(165), 1), getString(165 + (matchData[activeRecord * 73 + 31 + 1] - 7)), 2) + " " + replacePlaceholder(getString(248), getPlayerLabel(0, true)), 0);
				} else if(gamesPerMatch[activeRecord] != 1) {
					dialog.setSpeech(replacePlaceholder(getString(233), String.valueOf(gamesPerMatch[activeRecord])) + " " + replacePlaceholder(getString(248), getPlayerLabel(0, true)), 0);
				} else {
					dialog.setSpeech(replacePlaceholder(getString(248), getPlayerLabel(0, true)), 0);
				}
				matchData[activeRecord * 73 + 4] = 6;
				matchData[activeRecord * 73 + 23] = 0;
				aiChoice = 0;
				break;
			case 2:
				// The two sides swap when exactly one of bits 0x200 (the random result drawn in
				// phase 10) and 0x100 (the chosen option) is set.
				if(((matchData[activeRecord * 73 + 2] & 0x200) != 0 && (matchData[activeRecord * 73 + 2] & 0x100) == 0) || ((matchData[activeRecord * 73 + 2] & 0x200) == 0 && (matchData[activeRecord * 73 + 2] & 0x100) != 0)) {
					int shooterId = matchData[activeRecord * 73 + 31 + 0];
					matchData[activeRecord * 73 + 31 + 0] = matchData[activeRecord * 73 + 31 + 1];
					matchData[activeRecord * 73 + 31 + 1] = shooterId;
				}
				dialog = new TextItem(this);
				dialog.setSpeech(replacePlaceholder(getString(252), getPlayerLabel(matchData[activeRecord * 73 + 31 + 0], false)), 0);
				matchData[activeRecord * 73 + 4] = 9;
				aiChoice = 0;
				matchData[activeRecord * 73 + 23] = 0;
				showSoftKeys();
				break;
			case 3:
				dialog = new TextItem(this);
				dialog.setSpeech(279 + nextRandom(2), 0);
				matchData[activeRecord * 73 + 4] = 8;
				aiChoice = 0;
				matchData[activeRecord * 73 + 23] = 0;
				showSoftKeys();
				break;
			case 4:
				dialog = new TextItem(this);
				dialog.setSpeech(replacePlaceholder(getString(281 + nextRandom(2)), getPlayerLabel(matchData[activeRecord * 73 + 31 + 0], false)), 0);
				break;
			case 5:
				if(matchData[activeRecord * 73 + 31 + 0] == 0) {
					if(matchData[activeRecord * 73 + 0] == 2) {
						pendingAchievements |= 8;
					} else if(matchData[activeRecord * 73 + 0] == 1) {
						pendingAchievements |= 0x100;
					} else if(matchData[activeRecord * 73 + 0] == 0) {
						int cnt = 0;
						for(int i = 0; i < ballNumbers[activeRecord].length; i++) {
							if(ballNumbers[activeRecord][i] == 3 - matchData[activeRecord * 73 + 5]) cnt++;
						}
						if(cnt == 7) pendingAchievements |= 0x80;
					} else if(matchData[activeRecord * 73 + 0] == 3) {
						if(matchData[activeRecord * 73 + 25] >= 70) pendingAchievements |= 0x20;
						if(matchData[activeRecord * 73 + 25] >= 80) pendingAchievements |= 0x200;
					} else if(matchData[activeRecord * 73 + 0] == 4 && matchData[activeRecord * 73 + 52 + 0] > 0) {
						int cnt = 0;
						for(int i = 0; i < 21; i++) {
							if(matchData[activeRecord * 73 + 31 + i] != -1 && matchData[activeRecord * 73 + 31 + i] != 0 && matchData[activeRecord * 73 + 31 + i] <= 17) cnt++;
						}
						if(cnt > 5) pendingAchievements |= 0x10;
					}
					if((matchData[activeRecord * 73 + 2] & 0x4000) != 0) pendingAchievements |= 0x40;
					if((matchData[activeRecord * 73 + 2] & 0x8000) != 0 && matchData[activeRecord * 73 + 0] != 0) pendingAchievements |= 0x400;
				}
				if(activeRecord == 1 && (matchData[RECORD_SIZE + 14] & 1) != 0 && matchData[activeRecord * 73 + 31 + 0] != 0) {
					pendingAchievements |= 0x10000;
				}
				// Slot 28 packs two win counts into nibbles: the low one for side 0, the high one
				// for the other side (see case 6). The match goes on while both are below
				// (gamesPerMatch+1)>>1, e.g. 2 wins for 3 games, unless mode is 4 or a solo run is
				// active.
				if((matchData[activeRecord * 73 + 28] & 0x0f) < (gamesPerMatch[activeRecord] + 1) >> 1 && (matchData[activeRecord * 73 + 28] & 0xf0) < ((gamesPerMatch[activeRecord] + 1) >> 1) << 4 && matchData[activeRecord * 73 + 0] != 4 && (activeRecord != 0 || (matchData[2] & 0x40000) == 0)) {
					setupRack();
					prepareTransforms();
					// Slot 30 remembers who started last. If the same side would start again, the
					// two entries swap so the start alternates.
					if(matchData[activeRecord * 73 + 31 + 0] == matchData[activeRecord * 73 + 30]) {
						int shooterId = matchData[activeRecord * 73 + 31 + 0];
						matchData[activeRecord * 73 + 31 + 0] = matchData[activeRecord * 73 + 31 + 1];
						matchData[activeRecord * 73 + 31 + 1] = shooterId;
					}
					matchData[activeRecord * 73 + 30] = matchData[activeRecord * 73 + 31 + 0];
					// gameNumber is the number of the next game: win counts of 1 and 0 give 2.
					int gameNumber = (matchData[activeRecord * 73 + 28] & 0x0f) + ((matchData[activeRecord * 73 + 28] & 0xf0) >> 4) + 1;
					dialog = new TextItem(this);
					dialog.setSpeech(replacePlaceholder(getString(246), String.valueOf(gameNumber)) + " " + replacePlaceholder(getString(249), getPlayerLabel(matchData[activeRecord * 73 + 31 + 0], true)), 0);
					matchData[activeRecord * 73 + 2] |= 8;
					matchData[activeRecord * 73 + 4] = 2;
					matchData[activeRecord * 73 + 23] = 0;
					saveRecord();
				} else if(activeRecord == 0) {
					boolean returnToMenu = true;
					// During a solo run (bit 0x40000 of record 0), slot 28 holds the running score
					// and -1 marks a finished run.
					if((matchData[2] & 0x40000) != 0 && matchData[0] != 4 && matchData[28] != -1) {
						dialog = new TextItem(this);
						if(matchData[activeRecord * 73 + 31 + 0] == 0) {
							int opponentId = matchData[activeRecord * 73 + 31 + 1];
							if(opponentId <= 17) {
								matchData[28] += opponentId;
							}
							int j;
							// Drops entry 31+1 by shifting the list left up to its -1 terminator,
							// then stores the dropped value in the freed place. For example,
							// [0,A,B,C,-1] becomes [B,0,C,A,-1]. j stops at 19 so 31+j+2 stays
							// within the 21 entries (offsets 31..51).
							for(j = 0; j < 19 && matchData[activeRecord * 73 + 31 + j] != -1; ++j) {
								matchData[activeRecord * 73 + 31 + j + 1] = matchData[activeRecord * 73 + 31 + j + 2];
							}
							matchData[activeRecord * 73 + 31 + j] = opponentId;
							matchData[activeRecord * 73 + 31 + 0] = matchData[activeRecord * 73 + 31 + 1];
							matchData[activeRecord * 73 + 31 + 1] = 0;
							dialog.setSpeech(replacePlaceholder(getString(60), String.valueOf(matchData[28])) + " " + replacePlaceholder(getString(249), getPlayerLabel(matchData[activeRecord * 73 + 31 + 0], true)), 0);
							setupRack();
							prepareTransforms();
							matchData[2] |= 8;
							matchData[4] = 2;
							matchData[23] = 0;
							saveRecord();
							returnToMenu = false;
						} else {
							// quickGameStats[5] keeps the best solo score.
							if(matchData[28] > quickGameStats[5]) {
								quickGameStats[5] = matchData[28];
							}
							dialog.setSpeech(replacePlaceholder(getString(61), String.valueOf(matchData[28])), 0);
							dialog.followUp = 5;
							matchData[28] = -1;
							returnToMenu = false;
						}
					}
					if(returnToMenu) {
						matchData[2] &= ~8;
						setScene(3);
					}
				} else {
					// For a single game, the win flag is set when entry 31+0 is 0. Otherwise it
					// comes from matchData[RECORD_SIZE + 28], slot 28 of the second record, having a low
					// nibble of 2.
					if(gamesPerMatch[1] == 1) {
						careerData[2] = (matchData[activeRecord * 73 + 31 + 0] == 0 ? 1 : 0);
					} else {
						careerData[2] = ((matchData[RECORD_SIZE + 28] & 0x0f) == 2 ? 1 : 0);
					}
					if(careerData[2] == 1) {
						if(matchData[activeRecord * 73 + 31 + 1] == 1) {
							pendingAchievements |= (1 << 11);
						} else if(matchData[activeRecord * 73 + 31 + 1] == 3) {
							pendingAchievements |= (1 << 12);
						} else if(matchData[activeRecord * 73 + 31 + 1] == 7) {
							pendingAchievements |= (1 << 13);
						} else if(matchData[activeRecord * 73 + 31 + 1] == careerData[25]) {
							pendingAchievements |= (1 << (matchData[RECORD_SIZE] == 0 ? 14 : 15));
							if(matchData[activeRecord * 73 + 1] == 0) {
								pendingAchievements |= (1 << 18);
							}
						}
						careerData[3]++;
						if(careerData[3] == 5) {
							pendingAchievements |= (1 << 17);
						}
					} else {
						careerData[3] = 0;
					}
					int playerPlace = findPlayerPlace();
					if(playerPlace == 2 && careerData[2] == 1) {
						int ladderEntry = careerData[10];
						careerData[10] = careerData[11];
						careerData[11] = ladderEntry;
						setScene(24);
						careerData[2] = -1;
					} else if(playerPlace == 6 && careerData[2] == 1) {
						int ladderEntry = careerData[14];
						careerData[14] = careerData[15];
						careerData[15] = ladderEntry;
						setScene(24);
						careerData[2] = -1;
					} else if(playerPlace == 16 && careerData[2] == 1 && careerData[1] == 0 && careerData[4] == 0) {
						setScene(24);
					} else if(playerPlace < 3) {
						setScene(25);
					} else if(playerPlace < 7) {
						setScene(26);
					} else {
						setScene(27);
					}
					if(playerPlace + careerData[2] - careerData[1] == 17) {
						careerData[4]++;
						// careerStats keeps 6 counters per mode value, at index mode*6 + k.
						careerStats[matchData[activeRecord * 73 + 0] * 6 + 4]++;
						careerData[5]++;
						if(careerData[5] > careerStats[matchData[activeRecord * 73 + 0] * 6 + 5]) {
							careerStats[matchData[activeRecord * 73 + 0] * 6 + 5] = careerData[5];
						}
					} else {
						careerData[5] = 0;
					}
					int newPlace = findPlayerPlace();
					if(newPlace > careerStats[matchData[activeRecord * 73 + 0] * 6 + 3]) {
						careerStats[matchData[activeRecord * 73 + 0] * 6 + 3] = newPlace;
					}
				}
				if(state != 11) saveRecord();
				break;
			case 6:
				dialog = new TextItem(this);
				if(activeRecord == 1) {
					careerStats[matchData[activeRecord * 73 + 0] * 6 + 1]++;
				} else {
					quickGameStats[1]++;
				}
				if(matchData[activeRecord * 73 + 31 + 0] == 0) {
					if(activeRecord == 1) {
						careerStats[matchData[activeRecord * 73 + 0] * 6 + 2]++;
					} else {
						quickGameStats[2]++;
					}
				} else {
					if(activeRecord == 0) {
						quickGameStats[3]++;
					}
				}
				if(activeRecord != 0 || (matchData[activeRecord * 73 + 2] & 0x40000) == 0) {
					if(matchData[activeRecord * 73 + 31 + 0] == 0) {
						// Adds one to the low nibble or 16 to the high nibble, leaving the other
						// count untouched.
						matchData[activeRecord * 73 + 28] = (matchData[activeRecord * 73 + 28] & 0xf0) | ((matchData[activeRecord * 73 + 28] & 0x0f) + 1);
					} else {
						matchData[activeRecord * 73 + 28] = ((matchData[activeRecord * 73 + 28] & 0xf0) + (1 << 4)) | (matchData[activeRecord * 73 + 28] & 0x0f);
					}
				}
				// Against a computer side, the match ends once either count reaches the target.
				// The opponent's number then picks the message (196+n or 213+n).
				if(activeRecord != 0 && ((matchData[activeRecord * 73 + 28] & 0x0f) >= (gamesPerMatch[activeRecord] + 1) >> 1 || (matchData[activeRecord * 73 + 28] & 0xf0) >= ((gamesPerMatch[activeRecord] + 1) >> 1) << 4)) {
					if(matchData[activeRecord * 73 + 31 + 0] == 0) {
						dialog.setSpeech(196 + matchData[activeRecord * 73 + 31 + 1], matchData[activeRecord * 73 + 31 + 1]);
						// Marks opponent n in bit n-1 of unlockedOpponents; for example, opponent 3 sets bit
						// 2 (value 4).
						unlockedOpponents |= (1 << (matchData[activeRecord * 73 + 31 + 1] - 1));
						playMusic(9);
					} else {
						dialog.setSpeech(213 + matchData[activeRecord * 73 + 31 + 0], matchData[activeRecord * 73 + 31 + 0]);
						playMusic(8);
					}
				} else {
					dialog.setSpeech(replacePlaceholder(getString(277 + nextRandom(2)), getPlayerLabel(matchData[activeRecord * 73 + 31 + 0], true)), 0);
				}
				// Tag 5 keeps this dialog up until key 5 is pressed.
				dialog.followUp = 5;
				matchData[activeRecord * 73 + 2] |= 0x80;
				break;
			case 7: {
				// Pick the pocket that lies closest to the aiming line of ball 5.
				int nearest = -1;
				// Subtraction binds before >>, so these are (ball 5 - cue) >> 8, the aiming
				// direction in table units.
				int rx = posX[activeRecord][5] - posX[activeRecord][0] >> 8;
				int ry = posY[activeRecord][5] - posY[activeRecord][0] >> 8;
				matchData[activeRecord * 73 + 27] = -100;
				for(int i = 0; i < 6; i++) {
					int toPocketX = pockets[i * 3] - (posX[activeRecord][5] >> 8);
					int toPocketY = pockets[i * 3 + 1] - (posY[activeRecord][5] >> 8);
					// ahead is the distance ahead along the line and beside the distance to the side,
					// both scaled by the line's length. Pockets behind ball 5 are skipped.
					int ahead = toPocketX * rx + toPocketY * ry;
					if(ahead <= 0) continue;
					int beside = toPocketX * ry - toPocketY * rx;
					if(beside < 0) beside = -beside;
					int lineLength = isqrt((ahead >> 8) * (ahead >> 8) + (beside >> 8) * (beside >> 8));
					// The sideways term weighs 16 times the forward term, so a pocket near the
					// line wins over one that is merely far ahead.
					int pocketCost = ahead / lineLength + ((beside / lineLength) << 4);
					if(nearest == -1 || pocketCost < nearest) {
						// Slot 27 encoding: -1 means nothing is chosen yet, -(100+p) means pocket
						// p is being picked, and p itself means p is confirmed (key 5 confirms it below).
						matchData[activeRecord * 73 + 27] = -(100 + i);
						nearest = pocketCost;
					}
				}
				break;
			}
			default:
				break;
			}
			return;
		}
		// The phase prompt is built once and kept until a decision clears decisionPrompt.
		if(decisionPrompt == null && (matchData[activeRecord * 73 + 4] == 6 || matchData[activeRecord * 73 + 4] == 9 || matchData[activeRecord * 73 + 4] == 8 || matchData[activeRecord * 73 + 4] == 7 || matchData[activeRecord * 73 + 4] == 12 || matchData[activeRecord * 73 + 4] == 13)) {
			decisionPrompt = new TextItem(this);
			switch(matchData[activeRecord * 73 + 4]) {
			case 6:
				decisionPrompt.layout(replacePlaceholder(getString(237), getPlayerLabel(0, false)), 0, 0, screenWidth - 48);
				break;
			case 7:
				decisionPrompt.layout(replacePlaceholder(getString(240), getPlayerLabel(matchData[activeRecord * 73 + 31 + 0], false)), 0, 0, screenWidth - 48);
				break;
			case 8:
				decisionPrompt.layout(replacePlaceholder(getString(238), getPlayerLabel(matchData[activeRecord * 73 + 31 + 0], false)), 0, 0, screenWidth - 48);
				break;
			case 9:
				decisionPrompt.layout(replacePlaceholder(getString(239), getPlayerLabel(matchData[activeRecord * 73 + 31 + 0], false)), 0, 0, screenWidth - 48);
				break;
			case 12:
				decisionPrompt.layout(replacePlaceholder(getString(242), getPlayerLabel(matchData[activeRecord * 73 + 31 + 0], false)), 0, 0, screenWidth - 48);
				break;
			case 13:
				decisionPrompt.layout(replacePlaceholder(getString(241), getPlayerLabel(matchData[activeRecord * 73 + 31 + 0], false)), 0, 0, screenWidth - 48);
				break;
			default:
				break;
			}
		}
		// Bits 0-2 of slot 2 mean the balls are moving.
		if((matchData[activeRecord * 73 + 2] & 7) != 0) {
			simulatePhysics();
		}
		// One-time hints per phase on a human turn. Flags bits 0x08 to 0x40 stop repeats, and each
		// returns so only one hint shows per frame.
		if(matchData[activeRecord * 73 + 31 + 0] == 0 || matchData[activeRecord * 73 + 31 + 0] > 17) {
			if((flags & 0x08) == 0 && (matchData[activeRecord * 73 + 4] == 2 || matchData[activeRecord * 73 + 4] == 11)) {
				dialog = new TextItem(this);
				dialog.setSpeech(80, 0);
				flags |= 0x08;
				return;
			}
			if((flags & 0x10) == 0 && matchData[activeRecord * 73 + 4] == 1) {
				dialog = new TextItem(this);
				dialog.setSpeech(replacePlaceholder(getString(81), getString(82)), 0);
				flags |= 0x10;
				return;
			}
			if((flags & 0x20) == 0 && matchData[activeRecord * 73 + 4] == 3) {
				dialog = new TextItem(this);
				dialog.setSpeech(83, 0);
				flags |= 0x20;
				return;
			}
			if((flags & 0x40) == 0 && matchData[activeRecord * 73 + 4] == 4) {
				dialog = new TextItem(this);
				dialog.setSpeech(84, 0);
				flags |= 0x40;
				return;
			}
		}
		// Cycle the highlighted target ball hint.
		if(matchData[activeRecord * 73 + 0] != 0 && matchData[activeRecord * 73 + 0] != 4 && (matchData[activeRecord * 73 + 4] == 1 || matchData[activeRecord * 73 + 4] == 2 || matchData[activeRecord * 73 + 4] == 11)) {
			// Every 30 frames the hint moves to the next ball number on the table: the next higher
			// one in most modes, the next lower in mode 3. After the last one it becomes -1 and
			// the cycle restarts. With 2, 5 and 9 left, a last value of 5 gives 9, then -1, then
			// 2.
			if(--matchData[activeRecord * 73 + 9] <= 0) {
				int previousHint = matchData[activeRecord * 73 + 8];
				matchData[activeRecord * 73 + 8] = -1;
				for(int i = 0; i < ballNumbers[activeRecord].length; ++i) {
					if(ballNumbers[activeRecord][i] > 0) {
						if(matchData[activeRecord * 73 + 0] == 3) {
							if(previousHint == -1 || (previousHint != -1 && ballNumbers[activeRecord][i] < previousHint)) {
								if(matchData[activeRecord * 73 + 8] == -1 || ballNumbers[activeRecord][i] > matchData[activeRecord * 73 + 8]) {
									matchData[activeRecord * 73 + 8] = ballNumbers[activeRecord][i];
								}
							}
						} else {
							if(previousHint == -1 || (previousHint != -1 && ballNumbers[activeRecord][i] > previousHint)) {
								if(matchData[activeRecord * 73 + 8] == -1 || ballNumbers[activeRecord][i] < matchData[activeRecord * 73 + 8]) {
									matchData[activeRecord * 73 + 8] = ballNumbers[activeRecord][i];
								}
							}
						}
					}
				}
				matchData[activeRecord * 73 + 9] = 30;
			}
			// Any key except index 0 hides the hint and restarts the 30-frame wait.
			for(int i = 0; i < 17; i++) {
				if(keyHeld[i] && i != 0) {
					matchData[activeRecord * 73 + 8] = -1;
					matchData[activeRecord * 73 + 9] = 30;
				}
			}
		}
		if((matchData[activeRecord * 73 + 2] & 0x2000) != 0 && dialog == null) {
			if(!keyHeld[5] && (matchData[activeRecord * 73 + 31 + 0] == 0 || matchData[activeRecord * 73 + 31 + 0] > 17 || ++playerListTimer <= 75)) {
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
						if(matchData[activeRecord * 73 + 31 + i] != -1) cnt++;
					}
					// Each entry is 256 wide and the scroll moves 32 per frame, so one entry takes
					// 8 frames. Adding cnt<<8 before % wraps negative values: with 5 entries, -32
					// becomes 1248.
					selectedIndex = (selectedIndex + (cnt << 8)) % (cnt << 8);
				} else if(keyHeld[2]) {
					cursorPos = -256;
					playerListTimer = 0;
				} else if(keyHeld[8]) {
					cursorPos = 256;
					playerListTimer = 0;
				}
			} else {
				consumeKeyPress();
				matchData[activeRecord * 73 + 2] &= (~0x2000);
			}
			if(leftSoftFired) {
				setScene(12);
			}
			return;
		}
		if((matchData[activeRecord * 73 + 2] & 7) == 0) {
			if(matchData[activeRecord * 73 + 31 + 0] != 0 && matchData[activeRecord * 73 + 31 + 0] <= 17 && dialog == null) {
				// Real keys are cleared first, so only the keys set below drive the computer side
				// through the same control code that follows.
				consumeKeyPress();
				// team is the group of the side on turn: slot 5 for side 0, 3 minus slot 5
				// otherwise, or -1 when no group is set.
				int team = matchData[activeRecord * 73 + 5] == -1 ? -1 : (matchData[activeRecord * 73 + 31 + 0] == 0 ? matchData[activeRecord * 73 + 5] : 3 - matchData[activeRecord * 73 + 5]);
				int validBalls = matchData[activeRecord * 73 + 6];
				if(matchData[activeRecord * 73 + 0] == 0 && (validBalls & 0x0800) == 0 && (team == -1 || (matchData[activeRecord * 73 + 2] & 0x40) != 0)) {
					// 6 is bits 1 and 2, so both groups count as valid targets.
					validBalls = 6;
				}
				aiSwitch:
				switch(matchData[activeRecord * 73 + 4]) {
				case 6:
					if(aiChoice == 0) {
						aiChoice = nextRandom(2) + 1;
					}
					break;
				case 7:
					if(aiChoice == 0) {
						int[] groupDistance = new int[2];
						for(int i = 0; i < ballNumbers[activeRecord].length; i++) {
							if(ballNumbers[activeRecord][i] == 1 || ballNumbers[activeRecord][i] == 2) {
								int nearestPocket = 999999;
								for(int j = 0; j < pockets.length / 3; j++) {
									int dx = (posX[activeRecord][i] >> 8) - pockets[j * 3];
									int dy = (posY[activeRecord][i] >> 8) - pockets[j * 3 + 1];
									int dist = isqrt(dx * dx + dy * dy);
									if(dist < nearestPocket) nearestPocket = dist;
								}
								// For each group, sums every ball's distance to its nearest
								// pocket; the group with the smaller total is chosen.
								groupDistance[ballNumbers[activeRecord][i] - 1] += nearestPocket;
							}
						}
						aiChoice = (groupDistance[0] < groupDistance[1] ? 1 : 2);
					}
					break;
				case 8:
					if(aiChoice == 0) {
						int reachableNow = countReachableBalls(posX[activeRecord][0], posY[activeRecord][0], validBalls);
						int nx = 0;
						int ny = 0;
						int bestReachable = reachableNow;
						// cardLevels holds three values per opponent, at (n-1)*3. The second one
						// adds 4 more tries per step.
						for(int i = 0; i < 4 + 4 * cardLevels[(matchData[activeRecord * 73 + 31 + 0] - 1) * 3 + 1]; i++) {
							int mx;
							int my;
							do {
								mx = (156 + nextRandom(763)) << 8;
								my = (156 + nextRandom(305)) << 8;
								for(int j = 0; j < ballNumbers[activeRecord].length && mx != -1; j++) {
									if(j == 0 || ballNumbers[activeRecord][j] < 0) continue;
									int dx = mx - posX[activeRecord][j] >> 8;
									int dy = my - posY[activeRecord][j] >> 8;
									// 2384 is about (12500/256)², the squared contact distance in
									// table units, so a spot is redrawn while it would overlap a
									// ball still on the table.
									if(dx * dx + dy * dy < 2384) {
										mx = -1;
									}
								}
							} while(mx == -1);
							// A spot is kept only if more balls are reachable from it than from
							// the current cue position. If no spot beats the cue position, the
							// decision is 2.
							int reachable = countReachableBalls(mx, my, validBalls);
							if(reachable > bestReachable) {
								bestReachable = reachable;
								nx = mx;
								ny = my;
							}
						}
						if(bestReachable == reachableNow) {
							aiChoice = 2;
						} else {
							aiChoice = 1;
							matchData[activeRecord * 73 + 17] = nx;
							matchData[activeRecord * 73 + 18] = ny;
						}
					}
					break;
				case 9:
					if(aiChoice == 0) {
						aiChoice = (nextRandom(30 + cardLevels[(matchData[activeRecord * 73 + 31 + 0] - 1) * 3 + 1]) < 30 ? 1 : 2);
					}
					break;
				case 10:
					break;
				case 12:
				case 13:
					if(aiChoice == 0) {
						int nearest = -1;
						for(int i = 0; i < ballNumbers[activeRecord].length; i++) {
							if(ballNumbers[activeRecord][i] >= 0 && (matchData[activeRecord * 73 + 6] & (1 << ballNumbers[activeRecord][i])) != 0) {
								int dx = posX[activeRecord][i] - posX[activeRecord][0] >> 8;
								int dy = posY[activeRecord][i] - posY[activeRecord][0] >> 8;
								int dl = isqrt(dx * dx + dy * dy);
								int dvx = (dx << 10) / (dl + 1);
								int dvy = (dy << 10) / (dl + 1);
								for(int j = 0; j < 8; j++) {
									// The eight offsets run from -630 to 630 in steps of 180.
									int sideOffset = j * 180 - 630;
									int mx = posX[activeRecord][i] - ((12500 * (dvx - ((sideOffset * dvy) >> 10))) >> 10);
									int my = posY[activeRecord][i] - ((12500 * (dvy + ((sideOffset * dvx) >> 10))) >> 10);
									if(raycastBallTo(posX[activeRecord][0], posY[activeRecord][0], mx, my, 0, false, false) == i) {
										dx = mx - posX[activeRecord][0] >> 8;
										dy = my - posY[activeRecord][0] >> 8;
										int ds = (dx * dx + dy * dy) * (1024 + sideOffset) >> 10;
										int tendency = 4 + (j > 3 ? 7 - j : j);
										ds *= tendency;
										if(nearest == -1 || ds < nearest) nearest = ds;
									}
								}
							}
						}
						// Phase 12 answers 1 if some valid ball can be struck; phase 13 answers 1
						// only if none can.
						if((nearest != -1 && matchData[activeRecord * 73 + 4] == 12) || (nearest == -1 && matchData[activeRecord * 73 + 4] == 13)) {
							aiChoice = 1;
						} else {
							aiChoice = 2;
						}
					}
					break;
				default:
					// Plan the AI shot: cue ball placement, aim angle, power and spin.
					if(matchData[activeRecord * 73 + 20] == -1) {
						if(matchData[activeRecord * 73 + 17] == -1 && (matchData[activeRecord * 73 + 4] == 2 || matchData[activeRecord * 73 + 4] == 11)) {
							boolean spotClear;
							do {
								if((matchData[activeRecord * 73 + 2] & 0x400) == 0) {
									int bestReachable = -1;
									for(int i = 0; i < 8 + 4 * cardLevels[(matchData[activeRecord * 73 + 31 + 0] - 1) * 3 + 1]; i++) {
										int mx, my;
										do {
											mx = (156 + nextRandom(763)) << 8;
											if(matchData[activeRecord * 73 + 4] == 11) {
												my = (1684 - nextRandom(764)) << 8;
											} else {
												my = (156 + nextRandom(305)) << 8;
											}
											for(int j = 0; j < ballNumbers[activeRecord].length && mx != -1; j++) {
												if(j == 0 || ballNumbers[activeRecord][j] < 0) continue;
												int dx = mx - posX[activeRecord][j] >> 8;
												int dy = my - posY[activeRecord][j] >> 8;
												if(dx * dx + dy * dy < 2384) mx = -1;
											}
										} while(mx == -1);
										int reachable = countReachableBalls(mx, my, validBalls);
										if(reachable > bestReachable) {
											bestReachable = reachable;
											matchData[activeRecord * 73 + 17] = mx;
											matchData[activeRecord * 73 + 18] = my;
										}
									}
									matchData[activeRecord * 73 + 20] = -1;
								} else {
									// With bit 0x400 set, the spot is drawn near x = 537<<8
									// (137472), the table centre x, with y at most 460.
									matchData[activeRecord * 73 + 17] = 137472 + ((nextRandom(382) - 190) << 8);
									matchData[activeRecord * 73 + 18] = (460 - nextRandom(152)) << 8;
								}
								spotClear = true;
								// The spot is checked again against every ball, and the search
								// repeats until it is clear.
								for(int i = 0; i < ballNumbers[activeRecord].length; i++) {
									if(i == 0 || ballNumbers[activeRecord][i] < 0) continue;
									int dx = matchData[activeRecord * 73 + 17] - posX[activeRecord][i] >> 8;
									int dy = matchData[activeRecord * 73 + 18] - posY[activeRecord][i] >> 8;
									if(dx * dx + dy * dy < 2384) spotClear = false;
								}
							} while(!spotClear);
						}
						int cueStartX = (matchData[activeRecord * 73 + 17] != -1 ? matchData[activeRecord * 73 + 17] : posX[activeRecord][0]);
						int cueStartY = (matchData[activeRecord * 73 + 17] != -1 ? matchData[activeRecord * 73 + 18] : posY[activeRecord][0]);
						boolean calculated = false;
						int minCost = -1;
						// Direct pots into a pocket.
						for(int i = 0; i < ballNumbers[activeRecord].length; i++) {
							if(ballNumbers[activeRecord][i] >= 0 && (validBalls & (1 << ballNumbers[activeRecord][i])) != 0) {
								int dx = posX[activeRecord][i] - cueStartX >> 8;
								int dy = posY[activeRecord][i] - cueStartY >> 8;
								for(int j = 0; j < pockets.length / 3; j++) {
									short pocketX = pockets[j * 3];
									short pocketY = pockets[j * 3 + 1];
									int fromCentreX = pocketX - 537;
									int fromCentreY = pocketY - 920;
									int absFromCentreX = fromCentreX > 0 ? fromCentreX : -fromCentreX;
									int absFromCentreY = fromCentreY > 0 ? fromCentreY : -fromCentreY;
									// The aim point is the pocket point pulled toward the table
									// centre (537, 920) by the pocket's third value, plus a term
									// that grows with the offset along the other axis.
									int targetX = pocketX + -fromCentreX * ((pockets[j * 3 + 2] * 4 + 12500 * absFromCentreY / 235520) >> 2) / 537;
									int targetY = pocketY + -fromCentreY * ((pockets[j * 3 + 2] * 4 + 12500 * absFromCentreX / 137600) >> 2) / 920;
									int toPocketX = targetX - (posX[activeRecord][i] >> 8);
									int toPocketY = targetY - (posY[activeRecord][i] >> 8);
									// Only pockets ahead of the cue-to-ball direction are tried.
									if(toPocketX * dx + toPocketY * dy <= 0) continue;
									// The object ball's path to the pocket must be free of other
									// balls.
									if(raycastBallTo(posX[activeRecord][i], posY[activeRecord][i], targetX << 8, targetY << 8, i, false, matchData[activeRecord * 73 + 0] == 1 || matchData[activeRecord * 73 + 0] == 2) != -1) continue;
									int d = isqrt(toPocketX * toPocketX + toPocketY * toPocketY);
									int dvx = (toPocketX << 10) / (d + 1);
									int dvy = (toPocketY << 10) / (d + 1);
									// This is the ghost ball, 12500 short of the object ball on
									// its pocket line: where the cue ball centre must be at
									// contact.
									int gx = posX[activeRecord][i] - (dvx * 12500 >> 10);
									int gy = posY[activeRecord][i] - (dvy * 12500 >> 10);
									// The cue ball must reach this ball before any other.
									if(raycastBallTo(cueStartX, cueStartY, gx, gy, 0, false, false) != i) continue;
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
										cost *= (24 - cardLevels[(matchData[activeRecord * 73 + 31 + 0] - 1) * 3 + 2] - cardLevels[(matchData[activeRecord * 73 + 31 + 0] - 1) * 3 + 1]) >> 2;
									}
									if(minCost != -1 && cost >= minCost) continue;
									int bx = gx - cueStartX;
									int by = gy - cueStartY;
									// Removing the component along the object ball's path leaves
									// the direction the cue ball deflects after contact. (nx, ny) is that
									// direction, about 1024 long.
									int alongPath = (bx * dvx + by * dvy) >> 10;
									bx -= (alongPath * dvx >> 10);
									by -= (alongPath * dvy >> 10);
									int deflectLength = isqrt((bx >> 10) * (bx >> 10) + (by >> 10) * (by >> 10));
									if(deflectLength != 0) {
										int nx = bx / deflectLength;
										int ny = by / deflectLength;
										// A cue ball path that scratches into another pocket makes the shot costlier.
										for(int k = 0; k < pockets.length / 3; k++) {
											int px = pockets[k * 3] << 8;
											int py = pockets[k * 3 + 1] << 8;
											int ex = px - gx;
											int ey = py - gy;
											if((ex >> 8) * nx + (ey >> 8) * ny > 0) {
												int md = (ex >> 8) * ny - (ey >> 8) * nx;
												// The scratch window widens by 6250 for each step of
												// the second level value.
												int range = 6250 * cardLevels[(matchData[activeRecord * 73 + 31 + 0] - 1) * 3 + 1];
												if(md < range && md > -range && raycastBallTo(gx, gy, px, py, i, false, false) == -1) cost <<= 2;
											}
										}
									}
									// Cost is checked again because the scratch test may have
									// raised it.
									if(minCost != -1 && cost >= minCost) continue;
									minCost = cost;
									calculated = true;
									matchData[activeRecord * 73 + 19] = fixedAtan2(gx - cueStartX, gy - cueStartY);
									// Thinner cuts get more power: a straight shot (cut 1024)
									// gives 32 + 63 = 95, and a cut of 257 gives 32 + 254 = 286.
									matchData[activeRecord * 73 + 20] = 32 + (65536 / (cut + 1));
									matchData[activeRecord * 73 + 21] = nextRandom(257) - 128;
									matchData[activeRecord * 73 + 22] = nextRandom(257) - 128;
									// Nearly straight shots never keep a positive slot-22 spin.
									if(cut > 1000 + (cardLevels[(matchData[activeRecord * 73 + 31 + 0] - 1) * 3 + 1] << 1) && matchData[activeRecord * 73 + 22] > 0) {
										matchData[activeRecord * 73 + 22] = 0;
									}
									// Records the pocket to call for ball 3 when bit 0x400000 is
									// set.
									if(matchData[activeRecord * 73 + 0] == 0 && ballNumbers[activeRecord][i] == 3 && (matchData[activeRecord * 73 + 2] & 0x400000) != 0) {
										matchData[activeRecord * 73 + 24] = j;
									}
								}
							}
						}
						// No pot found: just hit a valid ball.
						if(!calculated) {
							minCost = -1;
							for(int i = 0; i < ballNumbers[activeRecord].length; i++) {
								if(ballNumbers[activeRecord][i] >= 0 && (matchData[activeRecord * 73 + 6] & (1 << ballNumbers[activeRecord][i])) != 0) {
									int dx = posX[activeRecord][i] - cueStartX >> 8;
									int dy = posY[activeRecord][i] - cueStartY >> 8;
									int dl = isqrt(dx * dx + dy * dy);
									int dvx = (dx << 10) / (dl + 1);
									int dvy = (dy << 10) / (dl + 1);
									int sideSign = nextRandom(2) * 2 - 1;
									// Tries nine offsets, from -640 to 640 in steps of 160; the
									// random sign decides which side is tried first.
									for(int j = -4; j < 5; j++) {
										int sideOffset = j * 160 * sideSign;
										int aimX = posX[activeRecord][i] - (12500 * (dvx - ((sideOffset * dvy) >> 10)) >> 10);
										int aimY = posY[activeRecord][i] - (12500 * (dvy + ((sideOffset * dvx) >> 10)) >> 10);
										if(raycastBallTo(cueStartX, cueStartY, aimX, aimY, 0, false, false) == i) {
											dx = aimX - cueStartX >> 8;
											dy = aimY - cueStartY >> 8;
											int ds = (dx * dx + dy * dy) * (1024 + sideOffset) >> 10;
											int tendency = 4 + (j > 3 ? 7 - j : j);
											ds *= tendency;
											if(minCost != -1 && ds >= minCost) continue;
											minCost = ds;
											matchData[activeRecord * 73 + 19] = fixedAtan2(aimX - cueStartX, aimY - cueStartY);
											if(matchData[activeRecord * 73 + 0] != 0) {
												matchData[activeRecord * 73 + 20] = 120 + nextRandom(128) + nextRandom((11 - cardLevels[(matchData[activeRecord * 73 + 31 + 0] - 1) * 3 + 1]) * 3 + 2);
											} else {
												matchData[activeRecord * 73 + 20] = 80 + nextRandom(96) + nextRandom((11 - cardLevels[(matchData[activeRecord * 73 + 31 + 0] - 1) * 3 + 1]) * 12 + 8);
											}
											matchData[activeRecord * 73 + 21] = 0;
											matchData[activeRecord * 73 + 22] = 0;
											calculated = true;
										}
									}
								}
							}
						}
						// Still nothing: try random directions with cushion rebounds.
						if(!calculated) {
							int found = -1;
							byte nearMissBall = -1;
							int sideDist = 0;
							matchData[activeRecord * 73 + 22] = 0;
							for(int j = 0; j < 20 * cardLevels[(matchData[activeRecord * 73 + 31 + 0] - 1) * 3 + 1]; j++) {
								// A full turn is 5760 angle units, 16 per degree, matching the
								// ±2880 wrap used for aiming.
								int r = nextRandom(5760);
								int mx = cueStartX;
								int my = cueStartY;
								int ux = fixedSin(r);
								int uy = -fixedCos(r);
								// Follows the ray through up to 2 + level/4 legs, reflecting off
								// cushions between them.
								for(int k = 0; k < 2 + (cardLevels[(matchData[activeRecord * 73 + 31 + 0] - 1) * 3 + 1] >> 2); k++) {
									int hitBall = -1;
									int hitAhead = 0;
									int i;
									for(i = 0; i < ballNumbers[activeRecord].length; i++) {
										if(ballNumbers[activeRecord][i] >= 0 && i != 0) {
											int dx = posX[activeRecord][i] - mx;
											int dy = posY[activeRecord][i] - my;
											int cp = dx * uy - dy * ux;
											int ahead = dx * ux + dy * uy;
											if(ahead > 0) {
												// Directions from fixedSin/fixedCos count as 1024
												// long here: 12800000 = 12500 × 1024, so |cp| below
												// it means the ray passes within contact distance of
												// the ball.
												if(cp > -12800000 && cp < 12800000) {
													if(hitBall == -1 || ahead < hitAhead) {
														hitBall = i;
														hitAhead = ahead;
													}
												} else if(nearMissBall == -1 || (cp >> 8) * (cp >> 8) < (sideDist >> 8) * (sideDist >> 8)) {
													// Among near misses just outside contact width, the
													// closest one's side distance and aim are kept for
													// use when no valid hit is found.
													nearMissBall = ballNumbers[activeRecord][i];
													sideDist = cp;
													matchData[activeRecord * 73 + 19] = r;
													matchData[activeRecord * 73 + 20] = 96 * (k + 1);
												}
											}
										}
									}
									if(hitBall == -1) {
										int nextX = mx;
										int nextY = my;
										int nextUx = ux;
										int nextUy = uy;
										int nearestTravel = 99999999;
										// Cushion data is 8 shorts per segment. Every third
										// segment from index 1 is tested, with its normal at
										// offsets 6 and 7.
										for(int c = 1; c < cushions.length >> 3; c += 3) {
											// Cushion normals are 256 long, so 12500*n>>9 moves
											// the cushion line out by 6250, half the 12500 contact
											// distance, to where the ball centre meets it.
											int cx = (cushions[c << 3] << 8) + (12500 * cushions[(c << 3) + 6] >> 9) - mx;
											int cy = (cushions[(c << 3) + 1] << 8) + (12500 * cushions[(c << 3) + 7] >> 9) - my;
											int dot = ux * cushions[(c << 3) + 6] + uy * cushions[(c << 3) + 7];
											if(dot < 0) {
												int travel = ((cx >> 8) * cushions[(c << 3) + 6] + (cy >> 8) * cushions[(c << 3) + 7]) / (dot >> 8);
												if(travel < nearestTravel) {
													nearestTravel = travel;
													nextX = mx + travel * ux;
													nextY = my + travel * uy;
													// With normals 256 long, the mirror term
													// 2(u·n)n/256² reduces to (dot*n)>>15, since 2/65536
													// = 1/32768.
													nextUx = ux - ((dot * cushions[(c << 3) + 6]) >> 15);
													nextUy = uy - ((dot * cushions[(c << 3) + 7]) >> 15);
												}
											}
										}
										mx = nextX;
										my = nextY;
										ux = nextUx;
										uy = nextUy;
									} else {
										if((matchData[activeRecord * 73 + 6] & (1 << ballNumbers[activeRecord][hitBall])) != 0) {
											found = i;
											matchData[activeRecord * 73 + 19] = r;
											matchData[activeRecord * 73 + 20] = 96 * (k + 1);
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
								matchData[activeRecord * 73 + 21] = (sideDist << 6) / 12800000;
								if(matchData[activeRecord * 73 + 21] > 250) {
									matchData[activeRecord * 73 + 21] = 250;
								} else if(matchData[activeRecord * 73 + 21] < -250) {
									matchData[activeRecord * 73 + 21] = -250;
								}
							}
						}
						// Bit 0x400 overrides power with a value of at least 256 and sets spin
						// from the level values.
						if((matchData[activeRecord * 73 + 2] & 0x400) != 0) {
							matchData[activeRecord * 73 + 20] = 256 + nextRandom(4 + 6 * cardLevels[(matchData[activeRecord * 73 + 31 + 0] - 1) * 3 + 2]);
						}
						if((matchData[activeRecord * 73 + 2] & 0x400) != 0) {
							matchData[activeRecord * 73 + 21] = nextRandom(cardLevels[(matchData[activeRecord * 73 + 31 + 0] - 1) * 3 + 1] * 24 + 17) - (cardLevels[(matchData[activeRecord * 73 + 31 + 0] - 1) * 3 + 1] * 12 + 8);
							matchData[activeRecord * 73 + 22] = nextRandom(64) + 128;
						}
						// Aim error is in angle units of 16 per degree. Levels 8 (first) and 6
						// (third) with slot 29 at 2 give 8 + 8 = 16, so the angle shifts by up to
						// ±1°.
						int aimError = 2 * (12 - cardLevels[(matchData[activeRecord * 73 + 31 + 0] - 1) * 3 + 0]) + (10 - cardLevels[(matchData[activeRecord * 73 + 31 + 0] - 1) * 3 + 2]) * matchData[activeRecord * 73 + 29];
						matchData[activeRecord * 73 + 19] += nextRandom(2 * aimError + 1) - aimError;
						// Power is pulled toward 320 by a random share: from 160, a draw of 4 adds
						// (320-160)*4>>4 = 40.
						matchData[activeRecord * 73 + 20] += ((320 - matchData[activeRecord * 73 + 20]) * nextRandom(11 - cardLevels[(matchData[activeRecord * 73 + 31 + 0] - 1) * 3 + 2])) >> 4;
						break;
					}
					// Press keys to steer the controls toward the planned shot.
					switch(matchData[activeRecord * 73 + 4]) {
					case 1: {
						// The difference is wrapped to ±2880, half a turn, so the aim turns the
						// short way.
						int diff = matchData[activeRecord * 73 + 19] - matchData[activeRecord * 73 + 10];
						while(diff < -2880) diff += 5760;
						while(diff > 2880) diff -= 5760;
						if(diff > 0 && diff >= aimStep) {
							keyHeld[6] = true;
							break aiSwitch;
						}
						if(diff < 0 && diff <= -aimStep) {
							keyHeld[4] = true;
							break aiSwitch;
						}
						// Fires only on an exact match. Within the current step no key is pressed,
						// aimStep drops back to 1, and the aim closes in one unit at a time.
						if(diff == 0) {
							keyHeld[5] = true;
						}
						break aiSwitch;
					}
					case 2:
					case 11: {
						boolean reachedX = false;
						boolean reachedY = false;
						// 2048 is a tolerance of 8 table units either way.
						if(posX[activeRecord][0] > matchData[activeRecord * 73 + 17] + 2048) {
							keyHeld[4] = true;
						} else if(posX[activeRecord][0] < matchData[activeRecord * 73 + 17] - 2048) {
							keyHeld[6] = true;
						} else {
							reachedX = true;
						}
						if(posY[activeRecord][0] > matchData[activeRecord * 73 + 18] + 2048) {
							keyHeld[2] = true;
						} else if(posY[activeRecord][0] < matchData[activeRecord * 73 + 18] - 2048) {
							keyHeld[8] = true;
						} else {
							reachedY = true;
						}
						if(reachedX && reachedY) {
							placeBall(0, 0, matchData[activeRecord * 73 + 17], matchData[activeRecord * 73 + 18]);
							keyHeld[5] = true;
						}
						break aiSwitch;
					}
					case 3:
						// Spin counts as reached within 20 on each axis.
						if(matchData[activeRecord * 73 + 11] > matchData[activeRecord * 73 + 21] + 20) {
							keyHeld[4] = true;
							break aiSwitch;
						}
						if(matchData[activeRecord * 73 + 11] < matchData[activeRecord * 73 + 21] - 20) {
							keyHeld[6] = true;
							break aiSwitch;
						}
						if(matchData[activeRecord * 73 + 12] > matchData[activeRecord * 73 + 22] + 20) {
							keyHeld[8] = true;
							break aiSwitch;
						}
						if(matchData[activeRecord * 73 + 12] < matchData[activeRecord * 73 + 22] - 20) {
							keyHeld[2] = true;
							break aiSwitch;
						}
						keyHeld[5] = true;
						break aiSwitch;
					case 4: {
						int meterLevel = matchData[activeRecord * 73 + 13];
						if(meterLevel > 256) {
							meterLevel = 512 - meterLevel;
						}
						// Presses 5 once the rising half of the meter reaches the planned power. A
						// planned power of 95 is reached near meterLevel 140, since 140²·320>>16 = 95.
						if(meterLevel * meterLevel * 320 >> 16 <= matchData[activeRecord * 73 + 20] && matchData[activeRecord * 73 + 13] <= 256) {
							break aiSwitch;
						}
						keyHeld[5] = true;
						break aiSwitch;
					}
					default:
						break aiSwitch;
					}
				}
			}
			// Choosing the pocket to call.
			if(matchData[activeRecord * 73 + 0] == 0 && (matchData[activeRecord * 73 + 2] & 0x400000) != 0 && (matchData[activeRecord * 73 + 6] & 0x800) != 0 && matchData[activeRecord * 73 + 4] == 1 && dialog == null) {
				if(leftSoftFired) {
					setScene(12);
					return;
				}
				if(rightSoftFired) {
					matchData[activeRecord * 73 + 4] = 2;
					figures[34] = null;
					rightSoftFired = false;
					return;
				}
				if(matchData[activeRecord * 73 + 27] == -1) {
					dialog = new TextItem(this);
					dialog.setSpeech(303, 0);
					dialog.followUp = 7;
					return;
				}
				if(matchData[activeRecord * 73 + 27] < 0) {
					int pocket = -100 - matchData[activeRecord * 73 + 27];
					if(matchData[activeRecord * 73 + 31 + 0] != 0 && matchData[activeRecord * 73 + 31 + 0] <= 17) {
						consumeKeyPress();
						if(matchData[activeRecord * 73 + 24] == -1) {
							matchData[activeRecord * 73 + 24] = nextRandom(6);
						}
						if((frame & 7) == 0) {
							// Pocket index is row*2 + side. The computer moves one row per press,
							// then picks the side, acting only every 8 frames.
							if(pocket >> 1 < matchData[activeRecord * 73 + 24] >> 1) {
								keyHeld[8] = true;
							} else if(pocket >> 1 > matchData[activeRecord * 73 + 24] >> 1) {
								keyHeld[2] = true;
							} else if(pocket == matchData[activeRecord * 73 + 24]) {
								keyHeld[5] = true;
							} else {
								keyHeld[(matchData[activeRecord * 73 + 24] & 1) == 0 ? 4 : 6] = true;
							}
						}
					}
					if(keyHeld[4]) {
						pocket &= ~1;
					} else if(keyHeld[6]) {
						// Key 4 picks the even pocket of the row and key 6 the odd one.
						pocket = pocket & ~1 | 1;
					}
					if(keyHeld[2] && pocket > 1) {
						pocket -= 2;
					} else if(keyHeld[8] && pocket < pockets.length / 3 - 2) {
						pocket += 2;
					}
					if(matchData[activeRecord * 73 + 27] != -100 - pocket) {
						matchData[activeRecord * 73 + 27] = -100 - pocket;
					}
					if(keyHeld[5]) {
						// Turns -(100+p) into p, the called pocket. A value of 0 or more ends this
						// branch on later frames.
						matchData[activeRecord * 73 + 27] = -100 - matchData[activeRecord * 73 + 27];
						figures[34] = null;
					}
					consumeKeyPress();
					return;
				}
			}
			// Occasional idle remarks while the player takes too long.
			if(matchData[activeRecord * 73 + 4] == 2 || matchData[activeRecord * 73 + 4] == 1 || matchData[activeRecord * 73 + 4] == 3 || matchData[activeRecord * 73 + 4] == 11) {
				// Any key while remarkDelay is below 75 sets it back to 75, so a remark comes at
				// least 75 frames after the last key. After a remark the wait is 300.
				if(remarkDelay < 75 && (keyHeld[2] || keyHeld[8] || keyHeld[4] || keyHeld[6] || keyHeld[5])) {
					remarkDelay = 75;
				}
				if(--remarkDelay <= 0) {
					dialog = new TextItem(this);
					if(nextRandom(2) == 0 && matchData[activeRecord * 73 + 31 + 1] != 0 && matchData[activeRecord * 73 + 31 + 1] <= 17) {
						dialog.setSpeech(330 + nextRandom(9), nextRandom(3) == 2 ? 0 : matchData[activeRecord * 73 + 31 + 1]);
					} else {
						dialog.setSpeech(290 + nextRandom(10), 0);
					}
					remarkDelay = 300;
				}
			}
			switch(matchData[activeRecord * 73 + 4]) {
			case 1: {
				int playerInput = (keyHeld[4] ? -1 : 0) + (keyHeld[6] ? 1 : 0);
				// aimedBall -100 forces the target raycast once, even without a key.
				if(playerInput != 0 || aimedBall == -100) {
					int maxAimStep;
					if(aimedBall < 0 || (matchData[activeRecord * 73 + 31 + 0] != 0 && matchData[activeRecord * 73 + 31 + 0] <= 17)) {
						maxAimStep = 64;
					} else {
						int dx = posX[activeRecord][0] - posX[activeRecord][aimedBall] >> 8;
						int dy = posY[activeRecord][0] - posY[activeRecord][aimedBall] >> 8;
						int len = isqrt(dx * dx + dy * dy);
						// The floor of 129 keeps 512/len at 3 or less, so the cap never exceeds
						// 64.
						if(len < 129) len = 129;
						// This parses as 1 << (3 + 512/len). A len of 129–170 gives 64, up to 256
						// gives 32, up to 512 gives 16 and beyond that 8, so distant targets turn
						// in finer steps.
						maxAimStep = 1 << 3 + (512 / len);
					}
					if(aimStep > maxAimStep) aimStep = maxAimStep;
					matchData[activeRecord * 73 + 10] += (playerInput * aimStep);
					while(matchData[activeRecord * 73 + 10] < -2880) matchData[activeRecord * 73 + 10] += 5760;
					while(matchData[activeRecord * 73 + 10] > 2880) matchData[activeRecord * 73 + 10] -= 5760;
					aimedBall = raycastBall(posX[activeRecord][0], posY[activeRecord][0], fixedSin(matchData[activeRecord * 73 + 10]) >> 2, -fixedCos(matchData[activeRecord * 73 + 10]) >> 2, 0, true, false);
					// A ball outside the valid-group mask does not count as a target.
					if(aimedBall != -1 && (matchData[activeRecord * 73 + 6] & (1 << ballNumbers[activeRecord][aimedBall])) == 0) {
						aimedBall = -1;
					}
				}
				if(playerInput != 0 && aimStep != 0) {
					// A held key doubles the step each frame (1, 2, 4 ...) up to the cap above.
					aimStep <<= 1;
				} else {
					aimStep = 1;
				}
				if(keyHeld[5]) {
					matchData[activeRecord * 73 + 4] = 3;
					consumeKeyPress();
					break;
				}
				if(rightSoftFired) {
					// Going back returns to cue placement if the cue was in hand this turn (bit
					// 0x10). That is phase 11 in modes 1 and 2 unless bit 0x400 is set, and phase
					// 2 otherwise.
					matchData[activeRecord * 73 + 4] = ((matchData[activeRecord * 73 + 2] & 0x10) != 0 ? (matchData[activeRecord * 73 + 0] != 2 && matchData[activeRecord * 73 + 0] != 1 || ((matchData[activeRecord * 73 + 2] & 0x400) != 0) ? 2 : 11) : 1);
					rightSoftFired = false;
				}
				break;
			}
			case 2:
			case 11:
				matchData[activeRecord * 73 + 2] |= 0x10;
				if(keyHeld[4] || keyHeld[6] || keyHeld[2] || keyHeld[8]) {
					// 4096 is 16 table units per frame. The limits are 156..918 in x and 156..460
					// in y (1684 in phase 11), times 256: the same ranges the computer draws its
					// spots from.
					posX[activeRecord][0] += (keyHeld[4] ? -4096 : 0) + (keyHeld[6] ? 4096 : 0);
					if(posX[activeRecord][0] < 39936) {
						posX[activeRecord][0] = 39936;
					} else if(posX[activeRecord][0] > 235008) {
						posX[activeRecord][0] = 235008;
					}
					posY[activeRecord][0] += (keyHeld[2] ? -4096 : 0) + (keyHeld[8] ? 4096 : 0);
					if(posY[activeRecord][0] < 39936) {
						posY[activeRecord][0] = 39936;
					} else if(matchData[activeRecord * 73 + 4] == 11) {
						if(posY[activeRecord][0] > 431104) {
							posY[activeRecord][0] = 431104;
						}
					} else if(posY[activeRecord][0] > 117760) {
						posY[activeRecord][0] = 117760;
					}
					placeBall(0, 0, posX[activeRecord][0], posY[activeRecord][0]);
				}
				if(keyHeld[5]) {
					// Placement is accepted only if no ball lies within contact distance.
					boolean overlap = false;
					for(int i = 0; i < ballNumbers[activeRecord].length; i++) {
						if(i != 0 && ballNumbers[activeRecord][i] >= 0) {
							int dx = posX[activeRecord][0] - posX[activeRecord][i] >> 8;
							int dy = posY[activeRecord][0] - posY[activeRecord][i] >> 8;
							if(dx * dx + dy * dy < 2384) overlap = true;
						}
					}
					if(!overlap) {
						matchData[activeRecord * 73 + 4] = 1;
						aimedBall = -100;
						consumeKeyPress();
					}
				}
				break;
			case 3: {
				if(keyHeld[5]) {
					matchData[activeRecord * 73 + 4] = 4;
					// The meter starts from a small random value.
					matchData[activeRecord * 73 + 13] = nextRandom(8);
					consumeKeyPress();
					break;
				}
				if(rightSoftFired) {
					matchData[activeRecord * 73 + 4] = 1;
					rightSoftFired = false;
					break;
				}
				int spinX = (keyHeld[4] ? -24 : 0) + (keyHeld[6] ? 24 : 0);
				if(spinX != 0) {
					matchData[activeRecord * 73 + 11] += spinX;
					if(matchData[activeRecord * 73 + 11] < -256) {
						matchData[activeRecord * 73 + 11] = -256;
					} else if(matchData[activeRecord * 73 + 11] > 256) {
						matchData[activeRecord * 73 + 11] = 256;
					}
					// Keeps spin inside a circle of radius 256 (65536 = 256²) by shrinking the
					// other axis. Spin of x 200 and y 200 gives y of about 159.
					if(matchData[activeRecord * 73 + 11] * matchData[activeRecord * 73 + 11] + matchData[activeRecord * 73 + 12] * matchData[activeRecord * 73 + 12] > 65536) {
						matchData[activeRecord * 73 + 12] = (matchData[activeRecord * 73 + 12] > 0 ? 1 : -1) * isqrt(65536 - matchData[activeRecord * 73 + 11] * matchData[activeRecord * 73 + 11]);
					}
				}
				int spinY = (keyHeld[8] ? -24 : 0) + (keyHeld[2] ? 24 : 0);
				if(spinY != 0) {
					matchData[activeRecord * 73 + 12] += spinY;
					if(matchData[activeRecord * 73 + 12] < -256) {
						matchData[activeRecord * 73 + 12] = -256;
					} else if(matchData[activeRecord * 73 + 12] > 256) {
						matchData[activeRecord * 73 + 12] = 256;
					}
					if(matchData[activeRecord * 73 + 11] * matchData[activeRecord * 73 + 11] + matchData[activeRecord * 73 + 12] * matchData[activeRecord * 73 + 12] > 65536) {
						matchData[activeRecord * 73 + 11] = (matchData[activeRecord * 73 + 11] > 0 ? 1 : -1) * isqrt(65536 - matchData[activeRecord * 73 + 12] * matchData[activeRecord * 73 + 12]);
					}
				}
				break;
			}
			case 4:
				if(keyHeld[5]) {
					frame = 0;
					matchData[activeRecord * 73 + 4] = 5;
					break;
				}
				if(rightSoftFired) {
					matchData[activeRecord * 73 + 4] = 3;
					rightSoftFired = false;
					break;
				}
				// The meter advances 6 per frame and wraps at 512, about 85 frames per cycle;
				// values above 256 are the falling half.
				matchData[activeRecord * 73 + 13] = (matchData[activeRecord * 73 + 13] + 6) & 0x1ff;
				break;
			case 5:
				// Waits 5 frames after the confirm (frame was reset to 0) before firing.
				if(frame > 4) {
					int meterLevel = matchData[activeRecord * 73 + 13];
					if(meterLevel > 256) {
						meterLevel = 512 - meterLevel;
					}
					int pwr = meterLevel * meterLevel * 320 >> 16;
					// Spin is scaled by power/256, so at the top power of 320 it grows by 1.25.
					matchData[activeRecord * 73 + 11] = (matchData[activeRecord * 73 + 11] * pwr) >> 8;
					matchData[activeRecord * 73 + 12] = (matchData[activeRecord * 73 + 12] * pwr) >> 8;
					matchData[activeRecord * 73 + 2] &= ~0x4000;
					ballDirX[activeRecord][0] = fixedSin(matchData[activeRecord * 73 + 10]) >> 2;
					ballDirY[activeRecord][0] = -fixedCos(matchData[activeRecord * 73 + 10]) >> 2;
					ballSpeed[activeRecord][0] = pwr * 100;
					// Bits 0-2 mark the balls as moving, which runs simulatePhysics each frame
					// until they are cleared.
					matchData[activeRecord * 73 + 2] |= 7;
					consumeKeyPress();
					chooseShotCamera();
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
					// choice.
					if((nextRandom(256) & 0x20) == 32) {
						matchData[activeRecord * 73 + 2] |= 0x200;
					} else {
						matchData[activeRecord * 73 + 2] &= ~0x200;
					}
					figures[33] = null;
					dialog = new TextItem(this);
					dialog.setSpeech((matchData[activeRecord * 73 + 2] & 0x200) != 0 ? 250 : 251, 0);
					dialog.followUp = 2;
				}
				break;
			default:
				if(matchData[activeRecord * 73 + 31 + 0] != 0 && matchData[activeRecord * 73 + 31 + 0] <= 17) {
					consumeKeyPress();
					leftSoftFired = false;
					rightSoftFired = false;
					// The computer's decision is applied on the 22nd frame of the phase, by
					// setting leftSoftFired or rightSoftFired.
					if(++matchData[activeRecord * 73 + 23] == 22) {
						if(aiChoice == 1) {
							leftSoftFired = true;
						} else {
							rightSoftFired = true;
						}
					}
				}
				if(leftSoftFired || rightSoftFired) {
					if(rightSoftFired) {
						// leftSoftFired sets bit 0x100 and rightSoftFired clears it; the phases below read
						// the choice from that bit.
						matchData[activeRecord * 73 + 2] &= ~0x100;
					} else {
						matchData[activeRecord * 73 + 2] |= 0x100;
					}
					leftSoftFired = false;
					rightSoftFired = false;
					opponentAnswer = null;
					// Clearing decisionPrompt lets the next phase build its own prompt.
					decisionPrompt = null;
					switch(matchData[activeRecord * 73 + 4]) {
					case 6:
						matchData[activeRecord * 73 + 4] = 10;
						frame = 0;
						break;
					case 7:
						// Group 1 goes to side 0 when 0x100 is set, and to the other side when it
						// is clear. Slot 6 becomes the mask of the on-turn side's group.
						matchData[activeRecord * 73 + 5] = (matchData[activeRecord * 73 + 31 + 0] == 0 && (matchData[activeRecord * 73 + 2] & 0x100) != 0) || (matchData[activeRecord * 73 + 31 + 0] != 0 && (matchData[activeRecord * 73 + 2] & 0x100) == 0) ? 1 : 2;
						matchData[activeRecord * 73 + 6] = 1 << (matchData[activeRecord * 73 + 31 + 0] == 0 ? matchData[activeRecord * 73 + 5] : 3 - matchData[activeRecord * 73 + 5]);
						aimedBall = -100;
						matchData[activeRecord * 73 + 4] = 1;
						dialog = new TextItem(this);
						dialog.setSpeech(getPlayerLabel(matchData[activeRecord * 73 + 31 + 0], false) + " - " + replacePlaceholder(getString(289), getString((matchData[activeRecord * 73 + 31 + 0] == 0 && matchData[activeRecord * 73 + 5] == 1) || (matchData[activeRecord * 73 + 31 + 0] != 0 && matchData[activeRecord * 73 + 5] == 2) ? 70 : 71)), 0);
						break;
					case 8:
						if((matchData[activeRecord * 73 + 2] & 0x100) != 0) {
							placeBall(0, 0, startPosX[0], startPosY[0]);
							matchData[activeRecord * 73 + 4] = 2;
						} else {
							matchData[activeRecord * 73 + 4] = 1;
						}
						if(matchData[activeRecord * 73 + 0] == 0 && (matchData[activeRecord * 73 + 2] & 0x100000) != 0 && ((matchData[activeRecord * 73 + 6] & 0x0800) == 0 || (matchData[activeRecord * 73 + 2] & 0x200000) != 0)) {
							dialog = new TextItem(this);
							dialog.setSpeech(replacePlaceholder(getString(281 + nextRandom(2)), getPlayerLabel(matchData[activeRecord * 73 + 31 + 0], false)), 0);
						}
						break;
					case 9:
						if((matchData[activeRecord * 73 + 2] & 0x100) == 0) {
							int shooterId = matchData[activeRecord * 73 + 31 + 0];
							matchData[activeRecord * 73 + 31 + 0] = matchData[activeRecord * 73 + 31 + 1];
							matchData[activeRecord * 73 + 31 + 1] = shooterId;
						}
						matchData[activeRecord * 73 + 30] = matchData[activeRecord * 73 + 31 + 0];
						dialog = new TextItem(this);
						dialog.setSpeech(replacePlaceholder(getString(249), getPlayerLabel(matchData[activeRecord * 73 + 31 + 0], true)), 0);
						matchData[activeRecord * 73 + 4] = 2;
						break;
					case 12:
						if((matchData[activeRecord * 73 + 2] & 0x100) == 0) {
							int shooterId = matchData[activeRecord * 73 + 31 + 0];
							matchData[activeRecord * 73 + 31 + 0] = matchData[activeRecord * 73 + 31 + 1];
							matchData[activeRecord * 73 + 31 + 1] = shooterId;
						}
						dialog = new TextItem(this);
						dialog.setSpeech(replacePlaceholder(getString(232), getPlayerLabel(matchData[activeRecord * 73 + 31 + 0], false)), 0);
						matchData[activeRecord * 73 + 4] = 1;
						break;
					case 13:
						if((matchData[activeRecord * 73 + 2] & 0x100) != 0) {
							matchData[activeRecord * 73 + 2] |= 0x800;
							// A mask of -1 makes every ball a valid target.
							matchData[activeRecord * 73 + 6] = -1;
						} else {
							matchData[activeRecord * 73 + 2] &= ~0x800;
						}
						matchData[activeRecord * 73 + 4] = 1;
						break;
					default:
						break;
					}
				}
				consumeKeyPress();
				break;
			}
		}
		if(leftSoftFired) {
			setScene(12);
		}
	}

    /**
     * Returns the highest held key index, or -1 if none is held, and clears all keys.
     */
    public final int consumeKeyPress() {
        int key = -1;
        for (int i = 0; i < 17; i++) {
            if (this.keyHeld[i]) {
                key = i;
            }
            this.keyHeld[i] = false;
        }
        return key;
    }

    public final void startApp() {
        this.display.setCurrent(this.canvas);
        this.paused = false;
    }

    public final void pauseApp() {
        this.paused = true;
        this.frameTask.nextFrameTime = 0;
        consumeKeyPress();
        this.wasPaused = true;
    }

    public final void destroyApp(boolean unconditional) {
        pauseApp();
        this.timer.cancel();
        notifyDestroyed();
    }

    /**
     * textOffsets holds one more entry than there are strings, and string i runs up to the start
     * of string i+1.
     */
    public final String getString(int stringId) {
        return new String(this.textChars, this.textOffsets[stringId], this.textOffsets[stringId + 1] - this.textOffsets[stringId]);
    }

    // Recolours the PLTE chunk of a PNG by blending between two colours and recomputes its CRC
    public final Image loadTintedPng(int offset, int length, int srcColor, int dstColor) {
        byte[] sourceData;
        byte[] buf = new byte[length];
        // Offsets from 41470 onward belong to the second data array, so one read must not cross
        // that boundary.
        if (offset < 41470) {
            sourceData = this.dataChunks[0];
        } else {
            sourceData = this.dataChunks[1];
            offset -= 41470;
        }
        System.arraycopy(sourceData, offset, buf, 0, length);
        // Skips the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the data
        // and a 4-byte CRC, hence the step of 12 plus the length.
        int pos = 8;
        while (pos < length) {
            int chunkLen = ((buf[pos] & 255) << 24) + ((buf[pos + 1] & 255) << 16) + ((buf[pos + 2] & 255) << 8) + (buf[pos + 3] & 255);
            if (buf[pos + 4] == 80 && buf[pos + 5] == 76 && buf[pos + 6] == 84 && buf[pos + 7] == 69) {
                int i = 0;
                while (i * 3 < chunkLen) {
                    // The red byte of each palette entry is the blend level: 0 gives srcColor and
                    // 255 gives dstColor, so blendLevel 128 from 0x000000 to 0xFF0000 gives red 128.
                    int blendLevel = buf[pos + 8 + (3 * i)] & 255;
                    buf[pos + 8 + (3 * i)] = (byte) (((srcColor & 16711680) >> 16) + ((((dstColor & 16711680) - (16711680 & srcColor)) >> 16) * blendLevel) / 255);
                    buf[pos + 9 + (3 * i)] = (byte) (((srcColor & 65280) >> 8) + ((((dstColor & 65280) - (65280 & srcColor)) >> 8) * blendLevel) / 255);
                    buf[pos + 10 + (3 * i)] = (byte) ((srcColor & 255) + (((dstColor & 255) - (255 & srcColor)) * blendLevel) / 255);
                    i++;
                }
                // CRC-32 over the type and data bytes, written back big-endian so the edited chunk
                // still carries a correct checksum.
                int crc = -1;
                for (int crcPos = pos + 4; crcPos < pos + chunkLen + 8; crcPos++) {
                    int mask = (crc ^ buf[crcPos]) & 255;
                    for (int bit = 0; bit < 8; bit++) {
                        mask = (mask & 1) == 1 ? 0xedb88320 ^ (mask >>> 1) : mask >>> 1;
                    }
                    crc = (crc >>> 8) ^ mask;
                }
                int finalCrc = crc ^ (-1);
                buf[pos + chunkLen + 8] = (byte) (finalCrc >> 24);
                buf[pos + chunkLen + 8 + 1] = (byte) (finalCrc >> 16);
                buf[pos + chunkLen + 8 + 2] = (byte) (finalCrc >> 8);
                buf[pos + chunkLen + 8 + 3] = (byte) finalCrc;
            }
            pos += 12 + chunkLen;
        }
        return Image.createImage(buf, 0, length);
    }

    public final Image loadImage(int offset, int length) {
        byte[] sourceData;
        byte[] buf = new byte[length];
        if (offset < 41470) {
            sourceData = this.dataChunks[0];
        } else {
            sourceData = this.dataChunks[1];
            offset -= 41470;
        }
        System.arraycopy(sourceData, offset, buf, 0, length);
        return Image.createImage(buf, 0, length);
    }

    public final byte[] readBytes(int offset, int length) {
        byte[] result = new byte[length];
        if (offset < 41470) {
            System.arraycopy(this.dataChunks[0], offset, result, 0, length);
        } else {
            System.arraycopy(this.dataChunks[1], offset - 41470, result, 0, length);
        }
        return result;
    }

    public final short[] readShorts(int offset, int length) {
        // The length is in bytes and must be even; values are big-endian.
        byte[] raw = readBytes(offset, length);
        short[] result = new short[length >> 1];
        for (int i = 0; i < length; i += 2) {
            result[i >> 1] = (short) ((raw[i] & 255) << 8);
            int shortIndex = i >> 1;
            result[shortIndex] = (short) (result[shortIndex] + (raw[i + 1] & 255));
        }
        return result;
    }

    public final int[] readInts(int offset, int length) {
        // The length must be a multiple of 4; values are big-endian.
        byte[] raw = readBytes(offset, length);
        int[] result = new int[length >> 2];
        for (int i = 0; i < length; i += 4) {
            result[i >> 2] = ((raw[i] & 255) << 24) + ((raw[i + 1] & 255) << 16) + ((raw[i + 2] & 255) << 8) + (raw[i + 3] & 255);
        }
        return result;
    }

    public static String replacePlaceholder(String text, String replacement, int number) {
        // The marker must be present, and skipping 3 characters assumes a single-digit number.
        String marker = new StringBuffer().append("%").append(number).append("%").toString();
        int index = text.indexOf(marker);
        String result = new StringBuffer().append(text.substring(0, index)).append(replacement).toString();
        if (index != text.length() - 3) {
            result = new StringBuffer().append(result).append(text.substring(index + 3)).toString();
        }
        return result;
    }

    public static String replacePlaceholder(String text, String replacement) {
        return replacePlaceholder(text, replacement, 1);
    }

    /**
     * Newton iteration that returns the floor of the square root and stops once the estimate stops
     * falling; for example, 10 goes to 5, then 3, then 3. Zero and negative inputs are returned
     * unchanged.
     */
    public static int isqrt(int x) {
        if (x <= 0) {
            return x;
        }
        int value = x;
        do {
            int previous = value;
            value = (previous + (x / previous)) >> 1;
            if (value >= previous) {
                return previous;
            }
        } while (value > 0);
        return value;
    }

    /**
     * Angles are in 1/16 degree, so 2880 is half a turn, and results are scaled by 1024; for
     * example, 1440 (90 degrees) gives 1024.
     */
    public static int fixedSin(int angle) {
        return (int) (Math.sin((angle * 3.1415927f) / 2880.0f) * 1024.0);
    }

    public static int fixedCos(int angle) {
        return (int) (Math.cos((angle * 3.1415927f) / 2880.0f) * 1024.0);
    }

    public static int fixedAtan2(int y, int x) {
        int absX;
        int absY;
        int result;
        float s;
        if (y == 0 && x == 0) {
            return 0;
        }
        // scale the vector into a fixed magnitude range before normalising
        while (y < 2048 && x < 2048 && y > -2048 && x > -2048) {
            y <<= 1;
            x <<= 1;
        }
        while (y > 4096 || x > 4096 || y < -4096 || x < -4096) {
            y >>= 1;
            x >>= 1;
        }
        if (y > 0) {
            absY = y;
        } else {
            absY = -y;
        }
        if (x > 0) {
            absX = x;
        } else {
            absX = -x;
        }
        // The result is in the same 1/16 degree units as fixedSin and fixedCos.
        result = absX > absY ? 0 : -1440;
        s = (absX > absY ? (float) y : x) / isqrt((y * y) + (x * x));
        if (absX > absY) {
            if (x > 0) {
                result += 2880;
            } else {
                s = -s;
            }
        } else if (y > 0) {
            result += 2880;
        } else {
            s = -s;
        }
        // arcsine series of the normalised component, converted to 1/16 degree units
        return result + (absX > absY ? -1 : 1) * (int) (s
                * (1.0f + s * s * (0.16666667f + s * s * (0.075f + s * s * 5.0f / 112.0f))) * 180.0f * 16.0f
                / 3.1415927f);
    }

    // 48-bit linear congruential generator
    public final int nextRandom(int range) {
        // Keeps the seed to 48 bits and takes 24 bits from bits 16 to 39. The range must be
        // positive, since 0 throws ArithmeticException; the result lies in 0 to range-1.
        this.randomSeed = (25214903917L * this.randomSeed) + 11;
        this.randomSeed &= 281474976710655L;
        return (((int) (this.randomSeed >>> 16)) & 0xffffff) % range;
    }
}
