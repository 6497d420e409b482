/*
 * Models the eight-byte link-layer header placed before an L2 payload: magic 0xAB, a flag byte,
 * then two-byte payload length, CRC16 and sequence id fields. createL1Header fills it for an
 * outgoing payload, taking a sequence id from the BleProtocolStack instance and a CRC of the
 * payload from Crc16Utils. createErrL1Header and createAckL1Header build empty-payload replies
 * that carry the sequence id and CRC they are given. parseL1Header reads received bytes back into
 * fields, ValidationL1Header applies the header rules to them, and toByteArray produces the bytes
 * to send.
 */
package ak.im.blue.protocol;

import ak.im.access.Crc16Utils;
import app.im.sdk.manager.BleProtocolStack;
import app.chat.utils.ByteConvert;

import java.util.Arrays;

/**
 * 
 *　　·字段名称：Magic
　　·字段长度：8bit
　　·含义：标识帧起始标志，固定值0xAB
 * 
 * 字段名称：保留位
　　·字段长度：2bit
　　·含义：预留扩展使用
 * 
 * 字段名称：ErrorFlag
　　·字段长度：1bit
　　·含义：0 正常包    1  Rx异常包
 * 
 * 字段名称：ACKFlag
　　·字段长度：1bit
　　·含义：0 数据包    1  ACK包
 * 
 * 字段名称：Version
　　·字段长度：4bit
　　·含义：0000
 * 
 * 字段名称：PayloadLength
　　·字段长度：16bit
　　·含义：L2 payload实际长度
　　·备注：取值0~2089
 * 
 * 字段名称：CRC16
　　·字段长度：16bit
　　·含义：CRC16校验
 * 
 * 字段名称：SequenceID
　　·字段长度：16bit
　　·含义：不可为0
 */
public class L1Header {
	//AB
	private byte magic;
	//保留位 2bit
	private byte reserved;
	//0 正常包， 1 Rx异常包
	private byte errFlag;
	//0 数据包， 1 ACK包
	private byte ackFlag;
	//0000
	private byte version;

	//取值0~2089
	private byte[] payloadLength;
	/**
	 * The CRC and sequence id fields each hold two bytes; toByteArray copies them only when they
	 * are exactly two long.
	 */
	private byte[] crc16;
	private byte[] sequenceId;

	public byte getMagic() {
		return magic;
	}
	public void setMagic(byte magic) {
		this.magic = magic;
	}
	public byte getReserved() {
		return reserved;
	}
	public void setReserved(byte reserved) {
		this.reserved = reserved;
	}
	public byte getErrFlag() {
		return errFlag;
	}
	public void setErrFlag(byte errFlag) {
		this.errFlag = errFlag;
	}
	public byte getAckFlag() {
		return ackFlag;
	}
	public void setAckFlag(byte ackFlag) {
		this.ackFlag = ackFlag;
	}
	public byte getVersion() {
		return version;
	}
	public void setVersion(byte version) {
		this.version = version;
	}
	public byte[] getPayloadLength() {
		return payloadLength;
	}
	public void setPayloadLength(byte[] payloadLength) {
		this.payloadLength = payloadLength;
	}
	public byte[] getCrc16() {
		return crc16;
	}
	public void setCrc16(byte[] crc16) {
		this.crc16 = crc16;
	}
	public byte[] getSequenceId() {
		return sequenceId;
	}
	public void setSequenceId(byte[] sequenceId) {
		this.sequenceId = sequenceId;
	}

	@Override
	public String toString() {
		return "L1Header [magic=" + magic + ", reserved=" + reserved + ", errFlag=" + errFlag + ", ackFlag=" + ackFlag
				+ ", version=" + version + ", payloadLength=" + Arrays.toString(payloadLength) + ", crc16="
				+ Arrays.toString(crc16) + ", sequenceId=" + Arrays.toString(sequenceId) + "]";
	}

	/**
	 * Byte 1 packs reserved into bits 7–6, errFlag into bit 5, ackFlag into bit 4 and version into
	 * bits 3–0. An error reply therefore gives 0x20 and an ACK gives 0x10. Any field array that is
	 * null or not two bytes long leaves its two slots at zero.
	 */
	public byte[] toByteArray(){
		byte data[] = new byte[8];
		data[0] = magic;
		//第二个字节：保留位2bit，错误标志1bit，ACK标志1bit，版本号4bit
		data[1] |= (byte)( (reserved&0x03)<<6);
		data[1] |= (byte)( (errFlag&0x01) <<5);
		data[1] |= (byte) ((ackFlag&0x01)<<4);
		data[1] |= (byte) (version&0x0F);
		if( payloadLength !=null && payloadLength.length == 2){
			data[2] = payloadLength[0];
			data[3] = payloadLength[1];
		}
		if(crc16 !=null && crc16.length == 2){
			data[4] = crc16[0];
			data[5] = crc16[1];
		}
		if(sequenceId != null && sequenceId.length == 2 ){
			data[6] = sequenceId[0];
			data[7] = sequenceId[1];
		}
		return data;
	}

	public static byte[] createPayloadLength(){
		return new byte[2];
	}
	public static byte[] createCrc16(){
		return new byte[2];
	}
	public static byte[] createSequenceId (){
		return new byte[2];
	}

	//数据包解析  传进来的参数为 L1Header 所有数据
	public static L1Header parseL1Header(byte[] data){
		// Fewer than eight bytes gives null rather than an exception; ValidationL1Header relies on
		// this.
		if( data == null || data.length < 8 )
			return null;
		L1Header l1Header = new L1Header();
		l1Header.setMagic(data[0]);
		// Reserved keeps its original bit positions (0x00, 0x40, 0x80 or 0xC0 as a byte), while
		// the flags below are shifted down to 0 or 1.
		l1Header.setReserved((byte)(data[1]&0xC0));
		l1Header.setErrFlag((byte)((data[1]&0x20)>>5));
		l1Header.setAckFlag((byte)((data[1]&0x10)>>4));
		l1Header.setVersion((byte)(data[1]&0x0F));
		// New arrays are filled, so the parsed header does not share storage with data.
		byte payloadLength[]=createPayloadLength();
		payloadLength[0] = data[2];
		payloadLength[1] = data[3];
		l1Header.setPayloadLength(payloadLength);
		byte crc16[] =createCrc16();
		crc16[0] = data[4];
		crc16[1] = data[5];
		l1Header.setCrc16(crc16);
		byte sequenceId[]=createSequenceId();
		sequenceId[0] = data[6];
		sequenceId[1] = data[7];
		l1Header.setSequenceId(sequenceId);
		return l1Header;
	}
	public static L1Header createL1Header(byte[] payload){
		L1Header l1Header = new L1Header();
		l1Header.setMagic((byte)(0xAB));
		l1Header.setReserved((byte)0x00);
		l1Header.setErrFlag((byte)0x00);
		l1Header.setAckFlag((byte)0x00);
		l1Header.setVersion((byte)0x00);
		// Each header built here takes its sequence id from the shared BleProtocolStack instance,
		// and the CRC covers the payload bytes only, not the header.
		l1Header.setSequenceId(ByteConvert.shortToByteArray(BleProtocolStack.getInstance().nextSequenceId()));
		l1Header.setCrc16(Crc16Utils.getCRC16(payload));
		// The length is payload.length narrowed to short; on receipt, ValidationL1Header accepts
		// only 0 to 2089.
		l1Header.setPayloadLength(ByteConvert.shortToByteArray((short) payload.length));
		return l1Header;
	}
	//Error头生成
	public static L1Header createErrL1Header(byte[] sequenceId,byte[] crc16) {
		L1Header l1Header = new L1Header();
		l1Header.setMagic((byte)(0xAB));
		l1Header.setReserved((byte)0x00);
		l1Header.setErrFlag((byte)0x01);
		l1Header.setAckFlag((byte)0x00);
		l1Header.setVersion((byte)0x00);
		// An error reply carries no payload, so the length is a zero pair; sequenceId and crc16
		// are stored as passed.
		l1Header.setPayloadLength(L1Header.createPayloadLength());
		l1Header.setSequenceId(sequenceId);
		l1Header.setCrc16(crc16);
		return l1Header;
	}
	//ACK包头生成
	public static L1Header createAckL1Header(byte[] sequenceId,byte[] crc16) {
		L1Header l1Header = new L1Header();
		l1Header.setMagic((byte)(0xAB));
		l1Header.setReserved((byte)0x00);
		l1Header.setErrFlag((byte)0x00);
		l1Header.setAckFlag((byte)0x01);
		l1Header.setVersion((byte)0x00);
		// Same as the error header except that the ACK bit is set instead of the error bit.
		l1Header.setPayloadLength(L1Header.createPayloadLength());
		l1Header.setSequenceId(sequenceId);
		l1Header.setCrc16(crc16);
		return l1Header;
	}
	//校验 L1
	public static boolean ValidationL1Header(byte[] data){
		// Checks header fields only; the CRC is not compared with any payload here.
		if(data == null)
			return false;
		L1Header l1Header = L1Header.parseL1Header(data);
		if(l1Header == null)
			return false;
		// Rejects a magic other than 0xAB, any version other than 0 (version is 0–15 after
		// masking) and a sequence id of 0x0000.
		if(l1Header.getMagic()!=(byte)(0xAB)||0>l1Header.getErrFlag()
				||1<l1Header.getErrFlag()||0>l1Header.getAckFlag()||1<l1Header.getAckFlag()
				||(l1Header.getVersion()>0)||(l1Header.getSequenceId()[0]==0
				&&l1Header.getSequenceId()[1]==0))
			return false;
		// A length that reads as a negative short or as anything above 2089 fails.
		short payloadLength_i= ByteConvert.ByteArrayToshort(l1Header.getPayloadLength());
		if(payloadLength_i>2089||0>payloadLength_i)
			return false;
		return true;

	}
}
