import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class PoolMIDlet extends MIDlet {
   public boolean[] keyHeld = new boolean[17];
   public TextItem[] balls = new TextItem[11];
   public short screenWidth;
   public short screenHeight;
   public Display display;
   public Font font;
   public int frame;
   public boolean busy;
   public boolean forceWait;
   public byte state = -1;
   public byte drawnMode = -1;
   public int loadProgress;
   /**
    * Nothing is drawn until this is cleared.
    */
   public boolean paused = true;
   public int lastHitBall = -1;
   public TextItem cueBall;
   public TextItem leftSoftKey;
   public int scrollOffset;
   public byte[] cardLevels;
   public int[] frameTable;
   public int cueX;
   public int cueY;
   public int bottomY;
   public int cursorPos;
   public int arrowX;
   public short[] itemTable;
   public int selectedIndex;
   public int pocketCount;
   public int contentHeight;
   /**
    * Slots 37 to 55 hold the 19 segment figures used in state 28.
    */
   public Figure[] figures = new Figure[56];
   public Vector3D[] positions = new Vector3D[56];
   public Vector3D cameraPosition = new Vector3D();
   public Vector3D cameraRotation = new Vector3D();
   public int activePlayer2;
   public int starMask;
   public int aimedBall;
   public int aimOffset;
   public TextItem dialog;
   public Image background;
   public Image arrowImage2;
   public Image rowIcon;
   public Image cardSheet;
   public Image arrowImage;
   public Image badgeTop;
   public Image gameImage;
   public Image chipImage;
   public Image frameImage;
   public Image highlightImage;
   public Image cursorImage;
   public Image bigImage;
   public Image[] cardFaces = new Image[17];
   public Image boardImage;
   public Image goalImage;
   public Image imageBanner;
   public byte[][] levelData;
   public int flags;
   public int lightX;
   public int currentLevel;
   public int achievements;
   public int defaultFlagsA;
   public int bestLevel;
   public int level;
   public int activePlayer;
   public int cameraStep;
   public int[] stats = new int[26];
   public int[] bestScores = new int[12];
   public byte[] ballStatus = new byte[2];
   /**
    * Two blocks of 73 ints, selected by activePlayer2 * 73.
    */
   public int[] ballData = new int[146];
   public int[][] posX = new int[2][];
   public int[][] ballMass = new int[2][];
   public int[][] angles = new int[2][];
   public int[][] ballPocketed = new int[2][];

   public final void paint(Graphics graphics) {
      if(this.paused) {
         return;
      }

      // Waits by yielding until neither flag is set. forceWait is then held for the whole draw and
      // cleared at the end, so an overlapping paint waits here.
      while(this.busy || this.forceWait) {
         Thread.yield();
      }

      this.forceWait = true;
      this.nextRandom(2);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setFont(this.font);
      switch(this.state) {
         case 0:
         case 1: {
            int splashPhase = this.frame * 67;
            if(this.state == 1) {
               int loadingSteps = 2010;
            }

            // The black splash is painted only in state 0 or when loadProgress reads exactly 0.
            // The reset to -1 below keeps later state-1 frames from clearing the screen again.
            if(this.state != 1 || this.loadProgress == 0) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               // Minus binds tighter than >> in Java, so this is (screenWidth - width) / 2, the
               // centred position. The same pattern is used throughout.
               this.balls[1].paintItem(graphics, this.screenWidth - this.balls[1].getItemWidth() >> 1, this.screenHeight - this.balls[1].getItemHeight() >> 1);
            }

            if(this.state == 1) {
               int lineHeight = this.font.getHeight() + 0;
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
            this.balls[0].paintItem(graphics, this.screenWidth - this.balls[0].getItemWidth() >> 1, this.screenHeight - this.balls[0].getItemHeight() >> 1);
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
            int lineHeight = this.font.getHeight() + 0;
            // cardSheet is six frames wide. For example, a 60-pixel sheet gives (10 + 2) * 5 - 2 =
            // 58 for five frames with 2-pixel gaps.
            int starsWidth = (this.cardSheet.getWidth() / 6 + 2) * 5 - 2;
            int rowHeight = this.rowIcon.getHeight();

            // 5x4 grid of card slots
            for(int slot = 0; slot < 20; ++slot) {
               if((this.starMask & 1 << slot) != 0) {
                  // Slots are on a 23-pixel pitch, five per row: 5 * 23 = 115.
                  int slotX = (this.screenWidth - 115 + 1 >> 1) + 1 + 23 * (slot % 5);
                  // The panel height sum recurs in every y position of this state, so a change in
                  // one must be made in all of them.
                  int slotY = (this.screenHeight - (93 + lineHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2) >> 1) + 2 + 7 + 11 + 40 + 10
                        - 2 + 1 + 23 * (slot / 5);
                  graphics.drawImage(this.chipImage, slotX + 12, slotY + 12 + lineHeight + 4, 20);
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
               if((this.lightX & 1 << this.selectedIndex) != 0) {
                  caption = this.getString(131 + this.selectedIndex);
                  if(this.cardFaces[this.selectedIndex] == null) {
                     // keep only one card face loaded at a time
                     for(int face = 0; face < 17; ++face) {
                        this.cardFaces[face] = null;
                     }

                     // frameTable holds four ints per card, and entries 2 and 3 are passed to
                     // loadImage. Card 5, for example, reads frameTable[22] and [23].
                     this.cardFaces[this.selectedIndex] = this.loadImage(this.frameTable[(this.selectedIndex << 2) + 2], this.frameTable[(this.selectedIndex << 2) + 3]);
                  }

                  graphics.setClip((this.screenWidth - 7 - 40 - 8 - 2 - starsWidth >> 1) + 7,
                        (this.screenHeight - (93 + lineHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2) >> 1) + 7, 40, 40);
                  // (W + 23 - s) >> 1 is exactly 40 more than the (W - 57 - s) >> 1 used by the
                  // clip above, so the face's right edge lines up with the right edge of the
                  // 40-pixel box. A face wider than 40 is cut on the left.
                  graphics.drawImage(this.cardFaces[this.selectedIndex], (this.screenWidth - 7 + 40 - 8 - 2 - starsWidth >> 1) + 7 - this.cardFaces[this.selectedIndex].getWidth(),
                        (this.screenHeight - (93 + lineHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2) >> 1) + 7, 20);
                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

                  for(int row = 0; row < 3; ++row) {
                     int starX = labelX + labelWidth + 2 + 1;
                     int starY = labelY + (rowHeight + 2) * row;

                     // each star stands for two points, an odd value ends in a half star
                     for(int stars = this.cardLevels[this.selectedIndex * 3 + row]; stars > 0; stars -= 2) {
                        graphics.setClip(starX, starY + 1, this.cardSheet.getWidth() / (stars == 1 ? 12 : 6), this.cardSheet.getHeight());
                        // Shifting the sheet by row frames makes row r draw with frame r.
                        graphics.drawImage(this.cardSheet, starX - this.cardSheet.getWidth() * row / 6, starY + 1, 20);
                        starX += this.cardSheet.getWidth() / 6 + 2;
                     }

                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  }
               } else {
                  caption = this.getString(68);
                  graphics.setColor(0);

                  for(int row = 0; row < 3; ++row) {
                     graphics.drawString("?",
                           labelX + labelWidth + 2 + 1 + (this.cardSheet.getWidth() / 6 + 2) * 2 + this.cardSheet.getWidth() / 12,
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
               this.drawScene(graphics, this.rainbowColor(this.cameraStep), 0, 0, this.screenWidth, this.screenHeight, null);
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
               this.balls[0].paintItem(graphics, this.screenWidth >> 3, (this.screenHeight * 3 >> 2) - ((this.frame - revealStart) * 3 >> 3));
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
                     this.positions[37 + segment].set((int)((2.25F + fixedSin(this.frame << 6) * 0.0005F) * -1000.0F),
                           (int)((offset * 3.0F + fixedCos(this.frame << 6) * 0.0005F) * -1000.0F), -500);
                  } else if(segment == 11) {
                     this.positions[37 + segment].set(-750, (int)(offset * -1000.0F), 150);
                  } else if(segment != 13 && segment != 12) {
                     this.positions[37 + segment].set(-750, (int)(offset * -1000.0F), 220);
                  } else {
                     this.positions[37 + segment].set(-750, (int)(offset * -1000.0F), 130);
                  }

                  if(segment <= 10) {
                     this.setRotation2(37 + segment, 256.0F, 0.0F, 0.0F, 0.0F);
                     this.rotate(37 + segment, 256.0F, 0.0F, 0.0F, 45.0F);
                     this.rotate(37 + segment, 0.0F, 0.0F, 256.0F, 180.0F - (this.frame << 2));
                  } else if(segment == 11 || segment == 17) {
                     this.setRotation2(37 + segment, 256.0F, 0.0F, 0.0F, 0.0F);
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
            this.drawScene(graphics, -1, 0, 0, this.screenWidth, this.screenHeight, null);
            // The board image appears only while aimedBall equals aimOffset and the segment's bit
            // in currentLevel is clear.
            if((this.currentLevel & 1 << (this.aimedBall >> 8)) == 0 && this.aimedBall == this.aimOffset) {
               graphics.drawImage(this.boardImage, this.screenWidth - this.boardImage.getWidth() >> 1, this.screenHeight - this.boardImage.getHeight() >> 1, 20);
            }

            if(this.balls[1].type != -1) {
               this.drawNinePatch(graphics, 7, (this.screenWidth >> 3) - 4, this.screenHeight - 32 - 4 - this.balls[1].getItemHeight() - 4, this.balls[1].getItemWidth() + 8, this.balls[1].getItemHeight() + 8);
               this.balls[1].paintItem(graphics, this.screenWidth >> 3, this.screenHeight - 32 - 4 - this.balls[1].getItemHeight());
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
               // when the shown segment equals activePlayer.
               if(this.balls[0].type == -1) {
                  this.balls[0].setText(new StringBuffer().append(this.getString(339 + (this.aimedBall >> 8)))
                        .append(this.activePlayer == this.aimedBall >> 8 ? new StringBuffer().append(" ").append(this.getString(78)).toString() : "")
                        .toString(), 0, 0, this.screenWidth * 3 >> 2);
               }

               if(this.balls[0].type == 0) {
                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  graphics.setColor(0);
                  graphics.drawRect((this.screenWidth >> 3) - 2, 2, (this.screenWidth * 3 >> 2) + 3, this.balls[0].getItemHeight() + 3);
                  graphics.setColor((this.currentLevel & 1 << (this.aimedBall >> 8)) != 0 ? 16777215 : 8947848);
                  graphics.fillRect((this.screenWidth >> 3) - 1, 3, (this.screenWidth * 3 >> 2) + 2, this.balls[0].getItemHeight() + 2);
                  this.balls[0].paintItem(graphics, this.screenWidth >> 3, 4);
               }
            }
            break;
         }
         case 29: {
            graphics.drawImage(this.background, 0, 0, 20);
            int lineHeight = this.font.getHeight() + 0;
            int rowHeight = this.rowIcon.getHeight() > lineHeight ? this.rowIcon.getHeight() : lineHeight;
            int textHeight = this.balls[0].getItemHeight() + lineHeight + 10 + (rowHeight + 2) * 3;
            int panelHeight = textHeight + 2 + 7 + 11 + 40 + 10 + 10 - 2;
            int overflow = panelHeight > this.screenHeight ? panelHeight - this.screenHeight : 0;
            if(overflow != 0) {
               int visibleHeight = textHeight - overflow;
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
               int clipHeight = this.balls[0].getItemHeight() - overflow;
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
               this.balls[0].paintItem(graphics, 18, textY - this.cursorPos);
               break;
            }

            this.balls[0].paintItem(graphics, 18, textY);
            break;
         }
         case 31: {
            // The angle is in sixteenths of a degree, matching the angle / 16 in the rotation.
            // Frame 0 gives 2880, which is 180 degrees, and each frame turns 2 degrees.
            int angle = 2880 - (this.frame << 5);
            this.cameraRotation.set((int)((90.0F - angle / 16.0F) * 4096.0F / 360.0F), 284, 0);
            this.cameraPosition.set((int)(1.5F * fixedCos(angle) / 1024.0F * -1000.0F), (int)(-1.5F * fixedSin(angle) / 1024.0F * -1000.0F), -1000);
            this.drawScene(graphics, this.rainbowColor(this.cameraStep), 0, 0, this.screenWidth, this.screenHeight, null);
            if(this.balls[0].scrollOffset != -1) {
               this.balls[0].paintItem(graphics, 0, this.screenHeight - 1);
            }
            break;
         }
         default: {
            graphics.drawImage(this.background, 0, 0, 20);
            if(this.itemTable == null) {
               this.balls[0].paintItem(graphics, 0, this.bottomY - 1);
               break;
            }

            int itemAreaWidth = this.drawnMode == 2 ? this.screenWidth - 14 - 10 : 100;
            int itemY = this.cueY + (95 - this.contentHeight >> 1);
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
                        selectedCenter += this.balls[item].getItemHeight() >> 1;
                        item = this.itemTable.length;
                     } else {
                        selectedCenter += this.balls[item].getItemHeight() + 1;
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
                  // With no selection, pocketCount scrolls the list directly.
                  itemY = 18 - this.pocketCount;
               }
            } else {
               itemY = (this.screenHeight - 10 - 10 - this.contentHeight >> 1) + 10;
            }

            if(this.drawnMode == 2) {
               this.drawNinePatch(graphics, 6, this.cueX, itemY - 8, this.screenWidth - 14 - 10, this.contentHeight + 16);
            } else if(this.drawnMode == 5) {
               int panelWidth = 92 + (this.bigImage.getWidth() >> 2) + 24;
               this.drawNinePatch(graphics, 9, this.screenWidth - panelWidth >> 1, itemY - 2, panelWidth, this.contentHeight + 4);
            } else if(this.state == 8) {
               int angle = this.frame << 4;
               this.cameraRotation.set((int)((90.0F - angle / 16.0F) * 4096.0F / 360.0F), 284, 0);
               this.cameraPosition.set((int)(2.4F * fixedCos(angle) / 1024.0F * -1000.0F), (int)(-2.4F * fixedSin(angle) / 1024.0F * -1000.0F),
                     -1000);
               this.drawScene(graphics, -2, 0, 0, this.screenWidth, this.screenHeight, null);
               itemY = this.screenHeight - this.contentHeight >> 1;
               this.arrowX = -1;
            }

            int firstItemY = itemY;

            // itemTable holds three shorts per item. The third is written with 4 or 5 when rows
            // are exchanged.
            for(int item = 0; item < this.itemTable.length / 3; ++item) {
               int itemX = this.cueX + 4 + (itemAreaWidth - 8 - this.balls[item].getItemWidth() >> 1);
               int rowY = itemY;
               int shownItem = item;
               int highlighted = item == this.selectedIndex ? 1 : 0;
               int sparkleX = -1;
               int sparkleY = -1;
               if(this.state == 25 || this.state == 26 || this.state == 27) {
                  if(this.stats[2] != -1) {
                     int movingUp = this.stats[2] == 1 && this.stats[1] == 0 ? 1 : 0;
                     int movingDown = this.stats[2] == 0 && this.stats[1] == 1 ? 1 : 0;
                     // stats[7] is set only while it is still -1, so this fires at most once until
                     // it is reset.
                     if((this.stats[2] == 0 && this.findEmptySlot() + 1 - this.stats[1] > 9 || this.findEmptySlot() + 1 - this.stats[1] >= 17) && this.stats[7] == -1) {
                        this.stats[7] = 1;
                     }

                     if(this.stats[2] != -1 && this.stats[6] == -1 && this.state == 27) {
                        // Draws again while the value lies between two below and one above
                        // findEmptySlot(), so stats[6] is set once, away from the current rank.
                        do {
                           this.stats[6] = this.nextRandom(9) + 8;
                        } while(this.stats[6] > this.findEmptySlot() - 3 && this.stats[6] < this.findEmptySlot() + 2);
                     }

                     if(movingUp == 0 && movingDown == 0) {
                        this.stats[2] = -1;
                        this.limitSpin();
                     } else {
                        int rank = this.findEmptySlot();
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
                                    graphics.setClip(this.cueX + 100 * this.frame / 15, this.cueY, 100, 95);
                                    if(this.frame < 15) {
                                       sparkleX = this.cueX + 50 + (this.balls[shownItem].lineWidths[0] + 100 >> 1) * (this.frame - 7) / 15
                                             - this.gameImage.getWidth() / 12;
                                       sparkleY = rowY + (this.balls[item].getItemHeight() - this.gameImage.getHeight() >> 1);
                                    }
                                    break;
                                 }

                                 graphics.setClip(this.cueX, this.cueY, 100 * (this.frame - 45) / 15, 95);
                                 break;
                              }

                              if(arriving != 0) {
                                 if(this.frame >= 30) {
                                    ++shownItem;
                                 }

                                 if(this.frame > 15 && this.frame < 30) {
                                    graphics.setClip(this.cueX + 100 * (this.frame - 15) / 15, this.cueY, 100, 95);
                                    sparkleX = this.cueX + 50 + (this.balls[shownItem].lineWidths[0] + 100 >> 1) * (this.frame - 22) / 15
                                          - this.gameImage.getWidth() / 12;
                                    sparkleY = rowY + (this.balls[item].getItemHeight() - this.gameImage.getHeight() >> 1);
                                    break;
                                 }

                                 if(this.frame >= 30 && this.frame < 45) {
                                    graphics.setClip(this.cueX, this.cueY, 100 * (this.frame - 30) / 15, 95);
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
                                    itemX += (this.screenWidth - this.cueX) * this.frame / 15;
                                 } else {
                                    itemX += (this.screenWidth - this.cueX) * (60 - this.frame) / 15;
                                 }

                                 if(this.frame >= 30) {
                                    --shownItem;
                                 }
                                 break;
                              }

                              if(arriving != 0) {
                                 if(this.frame > 15 && this.frame < 30) {
                                    itemX += (this.screenWidth - this.cueX) * (this.frame - 15) / 15;
                                 } else if(this.frame >= 30 && this.frame < 45) {
                                    itemX += (this.screenWidth - this.cueX) * (45 - this.frame) / 15;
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
                                    itemX += (this.screenWidth - this.cueX) * this.frame / 15;
                                 } else {
                                    itemX += (this.screenWidth - this.cueX) * (60 - this.frame) / 15;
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
                                    itemX += (this.screenWidth - this.cueX) * (this.frame - 15) / 15;
                                 } else if(this.frame >= 30 && this.frame < 45) {
                                    itemX += (this.screenWidth - this.cueX) * (45 - this.frame) / 15;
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
                           TextItem swapped = this.balls[item];
                           this.balls[item] = this.balls[shownItem];
                           this.balls[shownItem] = swapped;
                           int savedStat = this.stats[8 + rank];
                           this.stats[8 + rank] = this.stats[8 + rank + (this.stats[1] == 1 ? -1 : 1)];
                           this.stats[8 + rank + (this.stats[1] == 1 ? -1 : 1)] = savedStat;
                           if(this.stats[1] == 1) {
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

                           this.stats[2] = -1;
                           this.limitSpin();
                           shownItem = item;
                           int newRank = this.findEmptySlot();
                           // ballData holds blocks of 73 ints per player and bestScores blocks of
                           // 6. Entry 3 of the block keeps the highest findEmptySlot() result
                           // seen.
                           if(newRank > this.bestScores[this.ballData[this.activePlayer2 * 73 + 0] * 6 + 3]) {
                              this.bestScores[this.ballData[this.activePlayer2 * 73 + 0] * 6 + 3] = newRank;
                           }
                        }
                     }

                     highlighted = 0;
                  } else if(this.stats[7] != -1 || this.stats[6] != -1) {
                     highlighted = 0;
                  }
               }

               // Rows that lie wholly above or below the screen are not painted.
               if(rowY < this.screenHeight && rowY + this.balls[shownItem].getItemHeight() >= 0) {
                  this.balls[shownItem].paintItem(graphics, itemX, rowY);
               }

               graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               if(sparkleX != -1 && sparkleY != -1) {
                  graphics.setClip(sparkleX, sparkleY, this.gameImage.getWidth() / 6, this.gameImage.getHeight());
                  graphics.drawImage(this.gameImage, sparkleX - this.frame % 6 * (this.gameImage.getWidth() / 6), sparkleY, 20);
                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               }

               if(highlighted != 0) {
                  int arrowY = itemY + (this.balls[item].getItemHeight() >> 1);
                  int animated = this.state != 25 && this.state != 26 && this.state != 27 ? 0 : 1;
                  int arrowLeft = this.cueX - this.arrowImage2.getWidth() * 2 / 3;
                  if(this.drawnMode == 2 || this.drawnMode == 5) {
                     arrowLeft = this.cueX - this.arrowImage2.getWidth();
                  }

                  // arrowImage2 holds two frames stacked vertically. The clip shows half its
                  // height, and in states 25 to 27 the image is lifted by that half so the lower
                  // frame shows.
                  graphics.setClip(arrowLeft, arrowY - (this.arrowImage2.getHeight() >> 3), this.arrowImage2.getWidth(), this.arrowImage2.getHeight() >> 1);
                  graphics.drawImage(this.arrowImage2, arrowLeft,
                        arrowY - (this.arrowImage2.getHeight() >> 3) - (animated != 0 ? this.arrowImage2.getHeight() >> 1 : 0), 20);
                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               }

               // The 1-pixel gap here must match the +1 in the centring sum above, or the
               // selection drifts off centre.
               itemY += this.balls[shownItem].getItemHeight() + 1;
            }

            if(this.drawnMode == 4) {
               int stripLeft = this.screenWidth - this.balls[0].getItemWidth() >> 1;
               int stripRight = stripLeft + 113 - this.cursorImage.getWidth();
               int stripY = firstItemY - (this.highlightImage.getHeight() >> 1);

               // Draws one strip more than there are items, each ending in the cursor image at 113
               // pixels from the strip's left.
               for(int row = 0; row < this.itemTable.length / 3 + 1; ++row) {
                  // tile the highlight image up to the cursor image
                  for(int tileX = stripLeft; tileX < stripRight; tileX += this.highlightImage.getWidth()) {
                     int width = this.highlightImage.getWidth();
                     if(width > stripRight - tileX) {
                        width = stripRight - tileX;
                     }

                     graphics.setClip(tileX, stripY, width, this.highlightImage.getHeight());
                     graphics.drawImage(this.highlightImage, tileX, stripY, 20);
                  }

                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  graphics.drawImage(this.cursorImage, stripRight, stripY, 20);
                  stripY += this.balls[row].getItemHeight() + 1;
               }
               break;
            }

            if(this.drawnMode == 0 && this.arrowX != -1) {
               int goalY = this.screenHeight - this.goalImage.getHeight();
               // If the goal image would start above bottomY, it is lowered so that half of it
               // hangs off screen.
               if(goalY < this.bottomY) {
                  goalY = this.screenHeight - (this.goalImage.getHeight() >> 1);
               }

               graphics.drawImage(this.goalImage, this.arrowX, goalY, 20);
               break;
            }

            if(this.state == 27 && this.dialog != null) {
               this.dialog.paintItem(graphics, 0, this.screenHeight - 1);
            }
            break;
         }
      }

      // The vibration starts on the paint that finds lastHitBall at 0 and is stopped on the fifth,
      // when the count passes 4. Flags bit 2 blocks this whole path.
      if((this.flags & 2) == 0 && this.lastHitBall != -1) {
         if(this.lastHitBall++ == 0) {
            this.display.vibrate(400);
         } else if(this.lastHitBall > 4) {
            this.display.vibrate(0);
            this.lastHitBall = -1;
         }
      }

      int softKeyBarHeight = 8 + this.font.getHeight() + 0;
      int softKeyY = this.screenHeight - 1 - softKeyBarHeight;
      // soft keys slide in and out with scrollOffset
      if(this.scrollOffset < 0) {
         // With scrollOffset at -7 or below, the bar is pushed down by its full height less 4.
         // Between 31 and 45 it slides out the same distance, so 45 moves it fully.
         softKeyY += (softKeyBarHeight - 4) * -this.scrollOffset / 7;
      } else if(this.scrollOffset > 30) {
         softKeyY += (softKeyBarHeight - 4) * (this.scrollOffset - 30) / 15;
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      if(this.cueBall != null) {
         this.cueBall.paintItem(graphics, this.screenWidth - this.cueBall.getItemWidth() - 5, softKeyY + 4);
      }

      if(this.leftSoftKey != null) {
         this.leftSoftKey.paintItem(graphics, 5, softKeyY + 4);
      }

      // imageBanner holds two halves: the left half is drawn in the lower-left corner and the
      // right half in the lower-right corner.
      if(this.state == 11 && this.ballData[this.activePlayer2 * 73 + 4] == 6 && this.leftSoftKey != null) {
         int bannerY = softKeyY - 1 - this.imageBanner.getHeight();
         graphics.setClip(1, bannerY, this.imageBanner.getWidth() >> 1, this.imageBanner.getHeight());
         graphics.drawImage(this.imageBanner, 1, bannerY, 20);
         graphics.setClip(this.screenWidth - 1 - (this.imageBanner.getWidth() >> 1), bannerY, this.imageBanner.getWidth() >> 1, this.imageBanner.getHeight());
         graphics.drawImage(this.imageBanner, this.screenWidth - 1 - this.imageBanner.getWidth(), bannerY, 20);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      }

      this.forceWait = false;
   }
}
