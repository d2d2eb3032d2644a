// Stand-in for the MascotCapsule Micro3D v3 API, used only so the game builds and runs.
// It draws nothing: a layout only keeps the transform, scale, centre and perspective set on it.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans trans;
    private int scaleX;
    private int scaleY;
    private int centerX;
    private int centerY;
    private int near;
    private int far;
    private int angle;

    public FigureLayout(AffineTrans trans, int scaleX, int scaleY, int centerX, int centerY) {
        this.trans = trans;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }
}
