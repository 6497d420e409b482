/*
 * Control message that adds no fields to IMMessage, so parcelling it writes and reads only the
 * base fields through CREATOR. Its static helper sorts message types into those carrying an
 * attachment and those that do not.
 */
package app.im.module;

import android.os.Parcel;
import android.os.Parcelable;

public class CtrlMessage extends IMMessage {

	/**
	 * True for the eight listed types, such as "image" or "card"; "text", null and any unlisted
	 * type give false.
	 */
	public static boolean isAttachmentMsg(String msgType) {
		return "audio".equals(msgType) || "video".equals(msgType) || "image".equals(msgType)
				|| "file".equals(msgType) || "articles".equals(msgType) || "webpage".equals(msgType)
				|| "card".equals(msgType) || "muc_vote".equals(msgType);
	}

	public CtrlMessage() {
	}

	private CtrlMessage(Parcel source) {
		super(source);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<CtrlMessage> CREATOR = new Parcelable.Creator<CtrlMessage>() {
		@Override
		public CtrlMessage createFromParcel(Parcel source) {
			return new CtrlMessage(source);
		}

		@Override
		public CtrlMessage[] newArray(int size) {
			return new CtrlMessage[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
