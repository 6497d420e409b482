/*
 * Wraps serialized L2 packages in a link-layer frame made of an L1Header followed by a payload,
 * and serializes that frame back to bytes. Factories build data frames from an L2Package, error
 * and ack frames from a sequence id, and ping frames. Static helpers classify a frame by its error
 * and ack flags, check its payload CRC-16 against the header, and compare sequence ids by content.
 */
package ak.im.blue.protocol;

import ak.im.access.Crc16Utils;
import app.chat.utils.ByteConvert;

import java.util.Arrays;

public class L1Package {
    private L1Header header;
    private byte[] payload;

    public L1Header getHeader() {
        return header;
    }

    public void setHeader(L1Header header) {
        this.header = header;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Returns null without a header; a null payload gives header bytes only. For example, an
     * n-byte header and a 4-byte payload give n+4 bytes, with the payload starting at index n.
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
     * Private, so frames come only from the static factories.
     */
    private L1Package() {

    }

    /**
     * The L2 bytes are serialized once and used both to build the header and as the payload, so
     * the header is derived from exactly the bytes that are sent.
     */
    public static L1Package createPackage(L2Package l2Package) {
        L1Package pk = new L1Package();
        byte[] l2Bytes = l2Package.toByteArray();
        L1Header l1Header = L1Header.createL1Header(l2Bytes);
        pk.setHeader(l1Header);
        pk.setPayload(l2Bytes);
        return pk;
    }

    /**
     * A null package gives false, but a package whose header is null throws. A header with both
     * flags set counts as neither error nor ack.
     */
    public static boolean isL1ErrPackage(L1Package l1Pk) {
        if(l1Pk==null) return false;
        L1Header header = l1Pk.getHeader();
        return (header.getErrFlag() == 1 && header.getAckFlag() == 0);
    }


    public static boolean isL1AckPackage(L1Package l1Pk) {
        if (l1Pk==null) return false;
        L1Header header = l1Pk.getHeader();
        return (header.getErrFlag() == 0 && header.getAckFlag() == 1);
    }

    /**
     * 校验
     *
     * @param l1Pk
     * @return true, ok, false otherwise
     */
    public static boolean validationL1Package(L1Package l1Pk) {
        // The zero-length check runs before anything else, so an empty frame passes without any
        // CRC work. Ack and error frames also return before the CRC comparison, so only data
        // frames can fail here.
        if (ByteConvert.ByteArrayToshort(l1Pk.getHeader().getPayloadLength()) == 0) return true;
        byte[] crc16 = l1Pk.getHeader().getCrc16();
        byte[] crc16CalculateValue = Crc16Utils.getCRC16(l1Pk.getPayload());
        if (isL1AckPackage(l1Pk)) return true; //应答帧不做校验
        if (isL1ErrPackage(l1Pk)) return true; //错误帧直接发送过来，暂时不做校验
        if (!Arrays.equals(crc16CalculateValue, crc16)) return false; //校验失败
        return true;
    }

    /**
     * The 2089-byte limit applies to the whole serialized L2 package, including its 2-byte L2
     * header, and matches L2Package.maxPackageLength.
     */
    public static boolean checkPayloadLength(L2Package l2Pk) {
        final byte[] payload = l2Pk.toByteArray();
        int len = payload.length;
        if (len < 0)
            return false;
        if (len > 2089)
            return false;
        return true;
    }

    /**
     * Error and ack frames carry a fixed 12-byte all-zero payload. Their header gets its CRC from
     * L1Header.createCrc16 rather than from that payload.
     */
    public static L1Package createErrPackage(byte[] sequenceId) {
        L1Package errPk = new L1Package();
        byte[] payload = new byte[12];
        errPk.payload = payload;
        byte[] crc16 = L1Header.createCrc16();
        L1Header header = L1Header.createErrL1Header(sequenceId, crc16);
        errPk.header = header;
        return errPk;
    }

    public static L1Package createAckPackage(byte[] sequenceId) {
        L1Package ackPk = new L1Package();
        byte[] payload = new byte[12];
        ackPk.payload = payload;
        byte[] crc16 = L1Header.createCrc16();
        L1Header header = L1Header.createAckL1Header(sequenceId, crc16);
        ackPk.header = header;
        return ackPk;
    }

    /**
     * The ping L2 package has no payload, so this frame's payload is only the 2-byte L2 header for
     * command 0x63.
     */
    public static L1Package createPingPackage() {
        L1Package ping = new L1Package();
        final byte[] l1Payload = L2Package.createPingL2Package().toByteArray();
        ping.payload = l1Payload;
        ping.header = L1Header.createL1Header(l1Payload);
        return ping;
    }

    public static L1Package createPackage() {
        return new L1Package();
    }

    /**
     * A null package on either side gives false; otherwise the sequence id bytes are compared by
     * content.
     */
    public static boolean isL1PackageSequenceIdSame(L1Package p1, L1Package p2) {
        if(p1==null||p2==null) return false;
        final byte[] p1Id = p1.getHeader().getSequenceId();
        final byte[] p2Id = p2.getHeader().getSequenceId();
        return (Arrays.equals(p1Id, p2Id));
    }

}
