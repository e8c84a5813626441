/*
 * Detects push payloads that carry video URIs and forwards them to PjsuaPlugin.startVideo. That
 * call starts the service and plays the video at once, or stores the URIs until the service binds.
 */
package org.pjsip.pjsua;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class PjsuaPushClient {
    private static final String TAG = "PjsuaPushClient";

    /**
     * A payload counts as a SIP push when either URI key is present; the other may be null.
     */
    public static boolean isSIPPush(Bundle data) {

        String internalVideoUri = data.getString("internalVideoUri");
        String externalVideoUri = data.getString("externalVideoUri");

        return internalVideoUri != null || externalVideoUri != null;
    }

    public static void handlePush(Context context, Bundle data) {
        Log.d(TAG, "Handle push");
        String internalVideoUri = data.getString("internalVideoUri");
        String externalVideoUri = data.getString("externalVideoUri");

        PjsuaPlugin.startVideo(context, internalVideoUri, externalVideoUri);
    }

}
