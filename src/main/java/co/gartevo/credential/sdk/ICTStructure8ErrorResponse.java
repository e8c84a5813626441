/*
 * Parses an error response whose reason code follows a 2-byte counter.
 */
package co.gartevo.credential.sdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ICTStructure8ErrorResponse implements ICTStructure8Response {
    int reason;

    ICTStructure8ErrorResponse(byte[] packet) {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] ctr = new byte[2];
        buffer.get(ctr);
        int code = buffer.getShort();
        // Masking turns the signed short unsigned, so bytes FF FF give reason 65535 rather than
        // -1.
        reason = code & 0xFFFF;
    }
}
