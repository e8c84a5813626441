package com.gartevo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered by NativeCJni.nativeInit: on each connectivity broadcast it tells the native side
 * whether the active network differs from the one seen at the broadcast before.
 */
public class SystemIPNetworkChangeReceiver extends BroadcastReceiver {
    private String lastNetwork;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        String network = (ni == null || !ni.isConnected()) ? "" : ni.getTypeName() + " " + ni.getExtraInfo();
        boolean changed = lastNetwork != null && !network.equals(lastNetwork);
        lastNetwork = network;
        NativeCJni.systemIP_networkStatusCallback(changed);
    }
}
