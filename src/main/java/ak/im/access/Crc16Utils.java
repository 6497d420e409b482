/*
 * Computes and checks 16-bit CRCs: getCRC16 runs the bitwise reflected algorithm with polynomial
 * 0xA001 and start value 0xFFFF, while IsCrc16Good walks a buffer through the hi and lo lookup
 * tables.
 */
package ak.im.access;

/**
 * CRC16校验
 */
public class Crc16Utils {
	private static final int[] hiTable = new int[] {};
	private static final int[] loTable = new int[] {};
  /**
    * 获取CRC16校验码
    * @param data 待校验的BYTE数组
    * @return 2字节的校验码.低阶字节在前 高字节在后
    */
	public static byte[] getCRC16(byte[] data){
	    byte[] b = new byte[2];
		if(data == null){
			return null;
		}
	    int nLength = data.length;
	    // Null and empty input both yield null rather than a checksum.
	    if(nLength == 0){
	        return null;
	    }
	    int wCRCWord = 0xFFFF;
	    int wPolynom = 0xA001;
	    int nChar = 0;
	    for(nChar = 0; nChar < nLength; nChar++){
	        // Example: the single byte 0x01 turns 0xFFFF into 0xFFFE, eight shift and xor rounds
	        // end at 0x807E, returned as 7E 80.
	        wCRCWord ^= (data[nChar] & 0xFF);
	        for(int nBit = 0; nBit < 8; nBit++){
	            if((wCRCWord & 0x0001) != 0){
	                wCRCWord >>= 1;
	                wCRCWord ^= wPolynom;
	            } else {
	                wCRCWord >>= 1;
	            }
	        }
	    }
		b[0] = (byte) (wCRCWord & 0xFF);
		wCRCWord >>= 8;
		b[1] = (byte) (wCRCWord & 0xFF);
	    return b;
	}

	public static boolean IsCrc16Good(byte[] buffer) {
		int hi = 0xFF;
		int lo = 0xFF;

		if (buffer != null) {
			for (byte item : buffer) {
				int index = lo ^ (item & 0xFF);
				lo = hi ^ Crc16Utils.loTable[index];
				hi = Crc16Utils.hiTable[index];
			}
		}
		// A null buffer leaves hi and lo at 0xFF, so the check reports false.
		return (hi == 0xF0) && (lo == 0xB8);
	}

}
