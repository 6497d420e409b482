package app.im.sdk.manager;

import ak.event.ChatMessageFlags;
import ak.event.TextPayload;
import ak.network.AppInfoApi;
import ak.network.ContentParseApi;
import ak.database.DataBaseHelper;
import ak.rx.SafeObserver;
import ak.handler.Job;
import ak.handler.MessageReliabilityWorker;
import ak.handler.ReOperationWorker;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.HttpsUtils;
import app.chat.utils.StringUtils2;
import app.im.module.Attachment;
import app.im.module.AudioMessage;
import app.im.module.CardMessage;
import app.im.module.ChatCustomMessage;
import app.im.module.ChatHisBean;
import app.im.module.ChatMessage;
import app.im.module.Directory;
import app.im.module.FileMessage;
import app.im.module.FileMessage2;
import app.im.module.ImageMessage;
import app.im.module.MessageBase;
import app.im.module.MessageEnvelope;
import app.im.module.PureLinkInfo;
import app.im.module.ServerConfig;
import app.im.module.ThirdAppInfo;
import app.im.ui.view.AKLinkTextView;

import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

// This file holds one part of the MessageManager class. It covers broadcast and preload
// message handling, classify items, article parsing, third-app info and the small caches.
// Members used here but declared in other parts:
//   private MessageManager()
//   public static MessageManager getInstance()
//   public ChatMessage getOneMessageByUniqueId(String uniqueId)
//   private DataBaseHelper getDbHelper()
//   public <T> List<T> queryForList(DataBaseHelper.RowMapper<T> mapper, String sql, String[] args)
//   public <T> HashMap<String, T> queryForHashMap(DataBaseHelper.RowMapper<T> mapper, String sql, String[] args, String keyColumn)
//   public int deleteByCondition(String table, String whereClause, String[] args)
//   public static List<ChatMessage> pullSingleChatMessage(String sessionId, long seqNo, long limit, String chatKind)
//   public static List<ChatMessage> pullGroupChatMessage(String sessionId, long seqNo, long limit)
public class MessageManager {

	private static final String TAG = "MessageManager";
	
	private static MessageReliabilityWorker reliabilityManager;
	
	private static ReOperationWorker sendWorker;
	
	private static ReOperationWorker cacheHelper;

	private static LongSparseArray<JSONArray> attachPathCache;
	
	private static volatile Map<String,ChatMessage>  messageCache;
	
	private static Map<String, String> collectMsgs;

	private List<ChatMessage> messageList;

	private DataBaseHelper database = null;

	private static class InstanceHolder {
		static MessageManager instance = new MessageManager();
	}

	/**
	 * Column indexes are looked up once, on the first cursor, and then reused. Every cursor passed
	 * here must have the same column layout as the broadcast_msg table.
	 */
	private MessageBase assembleMessage(Cursor cursor) {
		if (cursor == null) {
			ThrowableExtension.printStackTrace(new Exception("cursor is null assemble chat-msg failed"));
			return null;
		}
		if(!CapabilityFlags.initialized){
			CapabilityFlags.init2((short) cursor.getColumnIndex("_id"), (short) cursor.getColumnIndex("msg_content_type"),
					(short) cursor.getColumnIndex("timestamp"), (short) cursor.getColumnIndex("destroy"),
					(short) cursor.getColumnIndex("broadcast_attach"), (short) cursor.getColumnIndex("targets"));
		}
		long _id = cursor.getLong(CapabilityFlags._idIndex);
		String msgType = cursor.getString(CapabilityFlags.contentTypeIndex);
		long timestamp = cursor.getLong(CapabilityFlags.timestampIndex);
		String destroy = cursor.getString(CapabilityFlags.destroyIndex);
		String attr = cursor.getString(CapabilityFlags.attrIndex);
		String targets = cursor.getString(CapabilityFlags.targetsIndex);
		MessageBase message = null;
		// Only the text, image, video, audio, file and card content types map to a message class.
		if ("text".equals(msgType)) {
			message = new ChatCustomMessage(msgType, timestamp,destroy,attr,targets);
		} else if ("image".equals(msgType)) {
			message = new ImageMessage(msgType, timestamp,destroy,attr,targets);
		} else if ("video".equals(msgType)) {
			message = new FileMessage(msgType, timestamp,destroy,attr,targets);
		} else if ("audio".equals(msgType)) {
			message = new AudioMessage(msgType,timestamp,destroy,attr,targets);
		} else if ("file".equals(msgType)) {
			message = new FileMessage2(msgType,timestamp,destroy,attr,targets);
		}else if("card".equals(msgType)){
			message = new CardMessage(msgType,timestamp,destroy,attr,targets);
		}
		message.setId(_id);
		return message;
	}

	/**
	 * Returns null when the query throws. Otherwise it returns every row of broadcast_msg with no
	 * ordering clause.
	 */
	public List<MessageBase> getBroadcastMessageList() {
		List<MessageBase> messages = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT * FROM ")
				.append("broadcast_msg");
			long start = System.currentTimeMillis();
			messages = queryForList(new DataBaseHelper.RowMapper<MessageBase>() {

				@Override
				public MessageBase mapRow(Cursor cursor, int index) {
					return assembleMessage(cursor);
				}
				
			}, sql.toString(), null);
			long end =  System.currentTimeMillis();
			if(messages!=null){
				AppLogger.w(TAG, "query broadcast time diff:"+(end-start)+",count:"+messages.size());
			}
		} catch (Exception e) {
			AppLogger.e(TAG,"query message list excp");
			ThrowableExtension.printStackTrace(e);
		}
		return messages;
	}

	
	public Observable<List<MessageBase>> getBroadcastMessageListWithRx() {
		return Observable.create(new ObservableOnSubscribe<List<MessageBase>>(){
			@Override
			public void subscribe(ObservableEmitter<List<MessageBase>> emitter) throws Exception {
				List<MessageBase>  messages = getBroadcastMessageList();
				emitter.onNext(messages);
				emitter.onComplete();
			}
			
		});
	}
	
	
	/**
	 * Returns the shared queue itself, not a copy; it stays null until preloadMessage has run
	 * once.
	 */
	public static PriorityBlockingQueue<PriorityTask> getPreloadQueue() {
		return pendingQueue;
	}
	
	/** 通过会话id判断是否预加载中. */
	public static boolean isPreloadSessionMessage(String sessionId) {
		if (pendingQueue == null) {
			AppLogger.w(TAG, "preload queue is empty");
			return false;
		}
		Iterator<PriorityTask> iterator = pendingQueue.iterator();
		while (iterator.hasNext()) {
			PriorityTask item = iterator.next();
			if(item.sessionInfo.getSessionId().equals(sessionId)){
				return PriorityTask.stateFetching.equals(item.sessionId);
			}
		}
		return false;
	}

	/** 删除预加载任务. */
	public static boolean removePreloadTask(String targetSession) {
		if (pendingQueue == null) {
			AppLogger.w(TAG, "preload queue is empty");
			return false;
		}
		if (TextUtils.isEmpty(targetSession)) {
			AppLogger.w(TAG, "session id is empty,so do not cancel preload task");
			return false;
		}
		Iterator<PriorityTask> iterator = pendingQueue.iterator();
		while (iterator.hasNext()) {
			PriorityTask item = iterator.next();
			if(item.sessionInfo.getSessionId().equals(targetSession)){
				if (!PriorityTask.stateFetching.equals(item.sessionId)) {
					AppLogger.i(TAG, "not fetching session message so we cancel this task:"+targetSession);
					return pendingQueue.remove(item);
				}
			}
		}
		AppLogger.w(TAG, "can not find target task:"+targetSession);
		return false;
	}

	private static PriorityBlockingQueue<PriorityTask> pendingQueue;
	
	private static Disposable disposable;
	
	/** 对比本地seq-no,预获取下级点击需要展示的最新的消息. */
	public static void preloadMessage(final Akeychat.ChangedMessageSyncResponse response) {
		if (response == null) {
			AppLogger.w("MessageManager", "sync response is null");
			return;
		}
		final List<Akeychat.ChatSessionInfo> sessionInfos = new ArrayList<>();
		List<Akeychat.ChatSessionInfo> addedSessionListList = response.getAddedSessionListList();
		List<Akeychat.ChatSessionInfo> updatedSessionListList = response.getUpdatedSessionListList();
		if(addedSessionListList != null ){
			sessionInfos.addAll(addedSessionListList);
		}
		if(updatedSessionListList != null ){
			sessionInfos.addAll(updatedSessionListList);
		}
		int msgCount = sessionInfos.size();
		if(msgCount == 0){
			AppLogger.w(TAG, "empty sync result do not preload session message");
			return;
		}
		// A newer sync response cancels the run started by an earlier one, so only the latest
		// session list drives the preload.
		if (disposable != null && !disposable.isDisposed()) {
			disposable.dispose();
		}
		// Observable.timer runs its callback on the computation scheduler by default, so the
		// database reads and pulls below stay off the caller's thread.
		disposable = Observable.timer(0, TimeUnit.MILLISECONDS)
				.subscribe(new Consumer<Long>() {
					       @Override
					       public void accept(Long value) {
							AppLogger.i(TAG, "preload task run in thread:"+Thread.currentThread().getName());
							Iterator iterator = sessionInfos.iterator();
							List<ChatMessage> query = null;
							// Maps each "with" to its highest seq_no among rows whose status is
							// not "hide". The bean's msgTime holds that seq_no, not a time.
							HashMap<String, ChatHisBean> msgHisBeanHashMap = MessageManager.getInstance().queryForHashMap(new DataBaseHelper.RowMapper<ChatHisBean>() {
								@Override
								public ChatHisBean mapRow(Cursor cursor, int index) {
									ChatHisBean bean = new ChatHisBean();
									bean.setWith(cursor.getString(cursor.getColumnIndex("with")));
									bean.msgTime = cursor.getLong(cursor.getColumnIndex("seq_no"));
									return bean;
									}}, "SELECT MAX(seq_no) AS seq_no,with FROM im_msg_his WHERE  status<>\"hide\" GROUP BY WITH ORDER BY seq_no DESC", null, "with");
							if(msgHisBeanHashMap != null){
								Iterator itr = msgHisBeanHashMap.keySet().iterator();
								while (itr.hasNext()) {
									ChatHisBean bean = msgHisBeanHashMap.get(itr.next());
									AppLogger.i(TAG, "chat his bean,b-with:"+bean.getWith()+",b-seqno:"+bean.msgTime);
								}
							}
							else{
								AppLogger.w(TAG, "get empty database list");
							}
							ArrayList<PriorityTask> morger = new ArrayList<>();
							ArrayList<PriorityTask> nmorger = new ArrayList<>();
							ChatHisBean dbSeqNo = null;
							while (iterator.hasNext()) {
								dbSeqNo = null;
								Akeychat.ChatSessionInfo item = (Akeychat.ChatSessionInfo) iterator.next();
								long lastMessageSeqNo = item.getLastMessageSeqNo();
								String peername = item.getPeername();
								String groupNameBySimpleName = StringUtils2.getGroupNameBySimpleName(peername);
								// The server peername is turned into the same form as the local
								// "with" key before the lookup. A session already stored up to the
								// server's last seq_no needs no preload.
								if(msgHisBeanHashMap != null && msgHisBeanHashMap.containsKey(groupNameBySimpleName)){
									dbSeqNo = msgHisBeanHashMap.get(groupNameBySimpleName);
									if(dbSeqNo.msgTime >= item.getLastMessageSeqNo()){
										continue;
									}
								}
								PriorityTask task = new PriorityTask();
								// The sessionId field of a task holds one of the state strings,
								// not a session id.
								task.sessionId = PriorityTask.statePrepared;
								// lastFetchTime stays 0 when the session has no local history; the
								// pull step below uses that to choose its direction.
								if(dbSeqNo != null){
									task.lastFetchTime = dbSeqNo.msgTime;
								}
								task.sessionInfo = item;
								// pageIndex holds the unread count and decides which of the two
								// lists the task joins.
								task.pageIndex = item.getUnReadCount();
								if(task.pageIndex > 0){
									morger.add(task);
								}
								else{
									nmorger.add(task);
								}
								AppLogger.i(TAG, "synced session info ,last-seq-no:"+lastMessageSeqNo+",peername:"+peername);
							}
							if(MessageManager.pendingQueue == null){
								// The capacity gets +1 because PriorityBlockingQueue rejects an
								// initial capacity below 1, which would happen when both lists are
								// empty. The comparator sorts by retryCount in descending order,
								// so the largest value is polled first.
								MessageManager.pendingQueue = new PriorityBlockingQueue<PriorityTask>(morger.size() + nmorger.size() + 1, new Comparator<PriorityTask>() {  
								    @Override  
								    public int compare(PriorityTask lhs, PriorityTask rhs) {
								    	return -(lhs.retryCount - rhs.retryCount);  
								    }  
								});  
							}
							else{
								// Tasks left over from an earlier run are dropped.
								MessageManager.pendingQueue.clear();
							}
							// Unread tasks take priorities first, so they get higher values than
							// every read task. Example: with the counter at 100, two unread and
							// one read session get 100, 99 and 98. The counter is static and keeps
							// falling across calls, so only the relative order counts.
							if(morger.size() > 0){
								for (PriorityTask item : morger) {
									item.retryCount = PriorityTask.getCurrentPriority();
									PriorityTask.reducePriority();
									MessageManager.pendingQueue.put(item);
								}
							}
							else{
								AppLogger.w(TAG, "there is nothing unread session");
							}
							if(nmorger.size() > 0){
								for (PriorityTask item : nmorger) {
									item.retryCount = PriorityTask.getCurrentPriority();
									PriorityTask.reducePriority();
									MessageManager.pendingQueue.put(item);
								}
							}
							else{
								AppLogger.w(TAG, "there is nothing all read session");
							}
							// Tasks are polled one at a time on this same thread, so they are
							// handled strictly in priority order.
							do {
								PriorityTask pb = MessageManager.pendingQueue.poll();
								if (pb == null) {
									AppLogger.w(TAG, "p b is null");
									break;
								}
								Akeychat.ChatSessionInfo item = pb.sessionInfo;
								// A task is already out of the queue when it is marked fetching,
								// so the queue-scanning methods above only see prepared tasks.
								pb.sessionId = PriorityTask.stateFetching;
								Akeychat.ChatType type = item.getType();
								// With no local history, a negative limit is passed from the
								// server's last seq_no. Otherwise a positive limit of 13 is used,
								// starting one past the newest locally stored seq_no.
								if (pb.lastFetchTime <= 0) {
									if(type == Akeychat.ChatType.GroupChat){
										query = pullGroupChatMessage(item.getSessionId(), item.getLastMessageSeqNo(), -13);
									}
									else if(type == Akeychat.ChatType.SingleChat){
										AppLogger.i(TAG, "single chat:"+item.toString());
										query = pullSingleChatMessage(item.getSessionId(), item.getLastMessageSeqNo(), -13,"single");
									}
									else if(type == Akeychat.ChatType.ChannelChat){
										query = pullSingleChatMessage(item.getSessionId(), item.getLastMessageSeqNo(), -13,"channel");
									}
									else if(type == Akeychat.ChatType.BotChat){
										query = pullSingleChatMessage(item.getSessionId(), item.getLastMessageSeqNo(), -13, "bot");
									}
									else{
										AppLogger.w(TAG, "other unknow chat type ignore:"+item.toString());
									}
								} 
								else {
									if(type == Akeychat.ChatType.GroupChat){
										query = pullGroupChatMessage(item.getSessionId(), pb.lastFetchTime + 1,  13);
									}
									else if(type == Akeychat.ChatType.SingleChat){
										query = pullSingleChatMessage(item.getSessionId(), pb.lastFetchTime + 1, 13, "single");
									}
									else if(type == Akeychat.ChatType.ChannelChat){
										query = pullSingleChatMessage(item.getSessionId(), pb.lastFetchTime + 1, 13, "channel");
									}
									else if(type == Akeychat.ChatType.BotChat){
										query = pullSingleChatMessage(item.getSessionId(), pb.lastFetchTime + 1, 13, "bot");
									}
									else{
										AppLogger.w(TAG, "other unknow chat type ignore:"+item.toString());
									}
								}
								pb.sessionId = PriorityTask.stateFinished;
								// A refresh event is posted only when the pull returned messages.
								if(query != null && query.size() >0){
									AppLogger.i("MessageManager", "we preload session message count:"+query.size());
									TextPayload payload = new TextPayload(item.getSessionId());
									EventBusUtils.sendEvent(payload);
								}
								else{
									AppLogger.w("MessageManager", "fetched nothing message do not send event:"+item.getSessionId());
								}
								AppLogger.i(TAG, "load session message complete,state:"+pb.sessionId+",priority:"+pb.retryCount+",unread:"+pb.pageIndex + ",un do size:"+MessageManager.pendingQueue.size());
							} while (!MessageManager.pendingQueue.isEmpty());
							AppLogger.i(TAG, "preload task is finished");
					}}, new Consumer<Throwable>() {
						@Override
						public void accept(Throwable t){
							AppLogger.w("MessageManager", "preload session message encounter exception");
							if(t != null){
								ThrowableExtension.printStackTrace(t);
							}
						}
					});
	}
	
	public static class PriorityTask {

		public static String statePrepared = "prepared";
		public static String stateFetching = "fetching";
		public static String stateFinished = "finished";
		
		private static int DEFAULT_PRIORITY = 100;
		
		private static volatile int currentPriority = DEFAULT_PRIORITY;
		
		public String sessionId;
		
		public static synchronized void reducePriority(){
			currentPriority --;
		}
		
		public static synchronized int getCurrentPriority(){
			return currentPriority;
		}

		public int retryCount;// 数字大的先处理,排出来就是
		
		public long lastFetchTime = 0;
		
		public int pageIndex;

		public Akeychat.ChatSessionInfo sessionInfo;
		
	}
	
	private HashMap<Long, Directory> classifyItemMap;
	
	public HashMap<Long, Directory> getClassifyItems() {
		if(classifyItemMap == null){
			classifyItemMap = new HashMap<Long, Directory>();
		}
		return classifyItemMap;
	}

	public void clearClassifyItems() {
		if(classifyItemMap != null){
			classifyItemMap.clear();
		}
	}
	
	/**
	 * Returns a new list each time, so changing it leaves the map alone. Its order is whatever the
	 * HashMap yields.
	 */
	public ArrayList<Directory> getClassifyItemList() {
		HashMap<Long, Directory> items = getClassifyItems();
		ArrayList<Directory> directories = new ArrayList<Directory>(items.values());
		return directories;
	}
	
	public Directory getClassifyItem(long key) {
		return getClassifyItems().get(key);
	}
	
	public void addOneClassifyItem(Directory item){
		// An item with an existing directory id replaces the old entry.
		getClassifyItems().put(item.getDirectoryId(), item);
	}
	
	public void removeOneClassifyItem(long directoryId){
		if(classifyItemMap == null) return ;
		classifyItemMap.remove(directoryId);
	}
	
	private HashMap<String, List<String>> articleUrlMap;
	
	public  HashMap<String, List<String>> getArticles() {
		if(articleUrlMap == null){
			articleUrlMap = new HashMap<String, List<String>>();
		}
		return articleUrlMap;
	}

	private HashMap<String, PureLinkInfo> articleParseResults;
	/** 解析文章 */
	public void parseArticleMsg(final ChatMessage message) {
		final String url = message.getContent();
		if(AKLinkTextView.isFileLink(url)){
			AppLogger.w(TAG, "is file do not parse it");
			return;
		}
		Observable<ChatMessage> chatMessageProcess = getArticleParseProcess(message, url);
		// Null means an earlier parse of this url failed, so no request is made.
		if (chatMessageProcess == null) {
			return ;
		}
		chatMessageProcess.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new SafeObserver<ChatMessage>() {
						
						@Override
						public void onNext(ChatMessage t){
							if (t == null) {
								AppLogger.w(TAG, "do not need refresh msg");
								return;
							}
							ChatMessageFlags payload = new ChatMessageFlags(t, false, false);
							EventBusUtils.sendEvent(payload);
							return ;
					}});
	}
	
	/**
	 * The message is filed under its url before any parse, so several messages with the same link
	 * can share one result. Results are cached per url, and a cached result with a non-zero
	 * returnCode makes this method return null.
	 */
	public Observable<ChatMessage> getArticleParseProcess(final ChatMessage message,final String url) {
		final String uniqueId = message.getUniqueId();
		HashMap<String,List<String>> articles = getArticles();
		if (articles.get(url) == null) {
			List<String> list = new ArrayList<>();
			list.add(uniqueId);
			articles.put(url, list);
		} else {
			articles.get(url).add(uniqueId);
		}
		if (articleParseResults == null) {
			articleParseResults = new HashMap<>();
		}
		PureLinkInfo pureLinkInfo = articleParseResults.get(url);
		Observable<PureLinkInfo> checkParseUrl;
		if (pureLinkInfo != null) {
			if (pureLinkInfo.returnCode != 0) {
				AppLogger.w(TAG, "return code is not 0:" +pureLinkInfo);
				return null;
			}
			AppLogger.w(TAG, "do not parse this url again:"+url);
			checkParseUrl = Observable.create(new ObservableOnSubscribe<PureLinkInfo>() {
				
				@Override
				public void subscribe(ObservableEmitter<PureLinkInfo> arg0) throws Exception{
					arg0.onNext(pureLinkInfo);
					arg0.onComplete();
			}});
		}
		else {
			ServerConfig server = AppConfigManager.getInstance().getServer();
			String appSrv = "https://"+server.getAppSrvHost() + ":"+server.getAppSrvPort()+"/";
			OkHttpClient client = HttpsUtils.getOkHttpClientBuilder(appSrv,AppConfigManager.getInstance().getAccessToken(),false).build();
			Retrofit retrofit = new Retrofit.Builder().baseUrl(appSrv).client(client)
					.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
					.addConverterFactory(retrofit2.a.a.a_2.create()).build();
			AppLogger.i(TAG,"check parse url invoke");
			checkParseUrl = retrofit.create(ContentParseApi.class).getParseResult(url);
		}
		return 
		checkParseUrl.map(new Function<PureLinkInfo,ChatMessage>(){
			@Override
			public ChatMessage apply(PureLinkInfo t){
				// Every result is cached, failed ones too, so later calls for this url skip the
				// network.
				articleParseResults.put(url, t);
				PureLinkInfo.ArticleInfo articleInfo = t.getArticleInfo();
				if (articleInfo == null) {
					return getOneMessageByUniqueId(uniqueId);
				}
			  AppLogger.w(TAG, articleInfo.toString());
			  // The message list is looked up by the content_url from the response.
			  List<String> list = articles.get(articleInfo.getContent_url());
			  // Iterates over a copy because entries are removed from the live list inside the
			  // loop.
			  List<String> temp = new ArrayList<>();
			  temp.addAll(list);
			  // Only the first message that does not already carry an article gets filled in,
			  // saved and returned. The others stay in the list for later calls.
			  for (String id : temp) {
					ChatMessage oneMessageByUniqueId = getOneMessageByUniqueId(id);
					Attachment attachment = oneMessageByUniqueId.getAttachment();
					if (attachment == null) {
						attachment = new Attachment();
						oneMessageByUniqueId.setAttachment(attachment);
					} else {
						if (ChatMessage.isArticle(attachment)) {
							continue;
						}
					}
					list.remove(id);
					attachment.setArticleTitle(articleInfo.getTitle());
					attachment.setArticleTitleImg(articleInfo.getTitle_img_url());
					attachment.setArticleDescription(articleInfo.getDescription());
					attachment.setArticleContentUrl(articleInfo.getContent_url());
					getInstance().updateIMMessage(oneMessageByUniqueId);
					return oneMessageByUniqueId;
			  }
			  return null;
		}});
	}
	
	
	private Map<String, String> collectMsgMap;
	/** 收藏消息 */
	public Map<String, String> getCollectMsg() {
		if(collectMsgMap == null){
			collectMsgMap = new HashMap<>();
		}
		return collectMsgMap;
	}
	
	/** 根据id删除通知. */
	public Observable<Integer> deleteBroadcastMessage(long id) {
		return Observable.create(new ObservableOnSubscribe<Integer>() {
			@Override
			public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
				// Emits the number of rows deleted, which is 0 when no row has this _id.
				int deleteByCondition = deleteByCondition("broadcast_msg", "_id=?",new String[]{""+id});
				emitter.onNext(deleteByCondition);
				emitter.onComplete();
			}
		});
	}
	
	/** 删除所有通知.　*/
	public Observable<Boolean> deleteAllBroadcastMessage() {
		return Observable.create(new ObservableOnSubscribe<Boolean>() {

			@Override
			public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
				// Deletes every row with a positive _id.
				getDbHelper().execSQL("DELETE FROM broadcast_msg WHERE _id> 0");
				emitter.onNext(true);
				emitter.onComplete();
			}
		});
	}

	/**
	 * Column indexes cached for assembleMessage. The -1 values stand until init2 runs, and init2
	 * expects exactly six indexes in the order listed.
	 */
	private static class CapabilityFlags{
		static boolean initialized ;
		static short _idIndex= -1;
		static short contentTypeIndex = -1;
		static short timestampIndex=-1;
		static short destroyIndex=-1;
		static short attrIndex = -1;
		static short targetsIndex = -1;
		static void init2(short... flags){
			_idIndex = flags[0];
			contentTypeIndex = flags[1];
			timestampIndex = flags[2];
			destroyIndex = flags[3];
			attrIndex = flags[4];
			targetsIndex = flags[5];
			initialized = true;
		}
	}
	
	/**
	 * When the worker is not set, the handler is dropped and only a warning is logged.
	 */
	public static void addHandlerIntoSender(Job handler){
		if(sendWorker==null){
			AppLogger.w(TAG, "xmpp-sender is null add h failed:"+handler);
			return ;
		}
		sendWorker.addHandler(handler);
	}
	
	/**
	 * When the worker is not set, the handler is dropped and only a warning is logged.
	 */
	public static void addHandlerIntoRecver(Job handler){
		if(cacheHelper == null){
			AppLogger.w(TAG, "xmpp-recver is null add h failed:"+handler);
			return ;
		}
		cacheHelper.addHandler(handler);
	}

	/**
	 * A null packet or a missing worker drops the packet and logs a warning.
	 */
	public static void addMessageReliability(MessageEnvelope packet){
		if(packet == null ||reliabilityManager == null){
			AppLogger.w(TAG, "mgr is null or rrm is null add  failed:"+packet);
			return ;
		}
		reliabilityManager.addMessage(packet);
	}
	
	private  ConcurrentHashMap<String, ThirdAppInfo> classifyCache;
	
	/**获取已经缓存的第三方应用信息. */
	public ThirdAppInfo getThirdAppInfo(String directoryId){
		if(TextUtils.isEmpty(directoryId) || classifyCache == null){
			return null;
		}
		return classifyCache.get(directoryId);
	}
	
	/**获取第三方应用信息.内存中有缓存则直接返回,否则同时读取本地缓存并通过网络获取.*/
	public Observable<ThirdAppInfo> queryThirdAppInfo(String classifyId){
		if(classifyCache == null ){
			classifyCache = new ConcurrentHashMap<>();
		}
		final ThirdAppInfo cacheUiData = classifyCache.get(classifyId);
		// On a memory hit, only the cached value is emitted, with no disk or network access.
		if(cacheUiData != null){
			return Observable.create(new ObservableOnSubscribe<ThirdAppInfo>(){
				@Override
				public void subscribe(ObservableEmitter<ThirdAppInfo> emitter) throws Exception {
					emitter.onNext(cacheUiData);
					emitter.onComplete();
				}});
		}
		else{
			// No scheduler is set on this source, so it runs on the subscribing thread. It emits
			// nothing when no stored data parses.
			Observable<ThirdAppInfo> diskQuery = Observable.create(new ObservableOnSubscribe<ThirdAppInfo>(){
				@Override
				public void subscribe(ObservableEmitter<ThirdAppInfo> emitter) throws Exception {
					ArrayList<String> strings = new ArrayList<>();
					strings.add(classifyId);
					ArrayList<String> simpleData = AppConfigManager.getInstance().getSimpleData(strings);
					ThirdAppInfo appInfo = null;
					if(simpleData != null){
						for (int i = 0; i < simpleData.size(); i++) {
							// strings holds only classifyId, so index i pairs each stored value
							// with its key.
							String key = strings.get(i);
							appInfo = ThirdAppInfo.parseData(simpleData.get(i));
							if(appInfo != null){
								classifyCache.put(key, appInfo);
							}
						}
						if(appInfo != null){
							emitter.onNext(appInfo);
						}	
					}
					emitter.onComplete();
				}});
			ServerConfig server = AppConfigManager.getInstance().getServer();
			StringBuilder appSrv = new StringBuilder();
			appSrv.append("https://");
			appSrv.append(server.getAppSrvHost())
			.append(":")
			.append(server.getAppSrvPort());
			OkHttpClient client = HttpsUtils.getOkHttpClientBuilder(appSrv.toString(),AppConfigManager.getInstance().getAccessToken(),false).build();
			Retrofit retrofit = new Retrofit.Builder().baseUrl(appSrv.toString()).client(client)
					.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
					.addConverterFactory(retrofit2.a.a.a_2.create()).build();
			Observable<ThirdAppInfo> remote = 
				retrofit.create(AppInfoApi.class).queryInfo(classifyId)
				.map(new Function<ThirdAppInfo,ThirdAppInfo>(){

					@Override
					public ThirdAppInfo apply(ThirdAppInfo t) {
						// A network result updates the memory cache and the stored simple data.
						classifyCache.put(classifyId, t);
						AppConfigManager.getInstance().updateSimpleData(classifyId,t.getJsonData());
						return t;
					}}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
			// mergeDelayError lets the disk value arrive even when the network call fails. On
			// success a subscriber can receive two values, stored first and then fetched, though
			// not in a fixed order.
			return Observable.mergeDelayError(diskQuery,remote);
		}
	}
	
	/** 是否是销毁消息. */
	public static boolean isInDestroy(String uuid) {
		// False until the first addInDestroy call creates the map.
		if (collectMsgs == null) {
			return false;
		}
		if (TextUtils.isEmpty(uuid)) {
			return false;
		}
		return collectMsgs.containsKey(uuid);
	}
	
	/** 标记消息后销毁中. */
	public static void addInDestroy(String uuid) {
		if (collectMsgs == null) {
			collectMsgs = new ConcurrentHashMap<>();
		}
		// The uuid serves as both key and value; adding it again has no further effect.
		collectMsgs.put(uuid, uuid);
	}

	/** 添加消息进入临时缓存中. */
	public static void addOneMsgIntoTmp(ChatMessage message) {
		if (message == null) {
			AppLogger.w(TAG, "message is null");
			return;
		}
		if (messageCache == null) {
			// Entries are keyed by uniqueId, so a later message with the same id replaces the
			// earlier one.
			messageCache = new HashMap<String, ChatMessage>();
		}
		messageCache.put(message.getUniqueId(), message);
		return;
	}
	
	public static ChatMessage getTmpMsg(String uniqueId){
		if(messageCache == null || uniqueId == null){
			return null;
		}
		return messageCache.get(uniqueId);
	}
}
