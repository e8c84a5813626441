package co.gartevo.credential.sdk;

import java.util.UUID;

/**
 * One GATT operation queued in BLECommsHandler. Types 1 and 2 are the GATT write types (without
 * and with response); the others are the constants below. The service UUID and callback ID are
 * taken as the callers give them; the queue does not use them.
 */
class BLECommand {
    static final int READ = 10000;
    static final int REGISTER_NOTIFY = 10001;
    static final int REMOVE_NOTIFY = 10002;
    static final int READ_RSSI = 10003;

    private final UUID characteristicUUID;
    private final byte[] data;
    private final int type;

    BLECommand(UUID serviceUUID, UUID characteristicUUID, int type) {
        this(serviceUUID, characteristicUUID, null, null, type);
    }

    BLECommand(UUID serviceUUID, UUID characteristicUUID, String callbackId, byte[] data, int type) {
        this.characteristicUUID = characteristicUUID;
        this.data = data;
        this.type = type;
    }

    UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    byte[] getData() {
        return data;
    }

    int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "BLECommand type " + type + (data == null ? "" : ", " + data.length + " bytes");
    }
}
