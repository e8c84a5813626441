/*
 * Plays the peripheral side of the app's BLE protocol inside Robolectric. As the GATT connection
 * interceptor for its device, it swaps the app's callback for itself and forwards the link events.
 * It answers each app write through written, which counts writes to step through salt, key
 * exchange, proof and then encrypted messages. Every reply goes out as a notification on the
 * receive characteristic, straight into the app's callback. Per-connection state (write count,
 * keys, IV, a half-built structure) lives in fields, so one instance serves repeated sessions and
 * the test can read received, writes and the connection count afterwards.
 */
package co.gartevo.credential.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.gartevo.crypto.ECDHKeyAgreement;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test helper: a peripheral on Robolectric's Bluetooth shadows. It advertises a name and RSSI,
 * accepts the GATT connection with the UART service BLECommsHandler looks for, and answers each
 * write as a TSEC reader (protocol type 0), an update point (7 default vendor, 4 site key) or a
 * wireless lock (3) does, computing its replies from what the app sent.
 */
class SimulatedPeripheral extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    /**
     * Suffix shared by the three UUIDs; the eight-digit prefixes select the service, the notify
     * characteristic and the write characteristic.
     */
    private static final String UART = "-b5a3-f393-e0a9-e50e24dcca9e";
    final BluetoothDevice device;
    /** Salt and key (hex) per protocol type; a TSEC reader's salt is not checked. */
    private final Map<Integer, String[]> keys;
    /**
     * Sent to the app as the second byte of the first notification, choosing which of the user's
     * keys it uses.
     */
    private final int keyNumber;
    /** Hex of what the peripheral gives: wireless credential, block list, event reply, events. */
    String wirelessCredential = "5743".repeat(104), blockList = "424C".repeat(88), eventReply = "A55AD303000000000000000000000000", events = "01529110E9A61CC35789427C9336AFD3";
    /** Plain messages the app sent once the session was up (update points: forwarded events). */
    final List<String> received = new ArrayList<>();
    /** Set when the app still scanned as it connected. */
    boolean scannedWhileConnecting;
    /** Connection attempts still to fail with status 133 before connecting. */
    int failures;

    private BluetoothGattCallback app;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rx;
    /**
     * writes counts the writes in the current connection and selects the step in written; type is
     * the protocol byte of the first write.
     */
    int writes, type;
    /**
     * After each handshake reply, iv holds the last ciphertext block seen or sent, so both
     * directions chain one CBC stream. structure collects chunk data until a structure is
     * complete.
     */
    private byte[] key, salt, rndA, rndB, sessionKey, iv, mine, structure = new byte[0];

    SimulatedPeripheral(String name, int keyNumber, Map<Integer, String[]> keys) {
        // The last address byte comes from the name's hash, so the same name gives the same device
        // each time.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("00:11:22:33:44:%02X", name.hashCode() & 0xff));
        shadowOf(device).setName(name);
        // Robolectric calls onNewGattConnection whenever the app connects to this device.
        shadowOf(device).setGattConnectionInterceptor(this);
        this.keyNumber = keyNumber;
        this.keys = keys;
    }

    /** Delivers one advertisement to the scans running now. */
    void advertise(int rssi) {
        ScanResult result = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : scans()) {
            callback.onScanResult(1, result);
        }
    }

    static Set<ScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    int connections() {
        return shadowOf(device).getBluetoothGatts().size();
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        // A new connection restarts the protocol at the first write.
        writes = 0;
        // Checked at connect time: any scan callback still registered sets the flag, and |= keeps
        // it set across later connections.
        scannedWhileConnecting |= !scans().isEmpty();
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        // From here on, every GATT callback reaches this class first and is passed on to the app.
        shadow.setGattCallback(this);
        // failures keeps decreasing below zero after the last refusal, which keeps this test
        // false.
        if (failures-- > 0) {
            // Posted to the main looper rather than called directly, so the app sees the failure
            // after this interception has returned.
            new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("6e400001" + UART), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rx = new BluetoothGattCharacteristic(UUID.fromString("6e400003" + UART), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The client characteristic configuration descriptor, which the app writes to turn on
        // notifications.
        rx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("6e400002" + UART), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        // The connection is announced from the looper once the service is ready to be discovered.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
        app.onConnectionStateChange(g, status, state);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(g, descriptor, status);
        // Enabled notifications are the cue for the first message: 0xAA and the key number.
        notify(new byte[]{(byte) 0xAA, (byte) keyNumber});
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        // Copied first, so the bytes handled are this write's even if the characteristic's value
        // changes during the app's callback.
        byte[] data = characteristic.getValue().clone();
        app.onCharacteristicWrite(g, characteristic, status);
        try {
            written(data);
        } catch (GeneralSecurityException e) {
            // Callbacks cannot throw checked exceptions, so crypto failures surface as unchecked
            // ones.
            throw new IllegalStateException(e);
        }
    }

    private void written(byte[] data) throws GeneralSecurityException {
        switch (++writes) {
            case 1: // protocol type and salt
                // Byte 0 is the protocol type and bytes 1 to 16 are the salt; the key is the one
                // this peripheral holds for that type.
                type = data[0];
                salt = Arrays.copyOfRange(data, 1, 17);
                key = hex(keys.get(type)[1]);
                // Only non-reader types get a reply: 0xAA, then 0x64 for a matching salt or 0
                // otherwise.
                if (type != 0) {
                    boolean saltValid = Arrays.equals(hex(keys.get(type)[0]), salt);
                    notify(new byte[]{(byte) 0xAA, (byte) (saltValid ? 0x64 : 0)});
                }
                return;
            case 2:
                if (type == 0) { // the app's nonce: answer rndA with rndB rotated
                    // The app's nonce arrives as one block under the key, with a zero IV.
                    rndB = aes(Cipher.DECRYPT_MODE, key, new byte[16], data);
                    rndA = new byte[16];
                    new SecureRandom().nextBytes(rndA);
                    // Using the app's ciphertext as the IV continues its CBC chain. The 32 bytes
                    // are rndA followed by rndB rotated left one byte.
                    byte[] reply = aes(Cipher.ENCRYPT_MODE, key, data, concat(rndA, rotate(rndB)));
                    notify(Arrays.copyOf(reply, 16));
                    notify(Arrays.copyOfRange(reply, 16, 32));
                    // The second block is the last ciphertext, so it becomes the IV for the app's
                    // next write.
                    iv = Arrays.copyOfRange(reply, 16, 32);
                } else { // the app's public key: answer with ours, agree on the session key
                    // The app's public key is taken as the first 65 plaintext bytes.
                    byte[] appKey = Arrays.copyOf(aes(Cipher.DECRYPT_MODE, key, new byte[16], data), 65);
                    ECDHKeyAgreement agreement = new ECDHKeyAgreement();
                    mine = agreement.generateKeyPair();
                    sessionKey = agreement.performKeyAgreement(appKey, salt);
                    // Our 65-byte key plus 15 zero bytes fills exactly five blocks, encrypted with
                    // the last block of the app's write as the IV.
                    notify(aes(Cipher.ENCRYPT_MODE, key, last(data), concat(mine, new byte[15])));
                    // The proof that follows starts a new chain under the session key.
                    iv = new byte[16];
                }
                return;
            case 3:
                // The app proves it holds the key: a reader expects rndA rotated, and other types
                // expect our public key echoed back.
                byte[] plain = aes(Cipher.DECRYPT_MODE, type == 0 ? key : sessionKey, iv, data);
                if (type == 0 && Arrays.equals(plain, rotate(rndA))) {
                    // The reader session key is 16 bytes: the first 4 of rndA, the first 4 of
                    // rndB, the last 4 of rndA, then the last 4 of rndB.
                    sessionKey = concat(concat(Arrays.copyOf(rndA, 4), Arrays.copyOf(rndB, 4)),
                            concat(Arrays.copyOfRange(rndA, 12, 16), Arrays.copyOfRange(rndB, 12, 16)));
                    iv = new byte[16];
                } else if (type != 0 && Arrays.equals(Arrays.copyOf(plain, 65), mine)) {
                    iv = last(data);
                    // A default vendor session ends right after the site key is sent.
                    if (type == 7) {
                        sendSiteKey();
                        disconnect();
                    }
                } else {
                    // A failed proof ends the session here.
                    disconnect();
                }
                return;
            default:
                // Every later write is one encrypted message, and its last block chains to the
                // next.
                byte[] message = aes(Cipher.DECRYPT_MODE, sessionKey, iv, data);
                iv = last(data);
                onMessage(message);
        }
    }

    private void onMessage(byte[] m) throws GeneralSecurityException {
        String hex = ICTHelper.bytesToHex(m);
        if (type == 0) { // reader: the card blob in two parts, then it lets go
            received.add(hex);
            // Two 16-byte messages carry the whole card blob.
            if (received.size() == 2) {
                disconnect();
            }
        } else if (type == 3) { // lock: first asks for the wireless credential, then gives events
            if (!hex.startsWith("AA55")) {
                received.add(hex);
                // Replies with an empty blob: type 2 after the first request, type 0 after later
                // ones.
                send(blob(received.size() == 1 ? 2 : 0, new byte[0]));
            } else {
                sendEvents(ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN));
            }
        } else if (hex.startsWith("A55AD2")) { // update point: a structure in chunks
            ByteBuffer header = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
            // Little-endian header: total length at bytes 4-5, offset at 6-7, chunk size at byte
            // 8, data from byte 9; end is where this chunk stops. For example, a 208-byte
            // structure comes as offset 0 with size 167, then offset 167 with size 41, ending at
            // 208.
            int total = header.getShort(4), end = header.getShort(6) + (m[8] & 0xff);
            structure = concat(structure, Arrays.copyOfRange(m, 9, 9 + (m[8] & 0xff)));
            if (end == total) {
                // Subtype 1 marks events forwarded from a lock, which are recorded and answered
                // with eventReply. Any other finished structure is answered with this peripheral's
                // own structures.
                if (m[3] == 1) {
                    received.add(ICTHelper.bytesToHex(structure));
                    send(hex(eventReply));
                } else {
                    sendStructures();
                }
                // Cleared so the next structure starts empty.
                structure = new byte[0];
            }
        } else if (hex.startsWith("A55AD382")) {
            sendStructures();
        } else if (hex.startsWith("A55AD7")) {
            sendSiteKey();
        } else {
            // Anything else, such as the card blob parts, is simply recorded.
            received.add(hex);
        }
    }

    private void sendStructures() throws GeneralSecurityException {
        // Subtype 0 carries the wireless credential and subtype 2 the block list; the four-byte
        // message after them ends the transfer.
        sendInChunks(0, hex(wirelessCredential));
        sendInChunks(2, hex(blockList));
        send(hex("A55AD300"));
    }

    private void sendInChunks(int subType, byte[] data) throws GeneralSecurityException {
        // Chunks are 167 bytes, so 176 bytes go as 167 and then 9.
        for (int offset = 0; offset < data.length; offset += 167) {
            int size = Math.min(167, data.length - offset);
            ByteBuffer chunk = ByteBuffer.allocate(9 + size).order(ByteOrder.LITTLE_ENDIAN);
            // The header matches what onMessage parses: prefix, subtype, total and offset as
            // little-endian shorts, then size as a byte. Since 167 exceeds a signed byte, the
            // reader masks it with 0xff.
            chunk.put(hex("A55AD2")).put((byte) subType).putShort((short) data.length).putShort((short) offset).put((byte) size);
            send(chunk.put(data, offset, size).array());
        }
    }

    private void sendSiteKey() throws GeneralSecurityException {
        // Prefix and tag, then the type 4 salt and key in plain.
        send(hex("A55AD740494354" + keys.get(4)[0] + keys.get(4)[1]));
    }

    /** Answers a Structure 8 request: a new partial gives one event, an append adds one to the partial sent. */
    private void sendEvents(ByteBuffer request) throws GeneralSecurityException {
        // The request's partial type is a little-endian short at offset 98; 3 means append.
        int partialType = request.getShort(98);
        byte[] event = hex(events);
        byte[] previous = new byte[0];
        if (partialType == 3) {
            // For an append, the previous partial's length is an int at offset 125, and its bytes
            // follow from offset 129.
            previous = new byte[request.getInt(125)];
            request.position(129);
            request.get(previous);
        }
        byte[] payload = concat(previous, event);
        // 28 bytes come before the payload: two ints, 16 zero bytes and the payload length.
        ByteBuffer response = ByteBuffer.allocate(28 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        // A partial type of 2 is answered with 2 and 5; any other type with 1 and 0.
        response.putInt(partialType == 2 ? 2 : 1).putInt(partialType == 2 ? 5 : 0).put(new byte[16]).putInt(payload.length).put(payload);
        // 45 header bytes: 32 zeros, a byte, the four-byte tag, a length, two type bytes, a second
        // length and the partial type. Each length counts the bytes after it: capacity+6 covers
        // 1+1+2+2 header bytes plus the response.
        ByteBuffer s8 = ByteBuffer.allocate(45 + response.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        s8.put(new byte[32]).put((byte) 4).put(hex("40494354")).putShort((short) (response.capacity() + 6));
        s8.put((byte) 1).put((byte) 8).putShort((short) (response.capacity() + 2)).putShort((short) partialType);
        send(blob(8, s8.put(response.array()).array()));
    }

    /** An ICT blob: header, end-of-TLV marker, then the data. */
    private static byte[] blob(int blobType, byte[] data) {
        // The header is 55 bytes: 2 marker bytes, 45 zeros, the blob type, header length 55, data
        // length, 0xffff and a zero byte.
        ByteBuffer blob = ByteBuffer.allocate(55 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        blob.put((byte) 0xAA).put((byte) 0x55).put(new byte[45]).put((byte) blobType);
        blob.putShort((short) 55).putShort((short) data.length).putShort((short) 0xffff).put((byte) 0);
        return blob.put(data).array();
    }

    private void send(byte[] plain) throws GeneralSecurityException {
        // AES/CBC without padding needs whole blocks, so the message is zero-padded: a 4-byte
        // message becomes 16 bytes, and a bare 55-byte blob becomes 64.
        byte[] cipher = aes(Cipher.ENCRYPT_MODE, sessionKey, iv, Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
        // Chaining from the last block sent keeps the IV in step with the app for the next message
        // either way.
        iv = last(cipher);
        // The whole ciphertext goes out in one notification, however many blocks it has.
        notify(cipher);
    }

    private void notify(byte[] value) {
        rx.setValue(value);
        app.onCharacteristicChanged(gatt, rx);
    }

    private void disconnect() {
        // Reported as the peripheral dropping the link, so the app's callback sees a
        // disconnection.
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        // No padding, so every input here must be a multiple of 16 bytes.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] rotate(byte[] b) {
        // Rotates a 16-byte block left by one: 01 02 .. 10 becomes 02 .. 10 01. The copy's 16th
        // slot lies past the input's end and is overwritten with byte 0.
        byte[] r = Arrays.copyOfRange(b, 1, 17);
        r[15] = b[0];
        return r;
    }

    private static byte[] last(byte[] b) {
        // Returns the last 16 bytes, used as the next CBC IV.
        return Arrays.copyOfRange(b, b.length - 16, b.length);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] hex(String hex) {
        return ICTHelper.hexStringToByteArray(hex);
    }
}
