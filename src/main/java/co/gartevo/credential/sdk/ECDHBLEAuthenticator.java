/*
 * Runs a key exchange over a BLE link and then carries encrypted traffic. Each reply arrives
 * through onReceived, which advances a step counter: step0 sends the protocol type and stored
 * salt, step1 sends this side's public key encrypted with the stored key, and step2 decrypts the
 * peer's key and derives the session key. Every later packet is then decrypted with that key. One
 * IV field is chained through each encrypt and decrypt in both directions, so messages must be
 * handled in the order they occur. The static context must be set before construction, because the
 * constructor hands it to BLECommsHandler.
 */
package co.gartevo.credential.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.gartevo.crypto.ECDHKeyAgreement;

import java.util.Arrays;

class ECDHBLEAuthenticator implements BLEAuthenticator, BLECommsHandlerEventListener {
    private final static String TAG = ECDHBLEAuthenticator.class.getName();
    static Context context;
    private OnAuthenticatorEventListener delegate;
    private BLECommsHandler commsHandler;
    private ECDHKeyAgreement keyAgreement = new ECDHKeyAgreement();
    private BLECredentialManager credentialManager;
    private String keyReference;
    private int protocolType;

    /**
     * 0, 1 and 2 select the handshake stage; 3 and above route data to next.
     */
    private int step = 0;
    /**
     * Starts as sixteen zero bytes and is then replaced by the last 16 bytes of each ciphertext
     * sent or received, so each message's IV depends on the one before it.
     */
    private byte[] newIV = new byte[16];
    // Null until step2 agrees the session key, and again after reset.
    private byte[] sessionKey;

    ECDHBLEAuthenticator(BLECredentialManager manager, String reference, int protocolType, OnAuthenticatorEventListener delegate) {
        this.delegate = delegate;
        this.credentialManager = manager;
        this.keyReference = reference;
        this.protocolType = protocolType;
        this.commsHandler = new BLECommsHandler(context, delegate, this);
    }

    @Override
    public void logout() {

    }

    @Override
    public void authenticatePeripheral(BluetoothDevice device) {
        this.commsHandler.connect(device);
    }

    @Override
    public void close() {
        this.commsHandler.close();
    }


    @Override
    public void onReceived(byte[] data) {
        switch(step) {
            case 0: step0(data); break;
            case 1: step1(data); break;
            case 2: step2(data); break;
            default: next(data); break;
        }
    }

    /**
     * Restores every per-session value, so a new connection starts with a fresh key pair, an
     * all-zero IV and no session key.
     */
    @Override
    public void reset() {
        this.step = 0;
        this.newIV = new byte[16];
        this.sessionKey = null;
        this.keyAgreement = new ECDHKeyAgreement();
        this.commsHandler.reset();
    }

    private void step0(byte[] data) {
        if(data[0] != (byte)0xaa) {
            this.commsHandler.disconnect();
            return;
        }

        String salt = credentialManager.getSalt(keyReference);
        if(salt == null) {
            this.commsHandler.disconnect();
            return;
        }

        byte[] saltData = ICTHelper.hexStringToByteArray(salt);
        // One protocol-type byte followed by the salt, so the arraycopy fits a salt of at most 16
        // bytes, that is 32 hex characters.
        byte[] reply = new byte[17];
        reply[0] = (byte)protocolType;
        System.arraycopy(saltData,0, reply, 1, saltData.length);

        BLECommand command = new BLECommand(null,null, null, reply, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        this.commsHandler.queueCommand(command);

        step++;
    }

    private void step1(byte[] data) {
        if(data[0] != (byte)0xaa || data[1] != 0x64) {
            Log.d(TAG, "WLProcess: Salt validation failed");
            this.delegate.onError(AuthenticatorError.SaltInvalid);
            this.commsHandler.disconnect();
            return;
        }

        // Pads the public key with 15 zero bytes: a 65-byte key, the size step2 reads from the
        // peer, becomes 80 bytes, which is five 16-byte blocks.
        byte[] keyData = ICTHelper.concatenateByteArrays(this.keyAgreement.generateKeyPair(), new byte[15]);
        // Encrypted under the long-term key stored for keyReference, not a session key, with the
        // IV still at its initial zeros.
        byte[] encryptedKeyData = credentialManager.performEncryptData(keyReference, keyData, newIV);

        BLECommand command = new BLECommand(null,null, null, encryptedKeyData, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        this.commsHandler.queueCommand(command);

        // The peer's reply in step2 is decrypted with this IV, so it must come from the ciphertext
        // just queued.
        this.newIV = Arrays.copyOfRange(encryptedKeyData, encryptedKeyData.length - 16, encryptedKeyData.length);

        step++;
    }

    private void step2(byte[] data) {
        if(data.length < 65) {
            Log.d(TAG, "WLProcess: Step 2: Error not the correct byte length");
            this.delegate.onError(AuthenticatorError.SessionFailed);
            this.commsHandler.disconnect();
            return;
        }

        byte[] decryptedData = credentialManager.performDecryptData(keyReference, data, newIV);

        if(decryptedData == null) {
            Log.d(TAG, "WLProcess: Step 2: Error could not decrypt data");
            this.delegate.onError(AuthenticatorError.SessionFailed);
            this.commsHandler.disconnect();
            return;
        }

        byte[] peerPublicKey = Arrays.copyOfRange(decryptedData, 0, 65);
        // The salt is looked up again here and fed into the agreement, so steps 0 and 2 both
        // depend on the same stored salt.
        this.sessionKey = this.keyAgreement.performKeyAgreement(peerPublicKey, ICTHelper.hexStringToByteArray(credentialManager.getSalt(keyReference)));

        if(this.sessionKey == null) {
            Log.d(TAG, "WLProcess: Step2: Session key agreement failed");
            this.delegate.onError(AuthenticatorError.SessionFailed);
            this.commsHandler.disconnect();
            return;
        }

        // The IV chain restarts from zeros for the session key, and sendData below is its first
        // use.
        newIV = new byte[16];
        // Echoes the peer's own public key, padded as in step1 and encrypted under the new session
        // key.
        this.sendData(ICTHelper.concatenateByteArrays(peerPublicKey, new byte[15]));

        step++;
        this.delegate.onSessionEstablished();
    }

    private void next(byte[] data) {
        byte[] decryptedData = ICTHelper.decrypt(sessionKey, newIV, data);
        // The IV is taken from the received ciphertext, not the plaintext, so the next message in
        // either direction chains from this packet.
        this.newIV = Arrays.copyOfRange(data, data.length - 16, data.length);

        Log.d(TAG, "WLProcess: Received Data: " + ICTHelper.bytesToHex(decryptedData));
        this.delegate.onReceived(decryptedData);
    }

    @Override
    public void sendData(byte[] data) {
        // Nothing is sent before a session key exists.
        if (this.sessionKey == null) {
            return;
        }
        byte[] encryptedData = ICTHelper.encrypt(sessionKey, newIV, data);
        this.newIV = Arrays.copyOfRange(encryptedData, encryptedData.length - 16, encryptedData.length);

        BLECommand command = new BLECommand(null,null, null, encryptedData, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        this.commsHandler.queueCommand(command);
    }

    void sendHex(String hex) {
        // Input must be whole 16-byte blocks, 32 hex characters each, such as the one-block
        // site-key refresh packet; anything else is only logged.
        if(hex.length() % 32 != 0 || this.sessionKey == null) {
            Log.d("Send data:", hex);
            return;
        }

        if(this.sessionKey.length != 16) {
            Log.d("Send data:", hex);
            return;
        }


        Log.d(TAG, "WLProcess: Send Data: "  + hex);

        byte[] data = ICTHelper.hexStringToByteArray(hex);
        byte[] cipher = ICTHelper.encrypt(this.sessionKey,this.newIV, data);

        if(cipher != null) {
            BLECommand command = new BLECommand(null,null, null, cipher, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            this.commsHandler.queueCommand(command);

            // The IV advances only when encryption returned data, so a null result leaves the
            // chain as it was.
            this.newIV = Arrays.copyOfRange(cipher, cipher.length - 16, cipher.length);
        }

    }
}
