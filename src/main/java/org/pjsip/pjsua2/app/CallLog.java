/*
 * Stores one call-history record and converts it between a live SipCall, an Android Parcel and a
 * flat JSON string. The SipCall constructor works out direction, chat type and the other party
 * once, when the record is built. Parcel writing and reading must keep the same field order. dumps
 * and loads are paired: dumps writes callees as JSON text nested inside the outer object, and
 * loads parses that text a second time through loadCallees. Most setters return this so calls can
 * be chained, but setMessageID, setCaller and the long setDuration return void.
 */
package org.pjsip.pjsua2.app;

import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.TimeUtils;
import app.chat.utils.AppLogger;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class CallLog implements Parcelable {


	private String id;
	private String messageID;
	private String with;
	private String caller; // who call
	private String callee; // who is be called
	/**
	 * Set from TimeUtils.getRightTime() when the object is built, not read from the call; loads
	 * and setStartime overwrite it.
	 */
	private long startime;
	private String security;
	private String chatType; // single or group
	private boolean isGoThrough; // is call go through
	private boolean isIncoming;// is incoming call; true is incoming, false is outgoing
	private boolean isVideo;
	private boolean isConference;
	private long duration;
	private int statusCode;
	//only group call
	private String confSubject;
	/**
	 * Filled only on the conference path of the SipCall constructor; the list reference is kept,
	 * not copied.
	 */
	private ArrayList<CallParty> callees;


	/**
	 * Direction comes from comparing the caller JID with the local user: if the caller is this
	 * user, the call is outgoing.
	 */
	public CallLog(SipCall call) {
		super();
		this.id = call.akeyCallId;
		String callerUser = call.getCallUsername();
		String callee = call.getCalleeUsername();
		// Conference records leave callee null, use the group name as with, and take the party
		// list and subject from the call.
		if (call.isConference) {
			this.with = call.simpleGroupName;
			this.caller = callerUser;
			this.callees = call.callees;
			this.confSubject = call.subject;
			this.chatType = "group";
			if (UserManager.getInstance().isUserMebyJID(callerUser))
				this.isIncoming = false;
			else
				this.isIncoming = true;
		} else {
			// In a single call, with is the other party: the callee when this user placed the
			// call, otherwise the caller.
			if (UserManager.getInstance().isUserMebyJID(callerUser)) {
				this.callee = callee;
				this.with = callee;
				this.caller = callerUser;
				this.chatType = "single";
				this.isIncoming = false;
			} else {
				this.caller = callerUser;
				this.with = callerUser;
				this.callee = callee;
				this.chatType = "single";
				this.isIncoming = true;
			}
		}
		this.startime = TimeUtils.getRightTime();
		this.security = "encryption";
		// Duration is whatever the call reports as its connect time; isGoThrough is true only if
		// the call's timer was started, meaning the call connected.
		this.duration = call.getCallConnectTime();
		if (call.isStartTimer()) {
			this.isGoThrough = true;
		} else {
			this.isGoThrough = false;
		}
		this.statusCode = call.status;
		this.isVideo = call.isVideo;
		this.isConference = call.isConference;
	}


	/**
	 * Blank record for loads or manual filling: the start time is now and the caller is the
	 * configured local username, so loads must overwrite both.
	 */
	public CallLog() {
		super();
		this.duration = 0;
		this.statusCode = 0;
		this.startime = TimeUtils.getRightTime();
		this.caller = AppConfigManager.getInstance().getUsername();
	}

	public String getId() {
		return id;
	}
	public CallLog setId(String id) {
		this.id = id;
		return this;
	}


	public String getMessageID() {
		return messageID;
	}


	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}


	public String getWith() {
		return with;
	}
	public CallLog setWith(String with) {
		this.with = with;
		return this;
	}


	public String getCaller() {
		return caller;
	}


	public void setCaller(String caller) {
		this.caller = caller;
	}


	public String getCallee() {
		return callee;
	}
	public CallLog setCallee(String callee) {
		this.callee = callee;
		return this;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return duration;
	}


	/**
	 * The int overload returns this for chaining. loads uses it, because getInteger yields an
	 * Integer that unboxes to int.
	 */
	public CallLog setDuration(int duration) {
		this.duration = duration;
		return this;
	}


	public int getStatusCode() {
		return statusCode;
	}


	public CallLog setStatusCode(int statusCode) {
		this.statusCode = statusCode;
		return this;
	}


	public String getSecurity() {
		return security;
	}
	public CallLog setSecurity(String security) {
		this.security = security;
		return this;
	}
	public long getStartime() {
		return startime;
	}

	public CallLog setStartime(long startime) {
		this.startime = startime;
		return this;
	}


	public String getChatType() {
		return chatType;
	}
	public CallLog setChatType(String chatType) {
		this.chatType = chatType;
		return this;
	}
	public boolean isGoThrough() {
		return isGoThrough;
	}

	public CallLog setGoThrough(boolean isGoThrough) {
		this.isGoThrough = isGoThrough;
		return this;
	}


	public boolean isIncoming() {
		return isIncoming;
	}

	public CallLog setIncoming(boolean isIncoming) {
		this.isIncoming = isIncoming;
		return this;
	}
	public boolean isVideo() {
		return isVideo;
	}
	public CallLog setVideo(boolean video) {
		isVideo = video;
		return this;
	}

	public boolean isConference() {
		return isConference;
	}

	public CallLog setConference(boolean conference) {
		isConference = conference;
		return this;
	}

	public String getConfSubject() {
		return confSubject;
	}

	public CallLog setConfSubject(String confSubject) {
		this.confSubject = confSubject;
		return this;
	}

	public ArrayList<CallParty> getCallees() {
		return callees;
	}

	public CallLog setCallees(ArrayList<CallParty> callees) {
		this.callees = callees;
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int i) {
		out.writeString(id);
		out.writeString(messageID);
		out.writeString(with);
		out.writeString(caller);
		out.writeString(callee);
		out.writeLong(startime);
		out.writeString(security);
		out.writeString(chatType);
		out.writeByte((byte) (isGoThrough ? 1 : 0));
		out.writeByte((byte) (isIncoming ? 1 : 0));
		out.writeByte((byte) (isVideo ? 1 : 0));
		out.writeByte((byte) (isConference ? 1 : 0));
		out.writeLong(duration);
		out.writeInt(statusCode);
		out.writeString(confSubject);
		// writeSerializable needs every CallParty in the list to be Serializable, or parcelling
		// fails at runtime.
		out.writeSerializable(callees);
	}


	/**
	 * Reads fields in the same order writeToParcel wrote them; any byte other than 0 reads back as
	 * true.
	 */
	public CallLog(Parcel in) {
		id = in.readString();
		messageID = in.readString();
		with = in.readString();
		caller = in.readString();
		callee = in.readString();
		startime = in.readLong();
		security = in.readString();
		chatType = in.readString();
		isGoThrough = in.readByte() != 0;
		isIncoming = in.readByte() != 0;
		isVideo = in.readByte() != 0;
		isConference = in.readByte() != 0;
		duration = in.readLong();
		statusCode = in.readInt();
		confSubject = in.readString();
		callees = (ArrayList<CallParty>) in.readSerializable();
	}

	public static final Creator<CallLog> CREATOR = new Creator<CallLog>() {

		@Override
		public CallLog createFromParcel(Parcel parcel) {
			return new CallLog(parcel);
		}

		@Override
		public CallLog[] newArray(int i) {
			return new CallLog[i];
		}
	};

	public static final String CALLER_KEY = "caller";
	public static final String CALLEE_KEY = "callee";


	/**
	 * Returns null if a JSONException is caught; otherwise every field is written under the key
	 * that loads reads back.
	 */
	public String dumps() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", id);
			jsonObject.put("messageID", messageID);
			jsonObject.put("with", with);
			jsonObject.put("startime", startime);
			jsonObject.put("security", security);
			jsonObject.put(CALLER_KEY, caller);
			jsonObject.put(CALLEE_KEY, callee);
			jsonObject.put("chatType", chatType);
			jsonObject.put("isGoThrough", isGoThrough);
			jsonObject.put("isIncoming", isIncoming);
			jsonObject.put("isVideo", isVideo);
			jsonObject.put("isConference", isConference);
			jsonObject.put("duration", duration);
			jsonObject.put("statusCode", statusCode);
			jsonObject.put("confSubject", confSubject);
			// callees is stored as a JSON string, not as a nested array, so loads must fetch it
			// with getString and parse it again; a null list gives the text "[]".
			jsonObject.put("callees",new JSONArray(getJsonObj(callees)).toJSONString());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return jsonObject.toString();
	}

	/**
	 * Returns an empty list for null input, so dumps never passes null to the JSONArray
	 * constructor.
	 */
	private ArrayList<Object> getJsonObj(ArrayList<CallParty> callees) {
		ArrayList<Object> result = new ArrayList<>();
		if (callees == null)
			return result;
		for (Object object : callees) {
			JSONObject obj = new JSONObject();
			obj.put("name", ((CallParty) object).name);
			obj.put("nick", ((CallParty) object).nick);
			result.add(object);
		}
		return result;
	}

	/**
	 * Returns null for null, empty or the literal "hide" input, and for text that fails to parse
	 * as a JSON object.
	 */
	public static CallLog loads(String array) {
		CallLog result = new CallLog();
		if (array == null || array.length() == 0 || "hide".equals(array))
			return null;

		JSONObject jsonobj;
		try {
			jsonobj = JSONObject.parseObject(array);
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.w("CallLog", "load err:");
			return null;
		}
		// If a JSONException occurs partway through, the fields set before it stay, and the partly
		// filled record is still returned.
		try {
			result.setId(jsonobj.getString("id"));
			result.setMessageID(jsonobj.getString("messageID"));
			result.setWith(jsonobj.getString("with"));
			result.setCaller(jsonobj.getString(CALLER_KEY));
			result.setCallee(jsonobj.getString(CALLEE_KEY));
			result.setStartime(jsonobj.getLong("startime"));
			result.setSecurity(jsonobj.getString("security"));
			result.setChatType(jsonobj.getString("chatType"));
			result.setGoThrough(jsonobj.getBoolean("isGoThrough"));
			result.setIncoming(jsonobj.getBoolean("isIncoming"));
			result.setVideo(jsonobj.getBoolean("isVideo"));
			result.setConference(jsonobj.getBoolean("isConference"));
			result.setDuration(jsonobj.getInteger("duration"));
			result.setStatusCode(jsonobj.getInteger("statusCode"));
			result.setConfSubject(jsonobj.getString("confSubject"));
			result.setCallees(loadCallees(jsonobj.getString("callees")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Parses a JSON array of objects with name and nick into CallParty items; null or empty input
	 * gives an empty list, and a JSONException returns the items parsed so far.
	 */
	public static ArrayList<CallParty> loadCallees(String object) {
		ArrayList<CallParty> result = new ArrayList<>();
		if (object == null || object.length() == 0)
			return result;
		try {
			JSONArray jsonArray = JSONArray.parseArray(object);
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				CallParty callParty = new CallParty();
				callParty.nick = (String) jsonObject.get("nick");
				callParty.name = (String) jsonObject.get("name");
				result.add(callParty);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
