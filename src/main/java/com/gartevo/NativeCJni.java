/*
 * Bridges a native library and Cordova. Loading the class loads the library, nativeInit registers
 * a connectivity receiver before the native initialisation runs, and messageSendToCordova passes
 * native text to the JavaScript side through the stored callback context. The other methods are
 * native entry points, implemented in the library.
 */
package com.gartevo;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class NativeCJni
{
    static {
        System.loadLibrary("nativec");
    }

    private static CallbackContext messagingContext;
    /**
     * Created with the class and registered again on every nativeInit call.
     */
    private static SystemIPNetworkChangeReceiver networkReceiver = new SystemIPNetworkChangeReceiver();

    public static int nativeInit(Context context)
    {
        // Register a receiver for changes to the network interface.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity broadcasts reach the receiver from this point on, before the native side
        // starts.
        context.registerReceiver(networkReceiver, filter);

        return nativeInitc(context);
    }

    public static final native int nativeInitc(Context context);

    public static void setMessagingContext(CallbackContext messagingContext) {
        NativeCJni.messagingContext = messagingContext;
    }

    //Must be invoked from c code in order to send messages back to Cordova
    public static int messageSendToCordova(String message) {
        // Send up message back to cordova (js)
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        // Returns -1 if setMessagingContext has not supplied a context yet, and 0 once the message
        // is sent.
        if(messagingContext == null) return -1;
        // Keeping the callback lets one context carry every later message, not just the first.
        result.setKeepCallback(true);
        Log.d("NativeCPlugin", "java: forwarding from c to cordova: " + message);
        messagingContext.sendPluginResult(result);
        return 0;
    }

    //These will be used by cordova to send messages to c code
    public static final native int cordovaMessagingInit();

    public static final native int cordovaMessagingSend(String message);


    public static native void systemIP_networkStatusCallback(boolean changed);

    public enum HardwareType {
        /**
         * getValue returns the number given to each constant, from 0 to 2.
         */
        UNKNOWN(0), TS70(1), ENTR (2);
        private int value;
        HardwareType(int val)
        {
            this.value = val;
        }
        public int getValue()
        {
            return value;
        }
    }

    public static native int hardware_get_type();
    public static native boolean gstreamerClassInit ();
    public static native void gstreamerPipelineInit (Object owner, String pipeline);
    public static native void gstreamerSurfaceInit (Object owner, Object surface);
    public static native void gstreamerSurfaceFinalize (Object owner);
    public static native void gstreamerPipelineFinalize (Object owner);
    public static native int audioFM1288_sleep(boolean sleep);

}
