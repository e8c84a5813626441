package co.gartevo.credential.sdk;

import java.util.UUID;

/**
 * One GATT operation queued in BLECommsHandler. Types 1 and 2 are the GATT write types (without
 * and with response); the others are the constants below.
 */
class BLECommand {
    static final int READ = 10000;
    static final int REGISTER_NOTIFY = 10001;
    static final int REMOVE_NOTIFY = 10002;
    static final int READ_RSSI = 10003;

    private final UUID serviceUUID;
    private final UUID characteristicUUID;
    private final String callbackId;
    private final byte[] data;
    private final int type;

    BLECommand(UUID serviceUUID, UUID characteristicUUID, int type) {
        this(serviceUUID, characteristicUUID, null, null, type);
    }

    BLECommand(UUID serviceUUID, UUID characteristicUUID, String callbackId, byte[] data, int type) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.callbackId = callbackId;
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
