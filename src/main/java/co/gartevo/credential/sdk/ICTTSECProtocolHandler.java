/*
 * Runs the credential protocol over BLE through a TSECBLEAuthenticator set up with the TSEC key
 * reference and the Credential protocol value, and receives that authenticator's events itself.
 * Connection and error events are forwarded to the delegate. Once a session is established, it
 * sends the current credential's card blob. On disconnect the authenticator is closed and reset
 * before the delegate is told.
 */
package co.gartevo.credential.sdk;

import android.bluetooth.BluetoothDevice;

class ICTTSECProtocolHandler implements ICTBLEProtocol, OnAuthenticatorEventListener {

    private BLECredentialManager bleCredentialManager;
    OnAuthenticatorEventListener delegate;
    private TSECBLEAuthenticator tsecbleAuthenticator;

    ICTTSECProtocolHandler(BLECredentialManager bleCredentialManager, OnAuthenticatorEventListener delegate) {
        this.bleCredentialManager = bleCredentialManager;
        this.delegate = delegate;
        this.tsecbleAuthenticator = new TSECBLEAuthenticator(bleCredentialManager, ICTBLEConstants.ICTKeyReferenceTSEC, ICTProtocolType.Credential.getValue(), this);
    }

    /**
     * Authentication is offered only while the credential manager reports a valid current
     * credential.
     */
    public boolean canAuthenticate() {
        return this.bleCredentialManager.currentCredentialIsValid();
    }

    public void authenticatePeripheral(BluetoothDevice peripheral) {
        this.tsecbleAuthenticator.authenticatePeripheral(peripheral);
    }

    public void logout() {
        this.tsecbleAuthenticator.logout();
    }

    public void onConnect() {
        this.delegate.onConnect();
    }

    public void onConnected() {
        this.delegate.onConnected();
    }

    public void onDisconnected() {
        this.tsecbleAuthenticator.close();
        this.tsecbleAuthenticator.reset();
        this.delegate.onDisconnected();
    }

    public void onError(AuthenticatorError error) {
        this.delegate.onError(error);
    }

    /**
     * Incoming data is ignored by this protocol.
     */
    public void onReceived(byte[] received) {

    }

    public void onSessionEstablished() {
        String cardBlob = this.bleCredentialManager.getCurrentCredential().cardBlob;

        // The hex blob goes out in two writes: its first 32 characters (16 bytes), then the rest.
        // A blob shorter than 32 characters makes substring throw.
        String part1 = cardBlob.substring(0, 32);
        String part2 = cardBlob.substring(32);
        //split blob into 2 parts
        tsecbleAuthenticator.sendHex(part1);
        tsecbleAuthenticator.sendHex(part2);
    }
}
