package co.gartevo.credential.sdk;

import java.util.UUID;

class UUIDHelper {
    private static final String BASE_UUID = "0000%s-0000-1000-8000-00805f9b34fb";

    /**
     * A 16-bit short form such as "2902" is placed on the Bluetooth base UUID; anything else is
     * read as a full UUID.
     */
    static UUID uuidFromString(String uuid) {
        if (uuid.length() == 4) {
            uuid = String.format(BASE_UUID, uuid);
        }
        return UUID.fromString(uuid);
    }
}
