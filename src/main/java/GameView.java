/*
 * A full-screen GameCanvas that hands painting, pausing and soft-key presses to the PoolMIDlet,
 * and turns key events into keypad indices 0 to 11 in the midlet's keyUp and keyPressed arrays. A
 * frame is drawn by renderFrame: it refreshes the soft-key state, paints into the canvas's
 * off-screen buffer through midlet.paint, then flushes that buffer to the display.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas {

    public PoolMIDlet midlet;

    public GameView(PoolMIDlet midlet) {
        // Passing false keeps keyPressed and keyReleased events coming, and handleKey depends on
        // them.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
    }

    public final void paint(Graphics g) {
        midlet.paint(g);
    }

    public final void renderFrame() {
        midlet.updateSoftKeys();
        paint(getGraphics());
        // Nothing drawn through getGraphics reaches the screen until this flush.
        flushGraphics();

    }

    public final void hideNotify() {
        midlet.pauseApp();
    }

    public final void showNotify() {
        midlet.paused = false;
    }

    /**
     * Digits map to 0 to 9, '#' to 10 and '*' to 11. The UP, LEFT, RIGHT, DOWN and FIRE game
     * actions map to the keypad index in the same spot: 2, 4, 6, 8 and 5. A soft-key press calls
     * pressSoftKey and leaves key at -1, so the arrays are not touched.
     */
    public final void handleKey(int keyCode, boolean pressed) {
        int key = -1;
        if (keyCode != -21 && keyCode != -6 || !pressed) {
            if (keyCode != -22 && keyCode != -7 || !pressed) {
                if (keyCode >= 48 && keyCode <= 57) {
                    key = keyCode - 48;
                } else if (keyCode == 42) {
                    key = 11;
                } else if (keyCode == 35) {
                    key = 10;
                } else {
                    int gameAction = getGameAction(keyCode);
                    if (gameAction == 1)
                        key = 2;
                    else
                    if (gameAction == 2)
                        key = 4;
                    else
                    if (gameAction == 5)
                        key = 6;
                    else
                    if (gameAction == 6)
                        key = 8;
                    else
                    if (gameAction == 8)
                        key = 5;
                }
            } else {
                midlet.pressSoftKey(midlet.rightSoftKey);
            }
        } else {
            midlet.pressSoftKey(midlet.leftSoftKey);
        }
        // In state 11, keys are dropped unless one of these matchData or dialog conditions holds.
        if ((midlet.state != 11 || midlet.matchData[midlet.activeRecord * 73 + 31 + 0] == 0
                || midlet.matchData[midlet.activeRecord * 73 + 31 + 0] > 17 || midlet.dialog != null
                || (midlet.matchData[midlet.activeRecord * 73 + 2] & 0x2000) != 0) && key != -1) {
            // keyUp is set on release and cleared on press. keyPressed is only ever set
            // here, and any press also unpauses.
            midlet.keyUp[key] = !pressed;
            if (pressed) {
                midlet.keyPressed[key] = true;
                midlet.paused = false;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        handleKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

}
