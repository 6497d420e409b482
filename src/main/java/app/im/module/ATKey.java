/*
 * Represents an SD-card key of type "akey.tf". scanDevice probes the block devices listed in
 * SDPATHS, reading each one's type and name, and for the first matching card it builds an attached
 * ATKey whose serial is rewritten by convertSN. Key storage, ID key generation and file and
 * message encryption go through the shared ASKeyWrapper. Device enumeration, the hardware serial
 * and the root path go through the SDCObj singleton. Files are encrypted as reads of up to 512
 * bytes and decrypted as reads of up to 528 bytes through one device handle per file, and binding
 * picks one of the wrapper's cloud-key calls by opcode.
 */
package app.im.module;

import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.util.StringUtils;

import android.annotation.SuppressLint;

import com.ISI.ISISD.SDCObj;
import com.view.askey.api.ASKeyWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class ATKey extends AKey {

	final ASKeyWrapper wrapper = ASKeyWrapper.getInstance();

	final SDCObj sdcDevice = SDCObj.getInstance();

	/**
	 * Each construction fills the static sizeCodes table, and convertSN reads it, so sizes resolve
	 * only after some ATKey exists; scanDevice ensures this by creating the device before
	 * converting.
	 */
	public ATKey(String dirPath) {
		path = dirPath;
		type = "akey.tf";
		status = "detached";
		sizeCodes.put(8, "8");
		sizeCodes.put(16, "9");
		sizeCodes.put(32, "A");
		sizeCodes.put(64, "B");
		sizeCodes.put(128, "C");
		sizeCodes.put(256, "D");
		sizeCodes.put(512, "E");
	}

	/**
	 * Probed in this order, and scanDevice returns the first match.
	 */
	private final static String[] SDPATHS = { "/sys/block/mmcblk0/device", "/sys/block/mmcblk1/device", "/sys/block/mmcblk2/device" };
	/**
	 * Maps the card size from the device name (the number after "AS") to one character, from 8 to
	 * "8" up to 512 to "E".
	 */
	private static final Map<Integer, String> sizeCodes = new HashMap<Integer, String>();

	public static String convertSN(String devName, String serial) {

		String retSerial = null;

		// A leading "0X" is dropped first. A serial that then starts with "0" or contains the
		// fixed string "31201B78" is kept and gets "0001" appended, so "0ABC" becomes "0ABC0001".
		if (serial.startsWith("0X")) {
			serial = serial.substring(2, serial.length());
		}

		if (serial.startsWith("0") || serial.contains("31201B78")) {
			retSerial = serial + "0001";
		} else {
			// Otherwise character 0 is copied, and characters 1, 2-3 and 4-7 are parsed as hex and
			// printed in decimal with widths 2, 2 and 4. Example: devName "AS16" and serial
			// "5A1B00FF" give "0"+"9"+"1"+"5"+"10"+"27"+"0255" = "091510270255". A name without a
			// number, or a serial shorter than 8 characters, throws.
			int sizeMB = Integer.valueOf(devName.replace("AS", ""));
			String sizeKey = sizeCodes.get(sizeMB);
			String prodType = serial.substring(0, 1);
			String hex1 = serial.substring(1, 2);
			int num1 = Integer.valueOf(hex1, 16);
			String hex2 = serial.substring(2, 4);
			int num2 = Integer.valueOf(hex2, 16);
			String hex3 = serial.substring(4, 8);
			int num3 = Integer.valueOf(hex3, 16);
			String devClass = "1";
			retSerial = "0" + sizeKey + devClass + prodType + String.format("%02d", num1) + String.format("%02d", num2) + String.format("%04d", num3);
			AppLogger.i("ATKey", "name " + devName + ", src serial: "
					+ serial + ", tgt serial: " + retSerial);
		}
		return retSerial;

	}

	/**
	 * A missing file, an empty one (readLine returns null) or a throwing convertSN raises an
	 * exception, which is swallowed, and the next path is tried; null is returned when no path
	 * matches.
	 */
	public static ATKey scanDevice() {

		ATKey sdDevice = null;
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		String sdcSerialPath = null;

		for (String curPath : SDPATHS) {

			try {
				fileReader = new FileReader(curPath + "/type");
				bufferedReader = new BufferedReader(fileReader);
				String cmdTypeString = bufferedReader.readLine().trim().toUpperCase();
				bufferedReader.close();
				fileReader = new FileReader(curPath + "/name");
				bufferedReader = new BufferedReader(fileReader);
				String cmdNameString = bufferedReader.readLine().trim().toUpperCase();
				bufferedReader.close();
				// A matching card is marked attached at once; the return below still runs finally,
				// which closes the serial file readers.
				if (cmdTypeString.equals("SD") && (cmdNameString.equals("SA02G") || cmdNameString.startsWith("AS"))) {
					sdDevice = new ATKey("");
					sdDevice.setStatus("attached");
					sdcSerialPath = curPath + "/serial";
					fileReader = new FileReader(sdcSerialPath);
					bufferedReader = new BufferedReader(fileReader);
					String curLineString = bufferedReader.readLine().trim().toUpperCase();
					sdDevice.setSerialNumber(convertSN(cmdNameString, curLineString));
					return sdDevice;
				}// end if

			} catch (Exception e) {
				// ignore and try the next path
			}

			finally {
				// Closes whatever the reader variables last point at, which can be readers already
				// closed above; closing a closed reader again has no effect.
				if (fileReader != null) {
					try {
						fileReader.close();
					} catch (Exception e2) {
					}
				}// end if
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (Exception e2) {
					}
				}// end if
			}// end finally
		}// end for

		return null;
	}

	public String enumDev() {
		// Goes to the SDCObj singleton, not to the wrapper.
		return sdcDevice.enumDev();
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
	public boolean storeIdKey(String mid, byte[] idKey) {
		// "akey.sw" is not in the standard set here, so it takes the reversed-halves AU path,
		// which needs at least 256 bytes of idKey.
		if (mid.equals("akey.tf") || mid.equals("akey.bt")) {
			wrapper.storeIDKey(idKey);
		} else {
			// each 128-byte half is stored in reversed byte order
			byte[] firstHalf = new byte[128];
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
	public byte[] generateIdKey(String mid) {
		byte[] id_key = null;
		// Same split as storeIdKey: only "akey.tf" and "akey.bt" get the standard ID key.
		if (mid.equals("akey.tf") || mid.equals("akey.bt")) {
			id_key = wrapper.generateIDKey();
		} else {
			id_key = wrapper.generateIDKeyForAUKey();
		}
		AppLogger.i("ATKey", "IDKey generated");
		return id_key;
	}

	@Override
	public boolean fileEncrypt(String inPath, String outPath) {

		AppLogger.i("ATKey", "fileEncrypt plain file = " + inPath + ", encr file = " + outPath + " by thread " + Thread.currentThread().getId());
		File srcFile = new File(inPath);
		File tgtFile = new File(outPath);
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
				} catch (IOException e2) {
				}
			}
			return false;
		}
		byte[] bytes = new byte[512];
		long srcFileLength = srcFile.length();
		long realLength = 0;
		int encrLen;
		int readLen;
		byte[] encrBuf;
		// The device is connected once per file and released in finally. IOExceptions in the loop
		// are logged and make the method return false.
		final int devID = wrapper.connectDev();
		try {
			// One read may return fewer than 512 bytes before end of file, so block sizes follow
			// what each read returns, and a short read is copied to its length. Example: a
			// 700-byte file read in full chunks gives blocks of 512 and 188.
			while ((readLen = inputStream.read(bytes)) != -1) {
				encrBuf = wrapper.EncryptData(devID, readLen == bytes.length ? bytes : Arrays.copyOf(bytes, readLen));
				outputStream.write(encrBuf, 0, encrBuf.length);
				encrLen = encrBuf.length;
				realLength += encrLen;
				// Logs the buffer capacity, which is 512 for every block, not readLen.
				AppLogger.i("ATKey", "plain block len = " + bytes.length + ", encr block len = " + encrLen);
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
		AppLogger.i("ATKey", "file Encrypt: src len = " + srcFileLength + ", tgt len = " + realLength);
		return true;
	}

	@Override
	public boolean fileDecrypt(String inPath, String outPath) {
		AppLogger.i("ATKey", "Decrypt encr file = " + inPath + ", plain file = " + outPath + " by thread " + Thread.currentThread().getId());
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
				} catch (IOException e2) {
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
			// Each read takes up to 528 bytes; with full reads a 1100-byte file gives 528, 528 and
			// a 44-byte tail, and each chunk goes to DecryptData as one block.
			while ((readLen = inputStream.read(readBuf)) != -1) {

				decrBuf = wrapper.DecryptData(devID, readLen == BLKLEN ? readBuf : Arrays.copyOf(readBuf, readLen));
				outputStream.write(decrBuf, 0, decrBuf.length);
				decrLen = decrBuf.length;
				// Counts the decrypted bytes for the closing log line.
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
		AppLogger.i("ATKey", "file Decrypt: src len = " + srcFileLength + ", tgt len = " + realLength);
		return true;
	}

	@Override
	public byte[] challenge(byte[] waited_IDKey) {
		return null;
	}

	@Override
	public byte[] getDeviceSN() {
		// The serial comes from the SD device object, not from the wrapper.
		byte[] bytes = sdcDevice.getDeviceSN();
		return bytes;
	}

	public boolean setRootPath(String rootPath) {
		// Creates the directory first, with its result only logged, then passes the same root path
		// twice plus the fixed "/sdif.dat" name to the device.
		AppLogger.w("ATKey", "create path: " + FileUtils.createDir(new File(rootPath)));
		return sdcDevice.setRootPath(rootPath.getBytes(), rootPath.getBytes(), "/sdif.dat".getBytes());
	}

	@Override
	public boolean binding(int opcode, String accountName, String iDKeySNO, String authKeySNO) {

		// accountName is used only here, and it must be non-null because its length is read.
		AppLogger.i("ATKey", "before binding-atkey,name:" + null + ",len:" + accountName.length());

		String mName = getName();
		boolean flag = false;

		// Every case passes null as the first wrapper argument. Opcode 0 binds with getName(), 3
		// and 2 unbind with iDKeySNO, 1 activates with iDKeySNO, 5 force-unbinds and 4 matches
		// with getName(). authKeySNO is not used, and other opcodes return false.
		switch (opcode) {

		case 0:

			flag = wrapper.cloudAKeyBinded(null, mName);
			break;
		case 3:

			flag = wrapper.cloudAKeyUnbinding(null, iDKeySNO);
			break;
		case 1:
			flag = wrapper.cloudAKeyActivate(null, iDKeySNO);
			break;
		case 5:

			flag = wrapper.cloudAKeyForcedUnbind(null);
			break;
		case 2:// update is handled as unbinding
			flag = wrapper.cloudAKeyUnbinding(null, iDKeySNO);
			break;
		case 4:
			flag = wrapper.cloudAKeySerialMatch(null, mName);
		default:
			break;
		}
		return flag;
	}

	@Override
	public byte[] messageEncrypt(byte[] msgBytes) {

		// One connect and disconnect per message.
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

	@Override
	public int getDataBlkSize() {
		// Matches fileEncrypt's 512-byte buffer.
		return 512;
	}

	@Override
	public int getDataMtuSize() {
		return 512;
	}

	@Override
	public boolean startCommand() {
		// No device work is done; both hooks always return true.
		return true;
	}

	@Override
	public boolean stopCommand() {
		return true;
	}

}
