package com.cyveto.mj.sdk.controller.mivr;

/**
 * A rotation quaternion (x, y, z, w). The no-argument form is the identity.
 */
public class Orientation {
    public float x;
    public float y;
    public float z;
    public float w;

    public Orientation() {
        this(0.0f, 0.0f, 0.0f, 1.0f);
    }

    public Orientation(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * Sets this to this × o (Hamilton product), the same formula ControllerRecenterUnit uses.
     */
    public void multiply(Orientation o) {
        // Copies of this quaternion's parts, needed because x, y and z are overwritten before w is
        // computed.
        float ox = x;
        float oy = y;
        float oz = z;
        float ow = w;

        x = +ow * o.x + ox * o.w + oy * o.z - oz * o.y;
        y = +ow * o.y + oy * o.w + oz * o.x - ox * o.z;
        z = +ow * o.z + oz * o.w + ox * o.y - oy * o.x;
        w = +ow * o.w - ox * o.x - oy * o.y - oz * o.z;
    }
}
