import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PoolMIDlet extends MIDlet {
    public boolean[] keyHeld = new boolean[17];
    public boolean[] keyPressed2 = new boolean[17];
    public boolean[] keyPressed = new boolean[17];
    public TextItem[] balls = new TextItem[11];
    public long randomSeed;
    public short screenWidth;
    public short screenHeight;
    public RenderCallback callback;
    public FrameTimerTask state2;
    public Timer timer;
    public Display display;
    public Font font;
    public int frame;
    public boolean busy;
    public boolean forceWait;
    public boolean dirty;
    public byte state = -1;
    public byte drawnMode = -1;
    public byte cursorRow;
    public int loadProgress;
    public boolean paused = true;
    public boolean actionQueued;
    public int lastHitBall = -1;
    public TextItem cueBall;
    public TextItem dialog;
    public int scrollOffset;
    public int lastRotDelta;
    public int hud;
    public boolean aiming;
    public boolean dragging;
    public byte[][] cMaster = new byte[2][];
    public char[] textChars;
    public short[] textOffsets;
    public byte[] cardLevels;
    public int[] iconOffsets;
    public int[] frameData;
    public int[] frameTable;
    public short[] cushions;
    public short[] faceIndices;
    public int goalBaseY;
    public int baulkLineY;
    public int cursorX;
    public int cursorY;
    public int activeCount;
    public short[] trailPoints;
    public int pocketCount;
    public int activePlayer;
    public int shotCount;
    public Graphics3D g3d;
    public Figure[] figures = new Figure[56];
    public Vector3D[] v1 = new Vector3D[56];
    public AffineTrans[] mat = new AffineTrans[56];
    public Vector3D modelPos = new Vector3D();
    public Vector3D modelRot = new Vector3D();
    public int arrowVelX;
    public int arrowVelY;
    public int arrowParam;
    public int handleX;
    public int handleY;
    public int cameraAngle;
    public int xOffset;
    public int yOffset;
    public int team;
    public int trajectoryResult;
    public int shootClockTicks;
    public int hitBallIndex;
    public int cueX;
    public int cueY;
    public byte[] ballGroups;
    public byte[] ballToColor;
    public int[] anchorX;
    public int[] anchorY;
    public String statusText;
    public byte[] ballSpriteData;
    public byte[] cueSpriteData;
    public TextItem ghostBall;
    public TextItem hintPanel;
    public TextItem infoPanel;
    public Image boardImage;
    public Image arrowImage2;
    public Image tableImage;
    public Image backdropImage;
    public Image cueImage;
    public Image cueTipImage;
    public Image rowIcon;
    public Image cardSheet;
    public Image cueBallImage;
    public Image letterImage;
    public Image arrowImage;
    public Image gameImage;
    public Image imageTitle;
    public Image avatarImage;
    public Image backgroundImage;
    public Image iconImage;
    public Image badgeBottom;
    public Image badgeTop;
    public Image overlayImage;
    public Image bg1;
    public Image chipImage;
    public Image bigImage;
    public Image frameImage;
    public Image cursorImage;
    public Image balImage;
    public Image bg2Image;
    public Image lineImage;
    public Image[] iconRotator;
    public Image[] digitImages;
    public Image[] cardFaces = new Image[17];
    public Image cuebImage;
    public Image goalImage;
    public Image imageBanner;
    public int[] soundFlags;
    public byte[][] soundData;
    public Player[] players;
    public int flags;
    public int brightness;
    public int lightX;
    public int currentLevel;
    public int gfx;
    public int defaultFlagsA;
    public int bestLevel;
    public int level;
    public int frameB;
    public int player;
    public int cameraStep;
    public char[] charBuffer = new char[8];
    public int[] stats = new int[26];
    public int[] bestScores = new int[6];
    public int[] stats2 = new int[12];
    public byte[] ballStatus = new byte[2];
    public int[] ballScore = new int[2];
    /**
     * Two 73-int slices, one per player; slice p starts at index p * 73 in both load and save.
     */
    public int[] ballData = new int[146];
    public byte[][] ballNumbers = new byte[2][];
    public int[][] ballAngles = new int[2][];
    public int[][] ballRotations = new int[2][];
    public int[][] ballVx = new int[2][];
    public int[][] posX = new int[2][];
    public int[][] posY = new int[2][];
    public int[][] ballOrient = new int[2][];
    public int[][] angles = new int[2][];
    public int[][] accelerationX = new int[2][];
    public int[][] ballPocketed = new int[2][];

    public PoolMIDlet() {
        try {
            InputStream is = getClass().getResourceAsStream("/rditch");
            cMaster[0] = new byte[41470];
            // The array is allocated before the read, so a missing resource leaves it zero-filled,
            // not null.
            new DataInputStream(is).readFully(cMaster[0]);
            is.close();
        } catch (Exception e) {
        }
        System.gc();

        callback = new RenderCallback(this);

        // This is a small, plain, proportional font (size 8, style 0, face 64).
        font = Font.getFont(64, 0, 8);
        g3d = new Graphics3D();
        for (int i = 0; i < 56; ++i) {
            v1[i] = new Vector3D();
            mat[i] = new AffineTrans();
            // Every one of the 56 transforms starts as the identity.
            mat[i].setIdentity();
        }
        screenWidth = (short) callback.getWidth();
        screenHeight = (short) callback.getHeight();

        display = Display.getDisplay(this);
        state2 = new FrameTimerTask(this);
        timer = new Timer();
        // Fires every 67 ms, about 15 times a second, starting at once on the timer thread.
        timer.schedule(state2, 0L, 67L);

        for (int i = 0; i < 11; ++i) {
            balls[i] = new TextItem(this);
        }

        setScene(0);
    }

    /**
     * requestMode is called with rising values from 0 to 100 between the load phases.
     */
    public final void initGame() {
        requestMode(0);
        if (!loadRecord()) {
            // no saved record: start from defaults
            player = 0;
            flags = 0;
            brightness = 0;
            cameraStep = 0;
            gfx = 0;
            lightX = 7;
            currentLevel = 1;
            defaultFlagsA = 29032448;
            bestLevel = 1;
            level = 3;
            frameB = 1;
            // This is the first entry of player 1's slice. It is saved in four bytes, so -1
            // survives a reload.
            ballData[73] = -1;
            for (int i = 0; i < 8; ++i)
                charBuffer[i] = i == 0 ? 'A' : ' ';
        }
        requestMode(10);
        try {
            textChars = new char[17222];
            // One more offset than strings: string i occupies textChars from textOffsets[i] up to
            // textOffsets[i + 1]. The offsets are shorts, so the running total must stay below
            // 32768.
            textOffsets = new short[381];
            InputStream is2 = getClass().getResourceAsStream("/text");
            DataInputStream dis = new DataInputStream(is2);
            for (int i = 0; i < 380; ++i) {
                char[] chars = dis.readUTF().toCharArray();
                System.arraycopy(chars, 0, textChars, textOffsets[i], chars.length);
                textOffsets[i + 1] = (short) (textOffsets[i] + chars.length);
            }
            is2.close();
        } catch (Exception e) {
        }
        buildName();
        requestMode(30);

        gameImage = loadImage(8512, 555);
        imageTitle = loadImage(13968, 308);
        avatarImage = loadImage(15258, 156);
        backgroundImage = loadImage(15414, 351);
        iconImage = loadImage(16137, 139);
        badgeBottom = loadImage(1882, 350);
        badgeTop = loadImage(3375, 157);
        overlayImage = loadImage(15765, 372);
        chipImage = loadImage(2919, 127);
        lineImage = loadImage(3046, 197);
        frameImage = loadImage(3243, 132);
        imageBanner = loadImage(3886, 436);
        rowIcon = loadImage(15112, 146);
        cardSheet = loadImage(14569, 543);
        cueBallImage = loadImage(2232, 283);
        letterImage = loadImage(2515, 404);
        arrowImage = loadImage(14386, 183);
        requestMode(45);
        arrowImage2 = loadImage(3532, 354);
        tableImage = loadImage(9067, 2239);
        backdropImage = loadImage(11306, 2662);
        cueImage = loadImage(1449, 159);
        cueTipImage = loadImage(1608, 274);
        goalImage = loadImage(16276, 505);
        ballSpriteData = readBytes(0, 95);
        cueSpriteData = readBytes(95, 95);
        cardLevels = readBytes(190, 51);
        iconOffsets = readInts(565, 44);
        frameData = readInts(609, 520);
        frameTable = readInts(1129, 320);
        cushions = readShorts(241, 288);
        faceIndices = readShorts(529, 36);

        requestMode(60);
        iconRotator = new Image[11];
        for (int i = 0; i < 11; ++i) {
            iconRotator[i] = loadTintedPng(14276, 110,
                    iconOffsets[i], 0x00FFFFFF);
        }

        // frameData rows are 13 ints wide: [0] = offset, [1] = length
        digitImages = new Image[10];
        for (int i = 0; i < 10; ++i) {
            // A zero length marks a row with no image, so that digitImages entry stays null.
            if (frameData[i * 13 + 1] != 0)
                digitImages[i] = loadImage(frameData[i * 13 + 0], frameData[i * 13 + 1]);
        }
        requestMode(70);
        loadMusic();
        // cMaster[0] is released, with a collection, before the 53909-byte cMaster[1] is
        // allocated, so the two buffers are never held together.
        cMaster[0] = null;
        System.gc();
        cMaster[1] = new byte[53909];
        requestMode(80);
        try {
            InputStream is3 = getClass().getResourceAsStream("/r0");
            new DataInputStream(is3).readFully(cMaster[1]);
            is3.close();
        } catch (Exception e) {
        }
        System.gc();
        requestMode(100);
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
            ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(1));
            // The record is already copied into a byte array, so the store can be closed before
            // parsing.
            rs.closeRecordStore();
            // 105 marks a valid save
            if (readLittleEndian(bis, 1) == 105) {
                flags = readLittleEndian(bis, 1);
                brightness = readLittleEndian(bis, 1);
                cameraStep = readLittleEndian(bis, 1);
                player = readLittleEndian(bis, 1);
                lightX = readLittleEndian(bis, 4);
                currentLevel = readLittleEndian(bis, 4);
                gfx = readLittleEndian(bis, 4);
                defaultFlagsA = readLittleEndian(bis, 4);
                bestLevel = readLittleEndian(bis, 1);
                level = readLittleEndian(bis, 1);
                frameB = readLittleEndian(bis, 1);
                for (int i = 0; i < 8; i++)
                    charBuffer[i] = (char) readLittleEndian(bis, 2);
                for (int i = 0; i < 26; i++)
                    stats[i] = readLittleEndian(bis, 4);
                for (int i = 0; i < 6; i++)
                    bestScores[i] = readLittleEndian(bis, 4);
                for (int i = 0; i < 12; i++)
                    stats2[i] = readLittleEndian(bis, 4);
                for (int p = 0; p < 2; ++p) {
                    ballStatus[p] = (byte) readLittleEndian(bis, 1);
                    ballScore[p] = readLittleEndian(bis, 4);
                    for (int k = 0; k < 73; ++k)
                        ballData[p * 73 + k] = readLittleEndian(bis, 4);
                    int n = readLittleEndian(bis, 1);
                    // When the count is 0, nothing is allocated and the ten arrays for this player
                    // keep whatever they held.
                    if (n != 0) {
                        ballNumbers[p] = new byte[n];
                        ballAngles[p] = new int[n];
                        ballRotations[p] = new int[n];
                        ballVx[p] = new int[n];
                        posX[p] = new int[n];
                        posY[p] = new int[n];
                        ballOrient[p] = new int[n];
                        angles[p] = new int[n];
                        accelerationX[p] = new int[n];
                        ballPocketed[p] = new int[n];
                        for (int i = 0; i < n; ++i) {
                            // The byte cast restores the sign of the value saved in four bytes.
                            ballNumbers[p][i] = (byte) readLittleEndian(bis, 4);
                            ballAngles[p][i] = readLittleEndian(bis, 4);
                            ballRotations[p][i] = readLittleEndian(bis, 4);
                            ballVx[p][i] = readLittleEndian(bis, 4);
                            posX[p][i] = readLittleEndian(bis, 4);
                            posY[p][i] = readLittleEndian(bis, 4);
                            ballOrient[p][i] = readLittleEndian(bis, 4);
                            angles[p][i] = readLittleEndian(bis, 4);
                            accelerationX[p][i] = readLittleEndian(bis, 4);
                            ballPocketed[p][i] = readLittleEndian(bis, 4);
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
            writeLittleEndian(bos, brightness, 1);
            writeLittleEndian(bos, cameraStep, 1);
            writeLittleEndian(bos, player, 1);
            writeLittleEndian(bos, lightX, 4);
            writeLittleEndian(bos, currentLevel, 4);
            writeLittleEndian(bos, gfx, 4);
            writeLittleEndian(bos, defaultFlagsA, 4);
            writeLittleEndian(bos, bestLevel, 1);
            writeLittleEndian(bos, level, 1);
            writeLittleEndian(bos, frameB, 1);
            for (int i = 0; i < 8; i++)
                writeLittleEndian(bos, charBuffer[i], 2);
            for (int i = 0; i < 26; i++)
                writeLittleEndian(bos, stats[i], 4);
            for (int i = 0; i < 6; i++)
                writeLittleEndian(bos, bestScores[i], 4);
            for (int i = 0; i < 12; i++)
                writeLittleEndian(bos, stats2[i], 4);
            for (int p = 0; p < 2; ++p) {
                writeLittleEndian(bos, ballStatus[p], 1);
                writeLittleEndian(bos, ballScore[p], 4);
                for (int k = 0; k < 73; ++k)
                    writeLittleEndian(bos, ballData[p * 73 + k], 4);
                // A count of 0 stands for a null set. The count is one byte, so at most 255
                // entries per player survive a reload. All ten parallel arrays are indexed up to
                // ballNumbers[p].length, so each must be at least that long.
                if (ballNumbers[p] != null) {
                    writeLittleEndian(bos, ballNumbers[p].length, 1);
                    for (int i = 0; i < ballNumbers[p].length; ++i) {
                        writeLittleEndian(bos, ballNumbers[p][i], 4);
                        writeLittleEndian(bos, ballAngles[p][i], 4);
                        writeLittleEndian(bos, ballRotations[p][i], 4);
                        writeLittleEndian(bos, ballVx[p][i], 4);
                        writeLittleEndian(bos, posX[p][i], 4);
                        writeLittleEndian(bos, posY[p][i], 4);
                        writeLittleEndian(bos, ballOrient[p][i], 4);
                        writeLittleEndian(bos, angles[p][i], 4);
                        writeLittleEndian(bos, accelerationX[p][i], 4);
                        writeLittleEndian(bos, ballPocketed[p][i], 4);
                    }
                } else {
                    writeLittleEndian(bos, 0, 1);
                }
            }
            bos.close();
            byte[] data = bos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("PP3", true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        // After a save the state counts as stored, so the dirty flag is cleared.
        state2.lastFrameTime = 0;
        dirty = false;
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
    public final void limitSpin() {
        if (scrollOffset > 30)
            scrollOffset = -((scrollOffset - 30) >> 1);
        else if (scrollOffset > 0)
            scrollOffset = 0;
    }
}
