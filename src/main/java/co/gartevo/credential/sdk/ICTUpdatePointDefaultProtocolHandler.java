/*
 * Runs the update-point default protocol through an ECDHBLEAuthenticator set up with the default
 * vendor key reference and the UpdatePointDefault protocol value, and receives its events itself.
 * Received data goes to ICTSiteKeyResponseHandler, which stores the site vendor salt and key in
 * the credential manager. A SaltInvalid error reloads the vendor key instead of reaching the
 * delegate; other errors and connection events are forwarded. On disconnect the authenticator is
 * closed and reset before the delegate is notified.
 */
package co.gartevo.credential.sdk;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

class ICTUpdatePointDefaultProtocolHandler implements ICTBLEProtocol, OnAuthenticatorEventListener {
    private static final String TAG = ICTUpdatePointDefaultProtocolHandler.class.getName();
    private final ECDHBLEAuthenticator ecdhbleAuthenticator;
    private final BLECredentialManager bleCredentialManager;

    OnAuthenticatorEventListener delegate;

    ICTUpdatePointDefaultProtocolHandler(BLECredentialManager bleCredentialManager, OnAuthenticatorEventListener delegate) {
        this.bleCredentialManager = bleCredentialManager;
        this.delegate = delegate;
        this.ecdhbleAuthenticator = new ECDHBLEAuthenticator(bleCredentialManager, ICTBLEConstants.ICTKeyReferenceDefaultVendor, ICTProtocolType.UpdatePointDefault.getValue(), this);
    }

    public boolean canAuthenticate() {
        return this.bleCredentialManager.currentCredentialIsValid();
    }

    public void authenticatePeripheral(BluetoothDevice peripheral) {
        Log.d(TAG, "WLProcess: Authenticate");
        this.ecdhbleAuthenticator.authenticatePeripheral(peripheral);
    }

    public void logout() {
        this.ecdhbleAuthenticator.logout();
    }

    public void onConnect() {
        this.delegate.onConnect();
    }

    public void onConnected() {
        this.delegate.onConnected();
    }

    public void onDisconnected() {
        disconnect();
        this.delegate.onDisconnected();
    }

    public void onError(AuthenticatorError error) {
        // SaltInvalid never reaches the delegate; the credential manager is asked to load the
        // vendor key again.
        if (error == AuthenticatorError.SaltInvalid) {
            Log.d(TAG, "WLProcess: Reload vendor key");
            this.bleCredentialManager.loadVendorKey();
        } else {
            this.delegate.onError(error);
        }
    }

    /**
     * Each received packet is treated as a site-key response; packets failing its length or
     * validator checks are logged and dropped.
     */
    public void onReceived(byte[] received) {
        Log.d(TAG, "WLProcess: Process site key response");
        ICTSiteKeyResponseHandler.handleSiteRefreshResponse(received, this.bleCredentialManager);
    }

    private void disconnect() {
        this.ecdhbleAuthenticator.close();
        this.ecdhbleAuthenticator.reset();
    }

    /**
     * Nothing is sent after the session is established; this protocol only reacts to received
     * data.
     */
    public void onSessionEstablished() {

    }
}
