/* Stand-in for Google VR's GvrViewerParams (not the real library): only the members this app calls. */
package com.google.vr.sdk.base;

import android.net.Uri;
import android.util.Base64;

import com.google.protobuf.nano.CodedInputByteBufferNano;

import java.io.IOException;

/**
 * Viewer (headset) parameters read from a Cardboard viewer URI such as
 * http://google.com/cardboard/cfg?p=PAYLOAD, where PAYLOAD is the URL-safe base64 of a serialized
 * Cardboard DeviceParams protobuf. Only screen_to_lens_distance (field 3, float) and
 * inter_lens_distance (field 4, float) are kept; every other field is skipped. Lengths are in
 * meters; a field the payload lacks keeps the Cardboard v1 default.
 */
public class GvrViewerParams {
    private static final int TAG_SCREEN_TO_LENS_DISTANCE = (3 << 3) | 5;
    private static final int TAG_INTER_LENS_DISTANCE = (4 << 3) | 5;

    private float screenToLensDistance = 0.042f;
    private float interLensDistance = 0.06f;

    /**
     * Returns null when the URI is null, has no "p" parameter, or its payload is not valid
     * base64 or protobuf.
     */
    public static GvrViewerParams createFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String payload = uri.getQueryParameter("p");
        if (payload == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(payload, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            GvrViewerParams params = new GvrViewerParams();
            CodedInputByteBufferNano input = CodedInputByteBufferNano.newInstance(bytes);
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    break;
                } else if (tag == TAG_SCREEN_TO_LENS_DISTANCE) {
                    params.screenToLensDistance = input.readFloat();
                } else if (tag == TAG_INTER_LENS_DISTANCE) {
                    params.interLensDistance = input.readFloat();
                } else if (!input.skipField(tag)) {
                    break;
                }
            }
            return params;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public float getScreenToLensDistance() {
        return screenToLensDistance;
    }

    public void setScreenToLensDistance(float screenToLensDistance) {
        this.screenToLensDistance = screenToLensDistance;
    }

    public float getInterLensDistance() {
        return interLensDistance;
    }

    public void setInterLensDistance(float interLensDistance) {
        this.interLensDistance = interLensDistance;
    }
}
