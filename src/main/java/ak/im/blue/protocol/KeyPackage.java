/*
 * Assembles a key package from one key byte, the two-byte KeyHeader and the value bytes, which
 * toByteArray writes in that order. Each static factory picks a key code and asks KeyHeader for
 * the matching header. It then stores the caller's array as the value by reference. The same key
 * codes recur across unrelated commands (0x10, 0x20, 0x21, 0x22, 0x30, 0x31 and 0x01 each appear
 * more than once), so the key byte alone does not identify a command. isKeyPackageValueNull lets
 * callers treat a missing package, a missing value and an empty value alike.
 */
package ak.im.blue.protocol;

/**
 * 关键信息包
 * Key Package
 */
public class KeyPackage {
	
	/**占8bit Occupy 8 bit*/
	private byte key;
	
	/**关键包头定义 Key Package header define*/
	private KeyHeader header;

	/**
	 * Value bytes written after the header; null means toByteArray emits the key and header only.
	 */
	private byte[] keyValue;

	public byte getKey() {
		return key;
	}

	public void setKey(byte key) {
		this.key = key;
	}

	public KeyHeader getHeader() {
		return header;
	}

	public void setHeader(KeyHeader header) {
		this.header = header;
	}

	public byte[] getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(byte[] keyValue) {
		this.keyValue = keyValue;
	}
	
	/**
	 * Serializes as [key, header byte 0, header byte 1, value...], giving 3 plus the value length,
	 * or 3 when the value is null. A challenge package with 32 value bytes gives 35 bytes that
	 * start with 0x01, 0x00, 0x20. The header must be set first, or header.toByteArray() throws
	 * NullPointerException, and the value is copied in full whatever length the header declares.
	 */
	public byte[] toByteArray(){
		byte[] data=new byte[keyValue==null?3:3+keyValue.length];
		data[0]=key;
		byte[] headerByte=header.toByteArray();
		data[1]=headerByte[0];
		data[2]=headerByte[1];
		if( keyValue != null ){
			// Output index i takes value byte i-3, placing the value after the three leading
			// bytes.
			for( int i=3;i<keyValue.length+3;i++){
				data[i]=keyValue[i-3]; 
			}
		}
		return data;
	}
	
	//挑战
	public static KeyPackage createChallengeKeyPackage(byte[] challenge){
		// Key 0x01 with the fixed 32-byte challenge header.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x01);
		keyPackage.setHeader(KeyHeader.createChallengeKeyHeader());
		keyPackage.setKeyValue(challenge);
		return keyPackage;
	}
	//应答
	public static KeyPackage createReponseKeyPackage(byte[] response){
		// Key 0x02 with the fixed 32-byte response header.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x02);
		keyPackage.setHeader(KeyHeader.createReponseeKeyHeader());
		keyPackage.setKeyValue(response);		
		return keyPackage;
	}
	//访问令牌
	public static KeyPackage createAccessTokenKeyPackage(byte[] accessToken){
		// Key 0x00 with a four-byte header; a four-byte token serializes to seven bytes.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x00);
		keyPackage.setHeader(KeyHeader.createAccessTokenKeyHeader());
		keyPackage.setKeyValue(accessToken);		
		return keyPackage;
	}
	
	//--------------------------dis-----------------------------
	/*制造商名称*//*Manufacturer Name*/
	public static KeyPackage createManufacturerNameKeyPackage(byte[] manufacturerName){
		// Key 0x10 with a four-byte header. createSNSetKeyPackage also uses 0x10, so the two
		// differ only by header length and context.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x10);
		keyPackage.setHeader(KeyHeader.createManufacturerNameKeyHeader());
		keyPackage.setKeyValue(manufacturerName);		
		return keyPackage;
	}
	
	/*型号数字*//*Model number*/
	public static KeyPackage createModelNumberKeyPackage(byte[] modelNumber){
		// Key 0x20 with a five-byte header.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x20);
		keyPackage.setHeader(KeyHeader.createModelNumberKeyHeader());
		keyPackage.setKeyValue(modelNumber);		
		return keyPackage;
	}
	
	/*串号*//*Serial number*/
	public static KeyPackage createSerialNumberKeyPackage(byte[] serialNumber){
		// Key 0x21 with a twelve-byte header.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x21);
		keyPackage.setHeader(KeyHeader.createSerialNumberKeyHeader());
		keyPackage.setKeyValue(serialNumber);		
		return keyPackage;
	}
	
	/*硬件修订*//*Hardware Revision*/
	public static KeyPackage createHardwareRevisionKeyPackage(byte[] hardwareRevision){
		// Key 0x22. The header length is taken from the same array that becomes the value, so the
		// two always agree; a null array throws inside the header factory.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x22);
		keyPackage.setHeader(KeyHeader.createHardwareRevisionKeyHeader(hardwareRevision));
		keyPackage.setKeyValue(hardwareRevision);		
		return keyPackage;
	}
	
	/*固件修订*//*Firmware Revision*/
	public static KeyPackage createFirmwareRevisionKeyPackage(byte[] firmwareRevision){
		// Key 0x30; the header length follows the array.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x30);
		keyPackage.setHeader(KeyHeader.createFirmwareRevisionKeyHeader(firmwareRevision));
		keyPackage.setKeyValue(firmwareRevision);		
		return keyPackage;
	}
	
	/*软件版本*//*Software Revision*/
	public static KeyPackage createSoftwareRevisionKeyPackage(byte[] softwareRevision){
		// Key 0x31; the header length follows the array.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x31);
		keyPackage.setHeader(KeyHeader.createSoftwareRevisionKeyHeader(softwareRevision));
		keyPackage.setKeyValue(softwareRevision);		
		return keyPackage;
	}
	
	/*查表信息和状态*/
	/*Look-up information and status*/
	public static KeyPackage createLookInfoAndStateKeyPackage(){
		// Key 0x41 with no value, serialized as the three bytes {0x41, 0x00, 0x00}.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x41);
		keyPackage.setHeader(KeyHeader.createLookInfoAndStateKeyHeader());
		keyPackage.setKeyValue(null);
		return keyPackage;
	}
		
	/*系统ID读取*/
	/*System ID read*/
	public static KeyPackage createSystemIdGetKeyPackage(byte[] systemId){
		// Key 0x42; the header length follows the system ID array.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x42);
		keyPackage.setHeader(KeyHeader.createSystemIdGetKeyHeader(systemId));
		keyPackage.setKeyValue(systemId);
		return keyPackage;
	}		
	
	/*电池电量*/	
	/*Battery capacity*/
	public static KeyPackage createBatteryLevelKeyPackage() {
		// Key 0x43 with the zero-length header and no value, so it serializes to {0x43, 0x00,
		// 0x00}.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x43);
		keyPackage.setHeader(KeyHeader.createBatteryLevelHeader());
		keyPackage.setKeyValue(null);
		return keyPackage;
	}
		
	/*SN设置*/	
	/*SN Settings*/
	public static KeyPackage createSNSetKeyPackage(byte[] SN){
		// Key 0x10 with a fixed twelve-byte header; the SN must be twelve bytes to match it.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x10);
		keyPackage.setHeader(KeyHeader.createSNSetHeader());
		keyPackage.setKeyValue(SN);
		return keyPackage;
	}
		
	/*企业密码*/	
	/*Enterprise password*/	
	public static KeyPackage createEnterprisePasswordKeyPackage(byte[] password){
		// Key 0x20 with a fixed 32-byte header, the same key code as the model number package.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x20);
		keyPackage.setHeader(KeyHeader.createEnterprisePasswordHeader());
		keyPackage.setKeyValue(password);
		return keyPackage;
	}
	
	/*停止控制*/	
	/*Stop controlling*/
	public static KeyPackage createStopControlKeyPackage(){
		// Key 0x10, no value: {0x10, 0x00, 0x00}.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x10);
		keyPackage.setHeader(KeyHeader.createStopControlKeyHeader());
		keyPackage.setKeyValue(null);
		return keyPackage;
	}	

	/*设置红灯显示模式*/	
	/*Setup red light display mode*/
	public static KeyPackage createRedLightDisplayModeKeyPackage(byte[] value){
		// Key 0x20 with a three-byte header; the green, blue and buzzer packages below use 0x21,
		// 0x22 and 0x30 with the same length.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x20);
		keyPackage.setHeader(KeyHeader.createRedLightDisplayModeKeyHeader());
		keyPackage.setKeyValue(value);
		return keyPackage;
	}

	/*设置绿灯显示模式*/	
	/*Set green light display mode*/	
	public static KeyPackage createGreenLightDisplayModeKeyPackage(byte[] value){
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x21);
		keyPackage.setHeader(KeyHeader.createGreenLightDisplayModeKeyHeader());
		keyPackage.setKeyValue(value);
		return keyPackage;
	}

	/*设置蓝灯显示模式*/	
	/*Set up blue light display mode*/
	public static KeyPackage createBlueLightDisplayModeKeyPackage(byte[] value){
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x22);
		keyPackage.setHeader(KeyHeader.createBlueLightDisplayModeKeyHeader());
		keyPackage.setKeyValue(value);
		return keyPackage;
	}

	/*设置蜂鸣器工作模式*/	
	/*Setup buzzer working mode*/
	public static KeyPackage createBuzzerWorkModeKeyPackage(byte[] value){
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x30);
		keyPackage.setHeader(KeyHeader.createBuzzerWorkModeKeyHeader());
		keyPackage.setKeyValue(value);
		return keyPackage;
	}

	/*设置双灯蜂鸣器同时控制*/	
	/*Set Twin-light buzzer to control at the same time*/
	public static KeyPackage createSameTimeControlKeyPackage(){
		// Key 0x31, no value.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x31);
		keyPackage.setHeader(KeyHeader.createSameTimeControlKeyHeader());
		keyPackage.setKeyValue(null);
		return keyPackage;
	}
	
	/*Set Timedelay*/	
	/*Set TimeDelay*/
	public static KeyPackage createTimeDelayKeyPackage(byte[] value){
		// Key 0x01, the same code as the challenge, with a one-byte header.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x01);
		keyPackage.setHeader(KeyHeader.createTimeDelayKeyHeader());
		keyPackage.setKeyValue(value);
		return keyPackage;
	}
	
	/*查表设置*/	
	/*Lookup table setting*/
	public static KeyPackage createLookupConfigKeyPackage(){
		// Key 0x10, no value.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x10);
		keyPackage.setHeader(KeyHeader.createLookupConfigKeyHeader());
		keyPackage.setKeyValue(null);
		return keyPackage;
	}	

	/*设备名称配置*/	
	/*Device Name Configuration*/	
	public static KeyPackage createDeviceNameConfigKeyPackage(byte[] value){
		// Key 0x20; the header length follows the name bytes.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x20);
		keyPackage.setHeader(KeyHeader.createDeviceNameConfigKeyHeader(value));
		keyPackage.setKeyValue(value);
		return keyPackage;
	}

	/*设置低电量预警限*/	
	/*Set the low battery warning limit*/	
	public static KeyPackage createLowBatteryWarningLimitKeyPackage(byte[] value){
		// Key 0x21 with a one-byte header; the key-sound package uses 0x22 with the same length.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x21);
		keyPackage.setHeader(KeyHeader.createLowBatteryWarningLimitKeyHeader());
		keyPackage.setKeyValue(value);
		return keyPackage;
	}

	/*设置键声开关*/	
	/*Set the button sound switch*/
	public static KeyPackage createKeySoundSwitchKeyPackage(byte[] value){
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x22);
		keyPackage.setHeader(KeyHeader.createKeySoundSwitchKeyHeader());
		keyPackage.setKeyValue(value);
		return keyPackage;
	}

	/*蓝牙名称配置*/	
	/*Bluetooth name configuration*/
	public static KeyPackage createBleNameConfigKeyPackage(byte[] value){
		// Key 0x30; builds the header directly from the value length, with no named header factory
		// in between.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x30);
		keyPackage.setHeader(KeyHeader.createKeyHeaderFromKeyValue(value));
		keyPackage.setKeyValue(value);
		return keyPackage;
	}		
	
	/*按键事件*/	
	/*Key events*/	
	public static KeyPackage createKeyEventKeyPackage(byte[] value){
		// Key 0x10 with the zero-length key event header.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x10);
		keyPackage.setHeader(KeyHeader.createKeyEventKeyHeader());
		keyPackage.setKeyValue(value);
		return keyPackage;
	}

	/*开始读取日志*/	
	/*Start reading logs*/
	public static KeyPackage createStartLogCollectKeyPackage(byte[] data){
		// Key 0x10 with a fixed two-byte header.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x10);
		keyPackage.setHeader(KeyHeader.createStartLogCollectHeader());
		keyPackage.setKeyValue(data);
		return keyPackage;
	}
	
	/*停止读取日志*/	
	/*Stop reading logs*/	
	public static KeyPackage createStopLogCollectKeyPackage(){
		// Key 0x11, no value.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x11);
		keyPackage.setHeader(KeyHeader.createStopLogCollectKeyHeader());
		keyPackage.setKeyValue(null);
		return keyPackage;
	}
	
	/*日志报告*/	
	/*Log collection report*/
	public static KeyPackage createLogCollectReportKeyPackage(byte[] data){
		// Key 0x12; the header length follows the report data.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x12);
		keyPackage.setHeader(KeyHeader.createLogCollectReportKeyHeader(data));
		keyPackage.setKeyValue(data);
		return keyPackage;
	}
	
	/*透传命令帧*/	
	/*Transparent command frames*/	
	public static KeyPackage createPassthroughCommandFrameKeyPackage(byte[] data){
		// Key 0x10; the header length follows the frame bytes. The response below uses 0x20.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x10);
		keyPackage.setHeader(KeyHeader.createPassthroughCommandFrameKeyHeader(data));
		keyPackage.setKeyValue(data);
		return keyPackage;
	}

	/*透传命令帧响应*/	
	/*Transparent Command frame response*/
	public static KeyPackage createPassthroughCommandFrameResponseKeyPackage(byte[] data){
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x20);
		keyPackage.setHeader(KeyHeader.createPassthroughCommandFrameResponseKeyHeader(data));
		keyPackage.setKeyValue(data);
		return keyPackage;
	}

	/*读写MCU请求*/	
	/*Read / write MCU requests*/
	public static KeyPackage createReadWriteMcuRequestKeyPackage(byte[] data){
		// Key 0x10; the header length follows the request bytes.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x10);
		keyPackage.setHeader(KeyHeader.createReadWriteMcuRequestKeyHeader(data));
		keyPackage.setKeyValue(data);
		return keyPackage;
	}

	/*读写MCU响应*/	
	/*Read / write MCU response*/
	public static KeyPackage createReadWriteMcuResponseKeyPackage(byte[] data){
		// Key 0x20. It reuses the request header factory, which sets the length to data.length
		// just as any variable-length factory would.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x20);
		keyPackage.setHeader(KeyHeader.createReadWriteMcuRequestKeyHeader(data));
		keyPackage.setKeyValue(data);
		return keyPackage;
	}

	/**固件信息*//*Firmware Information*/
	public static KeyPackage createFirmwareInfoKeyPackage(byte[] rawData) {
		// Key 0x01; the header length follows the firmware information bytes.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x01);
		keyPackage.setHeader(KeyHeader.createFirmwareInfoKeyHeader(rawData));
		keyPackage.setKeyValue(rawData);
		return keyPackage;
		
	}

	/**写文件块*//*Write file block*/
	public static KeyPackage createWriteFileBlockKeyPackage(byte[] rawData) {
		// Key 0x02; the header length follows the block, so blocks over 1023 bytes do not encode
		// their length exactly.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x02);
		keyPackage.setHeader(KeyHeader.createKeyHeaderFromKeyValue(rawData));
		keyPackage.setKeyValue(rawData);
		return keyPackage;
	}

	/*结束写入*//*Finish writing*/	
	public static KeyPackage createWriteEndKeyPackage(byte[] rawData) {
		// Key 0x10; the header length follows rawData.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x10);
		keyPackage.setHeader(KeyHeader.createKeyHeaderFromKeyValue(rawData));
		keyPackage.setKeyValue(rawData);
		return keyPackage;
	}

	/*检查固件文件*//*Check firmware file*/
	public static KeyPackage createCheckFirmwareFileKeyPackage(byte[] rawData) {
		// Key 0x11; the header length follows rawData.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x11);
		keyPackage.setHeader(KeyHeader.createKeyHeaderFromKeyValue(rawData));
		keyPackage.setKeyValue(rawData);
		return keyPackage;	
	}

	/*启动更新*//*Startup updates*/
	public static KeyPackage createStartUpdateKeyPackage(byte[] rawData) {
		// Key 0x20, reusing the MCU request header factory, so the length equals rawData.length.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x20);
		keyPackage.setHeader(KeyHeader.createReadWriteMcuRequestKeyHeader(rawData));
		keyPackage.setKeyValue(rawData);
		return keyPackage;
	}

	/*运行块*//*Run block*/
	public static KeyPackage createRunBlockKeyPackage() {
		// Key 0x31. keyValue keeps its default null, so toByteArray emits only {0x31, 0x00, 0x00}.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x31);
		keyPackage.setHeader(KeyHeader.createRunBlockKeyHeader());
		return keyPackage;
	}

	/*查询复位日志*/	
	/*Query Reset journal*/	
	public static KeyPackage createQueryResetLogKeyPackage() {
		// Key 0x10 with no value, serialized as three bytes.
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x10);
		keyPackage.setHeader(KeyHeader.createQueryResetLogKeyHeader());
		return keyPackage;
	}
	
	/**
	 * Key 0x10; the header length follows the AT instruction bytes.
	 */
	public static KeyPackage createPassthroughATInstructionKeyPackage(byte[] rawData) {
		KeyPackage keyPackage = new KeyPackage();
		keyPackage.setKey((byte)0x10);
		keyPackage.setHeader(KeyHeader.createPassthroughATInstructionKeyHeader(rawData));
		keyPackage.setKeyValue(rawData);
		return keyPackage;
	}
	
	/**
	 * Returns true for a null package, a null value or a zero-length value. A stop-control package
	 * and one holding new byte[0] both count as empty. The || order means getKeyValue is reached
	 * only after the package itself is known to be non-null.
	 */
	public static boolean isKeyPackageValueNull(KeyPackage keyPackage){
		if(keyPackage==null||keyPackage.getKeyValue()==null||keyPackage.getKeyValue().length==0){
			return true;
		}
		return false;
	}
}
