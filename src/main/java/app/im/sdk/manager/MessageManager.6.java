package app.im.sdk.manager;

import ak.database.DataBaseHelper;
import app.im.module.ChatMessage;
import app.im.module.ChatMsgPage;
import app.im.module.Group;
import app.im.module.IQException;
import app.im.module.User;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.TimeUtils;
import app.smack.CapacityManageIQ;
import app.smack.DeleteSingleChatMessageIQ;
import app.smack.MessageManagementIQ;
import app.util.Base64Codec;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.asim.protobuf.Akeychat;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

public class MessageManager{
	private static final String TAG = "MessageManager";

	private DataBaseHelper database = null;

	private HashMap<String, List<String>> articleUrlMap;
	
	private Map<String,String> collectMsgMap;
	private static Map<String, String> collectMsgs;

	private static ChatMessage parseChatMessage(Message message) {
		Map<String, Object> properties = JivePropertiesManager
				.getProperties(message);
		String from = getJid(message,true);
		String fromNickName = from.split("@")[0];
		String time = (String) properties.get("message.prop.time");
		String with = (String) properties.get("message.prop.with");
		String msgType = (String) properties.get("message.prop.ctrl.msgtype");
		String destroy = (String) properties.get("message.prop.destroy");
		String attention = (String) properties.get("message.prop.attention");
		String at_jids = (String) properties.get("message.prop.at");
		String security = (String) properties.get("message.prop.security");
		String chattype = (String) properties.get("message.prop.chattype");
		String id = (String) properties.get("message.prop.id");
		String timestamp = (String) properties.get("message.prop.timestamp");
		String source_device = (String) properties.get("message.prop.source_device");
		String ref_uid = (String) properties.get("message.prop.ref_uid");
		String ref_src = (String) properties.get("message.prop.ref_src");
		String ref_body = (String) properties.get("message.prop.ref_body");
		String ref_org_msg_head = (String) properties.get("message.prop.ref_original_msg_head");
		String ref_org_msg_type = (String) properties.get("message.prop.ref_original_msg_type");
		String seqNo = (String) properties.get("message.prop.seqNo");

		// encryptVer may arrive as a Long or a String. It stays -1 when absent or of another type,
		// and a non-numeric String throws here.
		Object ver = properties.get("message.prop.encryptVer");
		long encryptVer = -1;
		if (ver instanceof Long) {
			encryptVer = (long) ((Long) ver);
		} else if (ver instanceof String) {
			encryptVer = Long.parseLong((String) ver);
		}
		boolean isSend = false;
		ChatMessage chatMessage = new ChatMessage();
		
		AppLogger.i(TAG,"ctrl type:" + msgType + "," + properties.get("message.prop.im.msgtype"));

		String uid = id;
		chatMessage.setUniqueId(uid);
		// Direction is decided by comparing the local part of the sender JID with the configured
		// username. For example, "alice@host/res" gives "alice".
		if (AppConfigManager.getInstance().getUsername().equals(fromNickName)) {
			isSend = true;
			chatMessage.setDir("send_message");
			chatMessage.setReadStatus("read");
		} else {
			chatMessage.setDir("recv_message");
		}
		// A missing or non-numeric seqNo is stored as -1 and the full stanza XML is logged.
		long tmpSeqNo = -1;
		try{
			tmpSeqNo = Long.parseLong(seqNo);
		} catch (Exception e){
			ThrowableExtension.printStackTrace(e);
			AppLogger.w(TAG, "this message is:" + message.toXML());
		}
		chatMessage.setmSeqNO(tmpSeqNo);
		chatMessage.setFrom(from);
		chatMessage.setWith(with);
		chatMessage.setDestroy(destroy);
		chatMessage.setmAttention(attention);
		chatMessage.setFromHD(source_device);
		String beatJids = "";
		// An "attention" message from someone else always mentions the current user. It replaces
		// whatever at-list the message carried; own messages use the at property as is.
		if("attention".equals(attention) && !isSend){
			beatJids = "[\"" + AppConfigManager.getInstance().getUsername()
					+ "\"]";
		} else {
			beatJids = at_jids;
		}
		try {
			chatMessage.setmBeAtJidsList((JSONArray) (JSONArray.parse(beatJids)));
		} catch (JSONException e) {
			AppLogger.w(TAG,"recv one at_message,parse be at jids failed");
		}
		chatMessage.setChatType(chattype);
		
		// This is a substring test, so any security value containing "encryption" takes the
		// decrypt path.
		boolean encryption = security.contains("encryption");

		String content ;
		boolean hide = false;
		String oriBody = null;
		String description = null;
		if(encryption){
			// An encrypted message is dropped, not stored, while the current user has no binding
			// ID.
			if(TextUtils.isEmpty(UserManager.getInstance().getUserMe().getBindingID())){
				AppLogger.i(TAG,"recv encryption message but no binding, ignore it.");
				return null;
			}
			try{
				Group group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(with));
				if(group == null){
					AppLogger.w(TAG,"group is null maybe lost message:"+with);
					return null;
				}
				User user;
				if(isSend){
					user = UserManager.getInstance().getUserMe();
				}else{
					user = UserManager.getInstance().getUserInfoByName(fromNickName , encryptVer == 1, encryptVer != 1);
				}
				String anonymousAKey = (String)properties.get("message.prop.akey");
				// Only an akey property that is present and does not contain "null" triggers
				// decryption. Otherwise the body and reply body pass through undecrypted under the
				// incoming security value.
				if(anonymousAKey != null && !anonymousAKey.contains("null")){
					AppLogger.i(TAG,"recv encryption  message and akey online, decrypt it.");
					// Version 1 carries a Base64 protobuf E2EMessage in the body. decryptGroup
					// returns content first, then an optional original reply body, then an
					// optional description; a null result drops the message.
					if(encryptVer == 1){
						chatMessage.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(message.getBody())));
						chatMessage.setEncryptVer(encryptVer);
						String[] tmpList = AKeyManager.getInstance().decryptGroup(group, chatMessage, ref_body, ref_org_msg_head);
						if (tmpList != null) {
							content = tmpList[0];
							if (tmpList.length > 1) {
								oriBody = tmpList[1];
							}
							if (tmpList.length > 2) {
								description = tmpList[2];
							}
							hide = false;
						} else {
							AppLogger.w(TAG, "decrypt group text failed");
							return null;
						}
					} else {
						// Without a working key, the encrypted body is kept as is, marked
						// raw_encryption and hidden instead of being decrypted.
						if (AKeyManager.getInstance().getWorkingAKey() == null) {
							AppLogger.i(TAG, "recv encryption file message and akey offline, save the raw data.");
							hide = true;
							content = message.getBody();
							chatMessage.setSecurity("raw_encryption");
							oriBody = ref_body;
						} else {
							hide = false;
							content = AKeyManager.getInstance().decryptData(user, message.getBody(), anonymousAKey).trim();
							chatMessage.setSecurity(security);

							if (!TextUtils.isEmpty(ref_body)) {
								oriBody = AKeyManager.getInstance().decryptData(user, ref_body, anonymousAKey).trim();
							}
						}
					}
				}else{
					AppLogger.i(TAG,"recv encr file message from old app ver " + user.getAppVer() + " user");
					oriBody = ref_body;
					content = message.getBody();
					chatMessage.setSecurity(security);
				}
			}catch(AKeyManager.NoWorkingAKey e){
				ThrowableExtension.printStackTrace(e);
				hide = true;
				content = message.getBody();
				chatMessage.setSecurity("raw_encryption");
			}catch(AKeyManager.NoUser e){
				ThrowableExtension.printStackTrace(e);
				hide = true;
				content = message.getBody();
				chatMessage.setSecurity("raw_encryption");
			}catch (Exception e) {
				AppLogger.e(TAG, "decrypt the received file message error:" + message.toXML());
				ThrowableExtension.printStackTrace(e);
				return null;
			}
		} else {
			content = message.getBody();
			chatMessage.setSecurity(security);
			oriBody = ref_body;
		}

		// when the current user is mentioned, keep only the current user in the at-list
		String spec_msg_jsons = "";
		if (chatMessage.getmBeAtJidsList() != null) {
			spec_msg_jsons = chatMessage.getmBeAtJidsList().toString();
		}
		if (spec_msg_jsons.contains(AppConfigManager.getInstance().getUsername())) {
			String myself = "[\"" + AppConfigManager.getInstance().getUsername() + "\"]";
			try {
				chatMessage.setmBeAtJidsList((JSONArray) (JSONArray.parse(myself)));
			} catch (JSONException e) {
				AppLogger.w(TAG, "recv one at_message,parse be at jids failed");
			}
		}

		chatMessage.setContent(content);

		// An unknown or missing control type falls back to "text". Card and webpage content are
		// parsed from the already decrypted content.
		if ("card".equals(msgType)) {
			chatMessage.setType("card");
			chatMessage.loadsCardInfo(content);
		} else if("articles".equals(msgType)){
			chatMessage.setType("articles");
		} else if ("webpage".equals(msgType)){
			chatMessage.loadShareInfoFromContent(chatMessage.getContent());
			chatMessage.setType(msgType);
		} else {
			chatMessage.setType("text");
		}

		setSecurity(chatMessage, encryption);

		// Reply info is attached only when the referenced id, sender and original body are all
		// non-empty. When the referenced sender is the current user, it is also flagged replyMe.
		if (!TextUtils.isEmpty(ref_uid) && !TextUtils.isEmpty(ref_src) && !TextUtils.isEmpty(oriBody)){
			AppLogger.i(TAG,"recv reply-message and package local message.");
			String refNickName = ref_src.split("@")[0];
			if(AppConfigManager.getInstance().getUsername().equals(refNickName)){
				chatMessage.setReplyInfo("replyMe");
			}
			attachReplyInfo(chatMessage, ref_uid, ref_src, oriBody, ref_org_msg_type,description);
		}
		
		if (hide) {
			chatMessage.setStatus("hide");
		} else {
			chatMessage.setStatus("success");
		}

		// A missing time falls back to the current local time. A missing timestamp is then derived
		// from that time, so both are always set.
		if ((time == null || time.length() == 0)) {
			time = TimeUtils.getCurDateStr();
			AppLogger.e(TAG, "time is error!  local time:" + time);
		}
		if(timestamp == null || timestamp.isEmpty()){
			timestamp = TimeUtils.dateToStr(time);
		}
		chatMessage.setTime(time);
		chatMessage.setTimestamp(timestamp);

		getInstance().handleTopicInText(chatMessage.getContent(),chatMessage.getWith(),chatMessage.getChatType());

		return chatMessage;
	}
	
	/**
	 * A null with returns null without querying, and query exceptions are swallowed and also give
	 * null. seqNo is bound as its decimal string, for example 42 becomes "42".
	 */
	public ChatMessage getOneMsgByWithAndSeqNo(String with, long seqNo) {
		if (with == null)
			return null;
		ChatMessage chatMessage = null;
		try {
			chatMessage = queryForObject(
					chatMessageRowMapper(),
					"select * from im_msg_his where with =? and seq_no =? ",
					new String[] { with, "" + seqNo });
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return chatMessage;
	}

	/**
	 * A null status maps to an empty string, not to "unread". Sended depends on whether the
	 * current user has read the message, and any unlisted status maps to "unread".
	 */
	public static String transformMessageStatus(Akeychat.MessageStatus serverStatus, boolean myRead) {
		if (serverStatus == null) {
			AppLogger.w(TAG, "server status is empty");
			return "";
		}
		if (Akeychat.MessageStatus.Deleted == serverStatus) {
			return "hide";
		} else if (Akeychat.MessageStatus.Received == serverStatus) {
			return "peer_received";
		} else if (Akeychat.MessageStatus.Readed == serverStatus) {
			return "peer_read";
		} else if (Akeychat.MessageStatus.Destroyed == serverStatus) {
			return "peer_destroyed";
		} else if (Akeychat.MessageStatus.Sended == serverStatus) {
			return myRead ? "read" : "unread";
		} else if (Akeychat.MessageStatus.SomeReaded == serverStatus) {
			return "someone_read";
		} else if (Akeychat.MessageStatus.AllReaded == serverStatus) {
			return "all_read";
		} else if (Akeychat.MessageStatus.SomeDestroyed == serverStatus) {
			return "someone_destroyed";
		} else if (Akeychat.MessageStatus.AllDestroyed == serverStatus) {
			return "all_destroyed";
		} else {
			AppLogger.w(TAG, "other status:" + serverStatus);
			return "unread";
		}
	}
	
	/**
	 * Returns "success" on a zero return code and the IQ error text when the server replies with
	 * an error. It returns null for missing input, no connection, send failure, timeout or a
	 * non-zero return code.
	 */
	public String delSingleChatMsgToServer(String sessionId, List<Long> seqNoList){

		if(null == sessionId){
			AppLogger.w(TAG, "delete-singleChatMsg, sessionId is null");
			return null;
		}

		if(null == seqNoList){
			AppLogger.w(TAG, "delete-singleChatMsg, seqNos is null");
			return null;
		}
		
		XMPPConnection connection = ConnectionManager.NetworkMonitor.getInstance().getConnection();
		if(null == connection){
			AppLogger.w(TAG, "connection is null, delete-singleChatMsg failed");
			return null;
		}

		DeleteSingleChatMessageIQ iq = new DeleteSingleChatMessageIQ(sessionId, seqNoList);
		StanzaFilter filter = null;
		StanzaCollector packetCollector = null;
		filter = new StanzaIdFilter(iq.getStanzaId());
		// The collector is created before sending so that a reply arriving immediately is not
		// missed. It matches only on this IQ's stanza id.
		packetCollector = connection.createStanzaCollector(filter);
		try {
			connection.sendStanza(iq);
		} catch (Exception e1) {
			ThrowableExtension.printStackTrace(e1);
			AppLogger.w(TAG, "encounter excp(fail) when delete-singleChatMsg to server.");
			return null;
		}
		DeleteSingleChatMessageIQ result = null;
		try {
			// Waits at most the default Smack reply timeout; a timeout yields null.
			result = (DeleteSingleChatMessageIQ) packetCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			packetCollector.cancel();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			AppLogger.w(TAG, "encounter excp(fail) when parse delete-singleChatMsg result.");
			return null;
		}
		if(null == result){
			AppLogger.w(TAG, "encounter excp (no resp) when send delete-singleChatMsg info.");
			return null;
		}
		if (result.getError()!=null) {
			AppLogger.w(TAG, "encounter excp (err code) when send delete-singleChatMsg info."+result.getError().toString());
			return result.getError().toString();
		}
		Akeychat.ChatMessageDeleteResponse delResult = result.getmDelSingleMsgResult();
		if (null != delResult && delResult.getResult().getReturnCode() == 0) {
			AppLogger.i(TAG, "delete-singleChatMsg successful");
			return "success";
		} else {
			AppLogger.i(TAG, "delete-singleChatMsg failed");
			return null;
		}
	}

	/**
	 * Returns null on a null session, no connection, send or receive failure, IQ error or a
	 * non-zero return code. Otherwise it returns a page with the server total count.
	 */
	public ChatMsgPage queryMessageManagementToServer(String userNameJid, String sessionId,int queryCount,int offset,int sortOrder,String filterType){
		long queryStartTime = System.currentTimeMillis();

		if(null == sessionId){
			AppLogger.w(TAG, "query-msgManagement, sessionId is null");
			return null;
		}
		
		XMPPConnection connection = ConnectionManager.NetworkMonitor.getInstance().getConnection();
		if(null == connection){
			AppLogger.w(TAG, "connection is null, query-msgManagement failed");
			return null;
		}

		MessageManagementIQ iq = new MessageManagementIQ(sessionId, queryCount, offset, sortOrder, filterType);
		StanzaFilter filter = null;
		StanzaCollector packetCollector = null;
		filter = new StanzaIdFilter(iq.getStanzaId());
		packetCollector = connection.createStanzaCollector(filter);
		try {
			connection.sendStanza(iq);
		} catch (Exception e1) {
			ThrowableExtension.printStackTrace(e1);
			AppLogger.w(TAG, "encounter excp(fail) when query-msgManagement to server.");
			return null;
		}
		MessageManagementIQ result = null;
		try {
			result = (MessageManagementIQ) packetCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			packetCollector.cancel();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			AppLogger.w(TAG, "encounter excp(fail) when parse query-msgManagement result.");
			return null;
		}
		if(null == result){
			AppLogger.w(TAG, "encounter excp (no resp) when send query-msgManagement info.");
			return null;
		}
		if (result.getError()!=null) {
			AppLogger.w(TAG, "encounter excp (err code) when send query-msgManagement info."+result.getError().toString());
			return null;
		}
		Akeychat.MessageManagementGetResponse msgMgmtResult = result.getmMsgMgmtResponse();
		if (null != msgMgmtResult && msgMgmtResult.getResult().getReturnCode() == 0) {
			long startParseMsg = System.currentTimeMillis();
			AppLogger.w(TAG, "query attach file time:" + (startParseMsg - queryStartTime));

			long totalCount = msgMgmtResult.getTotalCount();
			List<String> msgContentList = msgMgmtResult.getMsgContentList();
			AppLogger.i(TAG, "query-msgManagement successful.total count:" + totalCount + ",list size:" + msgContentList.size());

			List<ChatMessage> chatMsgList = new ArrayList<ChatMessage>();

			Stanza stanza;
			ChatMessage chatMsg;
			for (String msgContent : msgContentList) {
				// Empty entries in the server list are skipped, so the page may hold fewer
				// messages than the list size.
				if (!TextUtils.isEmpty(msgContent)) {
					stanza = parsePacket(msgContent);

					long time = System.currentTimeMillis();
					chatMsg = parseStanzaMessage(stanza);
					// A message without a timestamp is kept with timestamp "0" instead of being
					// dropped.
					if (TextUtils.isEmpty(chatMsg.getTimestamp())) {
						AppLogger.w(TAG, "illegal chat msg,timestamp is null" + stanza.toXML());
						chatMsg.setTimestamp("0");
					}
					AppLogger.w(TAG, "parseMsg time:" + (System.currentTimeMillis() - time));

                    // A file still marked undownload that already exists under the user file path
                    // is switched to download, with its local path as source.
                    if("file".equals(chatMsg.getType())
                            && "undownload".equals(chatMsg.getAttachment().getFileStatus())){
                        String fileName = chatMsg.getAttachment().getFilename();
                        String uriStr = FileUtils.getUserFilePath() + fileName;
                        if (FileUtils.checkPathValid(uriStr)) {
                            chatMsg.getAttachment().setFileStatus("download");
                            chatMsg.getAttachment().setSrcUri(uriStr);
                        }
                    }

					chatMsgList.add(chatMsg);
				}
			}
			long endParseMsg = System.currentTimeMillis();
			AppLogger.w(TAG, "parse attach file time:" + (endParseMsg - startParseMsg));

			ChatMsgPage page = new ChatMsgPage();
			page.setTotalCount(totalCount);
			page.setmChatMsgs(chatMsgList);
			return page;
		}else {
			AppLogger.w(TAG, "query-msgManagement failed");
			return null;
		}
	}

	/**
	 * Unlike the management query, send and receive failures throw IQException OFFLINE instead of
	 * returning null. A non-zero return code still returns null.
	 */
	public ChatMsgPage queryMessageForCapacityManagement(String userNameJid, String sessionId,int queryCount,int offset,String filterType, Akeychat.ResultSortType resultSortType){
		long queryStartTime = System.currentTimeMillis();
		XMPPConnection connection = ConnectionManager.NetworkMonitor.getInstance().getConnection();
		if(null == connection){
			AppLogger.w(TAG, "connection is null, query-msgManagement failed");
			return null;
		}

		CapacityManageIQ iq = new CapacityManageIQ(userNameJid, sessionId, queryCount, offset, filterType, resultSortType);
		StanzaFilter filter = null;
		StanzaCollector packetCollector = null;
		filter = new StanzaIdFilter(iq.getStanzaId());
		packetCollector = connection.createStanzaCollector(filter);
		try {
			connection.sendStanza(iq);
		} catch (Exception e1) {
			ThrowableExtension.printStackTrace(e1);
			AppLogger.w(TAG, "encounter excp(fail) when query-msgManagement to server.");
			throw new IQException(IQException.OFFLINE);
		}
		CapacityManageIQ result = null;
		try {
			result = (CapacityManageIQ) packetCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			packetCollector.cancel();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			AppLogger.w(TAG, "encounter excp(fail) when parse query-msgManagement result.");
			throw new IQException(IQException.OFFLINE);
		}

		Akeychat.CapacityManagementGetResponse msgMgmtResult = result.getResponse();
		if (null != msgMgmtResult && msgMgmtResult.getResult().getReturnCode() == 0) {
			long startParseMsg = System.currentTimeMillis();
			AppLogger.w(TAG, "query attach file time:" + (startParseMsg - queryStartTime));

			long totalCount = msgMgmtResult.getTotalCount();
			List<String> msgContentList = msgMgmtResult.getMsgContentList();
			AppLogger.i(TAG, "query-msgManagement successful.total count:" + totalCount + ",list size:" + msgContentList.size());

			List<ChatMessage> chatMsgList = new ArrayList<ChatMessage>();

			Message packet;
			ChatMessage chatMsg;
			for (String msgContent : msgContentList) {
				if (!TextUtils.isEmpty(msgContent)) {
					packet = parsePacket(msgContent);

					long time = System.currentTimeMillis();
					chatMsg = parseStanzaMessage(packet);
					AppLogger.w(TAG, "parseMsg time:" + (System.currentTimeMillis() - time));

					// Null and hidden messages are skipped, so the page can hold fewer messages
					// than the server list and totalCount.
					if(chatMsg == null || "hide".equals(chatMsg.getStatus())){
						AppLogger.w(TAG, "parse msgContent,chat message is null or status is hide.");
						continue;
					}

                    if("file".equals(chatMsg.getType()) && chatMsg.getAttachment() != null
                            && "undownload".equals(chatMsg.getAttachment().getFileStatus())){
                        String fileName = chatMsg.getAttachment().getFilename();
                        String uriStr = FileUtils.getUserFilePath() + fileName;
                        if (FileUtils.checkPathValid(uriStr)) {
							AppLogger.i(TAG, "file exists in phone files.fileName:" +  chatMsg.getAttachment().getFilename());
                            chatMsg.getAttachment().setFileStatus("download");
                            chatMsg.getAttachment().setSrcUri(uriStr);
                        }
                    }
					chatMsgList.add(chatMsg);
				}
			}
			long endParseMsg = System.currentTimeMillis();
			AppLogger.w(TAG, "parse attach file time:" + (endParseMsg - startParseMsg));

			ChatMsgPage page = new ChatMsgPage();
			page.setTotalCount(totalCount);
			page.setmChatMsgs(chatMsgList);
			return page;
		}else {
			AppLogger.w(TAG, "query-msgManagement failed");
			return null;
		}
	}

	/**
	 * The priority counter is static and shared by every task. It starts at 100 and only goes
	 * down, for example to 97 after three reducePriority calls; the shown code sets no lower
	 * bound.
	 */
	public static class PriorityTask {
		private static int DEFAULT_PRIORITY = 100;
		/**
		 * It is volatile and also read and written only under the class lock, so the decrement is
		 * atomic and readers see the latest value.
		 */
		private static volatile int currentPriority = DEFAULT_PRIORITY;
		/**
		 * Task states are plain strings compared by value, not an enum.
		 */
		public static String statePrepared = "prepared";
		public static String stateFetching = "fetching";
		public static String stateFinished = "finished";

		public Akeychat.ChatSessionInfo sessionInfo;
		public String state;
		public int pageIndex;
		public int retryCount;
		public long lastFetchTime = 0L;

		public synchronized static void reducePriority(){
			currentPriority--;
		}
		public synchronized static int getCurrentPriority(){
			return currentPriority;
		}
	}

}
