/*
 * Shared constants: peripheral name prefixes, fixed packets written as hex, key references for
 * stored salts and keys, blob type codes and Structure 8 limits.
 */
package co.gartevo.credential.sdk;

/**
 * Constants used within the Bluetooth layer
 */


public class ICTBLEConstants {
    public static final String ICTWirelessVendorId = "0f8fad5b-d9cb-469f-a165-70867728950e";

    /**
     * Advertised names are matched against these with startsWith, and none of these prefixes
     * begins with another, so at most one matches a name.
     */
    public static final String ICTPeripheralNameTSEC = "TSEC";
    public static final String ICTPeripheralNameTSL = "_R";
    public static final String ICTPeripheralNameUpdatePoint = "_U";
    public static final String ICTPeripheralNameWirelessLock = "_W000";
    public static final String ICTPeripheralNameOnlineLock = "_O";

    /**
     * The first two are 32 hex characters, one 16-byte block each; the third is 64, two blocks.
     */
    public static final String ICTPacketRequestSiteKeyRefresh = "A55AD700000000000000000000000000";
    public static final String ICTPacketCardNotInitialised = "A55AD382000000000000000000000000";
    public static final String ICTPacketNotSiteKeyError = "53414D20686173204E6F205369746520424C45204B6579203F3F3F3F3F3F3F3F";

    public static final String ICTKeyReferenceDefaultVendor = "defaultvendor";
    public static final String ICTKeyReferenceSiteVendor = "sitevendor";
    public static final String ICTKeyReferenceTSEC = "tsec";

    public static final int ICTBlobTypeCredential = 0x00;
    public static final int ICTBlobTypeEvent = 0x01;
    public static final int ICTBlobTypeSettings = 0x02;
    public static final int ICTBlobTypeStructure8 = 0x08;

    public static final int ICTStructure8EventFreeSpace = 48;
    public static final int ICTStructure8PartialResumeDataLength = 20;
    /**
     * Sent as the max-bytes field of each append-partial event request.
     */
    public static final int ICTStructure8MaxBytes = 960;
}
