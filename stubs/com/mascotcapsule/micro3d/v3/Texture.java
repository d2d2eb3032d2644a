// Stand-in for the MascotCapsule Micro3D v3 API, used only so the game builds and runs.
// It draws nothing: a texture only keeps its image bytes and the flag it was made with
// (the game always passes true).
package com.mascotcapsule.micro3d.v3;

public class Texture {
    private final byte[] data;
    private final boolean flag;

    public Texture(byte[] data, boolean flag) {
        this.data = data;
        this.flag = flag;
    }
}
