package co.gartevo.credential.sdk;

/**
 * Called from the GATT callback once for each RX notification.
 */
public interface BLECommsHandlerEventListener {
    /**
     * Receives the incoming data from the peripheral
     * @param value
     */
    void onReceived(byte[] value);
}
