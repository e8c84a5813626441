package co.gartevo.credential.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * Contract for authenticating a BLE peripheral and sending data to it.
 */
interface BLEAuthenticator {
    /**
     * Authenticates the given peripheral.
     * @param device
     */
    void authenticatePeripheral(BluetoothDevice device);

    /**
     * Sends the data to the peripheral
     * @param data
     */
    void sendData(byte[] data);

    void reset();
    void close();

    void logout();
}
