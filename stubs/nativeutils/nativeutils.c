/*
 * Stand-in for the maker's native packet parser libnativeutils (not the real library): only the
 * two JNI functions that com.cyveto.mj.sdk.controller.NativeUtils declares.
 *
 * The controllers send 20-byte BLE notifications (no MTU is requested), so a packet is this
 * plain 20-byte little-endian layout:
 *   bytes  0-1   uint16  timestamp in ms (wraps)          -> timestamp = ms * 1000000 (ns)
 *   bytes  2-7   int16   orientation x, y, z              -> value / 16384.0f
 *                        orientation w is not sent        -> w = sqrt(max(0, 1 - x*x - y*y - z*z))
 *   bytes  8-13  int16   gyro x, y, z                     -> value / 1000.0f (rad/s)
 *   bytes 14-16  int8    accel x, y, z                    -> value / 2.0f (m/s^2)
 *   byte  17     uint8   bits 0-5 keyState (0x01 click, 0x02 home, 0x04 app, 0x08 volume down,
 *                        0x10 volume up, 0x20 trigger), bit 7 touched (bit 6 unused)
 *   byte  18     uint8   touch x 0-255                    -> value / 255.0f
 *   byte  19     uint8   touch y 0-255                    -> value / 255.0f
 * GetPacketData returns JNI_FALSE, leaving data untouched, when values or data is null, values
 * is shorter than 20 bytes, or SetJoystick was never called; longer packets are read from the
 * start. SetJoystick accepts any device and only remembers that it was called.
 */
#include <jni.h>
#include <stdint.h>

#define PACKET_LENGTH 20

static int joystick_set = 0;

/* Square root by Newton steps, so the library needs no libm (the build links none). */
static float root(float v) {
    float r = v > 1.0f ? v : 1.0f;
    int i;
    if (v <= 0.0f) return 0.0f;
    for (i = 0; i < 30; i++) r = 0.5f * (r + v / r);
    return r;
}

static int16_t s16(const jbyte *b, int off) {
    return (int16_t) ((uint8_t) b[off] | ((uint8_t) b[off + 1] << 8));
}

JNIEXPORT void JNICALL Java_com_cyveto_mj_sdk_controller_NativeUtils_SetJoystick(
        JNIEnv *env, jclass clazz, jstring manuID, jstring productID, jstring hid) {
    joystick_set = 1;
}

static void set_float(JNIEnv *env, jobject obj, jclass cls, const char *name, float value) {
    jfieldID id = (*env)->GetFieldID(env, cls, name, "F");
    if (id != NULL) (*env)->SetFloatField(env, obj, id, value);
}

JNIEXPORT jboolean JNICALL Java_com_cyveto_mj_sdk_controller_NativeUtils_GetPacketData(
        JNIEnv *env, jclass clazz, jbyteArray values, jobject data) {
    jbyte b[PACKET_LENGTH];
    if (!joystick_set || values == NULL || data == NULL
            || (*env)->GetArrayLength(env, values) < PACKET_LENGTH) {
        return JNI_FALSE;
    }
    (*env)->GetByteArrayRegion(env, values, 0, PACKET_LENGTH, b);
    jclass cls = (*env)->GetObjectClass(env, data);

    uint16_t ms = (uint16_t) s16(b, 0);
    float x = s16(b, 2) / 16384.0f, y = s16(b, 4) / 16384.0f, z = s16(b, 6) / 16384.0f;
    float ww = 1.0f - x * x - y * y - z * z;

    jfieldID ts = (*env)->GetFieldID(env, cls, "timestamp", "J");
    if (ts != NULL) (*env)->SetLongField(env, data, ts, (jlong) ms * 1000000LL);
    set_float(env, data, cls, "orientationX", x);
    set_float(env, data, cls, "orientationY", y);
    set_float(env, data, cls, "orientationZ", z);
    set_float(env, data, cls, "orientationW", root(ww));
    set_float(env, data, cls, "gyroX", s16(b, 8) / 1000.0f);
    set_float(env, data, cls, "gyroY", s16(b, 10) / 1000.0f);
    set_float(env, data, cls, "gyroZ", s16(b, 12) / 1000.0f);
    set_float(env, data, cls, "accelX", b[14] / 2.0f);
    set_float(env, data, cls, "accelY", b[15] / 2.0f);
    set_float(env, data, cls, "accelZ", b[16] / 2.0f);
    jfieldID key = (*env)->GetFieldID(env, cls, "keyState", "I");
    if (key != NULL) (*env)->SetIntField(env, data, key, (uint8_t) b[17] & 0x3F);
    jfieldID touched = (*env)->GetFieldID(env, cls, "touched", "Z");
    if (touched != NULL) (*env)->SetBooleanField(env, data, touched, ((uint8_t) b[17] & 0x80) ? JNI_TRUE : JNI_FALSE);
    set_float(env, data, cls, "touchpadX", (uint8_t) b[18] / 255.0f);
    set_float(env, data, cls, "touchpadY", (uint8_t) b[19] / 255.0f);
    (*env)->DeleteLocalRef(env, cls);
    return JNI_TRUE;
}
