// Stand-in for the MascotCapsule Micro3D v3 API, used only so the game builds and runs.
// It draws nothing, but its maths is real: a 3x4 fixed-point matrix where 4096 is 1.0 and
// 4096 is one full turn. It maps p to R*p/4096 + t, R being the 3x3 part, t the last column.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    private static final int ONE = 4096;

    // Row-major: m[r * 4 + c], columns 0..2 are the rotation, column 3 the translation.
    private final int[] m = new int[12];

    public AffineTrans() {
    }

    public void setIdentity() {
        for (int i = 0; i < 12; i++) {
            m[i] = 0;
        }
        m[0] = ONE;
        m[5] = ONE;
        m[10] = ONE;
    }

    public void get(int[] out) {
        System.arraycopy(m, 0, out, 0, 12);
    }

    public void set(int[] in) {
        System.arraycopy(in, 0, m, 0, 12);
    }

    // Replaces the 3x3 part with a rotation by angle about axis (a unit vector in 4096 units);
    // the translation is left as it is. Positive angles turn counter-clockwise seen from the tip.
    public void setRotation(Vector3D axis, int angle) {
        long x = axis.getX();
        long y = axis.getY();
        long z = axis.getZ();
        long c = cos(angle);
        long s = sin(angle);
        long t = ONE - c;
        m[0] = (int) (c + fix24(t * x * x));
        m[1] = (int) (fix24(t * x * y) - fix12(s * z));
        m[2] = (int) (fix24(t * x * z) + fix12(s * y));
        m[4] = (int) (fix24(t * x * y) + fix12(s * z));
        m[5] = (int) (c + fix24(t * y * y));
        m[6] = (int) (fix24(t * y * z) - fix12(s * x));
        m[8] = (int) (fix24(t * x * z) - fix12(s * y));
        m[9] = (int) (fix24(t * y * z) + fix12(s * x));
        m[10] = (int) (c + fix24(t * z * z));
    }

    // Replaces the 3x3 part with a rotation about the x axis; translation is kept.
    public void rotationX(int angle) {
        int c = cos(angle);
        int s = sin(angle);
        setRot(ONE, 0, 0, 0, c, -s, 0, s, c);
    }

    // Replaces the 3x3 part with a rotation about the y axis; translation is kept.
    public void rotationY(int angle) {
        int c = cos(angle);
        int s = sin(angle);
        setRot(c, 0, s, 0, ONE, 0, -s, 0, c);
    }

    // this = a * b (b is applied first). a or b may be this.
    public void mul(AffineTrans a, AffineTrans b) {
        int[] p = a.m;
        int[] q = b.m;
        int[] r = new int[12];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                long sum = (long) p[i * 4] * q[j] + (long) p[i * 4 + 1] * q[4 + j]
                        + (long) p[i * 4 + 2] * q[8 + j];
                r[i * 4 + j] = (int) fix12(sum) + (j == 3 ? p[i * 4 + 3] : 0);
            }
        }
        System.arraycopy(r, 0, m, 0, 12);
    }

    // View matrix for a camera at position looking along look, with up as its up direction.
    // In view space z points along look (depth), x to the camera's right (look cross up) and
    // y = z cross x, which is up made square to look and turned downwards, as screen y grows
    // down. Vectors need not be of unit length; look and up must not be parallel.
    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        long[] z = unit(look.getX(), look.getY(), look.getZ());
        long[] u = {up.getX(), up.getY(), up.getZ()};
        long[] x = unit(z[1] * u[2] - z[2] * u[1], z[2] * u[0] - z[0] * u[2], z[0] * u[1] - z[1] * u[0]);
        long[] y = {
                fix12(z[1] * x[2] - z[2] * x[1]),
                fix12(z[2] * x[0] - z[0] * x[2]),
                fix12(z[0] * x[1] - z[1] * x[0])
        };
        long[][] rows = {x, y, z};
        long px = position.getX();
        long py = position.getY();
        long pz = position.getZ();
        for (int i = 0; i < 3; i++) {
            long[] row = rows[i];
            m[i * 4] = (int) row[0];
            m[i * 4 + 1] = (int) row[1];
            m[i * 4 + 2] = (int) row[2];
            m[i * 4 + 3] = (int) -fix12(row[0] * px + row[1] * py + row[2] * pz);
        }
    }

    // Returns a new vector: this applied to v.
    public Vector3D transform(Vector3D v) {
        long x = v.getX();
        long y = v.getY();
        long z = v.getZ();
        int[] r = new int[3];
        for (int i = 0; i < 3; i++) {
            r[i] = (int) fix12(m[i * 4] * x + m[i * 4 + 1] * y + m[i * 4 + 2] * z) + m[i * 4 + 3];
        }
        return new Vector3D(r[0], r[1], r[2]);
    }

    private void setRot(int a, int b, int c, int d, int e, int f, int g, int h, int i) {
        m[0] = a;
        m[1] = b;
        m[2] = c;
        m[4] = d;
        m[5] = e;
        m[6] = f;
        m[8] = g;
        m[9] = h;
        m[10] = i;
    }

    private static int sin(int angle) {
        return (int) Math.round(Math.sin((angle & (ONE - 1)) * (2 * Math.PI / ONE)) * ONE);
    }

    private static int cos(int angle) {
        return sin(angle + ONE / 4);
    }

    // Divides by 4096, rounding to nearest.
    private static long fix12(long v) {
        return (v + 2048) >> 12;
    }

    // Divides by 4096 * 4096, rounding to nearest.
    private static long fix24(long v) {
        return (v + (1L << 23)) >> 24;
    }

    // Scales (x, y, z) to length 4096; a zero vector stays zero.
    private static long[] unit(long x, long y, long z) {
        double len = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        if (len == 0) {
            return new long[3];
        }
        return new long[] {
                Math.round(x * ONE / len), Math.round(y * ONE / len), Math.round(z * ONE / len)
        };
    }
}
