/*
 * Runs the update-point exchange over an ECDH-authenticated BLE session, acting as the
 * authenticator's listener and passing connection and error callbacks to the delegate. Once the
 * session is established, it sends the current credential blob and the stored wireless credential
 * (or a card-not-initialised packet). It then reassembles incoming structure chunks into a
 * wireless credential or block list, and requests a site key refresh when the peer reports all
 * blobs sent. After the site key response, it forwards each stored event in turn, saving the
 * leftover and failed events after every reply. While processingEvents is non-null, every received
 * packet is treated as the reply to the event at its head.
 */
package co.gartevo.credential.sdk;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

// Update point protocol handler that forwards the Bluetooth callbacks to a delegate
@SuppressWarnings({"FieldCanBeLocal", "unused"})
class ICTUpdatePointProtocolHandler implements ICTBLEProtocol, OnAuthenticatorEventListener {
    // Responses reporting that forwarding an event blob failed
    private final static String ICTUpdatePointProtocolBlobForwardTimeout = "A55AD303020000000000000000000000";
    // Whole-packet replies that mark an event as failed; any other reply counts as forwarded. Both
    // are compared against the hex of the complete received packet.
    private final static String ICTUpdatePointProtocolBlobForwardOffline = "A55AD303010000000000000000000000";

    // Update point protocol
    private final static int ICTUpdatePointProtocolSOP1 = 0xA5;
    private final static int ICTUpdatePointProtocolSOP2 = 0x5A;
    // The header is SOP1, SOP2, packet type, subtype, 16-bit total size, 16-bit offset and 8-bit
    // chunk size, which adds up to 9 bytes.
    private final static int ICTUpdatePointProtocolChunkHeaderSize = 9;
    // Maximum payload per outgoing chunk, so a full chunk is 176 bytes.
    private final static int ICTUpdatePointProtocolChunkDataSize = 167;
    private final static int ICTUpdatePointProtocolChunkSize = ICTUpdatePointProtocolChunkHeaderSize + ICTUpdatePointProtocolChunkDataSize;
    private final static int ICTUpdatePointProtocolPacketTypeInfo = 0xD3;
    private final static int ICTUpdatePointProtocolPacketTypeStructure = 0xD2;
    private final static int ICTUpdatePointProtocolPacketTypeSiteKey = 0xD7;
    private final static int ICTUpdatePointProtocolSubTypeAllBlobsSent = 0x00;

    // Blob processing
    private byte[] buffer;
    // Set when a block list structure (subtype 0x02) completes; checked when the peer reports all
    // blobs sent.
    private boolean blockListReceived = false;

    // Events
    private ArrayList<String> processingEvents;
    // Events whose reply was offline or timeout; they are written back to the store after the
    // remaining events, so they stay there for a later session.
    private ArrayList<String> failedEvents;
    private final static String TAG = ICTUpdatePointProtocolHandler.class.getName();

    // SDK
    private final BLECredentialManager bleCredentialManager;
    // Receives only connect, connected, disconnected and error callbacks; received data and
    // session setup are handled here.
    OnAuthenticatorEventListener delegate;
    private final ECDHBLEAuthenticator ecdhbleAuthenticator;
    private final ICTEventStoreManager eventStoreManager;

    ICTUpdatePointProtocolHandler(BLECredentialManager bleCredentialManager, ICTEventStoreManager eventStoreManager, OnAuthenticatorEventListener delegate) {
        this.bleCredentialManager = bleCredentialManager;
        this.delegate = delegate;
        // Passing this as listener routes the authenticator's session and data callbacks into this
        // handler.
        this.ecdhbleAuthenticator = new ECDHBLEAuthenticator(bleCredentialManager, ICTBLEConstants.ICTKeyReferenceSiteVendor, ICTProtocolType.UpdatePoint.getValue(), this);
        this.eventStoreManager = eventStoreManager;
    }

    // Authentication depends only on the current credential being valid, not on a wireless
    // credential being present.
    public boolean canAuthenticate() {
        // The credential is valid
        return bleCredentialManager.currentCredentialIsValid();
    }

    public void authenticatePeripheral(BluetoothDevice peripheral) {
        Log.d(TAG, "WLProcess: Authenticate");
        ecdhbleAuthenticator.authenticatePeripheral(peripheral);
    }

    public void logout() {
        ecdhbleAuthenticator.logout();
    }

    public void onConnect() {
        delegate.onConnect();
    }

    public void onConnected() {
        delegate.onConnected();
    }

    public void onDisconnected() {
        // Closes and resets the authenticator before the delegate is told.
        disconnect();
        delegate.onDisconnected();
    }

    public void onError(AuthenticatorError error) {
        delegate.onError(error);
    }

    public void onSessionEstablished() {
        // Initialize buffer and event processing status
        buffer = null;
        blockListReceived = false;
        resetEventProcessing();

        // Send local credential
        Log.d(TAG, "WLProcess: Send mobile credential");
        String currentLocalCredential = bleCredentialManager.getCurrentCredential().cardBlob;
        // The card blob is sent as the first 32 hex characters (16 bytes) and then the rest, so it
        // must hold at least 32 characters.
        String dataPart1 = currentLocalCredential.substring(0, 32);
        String dataPart2 = currentLocalCredential.substring(32);
        ecdhbleAuthenticator.sendHex(dataPart1);
        ecdhbleAuthenticator.sendHex(dataPart2);

        // Send wireless credential
        String currentWirelessCredential = bleCredentialManager.getWirelessCredential();
        if (currentWirelessCredential != null) {
            Log.d(TAG, "WLProcess: Send wireless credential");
            // Subtype 0 is the same subtype under which a received wireless credential is stored.
            sendData(currentWirelessCredential, 0);
        } else {
            Log.d(TAG, "WLProcess: Send card not initialized");
            ecdhbleAuthenticator.sendHex(ICTBLEConstants.ICTPacketCardNotInitialised);
        }
    }

    public void onReceived(byte[] data) {
        // Process incoming data
        if (processingEvents != null) {
            // During event forwarding, every incoming packet is taken as the reply to the event
            // sent last, whatever its type.
            processNextEvent(data);
        } else {
            // Get blob type
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // The two start-of-packet bytes are skipped without being checked.
            ICTBlobProcessor.getUint8(byteBuffer);
            ICTBlobProcessor.getUint8(byteBuffer);
            int packetType = ICTBlobProcessor.getUint8(byteBuffer);
            int subType = ICTBlobProcessor.getUint8(byteBuffer);

            // Handle data
            if (packetType == ICTUpdatePointProtocolPacketTypeInfo && subType == ICTUpdatePointProtocolSubTypeAllBlobsSent) {
                // If the update point does not have a block list, remove the current block list
                if (!blockListReceived) {
                    // No block list came during this session, so any locally stored one is
                    // dropped.
                    bleCredentialManager.removeBlockList();
                }

                // Send site key refresh
                Log.d(TAG, "WLProcess: Request site key refresh");
                ecdhbleAuthenticator.sendHex(ICTBLEConstants.ICTPacketRequestSiteKeyRefresh);
            } else if (packetType == ICTUpdatePointProtocolPacketTypeStructure) {   // Structure
                // Get data
                int chunkTotalSize = ICTBlobProcessor.getUint16(byteBuffer);
                // The little-endian header fields are read in the same order chunkData writes
                // them.
                int chunkOffset = ICTBlobProcessor.getUint16(byteBuffer);
                int chunkSize = ICTBlobProcessor.getUint8(byteBuffer);
                byte[] chunkData = new byte[chunkSize];
                // Throws a BufferUnderflowException if the packet holds fewer payload bytes than
                // chunkSize claims.
                byteBuffer.get(chunkData);

                // Add chunk to buffer
                if (buffer == null) {
                    // Chunks are appended in arrival order; the offset is used only in the
                    // completion test, not to position the data.
                    buffer = chunkData;
                } else {
                    byte[] combined = new byte[buffer.length + chunkSize];
                    System.arraycopy(buffer, 0, combined, 0, buffer.length);
                    System.arraycopy(chunkData, 0, combined, buffer.length, chunkSize);
                    buffer = combined;
                }

                // If all chunks have been received...
                if (chunkTotalSize == chunkOffset + chunkSize) {
                    // Get the structure
                    String structure = ICTHelper.bytesToHex(buffer);

                    // Add the data to the credential storage (Wireless credential or block list)
                    if (subType == 0x00) {
                        // Completion example: with a total of 300, a chunk at offset 0 of size 167
                        // gives 167, which is not complete; the next chunk at offset 167 of size
                        // 133 gives 300, so the structure is stored.
                        Log.d(TAG, "WLProcess: Store wireless credential");
                        bleCredentialManager.storeWirelessCredential(structure);
                    } else if (subType == 0x02) {
                        Log.d(TAG, "WLProcess: Store block list");
                        blockListReceived = true;
                        bleCredentialManager.storeBlockList(structure);
                    }
                    // Cleared even for an unknown subtype, whose structure is discarded.
                    buffer = null;
                }
            } else if (packetType == ICTUpdatePointProtocolPacketTypeSiteKey) {
                // Process site key response
                Log.d(TAG, "WLProcess: Process site key response");
                // Event forwarding starts only after the site key response has been handled.
                ICTSiteKeyResponseHandler.handleSiteRefreshResponse(data, bleCredentialManager);

                // Start event processing
                startEventProcessing();
            }
        }
    }

    // Each chunk goes out as its own sendHex call, after being hex-encoded and passed through
    // padWithZero with 32.
    private void sendData(String data, int formatType) {
        byte[] byteData = ICTHelper.hexStringToByteArray(data);
        List<byte[]> chunks = chunkData(byteData, formatType);
        for (byte[] chunk : chunks) {
            String hex = ICTHelper.bytesToHex(chunk);
            hex = ICTHelper.padWithZero(hex, 32);
            ecdhbleAuthenticator.sendHex(hex);
        }
    }

    // Splits the data into framed chunks of at most 167 payload bytes. For example, 400 bytes
    // yield payloads of 167, 167 and 66 at offsets 0, 167 and 334, each carrying a total size of
    // 400. Empty data yields no chunks, so nothing is sent.
    private List<byte[]> chunkData(byte[] data, int formatType) {
        int combinedTotalSize = data.length;
        List<byte[]> chunks = new ArrayList<>();
        int currentOffset = 0;

        while (currentOffset < combinedTotalSize) {
            // Determine remaining data and chunk size
            int remainingSize = combinedTotalSize - currentOffset;
            int chunkSize = Math.min(remainingSize, ICTUpdatePointProtocolChunkDataSize);

            // Create a byte array for the chunk including the header and payload
            byte[] chunk = new byte[ICTUpdatePointProtocolChunkHeaderSize + chunkSize];

            // Use ByteBuffer for little-endian manipulation
            ByteBuffer byteBuffer = ByteBuffer.wrap(chunk);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);  // Explicitly set to little-endian

            // Write the header fields
            byteBuffer.put((byte) ICTUpdatePointProtocolSOP1); // SOP1
            byteBuffer.put((byte) ICTUpdatePointProtocolSOP2); // SOP2
            byteBuffer.put((byte) ICTUpdatePointProtocolPacketTypeStructure); // PacketType
            byteBuffer.put((byte) formatType); // SubType
            // Total size and offset are written as 16-bit little-endian values, and the chunk size
            // always fits in one byte because it is at most 167.
            byteBuffer.putShort((short) combinedTotalSize); // Total size in little-endian
            byteBuffer.putShort((short) currentOffset); // Chunk offset in little-endian
            byteBuffer.put((byte) chunkSize); // Chunk size

            // Copy chunk data into the payload section
            System.arraycopy(data, currentOffset, chunk, ICTUpdatePointProtocolChunkHeaderSize, chunkSize);

            // Add the chunk to the chunks list
            chunks.add(chunk);

            // Update the offset for the next chunk
            currentOffset += chunkSize;
        }

        return chunks;
    }

    private void disconnect() {
        // Close comes before reset; both also run from onDisconnected.
        ecdhbleAuthenticator.close();
        ecdhbleAuthenticator.reset();
    }

    private String getStoreRef() {
        // Events are stored under the current credential's ID, or under an empty key when there is
        // no current credential.
        return (bleCredentialManager.getCurrentCredential() == null)
                ? ""
                : bleCredentialManager.getCurrentCredential().credentialID;
    }

    //MARK: - Events
    private void resetEventProcessing() {
        // A null list means no event forwarding is in progress, so onReceived parses packets by
        // type.
        processingEvents = null;
        failedEvents = new ArrayList<>();
    }

    private void startEventProcessing() {
        Log.d(TAG, "WLProcess: Start event processing");
        ArrayList<String> events = eventStoreManager.getEvents(getStoreRef());
        // Removals during forwarding act on this copy, not on the list returned by the store.
        processingEvents = new ArrayList<>(events);
        sendNextEvent();
    }

    private void processNextEvent(byte[] data) {
        // The head of the list is the event sent by the last sendNextEvent, so removing it pairs
        // the reply with that event.
        String event = processingEvents.remove(0);
        String response = ICTHelper.bytesToHex(data);
        if (ICTUpdatePointProtocolBlobForwardOffline.equals(response) || ICTUpdatePointProtocolBlobForwardTimeout.equals(response)) {
            failedEvents.add(event);
        }
        // Saving after every reply persists the unsent events plus the failures, so an interrupted
        // run keeps whatever was not yet confirmed.
        storeCurrentEventState();
        sendNextEvent();
    }

    private void sendNextEvent() {
        // An empty or missing list ends the session, including when the store held no events to
        // begin with.
        if (processingEvents == null || processingEvents.size() == 0) {
            Log.d(TAG, "WLProcess: End event processing");
            disconnect();
        } else {
            // The first 40 hex characters (20 bytes) of the stored event are not sent; the
            // remainder goes out as structure subtype 1, so each stored event needs at least 40
            // characters.
            String currentProcessingEvent = processingEvents.get(0).substring(40);
            sendData(currentProcessingEvent, 1);
        }
    }

    private void storeCurrentEventState() {
        // Remaining events come first and failed ones follow.
        ArrayList<String> leftOverEvents = new ArrayList<>(processingEvents);
        leftOverEvents.addAll(failedEvents);
        eventStoreManager.setEvents(getStoreRef(), leftOverEvents);
        eventStoreManager.saveEventStore();
    }
}
