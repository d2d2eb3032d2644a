/*
 * Holds one on-screen element and draws it: word-wrapped text in the device font or a bitmap glyph
 * sheet, a plain image, a gradient bar with a marker, a separator line, an eight-slot name field,
 * rows with a sprite icon, or a speech bubble beside a portrait. The fields are filled by layout,
 * setSpeech, setImage or initGradient, and paint then switches on the low five bits of type.
 * getTotalWidth and getTotalHeight give margins that match the offsets paint draws at.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextItem {
    public PoolMIDlet midlet;

    /**
     * The low five bits pick the case in paint and the margins in getTotalWidth and
     * getTotalHeight. Bit 0x20 greys the text of types 2, 3 and 17 and moves their icon to the
     * lower sprite row.
     */
    public byte type;
    public int width;
    public int height;
    public int color;
    public char chars[];
    /**
     * lineEnds[0] is -1, and lineEnds[i + 1] is the index of the space or newline that ends line
     * i, or one past the last character for the final line. So line i covers lineEnds[i] + 1 up to
     * lineEnds[i + 1] - 1. lineWidths holds each line's pixel width, and its length is the line
     * count.
     */
    public int lineEnds[], lineWidths[];
    public int speaker;
    /**
     * Pixels the speech text is scrolled up inside its box. paint clamps it on every draw, so
     * callers may step it past either end.
     */
    public int scrollOffset;
    public int followUp;
    public int cursor;
    /**
     * Its meaning depends on type: the cue-ball column for 2, the gameCountImage column from 1 to
     * 10 for 3, the gauge mode for 17, the flag cell for 10 and 11, and the gradient style for 16.
     */
    public int variant;
    public Image image;

    public TextItem(PoolMIDlet midlet) {
        this.midlet = midlet;
    }

    // Word-wraps the text to maxWidth: the first pass counts lines, the second fills in widths and line ends.
    public final void layout(String text, int textType, int textColor, int maxWidth) {
        int lineHeight = 0;
        lineHeight = midlet.font.getHeight();
        int useFont = 1;
        byte glyphWidths[] = null;
        if (textType == 4 || textType == 5 || textType == 7 || textType == 8) {
            useFont = 0;
            lineHeight = 13;
            glyphWidths = midlet.largeFontWidths;
        } else if (textType == 9 || textType == 10 || textType == 11) {
            useFont = 0;
            lineHeight = 12;
            glyphWidths = midlet.smallFontWidths;
        }
        chars = text.toCharArray();
        int totalWidth = 0;
        for (int pos = 0; pos < chars.length; pos++)
            if (useFont == 0) {
                // Spaces, newlines and characters outside the glyph string count as a space, as
                // drawBitmapText draws them.
                int glyph = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~".indexOf(chars[pos]);
                if (glyph == -1) {
                    totalWidth += glyphWidths[glyphWidths.length - 1];
                    continue;
                }
                totalWidth += glyphWidths[glyph];
            } else {
                totalWidth += midlet.font.charWidth(chars[pos]);
            }

        // Bitmap fonts keep the space width as the last entry of their width table.
        int spaceWidth = (useFont == 0) ? glyphWidths[glyphWidths.length - 1] : midlet.font.charWidth(' ');
        // Pass 0 only counts lines so the arrays can be sized. Pass 1 repeats the same wrap
        // decisions and fills lineWidths and lineEnds, so both passes must decide identically or
        // pass 1 would index past the arrays.
        for (int pass = 0; pass < 2; pass++) {
            int line = -1;
            int lineWidth = 0;
            int wordWidth = 0;
            for (int pos = 0; pos < chars.length; pos++) {
                if ((chars[pos] != ' ') && (chars[pos] != '\n')) {
                    // Each bitmap glyph counts one extra pixel of spacing, matching the advance in
                    // drawBitmapText; a character outside the glyph string advances by the space
                    // width there.
                    int glyph = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~".indexOf(chars[pos]);
                    wordWidth += (useFont != 0) ?
                          midlet.font.charWidth(chars[pos]) :
                          ((glyph == -1) ? spaceWidth : glyphWidths[glyph] + 1);
                }
                // A word ends at a space, a newline or the last character; until then the loop
                // only adds to wordWidth.
                if ((pos != chars.length - 1) && (chars[pos] != ' ') && (chars[pos] != '\n')) {
                    continue;
                }
                if ((line != -1) && ((pass != 0) ? lineWidths[line] : lineWidth) + wordWidth + spaceWidth <= maxWidth) {
                    if (pass == 1) {
                        lineWidths[line] += spaceWidth;
                    } else {
                        lineWidth += spaceWidth;
                    }
                } else {
                    line++;
                    lineWidth = 0;
                }
                if (pass == 1) {
                    lineWidths[line] += wordWidth;
                    // Each word overwrites this end marker, so it ends up at the delimiter after
                    // the line's last word. At the last character it becomes pos + 1, so that
                    // character is drawn too.
                    lineEnds[line + 1] = (pos != chars.length - 1) ? pos : (pos + 1);
                } else {
                    lineWidth += wordWidth;
                }
                if (chars[pos] == '\n') {
                    line++;
                    lineWidth = 0;
                }
                wordWidth = 0;
            }

            // Empty text leaves line at -1, giving zero lines, a one-entry lineEnds and a height
            // of zero.
            if (pass == 0) {
                lineWidths = new int[line + 1];
                lineEnds = new int[line + 2];
                lineEnds[0] = -1;
            }
        }

        type = (byte)textType;
        color = textColor;
        // Speech bubbles (type 12) shrink to their widest line. Every other type keeps maxWidth,
        // and drawText and drawBitmapText center each line within it.
        if (textType == 12) {
            width = 0;
            for (int line = 0; line < lineWidths.length; line++)
                if (lineWidths[line] > width)
                    width = lineWidths[line];

        } else {
            width = maxWidth;
        }
        height = lineHeight * lineWidths.length;
    }

    /**
     * Builds an 80 by 14 bar with one colour per column, spread over 0..255: column 0 gets 0,
     * column 40 gets 129 and column 79 gets 255. A non-zero style uses rainbowColor and zero uses
     * clothColor; paint case 16 reads the same style back from variant.
     */
    public final void initGradient(int style) {
        variant = style;
        width = 80;
        height = 14;
        // createImage with a size gives a mutable image, which getGraphics needs.
        image = Image.createImage(width, height);
        Graphics g = getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        for (int col = 0; col < 80; col++) {
            if (style != 0) {
                g.setColor(midlet.rainbowColor((col * 255) / 79));
            } else {
                g.setColor(midlet.clothColor((col * 255) / 79));
            }
            g.drawLine(col, 0, col, height);
        }
    }

    /**
     * Speech wraps to five sixths of the screen width, scrolls back to the top and clears the
     * follow-up tag.
     */
    public final void setSpeech(String text, int speakerIndex) {
        layout(text, 12, 0, (midlet.screenWidth * 5) / 6);
        speaker = speakerIndex;
        followUp = -1;
        scrollOffset = 0;
    }

    public final void setSpeech(int stringId, int speakerIndex) {
        setSpeech(midlet.getString(stringId), speakerIndex);
    }

    /**
     * The size is read from the image, so img must not be null here, even though paint case 15
     * checks for null.
     */
    public final void setImage(Image img) {
        image = img;
        type = (byte)15;
        width = image.getWidth();
        height = image.getHeight();
    }

    /**
     * The margins match where paint draws each type. Types 1, 2, 3 and 17 draw text at y + 2, so 4
     * leaves 2 pixels above and below. Types 7 and 8 start their panel at y + 4. Types 10 and 11
     * keep 8 on each side. Type 16 leaves 8 under the bar for the marker.
     */
    public final int getTotalHeight() {
        if ((type & 0x1f) == 2 || (type & 0x1f) == 3 || (type & 0x1f) == 1 || (type & 0x1f) == 17)
            return height + 4;
        if ((type & 0x1f) == 6 || (type & 0x1f) == 16) {
            return height + 8;
        }
        if ((type & 0x1f) == 7 || (type & 0x1f) == 8) {
            return height + 4 + 3;
        }
        if ((type & 0x1f) == 10 || (type & 0x1f) == 11) {
            return height + 8 + 8;
        }
        if ((type & 0x1f) == 14) {
            return 5;
        } else {
            return height;
        }
    }

    /**
     * Types 2, 3, 14 and 17 span a fixed row width of screenWidth minus 32. Types 10 and 11 add
     * room for the quarter-width flagsImage icon and its 4-pixel gap.
     */
    public final int getTotalWidth() {
        if ((type & 0x1f) == 2 || (type & 0x1f) == 3 || (type & 0x1f) == 14 || (type & 0x1f) == 17)
            return midlet.screenWidth - 14 - 10 - 8;
        if ((type & 0x1f) == 7 || (type & 0x1f) == 8)
            return width + 7 + 4;
        if ((type & 0x1f) == 10 || (type & 0x1f) == 11) {
            return width + 8 + 8 + (midlet.flagsImage.getWidth() >> 2) + 4;
        } else {
            return width;
        }
    }

    /**
     * Several cases narrow the clip to show one cell of a sprite sheet, so the caller's clip is
     * saved here and restored at the end.
     */
    public final void paint(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        switch (type & 0x1f) {
            // Type 18 is drawn like 0, except that drawText left-aligns its lines instead of
            // centering them.
            case 18: // '\022'
            case 0: // '\0'
                drawText(g, x, y);
                break;

            case 13: // '\r'
                midlet.drawNinePatch(g, 4, x, y, width, height);
                drawText(g, x, y);
                break;

            case 14: // '\016'
                g.setColor(0);
                g.drawLine(x, y + 2, x + getTotalWidth() - 1, y + 2);
                break;

            case 15: // '\017'
                if (image != null) {
                    g.drawImage(image, x, y, 20);
                }
                break;

            case 16: // '\020'
                g.drawImage(image, x, y, 20);
                // The marker sits at 80*level/256 along the bar, so level 255 gives 79, and is
                // centered on the tip image. variant picks backgroundHue or clothHue as the level,
                // matching initGradient's choice of colours. Unlike case 15, image is drawn
                // without a null check, so initGradient must have run first.
                g.drawImage(midlet.sliderMarkerImage, x + (80 * (variant != 0 ? midlet.backgroundHue : midlet.clothHue) >> 8) - (midlet.sliderMarkerImage.getWidth() >> 1), (y + height + 8) - midlet.sliderMarkerImage.getHeight(), 20);
                break;

            case 1: // '\001'
                drawText(g, x, y + 2);
                break;

            case 2: // '\002'
            case 3: // '\003'
            case 17: // '\021'
                // The colour is rewritten from bit 0x20 on every paint, so the colour passed to
                // layout does not last for these types.
                color = ((type & 0x20) != 0) ? 0xaaaaaa : 0;
                drawText(g, x, y + 2);
                switch (type & 0x1f) {
                case 2: // '\002'
                    // cueBallImage is read as a 2 by 2 grid of half-size cells, right-aligned in
                    // the row and centered vertically. Variant 1 shows the left column and variant
                    // 0 the right one.
                    int ballX = x + (getTotalWidth() - (midlet.cueBallImage.getWidth() >> 1));
                    int ballY = y + ((getTotalHeight() - (midlet.cueBallImage.getHeight() >> 1)) >> 1);
                    g.setClip(ballX, ballY, midlet.cueBallImage.getWidth() >> 1, midlet.cueBallImage.getHeight() >> 1);
                    g.drawImage(midlet.cueBallImage, ballX - (midlet.cueBallImage.getWidth() >> 1) * (1 - variant), ballY - (((type & 0x20) != 0) ? midlet.cueBallImage.getHeight() >> 1: 0), 20);
                    break;

                case 3: // '\003'
                    // gameCountImage has 10 columns and 2 rows. Variant 1 to 10 selects the column,
                    // so variant must be at least 1.
                    int letterX = x + (getTotalWidth() - midlet.gameCountImage.getWidth() / 10 - 2);
                    int letterY = y + ((getTotalHeight() - (midlet.gameCountImage.getHeight() >> 1)) >> 1);
                    g.setClip(letterX, letterY, midlet.gameCountImage.getWidth() / 10, midlet.gameCountImage.getHeight() >> 1);
                    g.drawImage(
                        midlet.gameCountImage,
                        letterX - midlet.gameCountImage.getWidth() / 10 * (variant - 1),
                        letterY - (((type & 0x20) != 0) ? midlet.gameCountImage.getHeight() >> 1 : 0),
                        20
                    );
                    break;

                case 17: // '\021'
                    int gaugeX = x + (getTotalWidth() - midlet.gaugeImage.getWidth());
                    int gaugeY = y + ((getTotalHeight() - (midlet.gaugeImage.getHeight() >> 1)) >> 1);
                    g.drawImage(midlet.gaugeImage, gaugeX, gaugeY, 20);
                    if (variant == 0) {
                        // The right-column top cell of cueBallImage is centered on the point (6 ×
                        // width + 3 × height) / 8 along the gauge.
                        int markX = gaugeX + (((midlet.gaugeImage.getWidth() * 6 + midlet.gaugeImage.getHeight() * 3) >> 3) - (midlet.cueBallImage.getWidth() >> 2));
                        int markY = gaugeY + ((midlet.gaugeImage.getHeight() - (midlet.cueBallImage.getHeight() >> 1)) >> 1);
                        g.setClip(markX, markY, midlet.cueBallImage.getWidth() >> 1, midlet.cueBallImage.getHeight() >> 1);
                        g.drawImage(midlet.cueBallImage, markX - (midlet.cueBallImage.getWidth() >> 1), markY, 20);
                    } else if (variant == 1) {
                        int gaugeWidth = midlet.gaugeImage.getWidth();
                        int gaugeHeight = midlet.gaugeImage.getHeight();
                        // Three dashes run from barStart to the gauge's right end, each a white
                        // line over a black one, each stopping 3 pixels short. For a 40 by 8
                        // gauge, barStart is (80 + 24 + 3) >> 2 = 26, giving dashes 26 to 27, 30
                        // to 32 and 35 to 37.
                        int barStart = ((gaugeWidth * 2) + (gaugeHeight * 3) + 3) >> 2;
                        for (int segment = 0; segment < 3; segment++) {
                            g.setColor(0xffffff);
                            g.drawLine(gaugeX + barStart + ((gaugeWidth - barStart) * segment) / 3, (gaugeY + (gaugeHeight >> 1)) - 1, gaugeX + barStart + ((gaugeWidth - barStart) * (segment + 1)) / 3 - 3, (gaugeY + (gaugeHeight >> 1)) - 1);
                            g.setColor(0);
                            g.drawLine(gaugeX + barStart + ((gaugeWidth - barStart) * segment) / 3, gaugeY + (gaugeHeight >> 1), gaugeX + barStart + ((gaugeWidth - barStart) * (segment + 1)) / 3 - 3, gaugeY + (gaugeHeight >> 1));
                        }

                    } else {
                        g.drawImage(midlet.aimTargetImage, (gaugeX + ((midlet.gaugeImage.getWidth() - midlet.aimTargetImage.getWidth()) >> 1)) - (midlet.gaugeImage.getHeight() >> 2), gaugeY + ((midlet.gaugeImage.getHeight() - midlet.aimTargetImage.getHeight()) >> 1), 20);
                    }
                    break;

                default:
                    break;
                }
                break;

            case 4: // '\004'
            case 5: // '\005'
            case 9: // '\t'
                drawBitmapText(g, x, y);
                break;

            case 6: // '\006'
                // The eight slots are 6 pixels each, 48 pixels in all, centered in width. The
                // cursor's slot gets a small yellow triangle above the glyph row and another below
                // it.
                int left = x + ((width - 48) >> 1);
                g.setColor(0xffff00);
                g.drawLine(left + cursor * 6 + 3, y, left + cursor * 6 + 3, y);
                g.drawLine(left + cursor * 6 + 2, y + 1, left + cursor * 6 + 4, y + 1);
                g.drawLine(left + cursor * 6 + 1, y + 2, left + cursor * 6 + 5, y + 2);
                g.drawLine(left + cursor * 6 + 2, y + 13 + 7, left + cursor * 6 + 2, y + 13 + 7);
                g.drawLine(left + cursor * 6 + 1, y + 13 + 6, left + cursor * 6 + 3, y + 13 + 6);
                g.drawLine(left + cursor * 6 + 0, y + 13 + 5, left + cursor * 6 + 4, y + 13 + 5);
                for (int slot = 0; slot < 8; slot++) {
                    int glyph = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~".indexOf(midlet.nameChars[slot]);
                    if (glyph != -1) {
                        byte glyphWidth = midlet.largeFontWidths[glyph];
                        g.setClip(left + slot * 6 + ((6 - glyphWidth) >> 1), y + 4, midlet.largeFontWidths[glyph], 13);
                        int srcX = 0;
                        int srcY = 0;
                        int rowEnd = 0;
                        int sheetWidth = midlet.largeFontImage.getWidth();
                        // Packs glyph widths left to right from glyph 0, wrapping to the next
                        // 13-pixel row when a glyph would run past the sheet edge, to find this
                        // glyph's source position. With a 20-pixel sheet and 8-pixel glyphs, glyph
                        // 2 would end at 24, so it sits at x 0, y 13.
                        for (int index = 0; index <= glyph; index++) {
                            srcX = rowEnd;
                            if ((rowEnd += midlet.largeFontWidths[index]) > sheetWidth) {
                                srcX = 0;
                                srcY += 13;
                                rowEnd = midlet.largeFontWidths[index];
                            }
                        }

                        g.drawImage(midlet.largeFontImage, left + slot * 6 + ((6 - glyphWidth) >> 1) - srcX, y + 4 - srcY, 20);
                    } else {
                        g.setColor(0xffffff);
                        // An empty slot gets a white underline. The clip is widened first because
                        // the previous slot's glyph clip may still be set.
                        g.setClip(0, 0, midlet.screenWidth, midlet.screenHeight);
                        g.drawLine(left + slot * 6, ((y + 4) + 13) - 1, (left + (slot + 1) * 6) - 2, ((y + 4) + 13) - 1);
                    }
                }

                break;

            case 7: // '\007'
            case 8: // '\b'
                // The panel starts 7 pixels right and 4 down, the same margins getTotalWidth and
                // getTotalHeight add for these types.
                midlet.drawNinePatch(g, 8, x + 7, y + 4, width, height);
                drawBitmapText(g, x + 7, y + 4);
                break;

            case 10: // '\n'
            case 11: // '\013'
                // flagsImage is a 4-column grid of square icons, each a quarter of its width. The
                // low two bits of variant pick the column and the remaining bits pick the row.
                int iconSize = midlet.flagsImage.getWidth() >> 2;
                // The panel is widened by the icon plus 4 pixels. The icon sits 2 pixels past the
                // text and is centered on it vertically.
                midlet.drawNinePatch(g, 2, x + 8, y + 8, width + iconSize + 4, height);
                drawBitmapText(g, x + 8, y + 8);
                g.setClip(x + 8 + width + 2, y + 8 + ((height - iconSize) >> 1), iconSize, iconSize);
                g.drawImage(midlet.flagsImage, (x + 8 + width + 2) - iconSize * (variant & 3), (y + 8 + ((height - iconSize) >> 1)) - iconSize * (variant >> 2), 20);
                break;

            case 12: // '\f'
                // keep only the current speaker's portrait loaded
                for (int face = 0; face < 17; face++)
                    if (midlet.portraits[face] != null && face != speaker - 1)
                        midlet.portraits[face] = null;

                Image portrait;
                // Speaker 0 uses avatarImage at the left edge. Other speakers use their portrait
                // at the right edge, indexed as speaker minus one in portraits.
                if (speaker == 0) {
                    portrait = midlet.avatarImage;
                } else {
                    // Portraits load on demand through loadImage, using entries 2 and 3 of the
                    // four ints per speaker in portraitOffsets.
                    if (midlet.portraits[speaker - 1] == null)
                        midlet.portraits[speaker - 1] = midlet.loadImage(midlet.portraitOffsets[((speaker - 1) << 2) + 2], midlet.portraitOffsets[((speaker - 1) << 2) + 3]);
                    portrait = midlet.portraits[speaker - 1];
                }
                g.drawImage(portrait, (speaker == 0) ? 0: (midlet.screenWidth - portrait.getWidth()), y + 1 - portrait.getHeight(), 20);
                int baseY = y;
                // The box is capped by the text height and by the space above the portrait less 20
                // pixels. It sits 5 pixels above the portrait, never higher than 14. With y 200, a
                // 60-pixel portrait and 100 pixels of text, boxHeight is 100 and boxY is 35.
                int boxHeight = baseY - portrait.getHeight() - 20;
                if (boxHeight > height)
                    boxHeight = height;
                int boxY = y - (portrait.getHeight() + boxHeight + 5);
                if (boxY < 14)
                    boxY = 14;
                int boxX;
                // The box is offset from the tail by a sixth of its width for the left speaker or
                // five sixths for the right one, then clamped between one and eleven twelfths of
                // the screen. On a 240-pixel screen that band is 20 to 220, matching setSpeech's
                // 200-pixel wrap width.
                if (speaker == 0) {
                    boxX = portrait.getWidth() + (midlet.speechTailImage.getWidth() >> 2) - width / 6;
                } else {
                    boxX = (midlet.screenWidth - portrait.getWidth() - (midlet.speechTailImage.getWidth() >> 2)) - (width * 5) / 6;
                }
                if (boxX < midlet.screenWidth / 12)
                    boxX = midlet.screenWidth / 12;
                else if (boxX + width > (midlet.screenWidth * 11) / 12)
                    boxX = ((midlet.screenWidth * 11) / 12) - width;
                midlet.drawNinePatch(g, 5, boxX, boxY, width, boxHeight);
                if (speaker == 0) {
                    // speechTailImage holds two halves side by side. The left half is shown for the left
                    // speaker and the right half for the right one.
                    g.setClip(portrait.getWidth(), (baseY - portrait.getHeight()) - 2, midlet.speechTailImage.getWidth() >> 1, midlet.speechTailImage.getHeight());
                    g.drawImage(midlet.speechTailImage, portrait.getWidth(), (baseY - portrait.getHeight()) - 2, 20);
                } else {
                    g.setClip(midlet.screenWidth - portrait.getWidth() - (midlet.speechTailImage.getWidth() >> 1), (baseY - portrait.getHeight()) - 2, midlet.speechTailImage.getWidth() >> 1, midlet.speechTailImage.getHeight());
                    g.drawImage(midlet.speechTailImage, midlet.screenWidth - portrait.getWidth() - midlet.speechTailImage.getWidth(), (baseY - portrait.getHeight()) - 2, 20);
                }
                // The caller's clip comes back first and is then cut to the box, so text scrolled
                // past either edge is hidden.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.clipRect(boxX, boxY, width, boxHeight);
                // boxHeight never exceeds height, so the upper bound is never negative.
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                } else if (scrollOffset > height - boxHeight) {
                    scrollOffset = height - boxHeight;
                }
                drawText(g, boxX, boxY - scrollOffset);
                break;
            default:
                break;
        }
        g.setClip(0, 0, midlet.screenWidth, midlet.screenHeight);
        g.drawLine(-1, -1, -1, -1);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawText(Graphics g, int x, int y) {
        // A line with no characters is skipped but still moves y down by the font height, so blank
        // lines keep their space.
        g.setColor(color);
        for (int line = 0; line < lineWidths.length; line++) {
            if (lineEnds[line + 1] - lineEnds[line] > 1) {
                g.drawChars(
                        chars, lineEnds[line] + 1,
                        lineEnds[line + 1] - lineEnds[line] - 1,
                        (type & 0x1f) == 18 ? x :
                        x + ((width - lineWidths[line]) >> 1),
                        y + 0,
                        20);
            }
            y += midlet.font.getHeight();
        }
    }

    /**
     * The sheet is chosen from the full type byte, flag bits included. Types 4, 5, 7 and 8 use
     * largeFontImage with 13-pixel rows, and anything else uses smallFontImage with 12-pixel rows.
     */
    public final void drawBitmapText(Graphics g, int x, int y) {
        int lineHeight;
        Image sheet;
        byte glyphWidths[];
        if (type == 4 || type == 5 || type == 7 || type == 8) {
            lineHeight = 13;
            sheet = midlet.largeFontImage;
            glyphWidths = midlet.largeFontWidths;
        } else {
            lineHeight = 12;
            sheet = midlet.smallFontImage;
            glyphWidths = midlet.smallFontWidths;
        }
        int sheetWidth = sheet.getWidth();
        byte spaceWidth = glyphWidths[glyphWidths.length - 1];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int line = 0; line < lineWidths.length; line++) {
            // Subtraction binds before the shift, so each line starts (width - lineWidth) / 2
            // pixels in, which centers it.
            int penX = width - lineWidths[line] >> 1;
            for (int offset = 0; offset < lineEnds[line + 1] - lineEnds[line] - 1; offset++) {
                int glyph = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~".indexOf(chars[lineEnds[line] + 1 + offset]);
                if (glyph != -1) {
                    // For each glyph the clip is reset to the caller's and narrowed to that
                    // glyph's cell, so only that glyph of the whole sheet shows.
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.clipRect(x + penX, y + line * lineHeight, glyphWidths[glyph], lineHeight);
                    int srcX = 0;
                    int srcY = 0;
                    int rowEnd = 0;
                    for (int index = 0; index <= glyph; index++) {
                        srcX = rowEnd;
                        if ((rowEnd += glyphWidths[index]) > sheetWidth) {
                            srcX = 0;
                            srcY += lineHeight;
                            rowEnd = glyphWidths[index];
                        }
                    }

                    g.drawImage(sheet, x + penX - srcX, y + line * lineHeight - srcY, 20);
                    // The extra pixel matches the one layout counts per glyph, so centering uses
                    // the width actually drawn.
                    penX += glyphWidths[glyph] + 1;
                }
                if (glyph == -1)
                    penX += spaceWidth;
            }
        }
    }

    /**
     * Works only for the mutable image made by initGradient, since Image.getGraphics throws
     * IllegalStateException on an immutable image.
     */
    public final Graphics getGraphics() {
        return image.getGraphics();
    }

}
