// Stand-in for the in-house key-device wrapper com.view.askey (device code, not served). It takes the
// keys it is given, says yes to the binding steps, has no cloud key, and passes data through
// unchanged: there is no key device to encrypt with.
package com.view.askey.api;

import java.security.SecureRandom;
import java.util.Arrays;

public class ASKeyWrapper {
    private static final ASKeyWrapper INSTANCE = new ASKeyWrapper();
    private byte[] id = new byte[0];

    public static ASKeyWrapper getInstance() {
        return INSTANCE;
    }

    public boolean setId(byte[] id) { this.id = id == null ? new byte[0] : id.clone(); return true; }
    public void savePublicKey(byte[] key) { }
    public void savePrivateKey(byte[] key) { }
    public void storeIDKey(byte[] key) { }
    public void storeIDKeyForAUKey(byte[] key) { }
    public byte[] generateIDKey() { return random(); }
    public byte[] generateIDKeyForAUKey() { return random(); }
    public byte[] getDeviceSN() { return id.clone(); }

    public int connectDev() { return 0; }
    public int disconnectDev(int dev) { return 0; }
    public byte[] EncryptData(int dev, byte[] data) { return data == null ? new byte[0] : data.clone(); }
    public byte[] DecryptData(int dev, byte[] data) { return data == null ? new byte[0] : data.clone(); }

    public boolean match(byte[] serial) { return Arrays.equals(serial, id); }
    public boolean binding(byte[] a, byte[] b, String name) { return true; }
    public boolean unbinding(byte[] a, byte[] b) { return true; }
    public boolean activate(byte[] a, byte[] b) { return true; }
    public boolean forcedUpdate(byte[] a, String name, byte[] b) { return true; }
    public boolean updateBindingInfo(byte[] a, String name, byte[] b, byte[] c) { return true; }

    public boolean cloudAKeyActivate(Object ctx, String s) { return false; }
    public boolean cloudAKeyBinded(Object ctx, String s) { return false; }
    public boolean cloudAKeyForcedUnbind(Object ctx) { return false; }
    public boolean cloudAKeySerialMatch(Object ctx, String s) { return false; }
    public boolean cloudAKeyUnbinding(Object ctx, String s) { return false; }

    private static byte[] random() {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        return b;
    }
}
