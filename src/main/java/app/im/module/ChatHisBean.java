/*
 * Holds one chat history entry as strings (ids, peers, direction, message type, content and a
 * display time) plus an unread count and reply, mention and attention text. setTimestamp keeps the
 * raw timestamp and the formatted time in step. isNull tells whether the fields a row needs are
 * present, and asks fewer of "screenshot" and "tips" entries.
 */
package app.im.module;

import android.text.TextUtils;

import app.chat.utils.TimeUtils;

public class ChatHisBean {
	public long msgTime;
	private String id;
	private String chatType;
	private String content;
	private String from;
	private String with;
	private String time;
	private String timestamp;
	private String destroy;
	private String type;
	private String dir;
	private int unreadCount; // 未读消息
	private String atmsg;
	private String attention;
	private String replyInfo;
	/**
	 * Starts as an empty string, and its setter turns null into an empty string, so its getter
	 * never returns null.
	 */
	private String atOrAttenMsgSrc = "";

	public String getmReplyInfo() {
		return replyInfo;
	}


	public void setmReplyInfo(String replyInfo) {
		this.replyInfo = replyInfo;
	}


	public String getmAtOrAttenMsgSrc() {
		return atOrAttenMsgSrc;
	}

	public void setmAtOrAttenMsgSrc(String atOrAttenMsgSrc) {
		this.atOrAttenMsgSrc = atOrAttenMsgSrc == null ? "" : atOrAttenMsgSrc;
	}

	public String getmAttention() {
		return attention;
	}

	public void setmAttention(String attention) {
		this.attention = attention;
	}

	public String getmAtmsg() {
		return atmsg;
	}

	public void setmAtmsg(String atmsg) {
		this.atmsg = atmsg;
	}

	/**
	 * Returns true when a required field is null. "screenshot" and "tips" entries need id,
	 * chatType, from, with, time and dir, and every other type also needs destroy and type, so a
	 * null type always reports true. content, timestamp and the reply, mention and attention
	 * fields are never checked.
	 */
	public boolean isNull() {
		boolean bl = false;
		if ("screenshot".equals(type) || "tips".equals(type))
			if (id != null && chatType != null && from != null && with != null
					&& time != null && dir != null)
				bl = false;
			else
				bl = true;
		else {
			if (id != null && chatType != null && from != null && with != null
					&& time != null && destroy != null && type != null
					&& dir != null)
				bl = false;
			else
				bl = true;
		}
		return bl;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDestroy() {
		return destroy;
	}

	public void setDestroy(String destroy) {
		this.destroy = destroy;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getChatType() {
		return chatType;
	}

	public void setChatType(String chatType) {
		this.chatType = chatType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getWith() {
		return with;
	}

	public void setWith(String with) {
		this.with = with;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		// setTimestamp also writes time, so whichever of the two setters runs last decides the
		// shown time.
		this.time = time;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		// A null or empty timestamp clears time. Otherwise time is formatted by TimeUtils.getMDHM
		// from the parsed number, and a value that is not a number throws NumberFormatException
		// before either field changes.
		if (!TextUtils.isEmpty(timestamp)) {
			long temp_time = Long.parseLong(timestamp);
			this.time = TimeUtils.getMDHM(Long.parseLong(timestamp));
		} else {
			this.time = null;
		}
		// The raw string is stored as given, even when it is empty.
		this.timestamp = timestamp;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	@Override
	public String toString() {
		// timestamp and atOrAttenMsgSrc are left out of this text.
		return "ChatHisBean [id=" + id + ", chatType=" + chatType
				+ ", content=" + content + ", from=" + from + ", with=" + with
				+ ", time=" + time + ", destroy=" + destroy + ", type=" + type
				+ ", dir=" + dir + ", unreadCount=" + unreadCount
				+ ", mAtmsg=" + atmsg + ", mAttention=" + attention
				+ ", mReplyInfo=" + replyInfo + "]";
	}
}
