/*
 * Runs the wireless-lock exchange over an ECDH-authenticated BLE session, acting as the
 * authenticator's listener and passing connection and error callbacks to the delegate. On session
 * start it sends the stored block list if there is one, or else the wireless credential. Incoming
 * bytes build up in a buffer until a whole blob parses. A credential blob starts event retrieval,
 * a settings blob triggers the wireless credential, and structure-8 responses drive a loop that
 * stores event data and requests more until no events remain or the per-credential limit is
 * reached. Every ending path goes through disconnect, which schedules onDisconnected one second
 * later on the main thread.
 */
package co.gartevo.credential.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

// Wireless lock protocol handler that forwards the Bluetooth callbacks to a delegate
@SuppressWarnings({"FieldCanBeLocal", "unused"})
class ICTWirelessLockProtocolHandler implements ICTBLEProtocol, OnAuthenticatorEventListener {
    // Holds bytes of a blob that is not yet complete; it is emptied at session start and after
    // each parsed blob.
    private byte[] buffer = new byte[0];
    // Error reason from the lock that makes the handler skip ahead and request the next event
    // instead of disconnecting.
    private final static int ICTWirelessLockEventErrorInvalidArgument = 22;
    // At most one event blob is kept per credential; both isStoreFull and retrieveEvents compare
    // against this.
    private final static int ICTWirelessLockMaxEventBlobs = 1;
    // Measured in bytes, so each sendHex carries at most 480 hex characters.
    private final static int ICTWirelessLockProtocolChunkSize = 240;
    private final static String TAG = ICTWirelessLockProtocolHandler.class.getName();

    // SDK
    private final BLECredentialManager bleCredentialManager;
    OnAuthenticatorEventListener delegate;
    private final ECDHBLEAuthenticator ecdhbleAuthenticator;
    private final ICTEventStoreManager eventStoreManager;

    ICTWirelessLockProtocolHandler(BLECredentialManager bleCredentialManager, ICTEventStoreManager eventStoreManager, OnAuthenticatorEventListener delegate) {
        this.bleCredentialManager = bleCredentialManager;
        this.delegate = delegate;
        // Uses the same site-vendor key reference as the update point handler, but the Blob
        // protocol type.
        this.ecdhbleAuthenticator = new ECDHBLEAuthenticator(bleCredentialManager, ICTBLEConstants.ICTKeyReferenceSiteVendor, ICTProtocolType.Blob.getValue(), this);
        this.eventStoreManager = eventStoreManager;
    }

    public boolean canAuthenticate() {
        // A wireless credential is available
        return bleCredentialManager.getWirelessCredential() != null;
    }

    public void authenticatePeripheral(BluetoothDevice peripheral) {
        // Without a wireless credential nothing happens and no callback is raised.
        if (bleCredentialManager.getWirelessCredential() != null) {
            Log.d(TAG, "WLProcess: Authenticate");
            ecdhbleAuthenticator.authenticatePeripheral(peripheral);
        }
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
        if (ecdhbleAuthenticator != null) {
            ecdhbleAuthenticator.close();
            ecdhbleAuthenticator.reset();
        }
        if (delegate != null) {
            delegate.onDisconnected();
        }
    }

    public void onError(AuthenticatorError error) {
        delegate.onError(error);
    }

    public void onSessionEstablished() {
        // Drops any partial bytes left over from an earlier session.
        buffer = new byte[0];
        String blockList = bleCredentialManager.getBlockList();
        if (blockList != null) {
            Log.d(TAG, "WLProcess: Send block list");
            sendData(blockList);
        } else {
            String currentWirelessCredential = bleCredentialManager.getWirelessCredential();
            Log.d(TAG, "WLProcess: Send wireless credential");
            sendData(currentWirelessCredential);
        }
    }

    public void onReceived(byte[] data) {
        // Each fragment is appended and the whole buffer is parsed again; parseBlob returns null
        // until a complete blob is present.
        buffer = ICTHelper.concatenateByteArrays(buffer, data);
        ICTBlob blob = ICTBlobProcessor.parseBlob(buffer);

        // If the blob is incomplete, return
        if (blob == null) {
            return;
        }

        // Clear the buffer for the parsed content
        buffer = new byte[0];

        if (blob.blobType == ICTBLEConstants.ICTBlobTypeCredential) {
            // A credential blob from the lock starts the event retrieval loop.
            retrieveEvents();
        } else if (blob.blobType == ICTBLEConstants.ICTBlobTypeSettings) {
            String currentWirelessCredential = bleCredentialManager.getWirelessCredential();
            Log.d(TAG, "WLProcess: Send wireless credential");
            // A settings blob is answered with the wireless credential, even when the session
            // opened by sending a block list.
            sendData(currentWirelessCredential);
        } else {
            if (blob.blobType != ICTBLEConstants.ICTBlobTypeStructure8) {
                disconnect();
                return;
            }
            // Unparseable responses end the session.
            ICTStructure8Response s8Response = ICTBlobProcessor.parseS8Response(blob);
            if (s8Response == null) {
                disconnect();
                return;
            } else if (s8Response instanceof ICTStructure8NewPartialResponse) {  // S8NewPartialResponse
                ICTStructure8NewPartialResponse pResponse = (ICTStructure8NewPartialResponse) s8Response;
                // With card events pending, the partial data is added as a new event entry and
                // used to seed the next request. With none, control falls through and the session
                // disconnects.
                if (pResponse.totalCardEvents > 0) {
                    eventStoreManager.addEvent(getStoreRef(), ICTHelper.bytesToHex(pResponse.partial));
                    sendData(ICTHelper.bytesToHex(ICTBlobProcessor.buildEventRequestCommand(pResponse.partial).data));
                    return;
                }
            } else if (s8Response instanceof ICTStructure8AppendPartialResponse) {  // S8AppendPartialResponse
                ICTStructure8AppendPartialResponse apResponse = (ICTStructure8AppendPartialResponse) s8Response;
                // The partial data is appended to the last stored event and saved. Requests
                // continue only while the lock reports remaining events and the store is below its
                // limit.
                eventStoreManager.appendEvent(getStoreRef(), ICTHelper.bytesToHex(apResponse.partial));
                eventStoreManager.saveEventStore();
                if (apResponse.eventsRemaining > 0 && !isStoreFull()) {
                    sendData(ICTHelper.bytesToHex(ICTBlobProcessor.buildEventRequestCommand(null).data));
                    return;
                }
            }

            // Request the next event if the lock reported an invalid argument
            if (s8Response instanceof ICTStructure8ErrorResponse && ((ICTStructure8ErrorResponse) s8Response).reason == ICTWirelessLockEventErrorInvalidArgument && !isStoreFull()) {
                // Reason 22 skips to the next event request, but only while the store has room.
                sendData(ICTHelper.bytesToHex(ICTBlobProcessor.buildEventRequestCommand(null).data));
                return;
            }

            // Default disconnect
            disconnect();
        }
    }

    //MARK: - Sending and receiving
    private void disconnect() {
        // Disconnect
        final Handler handler = new Handler(Looper.getMainLooper());
        // Returns at once; close, reset and the delegate notification happen one second later on
        // the main looper.
        handler.postDelayed(this::onDisconnected, 1000);
    }

    // Resumes the last stored event if it is not full. With no stored events, it sends a request
    // with no seed. One full event already reaches the limit of 1, so it disconnects without a
    // request.
    private void retrieveEvents() {
        ArrayList<String> events = eventStoreManager.getEvents(getStoreRef());
        byte[] lastEvent = null;
        String lastEventHex = (events.size() == 0) ? null : events.get(events.size() - 1);
        if (lastEventHex != null) {
            if (!isEventBlobFull(lastEventHex)) {
                lastEvent = ICTHelper.hexStringToByteArray(lastEventHex);
            }
        }
        if (lastEvent == null && events.size() >= ICTWirelessLockMaxEventBlobs) {
            disconnect();
        } else {
            sendData(ICTHelper.bytesToHex(ICTBlobProcessor.buildEventRequestCommand(lastEvent).data));
        }
    }

    private void sendData(String data) {
        // Padding is applied to the whole hex string before it is split into chunks.
        data = ICTHelper.padWithZero(data, 32);
        ArrayList<String> chunks = chunkData(data);
        for (String chunk : chunks) {
            ecdhbleAuthenticator.sendHex(chunk);
        }
    }

    private ArrayList<String> chunkData(String data) {
        int totalLength = data.length();
        ArrayList<String> chunks = new ArrayList<>();

        // For example, 1000 hex characters give chunks of 480, 480 and 40 characters.
        for (int i = 0; i < totalLength; i += ICTWirelessLockProtocolChunkSize * 2) {
            int end = Math.min(totalLength - i, ICTWirelessLockProtocolChunkSize * 2) + i;
            chunks.add(data.substring(i, end));
        }

        return chunks;
    }

    private boolean isEventBlobFull(String event) {
        // Strings shorter than 40 hex characters (20 bytes) never count as full.
        if (event == null || event.length() < 40) {
            return false;
        }
        byte[] eventBlob = ICTHelper.hexStringToByteArray(event);
        ByteBuffer byteBuffer = ByteBuffer.wrap(eventBlob);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) byteBuffer).position(16);
        // Reads the little-endian 32-bit value at byte offset 16 (hex characters 32 to 39); the
        // blob counts as full at 912 or more.
        return byteBuffer.getInt() >= 912;
    }

    private boolean isStoreFull() {
        // Counts the stored event entries for the current credential against the limit.
        return eventStoreManager.getEvents(getStoreRef()).size() >= ICTWirelessLockMaxEventBlobs;
    }

    private String getStoreRef() {
        // Empty key when no current credential exists; otherwise the credential ID, matching the
        // update point handler.
        return (bleCredentialManager.getCurrentCredential() == null) ? "" : bleCredentialManager.getCurrentCredential().credentialID;
    }
}
