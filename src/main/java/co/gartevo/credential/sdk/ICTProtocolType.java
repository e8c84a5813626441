/*
 * Maps protocol types to their integer wire values and back.
 */
package co.gartevo.credential.sdk;

enum ICTProtocolType {
    Credential(0x00),
    Config(0x01),
    Blob(0x03),
    UpdatePoint(0x04),
    UpdatePointDefault(0x07);

    private final int value;

    ICTProtocolType(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }

    /**
     * Linear search over the constants; a value without a constant, such as 0x02, throws
     * IllegalArgumentException.
     */
    static ICTProtocolType fromValue(int value) {
        for (ICTProtocolType type : ICTProtocolType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Invalid ICTProtocolType value: " + value);
    }
}
