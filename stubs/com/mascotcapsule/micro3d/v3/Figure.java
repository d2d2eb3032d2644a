// Stand-in for the MascotCapsule Micro3D v3 API, used only so the game builds and runs.
// It draws nothing: a figure only keeps the model bytes and the texture given to it.
package com.mascotcapsule.micro3d.v3;

public class Figure {
    private final byte[] data;
    private Texture texture;

    public Figure(byte[] data) {
        this.data = data;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
