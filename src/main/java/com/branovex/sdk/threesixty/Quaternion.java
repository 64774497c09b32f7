/*
 * Mutable quaternion with a vector part x, y, z and a scalar w. It supports building from an axis
 * and angle, composing two rotations, normalising, and converting to three Euler angles or to a
 * 16-element rotation matrix. set and normalize change an instance in place, so every holder of
 * the same reference sees the update.
 */
package com.branovex.sdk.threesixty;

class Quaternion {

    private float x;
    private float y;
    private float z;
    private float w;

    Quaternion() {
        this(0, 0, 0, 1);
    }

    Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * Normalises the axis and uses the sine and cosine of half the angle in radians, which gives a
     * unit quaternion. Example: axis (2,0,0) with angle 0 gives (0,0,0,1), and axis (1,0,0) with
     * angle pi gives about (1,0,0,0). A zero-length axis divides by zero and yields NaN.
     */
    static Quaternion fromAxisAngle(float x, float y, float z, float angle) {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        float a = (float) Math.sin(0.5f * angle);
        return new Quaternion(x / len * a, y / len * a,
                z / len * a, (float) Math.cos(0.5f * angle));
    }

    /**
     * Hamilton product of left and right. It is not commutative, so swapping the arguments changes
     * the rotation.
     */
    static Quaternion multiply(Quaternion left, Quaternion right) {
        float x = left.w * right.x + left.x * right.w + (left.y * right.z - left.z * right.y);
        float y = left.w * right.y + left.y * right.w + (left.z * right.x - left.x * right.z);
        float z = left.w * right.z + left.z * right.w + (left.x * right.y - left.y * right.x);
        float w = left.w * right.w - left.x * right.x - left.y * right.y - left.z * right.z;
        return new Quaternion(x, y, z, w);
    }

    /**
     * Returns three angles in radians. test equals 2(wx - yz), and the middle angle is asin(test).
     * Beyond plus or minus 0.9999999 the first angle is pinned to 0 and the middle one to plus or
     * minus pi/2. Example: the identity gives a test of 0 and angles 0, 0, 0.
     */
    float[] toEulerAngles() {
        float[] vq = {x, y, z};
        float[] angles = new float[3];
        float sqw = w * w;
        float sqy = vq[1] * vq[1];
        float sqx = vq[0] * vq[0];
        float sqz = vq[2] * vq[2];
        float test = -2.0f * (w * -1 * vq[0] + vq[1] * vq[2]);
        if (test < -0.9999999f) {
            angles[0] = 0.0f;
            angles[1] = -1.5707963f;
            angles[2] = 1.0f * (float) Math.atan2(2.0f * (vq[1] * -1 * vq[0] + w * vq[2]), sqw + sqx - sqy - sqz);
        } else if (test > 0.9999999f) {
            angles[0] = 0.0f;
            angles[1] = 1.5707963f;
            angles[2] = 1.0f * (float) Math.atan2(2.0f * (vq[1] * -1 * vq[0] + w * vq[2]), sqw + sqx - sqy - sqz);
        } else {
            angles[0] = -1.0f * (float) Math.atan2(-2.0f * (w * vq[1] - vq[0] * -1 * vq[2]), sqw + sqz - sqy - sqx);
            angles[1] = 1.0f * (float) Math.asin(test);
            angles[2] = 1.0f * (float) Math.atan2(2.0f * (w * vq[2] - vq[1] * -1 * vq[0]), sqw + sqy - sqx - sqz);
        }
        return angles;
    }

    /**
     * Scales the components to unit length. A zero quaternion is left as it is rather than divided
     * by zero.
     */
    void normalize() {
        float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        if (len != 0) {
            x = x / len;
            y = y / len;
            z = z / len;
            w = w / len;
        }
    }

    public void set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * Puts the rotation in the upper-left 3x3, with no translation and 1 in the last element. The
     * formulas assume a unit quaternion.
     */
    float[] toRotationMatrix() {
        float[] matrix = new float[16];
        matrix[0] = 1.0f - 2.0f * (y * y + z * z);
        matrix[1] = 2.0f * (x * y - z * w);
        matrix[2] = 2.0f * (x * z + y * w);
        matrix[3] = 0.0f;
        matrix[4] = 2.0f * (x * y + z * w);
        matrix[5] = 1.0f - 2.0f * (x * x + z * z);
        matrix[6] = 2.0f * (y * z - x * w);
        matrix[7] = 0.0f;
        matrix[8] = 2.0f * (x * z - y * w);
        matrix[9] = 2.0f * (y * z + x * w);
        matrix[10] = 1.0f - 2.0f * (x * x + y * y);
        matrix[11] = 0.0f;
        matrix[12] = 0.0f;
        matrix[13] = 0.0f;
        matrix[14] = 0.0f;
        matrix[15] = 1.0f;
        return matrix;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Quaternion.class != o.getClass()) return false;

        Quaternion that = (Quaternion) o;

        // Float.compare counts 0.0 and -0.0 as different, while hashCode maps both to 0, so
        // objects that are equal still share a hash.
        if (Float.compare(that.x, x) != 0) return false;
        if (Float.compare(that.y, y) != 0) return false;
        if (Float.compare(that.z, z) != 0) return false;
        if (Float.compare(that.w, w) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (x != +0.0f ? Float.floatToIntBits(x) : 0);
        result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
        result = 31 * result + (z != +0.0f ? Float.floatToIntBits(z) : 0);
        result = 31 * result + (w != +0.0f ? Float.floatToIntBits(w) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Quaternion{" +
                "x=" + x +
                ", y=" + y +
                ", z=" + z +
                ", w=" + w +
                '}';
    }
}
