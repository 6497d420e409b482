/*
 * Builds and reads the two-byte header that goes before each key value. The header packs a 6-bit
 * reserved field and a 10-bit value length. Some factory methods fix the declared length to a
 * constant, for commands whose value has a set size. Others take it from the value array through
 * createKeyHeaderFromKeyValue, and every factory leaves reserved at zero. KeyPackage calls one of
 * these factories for each package it builds, then calls toByteArray to place the two bytes right
 * after its key byte, and parseKeyHeader reverses that encoding for received bytes.
 */
package ak.im.blue.protocol;

/**
 * KeyPackage头，对应key的value的字节数
 * KeyPackage header, corresponding to the number of bytes of the value of the key
 */
public class KeyHeader {
	/**占6bit Occupy 6 bit*/
	private byte reserved;
	/**占10bit Occupy 10 bit*/
	private short valueLength;


	public byte getReserved() {
		return reserved;
	}
	public void setReserved(byte reserved) {
		this.reserved = reserved;
	}
	public short getValueLength() {
		return valueLength;
	}
	public void setValueLength(short valueLength) {
		this.valueLength = valueLength;
	}
	
	/**
	 * Packs the header into two bytes. The low six bits of reserved go to bits 7–2 of byte 0, bits
	 * 9–8 of valueLength go to bits 1–0 of byte 0, and the low eight bits of valueLength go to
	 * byte 1. For example, valueLength 0x0123 (291) with reserved 0 gives {0x01, 0x23}, and the
	 * challenge length 0x0020 gives {0x00, 0x20}. Only lengths 0 to 1023 are kept exactly; higher
	 * bits are masked off.
	 */
	public byte[] toByteArray(){
		// The new array starts at zero, so the |= steps below only set bits and can run in any
		// order.
		byte[] data=new byte[2];
		data[0] |= (byte)(((reserved&0x3F)<<2));
		data[0] |= (byte)((valueLength&0x0300)>>8);
		data[1] |= (byte)(valueLength&0x00FF);
		return data;
	}

	/**
	 * Returns a fresh two-byte buffer, the serialized size of a header, without reading any
	 * instance fields.
	 */
	public static byte[] createKeyHeader(){
		return new byte[2];
	}

	/**
	 * Reverses toByteArray: reserved comes from the top six bits of data[0], and the length is
	 * (data[0] & 0x03) << 8 | (data[1] & 0xFF). For {0x05, 0x10} this gives reserved 1 and
	 * valueLength 0x110 (272). At least two bytes are needed: a shorter array throws
	 * ArrayIndexOutOfBoundsException and null throws NullPointerException.
	 */
	public static KeyHeader parseKeyHeader(byte[] data){
		KeyHeader keyHeader = new KeyHeader();
		// Masking with 0xFC before the shift clears the sign-extended upper bits of the promoted
		// byte, so reserved stays within 0..63.
		keyHeader.setReserved((byte)((data[0]&0xFC)>>2));
		keyHeader.setValueLength((byte)(data[0]&0x03));
		keyHeader.setValueLength((short)(keyHeader.getValueLength()<<8));
		// The & 0xFF stops a data[1] of 0x80 or more from sign-extending and overwriting the two
		// length bits already shifted into bits 9–8.
		keyHeader.setValueLength((short)(keyHeader.getValueLength()|(data[1]&0xFF)));
		return keyHeader;
	}

	//挑战 challenge
	public static KeyHeader createChallengeKeyHeader(){
		// Declares a fixed 32-byte (0x20) value. The constant is not compared with the challenge
		// that KeyPackage later attaches, and KeyPackage copies the whole array, so the challenge
		// must be exactly 32 bytes for header and value to agree.
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0020);
		return keyHeader;
	}
	//应答 response
	public static KeyHeader createReponseeKeyHeader(){
		// Same fixed 32-byte length as the challenge header; the response value must match it.
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0020);
		return keyHeader;
	}
	//accesstoken 访问令牌
	public static KeyHeader createAccessTokenKeyHeader(){
		// Fixed four-byte value, encoded as {0x00, 0x04}.
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0004);		
		return keyHeader;
	}
	
	//--------------------------dis----------------------------
	/*制造商名称*//*Manufacturer Name*/
	public static KeyHeader createManufacturerNameKeyHeader(){
		// Fixed four-byte manufacturer name.
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0004);		
		return keyHeader;
	}
	
	/*型号数字*//*Model number*/
	public static KeyHeader createModelNumberKeyHeader(){
		// Fixed five-byte model number.
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0005);		
		return keyHeader;
	}
	
	/*串号*//*Serial number*/
	public static KeyHeader createSerialNumberKeyHeader(){
		// Fixed twelve-byte (0x0C) serial number, the same length the SN setting header uses.
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x000C);		
		return keyHeader;
	}
	/*
	 * 硬件修订
	 * Hardware revision
	 */
	public static KeyHeader createHardwareRevisionKeyHeader(byte[] rawData){
		// The length follows whatever array is passed, through createKeyHeaderFromKeyValue; the
		// firmware, software, system ID and other variable-length factories below work the same
		// way.
		return createKeyHeaderFromKeyValue(rawData);
	}
	
	/*固件修订*//*Firmware Revision*/
	public static KeyHeader createFirmwareRevisionKeyHeader(byte[] rawData){
		return createKeyHeaderFromKeyValue(rawData);
	}
	
	/*软件版本*//*Software Revision*/
	public static KeyHeader createSoftwareRevisionKeyHeader(byte[] rawData){
		return createKeyHeaderFromKeyValue(rawData);
	}
	
	/*电池电量*//*Battery level*/
	public static KeyHeader createBatteryLevelKeyHeader(){
		// Declares one byte. KeyPackage's battery package uses createBatteryLevelHeader instead,
		// which declares zero.
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0001);		
		return keyHeader;
	}
	
	/*查表信息和状态*/
	/*Look-up information and status*/
	public static KeyHeader createLookInfoAndStateKeyHeader(){
		// Zero length, for a request that carries no value; it encodes as {0x00, 0x00}.
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0000);		
		return keyHeader;
	}
	
	/*系统ID读取*/
	/*System ID read*/
	public static KeyHeader createSystemIdGetKeyHeader(byte[] rawData){
		return createKeyHeaderFromKeyValue(rawData);
	}
	
	/*电池电量*/	
	/*Battery capacity*/
	public static KeyHeader createBatteryLevelHeader() {
		// Declares zero length; KeyPackage.createBatteryLevelKeyPackage pairs this with a null
		// value.
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0000);		
		return keyHeader;
	}
	
	/*SN设置*/	
	/*SN Settings*/
	public static KeyHeader createSNSetHeader() {		
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x000C);		
		return keyHeader;
	}

	/*企业密码*/	
	/*Enterprise password*/
	public static KeyHeader createEnterprisePasswordHeader() {
		// Fixed 32-byte password value, encoded as {0x00, 0x20}.
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0020);		
		return keyHeader;
	}
	
	/*停止控制*/	
	/*Stop controlling*/
	public static KeyHeader createStopControlKeyHeader() {
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0000);		
		return keyHeader;
	}

	/*设置红灯显示模式*/	
	/*Setup red light display mode*/
	public static KeyHeader createRedLightDisplayModeKeyHeader() {
		// Three-byte value; the green, blue and buzzer headers below declare the same length.
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0003);		
		return keyHeader;
	}

	/*设置绿灯显示模式*/	
	/*Set green light display mode*/
	public static KeyHeader createGreenLightDisplayModeKeyHeader() {
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0003);		
		return keyHeader;
	}

	/*设置蓝灯显示模式*/	
	/*Set up blue light display mode*/
	public static KeyHeader createBlueLightDisplayModeKeyHeader() {
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0003);		
		return keyHeader;
	}

	/*设置蜂鸣器工作模式*/	
	/*Setup buzzer working mode*/
	public static KeyHeader createBuzzerWorkModeKeyHeader() {
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0003);		
		return keyHeader;
	}

	/*设置双灯蜂鸣器同时控制*/	
	/*Set Twin-light buzzer to control at the same time*/
	public static KeyHeader createSameTimeControlKeyHeader() {
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0000);		
		return keyHeader;
	}
	
	/*Set Timedelay*/	
	/*Set TimeDelay*/
	public static KeyHeader createTimeDelayKeyHeader() {
		// One-byte value; the low-battery limit and key-sound headers also declare one byte.
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0001);		
		return keyHeader;
	}
	
	/*查表设置*/	
	/*Lookup table setting*/
	public static KeyHeader createLookupConfigKeyHeader() {
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0000);		
		return keyHeader;
	}

	/*设备名称配置*/	
	/*Device Name Configuration*/
	public static KeyHeader createDeviceNameConfigKeyHeader(byte[] rawData) {
		return createKeyHeaderFromKeyValue(rawData);
	}
	
	/*设置低电量预警限*/	
	/*Set the low battery warning limit*/
	public static KeyHeader createLowBatteryWarningLimitKeyHeader() {
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0001);		
		return keyHeader;
	}

	/*设置键声开关*/	
	/*Set the button sound switch*/
	public static KeyHeader createKeySoundSwitchKeyHeader() {
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0001);		
		return keyHeader;
	}

	/*按键事件*/	
	/*Key events*/
	public static KeyHeader createKeyEventKeyHeader() {
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0000);		
		return keyHeader;
	}

	/*开始读取日志*/	
	/*Start reading logs*/
	public static KeyHeader createStartLogCollectHeader() {
		// Fixed two-byte value.
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0002);		
		return keyHeader;
	}
	
	/*停止读取日志*/	
	/*Stop reading logs*/
	public static KeyHeader createStopLogCollectKeyHeader() {
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0000);		
		return keyHeader;
	}
	
	/*日志报告*/	
	/*Log collection report*/
	public static KeyHeader createLogCollectReportKeyHeader(byte[] rawData) {
		return createKeyHeaderFromKeyValue(rawData);
	}
	
	/*透传命令帧*/	
	/*Transparent command frames*/
	public static KeyHeader createPassthroughCommandFrameKeyHeader(byte[] rawData) {
		return createKeyHeaderFromKeyValue(rawData);
	}

	/*透传命令帧响应*/	
	/*Transparent Command frame response*/
	public static KeyHeader createPassthroughCommandFrameResponseKeyHeader(byte[] rawData) {
		return createKeyHeaderFromKeyValue(rawData);
	}
	
	/*读写MCU请求*/	
	/*Read / write MCU requests*/
	public static KeyHeader createReadWriteMcuRequestKeyHeader(byte[] rawData) {
		return createKeyHeaderFromKeyValue(rawData);
	}

	/**
	 * Sets the length to rawData.length narrowed to short, so null throws NullPointerException.
	 * Because toByteArray keeps only ten bits, arrays up to 1023 bytes encode exactly; a 1030-byte
	 * array (0x406) would encode as 6.
	 */
	public static KeyHeader createKeyHeaderFromKeyValue(byte[] rawData) {
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)rawData.length);
		return keyHeader;
	}
	
	/**固件信息*//*Firmware Information*/
	public static KeyHeader createFirmwareInfoKeyHeader(byte[] rawData) {		
		return createKeyHeaderFromKeyValue(rawData);
	}
	
	/**写文件块*//*Write file block*/
	public static KeyHeader createWriteFileBlockKeyHeader(byte[] rawData) {
		return createKeyHeaderFromKeyValue(rawData);
	}

	/*结束写入*//*Finish writing*/	
	public static KeyHeader createWriteEndKeyHeader(byte[] rawData) {
		return createKeyHeaderFromKeyValue(rawData);
	}

	/*检查固件文件*//*Check firmware file*/
	public static KeyHeader createCheckFirmwareFileKeyHeader(byte[] rawData) {
		return createKeyHeaderFromKeyValue(rawData);
	}

	/*启动更新*//*Startup updates*/
	public static KeyHeader createStartUpdateKeyHeader(byte[] rawData) {
		return createKeyHeaderFromKeyValue(rawData);
	}

	/*运行块*//*Run block*/	
	public static KeyHeader createRunBlockKeyHeader() {
		// Zero length; the query-reset-log header below is the same.
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0000);		
		return keyHeader;
	}
	/*查询复位日志*/	
	/*Query Reset journal*/
	public static KeyHeader createQueryResetLogKeyHeader() {
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.setReserved((byte)0x00);
		keyHeader.setValueLength((short)0x0000);		
		return keyHeader;
	}

	/**
	 * The AT instruction length follows the array, as in createKeyHeaderFromKeyValue.
	 */
	public static KeyHeader createPassthroughATInstructionKeyHeader(byte[] rawData) {
		return createKeyHeaderFromKeyValue(rawData);
	}

	

}
