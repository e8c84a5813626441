package co.gartevo.credential.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.JsonObject;

/**
 * Describes this phone to the backend; the description is the body of the credential request.
 * ICTMobileSDK.init sets the context.
 */
class ICTDevice {
    static Context context;

    static JsonObject getDeviceInfo() {
        JsonObject info = new JsonObject();
        info.addProperty("deviceId", context == null ? ""
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        info.addProperty("platform", "Android");
        info.addProperty("osVersion", Build.VERSION.RELEASE);
        info.addProperty("manufacturer", Build.MANUFACTURER);
        info.addProperty("model", Build.MODEL);
        return info;
    }
}
