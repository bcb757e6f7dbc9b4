// Stand-in for libsmd, the native significant-motion detector behind SmdJni, as a Robolectric shadow (add it to
// @Config(shadows)): no System.loadLibrary; the detector is the stillness of the last 16 acceleration magnitudes,
// 1 / (1 + variance), so a still phone reads near 1 and a walking one well under 0.8.
package com.xiaomi.evreza.endpoint.R3.RangingIntent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SmdJni.class)
public class ShadowSmdJni {
    private final float[] window = new float[16];
    private int samples;
    private int moving;
    private float variance;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void smd_model() {
        samples = 0;
        moving = 0;
        variance = 0;
    }

    @Implementation
    protected int smd_model_process(float norm) {
        window[samples++ % window.length] = norm;
        int n = Math.min(samples, window.length);
        float mean = 0;
        for (int i = 0; i < n; i++) {
            mean += window[i] / n;
        }
        variance = 0;
        for (int i = 0; i < n; i++) {
            variance += (window[i] - mean) * (window[i] - mean) / n;
        }
        if (smd_get_detector() < 0.8f) {
            moving++;
        }
        return samples;
    }

    @Implementation
    protected float smd_get_detector() {
        return 1 / (1 + variance);
    }

    @Implementation
    protected int smd_get_detector_count() {
        return moving;
    }

    @Implementation
    protected float smd_get_momentum() {
        return (float) Math.sqrt(variance);
    }
}
