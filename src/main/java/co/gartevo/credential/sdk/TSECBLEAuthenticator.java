/*
 * Runs a challenge handshake with a BLE peripheral, then encrypts and decrypts its traffic with
 * the agreed session key. onReceived routes each notification by step. In step0 it checks the key
 * number, then sends a protocol byte plus salt and an encrypted nonce. In step1 and step2 it
 * gathers the peripheral's 32-byte reply, checks that our nonce came back rotated, answers with
 * the peripheral's nonce rotated, and derives sessionKey. After that, sendData, sendHex and next
 * all read and replace the shared newIV, each taking the last 16 ciphertext bytes as the next IV,
 * so their order matters.
 */
package co.gartevo.credential.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Arrays;

class TSECBLEAuthenticator implements BLEAuthenticator, BLECommsHandlerEventListener {
    private int step = 0;
    /**
     * step1 writes from index 0 and step2 from index 16, so step2 overwrites anything step1 put
     * past index 15.
     */
    private byte[] rxBuffer = new byte[32];
    private byte[] rndB = new byte[16];
    private byte[] rndB_shifted = new byte[16];
    private byte[] rndA = new byte[16];
    private byte[] rndA_shifted = new byte[16];
    /**
     * Set by sendNonce to our encrypted nonce, by step2 to the second half of rxBuffer and then to
     * zeros, and afterwards to the last block of each message.
     */
    private byte[] newIV = new byte[16];
    // Null until step2 derives the session key, and again after reset.
    private byte[] sessionKey;

    private OnAuthenticatorEventListener delegate;
    private BLECredentialManager credentialManager;

    private String keyReference;
    private int protocolType;
    private BLECommsHandler commsHandler;
    private final static String TAG = "co.gartevo.credential.sdk.TSECBLEAuthenticator";
    static Context context;

    /**
     * Static, so every instance shares it; reset leaves it alone, and only logout puts it back to
     * 1.
     */
    private static int currentKey = 1;

    TSECBLEAuthenticator(BLECredentialManager credentialManager, String identifier, int protocolType, OnAuthenticatorEventListener delegate) {
        this.delegate = delegate;
        this.credentialManager = credentialManager;
        this.keyReference = identifier;
        this.protocolType = protocolType;
        // The handler gets this object as its listener, so peripheral notifications come back
        // through onReceived.
        this.commsHandler = new BLECommsHandler(context, delegate, this);
    }

    @Override
    public void authenticatePeripheral(BluetoothDevice device) {
        commsHandler.connect(device);
    }

    @Override
    public void sendData(byte[] data) {
        // Nothing is sent before a session key exists.
        if (sessionKey == null) {
            return;
        }
        // For a 32-byte ciphertext, bytes 16 to 31 become the IV for the next message in either
        // direction.
        byte[] encryptedData = ICTHelper.encrypt(sessionKey, newIV, data);
        newIV = Arrays.copyOfRange(encryptedData, encryptedData.length - 16, encryptedData.length);
        BLECommand command = new BLECommand(null, null, null, encryptedData, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        commsHandler.queueCommand(command);
    }

    /**
     * Zeroes every handshake buffer and drops the session key, but keeps currentKey.
     */
    public void reset() {
        step = 0;
        rxBuffer = new byte[32];
        rndB = new byte[16];
        rndB_shifted = new byte[16];
        rndA = new byte[16];
        rndA_shifted = new byte[16];
        newIV = new byte[16];
        sessionKey = null;

        commsHandler.reset();
    }

    @Override
    public void close() {
        commsHandler.close();
    }

    @Override
    public void logout() {
        currentKey = 1;
    }

    public void onReceived(byte[] data) {
        // Any step above 2 means the session is up, so data goes to next.
        switch (step) {
            case 0:
                step0(data);
                break;
            case 1:
                step1(data);
                break;
            case 2:
                step2(data);
                break;
            default:
                next(data);
                break;
        }
    }

    private void step0(byte[] data) {
        // The first notification must start with 0xAA and carry the peripheral's key number in its
        // second byte.
        if (data == null || data.length < 2 || data[0] != (byte)0xAA) {
            commsHandler.disconnect();
            return;
        }

        final byte keyNumber = data[1];
        // On a mismatch, the handshake continues in the callback only once the credential manager
        // returns that key.
        if(keyNumber==currentKey) {
            // One protocol byte followed by the hex-decoded salt, which must fit in 16 bytes.
            byte[] command = new byte[17];
            command[0] = (byte) protocolType;
            byte[] salt = ICTHelper.hexStringToByteArray(credentialManager.getSalt(keyReference));
            System.arraycopy(salt, 0, command, 1, salt.length);
            BLECommand first = new BLECommand(null, null, null, command, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            commsHandler.queueCommand(first);

            // Queued after the salt command, and step advances only after both are queued.
            sendNonce();
            step++;
        }
        else{
            final KeyRequestCallback callback = new KeyRequestCallback() {
                @Override
                public void onSuccess(String keyMaterial) {
                    Log.d(TAG, "USER RESULT REFRESHED");
                    byte[] command = new byte[17];
                    // After a key refresh, the first byte is 0 instead of protocolType.
                    command[0] = 0;
                    // Later connections that report this number take the direct path.
                    currentKey= keyNumber;
                    byte[] salt = ICTHelper.hexStringToByteArray(credentialManager.getSalt(keyReference));
                    System.arraycopy(salt, 0, command, 1, salt.length);
                    BLECommand first = new BLECommand(null, null, null, command, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    commsHandler.queueCommand(first);

                    sendNonce();
                    step++;
                }

                @Override
                public void onFailure(String message) {
                    Log.e(TAG,"Failed to get key "+message);
                    delegate.onError(AuthenticatorError.SessionFailed);
                    commsHandler.disconnect();
                }
            };
            credentialManager.requestKeyForKeyNumber(keyNumber,callback);
        }
    }

    private void step1(byte[] data) {
        // Null data or data longer than 32 bytes ends the connection.
        if (data == null || data.length > rxBuffer.length) {
            commsHandler.disconnect();
            return;
        }
        for (int i = 0; i < data.length; i++) {
            rxBuffer[i] = data[i];
        }
        step++;
    }

    private void step2(byte[] data) {
        if (data == null || data.length > rxBuffer.length - 16) {
            commsHandler.disconnect();
            return;
        }
        for (int i = 0; i < data.length; i++) {
            rxBuffer[i + 16] = data[i];
        }

        // newIV still holds our encrypted nonce here. Bytes 0 to 15 of the result are the
        // peripheral's nonce, and bytes 16 to 31 are its answer to ours.
        byte[] nonce = credentialManager.performDecryptData(keyReference, rxBuffer, newIV);

        for(int i = 0; i < 16; i++){
            rndA[i] = nonce[i];
        }

        // Left rotation by one: bytes a0..a15 become a1..a15,a0.
        for(int i = 0; i < 16; i++){
            if(i == 0){
                rndA_shifted[15] = nonce[i];
            } else {
                rndA_shifted[i - 1] = nonce[i];
            }
        }

        for (int i = 16; i < 32; i++) {
            rndB_shifted[i - 16] = nonce[i];
            // The second ciphertext block of the challenge becomes the IV for our reply.
            newIV[i - 16] = rxBuffer[i];
        }

        // Only a peripheral holding the key can return our nonce rotated one byte to the left.
        byte[] rndB_rotated = new byte[16];
        for(int i = 0; i < 16; i++){
            rndB_rotated[i] = rndB[(i + 1) % 16];
        }
        if (!MessageDigest.isEqual(rndB_rotated, rndB_shifted)) {
            delegate.onError(AuthenticatorError.SessionFailed);
            commsHandler.disconnect();
            return;
        }

        // Returning the peripheral's nonce rotated shows that this side holds the key as well.
        byte[] encryptedData = credentialManager.performEncryptData(keyReference, rndA_shifted, newIV);
        BLECommand second = new BLECommand(null, null, null, encryptedData, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        commsHandler.queueCommand(second);

        sessionKey = new byte[16];
        // Takes four-byte slices in the order rndA[0..3], rndB[0..3], rndA[12..15], rndB[12..15].
        for(int i = 0; i < 4; i++){
            sessionKey[i] = rndA[i];
            sessionKey[i + 4] = rndB[i];
            sessionKey[i + 8] = rndA[i+12];
            sessionKey[i + 12] = rndB[i+12];
        }

        step++;
        // Session traffic starts again from an all-zero IV.
        newIV = new byte[16];

        delegate.onSessionEstablished();
    }

    private void next(byte[] data) {
        // Fragments shorter than one 16-byte block are dropped without notice.
        if (data == null || data.length < 16) {
            return;
        }
        byte[] plainData = ICTHelper.decrypt(sessionKey, newIV, data);

        // The next IV comes from the received ciphertext, not from the plaintext.
        newIV = Arrays.copyOfRange(data, data.length - 16, data.length);

        Log.d(TAG,"RECEIVING: " + ICTHelper.bytesToHex(plainData));
        delegate.onReceived(plainData);
    }

    private void sendNonce() {
        Log.d(TAG, "sendNonce ******");
        rndB = ICTHelper.randomString(16).getBytes();

        // Our nonce is encrypted under the stored key with a zero IV.
        byte[] encryptedData = credentialManager.performEncryptData(keyReference, rndB, new byte[16]);

        // If encryption yields null, nothing is queued and newIV keeps its old value.
        if(encryptedData != null) {
            newIV = encryptedData;
            BLECommand command = new BLECommand(null, null, null, encryptedData, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            commsHandler.queueCommand(command);
        }
    }

    void sendHex(String hex) {
        // Only whole blocks are sent: 32 hex characters make 16 bytes, so a 40-character string is
        // ignored. A 16-byte session key must also exist.
        if (hex.length() % 32 == 0 && sessionKey != null && sessionKey.length == 16) {
            byte[] data = ICTHelper.hexStringToByteArray(hex);
            byte[] encryptedData = ICTHelper.encrypt(sessionKey, newIV, data);
            if (encryptedData != null) {
                BLECommand command = new BLECommand(null, null, null, encryptedData, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                commsHandler.queueCommand(command);
                // Unlike in sendData, the IV advances only after a non-null result.
                newIV = Arrays.copyOfRange(encryptedData, encryptedData.length - 16, encryptedData.length);
            }
        }
    }
}
