import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class PoolMIDlet extends MIDlet {

    public GameView canvas;

    public Display display;

    public Timer timer;

    public boolean[] keyHeld = new boolean[17];

    public boolean paused = true;

    public byte[][] dataChunks = new byte[2][];

    public short[] textOffsets;

    public char[] textChars;

    public Image arrowImage2;

    public long randomSeed;

    public int[][] ballVx = new int[2][];

    public int[][] posX = new int[2][];

    public int[][] posY = new int[2][];

    public int[][] ballMass = new int[2][];

    public int[][] angles = new int[2][];

    public int[][] accelerationX = new int[2][];

    public int[][] ballPocketed = new int[2][];

    public boolean dragging;

    public FrameTimerTask state2;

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
        this.state2.lastFrameTime = 0;
        consumeKeyPress();
        this.dragging = true;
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
    public final String getString(int i) {
        return new String(this.textChars, this.textOffsets[i], this.textOffsets[i + 1] - this.textOffsets[i]);
    }

    // Recolours the PLTE chunk of a PNG by blending between two colours and recomputes its CRC
    public final Image loadTintedPng(int offset, int length, int srcColor, int dstColor) {
        byte[] chunk;
        byte[] buf = new byte[length];
        // Offsets from 41470 onward belong to the second data array, so one read must not cross
        // that boundary.
        if (offset < 41470) {
            chunk = this.dataChunks[0];
        } else {
            chunk = this.dataChunks[1];
            offset -= 41470;
        }
        System.arraycopy(chunk, offset, buf, 0, length);
        // Skips the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the data
        // and a 4-byte CRC, hence the step of 12 plus the length.
        int pos = 8;
        while (pos < length) {
            int chunkLen = ((buf[pos] & 255) << 24) + ((buf[pos + 1] & 255) << 16) + ((buf[pos + 2] & 255) << 8) + (buf[pos + 3] & 255);
            if (buf[pos + 4] == 80 && buf[pos + 5] == 76 && buf[pos + 6] == 84 && buf[pos + 7] == 69) {
                int i = 0;
                while (i * 3 < chunkLen) {
                    // The red byte of each palette entry is the blend level: 0 gives srcColor and
                    // 255 gives dstColor, so level 128 from 0x000000 to 0xFF0000 gives red 128.
                    int level = buf[pos + 8 + (3 * i)] & 255;
                    buf[pos + 8 + (3 * i)] = (byte) (((srcColor & 16711680) >> 16) + ((((dstColor & 16711680) - (16711680 & srcColor)) >> 16) * level) / 255);
                    buf[pos + 9 + (3 * i)] = (byte) (((srcColor & 65280) >> 8) + ((((dstColor & 65280) - (65280 & srcColor)) >> 8) * level) / 255);
                    buf[pos + 10 + (3 * i)] = (byte) ((srcColor & 255) + (((dstColor & 255) - (255 & srcColor)) * level) / 255);
                    i++;
                }
                // CRC-32 over the type and data bytes, written back big-endian so the edited chunk
                // still carries a correct checksum.
                int crc = -1;
                for (int i2 = pos + 4; i2 < pos + chunkLen + 8; i2++) {
                    int mask = (crc ^ buf[i2]) & 255;
                    for (int bit = 0; bit < 8; bit++) {
                        mask = (mask & 1) == 1 ? 0xedb88320 ^ (mask >>> 1) : mask >>> 1;
                    }
                    crc = (crc >>> 8) ^ mask;
                }
                int crc2 = crc ^ (-1);
                buf[pos + chunkLen + 8] = (byte) (crc2 >> 24);
                buf[pos + chunkLen + 8 + 1] = (byte) (crc2 >> 16);
                buf[pos + chunkLen + 8 + 2] = (byte) (crc2 >> 8);
                buf[pos + chunkLen + 8 + 3] = (byte) crc2;
            }
            pos += 12 + chunkLen;
        }
        return Image.createImage(buf, 0, length);
    }

    public final Image loadImage(int offset, int length) {
        byte[] chunk;
        byte[] buf = new byte[length];
        if (offset < 41470) {
            chunk = this.dataChunks[0];
        } else {
            chunk = this.dataChunks[1];
            offset -= 41470;
        }
        System.arraycopy(chunk, offset, buf, 0, length);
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
        String num = new StringBuffer().append("%").append(number).append("%").toString();
        int index = text.indexOf(num);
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
                return value;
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
