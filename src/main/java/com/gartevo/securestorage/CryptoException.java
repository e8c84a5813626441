package com.gartevo.securestorage;

/** A keystore or cipher failure while encrypting, decrypting or reading a stored secret. */
class CryptoException extends Exception {
    CryptoException(PluginError error) {
        super(error.getMessage());
    }

    CryptoException(PluginError error, Exception cause) {
        super(error.getMessage(), cause);
    }
}
