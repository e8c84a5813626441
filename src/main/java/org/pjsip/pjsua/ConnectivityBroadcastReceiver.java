/*
 * Watches connectivity broadcasts and tells the SIP controller when the active network has
 * changed. onReceive asks isNetworkChange, which compares the current network against the
 * remembered name and disconnected flag and then updates both. Only when that returns true does it
 * call notifyChangeNetwork on the service's controller, and it skips the call while the controller
 * is null.
 */
package org.pjsip.pjsua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    /**
     * An empty name means no connected network has been seen yet, so the first connection after
     * startup is not reported as a change.
     */
    private String conn_name = "";
    boolean disconnected = false;

    public void onReceive(Context context, Intent intent) {
        if (isNetworkChange(context)) {
            if(PjsuaService.getInstance().pjsuaController != null) {
                PjsuaService.getInstance().pjsuaController.notifyChangeNetwork();
            }
        }
    }

    private boolean isNetworkChange(Context context) {
        boolean changed = false;
        if (context == null)
            return changed;

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return changed;
        }

        NetworkInfo ni = connManager.getActiveNetworkInfo();
        if (ni == null || !ni.isConnectedOrConnecting()) {
            // Repeated "no network" broadcasts are reported once; only the first flips
            // disconnected and counts as a change.
            if (disconnected){
                return changed;
            }
            disconnected = true;
            changed = true;
        } else {

            String the_conn_name = "";
            // Wi-Fi networks are told apart by SSID; other types use the extra info, falling back
            // to the type name, then to an empty string.
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

                the_conn_name = wifiInfo.getSSID();
                if (the_conn_name == null)
                    the_conn_name = "";

            } else {
                the_conn_name = ni.getExtraInfo();
                if (the_conn_name == null) {
                    if (ni.getTypeName() != null)
                        the_conn_name = ni.getTypeName();
                    else
                        the_conn_name = "";
                }
            }

            // Case-insensitive. Example: remembered "HomeNet", now "Office", gives true;
            // remembered "" (first connect) gives false unless a disconnect came before; any
            // reconnect after a disconnect gives true.
            if ((!"".equalsIgnoreCase(conn_name) && !the_conn_name.equalsIgnoreCase(conn_name)) || disconnected) {
                changed = true;
            }
            disconnected = false;
            conn_name = the_conn_name;
        }
        return changed;
    }
}
