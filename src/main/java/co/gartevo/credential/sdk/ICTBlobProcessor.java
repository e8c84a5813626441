/*
 * Builds event requests as nested byte structures and parses the replies. buildEventRequestCommand
 * wraps its parameters in a Structure 8 record through buildS8Blob, and buildBlob then places that
 * record inside an outer blob header. parseBlob strips the outer layer, and parseS8Response reads
 * a Structure 8 reply into one of three response types. All multi-byte fields are little-endian,
 * and reads mask bytes to unsigned values.
 */
package co.gartevo.credential.sdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.annotation.Nullable;

/**
 * Builds and parses ICT blobs
 */

class ICTBlobProcessor {
    private final static int ICTStructure8Error = 0xffff;

    private final static String ICTBlobValidator = "40494354";
    private static final int ICTWLEventTypeCard = 0;
    private static final int ICTStructure8NewPartial = 0x02; // new request from beginning
    private static final int ICTStructure8AppendPartial = 0x03; // append to current partial buffer
    private static final int ICTStructure8MaxEvents = 100;

    private static final int ICTBlobProtocolHeaderVersion = 0x00;
    private static final int ICTBlobProtocolBlobSaltLength = 16;
    private static final int ICTBlobProtocolBlobIVLength = 16;
    private static final int ICTBlobProtocolHMACSaltLength = 16;
    private static final int ICTBlobProtocolHMACLength = 28;
    private static final int ICTBlobProtocolEndTLVHeader = 0x00;
    private static final int ICTBlobProtocolFixedDoorID = 0xffff;
    private static final int ICTBlobProtocolFileVersion = 0x04;
    private static final int ICTBlobProtocolSOP1 = 0xaa;
    private static final int ICTBlobProtocolSOP2 = 0x55;

    static ICTBlob buildEventRequestCommand(@Nullable byte[] responseData) {
        if (responseData != null && responseData.length != 0) {
            // Nine fixed bytes, one type byte and two four-byte ints; for example, 20 bytes of
            // resume data give a 29-byte payload.
            byte[] data = new byte[responseData.length + 9];
            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.put((byte) ICTWLEventTypeCard); // WL
            buffer.putInt(ICTStructure8MaxEvents); // Max Events
            buffer.putInt(ICTBLEConstants.ICTStructure8MaxBytes); // Max Bytes

            // Partial response data
            buffer.put(responseData);

            return buildS8Blob(ICTStructure8AppendPartial, buffer.array());
        } else {
            // Start a new partial request for events
            return buildS8Blob(ICTStructure8NewPartial, null);
        }
    }

    private static ICTBlob buildS8Blob(int type, byte[] tlvData) {
        int dataLength = tlvData == null ? 0 : tlvData.length;

        // Thirteen header bytes: version, four validator bytes, two-byte length, two single bytes,
        // two-byte data length and two-byte partial type.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[dataLength + 13]);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Eph
        buffer.put((byte) 0x04); // Version
        buffer.put(ICTHelper.hexStringToByteArray(ICTBlobValidator));
        // Counts the six bytes after this field plus the payload, so a 29-byte payload gives 35
        // and a null one gives 6.
        buffer.putShort((short) (dataLength + 6)); // Length
        buffer.put((byte) 0x01);
        buffer.put((byte) ICTBLEConstants.ICTBlobTypeStructure8);
        buffer.putShort((short) (dataLength + 2)); // Data length including partial type
        buffer.putShort((short) type); // Partial Type

        if (tlvData != null) {
            buffer.put(tlvData);
        }

        return buildBlob(ICTBLEConstants.ICTBlobTypeStructure8, buffer.array());
    }

    static ICTStructure8Response parseS8Response(ICTBlob response) {
        // 16 + 16 + 1 + 4 + 8 = 45 bytes: two 16-byte fields, the version, the validator, and
        // eight bytes for the length, two single bytes, the data length and the response type.
        int headerLength = ICTBlobProtocolBlobSaltLength + ICTBlobProtocolBlobIVLength + 1 + ICTBlobValidator.length() / 2 + 8;
        if (response.data == null || response.data.length < headerLength) {
            return null;
        }

        ByteBuffer buffer = ByteBuffer.wrap(response.data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte[] eph = new byte[ICTBlobProtocolBlobSaltLength];
        buffer.get(eph);

        byte[] iv = new byte[ICTBlobProtocolBlobIVLength];
        buffer.get(iv);

        // Header Version
        getUint8(buffer);

        // Eph
        int numBytes = ICTBlobValidator.length() / 2;
        byte[] payload = new byte[numBytes];
        buffer.get(payload);

        // The constant holds only digits, so this comparison does not depend on the letter case
        // bytesToHex produces.
        if (!ICTBlobValidator.equals(ICTHelper.bytesToHex(payload))) {
            return null;
        }

        getUint16(buffer); // Length
        getUint8(buffer);
        getUint8(buffer);
        int reservedDataLength = getUint16(buffer);

        int responseType = getUint16(buffer);
        // The stored length includes the two-byte response type just read, so a declared length
        // below 2 or beyond the remaining bytes yields null.
        int responseDataLength = reservedDataLength - 2; // responseType
        if (responseDataLength < 0 || responseDataLength > buffer.remaining()) {
            return null;
        }

        byte[] responseData = new byte[responseDataLength];
        buffer.get(responseData);

        ICTStructure8Response structure8Response;
        switch (responseType) {
            case ICTStructure8Error:
                structure8Response = new ICTStructure8ErrorResponse(responseData);
                break;

            case ICTStructure8NewPartial:
                structure8Response = new ICTStructure8NewPartialResponse(responseData);
                break;

            case ICTStructure8AppendPartial:
                structure8Response = new ICTStructure8AppendPartialResponse(responseData);
                break;

            // Types other than 0xffff, 0x02 and 0x03 yield null, as does every failed check above.
            default:
                return null;
        }

        return structure8Response;
    }

    private static ICTBlob buildBlob(int blobType, byte[] tlvData) {
        int dataLength = tlvData.length;
        // Adds 87 bytes of framing, 55 through the end-of-TLV marker plus two 16-byte salts, so a
        // 42-byte Structure 8 record gives a 129-byte blob.
        byte[] data = new byte[dataLength + 55 + 8 + 24];
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Header
        buffer.put((byte) ICTBlobProtocolSOP1);
        buffer.put((byte) ICTBlobProtocolSOP2);
        byte[] blobSalt = new byte[ICTBlobProtocolBlobSaltLength]; // 16
        buffer.put(blobSalt);
        byte[] hmac = new byte[ICTBlobProtocolHMACLength]; // 28
        buffer.put(hmac);
        buffer.put((byte) ICTBlobProtocolHeaderVersion); // Version

        // TLV Header
        buffer.put((byte) blobType);
        // Fixed header length 55, which parseBlob compares against its offset to find where the
        // TLV entries stop.
        buffer.putShort((short) 55); // Version, File Version, TLV Header
        // Two 16-byte salts plus the payload; for a 42-byte payload this is 74.
        buffer.putShort((short) (dataLength + 24 + 8)); // Length salt + TLV Header
        buffer.putShort((short) ICTBlobProtocolFixedDoorID); // Fixed Door ID

        // TLV
        buffer.put((byte) ICTBlobProtocolEndTLVHeader); // End TLV Header (Reserved)
        byte[] payloadSalt = new byte[ICTBlobProtocolBlobSaltLength]; // 16
        buffer.put(payloadSalt);
        byte[] payloadHMACSalt = new byte[ICTBlobProtocolHMACSaltLength]; // 16
        buffer.put(payloadHMACSalt);

        buffer.put(tlvData);

        return new ICTBlob(blobType, buffer.array());
    }

    static ICTBlob parseBlob(byte[] data) {
        // 54 bytes reach through the door ID, the last fixed header field read before the TLV
        // loop.
        if (data == null || data.length < 54) {
            return null;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Start Of Packet Bytes
        int sop1 = getUint8(buffer);
        int sop2 = getUint8(buffer);
        if (sop1 != ICTBlobProtocolSOP1 || sop2 != ICTBlobProtocolSOP2) {
            return null;
        }

        // Salt for Payload
        byte[] eph = new byte[ICTBlobProtocolBlobSaltLength]; // 16
        buffer.get(eph);

        // HMAC
        byte[] hmac = new byte[ICTBlobProtocolHMACLength]; // 28
        buffer.get(hmac);

        // Header Version
        getUint8(buffer);

        // TLV Header
        int blobType = getUint8(buffer);

        int totalLength = getUint16(buffer);
        int tlvDataLength = getUint16(buffer);
        // For a 129-byte blob from buildBlob, 55 + 74 = 129, which passes exactly.
        if (data.length < totalLength + tlvDataLength) {
            // Not enough data in cipher data
            return null;
        }

        getUint16(buffer); // Door ID

        int tlvDataOffset = 54;
        // Offset 54 is the first TLV byte. With totalLength 55, as buildBlob writes it, the loop
        // reads only the zero end marker and stops.
        while (totalLength > tlvDataOffset) { // 55 - 1 for tlvHeaderType type
            if (!buffer.hasRemaining()) {
                return null;
            }
            int tlvHeaderType = getUint8(buffer);
            if (tlvHeaderType == ICTBlobProtocolEndTLVHeader) {
                // End of tlv data, this is reserved data length
                break;
            } else {
                // Skip the TLV entry
                if (!buffer.hasRemaining()) {
                    return null;
                }
                int tlvHeaderLength = getUint8(buffer);
                if (tlvHeaderLength > buffer.remaining()) {
                    return null;
                }
                byte[] tlvHeaderData = new byte[tlvHeaderLength];
                buffer.get(tlvHeaderData);

                // Adds the type byte, the length byte and the value, so the loop stops once the
                // offset reaches totalLength even without an end marker.
                tlvDataOffset += 1 + 1 + tlvHeaderLength;
            }
        }

        if (tlvDataLength > buffer.remaining()) {
            return null;
        }

        // The bytes right after the header are returned; for a blob from buildBlob, these are the
        // two salts followed by the payload.
        byte[] cipherData = new byte[tlvDataLength];
        buffer.get(cipherData);

        return new ICTBlob(blobType, cipherData);
    }

    static int getUint8(ByteBuffer buffer) {
        return buffer.get() & 0xff;
    }

    static int getUint16(ByteBuffer buffer) {
        // Masking makes 0xffff read as 65535 rather than -1, which lets the error type in
        // parseS8Response match.
        return buffer.getShort() & 0xffff;
    }
}
