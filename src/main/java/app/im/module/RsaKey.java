/*
 * Generates an RSA key pair and keeps its public exponent, modulus and private exponent as hex
 * strings, exposing them singly or concatenated. The constructor retries generation until the
 * modulus and private exponent strings both have exactly keySize/4 characters, so later code can
 * split or reverse them by fixed width. getPrivateKey can emit both values in reversed byte order
 * for the akey.usb target.
 */
package app.im.module;

import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;


import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class RsaKey {
    private String publicExponent;
    private String modulus;
    private String privateExponent;
    public RsaKey(int keySize) {
        boolean isGen = true;
        while (isGen) {

            KeyPairGenerator keyPairGen = null;
            try {

                keyPairGen = KeyPairGenerator.getInstance("RSA");
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
                // Leaves all three fields null, so getPublicKey and getPrivateKey then return
                // null.
                return;
            }
            keyPairGen.initialize(keySize);
            KeyPair keyPair = keyPairGen.generateKeyPair();
            RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
            RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
            BigInteger publicE = publicKey.getPublicExponent();
            BigInteger publicN = publicKey.getModulus();

            BigInteger privateD = privateKey.getPrivateExponent();

            // The exponent goes through the byte-array helper, while the modulus and private
            // exponent use BigInteger.toString(16), which drops leading zeros.
            String HexE = StringUtils2.getHexString(publicE.toByteArray());
            String HexN = publicN.toString(16);
            String HexD = privateD.toString(16);

            publicExponent = HexE;
            modulus = HexN;
            privateExponent = HexD;

            // With keySize 1024 both strings must be 256 characters long; a private exponent below
            // 16^255 prints fewer digits and forces another round.
            if (modulus.length() != ((keySize / 8) * 2)
                    || privateExponent.length() != ((keySize / 8) * 2)) {
                AppLogger.w("RSAKey", "generate key size illegal, regenerate it.");
                isGen = true;
            } else {
                isGen = false;
            }

        }

        AppLogger.e("RSAKey", "generate RSA keys");
    }

    public String getN() {
        return modulus;
    }

    public String getE() {
        return publicExponent;
    }

    public String getD() {
        return privateExponent;
    }

    public String getPublicKey() {
        if (modulus == null || publicExponent == null
                || privateExponent == null) {
            return null;
        }
        // The public form is the modulus followed directly by the exponent, with no separator.
        StringBuffer sb = new StringBuffer();
        sb.append(modulus);
        sb.append(publicExponent);
        return sb.toString();
    }

    public String getPrivateKey(String way) {
        if (modulus == null || publicExponent == null
                || privateExponent == null) {
            return null;
        }
        String n = modulus;
        String reverseN = "";
        // way must be non-null. For akey.usb the hex string is reversed two characters at a time,
        // flipping the byte order, so "a1b2c3" becomes "c3b2a1". The even length enforced by the
        // constructor keeps every pair whole.
        if (way.equals("akey.usb")) {
            while (n.length() > 0) {
                reverseN += n.substring(n.length() - 2);
                n = n.substring(0, n.length() - 2);
            }
            n = reverseN;
        }

        String d = privateExponent;
        String reverseD = "";
        if (way.equals("akey.usb")) {
            while (d.length() > 0) {
                reverseD += d.substring(d.length() - 2);
                d = d.substring(0, d.length() - 2);
            }
            d = reverseD;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(n);
        sb.append(d);
        return sb.toString();
    }

}
