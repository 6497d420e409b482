/*
 * Bundles a progress number, which starts at 0, with a type string and an untyped value that
 * readers must cast.
 */
package app.im.module;

public class ProgressValue {
	private int progress = 0;
	private String type;
	private Object value;

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
