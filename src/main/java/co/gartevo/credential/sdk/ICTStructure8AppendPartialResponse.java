/*
 * Parses an append response: little-endian events-added and events-remaining counts at offsets 0
 * and 4, a 16-byte signature at 8, a partial length at 24, then the data.
 */
package co.gartevo.credential.sdk;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ICTStructure8AppendPartialResponse implements ICTStructure8Response {
    int eventsAdded;
    int eventsRemaining;
    byte[] partial;

    ICTStructure8AppendPartialResponse(byte[] response) {
        ByteBuffer buffer = ByteBuffer.wrap(response);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        eventsAdded = buffer.getInt();
        eventsRemaining = buffer.getInt();
        byte[] sig = new byte[16];
        buffer.get(sig);
        int partialLength = buffer.getInt();
        // Needs 28 + partialLength bytes. The partial copy starts at offset 8 and spans signature,
        // length and data; for example, length 12 in a 40-byte response copies 32 bytes.
        if (partialLength < 0 || partialLength > buffer.limit() - 28) {
            throw new BufferUnderflowException();
        }
        byte[] partial = new byte[partialLength + 20];
        ((Buffer) buffer).position(8);
        buffer.get(partial);
        this.partial = partial;
    }
}
