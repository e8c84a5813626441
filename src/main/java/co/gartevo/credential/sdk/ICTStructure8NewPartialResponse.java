/*
 * Parses a new-partial response: card and historical event totals at offsets 0 and 4, a 16-byte
 * signature at 8, a partial length at 24, then the data.
 */
package co.gartevo.credential.sdk;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ICTStructure8NewPartialResponse implements ICTStructure8Response {
    int totalCardEvents;
    int totalHistoricalEvents;
    byte[] partial;

    ICTStructure8NewPartialResponse(byte[] response) {
        ByteBuffer buffer = ByteBuffer.wrap(response);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        totalCardEvents = buffer.getInt();
        totalHistoricalEvents = buffer.getInt();
        byte[] sig = new byte[16];
        buffer.get(sig);
        int partialLength = buffer.getInt();
        // The response must hold 28 + partialLength bytes. The partial is copied from offset 8 and
        // covers signature, length field and data; for example, length 4 in a 32-byte response
        // yields 24 bytes.
        if (partialLength < 0 || partialLength > buffer.limit() - 28) {
            throw new BufferUnderflowException();
        }
        byte[] partial = new byte[partialLength + 20];
        ((Buffer) buffer).position(8);
        buffer.get(partial);
        this.partial = partial;
    }
}
