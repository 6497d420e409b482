// Stand-in for the in-house native crypto library com.view.akcencrypt (not served), doing the work with
// the JDK's crypto. Keys are P-256 pairs: a private key is the 32-byte scalar, a public key the 64 bytes
// X||Y. Key agreement is ECDH, derivations are HMAC-SHA256, data is AES-128-CBC with PKCS#5 padding
// (each call stands alone: 512 plain bytes give 528 cipher bytes, as the file code expects).
package com.view.akcencrypt.api;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AKCEncryptWrapper {
    private static final AKCEncryptWrapper INSTANCE = new AKCEncryptWrapper();
    private ECParameterSpec curve;

    public static AKCEncryptWrapper getInstance() {
        return INSTANCE;
    }

    /** Sender side: own identity and one-time private keys, the peer's signed, identity and one-time public keys. */
    public byte[] NativeSenderRootKey(byte[] idPriv, byte[] otkPriv, byte[] peerSignPub, byte[] peerIdPub, byte[] peerOtkPub) {
        return rootKey(dh(idPriv, peerSignPub), dh(otkPriv, peerIdPub), dh(otkPriv, peerSignPub), dh(idPriv, peerOtkPub));
    }

    /** Receiver side: the sender's identity and one-time public keys, own signed, identity and one-time private keys. */
    public byte[] NativeReceiverRootKey(byte[] peerIdPub, byte[] peerOtkPub, byte[] signPriv, byte[] idPriv, byte[] otkPriv) {
        return rootKey(dh(signPriv, peerIdPub), dh(idPriv, peerOtkPub), dh(signPriv, peerOtkPub), dh(otkPriv, peerIdPub));
    }

    /** The chain key after {@code count} steps from the root key; step n+1 is NativeChainKeyNext of step n. */
    public byte[] NativeChainKey(byte[] rootKey, int count) {
        byte[] key = rootKey;
        for (int i = 0; i < count && key != null; i++) {
            key = NativeChainKeyNext(key);
        }
        return key;
    }

    public byte[] NativeChainKeyNext(byte[] chainKey) {
        return hmac(chainKey, new byte[]{2});
    }

    /** 64 bytes: message key (16), IV (16) and MAC key (32). */
    public byte[] NativeMessageKeyAndIVAndMac(byte[] chainKey, byte[] messageMF) {
        byte[] a = hmac(chainKey, concat(messageMF, new byte[]{1}));
        byte[] b = hmac(chainKey, concat(messageMF, new byte[]{3}));
        return a == null || b == null ? null : concat(a, b);
    }

    /** 32 bytes: head key (16) and head IV (16), the same for both ends of a pair. */
    public byte[] NativeMessageHeadKey(byte[] selfIdPriv, byte[] peerIdPub) {
        byte[] secret = dh(selfIdPriv, peerIdPub);
        return secret == null ? null : hmac(secret, "head".getBytes());
    }

    public byte[] NativeMessageMF(byte[] data) {
        return sha256(data);
    }

    public byte[] NativeMessageHMAC(byte[] data, byte[] macKey) {
        return hmac(macKey, data);
    }

    /** The library's signature takes no key: a SHA-256 digest of the data. */
    public byte[] NativeSignature(byte[] data) {
        return sha256(data);
    }

    /** 1 when the signature matches the data, else 0. */
    public int NativeVerifySignature(byte[] data, byte[] signature) {
        byte[] expected = sha256(data);
        return expected != null && MessageDigest.isEqual(expected, signature) ? 1 : 0;
    }

    public byte[] NativeEncryptData(byte[] data, int len, byte[] key, byte[] iv) {
        return aes(Cipher.ENCRYPT_MODE, data, len, key, iv);
    }

    /** Null when the data does not decrypt under the key. */
    public byte[] NativeDecryptData(byte[] data, int len, byte[] key, byte[] iv) {
        return aes(Cipher.DECRYPT_MODE, data, len, key, iv);
    }

    private static byte[] aes(int mode, byte[] data, int len, byte[] key, byte[] iv) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv, 0, 16));
            return c.doFinal(data, 0, len);
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] rootKey(byte[]... secrets) {
        for (byte[] s : secrets) {
            if (s == null) return null;
        }
        return sha256(concat(concat(secrets[0], secrets[1]), concat(secrets[2], secrets[3])));
    }

    private synchronized ECParameterSpec curve() throws Exception {
        if (curve == null) {
            AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
            p.init(new ECGenParameterSpec("secp256r1"));
            curve = p.getParameterSpec(ECParameterSpec.class);
        }
        return curve;
    }

    /** ECDH of a 32-byte private key and a 64-byte (X||Y) public key; null for a malformed key. */
    private byte[] dh(byte[] priv, byte[] pub) {
        try {
            if (priv == null || pub == null || pub.length < 64) return null;
            int o = pub.length - 64;
            KeyFactory kf = KeyFactory.getInstance("EC");
            ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(pub, o, o + 32)),
                    new BigInteger(1, Arrays.copyOfRange(pub, o + 32, o + 64)));
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(kf.generatePrivate(new ECPrivateKeySpec(new BigInteger(1, priv), curve())));
            ka.doPhase(kf.generatePublic(new ECPublicKeySpec(w, curve())), true);
            return ka.generateSecret();
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            if (key == null || data == null) return null;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return data == null ? null : MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        if (a == null || b == null) return null;
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
