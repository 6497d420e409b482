/*
 * Keeps the client's copy of the membership license limits and prices, and counts the usage those
 * limits cap for non-VIP members. License data comes either from the simple_data table through
 * loadLocalLicense or from server protobuf messages through syncLicenseInfo and
 * handleChangedLicenseInfo. Both paths overwrite the shared licenseInfo object, and the server
 * paths write it back as JSON under the license_info key. The order, activation-code and
 * activation requests each send one IQ over the current XMPP connection and block for the matching
 * reply. The record methods dedupe events per key in in-memory maps, then raise a server-side
 * private property by one and mirror it locally only when the server answers "success".
 */
package app.im.sdk.manager;

import ak.database.DataBaseHelper;
import app.AppContext;
import app.R;
import app.im.module.User;
import app.chat.utils.AppLogger;
import app.smack.QueryActivationCodeIq;
import app.smack.ActivateUserIQ;
import app.smack.LicenseOrderIQ;
import app.smack.QueryOrderIQ;

import android.content.ContentValues;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;

public class VipModelManager {

	public static long MIN_VERSION_CODE = 2;
	public static long MAX_VERSION_CODE = 10;
	private static String TAG = "VipModelManager";
	/**
	 * Holds the single instance. getInstance sets it once through compareAndSet, so concurrent
	 * first calls all end up with the same object.
	 */
	private static AtomicReference<VipModelManager> INSTANCE=new AtomicReference<VipModelManager>();
	private DataBaseHelper dbHelper;
	/**
	 * Shared, mutable license state that stays null until it is loaded from the database or from a
	 * server message. The SIP and unstable overflow checks return false while it is null.
	 */
	private LicenseInfo licenseInfo;
	/**
	 * These four tables run in parallel, indexed by function number. initData reads entry i from
	 * each, so all four must keep the same length as functionNameIds, which is eight entries each
	 * now.
	 */
	private int[] functionImageIds = {R.drawable.vip_function_0,R.drawable.vip_function_1,R.drawable.vip_function_2,R.drawable.vip_function_3,
			R.drawable.vip_function_4, R.drawable.vip_function_5, R.drawable.vip_function_6, R.drawable.vip_function_7};
	private int[] functionNameIds = {R.string.function_name_0,R.string.function_name_1,R.string.function_name_2,R.string.function_name_3,
			R.string.function_name_4,R.string.function_name_5,R.string.function_name_6,R.string.function_name_7};
	/**
	 * Index i gives the comparison text shown for VIP members; functionOrdinaryDiffIds gives the
	 * text for ordinary members at the same index.
	 */
	private int[] functionVipDiffIds = {R.string.function_diff_0,R.string.function_diff_0,R.string.function_diff_0,R.string.function_diff_0,
			R.string.function_diff_0,R.string.function_diff_0,R.string.function_diff_2,R.string.function_diff_4};
	private int[] functionOrdinaryDiffIds = {R.string.function_diff_0,R.string.function_diff_1,R.string.function_diff_1,R.string.function_diff_1,
			R.string.function_diff_1,R.string.function_diff_1,R.string.function_diff_3,R.string.function_diff_5};
	private List<Functions> functionList;
	/**
	 * Keys already counted by recordUnstableTimes, so the same key adds to the count at most once
	 * per instance. The map is created lazily and kept only in memory.
	 */
	private ConcurrentHashMap<String,String> unstableRecords;
	/**
	 * Sessions armed by prepareForNoShotCount and waiting to be counted; recordNoShotCount removes
	 * each entry as it counts it.
	 */
	private ConcurrentHashMap<String,String> noShotRecords;
	/**
	 * Sessions already counted by recordRemoteDestroyCount, so repeats of the same session are
	 * ignored.
	 */
	private ConcurrentHashMap<String,String> remoteDestroyRecords;

	/**
	 * Lazy creation without locks: a thread that loses the compareAndSet race drops its own new
	 * object and loops to read the winner's instance. The constructor does nothing, so building a
	 * spare instance costs little.
	 */
	public static VipModelManager getInstance(){
		while (true) {
			VipModelManager vipModelManager = INSTANCE.get();
			if(vipModelManager!=null) return vipModelManager;
			if(INSTANCE.compareAndSet(null,new VipModelManager())) return INSTANCE.get();
			AppLogger.warn(TAG,"instance is null get it again");
		}
	}


	private VipModelManager(){
	}


	/**
	 * Plain holder for the license values. toJson and fromJson use the same eleven key names, and
	 * that JSON is the format stored in the simple_data row.
	 */
	public static class LicenseInfo{
		public long versionCode;
		public long oneYearVipPrice;
		public long oneYearVipCodePrice;
		public long maxCodeBuyCount;
		public long codeExpiredTime;
		public long normalMiYunCapacity;
		public long vipMiYunCapacity;
		public long maxNoShotCount;
		public long maxRemoteDestroyCount;
		public long maxUnstableSessionCount;
		public long maxSipCount;

		static String toJson(LicenseInfo licenseInfo){
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("versionCode",licenseInfo.versionCode);
			jsonObject.put("oneYearVipPrice",licenseInfo.oneYearVipPrice);
			jsonObject.put("oneYearVipCodePrice",licenseInfo.oneYearVipCodePrice);
			jsonObject.put("maxCodeBuyCount",licenseInfo.maxCodeBuyCount);
			jsonObject.put("codeExpiredTime",licenseInfo.codeExpiredTime);
			jsonObject.put("normalMiYunCapacity",licenseInfo.normalMiYunCapacity);
			jsonObject.put("vipMiYunCapacity",licenseInfo.vipMiYunCapacity);
			jsonObject.put("maxNoShotCount",licenseInfo.maxNoShotCount);
			jsonObject.put("maxRemoteDestroyCount",licenseInfo.maxRemoteDestroyCount);
			jsonObject.put("maxUnstableSessionCount",licenseInfo.maxUnstableSessionCount);
			jsonObject.put("maxSipCount",licenseInfo.maxSipCount);
			return jsonObject.toString();
		}

		/**
		 * Returns null for null input or when parsing fails. A key missing from the JSON yields a
		 * null Long, which fails on unboxing into the long locals. The catch therefore turns an
		 * incomplete record into null, because the object is only built after every read succeeds.
		 */
		static LicenseInfo fromJson(String jsonData){
			if(jsonData==null){
				AppLogger.warn(TAG,"illegal json data");
				return null;
			}
			try {
				JSONObject jsonObject = JSONObject.parseObject(jsonData);
				long versionCode = jsonObject.getLong("versionCode");
				long oneYearVipPrice = jsonObject.getLong("oneYearVipPrice");
				long oneYearVipCodePrice =jsonObject .getLong("oneYearVipCodePrice");
				long maxCodeBuyCount = jsonObject.getLong("maxCodeBuyCount");
				long codeExpiredTime = jsonObject.getLong("codeExpiredTime");
				long normalMiYunCapacity = jsonObject.getLong("normalMiYunCapacity");
				long vipMiYunCapacity = jsonObject.getLong("vipMiYunCapacity");
				long maxNoShotCount = jsonObject.getLong("maxNoShotCount");
				long maxRemoteDestroyCount = jsonObject.getLong("maxRemoteDestroyCount");
				long maxUnstableSessionCount = jsonObject.getLong("maxUnstableSessionCount");
				long maxSipCount = jsonObject.getLong("maxSipCount");
				LicenseInfo licenseInfo = new LicenseInfo();
				licenseInfo.versionCode = versionCode;
				licenseInfo.oneYearVipPrice = oneYearVipPrice;
				licenseInfo.oneYearVipCodePrice = oneYearVipCodePrice;
				licenseInfo.maxCodeBuyCount = maxCodeBuyCount;
				licenseInfo.codeExpiredTime = codeExpiredTime;
				licenseInfo.normalMiYunCapacity = normalMiYunCapacity;
				licenseInfo.vipMiYunCapacity = vipMiYunCapacity;
				licenseInfo.maxNoShotCount = maxNoShotCount;
				licenseInfo.maxRemoteDestroyCount = maxRemoteDestroyCount;
				licenseInfo.maxUnstableSessionCount = maxUnstableSessionCount;
				licenseInfo.maxSipCount = maxSipCount;
				return licenseInfo;
			}catch (Exception e){
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public String toString() {
			return "LicenseInfo{" +
					"versionCode=" + versionCode +
					", oneYearVipPrice=" + oneYearVipPrice +
					", oneYearVipCodePrice=" + oneYearVipCodePrice +
					", maxCodeBuyCount=" + maxCodeBuyCount +
					", codeExpiredTime=" + codeExpiredTime +
					", normalMiYunCapacity=" + normalMiYunCapacity +
					", vipMiYunCapacity=" + vipMiYunCapacity +
					", maxNoShotCount=" + maxNoShotCount +
					", maxRemoteDestroyCount=" + maxRemoteDestroyCount +
					", maxUnstableSessionCount=" + maxUnstableSessionCount +
					", maxSipCount=" + maxSipCount +
					'}';
		}
	}

	/**
	 * One row of the VIP feature comparison. initData fills it with resolved strings, while
	 * imageId stays a drawable resource id and id is the row's index in the tables.
	 */
	public static class Functions implements Serializable {
		int id;
		int imageId;
		String name;
		String vip;
		String ordinary;

		public int getId() {
			return id;
		}

		public int getImageid() {
			return imageId;
		}

		public String getName() {
			return name;
		}

		public String getVip() {
			return vip;
		}

		public String getOrdinary() {
			return ordinary;
		}
	}

	/**
	 * Builds the list once and returns the cached list afterwards; an empty cached list is
	 * rebuilt. Strings are resolved through AppContext at build time, so a list that is already
	 * built keeps the text it was made with.
	 */
	public List<Functions> initData() {
		if(functionList!=null&&functionList.size()!=0){
			return functionList;
		}else {
			functionList = new ArrayList<>();
			for (int i = 0; i < functionNameIds.length; i++) {
				Functions functions = new Functions();
				functions.id = i;
				functions.imageId = functionImageIds[i];
				functions.name = AppContext.get().getString(functionNameIds[i]);
				functions.vip = AppContext.get().getString(functionVipDiffIds[i]);
				functions.ordinary = AppContext.get().getString(functionOrdinaryDiffIds[i]);
				functionList.add(functions);
			}
			return functionList;
		}
	}

	/**
	 * Fetches the shared helper on first use and keeps it in the field for later calls.
	 */
	private DataBaseHelper getDbHelper(){
		if(null==dbHelper){
			AppLogger.warn(TAG,"dbhelper is null get again");
			dbHelper = DataBaseHelper.getDataBaseHelper();
		}
		return dbHelper;
	}

	/**
	 * Reads the JSON stored under license_info and loads it into licenseInfo. When licenseInfo
	 * already exists its fields are copied in place, so a caller still holding the object from
	 * getmLicenseInfo sees the new values. Returns 0 whether or not data was found, and a missing
	 * or unreadable record leaves licenseInfo unchanged.
	 */
	public  int loadLocalLicense(){
		// The row mapper reads the value column. A null cursor maps to null, which fromJson then
		// logs and rejects.
		String localData = getDbHelper().queryForObject((cursor, i) -> {
			if(cursor!=null){
				return cursor.getString(cursor.getColumnIndex("value"));
			}
			AppLogger.warn(TAG,"there is nothing local license");
			return null;
		},"SELECT * FROM simple_data WHERE key=?",new String[]{"license_info"});
		LicenseInfo licenseInfoTmp=LicenseInfo.fromJson(localData);
		if(licenseInfoTmp==null){
			AppLogger.warn(TAG,"there is nothing local license data");
			return  0;
		}
		if(licenseInfo==null) {
			licenseInfo = licenseInfoTmp;
		}else{
			licenseInfo.versionCode = licenseInfoTmp.versionCode;
			licenseInfo.oneYearVipPrice=licenseInfoTmp.oneYearVipPrice;
			licenseInfo.oneYearVipCodePrice=licenseInfoTmp.oneYearVipCodePrice;
			licenseInfo.maxCodeBuyCount=licenseInfoTmp.maxCodeBuyCount;
			licenseInfo.codeExpiredTime=licenseInfoTmp.codeExpiredTime;
			licenseInfo.normalMiYunCapacity=licenseInfoTmp.normalMiYunCapacity;
			licenseInfo.vipMiYunCapacity=licenseInfoTmp.vipMiYunCapacity;
			licenseInfo.maxNoShotCount=licenseInfoTmp.maxNoShotCount;
			licenseInfo.maxRemoteDestroyCount=licenseInfoTmp.maxRemoteDestroyCount;
			licenseInfo.maxUnstableSessionCount=licenseInfoTmp.maxUnstableSessionCount;
			licenseInfo.maxSipCount=licenseInfoTmp.maxSipCount;
		}
		return 0;
	}

	public LicenseInfo getmLicenseInfo(){
		return licenseInfo;
	}

	/**
	 * Applies the response only when nothing is loaded yet or the server version is higher. With a
	 * local versionCode of 3, a response carrying 5 is applied and stored, while 3 or 2 is
	 * skipped. Returns 0 in every case.
	 */
	public int syncLicenseInfo(Akeychat.LicenseSyncResponse licenseSyncResponse){
		long newVersionCode = licenseSyncResponse.getVersioncode();
		if(licenseInfo==null || licenseInfo.versionCode<newVersionCode){
			return handleChangedLicenseInfo(licenseSyncResponse);
		}
		AppLogger.warn(TAG,"do not need to sync");
		return 0;
	}

	/**
	 * Overwrites every field of licenseInfo from the sync response, creating the object if needed.
	 * Returns the new version code for handleChangedLicenseInfo to record.
	 */
	private long applySyncResponse(Akeychat.LicenseSyncResponse licenseSyncResponse){
		if(licenseInfo==null) licenseInfo = new LicenseInfo();
		licenseInfo.versionCode = licenseSyncResponse.getVersioncode();
		licenseInfo.oneYearVipPrice = licenseSyncResponse.getOneYearVipPrice();
		licenseInfo.oneYearVipCodePrice = licenseSyncResponse.getOneYearVipCodePrice();
		licenseInfo.maxCodeBuyCount = licenseSyncResponse.getMaxCodeBuyCount();
		licenseInfo.codeExpiredTime = licenseSyncResponse.getCodeExpiredTime();
		licenseInfo.normalMiYunCapacity = licenseSyncResponse.getNormalMiyunCapality();
		licenseInfo.vipMiYunCapacity = licenseSyncResponse.getVipMiyunCapality();
		licenseInfo.maxNoShotCount = licenseSyncResponse.getMaxNoshotCount();
		licenseInfo.maxRemoteDestroyCount = licenseSyncResponse.getMaxRemoteDestroyCount();
		licenseInfo.maxUnstableSessionCount = licenseSyncResponse.getMaxUnstableSessionCount();
		licenseInfo.maxSipCount = licenseSyncResponse.getMaxSipCount();
		return licenseInfo.versionCode;
	}

	/**
	 * Accepts either a LicensePresenceInfo or a LicenseSyncResponse. Any other object goes down
	 * the cast to LicenseSyncResponse, so callers must pass one of these two. Unlike
	 * syncLicenseInfo it applies the data without comparing versions, then persists the result and
	 * records the version with SyncManager under license_info.
	 */
	public int handleChangedLicenseInfo(Object object) {
		long newVersionCode;
		if(object instanceof Akeychat.LicensePresenceInfo){
			newVersionCode=applyPresenceInfo((Akeychat.LicensePresenceInfo) object);
		}else{
			newVersionCode=applySyncResponse((Akeychat.LicenseSyncResponse) object);
		}
		updateLicenseInfoToDB(licenseInfo);
		// A version of -1 is still written to the database but is not recorded as the synced
		// version.
		if(-1!=newVersionCode){
			SyncManager.getSingleton().updateSyncInfo("license_info",newVersionCode);
		}
		return 0;
	}

	/**
	 * Uses the same field mapping as applySyncResponse, taking the values from a
	 * LicensePresenceInfo instead.
	 */
	private long applyPresenceInfo(Akeychat.LicensePresenceInfo licensePresenceInfo){
		if(licenseInfo==null) licenseInfo = new LicenseInfo();
		licenseInfo.versionCode = licensePresenceInfo.getVersioncode();
		licenseInfo.oneYearVipPrice = licensePresenceInfo.getOneYearVipPrice();
		licenseInfo.oneYearVipCodePrice = licensePresenceInfo.getOneYearVipCodePrice();
		licenseInfo.maxCodeBuyCount = licensePresenceInfo.getMaxCodeBuyCount();
		licenseInfo.codeExpiredTime = licensePresenceInfo.getCodeExpiredTime();
		licenseInfo.normalMiYunCapacity = licensePresenceInfo.getNormalMiyunCapality();
		licenseInfo.vipMiYunCapacity = licensePresenceInfo.getVipMiyunCapality();
		licenseInfo.maxNoShotCount = licensePresenceInfo.getMaxNoshotCount();
		licenseInfo.maxRemoteDestroyCount = licensePresenceInfo.getMaxRemoteDestroyCount();
		licenseInfo.maxUnstableSessionCount = licensePresenceInfo.getMaxUnstableSessionCount();
		licenseInfo.maxSipCount = licensePresenceInfo.getMaxSipCount();
		return licenseInfo.versionCode;
	}

	/**
	 * Upserts the single license_info row of simple_data: it updates the row when the key exists
	 * and inserts it otherwise. Returns the helper's result for whichever call ran. The argument
	 * must not be null, since toJson reads its fields directly.
	 */
	public long updateLicenseInfoToDB(LicenseInfo licenseInfoTmp) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("key", "license_info");
		contentValues.put("value", LicenseInfo.toJson(licenseInfoTmp));
		if(getDbHelper().isExistsByField("simple_data","key","license_info")){
			return getDbHelper().update("simple_data",contentValues,"key=?",new String[]{"license_info"});
		}else {
			return getDbHelper().insert("simple_data",contentValues);
		}
	}

	/**
	 * Synchronous request and reply. The collector is created before the IQ is sent, so a fast
	 * reply cannot be missed, and nextResult blocks for up to Smack's default reply timeout.
	 * Returns null when there is no connection, the wait times out, the reply is not a
	 * QueryOrderIQ, or sending throws, so the return value alone does not tell these cases apart.
	 */
	public List<Akeychat.LicenseOrderInfo> queryOrder() {
		XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
		if(connection == null){
			AppLogger.warn(TAG,"connection is null");
			return null;
		}
		QueryOrderIQ request = new QueryOrderIQ(AppConfigManager.getInstance().getUsername());
		StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
		try {
			connection.sendStanza(request);
			Stanza result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			if(result instanceof QueryOrderIQ){
				return ((QueryOrderIQ) result).getmResponse().getLicenseOrderInfoList();
			}
		} catch (Exception e) {
			AppLogger.warn(TAG,"query order failed");
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Same request and reply pattern as queryOrder, asking for the activation codes of one order;
	 * null covers every failure case.
	 */
	public List<Akeychat.ActivationCodeInfo> queryActivationCode(String orderID) {
		XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
		if(connection == null){
			AppLogger.warn(TAG,"connection is null");
			return null;
		}
		QueryActivationCodeIq  request = new QueryActivationCodeIq(orderID);
		StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
		try {
			connection.sendStanza(request);
			Stanza result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			if(result instanceof QueryActivationCodeIq){
				QueryActivationCodeIq queryActivationCodeIq = (QueryActivationCodeIq) result;
				return queryActivationCodeIq.getmResponse().getActivationCodeInfoList();
			}
		} catch (Exception e) {
			AppLogger.warn(TAG,"query activation code failed");
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Sends the activation code and returns the operation result from the server's reply. Returns
	 * null when there is no connection, the wait times out, the reply has an unexpected type, or
	 * an exception is thrown.
	 */
	public Akeychat.OpBaseResult activateLicense(String activationCode) {
		XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
		if(connection == null){
			AppLogger.warn(TAG,"connection is null");
			return null;
		}
		ActivateUserIQ request = new ActivateUserIQ(activationCode);
		StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
		try {
			connection.sendStanza(request);
			Stanza result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			if(result instanceof ActivateUserIQ){
				ActivateUserIQ activateUserIQ = (ActivateUserIQ) result;
				return  activateUserIQ.getmResponse().getResult();
			}
		} catch (Exception e) {
			AppLogger.warn(TAG,"activate license failed");
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Asks the server to create an order for goodsCount items of the given order and payment type,
	 * and returns the whole create response. Failures return null, as in queryOrder.
	 */
	public Akeychat.LicenseOrderCreateResponse requestGenerateOrder(Akeychat.OrderType orderType, Akeychat.PayType payType, long goodsCount) {
		XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
		if(connection == null){
			AppLogger.warn(TAG,"connection is null");
			return null;
		}
		LicenseOrderIQ request = new LicenseOrderIQ(orderType,payType,goodsCount);
		StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
		try {
			connection.sendStanza(request);
			Stanza result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			if(result instanceof LicenseOrderIQ){
				LicenseOrderIQ licenseOrderIQ = (LicenseOrderIQ) result;
				return  licenseOrderIQ.getmResponse();
			}
		} catch (Exception e) {
			AppLogger.warn(TAG,"activate license failed");
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Counts an unstable call for users who are not VIP, once per key. The key is stored before
	 * the server update, so a failed update is not tried again for that key. For example, with a
	 * stored count of 2 the server property is set to 3, and only a "success" reply copies 3 into
	 * PrivateInfoManager.
	 */
	public void recordUnstableTimes(String unstableKey){
		if(unstableKey==null){
			AppLogger.warn(TAG,"this unstable-call info is empty ");
			return;
		}
		User userMe = UserManager.getInstance().getUserMe();
		if(userMe==null){
			AppLogger.warn(TAG,"user me is null cancel count voip");
			return;
		}
		// Only VIP is excluded here, so every other member level is counted.
		if(userMe.getmMemberLevel()== Akeychat.MemberLevel.VIP){
			AppLogger.warn(TAG," vip member cancel count");
			return;
		}

		if(unstableRecords==null){
			unstableRecords = new ConcurrentHashMap<>(5);
		}

		if(unstableRecords.containsKey(unstableKey)){
			return;
		}
		unstableRecords.put(unstableKey,unstableKey);
		long currentUnstableCount = AppConfigManager.getInstance().getUnstableCount();
		String resultStr = UserManager.getInstance().setPrivateProperty("unstable_count",currentUnstableCount+1);
		AppLogger.warn(TAG,"record one time unstable result:" + resultStr +",count:"+currentUnstableCount);
		if("success".equals(resultStr)){
			PrivateInfoManager.getInstance().setOtherPrivacy(currentUnstableCount+1,"unstable_count");
		}
	}

	/**
	 * Returns true only for a NORMAL member whose stored SIP count has reached the license cap.
	 * With maxSipCount 5, a count of 5 or more returns true and 4 returns false. A null user, any
	 * other level, or no loaded license gives false.
	 */
	public boolean isNormalMemberSipTimesOverflow(){
		if(licenseInfo==null){
			AppLogger.warn(TAG,"illegal license info");
			return false;
		}
		User userMe = UserManager.getInstance().getUserMe();
		long currentVoipCount = AppConfigManager.getInstance().getSipCount();
		if (userMe!=null&&userMe.getmMemberLevel() == Akeychat.MemberLevel.NORMAL && currentVoipCount >= licenseInfo.maxSipCount) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the same rule as the SIP check, comparing the unstable count against
	 * maxUnstableSessionCount.
	 */
	public boolean isNormalMemberUnstableTimesOverflow(){
		if(licenseInfo==null){
			AppLogger.warn(TAG,"illegal license info");
			return false;
		}
		User userMe = UserManager.getInstance().getUserMe();
		long currentUnstableCount = AppConfigManager.getInstance().getUnstableCount();
		if (userMe!=null&&userMe.getmMemberLevel() == Akeychat.MemberLevel.NORMAL && currentUnstableCount>= licenseInfo.maxUnstableSessionCount) {
			return true;
		}
		return false;
	}

	public boolean isNoShotCountOverflow(){
		if(licenseInfo==null){
			AppLogger.warn(TAG,"illegal license info");
			return false;
		}
		UserManager.getInstance().getUserMe();
		return false;
	}

	/**
	 * First half of a two-step count: it arms a session so that a later recordNoShotCount for it
	 * adds one. Empty or null session text is ignored, and arming the same session twice still
	 * yields only one count.
	 */
	public void prepareForNoShotCount(String sessionInfo){
		if(TextUtils.isEmpty(sessionInfo)) return;
		if(noShotRecords==null){
			noShotRecords = new ConcurrentHashMap<>(5);
		}
		noShotRecords.put(sessionInfo,sessionInfo);
	}

	/**
	 * Counts only sessions that were armed first, and removes the entry before counting, so each
	 * arming gives at most one increment. Unlike the unstable and remote-destroy counters, it
	 * checks no member level. With a stored count of 7 it sets no_shot_count to 8, and mirrors 8
	 * locally only on a "success" reply.
	 */
	public void recordNoShotCount(String sessionInfo){
		if(noShotRecords == null){
			return;
		}
		if(noShotRecords.containsKey(sessionInfo)){
			noShotRecords.remove(sessionInfo);
		}else {
			return;
		}
		long currentNoShortCount = AppConfigManager.getInstance().getNoShotCount();
		String resultStr = UserManager.getInstance().setPrivateProperty("no_shot_count",currentNoShortCount+1);
		AppLogger.warn(TAG,"record one no shot time result:" + resultStr + ",count:" + currentNoShortCount);
		if("success".equals(resultStr)){
			PrivateInfoManager.getInstance().setOtherPrivacy(currentNoShortCount+1,"no_shot_count");
		}
	}

	/**
	 * Counts remote destroy actions for NORMAL members only, once per session for as long as this
	 * instance keeps remoteDestroyRecords. A null user or any other level returns before the map
	 * is touched.
	 */
	public void recordRemoteDestroyCount(String sessionInfo){
		User userMe = UserManager.getInstance().getUserMe();
		if(userMe==null){
			return;
		}
		if(userMe.getmMemberLevel()!= Akeychat.MemberLevel.NORMAL){
			return;
		}
		if(remoteDestroyRecords==null){
			remoteDestroyRecords = new ConcurrentHashMap<>(5);
		}
		if(remoteDestroyRecords.containsKey(sessionInfo)){
			return;
		}
		remoteDestroyRecords.put(sessionInfo,sessionInfo);
		long currentRemoteDCount = AppConfigManager.getInstance().getRemoteDestroyCount();
		// The property key is spelled remoute_destroy_count in both the server call and the local
		// mirror, so anything reading this count must use that same spelling.
		String resultStr = UserManager.getInstance().setPrivateProperty("remoute_destroy_count",currentRemoteDCount+1);
		AppLogger.warn(TAG,"record remote destroy time result:" + resultStr + ",count:" + currentRemoteDCount);
		if("success".equals(resultStr)){
			PrivateInfoManager.getInstance().setOtherPrivacy(currentRemoteDCount+1,"remoute_destroy_count");
		}
	}

	public boolean isRemoteDestroyCountOverflow(){
		if(licenseInfo==null){
			AppLogger.warn(TAG,"illegal license info");
			return false;
		}
		UserManager.getInstance().getUserMe();
		return false;
	}

}
