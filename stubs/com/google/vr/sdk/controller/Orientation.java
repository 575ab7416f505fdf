/* Stand-in for Google VR's controller orientation quaternion (not the real library): only the members this app calls. */
package com.google.vr.sdk.controller;

/**
 * A rotation quaternion (x, y, z, w). The no-argument form is the identity.
 */
public class Orientation {
    public float x;
    public float y;
    public float z;
    public float w;

    public Orientation() {
        this(0f, 0f, 0f, 1f);
    }

    public Orientation(float x, float y, float z, float w) {
        set(x, y, z, w);
    }

    public void set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * Writes the Euler angles in radians for the order yaw about y, then pitch about x, then roll
     * about z (q = Ry(yaw) * Rx(pitch) * Rz(roll), y up): angles[0] pitch, angles[1] yaw,
     * angles[2] roll. Returns the given array.
     */
    public float[] toEulerAngles(float[] angles) {
        // Rotation matrix entries of a unit quaternion, the ones the YXZ decomposition needs.
        float m11 = 1f - 2f * (y * y + z * z);
        float m13 = 2f * (x * z + w * y);
        float m21 = 2f * (x * y + w * z);
        float m22 = 1f - 2f * (x * x + z * z);
        float m23 = 2f * (y * z - w * x);
        float m31 = 2f * (x * z - w * y);
        float m33 = 1f - 2f * (x * x + y * y);

        float sinPitch = Math.max(-1f, Math.min(1f, -m23));
        angles[0] = (float) Math.asin(sinPitch);
        if (Math.abs(sinPitch) < 0.9999999f) {
            angles[1] = (float) Math.atan2(m13, m33);
            angles[2] = (float) Math.atan2(m21, m22);
        } else {
            // Pitch at +-90 degrees: yaw and roll share one axis, the whole turn goes to yaw.
            angles[1] = (float) Math.atan2(-m31, m11);
            angles[2] = 0f;
        }
        return angles;
    }
}
