/*
 * Drives one Bluetooth LE key device through the shared BleProtocolStack singleton, covering
 * configuration, lights and buzzer, log collection, device queries, raw pass-through commands and
 * firmware update. Nearly every command builds an L2Payload that starts with the access-token key
 * package, adds one or more command key packages, wraps it in an L2Package of the matching
 * category, sends it and blocks on waitSendSuccess with the returned package id. Queries then
 * fetch the reply with obtainedResults and read tagged key packages from its payload into the
 * cached config or deviceInfo, which the getters read and which stay null until a query succeeds.
 * Firmware update needs getMD5 to fill the two half-file digests first, then runs the run-block,
 * firmware-info, block-write, write-end and start-update exchanges in that order. Subclasses
 * supply the MAC address that ties connection and state checks to this key.
 */
package app.im.module;

import app.AppContext;
import ak.im.access.Md5Utils;
import app.chat.utils.AppLogger;
import app.chat.utils.ByteConvert;
import app.chat.utils.StringUtils2;
import ak.im.blue.activity.ABKeyKeyInputActivity;
import ak.im.blue.intface.ABKeyDisconnectedListener;
import ak.im.blue.intface.KeyListener;
import ak.im.blue.intface.OnBluetoothClosedListener;
import ak.im.blue.intface.OnReceiveLogListener;
import ak.im.blue.intface.ReconnectionExceptionListener;
import ak.im.blue.protocol.KeyPackage;
import ak.im.blue.protocol.L2Header;
import ak.im.blue.protocol.L2Package;
import ak.im.blue.protocol.L2Payload;
import app.im.sdk.manager.BleProtocolStack;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseABKey extends AKey {
    /**
     * Replaced by parseConfigParameter only when a reply carries all three config tags; until then
     * the config getters return their fallback values.
     */
    protected ABKeyConfig config;  //镖客配置信息
    /**
     * Replaced as a whole by parseDeviceInfo; parseBatteryLevel only adds readings to it when it
     * is already non-null, and repair() issues a device query while it is null.
     */
    protected DeviceInfo deviceInfo;  //设备信息
    /**
     * One listener per key object; startLogCollect installs it as the stack's log listener, and
     * callers can obtain it through getDefaultABKeyListener to register for the other events.
     */
    private final ABKeyListener defaultABKeyListener = new ABKeyListener();
    /**
     * Plain flag read and written only through its accessor pair; no command in this class sets
     * it.
     */
    private boolean accessTestSucce = false;

    /**
     * Default handler for four stack callbacks: exceptions, disconnects and received logs are only
     * logged, while a key press is turned into a broadcast.
     */
    public static class ABKeyListener implements OnReceiveLogListener, ABKeyDisconnectedListener, KeyListener, ReconnectionExceptionListener {

        @Override
        public void onException() {
            AppLogger.e("BaseABKey", "onException");
        }

        @Override
        public void onKey(byte code) {
            AppLogger.i("BaseABKey", "onKey is" + code);
            // The pressed key code is only logged; every press sends the same ordered broadcast
            // action, so receivers cannot tell codes apart from the intent.
            Intent intent = new Intent(ABKeyKeyInputActivity.actionKeyDown);
            AppContext.get().sendOrderedBroadcast(intent, null);
        }

        @Override
        public void onDisconnected() {
            AppLogger.d("BaseABKey", "onDisconnected");
        }

        @Override
        public void onReceiveLog(byte[] log) {
            // The raw log bytes are decoded with the platform default charset before logging.
            AppLogger.d("ble_device_log_tag", "onReceiveLog : " + new String(log));
        }
    }

    /**
     * Subclasses are expected to provide getMacAddress, which the connection methods depend on.
     */
    protected BaseABKey() {
    }

    /**
     * 设置镖客名称，需要鉴权
     */
    public boolean setDivceName(String deviceName) throws Exception {
        // The limit applies to encoded bytes in the platform default charset, not characters:
        // "ABCDEFGH" (8 bytes) passes, "ABCDEFGHI" (9 bytes) or an empty name throws before
        // anything is sent.
        byte[] deviceNameByte = deviceName.getBytes();
        if (null == deviceNameByte || deviceNameByte.length > 8 || deviceNameByte.length == 0) {
            AppLogger.e("BaseABKey", "setDivceName  the name is error!");
            throw new Exception("name error");
        }
        L2Payload l2Payload = new L2Payload();
        // The token is fetched before the payload is filled so it always becomes the first key
        // package; a null token aborts with NotAccessException and nothing is sent.
        KeyPackage accessTokenKeyPackage = getAccessTokenKeyPackage();
        if (accessTokenKeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);
        l2Payload.addKeyPackage(KeyPackage.createDeviceNameConfigKeyPackage(deviceNameByte));
        L2Package l2Package = L2Package.createParameterConfigL2Package(l2Payload.toByteArray());
        // sendL2Package returns the id used to match the acknowledgement; waitSendSuccess blocks
        // on that id, and a ConnectionDisconnectedException from it propagates here because this
        // method declares Exception.
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        return BleProtocolStack.getInstance().waitSendSuccess(pkgId);
    }

    public String getDeviceName() {
        if (!isConfigNull()) {
            return config.getDeviceName();
        }
        AppLogger.e("BaseABKey", "getDeviceName in config is null!");
        return "";
    }

    /**
     * 设置按键提示音开关 ，需要鉴权
     */
    public boolean setKeySoundSwitch(boolean switcher) throws NotAccessException {
        L2Payload l2Payload = new L2Payload();
        KeyPackage accessTokenKeyPackage = getAccessTokenKeyPackage();
        if (accessTokenKeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);
        // The switch travels as a single byte, 1 for on and 0 for off.
        l2Payload.addKeyPackage(KeyPackage.createKeySoundSwitchKeyPackage(new byte[]{switcher ? (byte) 1 : (byte) 0}));
        L2Package l2Package = L2Package.createParameterConfigL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        // A disconnect during the wait is swallowed and reported as false, the same result as a
        // missing acknowledgement.
        try {
            return BleProtocolStack.getInstance().waitSendSuccess(pkgId);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取按键提示音开关设置
     */

    public boolean isKeySoundEnable() {
        // Returns false both when no config has been read yet and when the sound is off; call
        // getConfigParameter first to make the result meaningful.
        if (isConfigNull()) {
            AppLogger.e("BaseABKey", "getLowBatteryWarningLimit in config is null!");
            return false;
        }
        return config.isKeySoundSwitch();
    }

    /**
     * 设置镖客低电量报警门限
     *
     * @param limit : 0~100
     * @return 返回设置结果
     */

    public boolean setLowBatteryWarningLimit(int limit) throws Exception {
        // Inclusive range 0 to 100; anything outside throws before the token is requested.
        if (100 < limit || limit < 0) {
            AppLogger.e("BaseABKey", "setLowBatteryWarningLimit the limit is error!");
            throw new Exception("limit error!");
        }
        L2Payload l2Payload = new L2Payload();
        KeyPackage accessTokenKeyPackage = getAccessTokenKeyPackage();
        if (accessTokenKeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);
        // The range check guarantees the value fits one unsigned byte, e.g. 20 is sent as 0x14.
        l2Payload.addKeyPackage(KeyPackage.createLowBatteryWarningLimitKeyPackage(new byte[]{(byte) (limit & 0xff)}));
        L2Package l2Package = L2Package.createParameterConfigL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        return BleProtocolStack.getInstance().waitSendSuccess(pkgId);
    }

    /**
     * 获取镖客低电量报警门限设置
     *
     * @return 低电量报警门限；配置为空时返回-1
     */

    public int getLowBatteryWarningLimit() {
        // -1 is the sentinel for no config loaded yet, since valid limits are 0 to 100.
        if (isConfigNull()) {
            AppLogger.e("BaseABKey", "getLowBatteryWarningLimit in config is null!");
            return -1;
        }
        return config.getLowBatteryWarningLimit();
    }

    /**
     * 获取镖客配置信息，需鉴权
     */


    public boolean getConfigParameter() throws NotAccessException {
        // Three-step exchange on one package id: wait for the acknowledgement, fetch the reply,
        // then parse it; true only when all three tags were present and config was replaced.
        L2Payload l2Payload = new L2Payload();
        KeyPackage accessTokenKeyPackage = getAccessTokenKeyPackage();
        if (accessTokenKeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);
        l2Payload.addKeyPackage(KeyPackage.createLookupConfigKeyPackage());
        L2Package l2Package = L2Package.createParameterConfigL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            // Both a missing acknowledgement and a disconnect end the call with false before any
            // reply is fetched.
            if (!BleProtocolStack.getInstance().waitSendSuccess(pkgId)) {
                AppLogger.d("BaseABKey", "getConfigParameter not ack");
                return false;
            }
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            return false;
        }
        L2Package results = null;
        try {
            // The reply is looked up by the same package id that was acknowledged, so it belongs
            // to this request.
            results = BleProtocolStack.getInstance().obtainedResults(pkgId);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            return false;
        }
        return parseConfigParameter(results);
    }


    /**
     * All-or-nothing parse: a fresh ABKeyConfig is filled locally and stored only when tags 32, 33
     * and 34 are all present; a wrong header or any missing tag returns false and leaves the
     * previous config untouched.
     */
    private boolean parseConfigParameter(L2Package l2Package) {
        if (l2Package == null || !L2Header.isParameterConfigL2Header(l2Package.getHeader())) {
            AppLogger.e("BaseABKey", "parseConfigParameter L2Header is error! ");
            return false;
        }
        ABKeyConfig config = new ABKeyConfig();
        L2Payload l2Payload = L2Payload.parseL2Payload(l2Package.getPayload());
        KeyPackage deviceKeyPackage = l2Payload.getKeyPackage((byte) 32);
        if (null != deviceKeyPackage) {
            // The tag 32 value is decoded with the platform default charset as the device name.
            config.setDeviceName(new String(deviceKeyPackage.getKeyValue()));
        } else {
            return false;
        }
        KeyPackage lowBatteryWarningKeyPackage = l2Payload.getKeyPackage((byte) 33);
        if (null != lowBatteryWarningKeyPackage) {
            // Masking with 0xff reads the first byte as unsigned, so 0xC8 becomes 200 instead of
            // -56.
            config.setLowBatteryWarningLimit(0xff & lowBatteryWarningKeyPackage.getKeyValue()[0]);
        } else {
            return false;
        }
        KeyPackage keySoundKeyPackage = l2Payload.getKeyPackage((byte) 34);
        if (null != keySoundKeyPackage) {
            byte[] keyValue = keySoundKeyPackage.getKeyValue();
            // Only 0x01 turns the switch on; 0x00 and every other byte value, such as 0x02, leave
            // it false.
            byte switchValue = keyValue[0];
            boolean switcher = false;
            if (0x01 == switchValue) {
                switcher = true;
            } else if (0x00 == switchValue) {
                switcher = false;
            }
            config.setKeySoundSwitch(switcher);
        } else {
            return false;
        }
        // Stored last so a parse that fails partway never exposes a half-filled config.
        this.config = config;
        return true;
    }

    /**
     * 停止控制，需鉴权
     */

    public boolean StopControl() throws NotAccessException {
        L2Payload l2Payload = new L2Payload();
        KeyPackage accessTokenKeyPackage = getAccessTokenKeyPackage();
        if (accessTokenKeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);
        l2Payload.addKeyPackage(KeyPackage.createStopControlKeyPackage());
        // Sent as a control package rather than a parameter-config package, unlike the setters
        // above.
        L2Package l2Package = L2Package.createControlL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            return BleProtocolStack.getInstance().waitSendSuccess(pkgId);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置指示灯显示模式，方式，频率以及次数 ,需鉴权
     */

    public boolean setLightDisplayModeAndWayAndFrequency(String color, int mode, int way, int frequency, int count) throws Exception {
        L2Payload l2Payload = new L2Payload();
        KeyPackage accessTokenKeyPackage = getAccessTokenKeyPackage();
        if (accessTokenKeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);

        // Packs three bytes: mode in the high nibble and way in the low nibble of byte 0, then
        // frequency, then count. For mode 2, way 3, frequency 10, count 5 the array is {0x23,
        // 0x0A, 0x05}; mode 17 would be masked to 1.
        byte[] modeWayFrequency = new byte[3];

        modeWayFrequency[0] |= (mode & 0x0f) << 4;
        modeWayFrequency[0] |= (way & 0x0f);
        modeWayFrequency[1] |= frequency & 0xff;
        modeWayFrequency[2] |= count & 0xff;

        KeyPackage keyPackage = null;

        // The colour must match one of three exact strings; an unknown value throws after the
        // token was requested but before anything is sent.
        if ("light_blue".equals(color)) {
            keyPackage = KeyPackage.createBlueLightDisplayModeKeyPackage(modeWayFrequency);
        } else if ("light_red".equals(color)) {
            keyPackage = KeyPackage.createRedLightDisplayModeKeyPackage(modeWayFrequency);
        } else if ("light_green".equals(color)) {
            keyPackage = KeyPackage.createGreenLightDisplayModeKeyPackage(modeWayFrequency);
        } else {
            AppLogger.e("BaseABKey", "setLightDisplayModeAndWayAndFrequency   the light parameter  error！");
            throw new Exception("light error！");
        }
        l2Payload.addKeyPackage(keyPackage);
        L2Package l2Package = L2Package.createControlL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        // A disconnect during the wait propagates to the caller here instead of being turned into
        // false.
        return BleProtocolStack.getInstance().waitSendSuccess(pkgId);
    }

    /**
     * 蜂鸣器   需鉴权
     */
    public boolean setVoiceModeAndShortSoundWayAndFrequency(int mode, int way, int frequency, int count) throws NotAccessException {
        L2Payload l2Payload = new L2Payload();
        KeyPackage accessTokenKeyPackage = getAccessTokenKeyPackage();
        if (accessTokenKeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);
        // Same three-byte layout as the light command, sent as a buzzer work-mode key package.
        byte[] modeWayFrequency = new byte[3];
        modeWayFrequency[0] |= (mode & 0x0f) << 4;
        modeWayFrequency[0] |= (way & 0x0f);     //声音提示方式
        modeWayFrequency[1] |= frequency & 0xff;  //频率，一个字节，0x00～0xFF
        modeWayFrequency[2] |= count & 0xff;         //次数，一个字节，0x00～0xFF
        l2Payload.addKeyPackage(KeyPackage.createBuzzerWorkModeKeyPackage(modeWayFrequency));
        L2Package l2Package = L2Package.createControlL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            return BleProtocolStack.getInstance().waitSendSuccess(pkgId);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 开始收集蓝牙日志
     */
    public boolean startLogCollect(int safeLevel, int mcuLevel, int l2Level, int sdLevel) throws NotAccessException {
        L2Payload l2Payload = new L2Payload();
        KeyPackage accessTokenKeyPackage = getAccessTokenKeyPackage();
        if (accessTokenKeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);
        // Byte 0 carries the safe level in bit 7, the MCU level in bit 6 and the L2 level in the
        // low nibble, leaving bits 4 and 5 zero; byte 1 is the SD level. For 1, 0, 3, 4 the array
        // is {0x83, 0x04}; only the lowest bit of the first two levels counts.
        byte[] levels = new byte[2];

        levels[0] |= (safeLevel & 0x01) << 7;
        levels[0] |= (mcuLevel & 0x01) << 6;
        levels[0] |= (l2Level & 0x0f);
        levels[1] |= sdLevel & 0xff;
        KeyPackage logLevelKeyPackage = KeyPackage.createStartLogCollectKeyPackage(levels);
        l2Payload.addKeyPackage(logLevelKeyPackage);

        // Log collection uses the maintenance/test package category.
        L2Package l2Package = L2Package.createMaintenanceOrTestL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        boolean result;
        try {
            result = BleProtocolStack.getInstance().waitSendSuccess(pkgId);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            return false;
        }
        // A missing acknowledgement is only logged; the default listener is still installed and
        // false returned, whereas a disconnect returns before any listener is set.
        if (!result) {
            AppLogger.d("BaseABKey", "getConfigParameter not ack");
        }
        // From here on, logs pushed by the device reach defaultABKeyListener.onReceiveLog until
        // stopLogCollect or setOnReceiveLogListener replaces it.
        setOnReceiveLogListener(getDefaultABKeyListener());
        return result;
    }

    /**
     * 停止或中止收集日志
     */

    public boolean stopLogCollect() throws NotAccessException {
        L2Payload l2Payload = new L2Payload();
        KeyPackage accessTokenKeyPackage = getAccessTokenKeyPackage();
        if (accessTokenKeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);
        l2Payload.addKeyPackage(KeyPackage.createStopLogCollectKeyPackage());

        L2Package l2Package = L2Package.createMaintenanceOrTestL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            // The log listener is cleared whether or not the stop was acknowledged, but only when
            // the wait returns normally; a disconnect leaves it installed.
            boolean result = BleProtocolStack.getInstance().waitSendSuccess(pkgId);
            setOnReceiveLogListener(null);
            return result;
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return false;
    }

    public byte[] getAccessPassword() {
        // Returns the stack's current password bytes as the stack holds them.
        return BleProtocolStack.getInstance().getAccessPassword();
    }


    /**
     * Single point where the token key package is obtained; every authenticated command goes
     * through here.
     */
    private KeyPackage getAccessTokenKeyPackage() throws NotAccessException {
        return BleProtocolStack.getInstance().createAccessTokenKeyPackage();
    }


    /**
     * 发送透传指令
     *
     * @param orderData     ,透传指令数据体
     * @param responseFrame ，响应侦类型
     * @return 返回响应侦对象
     */
    public ResponseFrame sendPassthroughCommand(byte[] orderData, byte responseFrame) throws NotAccessException, ConnectionDisconnectedException {
        L2Payload l2Payload = new L2Payload();
        l2Payload.addKeyPackage(getAccessTokenKeyPackage());

        // Prepends the expected response frame type to the order data, e.g. type 0x05 with data
        // {0xA1, 0xB2} becomes {0x05, 0xA1, 0xB2}; orderData must not be null.
        byte[] passthroughCommand = new byte[orderData.length + 1];
        passthroughCommand[0] = responseFrame;
        System.arraycopy(orderData, 0, passthroughCommand, 1, orderData.length);

        KeyPackage keyPackage = KeyPackage.createPassthroughCommandFrameKeyPackage(passthroughCommand);
        l2Payload.addKeyPackage(keyPackage);
        L2Package l2Package = L2Package.createPassthroughL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        long os = System.currentTimeMillis();
        // Disconnects propagate to the caller here; a null result covers no acknowledgement, no
        // reply, a non-pass-through header or an empty tag 32 value.
        if (!BleProtocolStack.getInstance().waitSendSuccess(pkgId)) {
            AppLogger.d("BaseABKey", "sendPassthroughCommand not ack ");
            return null;
        }

        L2Package results = BleProtocolStack.getInstance().obtainedResults(pkgId);
        if (results == null) {
            AppLogger.d("BaseABKey", "sendPassthroughCommand L2Header is error! results is null ");
            return null;
        }
        if (!L2Header.isPassthroughL2Header(results.getHeader())) {
            AppLogger.d("BaseABKey", "sendPassthqroughCommand L2Header is error! ");
            return null;
        }
        L2Payload payload = L2Payload.parseL2Payload(results.getPayload());

        KeyPackage keyPackage1 = payload.getKeyPackage((byte) 32);
        // Checked before getKeyValue so an absent or empty tag 32 yields null rather than a parse
        // of nothing.
        if (KeyPackage.isKeyPackageValueNull(keyPackage1)) {
            return null;
        }

        return ResponseFrame.parseResponseFrame(keyPackage1.getKeyValue());
    }


    private boolean isConfigNull() {
        // The config getters rely on this single null check.
        return null == this.config;
    }


    public DeviceInfo getBleDeviceInfo() {
        return deviceInfo;
    }

    /**
     * 查看通用信息和状态
     */
    public boolean lookInfoAndState() throws NotAccessException {
        // Same acknowledge-then-fetch exchange as getConfigParameter, sent as a device-info
        // package; the parse result becomes the return value.
        L2Payload l2Payload = new L2Payload();
        l2Payload.addKeyPackage(getAccessTokenKeyPackage());
        l2Payload.addKeyPackage(KeyPackage.createLookInfoAndStateKeyPackage());
        L2Package l2Package = L2Package.createDeviceInfoL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        L2Package results;
        try {
            if (!BleProtocolStack.getInstance().waitSendSuccess(pkgId)) {
                AppLogger.d("BaseABKey", "lookInfoAndState not acks!");
                return false;
            }
            results = BleProtocolStack.getInstance().obtainedResults(pkgId);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            return false;
        }
        return parseDeviceInfo(results);

    }

    /**
     * Requests only the battery level; the reply is merged into the existing deviceInfo instead of
     * replacing it.
     */
    public boolean lookBatteryLevel() throws NotAccessException {
        L2Payload l2Payload = new L2Payload();
        l2Payload.addKeyPackage(getAccessTokenKeyPackage());
        l2Payload.addKeyPackage(KeyPackage.createBatteryLevelKeyPackage());
        L2Package l2Package = L2Package.createDeviceInfoL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        L2Package results;
        try {
            if (!BleProtocolStack.getInstance().waitSendSuccess(pkgId)) {
                AppLogger.d("BaseABKey", "lookBatteryLevel not acks!");
                return false;
            }
            results = BleProtocolStack.getInstance().obtainedResults(pkgId);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            return false;
        }
        return parseBatteryLevel(results);
    }

    /**
     * Lenient parse: after the header check, each missing tag is only logged and its field left
     * unset, and deviceInfo is replaced even when every tag is absent.
     */
    private boolean parseDeviceInfo(L2Package results) {
        if (results == null || !L2Header.isDeviceInfoL2Header(results.getHeader())) {
            AppLogger.e("BaseABKey", "parseInfoAndState L2Header is error! ");
            return false;
        }
        DeviceInfo deviceInfo = new DeviceInfo();
        L2Payload payload = L2Payload.parseL2Payload(results.getPayload());

        byte[] value;
        KeyPackage keyPackage2 = payload.getKeyPackage((byte) 16);
        if (null != keyPackage2) {
            value = keyPackage2.getKeyValue();
            deviceInfo.setManufacturerName(bytesToString(value));
        } else {
            AppLogger.d("BaseABKey", "parseInfoAndState ManufacturerName is null");
        }

        KeyPackage keyPackage21 = payload.getKeyPackage((byte) 32);
        if (null != keyPackage21) {
            value = keyPackage21.getKeyValue();
            deviceInfo.setModelNumber(bytesToString(value));
        } else {
            AppLogger.d("BaseABKey", "parseInfoAndState ModelNumber is null");
        }

        KeyPackage keyPackage22 = payload.getKeyPackage((byte) 33);
        if (null != keyPackage22) {
            byte[] origiValue = keyPackage22.getKeyValue();
            value = origiValue;
            deviceInfo.setSerialNumber(bytesToString(value));
            // The capacity is the second byte of the same tag 33 value as the serial number, so
            // that value needs at least two bytes or indexing throws
            // ArrayIndexOutOfBoundsException; the byte is decoded as a character, not a number.
            byte capacity = origiValue[1];
            deviceInfo.setCapacity(bytesToString(new byte[]{capacity}));
        } else {
            AppLogger.d("BaseABKey", "parseInfoAndState SerialNumber is null");
        }

        KeyPackage keyPackage23 = payload.getKeyPackage((byte) 34);
        if (null != keyPackage23) {
            value = keyPackage23.getKeyValue();
            deviceInfo.setHardwareRevision(bytesToString(value));

        } else {
            AppLogger.d("BaseABKey", "parseInfoAndState HardwareRevision is null");
        }

        KeyPackage keyPackage3 = payload.getKeyPackage((byte) 48);
        if (null != keyPackage3) {
            byte[] origiValue = keyPackage3.getKeyValue();

            value = origiValue;
            deviceInfo.setFirmwareRevision(bytesToString(value));

        } else {
            AppLogger.d("BaseABKey", "parseInfoAndState FirmwareRevision is null");
        }

        KeyPackage keyPackage33 = payload.getKeyPackage((byte) 49);
        if (null != keyPackage33) {
            value = keyPackage33.getKeyValue();
            deviceInfo.setSoftwareRevision(bytesToString(value));
        } else {
            AppLogger.d("BaseABKey", "parseInfoAndState SoftwareRevision is null");
        }

        KeyPackage keyPackage35 = payload.getKeyPackage((byte) 50);
        if (null != keyPackage35) {
            byte[] origiValue;
            origiValue = keyPackage35.getKeyValue();
            // Only two-byte values count; they are read big-endian with the high byte
            // sign-extended and the low byte masked. {0x01, 0x2C} gives 0x0100 | 0x2C = 300, while
            // {0xFF, 0x9C} gives -100 as a short.
            if (origiValue != null && origiValue.length == 2) {
                short batteryHigh = 0;
                batteryHigh |= origiValue[0];
                short batteryLevelh = (short) (batteryHigh << 8);
                short batteryLevell = origiValue[1];
                batteryLevell = (short) (batteryLevell & 0xff);
                short batteryLevel = (short) (batteryLevelh | batteryLevell);
                deviceInfo.addBatteryLevel(batteryLevel);
            }

        } else {
            AppLogger.d("BaseABKey", "parseInfoAndState BatteryLevel is null");
        }

        KeyPackage keyPackage4 = payload.getKeyPackage((byte) 66);
        if (null != keyPackage4) {
            byte[] origiValue = keyPackage4.getKeyValue();
            value = origiValue;
            deviceInfo.setSystemId(bytesToString(value));

        } else {
            AppLogger.d("BaseABKey", "parseInfoAndState SystemId is null");
        }

        KeyPackage keyPackage5 = payload.getKeyPackage((byte) 80);
        if (null != keyPackage5) {
            byte[] origiValue = keyPackage5.getKeyValue();
            // A first byte of 0 means true; any other value means false.
            deviceInfo.setReign(origiValue[0] == 0 ? true : false);

        } else {
            AppLogger.d("BaseABKey", "parseInfoAndState Reign is null");
        }

        // Assigned only after all tags are read, replacing any earlier device info and its battery
        // readings.
        this.deviceInfo = deviceInfo;
        return true;
    }

    /**
     * Requires the same device-info header; returns true whenever tag 50 exists, even if its value
     * is not two bytes or deviceInfo is still null and the reading is dropped.
     */
    private boolean parseBatteryLevel(L2Package results) {
        if (results == null || !L2Header.isDeviceInfoL2Header(results.getHeader())) {
            AppLogger.e("BaseABKey", "parseInfoAndState L2Header is error! ");
            return false;
        }
        L2Payload payload = L2Payload.parseL2Payload(results.getPayload());
        KeyPackage keyPackage35 = payload.getKeyPackage((byte) 50);
        if (null != keyPackage35) {
            byte[] origiValue = keyPackage35.getKeyValue();
            if (origiValue != null && origiValue.length == 2) {
                short batteryHigh = 0;
                batteryHigh |= origiValue[0];
                short batteryLevelh = (short) (batteryHigh << 8);
                short batteryLevell = origiValue[1];
                batteryLevell = (short) (batteryLevell & 0xff);
                short batteryLevel = (short) (batteryLevelh | batteryLevell);
                if (deviceInfo != null) {
                    deviceInfo.addBatteryLevel(batteryLevel);
                }
            }
            return true;
        } else {
            AppLogger.d("BaseABKey", "parseInfoAndState BatteryLevel is null");
            return false;
        }
    }

    /**
     * 镖客找回，需要鉴权
     */
    public boolean lookForABKey() throws Exception {
        // repair() first fills deviceInfo if it is missing and ignores its result; then one
        // control package sets all three lights and the buzzer together after a
        // simultaneous-control key package.
        repair();
        L2Payload payload = new L2Payload();
        KeyPackage accessTokenKeyPackage = getAccessTokenKeyPackage();
        if (accessTokenKeyPackage == null) {
            throw new NotAccessException();
        }
        payload.addKeyPackage(accessTokenKeyPackage);
        payload.addKeyPackage(KeyPackage.createSameTimeControlKeyPackage());

        byte[] modeWayFrequency = new byte[3];

        // Byte 0 ends up as 0x23, mode 2 in the high nibble and way 3 in the low nibble, with
        // frequency 1 and count 1.
        modeWayFrequency[0] |= 0x20;  //模式
        modeWayFrequency[0] |= 0x03;  //方式
        modeWayFrequency[1] |= 0x01;  //频率
        modeWayFrequency[2] |= 0x01;  //次数

        payload.addKeyPackage(KeyPackage.createBlueLightDisplayModeKeyPackage(modeWayFrequency));
        payload.addKeyPackage(KeyPackage.createRedLightDisplayModeKeyPackage(modeWayFrequency));
        payload.addKeyPackage(KeyPackage.createGreenLightDisplayModeKeyPackage(modeWayFrequency));
        modeWayFrequency[0] |= 0x20;
        payload.addKeyPackage(KeyPackage.createBuzzerWorkModeKeyPackage(modeWayFrequency));

        L2Package l2Package = L2Package.createControlL2Package(payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        return BleProtocolStack.getInstance().waitSendSuccess(pkgId);
    }

    /**
     * 判断当前手机是否支持蓝牙ble功能
     */
    public static boolean isSupportABKey(Context context) {
        // Checks the system feature flag for Bluetooth LE; this says nothing about whether
        // Bluetooth is on or a key is paired.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            AppLogger.w("BaseABKey", "not supprot BluetoothBle!");
            return false;
        }
        return true;
    }

    /**
     * Only queries when no device info is cached; disconnects are handled inside lookInfoAndState,
     * and a missing token is only logged.
     */
    public void repair() {
        if (null == deviceInfo) {
            try {
                lookInfoAndState();
            } catch (NotAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null becomes an empty string; other bytes are decoded with the platform default charset.
     */
    private static String bytesToString(byte[] data) {
        if (null == data) {
            return "";
        }
        return new String(data);
    }

    /**
     * 打开连接
     */
    public boolean openConnection() {
        // Connects the shared stack to this key's MAC address.
        return BleProtocolStack.getInstance().openConnection(getMacAddress());
    }

    /**
     * 断开和镖客之间的连接
     */
    public void disconnectABKey(boolean isBack) {
        // With isBack true nothing happens; otherwise the key, reconnection and disconnect
        // listeners are cleared before the stack disconnects, so no callbacks fire for this
        // teardown. The log listener is not cleared.
        if (!isBack) {
            BleProtocolStack.getInstance().setOnKeyListener(null);
            BleProtocolStack.getInstance().setOnReconnectionExceptionListener(null);
            BleProtocolStack.getInstance().setOnABKeyDisconnectedListener(null);
            AppLogger.e("BluetoothBleService", " baseabkey disconnectABKey");
            BleProtocolStack.getInstance().disconnectABKey(false);

        }
    }

    /**
     * 获取该镖客连接状态
     */
    public boolean isConnected() {
        // True only when the stack's last connection is this key's MAC and the stack reports
        // connected, because one stack serves every key; getMacAddress must not return null.
        return getMacAddress().equals(BleProtocolStack.getInstance().getLastConnectionMacAddress()) && BleProtocolStack.getInstance().isConnected();
    }

    /**
     * 获取该镖客的连接状态
     */
    public boolean isConnecting() {
        return getMacAddress().equals(BleProtocolStack.getInstance().getLastConnectionMacAddress()) && BleProtocolStack.getInstance().isConnecting();
    }

    /**
     * 是否正在重连
     */
    public boolean isReconnectioning() {
        // Not tied to this key's MAC; it reports the stack's reconnection state whichever key that
        // concerns.
        return BleProtocolStack.getInstance().isReconnectioning();
    }

    /*
     * 是否已经鉴权。只是判断手机是否可以鉴权镖客，并不代表已经成功鉴权。
     * 如果蓝牙镖客第一次鉴权成功，此后鉴权失败并重连蓝牙镖客后，可以鉴权；而且此时发送指令，不需要再鉴权，故仍判断可以鉴权
     */
    public boolean isCanAccess() {
        return BleProtocolStack.getInstance().isCanAccess();
    }

    /**
     * 设置ble镖客蓝牙断开监听
     */
    public void setOnABKeyDisconnectedListener(ABKeyDisconnectedListener abKeyDisconnectedListener) {
        AppLogger.e("BaseABKey", "setOnABKeyDisconnectedListener");
        BleProtocolStack.getInstance().setOnABKeyDisconnectedListener(abKeyDisconnectedListener);
    }

    /**
     * 设置断开重连异常监听
     */
    public void setOnReconnectionExceptionListener(ReconnectionExceptionListener mReconnectionExceptionLisener) {
        BleProtocolStack.getInstance().setOnReconnectionExceptionListener(mReconnectionExceptionLisener);
    }

    /**
     * Delegates to the stack, so the listener returned may have been set through any key object.
     */
    public ABKeyDisconnectedListener getOnABKeyDisconnectedListene() {
        return BleProtocolStack.getInstance().getOnABKeyDisconnectedListene();
    }

    /**
     * Synchronized on this key object only; the stack call itself is the same as the
     * unsynchronized getter above.
     */
    public synchronized ReconnectionExceptionListener getOnReconnectionExceptionListener() {
        return BleProtocolStack.getInstance().getOnReconnectionExceptionListener();
    }

    /**
     * Accepts request codes 0 and 33 only, with length at least 1; anything else returns null
     * before the token is requested.
     */
    public ResponseFrame sendMcuReadWriteCommand(byte mcuReqCode, byte length, byte[] address, byte[] mcuData) throws NotAccessException, ConnectionDisconnectedException {
        if ((0 != mcuReqCode && 33 != mcuReqCode) || length < 1) {
            AppLogger.d("BaseABKey", "sendcreateMcuReadWriteCommand reqCode error!");
            return null;
        }

        L2Payload l2Payload = new L2Payload();
        l2Payload.addKeyPackage(getAccessTokenKeyPackage());

        int mcuDataLength = null == mcuData ? 0 : mcuData.length;
        int addressLength = null == address ? 0 : address.length;

        // Frame layout is request code, length, address bytes, then data bytes; the length byte is
        // sent as given and not checked against the data. Code 33, length 2, address {0x10, 0x00},
        // data {0xAA, 0xBB} gives {0x21, 0x02, 0x10, 0x00, 0xAA, 0xBB}.
        byte[] mcuRequestDataByte = new byte[1 + 1 + addressLength + mcuDataLength];
        mcuRequestDataByte[0] = mcuReqCode;
        mcuRequestDataByte[1] = length;
        if (null != address && address.length != 0) {
            System.arraycopy(address, 0, mcuRequestDataByte, 2, address.length);
        }
        if (null != mcuData && mcuData.length != 0) {
            // Data is copied to the tail of the array, which starts right after the address, so a
            // null or empty address places it at index 2.
            System.arraycopy(mcuData, 0, mcuRequestDataByte, mcuRequestDataByte.length - mcuData.length, mcuData.length);
        }
        KeyPackage readWriteMcuRequestKeyPackage = KeyPackage.createReadWriteMcuRequestKeyPackage(mcuRequestDataByte);
        l2Payload.addKeyPackage(readWriteMcuRequestKeyPackage);
        L2Package l2Package = L2Package.createMcuReadWriteL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        // Disconnects propagate to the caller; null covers no acknowledgement, no reply or a reply
        // without tag 32.
        if (!BleProtocolStack.getInstance().waitSendSuccess(pkgId)) {
            AppLogger.d("BaseABKey", "sendcreateMcuReadWriteCommand  not ack");
            return null;
        }
        L2Package results = BleProtocolStack.getInstance().obtainedResults(pkgId);
        if (results == null) {
            AppLogger.d("BaseABKey", "sendcreateMcuReadWriteCommand not results!");
            return null;
        }
        return parseMcuResponse(results);
    }

    /**
     * Does no header check; only tag 32 is read and turned into a ResponseFrame.
     */
    private ResponseFrame parseMcuResponse(L2Package results) {
        L2Payload payload = L2Payload.parseL2Payload(results.getPayload());

        KeyPackage keyPackage = payload.getKeyPackage((byte) 32);
        if (null != keyPackage) {
            return ResponseFrame.parseResponseFrame(keyPackage.getKeyValue());
        }
        return null;
    }

    public boolean isBindingBeforeInit() {
        // Both conditions come from the shared stack, with the connection also matched to this
        // key's MAC.
        return this.isConnected() && this.isCanAccess();
    }

    public ABKeyListener getDefaultABKeyListener() {
        // The same instance on every call, so a caller can register it and later compare against
        // it.
        return defaultABKeyListener;
    }

    public boolean isAccessTestSucce() {
        return accessTestSucce;
    }

    public void setAccessTestSucce(boolean accessTestSucce) {
        this.accessTestSucce = accessTestSucce;
    }

    /**
     * Raised when the stack yields no access token.
     */
    public static class NotAccessException extends Exception {
        public NotAccessException() {
            super("ABKey NotAccess!");
        }

        /**
         * Overridden to write one log line instead of a stack trace, so the printStackTrace calls
         * on this type only log that line.
         */
        @Override
        public void printStackTrace() {
            AppLogger.e("BaseABKey", "NotAccessException!");
        }


    }

    /**
     * 设置延时参数
     */
    public boolean setTimeDelay(byte setTimeDelay) throws NotAccessException {
        L2Payload l2Payload = new L2Payload();
        KeyPackage accessTokenKeyPackage = getAccessTokenKeyPackage();
        if (accessTokenKeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);
        // The delay goes out as one raw byte in a parameter-config package.
        l2Payload.addKeyPackage(KeyPackage.createTimeDelayKeyPackage(new byte[]{setTimeDelay}));
        L2Package l2Package = L2Package.createParameterConfigL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            return BleProtocolStack.getInstance().waitSendSuccess(pkgId);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 向Mcu发送ping
     */

    public boolean notifyMcu() {
        // Delegates the ping to the stack; the result is the stack's answer.
        return BleProtocolStack.getInstance().ping();
    }

    public static void permissionSupport() {
        // Static because it acts on the shared stack, not on a particular key.
        BleProtocolStack.getInstance().permissionSupport();
    }

    /**
     * 固件升级功能
     */

    public boolean firmwareUpdate(FirmwareInfo firmwareInfo) throws NotAccessException {
        // Step one asks the device which block is running; its reply, fetched by package id,
        // decides which half of the file and which digest are sent, so getMD5 must have filled
        // both digests before this call.
        byte[] runBlockPkgID = runBlock();
        if (null == runBlockPkgID) {
            AppLogger.w("BaseABKey", "sendRunBlock error!");
            return false;
        }
        L2Package runBlockResult = null;
        try {
            runBlockResult = BleProtocolStack.getInstance().obtainedResults(runBlockPkgID);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            return false;
        }
        int fileBlockStatus = parseFileBlockStatus(runBlockResult);
        // -1 means no reply or no tag 50; this case, a rejected firmware-info reply and a block
        // that fails twice each broadcast "action_consuming_results" before returning false, while
        // the other failures return false silently.
        if (-1 == fileBlockStatus) {
            Intent intent = new Intent("action_consuming_results");
            AppContext.get().sendBroadcast(intent);
            return false;
        }

        byte[] sendFirmwareInfoPkgID = null;
        try {
            // Status 0 selects the second half of the file with digest B, any other status the
            // first half with digest A; splitFileBlocks uses the same rule.
            sendFirmwareInfoPkgID = sendFirmwareInfo(firmwareInfo, fileBlockStatus);// 发送固件升级信息
        } catch (FileNotFoundException e) {
            AppLogger.e("BaseABKey", e.getMessage());
            return false;
        }
        if (null == sendFirmwareInfoPkgID) {
            return false;
        }

        L2Package sendFirmwareInfoResult = null;
        try {
            sendFirmwareInfoResult = BleProtocolStack.getInstance().obtainedResults(sendFirmwareInfoPkgID);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            return false;
        }
        if (!parseFirmwareUpdateResult(sendFirmwareInfoResult)) {// mcu 返回的信息
            Intent intent = new Intent("action_consuming_results");
            AppContext.get().sendBroadcast(intent);
            return false;
        }

        //拆包分解512B 文件
        try {
            // Split with the same status so the blocks match the size and digest already
            // announced.
            ArrayList<byte[]> blockList = splitFileBlocks(firmwareInfo.getFilePath(), fileBlockStatus); //拆分文件放到列表里面
            if (blockList.isEmpty()) {
                AppLogger.w("BaseABKey", "file len is 0");
                return false;
            }
            //块操作
            for (byte[] bs : blockList) {
                byte[] writeFlieBlockPkgID = null;

                boolean isBlockSendSuccess = false;
                // Each block is tried at most twice; a missing acknowledgement or a non-zero
                // result code both count as a failed try, and a disconnect while fetching a result
                // aborts the whole update through the catch below.
                int sendCount = 1;
                while (sendCount <= 2) {
                    writeFlieBlockPkgID = writeFileBlock(bs);
                    if (writeFlieBlockPkgID != null) {
                        //解析是否成功  写命令的结果
                        L2Package writeFileBlockEnd = BleProtocolStack.getInstance().obtainedResults(writeFlieBlockPkgID);
                        isBlockSendSuccess = parseWriteFileBlockEnd(writeFileBlockEnd);
                        if (isBlockSendSuccess) {
                            break;
                        }
                    }
                    sendCount++;
                }
                if (!isBlockSendSuccess) {
                    Intent intent = new Intent("action_consuming_results");
                    AppContext.get().sendBroadcast(intent);
                    AppLogger.w("BaseABKey", "parse WriteFileBlockEnd error!");
                    return false;
                }
            }
        } catch (FileNotFoundException e) {
            AppLogger.e("BaseABKey", e.toString());
            return false;
        } catch (IOException e) {
            AppLogger.e("BaseABKey", e.toString());
            return false;
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            return false;
        }

        //解析固件块发送结束结果
        L2Package writeEnd = null;
        try {
            // Fetched without a package id, so this takes the next reply the stack delivers after
            // the last block, which is expected to be the write-end result.
            writeEnd = BleProtocolStack.getInstance().obtainedResults();
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            return false;
        }
        if (!parseWriteEnd(writeEnd)) {
            AppLogger.w("BaseABKey", "parse WriteEnd the package error!");
            return false;
        }

        //发送更新命令
        if (!startUpdate(true, false)) {
            AppLogger.w("BaseABKey", "no rec StartUpdate the ack");
            return false;
        }
        AppLogger.i("BaseABKey", "firmwareUpdate succ");

        return true;
    }

    /**
     * Announces the image before the blocks: a 3-byte size of half the file, the chosen digest,
     * then the version bytes in the default charset. The buffer has room for 3 size bytes plus a
     * 32-byte digest; a longer digest would make arraycopy throw IndexOutOfBoundsException.
     */
    private byte[] sendFirmwareInfo(FirmwareInfo firmwareInfo, int fileBlockStatus) throws NotAccessException, FileNotFoundException {
        File file = new File(firmwareInfo.getFilePath());
        if (!file.exists()) {
            throw new FileNotFoundException();
        }
        long len = file.length();
        len = len / 2; //文件大小  用来发送固件的时候使用
        L2Payload l2Payload = new L2Payload();
        KeyPackage accessTokenKeyPackage = getAccessTokenKeyPackage();
        if (accessTokenKeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);
        byte[] version = firmwareInfo.getVersion().getBytes();
        byte[] firmwareInfoBytes = new byte[35 + version.length];

        byte[] size = ByteConvert.longToByteArray(len, 3);
        byte[] md5Byte = null;
        if (fileBlockStatus == 0) {
            md5Byte = firmwareInfo.getMd5B();
        } else {
            md5Byte = firmwareInfo.getMd5A();
        }
        System.arraycopy(size, 0, firmwareInfoBytes, 0, size.length);
        System.arraycopy(md5Byte, 0, firmwareInfoBytes, size.length, md5Byte.length);
        System.arraycopy(version, 0, firmwareInfoBytes, size.length + md5Byte.length, version.length);
        l2Payload.addKeyPackage(KeyPackage.createFirmwareInfoKeyPackage(firmwareInfoBytes));
        L2Package l2Package = L2Package.createFirmwareUpdateL2Package(l2Payload.toByteArray());  //发送固件信息
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            // The id is returned only on acknowledgement so the caller can fetch the device's
            // verdict; a disconnect is swallowed and yields null.
            if (BleProtocolStack.getInstance().waitSendSuccess(pkgId)) {
                return pkgId;
            }
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends one block; null means no acknowledgement or a disconnect, which the retry loop treats
     * alike.
     */
    private byte[] writeFileBlock(byte[] firmwareBlockData) throws NotAccessException {
        L2Payload l2Payload = new L2Payload();
        KeyPackage accessTokenKeyPackage = getAccessTokenKeyPackage();
        if (accessTokenKeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);
        l2Payload.addKeyPackage(KeyPackage.createWriteFileBlockKeyPackage(firmwareBlockData));
        L2Package l2Package = L2Package.createFirmwareUpdateL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            if (BleProtocolStack.getInstance().waitSendSuccess(pkgId)) {
                return pkgId;
            }
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With isFactorySet false the update byte is 0x01 | 0x10 = 0x11; with true it stays 0x00. The
     * result is only the acknowledgement, not a reply.
     */
    private boolean startUpdate(boolean md5Boolean, boolean isFactorySet) throws NotAccessException {
        L2Payload l2Payload = new L2Payload();
        KeyPackage accessTokenKeyPackage = getAccessTokenKeyPackage();
        if (accessTokenKeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);
        byte[] updateFrame = new byte[1];
        if (!isFactorySet) {
            updateFrame[0] |= 0x01;
        }
        if (!isFactorySet) {
            updateFrame[0] |= 0x10;
        }
        l2Payload.addKeyPackage(KeyPackage.createStartUpdateKeyPackage(updateFrame));
        L2Package l2Package = L2Package.createFirmwareUpdateL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            return BleProtocolStack.getInstance().waitSendSuccess(pkgId);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Success only when the reply has tag 16 and its first byte is 0.
     */
    private boolean parseWriteEnd(L2Package l2Package) {
        if (null == l2Package) {
            AppLogger.e("BaseABKey", "write end the l2package is null");
            return false;
        }
        L2Payload payload = L2Payload.parseL2Payload(l2Package.getPayload());
        KeyPackage keyPackage33 = payload.getKeyPackage((byte) 16);
        if (null != keyPackage33) {
            return keyPackage33.getKeyValue()[0] == 0;
        }
        return false;
    }

    /**
     * Reads half of the file in 512-byte blocks plus one shorter remainder block. A 2050-byte file
     * gives len 1025: two 512-byte blocks and a 1-byte block. Status 0 starts at offset len for
     * the second half, any other status reads the first half from offset 0.
     */
    private static ArrayList<byte[]> splitFileBlocks(String filePath, int fileBlockStatus) throws IOException {
        ArrayList<byte[]> blocks = new ArrayList<byte[]>();

        File file = new File(filePath);
        if (!file.exists()) {
            throw new FileNotFoundException();
        }
        long len = file.length();
        len = len / 2;
        // A file shorter than two bytes gives len 0 and an empty list, which firmwareUpdate treats
        // as failure.
        if (0 == len) {
            return blocks;
        }
        int size = (int) (len / 512);

        RandomAccessFile inputFile = new RandomAccessFile(file, "r");
        try {
        if (fileBlockStatus == 0) {
            inputFile.seek(len); // 取文件后半部分
        }
        for (int i = 0; i < size; i++) {
            byte[] block = new byte[512];
            inputFile.read(block);
            blocks.add(block);
        }
        int hasBlock = (int) (len % 512);
        if (0 != hasBlock) {
            byte[] block = new byte[hasBlock];
            inputFile.read(block);
            blocks.add(block);
        }
        } finally {
            // Closed in finally so a failed read still releases the file handle.
            inputFile.close();
        }
        return blocks;
    }

    /**
     * Success only when tag 33 is present and its first byte is 0.
     */
    private boolean parseWriteFileBlockEnd(L2Package l2Package) {
        if (null == l2Package) {
            AppLogger.e("BaseABKey", "WriteFileBlockEnd l2packge is null!");
            return false;
        }
        L2Payload payload = L2Payload.parseL2Payload(l2Package.getPayload());

        KeyPackage keyPackage2 = payload.getKeyPackage((byte) 33);  //写块结果码
        if (null == keyPackage2) {
            AppLogger.w("BaseABKey", "parseWriteFileBlockEnd keyPackage is null!");
            return false;
        }
        return keyPackage2.getKeyValue()[0] == 0;
    }


    public static void setOnBluetoothClosedListener(OnBluetoothClosedListener l) {
        AppLogger.i("BaseABKey", "setOnBluetoothClosedListener");
        BleProtocolStack.getInstance().setOnBluetoothClosedListener(l);
    }


    /**
     * Returns the first byte of tag 50 as a signed value, so a device byte of 0xFF also reads as
     * -1 and is treated the same as a missing reply.
     */
    private int parseFileBlockStatus(L2Package l2Package) {
        if (null == l2Package) {
            AppLogger.e("BaseABKey", "WriteFileBlockEnd l2packge is null!");
            return -1;
        }
        L2Payload payload = L2Payload.parseL2Payload(l2Package.getPayload());
        KeyPackage keyPackage = payload.getKeyPackage((byte) 50);
        if (null == keyPackage) {
            AppLogger.w("BaseABKey", "parseWriteFileBlockEnd keyPackage is null!");
            return -1;
        }
        return keyPackage.getKeyValue()[0];
    }

    /**
     * Accepts the firmware info only when tag 48 is present and its first byte is 0.
     */
    private boolean parseFirmwareUpdateResult(L2Package l2Package) {

        if (null == l2Package) {
            AppLogger.e("BaseABKey", "WriteFileBlockEnd l2packge is null!");
            return false;
        }
        L2Payload payload = L2Payload.parseL2Payload(l2Package.getPayload());

        KeyPackage keyPackage = payload.getKeyPackage((byte) 48);
        if (null == keyPackage) {
            AppLogger.w("BaseABKey", "parseWriteFileBlockEnd keyPackage is null!");
            return false;
        }
        return keyPackage.getKeyValue()[0] == 0;
    }

    // 发送运行区块请求
    private byte[] runBlock() throws NotAccessException {
        L2Payload l2Payload = new L2Payload();
        KeyPackage accessTokenKeyPackage = getAccessTokenKeyPackage();
        if (accessTokenKeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);

        l2Payload.addKeyPackage(KeyPackage.createRunBlockKeyPackage());
        L2Package l2Package = L2Package.createFirmwareUpdateL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            // The id is returned only after acknowledgement so firmwareUpdate can fetch the
            // run-block reply by it.
            if (BleProtocolStack.getInstance().waitSendSuccess(pkgId)) {
                return pkgId;
            }
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return null;
    }

    //获取文件前后两半的MD5
    public static boolean getMD5(FirmwareInfo firmwareInfo) throws IOException, NoSuchAlgorithmException {
        File file = new File(firmwareInfo.getFilePath());
        if (!file.exists()) {
            throw new FileNotFoundException();
        }
        long len = file.length(); // 文件长度
        if (len != 0) {
            FileInputStream inStream = new FileInputStream(file);
            int orign = (int) (len / 2);
            byte[] buf_a = new byte[orign];
            byte[] buf_b = new byte[orign];
            try {
                inStream.read(buf_a);
                inStream.read(buf_b);
            } finally {
                inStream.close();
            }
            firmwareInfo.setMd5A(Md5Utils.MD5HashStream(buf_a));
            firmwareInfo.setMd5B(Md5Utils.MD5HashStream(buf_b));
        } else {
            return false;
        }
        return true;
    }

    //设置蓝牙的名称
    public boolean setBleName(String bleName) throws NotAccessException {
        // Unlike setDivceName there is no length check; the name is sent as default-charset bytes
        // in a parameter-config package.
        byte[] byteName = bleName.getBytes();
        L2Payload l2Payload = new L2Payload();
        KeyPackage accessTokenKeyPackage = getAccessTokenKeyPackage();
        if (accessTokenKeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);
        l2Payload.addKeyPackage(KeyPackage.createBleNameConfigKeyPackage(byteName));
        L2Package l2Package = L2Package.createParameterConfigL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            return BleProtocolStack.getInstance().waitSendSuccess(pkgId);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean accessAuthentication() {
        // Delegates the authentication exchange to the stack and returns its result.
        return BleProtocolStack.getInstance().accessAuthentication();
    }

    public void setOnReceiveLogListener(OnReceiveLogListener listener) {
        // Replaces whatever log listener is set on the shared stack, including the one installed
        // by startLogCollect; null stops delivery.
        BleProtocolStack.getInstance().setOnReceiveLogListener(listener);

    }

    public void setOnKeyListener(KeyListener listener) {
        // Replaces the stack-wide key listener, so it affects events from whichever key the stack
        // is connected to.
        BleProtocolStack.getInstance().setOnKeyListener(listener);
    }

    /**
     * 查看复位日志，需鉴权
     */
    public List<ResetLog> queryResetLog() throws NotAccessException {
        // Every failure path returns the empty list instead of null: no acknowledgement, a
        // disconnect, no reply, a wrong header or a zero group count.
        List<ResetLog> resetLogList = new ArrayList<ResetLog>();
        L2Payload l2Payload = new L2Payload();
        KeyPackage accessTokenKeyPackage = getAccessTokenKeyPackage();
        if (accessTokenKeyPackage == null) {
            throw new NotAccessException();
        }
        l2Payload.addKeyPackage(accessTokenKeyPackage);
        l2Payload.addKeyPackage(KeyPackage.createQueryResetLogKeyPackage());
        L2Package l2Package = L2Package.createResetLogL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        L2Package l2ReturnPackage = null;
        try {
            if (BleProtocolStack.getInstance().waitSendSuccess(pkgId)) {
                // Fetched without a package id, so this takes the next reply the stack delivers.
                l2ReturnPackage = BleProtocolStack.getInstance().obtainedResults();
            } else {
                return resetLogList;
            }
        } catch (ConnectionDisconnectedException e1) {
            e1.printStackTrace();
        }
        if (l2ReturnPackage == null) {
            return resetLogList;
        }
        byte[] value = null;
        int number = 0;
        byte numberOfGroup = 0;
        // The tag 32 value holds a count byte followed by 9 bytes per group: 1 id byte and 8 state
        // bytes. With a count of 2 the value is 19 bytes, and the second group's id sits at index
        // 10 and its state at 11 to 18.
        if (L2Header.isResetLogL2Header(l2ReturnPackage.getHeader())) {
            L2Payload payload = L2Payload.parseL2Payload(l2ReturnPackage.getPayload());
            KeyPackage keyPackage = payload.getKeyPackage((byte) 32);
            value = keyPackage.getKeyValue();
            numberOfGroup = value[0];
            number++;
        }

        // The count is a signed byte, so values from 0x80 upward read as negative and yield an
        // empty list.
        if (numberOfGroup <= 0) {
            return resetLogList;
        }

        for (int i = 0; i < numberOfGroup; i++) {
            ResetLog resetLog = new ResetLog();
            resetLog.setId(value[number]);
            number++;
            byte[] reset = new byte[8];
            System.arraycopy(value, number, reset, 0, reset.length);
            // The 8 state bytes are stored as their hex string form.
            resetLog.setState(StringUtils2.getHexString(reset));
            number = number + reset.length;
            resetLogList.add(resetLog);
        }
        return resetLogList;
    }

    /**
     * The only command here sent without an access token; the instruction goes out as
     * default-charset bytes in an AT pass-through package and the result is only the
     * acknowledgement.
     */
    public boolean sendPassthroughATInstruction(String instruction) {
        L2Payload l2Payload = new L2Payload();
        KeyPackage keyPackage = KeyPackage.createPassthroughATInstructionKeyPackage(instruction.getBytes());
        l2Payload.addKeyPackage(keyPackage);
        L2Package l2Package = L2Package.createAtPassthroughL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);
        try {
            return BleProtocolStack.getInstance().waitSendSuccess(pkgId);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean setMachineSN(String machineSN) throws NotAccessException {
        // Null becomes an empty array, so it fails the check below; the serial number must encode
        // to exactly 12 bytes.
        byte[] macBytes = machineSN == null ? new byte[0] : machineSN.getBytes();
        if (macBytes.length != 12) {
            return false;
        }

        L2Payload l2Payload = new L2Payload();
        l2Payload.addKeyPackage(getAccessTokenKeyPackage());
        l2Payload.addKeyPackage(KeyPackage.createSNSetKeyPackage(macBytes));
        // Serial number and enterprise password both go out as factory-set packages.
        L2Package l2Package = L2Package.createFactorySetL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);

        try {
            return BleProtocolStack.getInstance().waitSendSuccess(pkgId);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean setEnterprisePassword(byte[] password) throws NotAccessException {
        // Must be exactly 32 bytes; other lengths return false without contacting the device, and
        // a null array throws NullPointerException.
        if (password.length != 32) {
            return false;
        }
        L2Payload l2Payload = new L2Payload();
        l2Payload.addKeyPackage(getAccessTokenKeyPackage());
        l2Payload.addKeyPackage(KeyPackage.createEnterprisePasswordKeyPackage(password));
        L2Package l2Package = L2Package.createFactorySetL2Package(l2Payload.toByteArray());
        byte[] pkgId = BleProtocolStack.getInstance().sendL2Package(l2Package);

        try {
            return BleProtocolStack.getInstance().waitSendSuccess(pkgId);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Used by openConnection, isConnected and isConnecting, and compared with equals against the
     * stack's last connection address, so it must use the same format as that address.
     */
    protected abstract String getMacAddress();
}
