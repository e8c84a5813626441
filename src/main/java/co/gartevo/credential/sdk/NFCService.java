package co.gartevo.credential.sdk;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

/**
 * The {@code NFCService} class is a Host Card Emulation (HCE) service
 * that allows a device to emulate an NFC card.
 * It processes APDU (Application Protocol Data Unit) commands sent by an NFC reader,
 * and responds with a predefined encrypted credential if available.
 *
 * <p>This service compares incoming commands against the supported select command,
 * and returns either a success response or an error code.</p>
 */
public class NFCService extends HostApduService {

    private static final String TAG = "NFCService";

    /**
     * The APDU command to select the application by AID.
     */
    private static final String SELECT_APDU = "00A4040005F000F52310";

    /**
     * Not Supported status code (SW: 6A81).
     */
    private static final byte[] NOT_SUPPORTED = ICTHelper.hexStringToByteArray("6A81");

    /**
     * Unknown Application status code (SW: 6A82).
     */
    private static final byte[] UNKNOWN_APPLICATION = ICTHelper.hexStringToByteArray("6A82");

    /**
     * Success status code (SW: 9000).
     */
    private static final byte[] OK_COMMAND = ICTHelper.hexStringToByteArray("9000");

    /**
     * Stores the encrypted response data to be sent to the NFC reader.
     */
    public static byte[] encryptedResponse;

    /**
     * Indicates whether the NFC emulation service is currently enabled.
     */
    public static boolean enabled = true;


    /**
     * Returns response data followed by a two-byte status word. While disabled it returns null, so
     * this call gives the reader no response.
     */
    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        byte[] responseBytes = null;
        // enabled and encryptedResponse are static and read on every command, so a change applies
        // from the next APDU onward.
        if (enabled) {
            String command = ICTHelper.bytesToHex(commandApdu);

            // The whole command must match exactly. A select with any extra byte, such as an Le
            // field, is answered as not supported.
            if (SELECT_APDU.equals(command)) {
                // Handle valid select command
                if (!hasCredential()) {
                    Log.i(TAG, "hce credential has not been loaded");
                    responseBytes = ICTHelper.concatenateByteArrays(ICTHelper.hexStringToByteArray(""), UNKNOWN_APPLICATION);
                } else {
                    Log.d(TAG, "received command " + command);
                    // The loaded credential is sent followed by 9000.
                    responseBytes = ICTHelper.concatenateByteArrays(encryptedResponse, OK_COMMAND);
                }
            } else {
                // Handle invalid command
                Log.d(TAG, "received unexpected command " + command);
                responseBytes = ICTHelper.concatenateByteArrays(ICTHelper.hexStringToByteArray(""), NOT_SUPPORTED);
            }
        }
        return responseBytes;
    }

    @SuppressWarnings("unused")
    @Override
    public void onDeactivated(int reason) {
        Log.d(TAG, "Card deactivated. Reason: " + reason);
    }

    /**
     * Checks whether the NFC emulation service has a loaded credential.
     *
     * @return {@code true} if a valid NFC credential is available, {@code false} otherwise.
     */
    private boolean hasCredential() {
        return encryptedResponse != null;
    }
}
