package co.gartevo.credential.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * Used by protocol specific handlers to authenticate with peripherals
 */

interface ICTBLEProtocol {
    /**
     * ICTBLEProtocolManager picks an implementation by peripheral name. canAuthenticate decides
     * whether that match can be used.
     */
    void authenticatePeripheral(BluetoothDevice discoveredDevice);
    boolean canAuthenticate();
    void logout();
}
