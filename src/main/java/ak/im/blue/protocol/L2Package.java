/*
 * Pairs an L2Header with a raw payload; toByteArray writes the header bytes and then the payload.
 * parseL2Package rebuilds a package from an L1 payload, and per-command factories attach the
 * matching header to a caller's payload. The size limits come from the 2-byte header and a
 * 2089-byte maximum package.
 */
package ak.im.blue.protocol;

import app.chat.utils.AppLogger;

public class L2Package {
    private L2Header header;
    private byte[] payload;
    private static int headerLength = 2;
    private static int maxPackageLength = 2089;
    /**
     * 2089 - 2 = 2087.
     */
    private final static int maxPayloadLength = maxPackageLength - headerLength;

    public L2Header getHeader() {
        return header;
    }

    public void setHeader(L2Header header) {
        this.header = header;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * As in L1Package, a null header gives null. A null payload is logged as a warning, but the 2
     * header bytes are still returned.
     */
    public byte[] toByteArray() {
        if (header == null)
            return null;
        else {
            final byte[] args = header.toByteArray();
            int len = args.length;
            byte[] body = null;
            if (payload != null) {
                body = payload;
                len += body.length;
            }else{
                AppLogger.w("L2Package","payload is null!");
            }
            byte[] result = new byte[len];
            System.arraycopy(args, 0, result, 0, args.length);
            if (body != null) {

                System.arraycopy(body, 0, result, args.length, body.length);
            }
            return result;
        }
    }

    /**
     * A fresh L2Header has all fields at zero, so this serializes to {0x00, 0x00}, the same bytes
     * as an authentication header with no payload.
     */
    public static L2Package createL2Package() {
        L2Package pk = new L2Package();
        pk.header = new L2Header();
        pk.payload = null;
        return pk;
    }

    /**
     * 创建测试数据使用
     *
     * @return L2Package
     */
    public static L2Package createTestL2Package() {
        L2Package pk = new L2Package();
        pk.header = L2Header.createTestL2Header();
        pk.payload = null;
        return pk;
    }

    /**
     * Null, empty, or input longer than 2089 bytes gives null. One byte sets only the command,
     * leaving version and reserved at 0. Two bytes give a header and a null payload, not an empty
     * one. For example, {0x30, 0x12, 0xAA, 0xBB} parses to command 0x30, version 1, reserved 2 and
     * payload {0xAA, 0xBB}.
     */
    public static L2Package parseL2Package(byte[] l1Payload) {
        if (l1Payload == null || l1Payload.length == 0 || maxPackageLength < l1Payload.length) {
            return null;
        }
        L2Package l2Pk = new L2Package();
        L2Header l2Header = new L2Header();
        l2Header.setCommandId(l1Payload[0]);
        if (l1Payload.length >= 2) {
            // Masking with 0xf0 before the shift drops sign-extended bits of a negative byte, so
            // 0xF3 yields version 0x0F.
            byte version = (byte) ((l1Payload[1] & 0xf0) >> 4);
            byte reserved = (byte) (l1Payload[1] & 0x0f);
            l2Header.setVersion(version);
            l2Header.setReserved(reserved);
        }
        byte[] payload = null;
        // Three or more bytes means at least one payload byte follows the 2-byte header.
        if (l1Payload.length >= 3) {
            payload = new byte[l1Payload.length - headerLength];
            System.arraycopy(l1Payload, headerLength, payload, 0, payload.length);
        }
        l2Pk.setHeader(l2Header);
        l2Pk.setPayload(payload);

        return l2Pk;
    }


    /**
     * The caller's array is stored by reference, so later changes to it show up in toByteArray.
     * The same holds for every factory below.
     */
    public static L2Package createAuthenticationL2Package(byte[] payload) {
        L2Package pk = new L2Package();
        L2Header header = L2Header.createAuthenticationL2Header();
        pk.header = header;
        pk.payload = payload;
        return pk;
    }


    public static L2Package createDeviceInfoL2Package(byte[] payload) {
        L2Package pk = new L2Package();
        L2Header header = L2Header.createDeviceInfoL2Header();
        pk.header = header;
        pk.payload = payload;
        return pk;
    }


    public static L2Package createFactorySetL2Package(byte[] payload) {
        L2Package pk = new L2Package();
        L2Header header = L2Header.createFactorySetL2Header();
        pk.header = header;
        pk.payload = payload;
        return pk;
    }


    public static L2Package createParameterConfigL2Package(byte[] payload) {
        L2Package pk = new L2Package();
        L2Header header = L2Header.createParameterConfigL2Header();
        pk.header = header;
        pk.payload = payload;
        return pk;
    }


    public static L2Package createControlL2Package(byte[] payload) {
        L2Package pk = new L2Package();
        L2Header header = L2Header.createControlL2Header();
        pk.header = header;
        pk.payload = payload;
        return pk;
    }


    public static L2Package createFeedbackL2Package(byte[] payload) {
        L2Package pk = new L2Package();
        L2Header header = L2Header.createFeedbackL2Header();
        pk.header = header;
        pk.payload = payload;
        return pk;
    }


    public static L2Package createMaintenanceOrTestL2Package(byte[] payload) {
        L2Package pk = new L2Package();
        L2Header header = L2Header.createMaintenanceOrTestL2Header();
        pk.header = header;
        pk.payload = payload;
        return pk;
    }


    public static L2Package createFirmwareUpdateL2Package(byte[] payload) {
        L2Package pk = new L2Package();
        L2Header header = L2Header.createFirmwareUpdateL2Header();
        pk.header = header;
        pk.payload = payload;
        return pk;
    }


    public static L2Package createPassthroughL2Package(byte[] payload) {
        L2Package pk = new L2Package();
        L2Header header = L2Header.createPassthroughL2Header();
        pk.header = header;
        pk.payload = payload;
        return pk;
    }

    public static L2Package createMcuReadWriteL2Package(byte[] payload) {
        L2Package pk = new L2Package();
        L2Header header = L2Header.createMcuReadWriteL2Header();
        pk.header = header;
        pk.payload = payload;
        return pk;
    }

    /**
     * The measure is the serialized package with its header, checked against 2087, so a package
     * passes with up to 2085 payload bytes. A null header makes toByteArray return null, and then
     * reading its length throws.
     */
    public static boolean checkPayloadLength(L2Package l2Pk) {
        final byte[] payload = l2Pk.toByteArray();
        int len = payload.length;
        if (len < 0)
            return false;
        if (len > maxPayloadLength)
            return false;
        return true;
    }

    /**
     * There is no payload, so this serializes to {0x63, 0x00}.
     */
    public static L2Package createPingL2Package() {
        L2Package l2Package = new L2Package();
        final L2Header header = L2Header.createPingL2Header();
        l2Package.header = header;
        l2Package.payload = null;
        return l2Package;
    }

    /**
     * Command 0x71, with the given data used as the payload.
     */
    public static L2Package createResetLogL2Package(byte[] passwordData) {
        final L2Package pk = new L2Package();
        pk.header = L2Header.createResetLogL2Header();
        pk.payload = passwordData;
        return pk;
    }

    /**
     * Command 0x70, with the given data used as the payload.
     */
    public static L2Package createAtPassthroughL2Package(byte[] data) {
        L2Package l2Package = new L2Package();
        l2Package.header = L2Header.createAtPassthroughL2Header();
        l2Package.payload = data;
        return l2Package;
    }
}
