/*
 * Hashes files, strings and byte arrays with a MessageDigest obtained by algorithm name, returning
 * hex text or raw digest bytes. checkMD5 gets a file's hex digest from calculateMD5 and compares
 * it with the expected text, ignoring case.
 */
package ak.im.access;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Md5工具
 */
public class Md5Utils {

    /**
     * 检查指定文件的MD5值是否和指定的一致
     * @param md5 目标MD5字符串
     * @param updateFile 待检测的文件
     * @return true 如果一致否则False
     * @throws IOException 当读取文件出错
     */
    public static boolean checkMD5(String md5, File updateFile) throws IOException {
        if(md5 == null || md5=="" || updateFile == null) {
            return false;
        }
        String calculatedDigest = calculateMD5(updateFile);
        // calculateMD5 returns null when the digest algorithm is unavailable or the file cannot be
        // opened, and both count as a mismatch.
        if(calculatedDigest == null) {
            return false;
        }
        return calculatedDigest.equalsIgnoreCase(md5);
    }

    /**
     * 计算文件的md5值
     * @param updateFile 指定的文件包括路径信息
     * @return  MD5码
     */
    public static String calculateMD5(File updateFile) {
        MessageDigest digest;
        try {
            // An unavailable algorithm is reported as a null result, not as an exception.
            digest = MessageDigest.getInstance("");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            return null;
        }
        byte[] buffer=new byte[8192];
        int read;
        try {
            // Reads 8 KB at a time so large files are never held in memory whole; the loop ends at
            // end of stream.
            while( (read = is.read(buffer)) > 0) {
                digest.update(buffer,0,read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the value non-negative, and toString(16) drops leading zero digits,
            // so a digest whose first byte is 0x0F gives text starting with f.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            output = String.format("", output).replace(' ', '0');
            return output;
        }
        catch(IOException e) {
            // Read errors surface as an unchecked RuntimeException, not as the IOException that
            // checkMD5 declares.
            throw new RuntimeException("Unable to process file for MD5", e);
        }
        finally {
            try {
                // Once the file is opened, the stream is closed on every path, including a read
                // failure.
                is.close();
            }
            catch(IOException e) {
                throw new RuntimeException("Unable to close input stream for MD5 calculation", e);
            }
        }
    }


    public static String MD5Hash(String str) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("");
        // getBytes uses the platform default charset, so the digest depends on that charset for
        // non-ASCII text.
        md5.update(str.getBytes());
        // Leading zero digits are dropped, so the text can be shorter than two hex digits per
        // digest byte.
        return new BigInteger(1, md5.digest()).toString(16);
    }

    public static String MD5Hash(byte[] byteArray) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("");
        md5.update(byteArray, 0, byteArray.length);
        return new BigInteger(1, md5.digest()).toString(16);
    }

    public static byte[] MD5HashStream(byte[] byteArray) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("");
        md5.update(byteArray, 0, byteArray.length);
        // Returns the raw digest bytes instead of hex text.
        return md5.digest();
    }
}
