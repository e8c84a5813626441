/*
 * Declares the cipher steps the secure storage needs. A cipher is first obtained for a named key,
 * for encryption or for decryption with a stored IV, and then turns a string into ciphertext plus
 * IV, or back.
 */
package com.gartevo.securestorage;

import android.content.Context;

import javax.crypto.Cipher;

/** Ciphers over a key per alias kept in the Android keystore. */
interface CryptographyManager {

    Cipher getInitializedCipherForEncryption(String keyName, boolean invalidateOnEnrollment, Context context) throws CryptoException;

    Cipher getInitializedCipherForDecryption(String keyName, byte[] initializationVector, Context context) throws CryptoException;

    EncryptedData encryptData(String plaintext, Cipher cipher) throws CryptoException;

    String decryptData(byte[] ciphertext, Cipher cipher) throws CryptoException;
}
