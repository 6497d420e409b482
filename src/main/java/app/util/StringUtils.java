/*
 * Converts between text, hex digit strings and byte arrays through independent static helpers;
 * hexString2Bytes merges each digit pair with uniteBytes, and getHexString goes the other way.
 */
package app.util;

public class StringUtils {

	public static String emptyString = "";
	public static String stringToHex(String jid) {
		char[] chars = jid.toCharArray();
		int count = chars.length;
		StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < count; i++) {
			// Digits are not padded, so 'A' gives "41" while a char below 16 gives one digit.
			sb.append(Integer.toHexString(chars[i]));
		}
	    
	    
		return sb.toString();
	}
	
	public static String hexToString(String sHex) {
		StringBuilder sbReturn = new StringBuilder();
		StringBuilder sbHex = new StringBuilder();
		// Stops before a final unpaired digit, so "414" yields only "A".
		for ( int iIndex = 0; iIndex < sHex.length() - 1; ) {
			int iHexValue = Integer.parseInt(sHex.substring(iIndex, iIndex + 2), 16);
			sbReturn.append((char)iHexValue);
			sbHex.append(iHexValue);
			iIndex += 2;
		}
		return sbReturn.toString();
		}
	
	public static byte[] hexString2Bytes(String hexString){
        // Length is halved rounding down, so an odd trailing digit is dropped.
        byte[] bRet = new byte[hexString.length()/2];
        byte[] hex = hexString.getBytes();
        for(int i=0;i<bRet.length;i++){
            bRet[i] = uniteBytes(hex[i*2],hex[i*2+1]);
        }
        return bRet;
    }

    public static byte uniteBytes(byte highDigit,byte lowDigit){
        byte highNibble = Byte.decode("0x"+new String(new byte[]{highDigit})).byteValue();
        // Byte.decode gives 0 to 15; for "a5", 10 shifts to 0xA0 and XOR with 5 gives 0xA5.
        highNibble = (byte) (highNibble<<4);
        byte lowNibble = Byte.decode("0x"+new String(new byte[]{lowDigit})).byteValue();
        byte ret = (byte) (highNibble^lowNibble);
        return ret;
    }
    
    
    /**
     * 将字节数组转换为十六进制字符串
     * @param b(byte[])
     * @return String, or null if b is null
     */
    public static String getHexString(byte[] b){
      if (b == null) {
        return null;
      }
      String result = "";
      for (int i=0;i < b.length; i++) {
    	  // Adding 0x100 forces three digits and substring(1) drops the leading 1, so 0x0F becomes
    	  // "0f".
    	  result +=(Integer.toString(  (b[i] & 0xFF) + 0x100 , 16)).substring( 1 );
      }
     return result;
    }


	public static byte[] revertByteArray(byte[] b) {
		int num  =  b.length;
		byte[] ret = new  byte [num];
		for (int i =  0 ; i < num; ++i){
			ret[i]  =  b[num - i - 1 ];
		}
		return ret;
	}

	public static String getEmptyString() {
		return emptyString;
	}
    
    
}
