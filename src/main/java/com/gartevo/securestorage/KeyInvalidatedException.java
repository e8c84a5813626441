/*
 * CryptoException carrying the plugin error BIOMETRIC_NO_SECRET_FOUND.
 */
package com.gartevo.securestorage;

class KeyInvalidatedException extends CryptoException {

    KeyInvalidatedException() {
        super(PluginError.BIOMETRIC_NO_SECRET_FOUND);
    }

}
