/*
 * Models one Bluetooth hardware key of type akey.bt. It is found by a timed BLE scan, encrypts and
 * decrypts messages and files through ASKeyWrapper device sessions, and keeps a 64-byte binding
 * block on the key that holds a name hash and a PIN hash. binding dispatches on a numeric type to
 * bind, verify, change or clear that block; each path reads it with readMcuBindInfo, interprets it
 * through the nested BindInfo, and writes it back with writeBindInfoToMcu. bindingBeforeInit opens
 * the connection, authenticates and loads device info, and a flag keeps its result until a
 * disconnect or clear resets it.
 */
package app.im.module;

import app.R;
import ak.im.access.Md5Utils;
import ak.im.blue.intface.ScanCallback;
import app.im.sdk.manager.BleProtocolStack;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.settings.ABKeySettingActivity;
import app.chat.utils.AppLogger;
import app.chat.utils.ByteConvert;
import app.chat.utils.StringUtils2;
import app.util.StringUtils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.ISI.ISISD.SDCObj;
import com.view.askey.api.ASKeyWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Keys are equal when their paths match and sort by descending signal strength, so a list of scan
 * results can be ordered strongest first.
 */
@SuppressLint("NewApi")
public class ABKey extends BaseABKey implements Comparable<ABKey> {
    /**
     * Sixty-four zero bytes (getBindSize returns getBlockSize). clearBindInfo writes this image to
     * wipe a binding and checks its write result against this length.
     */
    private static final byte[] emptyBlock = new byte[ABKey.getBindSize()];


    /**
     * Length of the binding block in bytes; always the same as getBlockSize, so 64.
     */
    static int getBindSize() {
        return getBlockSize();
    }
    private byte[] deviceSn;
    /**
     * Signal strength from the scan callback that created this key; compareTo orders keys by it.
     */
    private int rssi;
    private final ASKeyWrapper keyWrapper = ASKeyWrapper.getInstance();
    private final SDCObj sdcObj = SDCObj.getInstance();
    //绑定之前没有做完初始化，用于识别方便
    private boolean bindingBeforeInitDone = false;

    /**
     * A new key starts with type akey.bt and status detached; scanDevice sets its path and rssi
     * afterwards.
     */
    public ABKey() {
        super();
        type = "akey.bt";
        status = "detached";
    }

    /**
     * Appends the path, which scanDevice sets to the Bluetooth address, to the base name with an
     * underscore between them.
     */
    @Override
    public String getName() {
        return super.getName() + '_' + this.path;
    }

    @Override
    public byte[] getDeviceSN() {

        return deviceSn;
    }

    public int getRssi() {

        return rssi;
    }

    public void setRssi(int rssi) {

        this.rssi = rssi;
    }

    @Override
    public boolean setId(byte[] id) {

        return this.keyWrapper.setId(id);
    }

    @Override
    public boolean setPublicKey(byte[] pubkey) {

        // Returns true whatever the wrapper does with the key, because no result from
        // savePublicKey is checked; setPrivateKey below behaves the same way.
        this.keyWrapper.savePublicKey(pubkey);
        return true;
    }

    @Override
    public boolean setPrivateKey(byte[] prikey) {

        this.keyWrapper.savePrivateKey(prikey);
        return true;
    }

    @Override
    public byte[] generateIdKey(String encryptMode) {
        byte[] IDKey;
        // The three akey mode strings use the wrapper's standard ID key, and every other mode
        // string takes the AUKey variant. A null mode throws NullPointerException.
        if (encryptMode.equals("akey.tf") || encryptMode
                .equals("akey.bt") || encryptMode.equals("akey.sw")) {
            IDKey = this.keyWrapper.generateIDKey();
        } else {
            IDKey = this.keyWrapper.generateIDKeyForAUKey();
        }
        AppLogger.i("ABKey", "IDKey generated");
        return IDKey;
    }

    @Override
    public boolean storeIdKey(String encryptMode, byte[] idKey) {

        // The non-akey branch expects at least 256 bytes. The two 128-byte halves each pass
        // through revertByteArray and are rejoined in their original order. Bytes past 256 are
        // dropped, and a shorter array throws ArrayIndexOutOfBoundsException.
        if (encryptMode.equals("akey.tf") || encryptMode
                .equals("akey.bt") || encryptMode.equals("akey.sw")) {
            this.keyWrapper.storeIDKey(idKey);
        } else {
            byte[] firstHalf = new byte[128];
            byte[] secondHalf = new byte[128];
            System.arraycopy(idKey, 0, firstHalf, 0, firstHalf.length);
            System.arraycopy(idKey, firstHalf.length, secondHalf, 0, secondHalf.length);
            byte[] firstReversed = StringUtils.revertByteArray(firstHalf);
            byte[] secondReversed = StringUtils.revertByteArray(secondHalf);
            byte[] r = new byte[firstReversed.length + secondReversed.length];
            System.arraycopy(firstReversed, 0, r, 0, firstReversed.length);
            System.arraycopy(secondReversed, 0, r, firstReversed.length, secondReversed.length);
            this.keyWrapper.storeIDKeyForAUKey(r);
        }

        // Returns true on both branches, whatever the wrapper did with the key.
        return true;
    }

    @Override
    public boolean fileEncrypt(String plainPath, String encrPath) {
        final String TAG = "ABKey";
        AppLogger.i(TAG, "fileEncrypt plain file = " + plainPath + ", encr file = " +
                            encrPath + " by thread " + Thread.currentThread().getId());
        FileInputStream plainFis = null;
        FileOutputStream encrFos;
        File plainFile = new File(plainPath);
        File encrFile = new File(encrPath);
        // If the output cannot be opened, the input stream is already open, so it is closed here
        // before returning false.
        try {
            plainFis = new FileInputStream(plainFile);
            encrFos = new FileOutputStream(encrFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (plainFis != null) {
                try {
                    plainFis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return false;
        }
        // Plaintext goes to the device in 512-byte chunks, the same size getDataBlkSize reports.
        byte[] srcBlock = new byte[512];
        long srcLen = plainFile.length();
        long tgtLen = 0;
        // One device session covers the whole file, and the finally block releases it even when a
        // read or write throws.
        int dev = this.keyWrapper.connectDev();
        try {
            int readLen;
            while ((readLen = plainFis.read(srcBlock)) != -1) {
                // A short final read is passed as a trimmed copy so leftover bytes from the
                // previous chunk are not encrypted; a 1200-byte file is sent as 512, 512 and 176
                // bytes.
                byte[] retBlock = this.keyWrapper.EncryptData(dev,
                        readLen == srcBlock.length ? srcBlock : Arrays.copyOf(srcBlock, readLen));
                encrFos.write(retBlock, 0, retBlock.length);
                // tgtLen sums the encrypted output and is only logged, since an encrypted block
                // may differ in length from its plaintext.
                tgtLen += retBlock.length;
                AppLogger.i(TAG, "plain block len = " + srcBlock.length +
                                    ", encr block len = " + retBlock.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            this.keyWrapper.disconnectDev(dev);
            try {
                plainFis.close();
                encrFos.flush();
                encrFos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        AppLogger.i(TAG, "file Encrypt: src len = " + srcLen + ", tgt len = " + tgtLen);
        return true;
    }

    @Override
    public boolean fileDecrypt(String encrPath, String plainPath) {
        final String TAG = "ABKey";
        AppLogger.i(TAG, "Decrypt encr file = " + encrPath + ", plain file = " + plainPath +
                            " by thread " + Thread.currentThread().getId());
        FileInputStream cipherFis = null;
        FileOutputStream plainFos;
        File plainFile = new File(plainPath);
        File cipherFile = new File(encrPath);
        try {
            cipherFis = new FileInputStream(cipherFile);
            plainFos = new FileOutputStream(plainFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (cipherFis != null) {
                try {
                    cipherFis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return false;
        }
        long cipherLen = cipherFile.length();
        // Ciphertext is read in 528-byte chunks (512 + 16). Each chunk lines up with one encrypted
        // block only when every full 512-byte plaintext block encrypted to 528 bytes; the last
        // chunk may be shorter.
        byte[] cipherBlock = new byte[16 + 512];
        int blockSize = 512 + 16;//文件以此大小分块，最后一块大小可能不是512的整数倍
        int blockNumber = (int) cipherLen / blockSize;
        long padding = (cipherLen % blockSize);
        long tgtLen = 0;

        // As in fileEncrypt, one device session spans the whole file and is released in finally.
        int dev = this.keyWrapper.connectDev();
        try {
            int readLen;
            while ((readLen = cipherFis.read(cipherBlock)) != -1) {
                // A short last chunk is trimmed before decryption so no stale bytes from the
                // previous read are passed along.
                byte[] retBlock = this.keyWrapper.DecryptData(dev,
                        readLen == cipherBlock.length ? cipherBlock : Arrays.copyOf(cipherBlock, readLen));
                plainFos.write(retBlock, 0, retBlock.length);
                tgtLen += retBlock.length;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            this.keyWrapper.disconnectDev(dev);
            try {
                cipherFis.close();
                plainFos.flush();
                plainFos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        AppLogger.i(TAG, "file Decrypt: src len = " + cipherLen + ", tgt len = " + tgtLen);
        return true;
    }

    @Override
    public boolean binding(int bindingType, String cypher, String newpasswd, String
            currpasswd) throws ConnectionDisconnectedException {
        // The cypher string's bytes go at the start of a 64-byte zero buffer, so the hashed name
        // always covers 64 bytes including the trailing zeros. A string longer than 64 bytes
        // throws ArrayIndexOutOfBoundsException.
        byte[] name = new byte[64];
        byte[] bs = cypher.getBytes();
        System.arraycopy(bs, 0, name, 0, bs.length);
        // Selects the operation by bindingType; an unknown value returns false without touching
        // the device.
        switch (bindingType) {
            case 0: {
                // Binds only when the stored block is empty or already carries this name; only on
                // success is the low-battery threshold then set.
                boolean ok = bindNewInfo(name, newpasswd.getBytes());
                if (ok) {
                    bindingAfterInit();
                }
                return ok;
            }
            case 1:
                // Verifies newpasswd against the stored PIN hash; an all-zero stored PIN half
                // passes for any input.
                return checkPinHash(newpasswd.getBytes());
            case 2:
                // changePin checks its first argument against the stored PIN and stores the hash
                // of its second. So here newpasswd must match the current PIN, and currpasswd
                // becomes the new one.
                return changePin(newpasswd.getBytes(), currpasswd.getBytes());
            case 3:
            case 6:
                // Writes an all-zero block to erase the binding. On success the pre-bind flag is
                // cleared, so bindingBeforeInit must succeed again before it reports true.
                boolean ok = restoreBindInfo();
                if (ok) {
                    this.bindingBeforeInitDone = false;
                }
                return ok;
            case 4:
                // Compares the stored name hash with the hash of the padded 64-byte name buffer
                // built above.
                return checkNameHash(name);
            case 5:
                // Stores currpasswd as the PIN without checking the existing one.
                return changePin(null, currpasswd.getBytes());
            default:
                return false;
        }
    }

    @Override
    public byte[] messageEncrypt(byte[] message) {
        // Each call opens and closes its own device session, unlike the file methods, which keep
        // one session for a whole file.
        int devId = this.keyWrapper.connectDev();
        byte[] cipher = this.keyWrapper.EncryptData(devId, message);
        this.keyWrapper.disconnectDev(devId);
        return cipher;
    }

    @Override
    public byte[] messageDecrypt(byte[] cipher) {
        int devId = this.keyWrapper.connectDev();
        byte[] message = this.keyWrapper.DecryptData(devId, cipher);
        this.keyWrapper.disconnectDev(devId);
        return message;
    }

    /**
     * Scans with the default window of 4500 ms.
     */
    public static synchronized void scanDevice(final ScanListener listener) {
        scanDevice(listener, 4500);
    }

    /**
     * Blocks the calling thread for the whole timeout, then stops the scan. The method is
     * synchronized on the class, so two scans through it cannot overlap. An interrupt only
     * shortens the wait, and the scan is still stopped.
     */
    public static synchronized void scanDevice(final ScanListener listener, long timeout) {
        BleProtocolStack.getInstance().startScan(new ScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                String path = device.getAddress();
                String devname = device.getName();
                // Devices without an advertised name are ignored before any key object is built.
                if (devname == null) {
                    return;
                }
                ABKey key = new ABKey();
                key.setPath(path);
                key.setRssi(rssi);
                // A key is reported only when the advertised name is ABKEY followed by the
                // device's own address with colons removed and upper-cased. Every matching
                // callback builds a new ABKey, so a device reported more than once reaches the
                // listener more than once.
                String keyname = "ABKEY" + path.replace(":",
                        "").toUpperCase();
                if (keyname.equals(devname)) {
                    if (listener != null) {
                        listener.onScan(key);
                    }
                }
            }
        });
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        BleProtocolStack.getInstance().stopScan();
    }

    /**
     * Runs a task between the passthrough connect and disconnect commands and stops at the first
     * step that fails, so a failed connect or task returns before disconnect is sent.
     */
    private boolean runWork(Task task) throws ConnectionDisconnectedException {
        if (!this.connect()) {
            AppLogger.d("ABKey", "connect error!");
            return false;
        }
        if (!task.work()) {
            AppLogger.d("ABKey", "work error!");
            return false;
        }
        if (!this.disconnect()) {
            AppLogger.d("ABKey", "disconnect error!");
            return false;
        }

        return true;
    }

    public boolean connect() throws ConnectionDisconnectedException {
        // Success needs a response flagged as a result whose data the native parser accepts with
        // 0. Missing data, any other parser value or a NotAccessException gives false.
        byte[] packet = this.sdcObj.NativeGenConnectCmd();
        ResponseFrame rsp = null;
        try {
            rsp = this.sendPassthroughCommand(packet, (byte) 0x0);
        } catch (NotAccessException e) {
            e.printStackTrace();
            return false;
        }
        if (this.isFailedResponse(rsp)) {
            return false;
        }
        byte[] contents = rsp.getResponseData();
        if (contents == null) {
            return false;
        }
        if (this.sdcObj.NativeParseConnectCmdResult(contents) == 0) {
            return true;
        }

        return false;
    }

    public boolean disconnect() throws ConnectionDisconnectedException {
        // Unlike connect, the response data is not parsed: any non-null response flagged as a
        // result counts as success. An access exception leaves rsp null, which isFailedResponse
        // reports as failure.
        byte[] packet = this.sdcObj.NativeGenDisconnectCmd();
        ResponseFrame rsp = null;
        try {
            rsp = this.sendPassthroughCommand(packet, (byte) 0x21);
        } catch (NotAccessException e) {
            e.printStackTrace();
        }
        return !this.isFailedResponse(rsp);
    }

    public void testTF() throws ConnectionDisconnectedException {
        // Sends a read command for one binding block and discards whatever comes back.
        byte[] packet = this.sdcObj.NativeGenReadDataCmd(ABKey.getBindSize());
        try {
            this.sendPassthroughCommand(packet, (byte) 0x40);
        } catch (NotAccessException e) {
            e.printStackTrace();
        }
    }

    private boolean bindNewInfo(byte[] mcuUser, byte[] pin) throws ConnectionDisconnectedException {
        boolean writeOK = false;
        // getPageCount works out to 1 for a 64-byte block, so the whole bind block sits in one
        // page and a single write stores it.
        byte pagenum = ABKey.getPageCount();//需保证bind块放在同1个page中,写1次就能完成
        // The block size is passed as the offset argument. checkNameHash, changePin and
        // checkPinHash make the same call, so all of them read the same block.
        byte[] bind = this.readMcuBindInfo(pagenum, (short) ABKey.getBlockSize());
        if (bind == null) {
            AppLogger.d("ABKey", "bind2 response is null");
            return false;
        }
        AppLogger.i("ABKey", "bind info nameHash=" + BindInfo.parseBindInfo(bind).nameHash);
        BindInfo bindInfo;
        try {
            bindInfo = BindInfo.newBindInfo(mcuUser, pin);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
        // An all-zero block means nothing is bound yet, and the new block is written straight
        // away. Otherwise the stored name hash, read from where toByteArray right-aligns it, must
        // equal the new one; for a 32-byte hash getNameLength is 0 and bytes 0 to 31 are compared.
        // A different name makes the bind fail, while the same name overwrites the PIN hash.
        if (!Arrays.equals(bind, ABKey.newBindInfoBuffer())) {
            AppLogger.d("ABKey", "bind info not null!");
            byte[] name = new byte[ABKey.getBlockSize() / 2 - bindInfo.getNameLength()];
            System.arraycopy(bind, bindInfo.getNameLength(), name, 0, name.length);
            if (!Arrays.equals(bindInfo.nameToByteArray(), name)) {
                return false;
            }
        }
        // The written block holds the name hash in bytes 0 to 31 and the PIN hash in bytes 32 to
        // 63.
        byte[] w = bindInfo.toByteArray();
        AppLogger.d("ABKey", "bindInfo length " + w.length);

        writeOK = this.writeBindInfoToMcu(pagenum, w);
        return writeOK;
    }

    /**
     * Passthrough form of a fresh bind inside one runWork session. It reads the block and writes
     * only if the first 64 bytes are all zero; the write parser must then return 0.
     */
    private boolean writeNewBindInfo(final byte[] name, final byte[] pin) throws
            ConnectionDisconnectedException {
        boolean ok = this.runWork(new Task() {
            @Override
            public boolean work() throws ConnectionDisconnectedException {
                byte[] packet = ABKey.this.sdcObj.NativeGenReadDataCmd(ABKey.getBindSize());
                ResponseFrame rsp = null;
                try {
                    rsp = ABKey.this.sendPassthroughCommand(packet, (byte) 0x40);
                } catch (NotAccessException e) {
                    e.printStackTrace();
                    return false;
                }
                if (ABKey.this.isFailedResponse(rsp)) {
                    return false;
                }
                byte[] contents = rsp.getResponseData();
                if (contents == null) {
                    return false;
                }
                byte[] result = ABKey.this.sdcObj.NativeParseReadCmdResult(contents, ABKey
                        .getBindSize());
                if (result == null) {
                    return false;
                }
                // Only the first 64 bytes of the read result are compared against zeros; a shorter
                // result throws ArrayIndexOutOfBoundsException.
                byte[] bindInfo = ABKey.newBindInfoBuffer();
                System.arraycopy(result, 0, bindInfo, 0, bindInfo.length);
                byte[] empty = new byte[bindInfo.length];
                if (!Arrays.equals(bindInfo, empty)) {
                    return false;
                }
                try {
                    rsp = ABKey.this.sendPassthroughCommand(ABKey.this.sdcObj.NativeGenWriteDataCmd(
                            BindInfo.newBindInfo(name, pin).toByteArray()), (byte) 0x30);
                } catch (NotAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    return false;
                }
                if (ABKey.this.isFailedResponse(rsp)) {
                    return false;
                }
                contents = rsp.getResponseData();
                if (contents == null) {
                    return false;
                }
                if (ABKey.this.sdcObj.NativeParseWriteCmdResult(contents, ABKey.getBindSize())
                        == 0) {
                    return true;
                }
                return false;
            }
        });

        return ok;
    }

    /**
     * Writing a fresh zero buffer removes the binding, so afterwards bindNewInfo sees an empty
     * block and accepts any name.
     */
    private boolean restoreBindInfo() throws ConnectionDisconnectedException {
        byte pagenum = ABKey.getPageCount();//需保证bind块放在同1个page中,写1次就能完成
        return this.writeBindInfoToMcu(pagenum, ABKey.newBindInfoBuffer());
    }

    /**
     * Passthrough counterpart of restoreBindInfo: writes emptyBlock inside a runWork session, and
     * the write parser must return 0.
     */
    private boolean clearBindInfo() throws ConnectionDisconnectedException {
        boolean ok = this.runWork(new Task() {
            @Override
            public boolean work() throws ConnectionDisconnectedException {
                byte[] packet = ABKey.this.sdcObj.NativeGenWriteDataCmd(ABKey.emptyBlock);
                ResponseFrame rsp = null;
                try {
                    rsp = ABKey.this.sendPassthroughCommand(packet, (byte) 0x30);
                } catch (NotAccessException e) {
                    e.printStackTrace();
                    return false;
                }
                if (ABKey.this.isFailedResponse(rsp)) {
                    return false;
                }
                byte[] contents = rsp.getResponseData();
                if (contents == null) {
                    return false;
                }
                if (ABKey.this.sdcObj.NativeParseWriteCmdResult(contents, ABKey.emptyBlock
                        .length) == 0) {
                    return true;
                }
                return false;
            }
        });

        return ok;
    }

    /**
     * Reads the block and compares the stored name hash with the Md5Utils hash of the given bytes.
     */
    private boolean checkNameHash(final byte[] mcuUser) throws ConnectionDisconnectedException {
        byte pagenum = ABKey.getPageCount();//需保证bind块放在同1个page中,写1次就能完成
        byte[] bind = this.readMcuBindInfo(pagenum, (short) ABKey.getBlockSize());
        if (bind == null) {
            return false;
        }
        BindInfo bindInfo = BindInfo.parseBindInfo(bind);
        try {
            String myHash = Md5Utils.MD5Hash(mcuUser);
            AppLogger.e("ABKey", "info is " + bindInfo.nameHash + "  byte array" + bindInfo
                    .nameToByteArray());

            AppLogger.e("ABKey", "my info is " + myHash);
            byte[] mh = myHash.getBytes();
            // parseBindInfo keeps any leading zero bytes that toByteArray put before a short hash.
            // So a short local hash is left-padded with zeros to 32 bytes before comparing; a
            // 30-byte hash gets two zero bytes in front.
            if (mh.length < 32) {
                byte[] temp = new byte[32];
                System.arraycopy(mh, 0, temp, 32 - mh.length, mh.length);
                return bindInfo.nameHash.equals(new String(temp));
            }
            return bindInfo.nameHash.equals(myHash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Passthrough form of the name check: it parses the read result directly and compares it with
     * the unpadded hash.
     */
    private boolean checkNameHashOnDevice(final byte[] name) throws
            ConnectionDisconnectedException {
        boolean ok = this.runWork(new Task() {
            @Override
            public boolean work() throws ConnectionDisconnectedException {
                byte[] packet = ABKey.this.sdcObj.NativeGenReadDataCmd(ABKey.getBlockSize());
                ResponseFrame rsp = null;
                try {
                    rsp = ABKey.this.sendPassthroughCommand(packet, (byte) 0x40);
                } catch (NotAccessException e) {
                    // An access failure leaves rsp null, and the next check turns that into false.
                    e.printStackTrace();
                }
                if (ABKey.this.isFailedResponse(rsp)) {
                    return false;
                }
                byte[] contents = rsp.getResponseData();
                if (contents == null) {
                    return false;
                }
                byte[] result = ABKey.this.sdcObj.NativeParseReadCmdResult(contents, ABKey
                        .getBlockSize());
                if (result == null) {
                    return false;
                }
                BindInfo bindInfo = BindInfo.parseBindInfo(result);
                try {
                    return bindInfo.nameHash.equals(Md5Utils.MD5Hash(name));
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });

        return ok;
    }

    /**
     * last is the PIN to verify, and null skips verification. newPin's hash replaces the stored
     * PIN hash, and the name hash is written back unchanged.
     */
    private boolean changePin(byte[] last, byte[] newPin) throws ConnectionDisconnectedException {
        byte pagenum = ABKey.getPageCount();//需保证bind块放在同1个page中,写1次就能完成
        byte[] bind = this.readMcuBindInfo(pagenum, (short) ABKey.getBlockSize());
        if (bind == null) {
            return false;
        }
        BindInfo bindInfo = BindInfo.parseBindInfo(bind);
        try {
            if (last != null) {
                // When the stored PIN half is all zeros, pinHash holds the NULL marker, so
                // verification compares against that marker rather than a stored hash.
                if (!bindInfo.pinHash.equals(Md5Utils.MD5Hash(last))) {
                    return false;
                }
            }
            bindInfo.pinHash = Md5Utils.MD5Hash(newPin);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
        return this.writeBindInfoToMcu(pagenum, bindInfo.toByteArray());
    }

    /**
     * Passthrough version of changePin inside one runWork session. It reads the block, verifies
     * the old PIN when one is given, then writes the updated block and requires the write parser
     * to return 0.
     */
    private boolean changePinOnDevice(final byte[] oldPin, final byte[] newPin) throws
            ConnectionDisconnectedException {
        boolean ok = this.runWork(new Task() {
            @Override
            public boolean work() throws ConnectionDisconnectedException {
                byte[] packet = ABKey.this.sdcObj.NativeGenReadDataCmd(ABKey.getBindSize());
                ResponseFrame rsp = null;
                try {
                    rsp = ABKey.this.sendPassthroughCommand(packet, (byte) 0x40);
                } catch (NotAccessException e) {
                    e.printStackTrace();
                }
                if (ABKey.this.isFailedResponse(rsp)) {
                    return false;
                }
                byte[] contents = rsp.getResponseData();
                if (contents == null) {
                    return false;
                }
                byte[] result = ABKey.this.sdcObj.NativeParseReadCmdResult(contents, ABKey
                        .getBindSize());
                if (result == null) {
                    return false;
                }
                BindInfo bindInfo = BindInfo.parseBindInfo(result);
                try {
                    if (oldPin != null) {
                        if (!bindInfo.pinHash.equals(Md5Utils.MD5Hash(oldPin))) {
                            return false;
                        }
                    }
                    bindInfo.pinHash = Md5Utils.MD5Hash(newPin);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    return false;
                }
                try {
                    rsp = ABKey.this.sendPassthroughCommand(ABKey.this.sdcObj.NativeGenWriteDataCmd(
                            bindInfo.toByteArray()), (byte) 0x30);
                } catch (NotAccessException e) {
                    e.printStackTrace();
                }
                if (ABKey.this.isFailedResponse(rsp)) {
                    return false;
                }
                contents = rsp.getResponseData();
                if (contents == null) {
                    return false;
                }
                if (ABKey.this.sdcObj.NativeParseWriteCmdResult(contents, ABKey.getBindSize())
                        == 0) {
                    return true;
                }
                return false;
            }
        });
        return ok;
    }

    /**
     * Verifies a PIN against the stored block; a block whose PIN half is all zeros passes for any
     * PIN.
     */
    private boolean checkPinHash(byte[] pin) throws ConnectionDisconnectedException {
        byte pagenum = ABKey.getPageCount();//需保证bind块放在同1个page中,写1次就能完成
        byte[] bind = this.readMcuBindInfo(pagenum, (short) ABKey.getBlockSize());
        if (bind == null) {
            return false;
        }
        BindInfo bindInfo = BindInfo.parseBindInfo(bind);
        try {

            if (bindInfo.pinHash.equals("NULL")) {
                AppLogger.e("ABKey", "pin hash is NULL, also pass.");
                return true;
            }
            AppLogger.e("ABKey", "abkey namehash " + bindInfo.nameHash);
            AppLogger.e("ABKey", "abkey pinhash check");
            return bindInfo.pinHash.equals(Md5Utils.MD5Hash(pin));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Passthrough PIN check without the NULL-marker shortcut, so the result depends only on
     * comparing the stored string with the hash.
     */
    private boolean checkPinHashOnDevice(final byte[] pin) throws ConnectionDisconnectedException {
        boolean ok = this.runWork(new Task() {
            @Override
            public boolean work() throws ConnectionDisconnectedException {
                byte[] packet = ABKey.this.sdcObj.NativeGenReadDataCmd(ABKey.getBindSize());
                ResponseFrame rsp = null;
                try {
                    rsp = ABKey.this.sendPassthroughCommand(packet, (byte) 0x40);
                } catch (NotAccessException e) {
                    e.printStackTrace();
                }
                if (ABKey.this.isFailedResponse(rsp)) {
                    return false;
                }
                byte[] contents = rsp.getResponseData();
                if (contents == null) {
                    return false;
                }
                byte[] result = ABKey.this.sdcObj.NativeParseReadCmdResult(contents, ABKey
                        .getBindSize());
                if (result == null) {
                    return false;
                }
                BindInfo bindInfo = BindInfo.parseBindInfo(result);
                try {
                    return bindInfo.pinHash.equals(Md5Utils.MD5Hash(pin));
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });

        return ok;
    }

    /**
     * Treats a missing response the same as a negative one, so callers can fall through after
     * catching NotAccessException.
     */
    private boolean isFailedResponse(ResponseFrame rsp) {
        return rsp == null || !rsp.isResults();
    }

    @Override
    protected String getMacAddress() {
        return this.getPath();
    }

    /**
     * Returns the raw response data, or null on an access error, a missing response or a response
     * not flagged as a result; callers treat null as failure. The length of the data is not
     * checked here.
     */
    public byte[] readMcuBindInfo(final byte pagenum, final short offset) throws
            ConnectionDisconnectedException {
        ResponseFrame rsp = null;
        try {
            rsp = this.sendMcuReadWriteCommand((byte) 0x0, pagenum, ByteConvert.shortToByteArray
                    (offset), null);
        } catch (NotAccessException e1) {
            e1.printStackTrace();
            return null;
        }
        if (rsp == null) {
            AppLogger.d("ABKey", "readMcuBindInfo responseFrame is null");
            return null;
        }

        if (!rsp.isResults()) {
            AppLogger.d("ABKey", "readMcuBindInfo reqCod error");
            return null;
        }

        return rsp.getResponseData();
    }

    /**
     * Sends the block with a null offset; success is just the response's result flag.
     */
    public boolean writeBindInfoToMcu(final byte pagenum, final byte[] info) throws
            ConnectionDisconnectedException {
        AppLogger.i("ABKey", "writeBindInfoToMcu");
        ResponseFrame rsp = null;
        try {
            rsp = this.sendMcuReadWriteCommand((byte) 0x21, pagenum, null, info);
        } catch (NotAccessException e) {
            e.printStackTrace();
            return false;
        }
        if (rsp == null) {
            AppLogger.d("ABKey", "writeBindInfoToMcu responseFrame is null");
            return false;
        }
        return rsp.isResults();
    }

    @Override
    public byte[] challenge(byte[] challenge) {
        return null;
    }

    /**
     * 获取分块大小
     *
     * @return ABKEY分块大小
     */
    @Override
    public int getDataBlkSize() {

        return 512;
    }

    @Override
    public int getDataMtuSize() {

        // Same 512 as the data block size.
        return 512;
    }

    /**
     * 开启Command
     */
    @Override
    public boolean startCommand() {
        // No command session is needed here, so start and stop always report success.
        return true;
    }

    @Override
    public boolean stopCommand() {

        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        ABKey abkey = (ABKey) obj;
        // Only path is compared, so two scan results for one address are equal even with different
        // rssi; a null path on this key throws NullPointerException.
        return this.path.equals(abkey.path);

    }

    public void bindingAfterInit() {
        //设置低电量警告阈值
        try {
            // Exceptions from setting the threshold are caught, so a successful bind is still
            // reported as success.
            this.setLowBatteryWarningLimit(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //绑定最开始的阶段
    public boolean bindingBeforeInit() {
        // infoOk stays true when device info was loaded earlier, so after authentication only a
        // failed first lookup makes the method fail.
        boolean infoOk = true;
        //连接
        if (!this.isConnected()) {
            boolean ok = false;
            // Up to three attempts to open the connection; the first success ends the loop.
            for (int ii = 1; ii <= 3; ii++) {
                ok = this.openConnection();
                if (ok) {
                    break;
                }
            }
            if (!ok) {
                AppLogger.e("ABKey", "openConnection() false");
                return false;
            }
        }

        //accessible authentication
        if (!this.isCanAccess()) {
            // Authentication runs only when the key is not already accessible.
            if (!this.accessAuthentication()) {
                AppLogger.e("ABKey", "accessAuthentication() false");
                return false;
            } else {
                AppLogger.e("ABKey", "accessAuthentication() succ");
            }
        }

        //look info
        try {
            // Device info is fetched once, and its serial number is copied to serialNumber only
            // when the lookup succeeds.
            if (deviceInfo == null) {
                infoOk = this.lookInfoAndState();
                if (infoOk) {
                    this.serialNumber = deviceInfo.getSerialNumber();
                }
            } else {
                AppLogger.e("ABKey", "lookInfoAndState ok");
            }
        } catch (NotAccessException e) {
            e.printStackTrace();
            return false;
        }
        // The flag records the outcome for isBindingBeforeInit; disconnectABKey and a successful
        // restore reset it.
        bindingBeforeInitDone = infoOk;
        return infoOk;
    }

    @Override
    public boolean isBindingBeforeInit() {
        return this.bindingBeforeInitDone;
    }

    public void setBindingBeforeInit(boolean init) {
        this.bindingBeforeInitDone = init;
    }

    @Override
    public void disconnectABKey(boolean userdisconn) {
        // Any disconnect invalidates the pre-bind setup, so the flag is cleared after the base
        // disconnect.
        super.disconnectABKey(userdisconn);
        this.bindingBeforeInitDone = false;
    }

    public static void showUnbindingAlertDialog(final Context context, DialogInterface.OnDismissListener
            dismissListener, DialogInterface.OnCancelListener cancelListener) {
        // Builds a non-cancelable prompt whose negative button is labelled yes and positive button
        // no. No cancels the dialog and fires cancelListener, while yes opens
        // ABKeySettingActivity.
        String msg = context.getString(R.string.abkey_other_unbinding_notify);

        AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(context);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setTitle(context.getResources().getString(R.string.akey_status));
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.setPositiveButton(context.getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                paramDialogInterface.cancel();
            }
        });
        dialog.setNegativeButton(context.getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                Intent intent = new Intent(context, ABKeySettingActivity.class);
                String bindingIdBlockNum = null;
                String[] parts;
                try {
                    // The binding ID is split into at most three parts, and the third, including
                    // any further underscores, is passed as abkey_key; for a_b_c_d the extra is
                    // c_d. A missing or blank third part ends the click without opening the
                    // activity.
                    parts = UserManager.getInstance().getUserMe().getBindingID()
                            .split("_", 3);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.e("ABKey", "get binding id error");
                    parts = null;
                }
                if (parts != null && parts.length >= 3) {
                    bindingIdBlockNum = parts[2];
                }
                if (bindingIdBlockNum == null || bindingIdBlockNum.trim().isEmpty()) {
                    return;
                } else {
                    intent.putExtra("abkey_key", bindingIdBlockNum);
                }
                context.startActivity(intent);
            }
        });
        AlertDialog dia = dialog.create();
        // Listeners are attached to the created dialog before it is shown.
        dia.setOnDismissListener(dismissListener);
        dia.setOnCancelListener(cancelListener);
        dia.show();
    }

    @Override
    public int compareTo(ABKey rhs) {
        // Orders keys by descending rssi so the strongest signal sorts first; a null argument
        // sorts after this key.
        if (rhs == null) {
            return -1;
        }

        if (this.rssi > rhs.rssi) {
            return -1;
        } else if (this.rssi < rhs.rssi) {
            return 1;
        }
        return 0;
    }

    /**
     * Receives, during scanDevice, each key whose advertised name matches its address.
     */
    public interface ScanListener {
        void onScan(ABKey key);
    }

    private static byte getPageCount() {
        // Counts the 512-byte pages needed for one block, rounded up: (64 - 1) / 512 + 1 = 1.
        int facid = ((getBlockSize() - 1) / (512)) + 1;

        return (byte) facid;
    }

    /**
     * Fresh 64-byte zero buffer, used both as the empty-block pattern and as the image that clears
     * a binding.
     */
    private static byte[] newBindInfoBuffer() {

        return new byte[ABKey.getBlockSize()];
    }

    public static boolean checkSn(String sn) {
        // Accepts only 12-character strings, judged by StringUtils2's checks: position 0 decimal,
        // positions 1 to 3 each hex, positions 4 to 7 and 8 to 11 decimal. Any other length
        // returns false, and a null argument throws NullPointerException.
        if (sn.length() == 12) {
            String devtype = sn.substring(0, 1);
            String checkcod = sn.substring(1, 2);
            String usermod = sn.substring(2, 3);
            String proddat = sn.substring(3, 4);
            String procode = sn.substring(4, 8);
            String facid = sn.substring(8, 12);
            if (!StringUtils2.isDecimalString(devtype)) {
                return false;
            }

            if (!StringUtils2.isHexString(checkcod)) {
                return false;
            }

            if (!StringUtils2.isHexString(usermod)) {
                return false;
            }

            if (!StringUtils2.isHexString(proddat)) {
                return false;
            }

            if (!StringUtils2.isDecimalString(procode)) {
                return false;
            }

            if (!StringUtils2.isDecimalString(facid)) {
                return false;
            }

            return true;
        }
        return false;
    }

    private static int getBlockSize() {

        // Size of the binding block; BindInfo splits it into two 32-byte halves.
        return 64;
    }

    /**
     * In-memory view of the 64-byte binding block: a name hash string from bytes 0 to 31 and a PIN
     * hash string from bytes 32 to 63.
     */
    private static class BindInfo {
        private String nameHash = "";
        private String pinHash = "";

        /**
         * Expects at least 64 bytes. Each half becomes a string of all 32 bytes in the platform
         * charset, keeping any zero padding, but a PIN half of all zeros becomes the NULL marker
         * instead.
         */
        public static BindInfo parseBindInfo(byte[] info) {
            BindInfo in = new BindInfo();
            byte[] name_b = new byte[32];
            byte[] pin_b = new byte[32];
            System.arraycopy(info, 0, name_b, 0, name_b.length);
            System.arraycopy(info, name_b.length, pin_b, 0, pin_b.length);
            in.nameHash = new String(name_b);
            int ii;
            for (ii = 0; ii < 32; ii++) {
                if (pin_b[ii] != 0) {
                    break;
                }
            }
            if (ii == 32) {
                in.pinHash = "NULL";
            } else {
                in.pinHash = new String(pin_b);
            }
            return in;
        }

        public byte[] nameToByteArray() {

            return this.nameHash.getBytes();
        }

        public byte[] pinToByteArray() {

            return this.pinHash.getBytes();
        }

        /**
         * Each hash string goes into its own 32-byte half, right-aligned behind leading zeros when
         * shorter: a 30-byte name hash lands in bytes 2 to 31. A hash of exactly 32 bytes fills
         * its half.
         */
        public byte[] toByteArray() {
            byte[] name = this.nameToByteArray();
            byte[] pin = this.pinToByteArray();
            byte[] bind = new byte[ABKey.getBlockSize()];
            AppLogger.e("ABKey", "namehash len " + name.length + ", pinhash len " + pin.length);
            if (name.length < 32) {
                System.arraycopy(name, 0, bind, 32 - name.length, name.length);
            } else {
                System.arraycopy(name, 0, bind, 0, name.length);
            }
            if (pin.length < 32) {
                System.arraycopy(pin, 0, bind, 32 + 32 - pin.length, pin.length);
            } else {
                System.arraycopy(pin, 0, bind, 32, pin.length);
            }

            return bind;
        }

        /**
         * Hashes name and PIN with Md5Utils; from binding, the name is the full 64-byte padded
         * buffer.
         */
        public static BindInfo newBindInfo(byte[] name, byte[] pin) throws NoSuchAlgorithmException {
            BindInfo in = new BindInfo();
            in.nameHash = Md5Utils.MD5Hash(name);
            in.pinHash = Md5Utils.MD5Hash(pin);
            return in;
        }

        @Override
        public String toString() {

            return "BindInfo [nameHash=" + nameHash + ", pinHash=" + pinHash + "]";
        }

        private int getNameLength() {
            // Number of padding bytes before the name hash in the block: 32 minus the hash length,
            // clamped to 0.
            int nameLen = ABKey.getBlockSize() / 2 - this.nameToByteArray().length;
            if (nameLen < 0) {
                nameLen = 0;
            }

            return nameLen;
        }
    }

    /**
     * One unit of device work that runWork runs between connect and disconnect.
     */
    private static abstract class Task {
        public abstract boolean work() throws ConnectionDisconnectedException;
    }

}
