/*
 * Holds a firmware file's type, path and version together with two byte arrays named md5A and
 * md5B, all set through plain setters.
 */
package app.im.module;

public class FirmwareInfo {
	private byte[] md5A;
	private byte[] md5B;
	private String type;
	private String filePath;
	private String version;
	
	public byte[] getMd5A() {
		return md5A;
	}
	/**
	 * Stores the array reference itself, so later changes to the caller's array show through here.
	 */
	public void setMd5A(byte[] md5a) {
		md5A = md5a;
	}
	public byte[] getMd5B() {
		return md5B;
	}
	public void setMd5B(byte[] md5b) {
		md5B = md5b;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
	@Override
	public String toString() {
		// The arrays print as Java's default Object text, not as their bytes.
		return "FirmwareInfo [md5A=" + md5A + ", md5B="
				+ md5B + ", type=" + type + ", filePath="
				+ filePath + ", version=" + version + "]";
	}
	
	
	

}
