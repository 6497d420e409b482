package app.im.sdk.manager;

import ak.database.DataBaseHelper;
import ak.event.TextHolder;
import ak.handler.Job;
import ak.handler.ReOperationWorker;
import app.im.module.Attachment;
import app.im.module.ChatHisBean;
import app.im.module.ChatMessage;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tencent.wcdb.database.SQLiteDatabase;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

// Handles chat message storage: queries for messages and sessions, lookups by id,
// and deletion of messages and their files.
public class MessageManager {
	private static ReOperationWorker cacheHelper;
	private DataBaseHelper database = null;
    private boolean initialized2 = false;

	public static class SessionFetchTask {
		public static String STATUS_PREPARED = "prepared";
		public static String STATUS_FETCHING = "fetching";
		public static String STATUS_FINISHED = "finished";
		private static int INITIAL_PRIORITY = 100;
		private static volatile int currentPriority = INITIAL_PRIORITY;
		public String status;
		public int offset;
		public int limit;
		public Akeychat.ChatSessionInfo sessionInfo;
		public long time = 0L;

		public static synchronized void reducePriority() {
			currentPriority--;
		}

		public static synchronized int getCurrentPriority() {
			return currentPriority;
		}
	}

	private static class InstanceHolder {
		static MessageManager instance = new MessageManager();
	}

	/**
	 * Returns null for an empty name or when the query throws. Each placeholder is added to args
	 * in the same order its ? is appended, so the offset and count must stay the last two.
	 */
	public List<ChatMessage> queryGroupMessageList(String name, int start, int limit, String attentionMsg, String src, JSONArray source) {
		List<ChatMessage> ret = null;
		StringBuilder sb = new StringBuilder();
		// 条件值以参数绑定，避免拼接进 SQL
		List<String> args = new ArrayList<>();
		try {
			if (StringUtils2.empty(name))
				return null;

            sb.append("SELECT * FROM (SELECT * FROM im_msg_his WHERE with=? ");
            args.add(name);
            // A sender filter of four characters or fewer is ignored rather than matched.
            if (src != null && src.length() > 4) {
                sb.append(" AND ").append("src").append("= ? ");
                args.add(src);
            }
            if (!TextUtils.isEmpty(attentionMsg)) {
                sb.append(" AND attention_msg = ? ");
                args.add(attentionMsg);
            }

            // Each member name is mapped to its jid and ORed inside one pair of parentheses, so
            // the alternatives stay grouped under the surrounding AND conditions.
            if (source != null && source.size() > 0) {
                sb.append(" AND (");
                for (int i = 0; i < source.size(); i++) {
                    String realJid = StringUtils2.getJidByName(source.getString(i));
                    sb.append("  src=? ");
                    args.add(String.valueOf(realJid));
                    if (i < source.size() - 1) {
                        sb.append("OR");
                    }
                }
                sb.append(" )");
            }
			sb.append(" AND chatType=\"group\" ");
            sb.append(" AND status!=\"hide\" ");
			// The inner query takes one page counting back from the newest message, and the outer
			// query puts it back in time order. With start=0 and limit=20, this gives the newest
			// 20 messages, oldest first.
			sb.append(" ORDER BY timestamp DESC LIMIT ? , ? ) ORDER BY timestamp ASC");
			args.add(Integer.toString(start));
			args.add(Integer.toString(limit));
			AppLogger.info("MessageManager", "query message sql:" + sb.toString());
			long st = System.currentTimeMillis();
			ret = queryForList(new DataBaseHelper.RowMapper<ChatMessage>() {
				@Override
				public ChatMessage mapRow(Cursor cur, int index) {
					return assembleChatMessage(cur);
				}
			}, sb.toString(), args.toArray(new String[0]));
			if (ret != null) {
				long ms = System.currentTimeMillis() - st;
				AppLogger.warn("MessageManager", "query time diff:" + ms +
                        ",count:" + ret.size() +
                        ",left limit:" + start +
                        ",right limit:" + limit);
			}
		} catch (Exception e) {
			AppLogger.error("MessageManager", "query message list excp");
			ThrowableExtension.printStackTrace(e);
		}
		return ret;
	}

    /**
     *
     * 功能：以 Observable 形式加载群消息
     * @param name 会话名
     * @param start 检索起始位置
     * @param limit 检索条数
     * @param attentionMsg 查询关注消息列表个性化支持
     * @param src 按发送者过滤
     * @param groupFilter 按成员列表过滤
     * @return 返回发出消息列表的 Observable
     */
    public Observable<List<ChatMessage>> queryGroupMessageListWithRx(final String name , final int start,final int limit,
                                                               final String attentionMsg, final String src,
                                                               final JSONArray groupFilter) {
        // Nothing runs until subscription, and the query then runs on whatever thread the
        // subscriber chose, which the log line records.
        return Observable.create(new ObservableOnSubscribe<List<ChatMessage>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<List<ChatMessage>> e) throws Exception {
                AppLogger.info("MessageManager","check thread-load-msg-in-db:"+Thread.currentThread().getName());
                e.onNext(queryGroupMessageList(name,start,limit,attentionMsg,src,groupFilter));
                e.onComplete();
            }
        });
    }

	public synchronized List<ChatMessage> queryGroupMessageList(String name, String sendDate, int limit, String attentionMsg, String src, JSONArray source) {
		List<ChatMessage> ret = null;
		StringBuilder sb = new StringBuilder();
		// 条件值以参数绑定，避免拼接进 SQL
		List<String> args = new ArrayList<>();
		try {
			if (StringUtils2.empty(name))
				return null;
			//limit可正可负，正数查询该时间之后的消息，负数查询该时间之前的消息
			if (limit > 0) {
				sb.append("SELECT * FROM im_msg_his WHERE with=? ");
				args.add(name);
				if (src != null && src.length() > 4) {
					sb.append(" AND ").append("src").append("= ? ");
					args.add(src);
				}
				if (!TextUtils.isEmpty(attentionMsg)) {
					sb.append(" AND attention_msg = ? ");
					args.add(attentionMsg);
				}
				if (source != null && source.size() > 0) {
					sb.append(" AND (");
					for (int i = 0; i < source.size(); i++) {
						String realJid = StringUtils2.getJidByName(source.getString(i));
						sb.append("  src=? ");
						args.add(String.valueOf(realJid));
						if (i < source.size() - 1) {
							sb.append("OR");
						}
					}
					sb.append(" )");
				}
				sb.append(" AND chatType=\"group\" ");
				sb.append(" AND status!=\"hide\" ");
				sb.append(" AND timestamp");
				sb.append(" > ");
				sb.append("?");
				args.add(String.valueOf(sendDate));
				sb.append(" ORDER BY timestamp ASC LIMIT ? , ?  ");
			} else {
				// A zero limit also takes this branch and binds LIMIT 0,0, so it returns no rows.
				sb.append("SELECT * FROM (SELECT * FROM im_msg_his WHERE with=? ");
				args.add(name);
				if (src != null && src.length() > 4) {
					sb.append(" AND ").append("src").append("= ? ");
					args.add(src);
				}
				if (!TextUtils.isEmpty(attentionMsg)) {
					sb.append(" AND attention_msg = ? ");
					args.add(attentionMsg);
				}
				if (source != null && source.size() > 0) {
					sb.append(" AND (");
					for (int i = 0; i < source.size(); i++) {
						String realJid = StringUtils2.getJidByName(source.getString(i));
						sb.append("  src=? ");
						args.add(String.valueOf(realJid));
						if (i < source.size() - 1) {
							sb.append("OR");
						}
					}
					sb.append(" )");
				}
				sb.append(" AND chatType=\"group\" ");
				sb.append(" AND status!=\"hide\" ");
				sb.append(" AND timestamp");
				sb.append(" < ");
				sb.append("?");
				args.add(String.valueOf(sendDate));
				sb.append(" ORDER BY timestamp DESC LIMIT ? , ? ) ORDER BY timestamp ASC");
			}
			AppLogger.info("MessageManager", "query message sql:" + sb.toString());
			long st = System.currentTimeMillis();
			// The offset is always 0 here and only the size comes from limit. A limit of -20 gives
			// the 20 messages just before sendDate, in ascending order.
			int realLimit = Math.abs(limit);
			args.add("" + 0);
			args.add("" + realLimit);
			ret = queryForList(new DataBaseHelper.RowMapper<ChatMessage>() {
				@Override
				public ChatMessage mapRow(Cursor cur, int index) {
					return assembleChatMessage(cur);
				}
			}, sb.toString(), args.toArray(new String[0]));
			if (ret != null) {
				long ms = System.currentTimeMillis() - st;
				AppLogger.warn("MessageManager", "query time diff:" + ms +
						",count:" + ret.size() +
						",left limit:" + 0 +
						",right limit:" + realLimit);
			}
		} catch (Exception e) {
			AppLogger.error("MessageManager", "query message list excp");
			ThrowableExtension.printStackTrace(e);
		}
		return ret;
	}

	/**
	 * 分页查询某成员在指定时间之前发送的消息 id
	 *
	 * @param toName 会话
	 * @param fromName 发送者
	 * @param page 页码，从 1 开始
	 * @param count 每页条数
	 * @param chatType 会话类型
	 * @param timeStamp 时间上限
	 * @return 消息 id 列表
	 */
	public List<String> getMessageIdListByNameBeforeTime(String toName, String fromName, int page, int count, String chatType, String timeStamp) {
		List<String> ret = null;
		try {
			if (StringUtils2.empty(fromName))
				return null;
			ret = queryForList(new DataBaseHelper.RowMapper<String>() {
				@Override
				public String mapRow(Cursor cur, int index) {
					return cur.getString(cur.getColumnIndex("unique_id"));
				}
			}, "select unique_id from im_msg_his where with=? and src=? and chatType=? and readStatus<>? and timestamp<? order by timestamp asc limit ? , ? ", new String[]{toName, fromName, chatType, "peer_destroyed", timeStamp, "" + (page - 1) * count, "" + count});
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			ret = null;
		}
		return ret;

	}

	public ChatMessage getOneMessageByUniqueId(String uniqueId) {
		if(uniqueId == null) return null;
        StringBuilder builder = new StringBuilder("SELECT *  FROM ").append("im_msg_his").append(" WHERE unique_id =?");
        return queryForObject(assembleRowMapper(),builder.toString() ,new String[]{uniqueId});
    }

    public boolean isChatMessageDeleted(String uniqueId) {
        ChatMessage chatMessage = getOneMessageByUniqueId(uniqueId);
        // A message with no row counts as deleted, the same as a hidden one.
        if(chatMessage == null) return true;
        return "hide".equals(chatMessage.getStatus());
    }

    /**
     * 查询未被隐藏的消息
     *
     * @param messageID
     * @return
     */
    protected ChatHisBean getValidMessageById(String messageID) {
        // Hidden rows are excluded, so a hidden message gives the same result as a missing one.
        if(messageID == null) return null;
		AppLogger.info("MessageManager","get one valid msg:"+messageID);
        StringBuilder builder = new StringBuilder("SELECT *  FROM ").append("im_msg_his")
				.append(" WHERE unique_id =? AND status<>\"hide\"");
        return queryForObject(messageInfoRowMapper(),builder.toString() ,new String[]{messageID});
    }
    public List<ChatMessage> getAllRawEncrMessage() {
        List<ChatMessage> msgs = null;
        try {
            // Matches any security value containing raw_encryption and skips rows whose content is
            // "hide".
            msgs = queryForList(assembleRowMapper(), "SELECT * FROM im_msg_his WHERE security LIKE ? AND content!=?  ORDER BY timestamp ASC", new String[]{"%raw_encryption%", "hide"});
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            msgs = null;
        }
        return msgs;
    }

    private DataBaseHelper.RowMapper<ChatMessage> assembleRowMapper() {
        return new DataBaseHelper.RowMapper<ChatMessage>() {
            @Override
            public ChatMessage mapRow(Cursor rs, int rowNum) {
                return assembleChatMessage(rs);
            }
        };
    }

    /**
	 * 中文注释 按会话统计记录并交给 deleteMessagesUpTo 处理
	 */
	public void countDataBySession() {
		HashMap<String, String> countMap;
		try {
			// Maps each session to its highest _id minus 10000. A session whose top _id is 25000
			// maps to 15000, and one below 10000 maps to a negative value.
			countMap = queryCountForSession("select with, max(_id)-10000 from im_msg_his group by with", null);
			if (countMap != null) {
				deleteMessagesUpTo(countMap);
			} else {
				AppLogger.warn("MessageManager","get session count failure");
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * 根据唯一标识查找数据库中是否存在这条消息
	 *
	 * @param uniqueId
	 * @return
	 */
	public int getMessageNumberByUniqueId(String uniqueId) {
		int result = 0;
		Cursor cursor = null;
		try {
			if (getDbHelper() != null && uniqueId != null) {
				cursor = getDbHelper().getReadableDatabase().rawQuery("select *  from im_msg_his where unique_id=?", new String[]{uniqueId});
				result = cursor.getCount();
			}else {
				AppLogger.warn("MessageManager","query message by id failed for null db helper,id:"+uniqueId);
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return result;
	}

	@SuppressLint("CheckResult")
	public void delMessagesBeforeSEQ(final String with, final long seq_no) {
        // The timer with zero delay moves the delete onto the io scheduler. The method returns
        // before the delete runs, and the result is not observed.
        Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        SQLiteDatabase db = getDbHelper().getWritableDatabase();
                        try {
                            // Deletes rows with 1 <= seq_no < the given value, so rows with seq_no
                            // 0 or below are kept.
                            db.execSQL("DELETE FROM im_msg_his WHERE with=? AND seq_no <? AND seq_no >= 1", new Object[]{with, String.valueOf(seq_no)});
                            AppLogger.info("MessageManager","start delete with:"+with+" seq:"+seq_no);
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                });
	}

	/**
	 * Remove chat message from database by unique id
	 *
	 * @param messageId
	 * @return
	 */
	public int delMessageByUniqueId(String messageId) {
		// Returns the number of rows removed. Returns 0 for an empty id or when the delete throws.
		if (StringUtils2.empty(messageId))
			return 0;
		int n = 0;
		try {
			n = deleteByCondition("im_msg_his", "unique_id=?", new String[]{messageId});
		} catch (Exception e) {
			AppLogger.warn("MessageManager","delete by condition encounter exception:"+e.getMessage());
			ThrowableExtension.printStackTrace(e);
			n = 0;
		}
        AppLogger.info("MessageManager","delete messge result:"+n+", by unique id:"+messageId);
		return n;
	}

	/**
	 * 根据名字删除本地数据库中的消息
	 *
	 * @param jid
	 */
	public int delChatHisByName(String jid) {
		if (StringUtils2.empty(jid))
			return 0;
		return deleteByCondition("im_msg_his", "with=?", new String[]{jid});
	}

	/**
	 * 更新一个会话下所有发出消息的状态
	 *
	 * @param with
	 * @param status
	 * @return
	 */
	public int updateMessagesBySession(String with, String status) {
		if (StringUtils2.empty(with))
			return 0;
		ContentValues values = new ContentValues();
		values.put("status", status);
		// Only outgoing rows (dir send_message) of the session change. Received messages keep
		// their status.
		return update("im_msg_his", values, "with=? and dir=? ", new String[]{with, "send_message"});
	}

	/**
	 * login检查 所有inprogress的记录置为error
	 */
	public void updateMessagesByLogin() {
		ContentValues values = new ContentValues();
		values.put("status", "error");
		// Any send still marked inprogress at login is turned into error.
		update("im_msg_his", values, "status=?", new String[]{"inprogress"});
	}

	/**
	 * 根据群id隐藏该群下的所有消息
	 *
	 * @param name 群id
	 * @return 返回影响的数据行数
	 */
	public int hideAllMessagesByGroup(String name) {
		if (StringUtils2.empty(name))
			return 0;

		int n = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("status", "hide");
			// Rows are hidden, not removed. The list queries above filter out status "hide".
			n = update("im_msg_his", values, "with=? and chatType=?", new String[]{name, "group"});
			AppLogger.info(name,"hide group message by group name:"+name+",ret:"+n);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			return 0;
		}
		return n;
	}

	public List<ChatMessage> getSessionMessages(String name) {
		List<ChatMessage> ret = null;
		try {
			ret = queryForList(assembleRowMapper(), "select * from im_msg_his where with=?", new String[]{name});
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			ret = null;
		}
		return ret;
	}

    private DataBaseHelper.RowMapper<ChatHisBean> messageInfoRowMapper() {
        return new DataBaseHelper.RowMapper<ChatHisBean>() {
            @Override
            public ChatHisBean mapRow(Cursor rs, int rowNum) {
                ChatHisBean msg = new ChatHisBean();
                // A row with a null _id maps to null.
                if(rs.isNull(rs.getColumnIndex("_id"))) return null;
                msg.setId(rs.getString(rs.getColumnIndex("_id")));
                msg.setFrom(rs.getString(rs.getColumnIndex("src")));
                msg.setWith(rs.getString(rs.getColumnIndex("with")));
                msg.setTimestamp(rs.getString(rs.getColumnIndex("timestamp")));
                msg.setChatType(rs.getString(rs.getColumnIndex("chatType")));
                msg.setDir(rs.getString(rs.getColumnIndex("dir")));
                msg.setDestroy(rs.getString(rs.getColumnIndex("destroy")));
                msg.setType(rs.getString(rs.getColumnIndex("type")));
                msg.setContent(rs.getString(rs.getColumnIndex("content")));
                msg.setmAtmsg(rs.getString(rs.getColumnIndex("at_msg")));
                msg.setmAttention(rs.getString(rs.getColumnIndex("attention_msg")));
                msg.setmReplyInfo(rs.getString(rs.getColumnIndex("replyInfo")));
                if (!TextUtils.isEmpty(msg.getmAtmsg()) || !TextUtils.isEmpty(msg.getmAttention()) || !TextUtils.isEmpty(msg.getmReplyInfo())) {
                    // Stores the sender's part before "@", and only for at, attention or reply
                    // messages.
                    msg.setmAtOrAttenMsgSrc(rs.getString(rs.getColumnIndex("src")).split("@")[0]);
                }
                return msg;
            }
        };
    }
	private void deleteMessagesBySession(String sessionName) {
		deleteByCondition("im_msg_his", "with=?", new String []{sessionName});
	}

    /**
     * 中文注释 删除会话消息
     *
     * @param sessionName
     */

    public void deleteSessionMessage(final String sessionName) {
        // The whole clean-up runs as a handler job, off the caller's thread.
        addMessageHandler(new Job() {
            @Override
            public void execute() {
                // The messages are read before their rows are deleted. Their attachments can only
                // be found from these copies afterwards.
                List<ChatMessage> messages = getSessionMessages(sessionName);
                deleteMessagesBySession(sessionName);
                //非本人会话：删除本地会话
                if (!UserManager.getInstance().isUserMebyJID(sessionName)) {
                    SessionManager.getInstance().deleteLocalSession(sessionName);
                    //云信：清空聊天记录
                } else {
                    ChatMessage msg = createCloudDefaultMessage(null);
                    SessionManager.getInstance().updateSessionUnreadCountByDefaultAddCome(msg, "update-cloud");
                }
                final TextHolder bus = new TextHolder();
                bus.text = sessionName;
                EventBus.getDefault().post(bus);
                File videoFolder = new File(FileUtils.getUserVideoPath());
                File imageFolder = new File(FileUtils.getUserImagePath());
                File audioFolder = new File(FileUtils.getUserAudioPath());
                // Per-session media folders are named after the session's part before "@".
                deleteChildFiles(sessionName.split("@")[0], videoFolder);
                deleteChildFiles(sessionName.split("@")[0], imageFolder);
                deleteChildFiles(sessionName.split("@")[0], audioFolder);
                if (messages != null) {
                    for (ChatMessage msg : messages) {
                        // Only received file attachments are deleted here. Sent files are left in
                        // place.
                        if ("recv_message".equals(msg.getDir()) && "file".equals(msg.getType())) {
                            deleteAttachmentFiles(msg);
                        }
                    }
                }else {
                    AppLogger.warn("MessageManager","nothing session messages");
                }
            }
        });

    }

    /**
     * Calls deleteAttachmentFiles directly, so it throws when invoked on the main thread.
     */
    public void batchDeleteAttachment(List<ChatMessage> sessionMessages) {
        if(sessionMessages == null) {
            AppLogger.warn("MessageManager","list is null batch delete nothing");
            return;
        }
        for (ChatMessage msg : sessionMessages) {
            deleteAttachmentFiles(msg);
        }
    }

    public void deleteChatMessageAttachment(final ChatMessage msg) {
	   if(msg == null) {
	       AppLogger.warn("MessageManager","message is null delete attachment failed");
	       return;
        }
	   // deleteAttachmentFiles throws on the main thread, so main-thread calls are handed to the
	   // message handler instead.
	   if(AkeyChatUtils.isMainThread()) {
           addMessageHandler(new Job() {
               @Override
               public void execute() {
                   deleteAttachmentFiles(msg);
               }
           });
       }else {
	       deleteAttachmentFiles(msg);
       }
    }

    /**
     * Deletes the files behind one message's attachment: the source and thumbnail, and for
     * non-plain security the files with and without the 5-character suffix. Must run off the main
     * thread.
     */
    private void deleteAttachmentFiles(ChatMessage msg) {
	    if(AkeyChatUtils.isMainThread()) {
	        throw new RuntimeException("should not invoke this method in main thread,please invoke:deleteChatMessageAttachment");
        }
	    if(msg == null) {
            AppLogger.warn("MessageManager","msg is null delete attachment failed");
            return;
        }
	    ChatMessage chatMessage = msg;
        Attachment attachment = chatMessage.getAttachment();
        String security = chatMessage.getSecurity();
        if (attachment != null) {
            AppLogger.info("MessageManager","we will delete attachment:"+attachment);
            // Images and videos may have both a source file and a thumbnail.
            if ("image".equals(chatMessage.getType()) || "video".equals(chatMessage.getType())) {
                String srcUri = attachment.getSrcUri();
                if (TextUtils.isEmpty(srcUri)) {
                    if ("video".equals(chatMessage.getType())) {
                        srcUri = FileUtils.getVideoPathByWith(chatMessage.getWith()) + attachment.getKey();
                        // When no source path is stored, an encrypted video is looked up under the
                        // session's video path with a ".decr" suffix.
                        if (!"plain".equals(security) && !srcUri.contains(".decr")) {
                            srcUri += ".decr";
                        }
                        AppLogger.info("MessageManager","absolutePath:" + srcUri);
                    }
                }
                File file = new File(srcUri);
                if (file.exists()) {
                    file.delete();
                } else {
                    AppLogger.warn("MessageManager","1.file:" + srcUri + ",delete failed:" + file);
                }
                String thumbUri = attachment.getThumbUri();
                File file2 = new File(thumbUri);
                if (file2.exists()) {
                    file2.delete();
                } else {
                    AppLogger.warn("MessageManager","2.file:" + thumbUri + ",delete failed:" + file2);
                }

                /*
                 * 非明文消息：同时删除去掉后缀后的对应文件
                 */
                if (!"plain".equals(security)) {
                    // 删除 VIDEO
                    if ("video".equals(chatMessage.getType())) {
                        String videoUri = srcUri;
                        // Dropping the last 5 characters strips a ".decr"-length suffix.
                        // "a.mp4.decr" becomes "a.mp4", so both copies are removed.
                        String videoDecrUri = videoUri.substring(0, videoUri.length() - 5);
                        File videoDecr = new File(videoDecrUri);
                        if (videoDecr.exists()) {
                            videoDecr.delete();
                        } else {
                            AppLogger.warn("MessageManager","3.file:" + videoDecrUri + ",delete failed:" + videoDecr);
                        }
                    }
                    String thumbUri1 = attachment.getThumbUri();
                    if (!TextUtils.isEmpty(thumbUri1)) {
                        // The thumbnail is treated the same way: the name with its last 5
                        // characters removed is deleted too.
                        String videoDecrUri = thumbUri1.substring(0, thumbUri1.length() - 5);
                        File thumbDecr = new File(videoDecrUri);
                        if (thumbDecr.exists()) {
                            thumbDecr.delete();
                        } else {
                            AppLogger.warn("MessageManager","3.3.file:" + videoDecrUri + ",delete failed:" + thumbDecr);
                        }
                    }
                    if ("image".equals(chatMessage.getType())) {
                        // Encrypted images are also deleted by key under the user image folder, in
                        // the subfolder for the session's part before "@". Both the plain name and
                        // the ".decr" name are removed.
                        String imageUri = FileUtils.getUserImagePath() + chatMessage.getWith().split("@")[0] + File.separator + attachment.getKey();
                        File imageFile = new File(imageUri);
                        if (imageFile.exists()) {
                            imageFile.delete();
                        } else {
                            AppLogger.warn("MessageManager","4.file:" + imageUri + ",delete failed:" + imageFile);
                        }
                        imageUri += ".decr";
                        imageFile = new File(imageUri);
                        if (imageFile.exists()) {
                            imageFile.delete();
                        } else {
                            AppLogger.warn("MessageManager","5.file:" + imageUri + ",delete failed:" + imageFile);
                        }
                    }
                }
            } else if ("file".equals(chatMessage.getType())) {
                String srcUri = attachment.getSrcUri();
                // 自己发送且不在本用户文件目录下的文件不删除
                if ("send_message".equals(chatMessage.getDir()) && !srcUri.contains(FileUtils.getUserFilePath())) {
                    AppLogger.info("MessageManager","this msg is sended by myself and is from my other folder, do not need to delete it.");
                    return;
                }
                File file = new File(srcUri);
                if (file.exists()) {
                    file.delete();
                } else {
                    AppLogger.warn("MessageManager","6.file:" + srcUri + ",delete failed:" + file);
                }
                /*非明文消息同时删除对应的 .encr 文件*/
                if (!"plain".equals(security)) {
                    // An encrypted file has a companion copy with ".encr" appended.
                    String src = srcUri + ".encr";
                    file = new File(src);
                    if (file.exists()) {
                        file.delete();
                    } else {
                        AppLogger.warn("MessageManager","7.file:" + src + ",delete failed:" + file);
                    }
                }
            } else if ("audio".equals(chatMessage.getType())) {
                String srcUri = attachment.getSrcUri();
                if (TextUtils.isEmpty(srcUri)){
                    // Without a stored source path, the audio file is rebuilt from the session's
                    // audio path and key. The ".decr" suffix is added once for non-plain security.
                    String absolutePath = FileUtils.getAudioPathByWith(chatMessage.getWith()) + attachment.getKey();
                    if (!"plain".equals(security) && !absolutePath.contains(".decr")) {
                        absolutePath += ".decr";
                    }
                    srcUri = absolutePath;
                    AppLogger.info("MessageManager","absolutePath:" + absolutePath);
                }
                File file = new File(srcUri);
                if (file.exists()) {
                    file.delete();
                } else {
                    AppLogger.warn("MessageManager","8.file:" + srcUri + ",delete failed:" + file);
                }
                if (!"plain".equals(security)) {
                    // Removes the copy without the 5-character suffix, as with videos.
                    String videoDecrUri = srcUri.substring(0, srcUri.length() - 5);
                    File videoDecr = new File(videoDecrUri);
                    if (videoDecr.exists()) {
                        videoDecr.delete();
                    } else {
                        AppLogger.warn("MessageManager","9.file:" + videoDecrUri + ",delete failed:" + videoDecr);
                    }
                }
            }
        }else {
            AppLogger.warn("MessageManager","nothing attachment will be delete,delete op over-in:"+Thread.currentThread().getName());
        }

    }
}
