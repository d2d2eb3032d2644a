import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class PoolMIDlet extends MIDlet
{
	public int arrowX;
	public int bottomY;
	public Image background;
	public boolean busy;
	public int cameraStep;
	public int currentY;
	public Image cardSheet;
	public byte[] cardLevels;
	public int cueX;
	public int cueY;
	public boolean forceWait;
	public Image frameImage;
	public int[] frameTable;
	public Image goalImage;
	public Image gaugeImage;
	public Image[] digitImages;
	public Image highlightImage;
	public Image lineImage;
	public int level;
	public int lightX;
	public TextItem[] balls = new TextItem[12 - 1];
	public Image[] ballImages;
	public short[] itemTable;
	public int loadProgress;
	public GameView canvas;
	public Font menuFont;
	public boolean paused = true;
	public int[][] posX = new int[2][];
	public int[][] ballMass = new int[2][];
	public int[][] angles = new int[2][];
	public int pocketCount;
	public Image rowIcon;
	public byte state = -1;
	public int[] stats = new int[26];
	public int selectedIndex;
	public byte drawnState = -1;
	public short screenHeight;
	public short screenWidth;

	public final void drawScreen(int state)
	{
		// The background is cached, so the same state is never repainted. layoutItems relies on
		// this when it calls here on every layout.
		if (state == drawnState) return;
		if (background == null) background = Image.createImage(screenWidth, screenHeight);
		Graphics g = background.getGraphics();
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(menuFont);
		Image texture = loadImage(50461, 697);
		// The texture fills the whole screen first, and every state draws over it.
		for (int x = 0; x < screenWidth; x += texture.getWidth()) for (int y = 0; y < screenHeight; y += texture.getHeight()) g.drawImage(texture, x, y, Graphics.TOP | Graphics.LEFT);
		// State 2 pins the 100 pixel panel to a 14 pixel margin; other states centre it. For
		// example, a width of 176 gives 38.
		cueX = state == 2 ? 14 : (screenWidth - 100 >> 1);
		switch(drawnState = (byte) state) {
		case -1:
		{
			// plain colour over the top two thirds, darkening towards the bottom edge
			int nextLevel = rainbowColor(cameraStep);
			g.setColor(nextLevel);
			g.fillRect(0, 0, screenWidth, 2 * screenHeight / 3);
			for (int l = 2 * screenHeight / 3; l < screenHeight; l += 4)
			{
				// s runs from 256 at two thirds of the height down to about 128 at the bottom.
				// Each channel is scaled by s / 256, so the last band is about half as bright as
				// the top colour.
				int s = 0x100 - (((l - 2 * screenHeight / 3) << 7) / (screenHeight - 2 * screenHeight / 3));
				g.setColor((((nextLevel >> 0x10) * s) >> 8) << 0x10 | ((((nextLevel >> 8) & 0xFF) * s) >> 8) << 8 | ((((nextLevel >> 0) & 0xFF) * s) >> 8));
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
			cueY = ((screenHeight - 113 - titleImage.getHeight()) >> 1) - 3 + titleImage.getHeight();
			int topScrewsY = cueY - 5 - titleImage.getHeight() + 8;
			// number of 26 pixel wide tiles across the top strip
			int cyanoWidth = (screenWidth - 26 - 26 + 26 - 1) / 26;
			int cyanoY = topScrewsY - cyanoImage.getHeight() - 2;
			// The strip never starts below the top edge.
			if (cyanoY > 0) cyanoY = 0;
			g.setClip(((screenWidth - cyanoWidth * 26) >> 1) - 26, cyanoY, 26, cyanoImage.getHeight());
			g.drawImage(cyanoImage, ((screenWidth - cyanoWidth * 26) >> 1) - 26, cyanoY, Graphics.TOP | Graphics.LEFT);
			g.setClip(((screenWidth - cyanoWidth * 26) >> 1) + cyanoWidth * 26, cyanoY, 26, cyanoImage.getHeight());
			g.drawImage(cyanoImage, ((screenWidth - cyanoWidth * 26) >> 1) + cyanoWidth * 26 - 52, cyanoY, Graphics.TOP | Graphics.LEFT);
			for (int x = 0; x < cyanoWidth; ++x)
			{
				g.setClip(((screenWidth - cyanoWidth * 26) >> 1) + x * 26, cyanoY, 26, cyanoImage.getHeight());
				g.drawImage(cyanoImage, ((screenWidth - cyanoWidth * 26) >> 1) + x * 26 - 26, cyanoY, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, screenWidth, screenHeight);

			bottomY = cueY + 111;
			// bottomY stays between screenHeight minus the screw height and screenHeight.
			if (bottomY < screenHeight - bottomScrewsImage.getHeight()) bottomY = screenHeight - bottomScrewsImage.getHeight();
			if (bottomY > screenHeight) bottomY = screenHeight;
			for (int x = 0; x < screenWidth; x += bottomScrewsImage.getWidth()) g.drawImage(bottomScrewsImage, x, bottomY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(corkImage, ((screenWidth - corkImage.getWidth()) >> 1) - 50, bottomY + 17, Graphics.TOP | Graphics.LEFT);
			g.drawImage(corkImage, ((screenWidth - corkImage.getWidth()) >> 1) + 50, bottomY + 17, Graphics.TOP | Graphics.LEFT);
			drawNinePatch(g, 0, cueX, cueY, 100, 95);
			g.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, topScrewsY, Graphics.TOP | Graphics.LEFT);
			if (nextRandom(2) == 0)
			{
				// The border image is a row of 11 pixel frames. The left side shows frame 1 to 8
				// and the right side frame 0 to 7, each drawn on half the draws.
				g.setClip(cueX - 27, bottomY - borderImage.getHeight(), 11, borderImage.getHeight());
				g.drawImage(borderImage, cueX - 11 * (nextRandom(8) + 1) - 16, bottomY - borderImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			if (nextRandom(2) == 0)
			{
				g.setClip(cueX + 100 + 16, bottomY - borderImage.getHeight(), 11, borderImage.getHeight());
				g.drawImage(borderImage, cueX + 100 + 16 - 11 * (nextRandom(8)), bottomY - borderImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			// -1 marks that no arrow is drawn, which happens on about half the draws.
			arrowX = nextRandom(2) == 0 ? nextRandom(screenWidth - 32 - goalImage.getWidth()) + 16 : -1;
			break;
		}
		case 1:
		{
			Image noofsImage = loadImage(43210, 151);
			int imgHeight = menuFont.getHeight() + 0;
			int squareSize = rowIcon.getHeight();
			// Five pips, each a sixth of the sheet plus a 2 pixel gap, with no gap after the last.
			// For example, a 60 pixel sheet gives (10 + 2) * 5 - 2 = 58.
			int colWidth = (cardSheet.getWidth() / 6 + 2) * 5 - 2;
			drawNinePatch(g, 6, 14, ((screenHeight - (93 + imgHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2)) >> 1) + 2 + 7 + 11 + 40 + 10 - 2, screenWidth - 14 - 10, 93 + imgHeight + 4);
			int offX = screenWidth - 7 - 40 - 8 - 2 - colWidth >> 1;
			g.drawImage(noofsImage, offX + (40 - noofsImage.getWidth() >> 1), ((screenHeight - (93 + imgHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2)) >> 1) - noofsImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			drawNinePatch(g, 3, offX + 7, ((screenHeight - (93 + imgHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2)) >> 1) + 7, 40, 40);
			offX += 57;
			for (int sn = 0; sn < 20; ++sn)
			{
				// squares not yet unlocked (bit clear in lightX, first 17 only) are greyed out
				boolean draw = sn < 17 && ((lightX & (1 << sn)) == 0);
				int sX = ((screenWidth - 115 + 1) >> 1) + 1 + 23 * (sn % 5);
				int sY = ((screenHeight - (93 + imgHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2)) >> 1) + 2 + 7 + 11 + 40 + 10 - 2 + 1 + 23 * (sn / 5) + imgHeight + 4;
				if (!draw)
				{
					g.setColor(0xDD9955);
					g.drawRect(sX - 1, sY - 1, 21, 21);
				}
				g.setColor(draw ? 0x999999 : 0xEEEEEE);
				g.fillRect(sX, sY, 20, 20);
				// frameTable keeps four ints per square. The pair at 0 and 1 loads the 20 pixel
				// image used here, and the pair at 2 and 3 loads the 40 pixel one shown in state
				// 3.
				g.drawImage(loadImage(frameTable[sn << 2], frameTable[(sn << 2) + 1]), sX, sY, Graphics.TOP | Graphics.LEFT);
				if (draw)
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
			for(int y = 0; y < 3; ++y)
			{
				int sY = ((screenHeight - (93 + imgHeight + 4 + 2 + 7 + 11 + 40 + 10 + 10 - 2)) >> 1) + 7 + (40 - (squareSize + 2) * 3 + 2 >> 1) + (squareSize + 2) * y + (squareSize - rowIcon.getHeight() >> 1);
				g.drawImage(rowIcon, offX + ws + 2, sY, Graphics.TOP | Graphics.LEFT);
				g.drawImage(rowIcon, offX + ws + 2 + colWidth - 7, sY, Graphics.TOP | Graphics.LEFT);
				for (int x = 0; x < colWidth; x += 7)
				{
					int tileWidth = 7;
					if (tileWidth > colWidth - x) tileWidth = colWidth - x;
					// The middle of the bar repeats rowIcon columns from 1 onward in 7 pixel
					// tiles. The last tile is shortened so the bar ends at colWidth, between the
					// two end caps drawn above.
					g.setClip(offX + ws + 2 + x + 1, sY, tileWidth, rowIcon.getHeight());
					g.drawImage(rowIcon, offX + ws + 2 + x, sY, Graphics.TOP | Graphics.LEFT);
				}
				for (int x = 0; x < 5; ++x)
				{
					int sX = offX + ws + 2 + 1 + (cardSheet.getWidth() / 6 + 2) * x;
					g.setClip(sX, sY + 1, cardSheet.getWidth() / 6, cardSheet.getHeight());
					// The card sheet is six equal columns. Column 3 + row is the empty pip for
					// that row and column row is the filled one.
					g.drawImage(cardSheet, sX - cardSheet.getWidth() * (3 + y) / 6, sY + 1, Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
			}
			break;
		}
		case 3:
		{
			Image noofsImage = loadImage(43210, 151);
			int imgHeight = menuFont.getHeight() + 0;
			// The stats entries are one-based ids, so 1 is subtracted. stats[1] == 1 selects the
			// slot before the free one, and anything else selects the slot after.
			int shipy = stats[8 + findEmptySlot() + (stats[1] == 1 ? -1 : 1)] - 1;
			balls[0].layoutText("\"" + getString(148 + shipy) + "\"", 0, 0, screenWidth - 14 - 10 - 4);
			int rowHeight = rowIcon.getHeight() > imgHeight ? rowIcon.getHeight() : imgHeight;
			int panelHeight = balls[0].getItemHeight() + imgHeight + 10 + (rowHeight + 2) * 3;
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
			Image squareImg = loadImage(frameTable[(shipy << 2) + 2], frameTable[(shipy << 2) + 3]);
			g.setClip(screenWidth - 40 >> 1, boxTop + 7, 40, 40);
			g.drawImage(squareImg, (screenWidth + 40 >> 1) - squareImg.getWidth(), boxTop + 7, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
			drawNinePatch(g, 6, 14, boxBottom, screenWidth - 14 - 10, panelHeight);
			String shipString = getString(131 + shipy);
			g.setColor(0x000000);
			g.drawString(shipString, screenWidth - menuFont.stringWidth(shipString) >> 1, boxBottom + 4, Graphics.TOP | Graphics.LEFT);
			int colWidth = (cardSheet.getWidth() / 6 + 2) * 5 - 2;
			int colWidth2 = 0;
			for(int ofs = 0; ofs < 3; ++ofs)
			{
				int w = menuFont.stringWidth(getString(65 + ofs));
				if (w > colWidth2) colWidth2 = w;
			}
			colWidth2 += 2;
			int sX = screenWidth - 1 - 8 - 2 - colWidth2 - colWidth >> 1;
			for(int y2 = 0; y2 < 3; ++y2)
			{
				int sY = boxBottom + imgHeight + 6 + (rowHeight + 2) * y2;
				g.drawString(getString(65 + y2), sX, sY + (rowHeight - imgHeight >> 1), Graphics.TOP | Graphics.LEFT);
				int iconY = sY + (rowHeight - rowIcon.getHeight() >> 1);
				g.drawImage(rowIcon, sX + colWidth2 + 2, iconY, Graphics.TOP | Graphics.LEFT);
				g.drawImage(rowIcon, sX + colWidth2 + 2 + colWidth - 7, iconY, Graphics.TOP | Graphics.LEFT);
				for (int x = 0; x < colWidth; x += 7)
				{
					int tileWidth = 7;
					if (tileWidth > colWidth - x) tileWidth = colWidth - x;
					g.setClip(sX + colWidth2 + 2 + x + 1, iconY, tileWidth, rowIcon.getHeight());
					g.drawImage(rowIcon, sX + colWidth2 + x, iconY, Graphics.TOP | Graphics.LEFT);
				}
				// each level point fills half a pip, so two points make a whole one
				for (int x = 0, lev = cardLevels[shipy * 3 + y2]; x < 5; ++x, lev -= 2)
				{
					int sX2 = sX + colWidth2 + 1 + 2 + (cardSheet.getWidth() / 6 + 2) * x;
					g.setClip(sX2, iconY + 1, cardSheet.getWidth() / 6, cardSheet.getHeight());
					g.drawImage(cardSheet, sX2 - cardSheet.getWidth() * (3 + y2) / 6, iconY + 1, Graphics.TOP | Graphics.LEFT);
					if (lev > 0)
					{
						// A single leftover point clips the filled pip to half a column. For
						// example, level 3 draws full, half, empty, empty, empty.
						g.setClip(sX2, iconY + 1, cardSheet.getWidth() / (lev == 1 ? 12 : 6), cardSheet.getHeight());
						g.drawImage(cardSheet, sX2 - cardSheet.getWidth() * y2 / 6, iconY + 1, Graphics.TOP | Graphics.LEFT);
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
			highlightImage = loadImage(47139, 113);
			int panelWidth = 123;
			// The panel is four centre rows plus the height of the highlight image. The image is
			// loaded only to measure it and is released at once.
			int panelHeight = centre.getHeight() * 4 + highlightImage.getHeight();
			highlightImage = null;
			int x = screenWidth - panelWidth >> 1;
			int y2 = screenHeight - panelHeight >> 1;
			g.setClip(x, y2, panelWidth, panelHeight + bottom.getHeight());
			// Five rows are drawn, but the clip cuts the fifth and the bottom edge covers it, so
			// the panel ends exactly at panelHeight.
			for (int row = 0; row < 5; ++row)
			{
				for (int col = 0; col < panelWidth; col += centre.getWidth()) g.drawImage(centre, x + col, y2 + row * centre.getHeight(), Graphics.TOP | Graphics.LEFT);
				g.drawImage(left, x, y2 + row * centre.getHeight(), Graphics.TOP | Graphics.LEFT);
				g.drawImage(right, x + panelWidth - right.getWidth(), y2 + row * centre.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			for (int col = 0; col < panelWidth; col += bottom.getWidth()) g.drawImage(bottom, x + col, y2 + panelHeight, Graphics.TOP | Graphics.LEFT);
			break;
		}
		default:
			break;
		}
	}

	public final void layoutItems(int state)
	{
		currentY = 1;
		selectedIndex = -1;
		pocketCount = 0;
		// itemTable holds three shorts per item: text id at 0 and item type at 2
		for (int id = 0; id < itemTable.length / 3; ++id) {
		// Type 16 items get a gradient, and a text id of -1 means the item has no text.
		if(itemTable[id * 3 + 2] == 16) {
			balls[id].createGradient(id);
		} else if(itemTable[id * 3] != -1) {
			switch (itemTable[id * 3 + 2])
			{
			case 0:
			case 1:
				balls[id].layoutText(getString(itemTable[id * 3]), itemTable[id * 3 + 2], 0,
					screenWidth - 14 - 10 - 8);
				break;
			case 2:
			case 3:
				// Types 2 and 3 reserve 20 pixels beside the text, and type 17 reserves the gauge
				// width plus 6.
				balls[id].layoutText(getString(itemTable[id * 3]), itemTable[id * 3 + 2], 0, screenWidth - 14 - 10 - 8 - 20);
				break;
			case 4:
			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				balls[id].layoutText(getString(itemTable[id * 3]), itemTable[id * 3 + 2], 0, 92);
				break;
			case 17:
				balls[id].layoutText(getString(itemTable[id * 3]), itemTable[id * 3 + 2], 0, screenWidth - 14 - 10 - 8 - gaugeImage.getWidth() - 6);
				break;
			default:
				break;
			}
		}
		// The type is stored for every item, including those without text.
		balls[id].type = (byte) itemTable[id * 3 + 2];
		// the first selectable item gets the initial selection
		if (selectedIndex == -1 && (
			itemTable[id * 3 + 2] == 5 || itemTable[id * 3 + 2] == 16 ||
			itemTable[id * 3 + 2] == 6 || itemTable[id * 3 + 2] == 2 ||
			itemTable[id * 3 + 2] == 17 || itemTable[id * 3 + 2] == 3 ||
			itemTable[id * 3 + 2] == 1 || itemTable[id * 3 + 2] == 8 ||
			itemTable[id * 3 + 2] == 11)) selectedIndex = id;
		// Each item adds its height plus a 1 pixel gap.
		currentY += balls[id].getItemHeight() + 1;
		}
		drawScreen(state);
	}

	public final void requestMode(int action)
	{
		// A paused midlet resumes only once its canvas is shown; until then the request is
		// dropped.
		if (paused) {
			if (!((Displayable) canvas).isShown()) return;
			paused = false;
		}
		// state reads 1 only while the request is pending, and the previous state is restored
		// afterwards.
		byte oldState = state;
		busy = false;
		state = 1;
		loadProgress = action;
		canvas.renderFrame();
		// wait until the canvas has taken up the request
		while (((loadProgress == action) || forceWait) && !paused) Thread.yield();
		state = oldState;
		busy = true;
	}
}
