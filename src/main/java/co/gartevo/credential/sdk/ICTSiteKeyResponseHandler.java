/*
 * Parses a site-key response and stores the site vendor salt and key in BLECredentialManager. The
 * packet must start with a 7-byte validator matching a fixed hex sequence, followed by a 32-byte
 * block; any bytes after these are ignored.
 */
package co.gartevo.credential.sdk;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

class ICTSiteKeyResponseHandler {
    private final static String ICTUpdatePointDefaultProtocolSOP1Validator = "A55AD740494354";
    private final static int ICTUpdatePointDefaultProtocolExpectedLength = 39;
    private final static String TAG = ICTSiteKeyResponseHandler.class.getName();

    static void handleSiteRefreshResponse(byte[] packet, BLECredentialManager credentialManager) {
        // 39 is 7 validator bytes plus 32 key bytes; a shorter packet is logged and dropped.
        if (packet.length < ICTUpdatePointDefaultProtocolExpectedLength) {
            Log.e(TAG, "WLProcess: Invalid key response");
            return;
        }
        // 7-byte start-of-packet validator
        ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        byte[] sop1 = new byte [7];
        buffer.get(sop1);
        if (!Arrays.equals(ICTHelper.hexStringToByteArray(ICTUpdatePointDefaultProtocolSOP1Validator), sop1)) {
            Log.e(TAG, "WLProcess: Validator does not match");
            return;
        }
        // 32 bytes: 16-byte salt followed by 16-byte key
        byte[] vendorKey = new byte[32];
        buffer.get(vendorKey);

        // A block equal to the not-site-key error constant is treated as a failure, and nothing is
        // stored.
        if (Arrays.equals(ICTHelper.hexStringToByteArray(ICTBLEConstants.ICTPacketNotSiteKeyError), vendorKey)) {
            Log.e(TAG, "WLProcess: Failed to retrieve site key");
            return;
        }

        // The first 16 bytes become a 32-character hex salt; the last 16 are stored as the raw
        // key, both under the site vendor reference.
        String salt = ICTHelper.bytesToHex(Arrays.copyOfRange(vendorKey, 0, 16));
        byte[] key = Arrays.copyOfRange(vendorKey, 16, 32);

        credentialManager.storeSalt(ICTBLEConstants.ICTKeyReferenceSiteVendor, salt);
        credentialManager.storeKey(ICTBLEConstants.ICTKeyReferenceSiteVendor, key);
    }
}
