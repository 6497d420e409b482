/*
 * Models the 2-byte L2 header. Byte 0 is the command id; byte 1 packs the version into its high
 * nibble and the reserved value into its low nibble. Static factories build one header per command
 * with version and reserved set to zero, and the is* predicates test only the command id.
 * L2Package.parseL2Package reads bytes back using the same layout that toByteArray writes.
 */
package ak.im.blue.protocol;

public class L2Header {
    /*
    L2 帧头
    功能码
    1 Byte
    预留纯0
    4 bit
    版本号
    4 bit
     */
    private byte commandId;
    /**
     * Only the low 4 bits are kept on serialization; they go into the low nibble of byte 1.
     */
    private byte reserved;
    /**
     * Only the low 4 bits are kept, shifted into the high nibble of byte 1.
     */
    private byte version;
    private static byte spare;

    public byte getCommandId() {
        return commandId;
    }

    public void setCommandId(byte commandId) {
        this.commandId = commandId;
    }

    public byte getReserved() {
        return reserved;
    }

    public void setReserved(byte reserved) {
        this.reserved = reserved;
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "L2Header [commandId=" + commandId + ", reserved=" + reserved + ", version=" + version + "]" + this.toByteArray().toString();
    }

    /**
     * result[1] starts at zero, so the two ORs assemble it. For example, version 1 and reserved 2
     * give byte 1 = 0x12, while version 0x1F is cut to 0xF. The compound |= narrows the int result
     * back to a byte.
     */
    public byte[] toByteArray() {
        final byte[] result = new byte[2];
        result[0] = commandId;
        result[1] |= (version & 0x0f) << 4;
        result[1] |= (reserved & 0x0f);
        return result;
    }

    /**
     * Command 0x00, paired with isAuthenticationL2Header.
     */
    public static L2Header createAuthenticationL2Header() {
        final L2Header header = new L2Header();
        int commandId = 0x00;
        byte reserved = 0x00;
        byte version = 0x00;
        header.commandId = (byte) commandId;
        header.reserved = reserved;
        header.version = version;
        return header;
    }

    /**
     * Command 0x10. The factory-set header at 0x11 has no matching predicate, so
     * isDeviceInfoL2Header matches only 0x10.
     */
    public static L2Header createDeviceInfoL2Header() {
        final L2Header header = new L2Header();
        int commandId = 0x10;
        byte reserved = 0x00;
        byte version = 0x00;
        header.commandId = (byte) commandId;
        header.reserved = reserved;
        header.version = version;
        return header;
    }

    public static L2Header createFactorySetL2Header() {
        final L2Header header = new L2Header();
        int commandId = 0x11;
        byte reserved = 0x00;
        byte version = 0x00;
        header.commandId = (byte) commandId;
        header.reserved = reserved;
        header.version = version;
        return header;
    }

    /**
     * Command 0x20, tested by isParameterConfigL2Header.
     */
    public static L2Header createParameterConfigL2Header() {
        final L2Header header = new L2Header();
        int commandId = 0x20;
        byte reserved = 0x00;
        byte version = 0x00;
        header.commandId = (byte) commandId;
        header.reserved = reserved;
        header.version = version;
        return header;
    }

    /**
     * Command 0x30. Feedback uses the neighbouring code 0x31, and each has its own exact-match
     * predicate.
     */
    public static L2Header createControlL2Header() {
        final L2Header header = new L2Header();
        int commandId = 0x30;
        byte reserved = 0x00;
        byte version = 0x00;
        header.commandId = (byte) commandId;
        header.reserved = reserved;
        header.version = version;
        return header;
    }

    public static L2Header createFeedbackL2Header() {
        final L2Header header = new L2Header();
        int commandId = 0x31;
        byte reserved = 0x00;
        byte version = 0x00;
        header.commandId = (byte) commandId;
        header.reserved = reserved;
        header.version = version;
        return header;
    }

    /**
     * Command 0x40, and firmware update below uses 0x50.
     */
    public static L2Header createMaintenanceOrTestL2Header() {
        final L2Header header = new L2Header();
        int commandId = 0x40;
        byte reserved = 0x00;
        byte version = 0x00;
        header.commandId = (byte) commandId;
        header.reserved = reserved;
        header.version = version;
        return header;
    }

    public static L2Header createFirmwareUpdateL2Header() {
        final L2Header header = new L2Header();
        int commandId = 0x50;
        byte reserved = 0x00;
        byte version = 0x00;
        header.commandId = (byte) commandId;
        header.reserved = reserved;
        header.version = version;
        return header;
    }

    /**
     * Command 0x60, which is distinct from AT passthrough (0x70) and MCU read/write (0x61).
     */
    public static L2Header createPassthroughL2Header() {
        final L2Header header = new L2Header();
        int commandId = 0x60;
        byte reserved = 0x00;
        byte version = 0x00;
        header.commandId = (byte) commandId;
        header.reserved = reserved;
        header.version = version;
        return header;
    }

    /**
     * commandId is a signed byte widened to int before the compare, so a code of 0x80 or above
     * would need a (byte) cast to match. Every code in this class is below 0x80.
     */
    public static boolean isAuthenticationL2Header(L2Header header) {
        if (header.commandId == 0x00)
            return true;
        return false;
    }


    public static boolean isDeviceInfoL2Header(L2Header header) {
        if (header.commandId == 0x10)
            return true;
        return false;
    }


    public static boolean isParameterConfigL2Header(L2Header header) {
        if (header.commandId == 0x20)
            return true;
        return false;
    }


    public static boolean isControlL2Header(L2Header header) {
        if (header.commandId == 0x30)
            return true;
        return false;
    }


    public static boolean isFeedbackL2Header(L2Header header) {
        if (header.commandId == 0x31)
            return true;
        return false;
    }


    public static boolean isMaintenanceOrTestL2Header(L2Header header) {
        if (header.commandId == 0x40)
            return true;
        return false;
    }

    public static boolean isFirmwareUpdateL2Header(L2Header header) {
        if (header.commandId == 0x50)
            return true;
        return false;
    }


    public static boolean isPassthroughL2Header(L2Header header) {
        if (header.commandId == 0x60)
            return true;
        return false;
    }

    /**
     * Command 0x62, built by createNotifyL2Header.
     */
    public static boolean isNotifyL2Header(L2Header header) {
        if (header.commandId == 0x62)
            return true;
        return false;
    }

    /**
     * Command 0x63, built by createPingL2Header and sent by L1Package.createPingPackage.
     */
    public static boolean isPingL2Header(L2Header header) {
        if (header.commandId == 0x63)
            return true;
        return false;
    }

    /**
     * True for either 0x62 or 0x63.
     */
    public static boolean isPingOrNotifyL2Header(L2Header header) {
        return isPingL2Header(header) || isNotifyL2Header(header);
    }

    /**
     * Reads through the getter rather than the field, with the same result. It matches the 0x71
     * set by createResetLogL2Header.
     */
    public static boolean isResetLogL2Header(L2Header header) {
        return (header.getCommandId() == 0x71);
    }

    /**
     * Command 0x75, used by L2Package.createTestL2Package. No predicate tests for it.
     */
    public static L2Header createTestL2Header() {
        final L2Header header = new L2Header();
        int commandId = 0x75;
        byte reserved = 0x00;
        byte version = 0x00;
        header.commandId = (byte) commandId;
        header.reserved = reserved;
        header.version = version;
        return header;
    }

    /**
     * Command 0x61, for which there is no predicate.
     */
    public static L2Header createMcuReadWriteL2Header() {
        final L2Header header = new L2Header();
        int commandId = 0x61;
        byte reserved = 0x00;
        byte version = 0x00;
        header.commandId = (byte) commandId;
        header.reserved = reserved;
        header.version = version;
        return header;
    }

    public static L2Header createNotifyL2Header() {
        final L2Header header = new L2Header();
        int commandId = 0x62;
        byte reserved = 0x00;
        byte version = 0x00;
        header.commandId = (byte) commandId;
        header.reserved = reserved;
        header.version = version;
        return header;
    }

    public static L2Header createPingL2Header() {
        final L2Header header = new L2Header();
        int commandId = 0x63;
        byte reserved = 0x00;
        byte version = 0x00;
        header.commandId = (byte) commandId;
        header.reserved = reserved;
        header.version = version;
        return header;
    }

    /**
     * Command 0x70 is assigned directly as a literal; no predicate exists for it.
     */
    public static L2Header createAtPassthroughL2Header() {
        final L2Header header = new L2Header();
        header.commandId = (byte) 0x70;
        header.reserved = 0;
        header.version = 0;
        return header;
    }

    public static L2Header createResetLogL2Header() {
        final L2Header header = new L2Header();
        header.commandId = (byte) 0x71;
        header.reserved = 0;
        header.version = 0;
        return header;
    }
}
