package co.gartevo.credential.sdk;

/**
 * Handles the structure of requests and responses to a peripheral
 */

class ICTBlob {
    /**
     * When built, data holds the whole blob. When parsed, it holds only the bytes after the
     * end-of-TLV marker.
     */
    int blobType;
    byte[] data;

    ICTBlob(int blobType, byte[] data) {
        this.blobType = blobType;
        this.data = data;
    }
}
