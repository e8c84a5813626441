/*
 * Host-app hooks the SDK uses to check and request runtime permissions.
 */
package co.gartevo.credential.sdk;

public interface ICTMobileSDKCallback {
    boolean hasPermission(String permission);
    void requestPermissions(int requestCode, String[] permissions);
}
