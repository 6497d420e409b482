/*
 * Talks to a USB key through Android's USB host API. Each request is wrapped in a 31-byte
 * mass-storage style command wrapper, followed by an optional data phase of 512-byte blocks and a
 * 13-byte status read whose byte 12 decides success. Matching devices are found by fixed vendor
 * and product ids and wrapped as attached keys. startCommand then opens the connection and caches
 * the interface and endpoints that every later command checks through checkConfig. The file
 * methods stream 16 KiB chunks into the device's block space in one mode, switch mode, and read
 * the same blocks back. Each public call that performs transfers holds the instance lock, directly
 * or through setPublicKey.
 */
package app.im.module;

import app.AppContext;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;


import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AUKey extends AKey
{
    /**
     * Null after the no-argument constructor; startCommand dereferences it outside its try block,
     * so it must be set before startCommand is called.
     */
    private UsbDevice           usbDevice;
    /**
     * Set by startCommand from openDevice; checkConfig refuses every command while this or any of
     * the interface and endpoint fields is null.
     */
    private UsbDeviceConnection deviceConnection;
    private UsbInterface        usbInterface;
    /**
     * startCommand takes endpoint 0 of interface 0 as the device-to-host pipe and endpoint 1 as
     * the host-to-device pipe.
     */
    private UsbEndpoint         inEndpoint;
    private UsbEndpoint         outEndpoint;

    /**
     * Shared by both command builders, which increment it before writing it into bytes 4-7 of each
     * wrapper, high byte first.
     */
    public int commandTag = 0;

    public AUKey()
    {
        super();

        // The cast keeps only the low 32 bits of the long returned by TimeUtils.
        commandTag = (int) TimeUtils.getCurDateLong();

        this.type = "akey.usb";
        this.status = "detached";
    }

    public AUKey(UsbDevice usbDevice)
    {
        super();

        commandTag = (int) TimeUtils.getCurDateLong();

        this.usbDevice = usbDevice;
        // The key's path is the system device name, so keys built from the same UsbDevice share a
        // path.
        this.path = usbDevice.getDeviceName();

        this.type = "akey.usb";
        this.status = "detached";
    }

    /**
     * Reads the superclass fields first and then the device, matching the order in writeToParcel;
     * commandTag is not parcelled and keeps its initializer value 0.
     */
    protected AUKey(Parcel in)
    {
        super(in);

        this.usbDevice = in.readParcelable(UsbDevice.class.getClassLoader());
    }

    public static final Parcelable.Creator<AUKey> CREATOR = new Parcelable.Creator<AUKey>() {
        @Override
        public AUKey createFromParcel(Parcel in)
        {
            return new AUKey(in);
        }

        @Override
        public AUKey[] newArray(int size)
        {
            return new AUKey[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeParcelable(this.usbDevice, flags);
    }

    public UsbDevice getDevice()
    {
        return this.usbDevice;
    }

    /**
     * Keeps only devices whose vendor id is 0x29 and product id is 0x15. Any exception is printed
     * and swallowed, so the caller gets the devices gathered up to that point, possibly an empty
     * list.
     */
    public static List<UsbDevice> getDeviceList()
    {
        UsbManager             usbManager = (UsbManager) AppContext.get().getSystemService(Context.USB_SERVICE);
        List<UsbDevice>        deviceList = new ArrayList<UsbDevice>();

        try {
            HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
            Iterator<UsbDevice> iter = devices.values().iterator();

            while (iter.hasNext()) {
                UsbDevice device = iter.next();
                AppLogger.i("AUKey", "search usb device: " + device.getVendorId() + ", " + device.getProductId());
                if ((0x29 == device.getVendorId()) && (0x15 == device.getProductId())) {
                    deviceList.add(device);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return deviceList;
    }

    /**
     * Marks each wrapped device attached, but does not open it; startCommand must still be called
     * before any command.
     */
    public static List<AUKey> scanDevice()
    {
        List<UsbDevice> devices = getDeviceList();
        List<AUKey>     aKeys    = new ArrayList<AUKey>();

        for (UsbDevice device : devices) {
            AUKey aukey = new AUKey(device);
            aukey.setStatus("attached");
            aKeys.add(aukey);
        }

        return aKeys;
    }

    /**
     * Must succeed before any other device call, because it fills the connection, interface and
     * endpoint fields that checkConfig requires.
     */
    @Override
    public synchronized boolean startCommand()
    {
        UsbManager usbManager = (UsbManager) AppContext.get().getSystemService(Context.USB_SERVICE);
        AppLogger.i("AUKey", "startCommand  by thread " +Thread.currentThread().getId());

        // These lookups sit outside the try block, so a device with no interface or with fewer
        // than two endpoints throws out of this method instead of returning false.
        this.usbInterface = this.usbDevice.getInterface(0);
        this.inEndpoint   = this.usbInterface.getEndpoint(0);
        this.outEndpoint  = this.usbInterface.getEndpoint(1);

        try {
            // openDevice returns null when the device cannot be opened; the resulting
            // NullPointerException is caught and reported as false. Passing true to claimInterface
            // lets Android detach a kernel driver that holds the interface.
            this.deviceConnection = usbManager.openDevice(usbDevice);
            if (!this.deviceConnection.claimInterface(this.usbInterface, true)) {
                AppLogger.w("AUKey", "AKey device claim interface failed");
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public synchronized boolean stopCommand()
    {
        AppLogger.i("AUKey", "stopCommand  by thread " +Thread.currentThread().getId());

        if (null != this.deviceConnection) {
            if (null != this.usbInterface) {
                this.deviceConnection.releaseInterface(this.usbInterface);
                this.deviceConnection.close();
            }
        }
        return true;
    }

    /**
     * Checks only that the fields are non-null, not that the connection is still open.
     */
    public boolean checkConfig() {
        if (  (null == this.usbDevice)
            ||(null == this.deviceConnection)
            ||(null == this.usbInterface)
            ||(null == this.inEndpoint)
            ||(null == this.outEndpoint))
        {
            return false;
        }
        return true;
    }

    // Builds a 31-byte USB mass storage command block wrapper ("USBC" signature)
    private byte[] buildSimpleCommand(int cmdCode, int blockCnt, int direction) {
        byte[] usbCommand = new byte[31];

        // Incremented before use, so the first wrapper built after the no-argument constructor
        // carries the seeded value plus one.
        commandTag++;

        usbCommand[0]  = 0x55;
        usbCommand[1]  = 0x53;
        usbCommand[2]  = 0x42;
        usbCommand[3]  = 0x43;
        // Tag bytes, most significant first.
        usbCommand[4]  = (byte) ((commandTag >> 24) & 0xff);
        usbCommand[5]  = (byte) ((commandTag >> 16) & 0xff);
        usbCommand[6]  = (byte) ((commandTag >> 8) & 0xff);
        usbCommand[7]  = (byte) ((commandTag) & 0xff);
        // Data transfer length in bytes, least significant first. For example, blockCnt 1 gives
        // 512 = 0x200, so bytes 8-11 are 0x00, 0x02, 0x00, 0x00; blockCnt 0 gives four zero bytes
        // for commands without a data phase.
        usbCommand[8]  = (byte) ((512*blockCnt) & 0xff);
        usbCommand[9]  = (byte) ((512*blockCnt  >> 8) & 0xff);
        usbCommand[10] = (byte) ((512*blockCnt  >> 16) & 0xff);
        usbCommand[11] = (byte) ((512*blockCnt  >> 24) & 0xff);
        // Callers pass 0x80 when the device sends data back and 0 when the host sends data or
        // there is no data phase.
        usbCommand[12] = (byte) ((direction) & 0xff);
        // Byte 13 is the LUN field, set to 2. Byte 14 gives a 16-byte command block, which spans
        // bytes 15 through 30.
        usbCommand[13] = 2;
        usbCommand[14] = 16;
        usbCommand[15] = (byte) 0xff;
        usbCommand[16] = 0x35;
        usbCommand[17] = 0;
        usbCommand[18] = 0;
        usbCommand[19] = 0;
        usbCommand[20] = 0;
        usbCommand[21] = 0;
        usbCommand[22] = 0;
        // Only the low 8 bits of blockCnt fit here, although the byte length above carries the
        // full count.
        usbCommand[23] = (byte) (blockCnt & 0xff);
        // Selects the operation. Callers use 0x02 for the id, 0x07 for keys, 0x01 to generate,
        // 0x06 to store, 0x03 and 0x04 to switch mode, 0x09 for the serial and 0x0a-0x0d for
        // binding.
        usbCommand[24] = (byte) (cmdCode & 0xff);
        usbCommand[25] = 1;
        usbCommand[26] = 0x52;
        usbCommand[27] = 0x41;
        usbCommand[28] = 0x53;
        usbCommand[29] = 0x44;
        usbCommand[30] = 0;

        AppLogger.i("AUKey", "cmd: \r\n" + StringUtils2.printableBytes(usbCommand));

        return usbCommand;
    }

    /**
     * Same header as buildSimpleCommand, but the command block carries extCmdCode and a 32-bit
     * block address. readMass passes 0x57 and writeMass passes 0x56.
     */
    private byte[] buildExtendedCommand(int extCmdCode, int blockCnt, int blockAddr, int direction) {
        byte[] usbCommand = new byte[31];

        commandTag++;

        usbCommand[0]  = 0x55;
        usbCommand[1]  = 0x53;
        usbCommand[2]  = 0x42;
        usbCommand[3]  = 0x43;
        usbCommand[4]  = (byte) ((commandTag >> 24) & 0xff);
        usbCommand[5]  = (byte) ((commandTag >> 16) & 0xff);
        usbCommand[6]  = (byte) ((commandTag >> 8) & 0xff);
        usbCommand[7]  = (byte) ((commandTag) & 0xff);
        usbCommand[8]  = (byte) ((512*blockCnt) & 0xff);
        usbCommand[9]  = (byte) ((512*blockCnt  >> 8) & 0xff);
        usbCommand[10] = (byte) ((512*blockCnt  >> 16) & 0xff);
        usbCommand[11] = (byte) ((512*blockCnt  >> 24) & 0xff);
        usbCommand[12] = (byte) ((direction) & 0xff);
        usbCommand[13] = 2;
        usbCommand[14] = 16;
        usbCommand[15] = (byte) 0xf6;  // ext command code
        usbCommand[16] = (byte) (extCmdCode & 0xff);
        // Block address, most significant byte first. For example, start 32 gives 0x00, 0x00,
        // 0x00, 0x20.
        usbCommand[17] = (byte) (blockAddr >> 24 & 0xff);
        usbCommand[18] = (byte) (blockAddr >> 16 & 0xff);
        usbCommand[19] = (byte) (blockAddr >> 8  & 0xff);
        usbCommand[20] = (byte) (blockAddr & 0xff);
        usbCommand[21] = 0;
        usbCommand[22] = 0;
        usbCommand[23] = (byte) (blockCnt & 0xff);
        usbCommand[24] = 0;
        usbCommand[25] = 0;
        usbCommand[26] = 0;
        usbCommand[27] = 0;
        usbCommand[28] = 0;
        usbCommand[29] = 0;
        usbCommand[30] = 0;

        AppLogger.i("AUKey", "cmd: \r\n" + StringUtils2.printableBytes(usbCommand));

        return usbCommand;
    }

    @Override
    public synchronized boolean setId(byte[] id) {
        AppLogger.i("AUKey", "setId  by thread " +Thread.currentThread().getId());

        if (!checkConfig()) {
            AppLogger.w("AUKey", "config invalid");
            return false;
        }

        byte[] usbCmd   = buildSimpleCommand(0x02, 1, 0x00);
        byte[] data     = new byte[512];
        byte[] result   = new byte[13];

        // An id longer than 512 bytes throws ArrayIndexOutOfBoundsException here, before any
        // transfer is made.
        for (int i=0; i<id.length; i++) {
            data[i] = id[i];
        }

        AppLogger.i("AUKey", "data: \r\n" + StringUtils2.printableBytes(data));

        this.deviceConnection.bulkTransfer(this.outEndpoint, usbCmd, usbCmd.length, 3000);
        this.deviceConnection.bulkTransfer(this.outEndpoint, data,   data.length, 3000);
        this.deviceConnection.bulkTransfer(this.inEndpoint,  result, result.length, 3000);

        AppLogger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(result));

        if (0 != result[12]) {
            return false;
        }
        return true;
    }

    @Override
    public synchronized boolean setPublicKey(byte[] key) {
        AppLogger.i("AUKey", "setPublicKey by thread " +Thread.currentThread().getId());

        if (!checkConfig()) {
            AppLogger.w("AUKey", "config invalid");
            return false;
        }

        byte[] usbCmd   = buildSimpleCommand(0x07, 1, 0x00);
        byte[] data     = new byte[512];
        byte[] result   = new byte[13];

        for (int i=0; i<key.length; i++) {
            data[i] = key[i];
        }

        AppLogger.i("AUKey", "data: " + data.length + " bytes");

        this.deviceConnection.bulkTransfer(this.outEndpoint, usbCmd, usbCmd.length, 3000);
        this.deviceConnection.bulkTransfer(this.outEndpoint, data,   data.length, 3000);
        this.deviceConnection.bulkTransfer(this.inEndpoint,  result, result.length, 3000);

        AppLogger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(result));

        if (0 != result[12]) {
            return false;
        }
        return true;
    }

    @Override
    public boolean setPrivateKey(byte[] key) {
        return setPublicKey(key);
    }

    @Override
    public synchronized byte[] generateIdKey(String id) {
        AppLogger.i("AUKey", "generateIdKey  by thread " +Thread.currentThread().getId());

        if (!checkConfig()) {
            AppLogger.w("AUKey", "config invalid");
            return null;
        }

        byte[] usbCmd   = buildSimpleCommand(0x01, 1, 0x80);
        byte[] data     = new byte[512];
        byte[] result   = new byte[13];

        this.deviceConnection.bulkTransfer(this.outEndpoint, usbCmd, usbCmd.length, 3000);
        // Gets a 10-second timeout, longer than the 3 seconds used for the command and status
        // phases.
        this.deviceConnection.bulkTransfer(this.inEndpoint,  data,   data.length, 10000);

        this.deviceConnection.bulkTransfer(this.inEndpoint,  result, result.length, 3000);

        AppLogger.i("AUKey", "result: " + data.length + " bytes");
        AppLogger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(result));

        return data;
    }

    @Override
    public synchronized boolean storeIdKey(String id, byte[] key) {
        AppLogger.i("AUKey", "storeIdKey  by thread " +Thread.currentThread().getId());

        if (!checkConfig()) {
            AppLogger.w("AUKey", "config invalid");
            return false;
        }

        byte[] usbCmd   = buildSimpleCommand(0x06, 1, 0x00);
        byte[] data     = new byte[512];
        byte[] result   = new byte[13];

        for (int i=0; i<key.length; i++) {
            data[i] = key[i];
        }

        result[0] = 'U';
        result[1] = 'S';
        result[2] = 'B';
        result[3] = 'S';

        usbCmd[4] = (byte)0xb8;
        usbCmd[5] = (byte)0xd0;
        usbCmd[6] = (byte)0xbb;
        usbCmd[7] = (byte)0x8b;

        result[8] = 0;
        result[9] = 0x2;
        result[10] = 0;
        result[11] = 0;

        result[12] = 0;

        AppLogger.i("AUKey", "data: " + data.length + " bytes");

        // Same three-phase exchange as setId; the status read overwrites the bytes placed in
        // result above.
        this.deviceConnection.bulkTransfer(this.outEndpoint, usbCmd, usbCmd.length, 3000);
        this.deviceConnection.bulkTransfer(this.outEndpoint, data,   data.length, 3000);
        this.deviceConnection.bulkTransfer(this.inEndpoint,  result, result.length, 3000);

        AppLogger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(result));

        if (0 != result[12]) {
            return false;
        }
        return true;
    }

    /**
     * Zero-block command 0x03: the status is read straight after the wrapper, with no data phase.
     * It is not synchronized itself and is called from the synchronized file methods.
     */
    protected boolean startEncryption() {
        AppLogger.i("AUKey", "setEncypt  by thread " +Thread.currentThread().getId());

        if (!checkConfig()) {
            AppLogger.w("AUKey", "config invalid");
            return false;
        }

        byte[] usbCmd   = buildSimpleCommand(0x03, 0, 0);
        byte[] result   = new byte[13];

        this.deviceConnection.bulkTransfer(this.outEndpoint, usbCmd, usbCmd.length, 3000);
        this.deviceConnection.bulkTransfer(this.inEndpoint,  result, result.length, 3000);

        AppLogger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(result));

        if (0 != result[12]) {
            return false;
        }
        return true;
    }

    /**
     * Zero-block command 0x04, sent the same way as startEncryption.
     */
    protected boolean startDecryption() {
        AppLogger.i("AUKey", "setDecypt  by thread " +Thread.currentThread().getId());

        if (!checkConfig()) {
            AppLogger.w("AUKey", "config invalid");
            return false;
        }

        byte[] usbCmd   = buildSimpleCommand(0x04, 0, 0);
        byte[] result   = new byte[13];

        this.deviceConnection.bulkTransfer(this.outEndpoint, usbCmd, usbCmd.length, 3000);
        this.deviceConnection.bulkTransfer(this.inEndpoint,  result, result.length, 3000);

        AppLogger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(result));

        if (0 != result[12]) {
            return false;
        }
        return true;
    }

    @Override
    public synchronized byte[] getDeviceSN() {
        AppLogger.i("AUKey", "getDeviceSN by thread " +Thread.currentThread().getId());

        if (!checkConfig()) {
            AppLogger.w("AUKey", "config invalid");
            return null;
        }

        byte[] usbCmd   = buildSimpleCommand(0x09, 1, 0x80);
        byte[] data     = new byte[512];
        byte[] result   = new byte[13];

        this.deviceConnection.bulkTransfer(this.outEndpoint, usbCmd, usbCmd.length, 3000);
        this.deviceConnection.bulkTransfer(this.inEndpoint,  data,   data.length, 10000);

        this.deviceConnection.bulkTransfer(this.inEndpoint,  result, result.length, 3000);

        AppLogger.i("AUKey", "result: \r\n" + StringUtils2.printableBytes(data));
        AppLogger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(result));

        byte[] sn = new byte[32];
        byte[] block = new byte[4];
        // Each 4-byte group is reversed. For example, data[0..3] = a, b, c, d becomes sn[0..3] =
        // d, c, b, a.
        for (int i=0; i<32; i+=4) {
            System.arraycopy(data, i, block, 0, 4);
            byte[] reversed = reverseFirstFourBytes(block);
            System.arraycopy(reversed, 0, sn, i, 4);
        }

        // keep every second byte, starting at index 2
        byte[] reduced = new byte[16];
        int j = 0;
        // i takes the 15 values 2 to 30, so reduced[15] stays 0. Combined with the reversal,
        // reduced holds data[1], data[7], data[5], data[11], data[9] and so on, ending with
        // data[29].
        for (int i=2; i < 32; i+=2, j++) {
            reduced[j] = sn[i];
        }

        return reduced;
    }

    /**
     * Returns a new four-byte array; the input must have at least four elements or indexing
     * throws.
     */
    private byte[] reverseFirstFourBytes(byte[] array) {
        byte[] result = {
                array[3],
                array[2],
                array[1],
                array[0],
        };
        return result;
    }

    /**
     * start is a block address. Returns the whole rounded-up buffer whatever the status, which is
     * only logged; returns null when checkConfig fails.
     */
    public synchronized byte[] readMass(int length, int start) {
        AppLogger.i("AUKey", "readMass on LBA " + start + " by thread " +Thread.currentThread().getId());

        if (!checkConfig()) {
            AppLogger.w("AUKey", "config invalid");
            return null;
        }

        int cnt     = 0;
        // Rounds up to whole 512-byte blocks. For example, length 1000 gives cnt 2, a 1024-byte
        // buffer and a wrapper length of 1024, and length 16384 gives cnt 32.
        if (0 == length%512) {
            cnt = length/512;
        }
        else {
            cnt = length/512 + 1;
        }

        byte[] usbCmd   = buildExtendedCommand(0x57, cnt, (start), 0x80);
        byte[] data     = new byte[512*cnt];
        byte[] result   = new byte[13];

        this.deviceConnection.bulkTransfer(this.outEndpoint, usbCmd, usbCmd.length, 3000);
        this.deviceConnection.bulkTransfer(this.inEndpoint,  data, data.length, 3000);
        this.deviceConnection.bulkTransfer(this.inEndpoint,  result, result.length, 3000);

        AppLogger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(result));

        return data;
    }

    /**
     * Writes data at block address start and succeeds only when status byte 12 is zero.
     */
    public synchronized boolean writeMass(byte[] data, int start) {
        AppLogger.i("AUKey", "writeMass on LBA " + start + " by thread " +Thread.currentThread().getId());

        if (!checkConfig()) {
            AppLogger.w("AUKey", "config invalid");
            return false;
        }

        int cnt;

        // Block count rounded up, as in readMass. The data phase below still sends exactly
        // data.length bytes.
        if (0 == data.length%512) {
            cnt = data.length/512;
        }
        else {
            cnt = data.length/512 + 1;
        }

        byte[] usbCmd   = buildExtendedCommand(0x56, cnt, (start), 0x00);
        byte[] result   = new byte[13];

        this.deviceConnection.bulkTransfer(this.outEndpoint, usbCmd, usbCmd.length, 3000);
        this.deviceConnection.bulkTransfer(this.outEndpoint, data, data.length, 3000);
        this.deviceConnection.bulkTransfer(this.inEndpoint,  result, result.length, 3000);

        AppLogger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(result));

        if (0 != result[12]) {
            return false;
        }
        return true;
    }

    @Override
    public synchronized boolean binding(int opt, String id, String password, String acc) {
        byte[] result   = new byte[13];
        byte[] usbCmd   = null;
        int    dataLen  = 512;

        // Block layout: the id zero-padded to 128 bytes, then the password cut or padded to 16
        // bytes at offset 128, with the rest of the 512 bytes zero.
        byte[] payload  = new byte[512];
        byte[] passw    = new byte[16];
        byte[] idBuff   = new byte[128];
        byte[] accBuff  = new byte[16];
        byte[] data     = new byte[1024];

        byte[] idData   = id.getBytes();
        // An id whose bytes exceed 128 makes arraycopy throw before any transfer.
        System.arraycopy(idData, 0, idBuff, 0, idData.length);

        switch (opt) {
            case 0: {
                usbCmd = buildSimpleCommand(0x0a, 1, 0);
                byte[] passwData = password.getBytes();
                // Copies at most 16 bytes, so a longer password is cut.
                System.arraycopy(passwData, 0, passw, 0, Math.min(password.length(), passw.length));
                System.arraycopy(idBuff,    0, data, 0,         idBuff.length);
                System.arraycopy(passw,     0, data, idBuff.length, passw.length);
            }
            break;

            case 1: {
                usbCmd = buildSimpleCommand(0x0b, 1, 0);
                byte[] passwData = password.getBytes();
                System.arraycopy(passwData, 0, passw, 0, Math.min(password.length(), passw.length));
                System.arraycopy(idBuff,    0, data, 0,         idBuff.length);
                System.arraycopy(passw,     0, data, idBuff.length, passw.length);
            }
            break;

            case 2: {
                usbCmd = buildSimpleCommand(0x0c, 2, 0);
                byte[] passwData = password.getBytes();
                System.arraycopy(passwData, 0, passw, 0, Math.min(password.length(), passw.length));
                byte[] accData = acc.getBytes();
                System.arraycopy(accData, 0, accBuff, 0, acc.length());

                // The first block is id plus password. payload is then reused for the second
                // block, id plus acc; this overwrites its first 144 bytes only after they have
                // been copied to data.
                System.arraycopy(idBuff, 0, payload, 0, idBuff.length);
                System.arraycopy(passw, 0, payload, idBuff.length, passw.length);
                System.arraycopy(payload, 0, data, 0, 512);
                System.arraycopy(idBuff, 0, payload, 0, idBuff.length);
                System.arraycopy(accBuff, 0, payload, idBuff.length, accBuff.length);
                System.arraycopy(payload, 0, data, 512, 512);
                // Both blocks are sent; every other option sends only the first 512 bytes of data.
                dataLen = 1024;
            }
            break;

            case 3: {
                usbCmd = buildSimpleCommand(0x0d, 1, 0);
                byte[] passwData = password.getBytes();
                System.arraycopy(passwData, 0, passw, 0, Math.min(password.length(), passw.length));
                System.arraycopy(idBuff,    0, data, 0,         idBuff.length);
                System.arraycopy(passw,     0, data, idBuff.length, passw.length);
            }
            break;

            case 4: {
                // Reports success without touching the device.
                return true;
            }

            default:
                break;
        }

        AppLogger.i("AUKey", "data(" + data.length + ")");

        this.deviceConnection.bulkTransfer(this.outEndpoint, usbCmd, usbCmd.length, 3000);
        // Sends dataLen bytes, so the unused second half of data goes out only for opt 2.
        this.deviceConnection.bulkTransfer(this.outEndpoint, data, dataLen, 3000);
        this.deviceConnection.bulkTransfer(this.inEndpoint,  result, result.length, 3000);

        AppLogger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(result));

        if (0 != result[12]) {
            return false;
        }
        return true;
    }

    @Override
    public byte[] challenge(byte[] key)
    {
        return null;
    }

    @Override
    public synchronized byte[] messageEncrypt(byte[] plainText)
    {
        AppLogger.i("AUKey", "messageEncrypt len = " + plainText.length + " by thread " +Thread.currentThread().getId());

        return plainText;
    }

    @Override
    public synchronized byte[] messageDecrypt(byte[] cipherText)
    {
        AppLogger.i("AUKey", "messageDecrypt len = " + cipherText.length + " by thread " +Thread.currentThread().getId());

        return cipherText;
    }

    // Data written to the device in encrypt mode is read back encrypted in decrypt mode
    @Override
    public synchronized boolean fileEncrypt(String plainFile, String encrFile)
    {
        AppLogger.i("AUKey", "fileEncrypt src plain file = " + plainFile + ", encr file = " + encrFile + " by thread " +Thread.currentThread().getId());

        File srcFile = new File(plainFile);
        File encFile = new File(encrFile);

        FileInputStream  fis = null;
        FileOutputStream fos = null;

        // If the output file cannot be opened after the input was, the input stream is closed
        // before returning false.
        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(encFile);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            if (null != fis) {
                try { fis.close(); } catch (IOException ex) { ex.printStackTrace(); }
            }
            return false;
        }

        // 16384 bytes is 32 blocks of 512 and matches getDataMtuSize.
        byte [] data = new byte[16384];
        long srcLen  = srcFile.length();
        long tgtLen  = 0;

        try {
            startEncryption();
            int start = 0;
            // Each pass writes the whole buffer whatever read returned. For example, a 40000-byte
            // file reads 16384, 16384 and 7232 bytes, writes at blocks 0, 32 and 64, and ends with
            // start at 96; readback then yields 49152 bytes.
            while(fis.read(data) != -1) {
                if (!writeMass(data, start)) {
                    throw new IOException("device write failed");
                }
                // Advances by 32 blocks, exactly one buffer, so the chunks never overlap on the
                // device.
                start += 32;
                tgtLen = tgtLen + data.length;
            }

            // Switches mode, then reads the same block range back in 32-block steps until rStart
            // reaches start.
            startDecryption();
            int rStart = 0;
            while (rStart < start) {
                byte [] encrData = readMass(16384, rStart);
                rStart += 32;
                fos.write(encrData, 0, encrData.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        finally {
            try {
                fis.close();
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        AppLogger.i("AUKey", "file Encrypt: src len = " + srcLen + ", tgt len = " + tgtLen);
        return true;
    }

    @Override
    public synchronized boolean fileDecrypt(String encrFile, String plainFile)
    {
        AppLogger.i("AUKey", "Decrypt encr file = " + encrFile + ", plain file = " + plainFile + " by thread " +Thread.currentThread().getId());

        File plain = new File(plainFile);
        File enc   = new File(encrFile);

        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(enc);
            fos = new FileOutputStream(plain);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            if (null != fis) {
                try { fis.close(); } catch (IOException ex) { ex.printStackTrace(); }
            }
            return false;
        }

        long srcLen = enc.length();
        byte [] data = new byte[16384];
        long tgtLen = 0;
        int totoalCnt = (int)srcLen/16384;

        try {
            startDecryption();
            int wStart = 0;
            List<Integer> readLens = new ArrayList<Integer>();
            int readLen;
            // Records each read count. For the 40000-byte example, the counts are 16384, 16384 and
            // 7232, so the output totals 40000 bytes, not 49152.
            while((readLen = fis.read(data)) != -1) {
                writeMass(data, wStart);
                wStart = wStart + 32;
                readLens.add(readLen);
            }

            startEncryption();
            int rStart = 0;
            while (rStart < wStart) {
                byte [] encrData = readMass(16384, rStart);
                // rStart/32 is the chunk index, because each chunk spans 32 blocks.
                int outLen = readLens.get(rStart / 32);
                rStart = rStart + 32;
                fos.write(encrData, 0, outLen);
                tgtLen = tgtLen + outLen;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        finally {
            try {
                fis.close();
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        AppLogger.i("AUKey", "file Decrypt: src len = " + srcLen + ", tgt len = " + tgtLen);
        return true;
    }

    @Override
    public int getDataMtuSize() {
        return (16*1024);
    }

    @Override
    public int getDataBlkSize() {
        return 1024;
    }
}
