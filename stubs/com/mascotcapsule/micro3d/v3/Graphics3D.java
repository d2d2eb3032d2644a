// Stand-in for the MascotCapsule Micro3D v3 API, used only so the game builds and runs.
// It draws nothing: every call takes its arguments and returns.
package com.mascotcapsule.micro3d.v3;

public class Graphics3D {
    public Graphics3D() {
    }

    // Takes the target graphics (javax.microedition.lcdui.Graphics in the game); draws nothing.
    public void bind(Object graphics) {
    }

    public void release(Object graphics) {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void flush() {
    }
}
