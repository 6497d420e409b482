/*
 * Implements a software key of type "akey.sw" whose key storage, ID key generation, binding and
 * encryption all go to the shared ASKeyWrapper singleton. Files are encrypted in 512-byte
 * plaintext blocks and decrypted in 528-byte ciphertext blocks. Each file uses one device handle,
 * opened with connectDev before its loop and released with disconnectDev after it, while each
 * single message opens and releases its own handle. One instance is created lazily by
 * addDefaultASKey and registered with the key manager, and generateSN derives its serial number
 * from the account name and a time value.
 */
package app.im.module;

import app.im.sdk.manager.AKeyManager;
import app.chat.utils.AppLogger;
import app.chat.utils.TimeUtils;
import app.util.Md5Util;
import app.util.StringUtils;

import com.view.askey.api.ASKeyWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ASKey extends AKey {

	/**
	 * Shared singleton that receives every key storage, binding and crypto call made by this
	 * class.
	 */
	final ASKeyWrapper wrapper = ASKeyWrapper.getInstance();

	/**
	 * Private, so instances come only from addDefaultASKey; it sets the inherited type and status,
	 * and the serial stays empty until generateSN or a later setSerialNumber runs.
	 */
	private ASKey() {
		type = "akey.sw";
		status = "attached";
		setSerialNumber("");
	}

	@Override
	public boolean setId(byte[] id) {
		return wrapper.setId(id);
	}

	@Override
	public boolean setPublicKey(byte[] pubKey) {
		wrapper.savePublicKey(pubKey);
		return true;
	}

	@Override
	public boolean setPrivateKey(byte[] priKey) {
		wrapper.savePrivateKey(priKey);
		return true;
	}

	@Override
	public byte[] generateIdKey(String mid) {

		byte[] id_key = null;
		// mid must be non-null because equals is called on it; the three listed types get the
		// standard ID key and any other value gets the AU key variant.
		if (mid.equals("akey.tf") || mid.equals("akey.bt") || mid.equals("akey.sw")) {
			id_key = wrapper.generateIDKey();
		} else {
			id_key = wrapper.generateIDKeyForAUKey();
		}
		AppLogger.i("ASKey", "IDKey generated");
		return id_key;
	}

	@Override
	public boolean storeIdKey(String mid, byte[] idKey) {
		if (mid.equals("akey.tf") || mid.equals("akey.bt") || mid.equals("akey.sw")) {
			wrapper.storeIDKey(idKey);
		} else {
			// each 128-byte half is stored in reversed byte order
			byte[] firstHalf = new byte[128];
			// idKey must hold at least 256 bytes or arraycopy throws, and bytes past 256 are
			// ignored. Example: ret[0] = idKey[127], ret[127] = idKey[0], ret[128] = idKey[255].
			System.arraycopy(idKey, 0, firstHalf, 0, 128);
			byte[] secondHalf = new byte[128];
			System.arraycopy(idKey, 128, secondHalf, 0, 128);
			byte[] firstReversed = StringUtils.revertByteArray(firstHalf);
			byte[] secondReversed = StringUtils.revertByteArray(secondHalf);
			byte[] ret = new byte[256];
			System.arraycopy(firstReversed, 0, ret, 0, 128);
			System.arraycopy(secondReversed, 0, ret, 128, 128);
			wrapper.storeIDKeyForAUKey(ret);
		}
		return true;
	}

	@Override
	public boolean fileEncrypt(String inPath, String outPath) {

		AppLogger.i("ASKey", "fileEncrypt plain file = " + inPath
				+ ", encr file = " + outPath + " by thread "
				+ Thread.currentThread().getId());
		File srcFile = new File(inPath);
		File tgtFile = new File(outPath);
		// Starts as null so the catch can tell whether the input opened before the output failed;
		// a missing input returns false before the output file is created.
		FileInputStream inputStream = null;
		FileOutputStream outputStream;
		try {
			inputStream = new FileInputStream(srcFile);
			outputStream = new FileOutputStream(tgtFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
		byte[] bytes = new byte[512];
		byte[] encrBuf;
		// The device is connected once for the whole file and released in finally, even when a
		// read or write fails. An IOException in the loop, or in opening or closing the streams,
		// returns false.
		final int devID = wrapper.connectDev();
		int readLen;
		try {
			// readBlock fills the whole buffer unless end of file is reached, so every block but
			// the last is exactly 512 bytes. Example: a 1300-byte file gives blocks of 512, 512
			// and 276, and only the short last block is copied to its true length. An empty file
			// writes nothing and returns true.
			while ((readLen = readBlock(inputStream, bytes)) > 0) {
				encrBuf = wrapper.EncryptData(devID,
						readLen == bytes.length ? bytes : Arrays.copyOf(bytes, readLen));
				outputStream.write(encrBuf, 0, encrBuf.length);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			wrapper.disconnectDev(devID);
			try {
				inputStream.close();
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean fileDecrypt(String inPath, String outPath) {
		AppLogger.i("ASKey", "Decrypt encr file = " + inPath
				+ ", plain file = " + outPath + " by thread "
				+ Thread.currentThread().getId());
		File tgtFile = new File(outPath);
		File srcFile = new File(inPath);
		FileInputStream inputStream = null;
		FileOutputStream outputStream;
		try {
			inputStream = new FileInputStream(srcFile);
			outputStream = new FileOutputStream(tgtFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
		// an encrypted block is the 512-byte data block plus 16 bytes
		final int BLKLEN = 528;
		byte[] readBuf = new byte[BLKLEN];
		long srcFileLength = srcFile.length();
		long realLength = 0;
		int decrWholeBlkNum = (int) srcFileLength / BLKLEN;
		long decrLastBlkLen = srcFileLength % BLKLEN;
		boolean hasLastBlk = decrLastBlkLen != 0;
		byte[] decrBuf;
		int decrLen;
		int readLen;
		final int devID = wrapper.connectDev();
		try {
			// readBlock yields full 528-byte blocks, keeping each read aligned with one encrypted
			// 512-byte chunk. Example: a 1100-byte file gives 528, 528 and a 44-byte tail that is
			// copied to its length.
			while ((readLen = readBlock(inputStream, readBuf)) > 0) {

					decrBuf = wrapper.DecryptData(devID,
							readLen == BLKLEN ? readBuf : Arrays.copyOf(readBuf, readLen));
					outputStream.write(decrBuf, 0, decrBuf.length);
					decrLen = decrBuf.length;
					// Totals the plaintext bytes written, used only by the log line after the
					// loop.
					realLength += decrLen;

			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			wrapper.disconnectDev(devID);
			try {
				inputStream.close();
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		AppLogger.i("ASKey", "file Decrypt: src len = " + srcFileLength
				+ ", tgt len = " + realLength);
		return true;
	}

	/**
	 * Loops because one read may return fewer bytes than requested; the count returned is below
	 * buf.length only at end of file, and 0 when nothing was left.
	 */
	private static int readBlock(FileInputStream in, byte[] buf) throws IOException {
		int total = 0;
		while (total < buf.length) {
			int n = in.read(buf, total, buf.length - total);
			if (n == -1) {
				break;
			}
			total += n;
		}
		return total;
	}

	@Override
	public byte[] challenge(byte[] waited_IDKey) {
		return null;
	}

	@Override
	public byte[] getDeviceSN() {
		byte[] bytes = wrapper.getDeviceSN();
		return bytes;
	}

	@Override
	public boolean binding(int opcode, String accountName, String iDKeySNO, String authKeySNO) {
		
		// The account bytes are copied into a zero-padded 128-byte buffer, so they must not exceed
		// 128 bytes or arraycopy throws; this buffer is sent for every opcode.
		byte[] accountBuf = accountName.getBytes();
		byte[] iDKeySNOBuf = new byte[128];
		AppLogger.w("ASKey", "before bingding,bytes len:"
				+ iDKeySNOBuf.length);
		System.arraycopy(accountBuf, 0, iDKeySNOBuf, 0, accountBuf.length);
		byte[] authKeySNOBuf = new byte[16];
		byte[] challengeKeyBuf = new byte[16];
		boolean flag = false;

		// iDKeySNO goes into the 16-byte auth buffer and authKeySNO into the 16-byte challenge
		// buffer; each copy uses the string's character count, so the encoded bytes must fit in
		// 16. Unknown opcodes return false.
		switch (opcode) {
		case 0:// bind
			System.arraycopy(iDKeySNO.getBytes(), 0, authKeySNOBuf, 0, iDKeySNO.length());
			flag = wrapper.binding(iDKeySNOBuf, authKeySNOBuf, getName());
			break;
		case 3:// unbind
			// The local serial is cleared before the wrapper call, whatever the wrapper returns.
			setSerialNumber("");
			System.arraycopy(iDKeySNO.getBytes(), 0, authKeySNOBuf, 0, iDKeySNO.length());
			flag = wrapper.unbinding(iDKeySNOBuf, authKeySNOBuf);
			break;
		case 1:// active liscences
			System.arraycopy(iDKeySNO.getBytes(), 0, authKeySNOBuf, 0, iDKeySNO.length());
			flag = wrapper.activate(iDKeySNOBuf, authKeySNOBuf);
			break;
		case 4:// authen
			// Authentication sends only the account buffer.
			flag = wrapper.match(iDKeySNOBuf);
			break;
		case 5:
			System.arraycopy(authKeySNO.getBytes(), 0, challengeKeyBuf, 0, authKeySNO.length());
			flag = wrapper.forcedUpdate(iDKeySNOBuf, getName(), challengeKeyBuf);
			break;
		case 2:
			System.arraycopy(iDKeySNO.getBytes(), 0, authKeySNOBuf, 0, iDKeySNO.length());
			System.arraycopy(authKeySNO.getBytes(), 0, challengeKeyBuf, 0, authKeySNO.length());
			flag = wrapper.updateBindingInfo(iDKeySNOBuf, getName(), authKeySNOBuf, challengeKeyBuf);
			break;
		default:
			break;
		}
		return flag;
	}

	@Override
	public byte[] messageEncrypt(byte[] msgBytes) {
		// Each message gets its own connect and disconnect, unlike the file methods, which keep
		// one handle for the whole file.
		int devID = wrapper.connectDev();
		byte[] ret = wrapper.EncryptData(devID, msgBytes);
		wrapper.disconnectDev(devID);
		return ret;
	}

	@Override
	public byte[] messageDecrypt(byte[] msgBytes) {
		int devID = wrapper.connectDev();
		byte[] ret = wrapper.DecryptData(devID, msgBytes);
		wrapper.disconnectDev(devID);
		return ret;
	}
	
	/**
	 * 生成序列号
	 * @param name 账号
	 */
	public void generateSN(String name) {

		// The serial is "S" plus the first 11 characters of the uppercased MD5 of the name
		// followed by the TimeUtils.getCurDateLong() value, so it is 12 characters long, and a
		// different time value gives a different serial for the same name.
		String time = String.valueOf(TimeUtils.getCurDateLong());
		StringBuilder sb = new StringBuilder(32);
		sb.append(name).append(time);
		String md5 = Md5Util.MD5Encode(sb.toString()).toUpperCase();
		String eight = md5.substring(0, 11);
		StringBuilder snBuilder = new StringBuilder(16);
		snBuilder.append("S").append(eight);
		setSerialNumber(snBuilder.toString());
	}

	private static ASKey defaultInstance;

	/**
	 * The instance is created on the first call only; every call registers that same instance
	 * under the fixed "askey_dafault_path" key with the given manager.
	 */
	public static ASKey addDefaultASKey(AKeyManager akeyManager) {
		if (defaultInstance == null) {
			defaultInstance = new ASKey();
		}
		// 添加默认 key
		akeyManager.addAKey("askey_dafault_path", defaultInstance);

		return defaultInstance;
	}

	@Override
	public int getDataBlkSize() {
		// Matches the 512-byte plaintext buffer used by fileEncrypt.
		return 512;
	}

	@Override
	public int getDataMtuSize() {
		return 512;
	}

	@Override
	public boolean startCommand() {
		// No device work is done; both command hooks always report success.
		return true;
	}

	@Override
	public boolean stopCommand() {
		return true;
	}

}
