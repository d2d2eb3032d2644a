/*
 * Checks what start-up leaves behind and the data tables the game's code depends on. After the
 * splash reaches state 3, every listed image and both soft keys must be present. The cushion
 * normals, pocket positions, menu rows and placeholder strings must stay within the bounds checked
 * below. The last check reads PoolMIDlet.java from disk to find each replacePlaceholder call on a
 * getString id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Start, and the resources it loads. */
public class StartTest {
    @Test
    public void splashLoadsAndReachesTheMainMenu() throws Exception {
        PoolMIDlet m = Emulator.start();
        Emulator.waitFor(() -> m.state == 3);
        // initGame ran to the end: r0 is in, rditch released, the images and tables loaded.
        assertNotNull(m.dataChunks[1]);
        assertEquals(null, m.dataChunks[0]);
        for (javax.microedition.lcdui.Image image : new javax.microedition.lcdui.Image[] {m.blockedPlacementImage, m.ballNumberImage,
                m.avatarImage, m.shotModesImage, m.scoreBarImage, m.thinkingBottomImage, m.thinkingTopImage, m.groupIconsImage, m.selectedMarkImage,
                m.freeShotImage, m.aimTargetImage, m.coinImage, m.ratingBarImage, m.ratingStarsImage, m.cueBallImage, m.gameCountImage,
                m.arrowImage, m.selectionArrowImage, m.largeFontImage, m.smallFontImage, m.speechTailImage, m.sliderMarkerImage, m.goalImage,
                m.ballIcons[10], m.ninePatchImages[9]})
            assertNotNull(image);
        assertNotNull(m.rightSoftKey);
        assertNotNull(m.leftSoftKey);
    }

    @Test
    public void tablesMeetTheRulesTheCodeReliesOn() throws Exception {
        PoolMIDlet m = Emulator.start();
        for (int s = 0; s < 18; ++s) {
            // Each cushion takes 8 ints, the last two a normal that must be 256 long within 2,
            // e.g. (181, 181) gives about 255.97.
            int nx = m.cushions[s * 8 + 6], ny = m.cushions[s * 8 + 7];
            assertEquals("cushion " + s, 256, Math.sqrt(nx * nx + ny * ny), 2.0);
        }
        for (int p = 0; p < 6; ++p) {
            // Each pocket takes three ints, x and y first.
            int x = m.pockets[p * 3], y = m.pockets[p * 3 + 1];
            assertTrue("pocket " + p, x >= 90 && x <= 985 && y >= 90 && y <= 1750);
        }
        // Every menu row: a text id or -1, and an item type TextItem knows.
        short[] rows = m.readShorts(41999, 42539 - 41999);
        for (int r = 0; r < rows.length; r += 3) {
            assertTrue("row " + r / 3, rows[r] >= -1 && rows[r] < 380);
            assertTrue("row " + r / 3, rows[r + 2] >= 0 && rows[r + 2] <= 17);
        }
        // Every string given to replacePlaceholder holds the markers it replaces.
        String code = new String(Files.readAllBytes(Paths.get("src/main/java/PoolMIDlet.java")));
        // This pattern also matches the inner call of a nested pair, so a nested string must hold
        // both %1% and %2%.
        Matcher one = Pattern.compile("replacePlaceholder\\(\\s*(?:this\\.)?getString\\(\\s*(\\d+)\\s*\\)").matcher(code);
        while (one.find())
            assertTrue(one.group(1), m.getString(Integer.parseInt(one.group(1))).contains("%1%"));
        Matcher two = Pattern.compile("replacePlaceholder\\(\\s*replacePlaceholder\\(\\s*(?:this\\.)?getString\\(\\s*(\\d+)").matcher(code);
        while (two.find())
            assertTrue(two.group(1), m.getString(Integer.parseInt(two.group(1))).contains("%2%"));
    }
}
