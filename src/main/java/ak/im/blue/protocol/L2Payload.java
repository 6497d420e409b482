/*
 * Holds one-byte-keyed KeyPackage entries in insertion order and converts them to and from an L2
 * payload. toByteArray concatenates each entry's bytes in that order. parseL2Payload walks the
 * bytes as repeated records, each made of a key byte, a key header of fixed size, and a value
 * whose length the header gives.
 */
package ak.im.blue.protocol;

import app.chat.utils.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class L2Payload {
    /**
     * LinkedHashMap keeps the serialization order stable. Re-adding an existing key replaces its
     * entry but keeps its original position.
     */
    private Map<Byte, KeyPackage> keyPackages;
    public L2Payload(){
        keyPackages = new LinkedHashMap<>();
    }

    public L2Payload(KeyPackage keyPackage) {
        keyPackages = new LinkedHashMap<>();
        keyPackages.put(keyPackage.getKey(), keyPackage);
    }
    public void addKeyPackage(KeyPackage keyPackage){
        keyPackages.put(keyPackage.getKey(),keyPackage);
    }
    public KeyPackage getKeyPackage(byte key){
      return   keyPackages.get(key);
    }
    /**
     * An IOException is logged rather than thrown, and whatever was written before it is still
     * returned.
     */
    public byte[] toByteArray(){
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        try {
            for (KeyPackage kp:keyPackages.values()) {
                out.write(kp.toByteArray());
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            AppLogger.e("L2Payload",e.getMessage());
        }
        return out.toByteArray();
    }
    /**
     * A null input throws. A truncated record stops the loop and is dropped, while the entries
     * parsed before it are kept.
     */
    public static L2Payload parseL2Payload(byte[] l2Payload){
        L2Payload l2Pl=new L2Payload();
        for(int i=0;i<l2Payload.length;){
            KeyPackage keyPackage=new KeyPackage();//key package
            int key=l2Payload[i];//key
            // The array returned here serves as a copy buffer, and its length sets how many bytes
            // are read as the key header.
            byte [] keyHeaderBytes=KeyHeader.createKeyHeader();
            keyPackage.setKey((byte)key);
            i++;
            if (keyHeaderBytes.length > l2Payload.length - i) {
                AppLogger.w("L2Payload", "key header exceeds payload length");
                break;
            }
            System.arraycopy(l2Payload,i,keyHeaderBytes,0,keyHeaderBytes.length);
            KeyHeader keyHeader=KeyHeader.parseKeyHeader(keyHeaderBytes);//关键字内容key header,value length
            keyPackage.setHeader(keyHeader);
            i=i+keyHeaderBytes.length;
            int valueLength = keyHeader.getValueLength();
            // Checking for a negative length protects the array allocation, and the upper bound
            // keeps the copy inside the input.
            if (valueLength < 0 || valueLength > l2Payload.length - i) {
                AppLogger.w("L2Payload", "key value length exceeds payload length");
                break;
            }
            byte[] keyValue=new byte[valueLength];
            System.arraycopy(l2Payload,i,keyValue,0,keyValue.length);//关键字的value值,根据value的长度
            keyPackage.setKeyValue(keyValue);
            //push the key package to l2 payload
            i+=keyHeader.getValueLength();
            l2Pl.addKeyPackage(keyPackage);
        }
        return l2Pl;
    }
}
