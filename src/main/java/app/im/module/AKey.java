/*
 * Holds the description of a key device (path, type, model, status, serial, versions and database
 * figures) and carries it between Android components as a Parcelable. It also converts byte arrays
 * and files between key types named by strings such as "akey.sw", "akey.tf", "akey.bt" and
 * "akey.usb". In each data and file conversion, the data is changed only when exactly one of the
 * source and target types is "akey.usb"; in that case it goes through StringUtils.revertByteArray.
 * The device operations (challenge, encryption, binding and the rest) return 0, null or false on a
 * plain AKey. The file conversions share convertFile, which chunks the file by getCipherBlkSize.
 */
package app.im.module;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AKey implements Parcelable {

	/**
	 * All nine string fields travel through the Parcel, and any of them may still be null on a key
	 * made with the default constructor.
	 */
	protected String path;
	protected String type;
	protected String status;
	protected String serialNumber;
	protected String hwVersion;
	protected String swVersion;
	protected String model;
	protected String dbCapacity;
	protected String dbUsage;

	/**
	 * working is not written to the Parcel, so a key rebuilt through CREATOR always starts with
	 * working set to true.
	 */
	protected boolean working = true;

	public AKey() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes (path, type, model, status, serial,
	 * versions, database figures), not the declaration order. Changing one side without the other
	 * would shift every later value into the wrong field.
	 */
	protected AKey(Parcel in) {
		path = in.readString();
		type = in.readString();
		model = in.readString();
		status = in.readString();
		serialNumber = in.readString();
		hwVersion = in.readString();
		swVersion = in.readString();
		dbCapacity = in.readString();
		dbUsage = in.readString();
	}

    /**
     * The literal is the receiver of equals, so a null type gives false instead of throwing, and
     * the match is exact and case-sensitive.
     */
    public static boolean isTypeForASKey(String type) {
        return "akey.sw".equals(type);
    }

    public static boolean isTypeForATKey(String type) {
        return "akey.tf".equals(type);
    }

    public static boolean isTypeForABKey(String type) {
        return "akey.bt".equals(type);
    }

    /**
     * Recovers the type from a name built by getName: "akey.sw_123" gives "akey.sw", a name with
     * no underscore gives null, and a null keyName throws NullPointerException.
     */
    public static String getTypeByName(String keyName) {
		if (keyName.contains("_")) {
			return keyName.split("_")[0];
		} else {
			return null;
		}
	}

	/**
	 * Returns the serial only when the name splits into exactly two parts. "akey.sw_123" gives
	 * "123", while "a_b_c" gives "". "akey.sw_" also gives "", because String.split drops the
	 * trailing empty piece.
	 */
	public static String getSNByName(String keyName) {
		if (keyName.contains("_")) {
			if (keyName.split("_").length == 2) {
				return keyName.split("_")[1];
			} else {
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * Joins type and serial with an underscore, the form the two static parsers read back; unset
	 * fields print as "null", so a fresh key is named "null_null".
	 */
	public String getName() {
		return type + "_" + serialNumber;
	}

	public boolean isWorking() {
		return working;
	}

	public void setWorking(boolean working) {
		this.working = working;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String value) {
		this.path = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Stores the value in every case and returns true only on an actual change: "ready" to "ready"
	 * gives false, while null to "ready" gives true.
	 */
	public boolean setStatus(String value) {
		// status is still null on a key built with the default constructor
		boolean flag = this.status == null ? value != null : !this.status.equals(value);
		this.status = value;
		return flag;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String value) {
		this.serialNumber = value;
	}

	public String getHwVersion() {
		return hwVersion;
	}

	public void setHwVersion(String value) {
		this.hwVersion = value;
	}

	public String getSwVersion() {
		return swVersion;
	}

	public void setSwVersion(String value) {
		this.swVersion = value;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String value) {
		this.model = value;
	}

	public String getDbCapacity() {
		return dbCapacity;
	}

	public void setDbCapacity(String value) {
		this.dbCapacity = value;
	}

	public String getDbUsage() {
		return dbUsage;
	}

	public void setDbUsage(String value) {
		this.dbUsage = value;
	}

	@Override
    public String toString() {
        // The working flag is left out of this text.
        return "AKey: " +
                "path = " + path +
                ", type = " + type +
                ", model = " + model +
                ", status = " + status +
                ", serialNumber = " + serialNumber +
                ", hwVersion = " + hwVersion +
                ", swVersion = " + swVersion +
                ", dbCapacity = " + dbCapacity +
                ", dbUsage = " + dbUsage;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Keep this write order in step with the AKey(Parcel) constructor.
		dest.writeString(path);
		dest.writeString(type);
		dest.writeString(model);
		dest.writeString(status);
		dest.writeString(serialNumber);
		dest.writeString(hwVersion);
		dest.writeString(swVersion);
		dest.writeString(dbCapacity);
		dest.writeString(dbUsage);
	}

	public static final Creator<AKey> CREATOR = new Creator<AKey>() {
		@Override
		public AKey createFromParcel(Parcel in) {
			return new AKey(in);
		}

		@Override
		public AKey[] newArray(int size) {
			return new AKey[size];
		}
	};

	/**
	 * Base values of 0 for the MTU and data block sizes; a subclass can override them.
	 */
	public int getDataMtuSize() {
		return 0;
	}

	public int getDataBlkSize() {
		return 0;
	}

	/**
	 * convertFile uses this value as the size of its read buffer and for its block count, so an
	 * override changes how files are chunked.
	 */
	public int getCipherBlkSize() {
		return 16;
	}

	public byte[] getDeviceSN() {
		return null;
	}

	/**
	 * On a plain AKey these device operations do nothing and report false or null, so callers must
	 * treat those values as failure or absence.
	 */
	public boolean startCommand() {
		return false;
	}

	public boolean stopCommand() {
		return false;
	}

	public byte[] challenge(byte[] data) {
		return null;
	}

	public boolean setPrivateKey(byte[] data) {
		return false;
	}

	public boolean setPublicKey(byte[] data) {
		return false;
	}

	public boolean setId(byte[] data) {
		return false;
	}

	public boolean storeIdKey(String pin, byte[] data) {
		return false;
	}

    public byte[] generateIdKey(String pin) {
        return null;
    }

	public byte[] messageEncrypt(byte[] data) {
		return null;
	}

	public byte[] messageDecrypt(byte[] data) {
		return null;
	}

	public boolean fileEncrypt(String fileName, String content) {
		return false;
	}

	public boolean fileDecrypt(String fileName, String content) {
		return false;
	}

	/**
	 * The base version never throws; the declared exception only lets an override report a lost
	 * connection.
	 */
	public boolean binding(int op, String pin, String token, String content) throws ConnectionDisconnectedException {
		return false;
	}

	/**
	 * Chooses by this key's own type: "akey.bt", "akey.tf" and "akey.sw" return the same array,
	 * "akey.usb" returns it through revertByteArray, and any other type returns null. A null type
	 * throws NullPointerException.
	 */
	public byte[] convertKeyFormat(byte[] data) {
		if (type.equals("akey.bt") || type.equals("akey.tf") || type.equals("akey.sw")) {
			return data;
		} else if (type.equals("akey.usb")) {
			return StringUtils.revertByteArray(data);
		} else {
			return null;
		}
	}

	/**
	 * Only pairs with exactly one side equal to "akey.usb" change the data. For example, usb to tf
	 * goes through revertByteArray, while tf to bt returns the same array. Pairs not listed,
	 * including unknown types, also return data unchanged. A null ofType throws.
	 */
	public byte[] convertDataFormatBeforeDecryption(String ofType, String nfType, byte[] data) {
		if (ofType.equals("akey.sw") && nfType.equals("akey.sw")) {
			return data;
		} else if (ofType.equals("akey.sw") && nfType.equals("akey.tf")) {
			return data;
		} else if (ofType.equals("akey.sw") && nfType.equals("akey.bt")) {
			return data;
		} else if (ofType.equals("akey.sw") && nfType.equals("akey.usb")) {
			return StringUtils.revertByteArray(data);
		} else if (ofType.equals("akey.usb") && nfType.equals("akey.usb")) {
			return data;
		} else if (ofType.equals("akey.usb") && nfType.equals("akey.sw")) {
			return StringUtils.revertByteArray(data);
		} else if (ofType.equals("akey.usb") && nfType.equals("akey.tf")) {
			return StringUtils.revertByteArray(data);
		} else if (ofType.equals("akey.usb") && nfType.equals("akey.bt")) {
			return StringUtils.revertByteArray(data);
		} else if (ofType.equals("akey.tf") && nfType.equals("akey.usb")) {
			return StringUtils.revertByteArray(data);
		} else if (ofType.equals("akey.tf") && nfType.equals("akey.sw")) {
			return data;
		} else if (ofType.equals("akey.tf") && nfType.equals("akey.tf")) {
			return data;
		} else if (ofType.equals("akey.tf") && nfType.equals("akey.bt")) {
			return data;
		} else if (ofType.equals("akey.bt") && nfType.equals("akey.usb")) {
			return StringUtils.revertByteArray(data);
		} else if (ofType.equals("akey.bt") && nfType.equals("akey.sw")) {
			return data;
		} else if (ofType.equals("akey.bt") && nfType.equals("akey.tf")) {
			return data;
		} else if (ofType.equals("akey.bt") && nfType.equals("akey.bt")) {
			return data;
		}
		return data;
	}

	/**
	 * Gives the same mapping as the before-decryption method, with the branches in a different
	 * order, so any change to one table should be made in both.
	 */
	public byte[] convertDataFormatAfterDecryption(String ofType, String nfType, byte[] data) {
		if (ofType.equals("akey.sw") && nfType.equals("akey.sw")) {
			return data;
		} else if (ofType.equals("akey.sw") && nfType.equals("akey.tf")) {
			return data;
		} else if (ofType.equals("akey.sw") && nfType.equals("akey.bt")) {
			return data;
		} else if (ofType.equals("akey.sw") && nfType.equals("akey.usb")) {
			return StringUtils.revertByteArray(data);
		} else if (ofType.equals("akey.usb") && nfType.equals("akey.usb")) {
			return data;
		} else if (ofType.equals("akey.usb") && nfType.equals("akey.tf")) {
			return StringUtils.revertByteArray(data);
		} else if (ofType.equals("akey.usb") && nfType.equals("akey.bt")) {
			return StringUtils.revertByteArray(data);
		} else if (ofType.equals("akey.usb") && nfType.equals("akey.sw")) {
			return StringUtils.revertByteArray(data);
		} else if (ofType.equals("akey.tf") && nfType.equals("akey.usb")) {
			return StringUtils.revertByteArray(data);
		} else if (ofType.equals("akey.tf") && nfType.equals("akey.tf")) {
			return data;
		} else if (ofType.equals("akey.tf") && nfType.equals("akey.bt")) {
			return data;
		} else if (ofType.equals("akey.tf") && nfType.equals("akey.sw")) {
			return data;
		} else if (ofType.equals("akey.bt") && nfType.equals("akey.usb")) {
			return StringUtils.revertByteArray(data);
		} else if (ofType.equals("akey.bt") && nfType.equals("akey.tf")) {
			return data;
		} else if (ofType.equals("akey.bt") && nfType.equals("akey.bt")) {
			return data;
		} else if (ofType.equals("akey.bt") && nfType.equals("akey.sw")) {
			return data;
		}
		return data;
	}

	/**
	 * Writes a converted copy only for pairs with exactly one "akey.usb" side; every other pair
	 * returns false without touching a file. False therefore means either that no conversion was
	 * needed or that it failed. fileLen is passed as 0, so convertFile sees no remainder.
	 */
	public boolean convertFileFormatBeforeDecryption(String ofType, String nfType, String ofName, String nfName) {
		if (ofType.equals("akey.sw") && nfType.equals("akey.usb")) {
			return convertFile(ofName, nfName, 0);
		} else if (ofType.equals("akey.sw") && nfType.equals("akey.sw")) {
			return false;
		} else if (ofType.equals("akey.sw") && nfType.equals("akey.tf")) {
			return false;
		} else if (ofType.equals("akey.sw") && nfType.equals("akey.bt")) {
			return false;
		} else if (ofType.equals("akey.usb") && nfType.equals("akey.usb")) {
			return false;
		} else if (ofType.equals("akey.usb") && nfType.equals("akey.sw")) {
			return convertFile(ofName, nfName, 0);
		} else if (ofType.equals("akey.usb") && nfType.equals("akey.tf")) {
			return convertFile(ofName, nfName, 0);
		} else if (ofType.equals("akey.usb") && nfType.equals("akey.bt")) {
			return convertFile(ofName, nfName, 0);
		} else if (ofType.equals("akey.tf") && nfType.equals("akey.usb")) {
			return convertFile(ofName, nfName, 0);
		} else if (ofType.equals("akey.tf") && nfType.equals("akey.sw")) {
			return false;
		} else if (ofType.equals("akey.tf") && nfType.equals("akey.tf")) {
			return false;
		} else if (ofType.equals("akey.tf") && nfType.equals("akey.bt")) {
			return false;
		} else if (ofType.equals("akey.bt") && nfType.equals("akey.usb")) {
			return convertFile(ofName, nfName, 0);
		} else if (ofType.equals("akey.bt") && nfType.equals("akey.sw")) {
			return false;
		} else if (ofType.equals("akey.bt") && nfType.equals("akey.tf")) {
			return false;
		} else if (ofType.equals("akey.bt") && nfType.equals("akey.bt")) {
			return false;
		}
		return false;
	}

	/**
	 * Covers the same pairs as the before-decryption method, but passes the caller's fileLen,
	 * which convertFile uses for the remainder of the last cipher block.
	 */
	public boolean convertFileFormatAfterDecryption(String ofType, String nfType, String ofName, String nfName, long fileLen) {
		if (ofType.equals("akey.sw") && nfType.equals("akey.usb")) {
			return convertFile(ofName, nfName, fileLen);
		} else if (ofType.equals("akey.sw") && nfType.equals("akey.sw")) {
			return false;
		} else if (ofType.equals("akey.sw") && nfType.equals("akey.tf")) {
			return false;
		} else if (ofType.equals("akey.sw") && nfType.equals("akey.bt")) {
			return false;
		} else if (ofType.equals("akey.usb") && nfType.equals("akey.usb")) {
			return false;
		} else if (ofType.equals("akey.usb") && nfType.equals("akey.sw")) {
			return convertFile(ofName, nfName, fileLen);
		} else if (ofType.equals("akey.usb") && nfType.equals("akey.tf")) {
			return convertFile(ofName, nfName, fileLen);
		} else if (ofType.equals("akey.usb") && nfType.equals("akey.bt")) {
			return convertFile(ofName, nfName, fileLen);
		} else if (ofType.equals("akey.tf") && nfType.equals("akey.usb")) {
			return convertFile(ofName, nfName, fileLen);
		} else if (ofType.equals("akey.tf") && nfType.equals("akey.sw")) {
			return false;
		} else if (ofType.equals("akey.tf") && nfType.equals("akey.tf")) {
			return false;
		} else if (ofType.equals("akey.tf") && nfType.equals("akey.bt")) {
			return false;
		} else if (ofType.equals("akey.bt") && nfType.equals("akey.usb")) {
			return convertFile(ofName, nfName, fileLen);
		} else if (ofType.equals("akey.bt") && nfType.equals("akey.sw")) {
			return false;
		} else if (ofType.equals("akey.bt") && nfType.equals("akey.tf")) {
			return false;
		} else if (ofType.equals("akey.bt") && nfType.equals("akey.bt")) {
			return false;
		}
		return false;
	}

	// Copies the file block by block, reversing the byte order of each cipher block
	private boolean convertFile(String ofName, String nfName, long fileLen) {
		File oFile = new File(ofName);
		File nFile = new File(nfName);
		try {
			// Any existing output is deleted and recreated first, so the copy always starts from
			// an empty file; a failure here returns false before the source is read.
			if (nFile.exists()) {
				nFile.delete();
			}
			nFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		int num;
		int i = 0;
		byte[] u = null;
		FileInputStream in;
		FileOutputStream out;
		byte[] buffer = new byte[getCipherBlkSize()];
		byte[] lastBlock = new byte[getCipherBlkSize()];
		// Worked example with 16-byte blocks: fileLen 37 gives remainder 5. A 40-byte source gives
		// total 2, plus one for its 8 leftover bytes, so 3.
		long remainder = fileLen % getCipherBlkSize();
		long total = oFile.length() / getCipherBlkSize();
		if (oFile.length() % getCipherBlkSize() > 0) {
			total++;
		}

		// If either stream cannot be opened, the method returns false, and the freshly created
		// output file is left empty.
		try {
			in = new FileInputStream(oFile);
			out = new FileOutputStream(nFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		try {
			// Each read fills buffer from the start; while the block index i is below total, the
			// whole buffer goes through revertByteArray, and the result is written at its full
			// length.
			while ((num = in.read(buffer)) != -1) {
				if (i < total) {
					u = StringUtils.revertByteArray(buffer);
				} else {
					if (remainder > 0 && num >= remainder) {
						System.arraycopy(buffer, 0, lastBlock, 0, (int)remainder);
					} else {
						System.arraycopy(buffer, 0, lastBlock, 0, num);
						u = StringUtils.revertByteArray(lastBlock);
					}
				}
				i++;
				out.write(u, 0, u.length);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on both success and I/O failure. A close failure returns false, and a return
			// from finally replaces any return made earlier in the try.
			try {
				in.close();
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

}
