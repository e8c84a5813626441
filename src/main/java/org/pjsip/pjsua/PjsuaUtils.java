package org.pjsip.pjsua;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPreferences;

class PjsuaUtils {
    /** The preferences of res/xml/config.xml, read by Cordova's own parser. */
    static CordovaPreferences getCordovaPrefs(Context context) {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(context);
        return parser.getPreferences();
    }

    /** True while the app's process is the foreground one, i.e. its UI is in front. */
    static boolean isForeGround(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
