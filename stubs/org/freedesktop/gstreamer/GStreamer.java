// Stand-in for GStreamer's Android entry point (org.freedesktop.gstreamer): only init(Context).
// The pipelines themselves are the native "nativec" stand-in's (stubs/nativec.c), which plays none.
package org.freedesktop.gstreamer;

import android.content.Context;

public final class GStreamer {
    private GStreamer() {
    }

    /** GStreamer would set up its plugins and files for the app here; the stand-in has none to set up. */
    public static void init(Context context) throws Exception {
    }
}
