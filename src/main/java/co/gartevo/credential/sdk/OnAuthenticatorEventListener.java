/*
 * Callbacks that ECDHBLEAuthenticator delivers to a protocol handler for connection, data, error
 * and session events.
 */
package co.gartevo.credential.sdk;

// Package-private delegate
interface OnAuthenticatorEventListener {
    void onConnect();

    void onConnected();

    void onDisconnected();

    void onReceived(byte[] data);

    void onError(AuthenticatorError error);

    void onSessionEstablished();
}
