package com.gartevo.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/**
 * Elliptic-curve Diffie-Hellman on P-256 with one key pair per instance. The session key is the
 * first 16 bytes of SHA-256(shared secret || salt).
 */
public class ECDHKeyAgreement {
    private KeyPair keyPair;

    /**
     * Makes this instance's key pair and returns its public key uncompressed: 0x04, X, Y (65 bytes).
     */
    public byte[] generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = generator.generateKeyPair();
            ECPoint point = ((ECPublicKey) keyPair.getPublic()).getW();
            byte[] result = new byte[65];
            result[0] = 0x04;
            System.arraycopy(unsigned32(point.getAffineX()), 0, result, 1, 32);
            System.arraycopy(unsigned32(point.getAffineY()), 0, result, 33, 32);
            return result;
        } catch (Exception e) {
            throw new IllegalStateException("P-256 is not available", e);
        }
    }

    /**
     * Agrees with the peer's 65-byte uncompressed public key; null when the key is bad or no key
     * pair was generated.
     */
    public byte[] performKeyAgreement(byte[] peerPublicKey, byte[] salt) {
        try {
            if (keyPair == null || peerPublicKey == null || peerPublicKey.length != 65 || peerPublicKey[0] != 0x04) {
                return null;
            }
            ECParameterSpec params = ((ECPublicKey) keyPair.getPublic()).getParams();
            ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(peerPublicKey, 1, 33)),
                    new BigInteger(1, Arrays.copyOfRange(peerPublicKey, 33, 65)));
            PublicKey peer = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, params));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(peer, true);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(agreement.generateSecret());
            digest.update(salt);
            return Arrays.copyOf(digest.digest(), 16);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] unsigned32(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[32];
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, result, 32 - length, length);
        return result;
    }
}
