// Stand-in for the MascotCapsule Micro3D v3 API, used only so the game builds and runs.
// It draws nothing; the game only creates a default effect and passes it along.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public Effect3D() {
    }
}
