/*
 * Keeps the local database in step with the server's account data: the user's public and private
 * info, an assistant contact, friends, groups, channels, global configuration, licence and bots.
 * syncData reads the stored version of each type from the sync_info table into numbered slots,
 * sends them in one AllInfoSyncIQ over the XMPP connection, and applies each part of the reply
 * only when the server's version is higher, recording the new version afterwards. A second path
 * hashes the local state of five parts, compares those digests with the server's, and requests
 * again only the parts that differ. prepareForSyncCheck schedules that check once after a delay
 * and lets it run at most once a day; destroy cancels it. Handlers return 0 or -1, and their
 * results are combined with bitwise OR.
 */
package app.im.sdk.manager;

import ak.application.AKApplication;
import ak.database.DataBaseHelper;
import ak.event.FlagEvent;
import ak.event.FriendsSyncOverEvent;
import ak.event.UserEvent;
import app.AppContext;
import app.im.module.Group;
import app.im.module.MessageCache;
import app.im.module.QueryModel;
import app.im.module.User;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import ak.rx.SafeObserver;
import app.smack.AllInfoCheckIQ;
import app.smack.AllInfoSyncIQ;
import app.smack.ErrorTextUtils;
import app.smack.JidPair;
import app.smack.SeaweedfsCapacityIQ;
import app.util.Base64Codec;
import app.util.Md5Util;
import app.util.StringUtils;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

/**
 * <p>
 * 				本地数据和服务器数据同步数据管理器，调用该类进行同步
 * </p>
 */
public enum SyncManager {

	/**
	 * Single enum constant used as the process-wide instance; the database helper, the sync-check
	 * flag and the check observer below are shared through it.
	 */
	Singleton;
	
	/**
	 * Log tag; private and only read in this class.
	 */
	private String TAG = SyncManager.class.getSimpleName();

	/**
	 * Fetched lazily by getDbHelper and cached; null until the first database use.
	 */
	private DataBaseHelper dbHelper;

	public static SyncManager getSingleton() {
		return Singleton;
	}

	/**
	 * Runs one full sync round for the given type names in a fixed order: public info, private
	 * info, assistant, friends, groups, private extras, channels, global config, licence, then
	 * bots. Slots 1 to 5 and 7 are read unconditionally and unboxed to long, so each of those
	 * types has to be in the list. Returns -1 when the request gets no usable reply or the bot
	 * sync yields nothing; otherwise the OR of every handler's result, so one -1 makes the whole
	 * result -1 (0 | -1 | 0 = -1).
	 */
	public int syncData(ArrayList<String> types){
		AppLogger.i(TAG,"start sync my info:"+types.toString());
		// Slot numbers used throughout: 1 public, 2 private, 3 assistant, 4 friends, 5 groups, 6
		// licence, 7 channel, 8 global config.
		SparseArray<Long> localSyncInfoVerCodes = getSyncInfoVersionCode(types);
		AllInfoSyncIQ allInfoSyncIQ = getSyncInfoResponse(localSyncInfoVerCodes);
		if(null == allInfoSyncIQ){
			return -1;
		}
		int result = 0;
		Akeychat.AllSyncResponse masRes = allInfoSyncIQ.getmAllSyncResponse();
		// Protobuf getters return a default instance for an unset sub-response, and its version is
		// 0, which never exceeds a stored version, so a missing part is simply skipped.
		Akeychat.UserPublicSyncResponse mpiRes = masRes.getUserPublicSyncResponse();
		long mpiLocVerCode = localSyncInfoVerCodes.get(1);
		long mpiRemVerCode = mpiRes.getVersioncode();
		// Pulled only when the server's version is strictly newer. Example: local 12 and remote 12
		// leave the stored user untouched; local 12 and remote 13 apply it.
		if(mpiLocVerCode < mpiRemVerCode ){
			result = result | syncMyPublicInfo(mpiRes);
		}
		// These two run on every round, whether or not the public info was newer.
		UserManager.getInstance().updateVersionAndPlatformInfo();
		AKeyManager.getInstance().syncEndLoadAkey();
		AppLogger.i(TAG,"public info  local-ver:"+mpiLocVerCode+",remote-ver:"+mpiRemVerCode);
		Akeychat.UserPrivateSyncResponse mprRes = masRes.getUserPrivateSyncResponse();
		long mprLocVerCode = localSyncInfoVerCodes.get(2);
		long mprRemVerCode = mprRes.getVersioncode();
		if(mprLocVerCode < mprRemVerCode){
			result = result | syncMyPrivateInfo(mprRes);
		}
		User user = UserManager.getInstance().getUserMe();
		// isComplete is only used in the log lines below.
		boolean isComplete = AKApplication.isAppHadLogin();
		boolean isAutoClose = AppConfigManager.getInstance().isSecurityAutoClose();
		boolean isSecurity = AKeyManager.isSecurity();
		// Plain-mode support is true if either the local config or the server's global params say
		// so; the server value can turn it on here but cannot turn it off.
		boolean isBling = AppConfigManager.getInstance().isSupportPlainMode();
		if(masRes.hasGlobalParamsSyncResponse()){
            Akeychat.GlobalParamsSyncResponse globalParamsSyncResponse = masRes.getGlobalParamsSyncResponse();
            if(globalParamsSyncResponse.hasSupportPlainMode())
                isBling = isBling | globalParamsSyncResponse.getSupportPlainMode();
        }
		// Security mode is switched to running when plain mode is unsupported, or when a current
		// user exists whose passcode switch is off while neither security mode nor auto-close is
		// set. Example: isBling false forces the switch whatever the user's settings.
		if((null != user && !user.getPasscodeSwitch() && !isSecurity && !isAutoClose) || !isBling){
            AKeyManager.getInstance().setSecMode(AppContext.get(), "running_switch_on");
            AppLogger.i(TAG,"user is not null,is complete:"+isComplete);
        }else{
            AppLogger.w(TAG,"user is null?,is-complete:"+isComplete+",isn auto close:"+isAutoClose+",is-sec:"+isSecurity);
        }
		// Posted after the security-mode decision, carrying the current login state.
		EventBusUtils.sendEvent(new FlagEvent(AKApplication.isAppHadLogin()));
		
		AppLogger.i(TAG,"private info  local-ver:"+mprLocVerCode+",remote-ver:"+mprRemVerCode);
		Akeychat.AkeyXiaomiSyncResponse axsRes = masRes.getAkeyXiaomiSyncResponse();
		long axsLocVerCode = localSyncInfoVerCodes.get(3);
		long axsRemVerCode = axsRes.getVersioncode();
		if(axsLocVerCode < axsRemVerCode){
			result = result | syncAkeyXiaoMiInfo(axsRes);
		}
		AppLogger.i(TAG,"custom-service info  local-ver:"+axsLocVerCode+",remote-ver:"+axsRemVerCode);
		Akeychat.FriendsSyncResponse fslRes = masRes.getFriendsSyncResponse();
		long fslLocVerCode = localSyncInfoVerCodes.get(4);
		long fslRemVerCode = fslRes.getVersioncode();
		if(fslLocVerCode < fslRemVerCode){
			result = result | syncFriendsListInfo(fslRes);
		}
		AppLogger.i(TAG,"friends info  local-ver:"+fslLocVerCode+",remote-ver:"+fslRemVerCode);
		Akeychat.MucRoomSyncResponse mrsRes = masRes.getMucRoomSyncResponse();
		long gslLocVerCode = localSyncInfoVerCodes.get(5);
		long gslRemVerCode = mrsRes.getVersioncode();
		if(gslLocVerCode < gslRemVerCode){
			// When the group list is not newer, only the sort letters of the existing groups are
			// recomputed.
			result = result | GroupManager.getInstance().syncGroupsListInfo(mrsRes);
		} else {
			GroupManager.getInstance().refreshSortLettersAmongGroups();
        }

		// apply alias, focus list and push status carried in the private info
		handlePrivateExtras(mprRes);

		AppLogger.i(TAG,"groups info  local-ver:"+gslLocVerCode+",remote-ver:"+gslRemVerCode);
		Akeychat.ChannelsSyncResponse csRes = masRes.getChannelsSyncResponse();
		long clLocVerCode = localSyncInfoVerCodes.get(7);
		long clRemVerCode = csRes.getVersioncode();
		if(clLocVerCode < clRemVerCode){
			result = result | ChannelManager.getSingleton().handleSyncChannelInfoResponse(csRes);
		}
		AppLogger.i(TAG,"channel info  local-ver:"+clLocVerCode+",remote-ver:"+clRemVerCode);

		// Global config is optional in the reply; when it is absent slot 8 is never read, so a
		// request without global_conf still works on this path.
		if (masRes.hasGlobalParamsSyncResponse()) {
			Akeychat.GlobalParamsSyncResponse gcRes = masRes.getGlobalParamsSyncResponse();
			long gcLocalVerCode = localSyncInfoVerCodes.get(8);
			long gcRemoteVerCode = gcRes.getVersioncode();
			if (gcLocalVerCode < gcRemoteVerCode) {
				result = result | AppConfigManager.getInstance().handleSyncGlobalConfigureResponse(gcRes);
			}
			AppLogger.i(TAG, "global configure local-ver:" + gcLocalVerCode + ",remote-ver:" + gcRemoteVerCode);
		} else {
			AppLogger.w(TAG, "response has no global configure");
		}

		// Applied whenever present, without any version comparison.
		if (masRes.hasLicenseSyncResponse()) { // the licence's prices and limits (slot 6)
			result = result | VipModelManager.getInstance().syncLicenseInfo(masRes.getLicenseSyncResponse());
		}

		// Bots come from a separate request made after all other parts; a null reply returns -1
		// and drops the OR-ed result, although the database changes already made by earlier parts
		// remain.
		Akeychat.AllBotsInfoSyncResponse abRes = BotManager.getSingleton().syncBot();
		if(null == abRes){
			AppLogger.w(TAG,"sync  bots failed");
			return -1;
		}
		result = result | BotManager.getSingleton().handleSyncBotInfoResponse(abRes);
		AppLogger.i(TAG,"end sync all info:"+result);

		return result;
	}

	/**
	 * Applies the per-contact properties carried in the private info (aliases, group focus lists
	 * and push status). Each one runs only when the properties block exists and its own list is
	 * non-empty.
	 */
	private void handlePrivateExtras(Akeychat.UserPrivateSyncResponse mpr) {
		boolean pc = mpr.hasWithProperties();
		if (pc && mpr.getWithProperties().getAliasCount() > 0) {
			doAliasList(mpr);
		}

		if (pc && mpr.getWithProperties().getFocusListCount() > 0) {
			doFocusList(mpr);
		}

		if (pc && mpr.getWithProperties().getPushstatusCount() > 0) {
			doPushStatus(mpr);
		}
	}

	/**
	 * Requests all eight types, so every slot that syncData reads is filled.
	 */
	public int syncAll(){
		AppLogger.i(TAG,"start sync all info");
		ArrayList<String> types = new ArrayList<>();
		types.add("my_public_info");
		types.add("my_private_info");
		types.add("akey_assistant");
		types.add("friends_list");
		types.add("groups_list");
		types.add("license_info");
		types.add("channel_info");
		types.add("global_conf");
		return syncData(types);
	}

	/**
	 * Builds the assistant contact from the reply, saves it, adds it to the in-memory contacts,
	 * then records the reply's version under akey_assistant. A null reply or a null built user
	 * returns -1 before the version is recorded, so a later round asks again.
	 */
	public int syncAkeyXiaoMiInfo(Akeychat.AkeyXiaomiSyncResponse response){
		if(null == response){
			AppLogger.w(TAG,"akey xiaomi sync info is null");
			return -1;
		}
		User xiaomi = UserManager.getInstance().generateAKAssistantInfoSyncResponse(response);
		if(null == xiaomi){
			AppLogger.w(TAG,"generate xiao mi is null");
			return -1;
		}
		AppLogger.i(TAG,"akey xiao mi:"+xiaomi.toString());
		UserManager.getInstance().saveOrUpdateCustomerServiceInDBWithoutWorker(xiaomi);
		UserManager.getInstance().addOneUserIntoContacters(xiaomi);
		updateSyncInfo("akey_assistant",response.getVersioncode());
		return 0;
	}

	/**
	 * Replaces each known group's attention list with the JSON array held in the entry's value; an
	 * empty value clears it to null. Entries whose id matches no group are ignored, and the
	 * touched groups are saved in one async batch after the loop.
	 */
	public void doFocusList(Akeychat.UserPrivateSyncResponse response) {
		if(response.getWithProperties().getFocusListCount() > 0){
			List<Akeychat.UserPrivateWithString> alist = response.getWithProperties().getFocusListList();
			JSONArray tempList = null;
			ArrayList<Group> dirtyGroups = new ArrayList<>();
			for(int i=0;i<alist.size();i++){
				Akeychat.UserPrivateWithString uprsAlias = alist.get(i);
				String userName = uprsAlias.getWithId();
				String value = uprsAlias.getValue();
				AppLogger.i(TAG,userName+"'s focus list:"+value);
				if(!StringUtils2.isEmptyString(value)) {
					tempList = JSONArray.parseArray(value);
				} else {
					tempList = null;
				}
				Group group = GroupManager.getInstance().getGroupBySimpleName(userName);
				if(group != null){
					group.setmAttentionList(tempList);
					dirtyGroups.add(group);
				}
			}
			GroupManager.getInstance().saveGroupsAsync(dirtyGroups);
		}
	}

	/**
	 * Applies the private switches, then records the reply's version; returns -1 only for a null
	 * reply.
	 */
	public int syncMyPrivateInfo(Akeychat.UserPrivateSyncResponse response){
		if(null == response){
			AppLogger.w(TAG,"sync-pri-info response is null");
			return -1;
		}
		generateUserMePrivateInfoSyncResponse(response);
		updateSyncInfo("my_private_info", response.getVersioncode());
		return 0;
	}

	/**
	 * Copies each private setting into PrivateInfoManager only when its field is present, so an
	 * absent field keeps its current local value. The security phone is the exception: when it is
	 * absent the local value is cleared.
	 */
	public void generateUserMePrivateInfoSyncResponse(Akeychat.UserPrivateSyncResponse response) {
		AppLogger.i(TAG, "My Private info response :" + response.getVersioncode() + " " + response.getUsername());
		if (response.hasSendRecvReadReceipts()) {
			AppLogger.i(TAG, "My Private info SendRecvReadReceipts :" + response.getSendRecvReadReceipts());
			PrivateInfoManager.getInstance().setPrivacySwitch(response.getSendRecvReadReceipts(), "sendRecvReadReceipts");
		}

		if (response.hasSendDestroyReceipts()) {
			PrivateInfoManager.getInstance().setPrivacySwitch(response.getSendDestroyReceipts(), "sendDestroyReceipts");
		}

		if (response.hasShowReceiptsLabel()) {
			AppLogger.i(TAG, "My Private info ShowReceiptsLabel :" + response.getShowReceiptsLabel());
			PrivateInfoManager.getInstance().setPrivacySwitch(response.getShowReceiptsLabel(), "showReceiptsLabel");
		}

		if (response.hasSecurityModeAutoClose()) {
			AppLogger.i(TAG, "My Private info SecurityModeAutoClose :" + response.getSecurityModeAutoClose());
			PrivateInfoManager.getInstance().setPrivacySwitch(response.getSecurityModeAutoClose(), "securityModeAutoClose");
		}


		// Tracks whether a pattern arrived, because the lock mode below is applied only together
		// with a pattern.
		boolean isHaveAppLockPattern = false;
		if (response.hasAppLockPattern()) {
			AppLogger.i(TAG, "My Private info AppLockPattern present");
			isHaveAppLockPattern = true;
			PrivateInfoManager.getInstance().setPatternUnlockCode(response.getAppLockPattern());
		}else{
			AppLogger.i(TAG,"My Private info no AppLockPattern ");
		}

		// A lock mode without a pattern in the same reply is ignored, so this call never stores a
		// lock mode without also storing a pattern.
		if (response.hasAppLock() && isHaveAppLockPattern) {
			AppLogger.i(TAG,"AppLock is "+response.getAppLock());
			int lockCode = AKeyManager.appLockModeTransform(response.getAppLock());
			PrivateInfoManager.getInstance().setLockMode(lockCode);
		}

		if (response.hasSecModeSwitchHidden()) {
			AppLogger.i(TAG, "My Private info SecModeSwitchHidden :" + response.getSecModeSwitchHidden());
			PrivateInfoManager.getInstance().setSecModeSwitchHidden(response.getSecModeSwitchHidden());
		}

		if (response.hasAutoScanABKey()) {
			AppLogger.i(TAG, "My Private info AutoScanABKey :" + response.getAutoScanABKey());
			PrivateInfoManager.getInstance().setPrivacySwitch(response.getAutoScanABKey(), "autoScanABKey");
		}

		if (response.hasPhonesearch()) {
			AppLogger.i(TAG, "My Private info Phonesearch :" + response.getPhonesearch());
			PrivateInfoManager.getInstance().setPrivacySwitch(response.getPhonesearch(), "phonesearch");
		}

		if (response.hasAkeyidsearch()) {
			AppLogger.i(TAG, "My Private info Akeyidsearch :" + response.getAkeyidsearch());
			PrivateInfoManager.getInstance().setPrivacySwitch(response.getAkeyidsearch(), "akeyidsearch");
		}

		if (response.hasSecurityphone()) {
			AppLogger.i(TAG, "My Private info Securityphone :" + response.getSecurityphone());
			PrivateInfoManager.getInstance().setSecurityPhone(response.getSecurityphone());
		}else{
			// An absent field clears the stored phone instead of keeping the old one.
			PrivateInfoManager.getInstance().setSecurityPhone(StringUtils.getEmptyString());
		}
		if (response.hasPushsoundswitch()) {
			AppLogger.i(TAG, "My Private info Pushsoundswitch :" + response.getPushsoundswitch());
			PrivateInfoManager.getInstance().setPrivacySwitch(response.getPushsoundswitch(), "pushsoundswitch");
		}
		if (response.hasPasscodeAuthTouchID()) {
			PrivateInfoManager.getInstance().setPrivacySwitch(response.getPasscodeAuthTouchID(), "touch_id");
		}
		if (response.hasPublicSwitch()) {
			AppLogger.i(TAG, "My Private info PublicSwitch :" + response.getPublicSwitch());
			PrivateInfoManager.getInstance().setPrivacySwitch(response.getPublicSwitch(), "public_switch");
		}

		// Counts and the id number go through setOtherPrivacy, each under its own key string, used
		// as it stands.
		if (response.hasNoshotCount()) {
			PrivateInfoManager.getInstance().setOtherPrivacy(response.getNoshotCount(), "no_shot_count");
		}

		if (response.hasRemoteDestroyCount()) {
			PrivateInfoManager.getInstance().setOtherPrivacy(response.getRemoteDestroyCount(), "remoute_destroy_count");
		}

		if (response.hasUnstableSessionCount()) {
			PrivateInfoManager.getInstance().setOtherPrivacy(response.getUnstableSessionCount(), "unstable_count");
		}

		if (response.hasSipCount()) {
			PrivateInfoManager.getInstance().setOtherPrivacy(response.getSipCount(), "sip_count");
		}

		if (response.hasIdCard()) {
			PrivateInfoManager.getInstance().setOtherPrivacy(response.getIdCard(), "id_no");
		}
	}

	/**
	 * Builds the user from the reply, installs it as the current user, notifies UserEvent
	 * listeners, and records the version taken from the built user rather than from the reply.
	 */
	public int syncMyPublicInfo(Akeychat.UserPublicSyncResponse response){
		if(null == response){
			return -1;
		}
		User user = UserManager.getInstance().generateUserMePublicInfoBySyncResponse(response);
		if(null == user){
			return -1;
		}
		UserManager.getInstance().setUserMe(user);
		EventBus.getDefault().post(new UserEvent());
		updateSyncInfo("my_public_info", user.getVersionCode());
		return 0;
	}

	/**
	 * Sets the remark nickname of each contact named in the alias list and persists it; ids that
	 * are not current contacts are skipped, so no alias is stored for them.
	 */
	public void doAliasList(Akeychat.UserPrivateSyncResponse response) {
		AppLogger.i(TAG,"My Private info AliasCount :" + response.getWithProperties().getAliasCount());
		if (response.getWithProperties().getAliasCount() > 0) {
			List<Akeychat.UserPrivateWithString> alist = response.getWithProperties().getAliasList();
			for(int i=0;i<alist.size();i++){
				Akeychat.UserPrivateWithString uprsAlias = alist.get(i);
				AppLogger.i(TAG,"Alias getWithId :" + uprsAlias.getWithId() + "getValue :" + uprsAlias.getValue());
				if(UserManager.getInstance().contactersContainsKey(uprsAlias.getWithId())) {
					User user = UserManager.getInstance().getContacterByUserName(uprsAlias.getWithId());
					if(user != null) {
						user.setRemarkNickName(uprsAlias.getValue());
						UserManager.getInstance().updateContactAlias(user);
					}
				}
			}
		}
	}

	/**
	 * For each entry, sets push status on the matching contact and also on the group whose simple
	 * name is the id's part before '@', so one entry can update both. The stored status is the
	 * negation of the server value: value true stores false. Groups are saved in one async batch.
	 */
	public void doPushStatus(Akeychat.UserPrivateSyncResponse response) {
		AppLogger.i(TAG, "My Private info ContacterPushstatusCount :" + response.getWithProperties().getPushstatusCount());
		if (response.getWithProperties().getPushstatusCount() > 0) {
			List<Akeychat.UserPrivateWithBoolean> alist = response.getWithProperties().getPushstatusList();
			ArrayList<Group> dirtyGroups = new ArrayList<>();
			for (int i = 0; i < alist.size(); i++) {
				Akeychat.UserPrivateWithBoolean uprsAlias = alist.get(i);
				AppLogger.i(TAG, "Pushstatus getWithId :" + uprsAlias.getWithId() + "getValue :" + uprsAlias.getValue());
				boolean isNeedToSet = UserManager.getInstance().contactersContainsKey(uprsAlias.getWithId());
				AppLogger.i(TAG, "userName :" + uprsAlias.getWithId() + " isNeedToSet :" + isNeedToSet);
				if (isNeedToSet) {
					User user = UserManager.getInstance().getContacterByUserName(uprsAlias.getWithId().split("@")[0]);
					if (user != null) {
						AppLogger.i(TAG, "set pushStatus :" + !uprsAlias.getValue());
						user.setPushStatus(!uprsAlias.getValue());
						UserManager.getInstance().updateContactPushStatus(user);
					}
				}
				// split("@")[0] yields the whole id when it contains no '@'; for example "abc"
				// stays "abc".
				Group group = GroupManager.getInstance().getGroupBySimpleName(uprsAlias.getWithId().split("@")[0]);
				if (group != null) {
					AppLogger.i(TAG, "set pushStatus :" + !uprsAlias.getValue() + ",with:");
					group.setPushStatus(!uprsAlias.getValue());
					dirtyGroups.add(group);
				}
			}
			GroupManager.getInstance().saveGroupsAsync(dirtyGroups);
		}
    }
	
	/**
	 * Reads the stored version of each requested type from sync_info and returns them keyed by
	 * slot number. Types with no row get 0, so every server version above 0 counts as newer.
	 * Returns null for a null or empty list, and type names outside the eight known ones get no
	 * slot.
	 */
	public SparseArray<Long> getSyncInfoVersionCode(ArrayList<String> types){
		SparseArray<Long> results = new SparseArray<>();
		StringBuilder sql = new StringBuilder();
		if(null == types || types.size() == 0){
			AppLogger.w(TAG,"type is empty ");
			return null;
		}
		int size = types.size();
		sql.append("SELECT * FROM ");
    	sql.append("sync_info");
    	sql.append(" WHERE ");
    	// One placeholder per type, joined by " or "; for two types the clause is sync_type=? or
    	// sync_type=?, bound from the list in order.
    	for(int i = 0;i < size; i++){
    		sql.append("sync_type");
    		sql.append("=?");
    		if(i < size - 1){
    			sql.append(" or ");
    		}
    	}
    	
    	AppLogger.i(TAG,"sync all-sql:"+sql.toString());
    	// Row mapper: each row becomes a QueryModel holding type name and version; a null cursor
    	// gives an empty model whose null key matches no type below.
    	List<QueryModel> syncInfoList = getDbHelper().queryForList((cursor, rowNum) -> {
            QueryModel queryModel = new QueryModel();
            if (cursor != null) {
                String type = cursor.getString(cursor.getColumnIndex("sync_type"));
                long value = cursor.getLong(cursor.getColumnIndex("sync_ver_code"));
                queryModel.setKey(type);
                queryModel.setValue(value);
                AppLogger.i(TAG, "we get sync info,type:" + type + ",ver_code:" + value);
            }

            return queryModel;
        }, sql.toString(), types.toArray(new String[0]));
    	
    	if(syncInfoList != null && syncInfoList.size() > 0){
    		Iterator<QueryModel> iterator = syncInfoList.iterator();
    		while(iterator.hasNext()){
    			QueryModel model = iterator.next();
    			if(model != null){
    				String type = (String) model.getKey();
    				if("my_public_info".equals(type)){
                      results.put(1, (Long) model.getValue());
	                }else if("my_private_info".equals(type)){
	                  results.put(2, (Long) model.getValue());
	                }else if("akey_assistant".equals(type)){
	                  results.put(3, (Long) model.getValue());
	                }else if("friends_list".equals(type)){
	                  results.put(4, (Long) model.getValue());
	                }else if("groups_list".equals(type)){
	                  results.put(5, (Long) model.getValue());
	                }else if("license_info".equals(type)){
	                  results.put(6, (Long) model.getValue());
					}else if("channel_info".equals(type)){
						results.put(7, (Long) model.getValue());
					}else if("global_conf".equals(type)){
						results.put(8, (Long) model.getValue());
					}
    			}
    		}
    	}
    	
    	// Fills 0 for every requested type the query did not return, so callers can unbox the slot
    	// without a null check; slots already read from the database are kept.
    	for(int i = 0; i < size;i++ ){
    		String type = types.get(i);
    		if("my_public_info".equals(type)){
              if(results.get(1) == null){
            	  results.put(1, 0L);
              }
            }else if("my_private_info".equals(type)){
              if(results.get(2) == null){
            	  results.put(2, 0L);
              }
            }else if("akey_assistant".equals(type)){
              if(results.get(3) == null){
            	  results.put(3, 0L);
              }
            }else if("friends_list".equals(type)){
              if(results.get(4) == null){
            	  results.put(4, 0L);
              }
            }else if("groups_list".equals(type)){
              if(results.get(5) == null){
            	  results.put(5, 0L);
              }
            }else if("license_info".equals(type)){
              if(results.get(6) == null){
            	  results.put(6, 0L);
              }
            } else if ("channel_info".equals(type)) {
				if (results.get(7) == null) {
					results.put(7, 0L);
				}
			}else if("global_conf".equals(type)){
				if (results.get(8) == null) {
					results.put(8, 0L);
				}
			}
    	}

    	// This runs whatever types were requested, so slot 8 can appear even when global_conf was
    	// not asked for; being the highest key, it never becomes keyAt(0).
    	if(getDbHelper().getOlderVersion() < 55){
    		results.put(8,0L);//对于版本低于55的用户，需要同步一次全局配置
		}
		return results;
	}

	/**
	 * Fetches the shared helper on first use and caches it in the field.
	 */
	private DataBaseHelper getDbHelper() {
		if(null == dbHelper){
			AppLogger.w(TAG,"dbhelper is null get again");
			dbHelper = DataBaseHelper.getDataBaseHelper();
		}
		return dbHelper;
	}

	/**
	 * Sends one AllInfoSyncIQ carrying the given slot versions and blocks the calling thread for
	 * up to 30 seconds waiting for the reply with the same stanza id. Returns that reply, or null
	 * when there is no connection, sending throws, the wait times out, the reply is another type,
	 * or it carries an error.
	 */
	public AllInfoSyncIQ getSyncInfoResponse(SparseArray<Long> localVerCodes) {
		
		AllInfoSyncIQ allInfoSyncIQ = new AllInfoSyncIQ(localVerCodes);
		
		XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
		if (connection == null) {
			AppLogger.w(TAG,"connection is null sync all failed");
				return null;
		}
		
		// The collector is created before sending so a fast reply cannot arrive unobserved; each
		// exit path below cancels it.
		StanzaCollector resultCollector = connection.createStanzaCollector(new StanzaIdFilter(allInfoSyncIQ.getStanzaId()));
		Stanza resultPacket = null;
		try {
			connection.sendStanza(allInfoSyncIQ);
		} catch (Exception e1) {
			e1.printStackTrace();
			resultCollector.cancel();
			AppLogger.w(TAG,"encounter excp(fail) when sync all ");
			return null;
		}
		AllInfoSyncIQ resultIQ = null;
		try {
			// nextResult returns null on timeout; the cast of null succeeds and the null check
			// below turns it into a null result.
			resultPacket = resultCollector.nextResult(30000L);
			resultIQ = (AllInfoSyncIQ) resultPacket;
			resultCollector.cancel();
		} catch (Exception e) {
			e.printStackTrace();
			resultCollector.cancel();
			AppLogger.w(TAG,"encounter excp(fail) when sync all result");
			if(resultPacket == null){
				AppLogger.w(TAG,"packet is null");
				return null;
			}
			// A reply of another IQ type fails the cast; its child XML is parsed only to log an
			// error text, and null is still returned.
			if(e instanceof ClassCastException){
				IQ resultIq = (IQ) resultPacket;
                String errText = null;
                try {
                    String errCode = resultIq.getChildElementXML().toString();
                    errText = ErrorTextUtils.parseErrorText(errCode);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                AppLogger.w(TAG,"query my pro text:"+errText);
			}
			return null;
		}
		
		if ( resultIQ == null ) {
			AppLogger.w(TAG,"response is null when  sync all result");
			return null;
		}

		else if (resultIQ.getError() != null) {
			// A reply carrying an error is treated the same as no reply.
			AppLogger.w(TAG,"encounter excp (err code) when sync all:" + resultIQ.getError().toString());
			return null;
		}
		
		return resultIQ;
	}

	/**
	 * Applies a friends delta in three passes (added, deleted, updated), then records the reply's
	 * version and posts FriendsSyncOverEvent. Returns -1 early, before recording the version, only
	 * for a null reply or a null list.
	 */
	public int syncFriendsListInfo(Akeychat.FriendsSyncResponse fsls){
		if(null == fsls){
			return -1;
		}

		List<Akeychat.UserPublicSyncResponse> newFriends = fsls.getAddFriendsList();
		if(newFriends == null){
			AppLogger.w(TAG,"newFriends is null sync failed");
			return -1;
		}
		
		for(int i=0 ; i < newFriends.size(); i++){
			Akeychat.UserPublicSyncResponse fpi = newFriends.get(i);
			// Entries with this exact username are skipped and never become contacts through this
			// pass.
			if(fpi.getUsername().equals("u10000000000")){
				AppLogger.w(TAG,"akey assistant in user list,ignore it");
				continue;
			}
			User friend = UserManager.getInstance().generateAFriend(fpi);
			if(null != friend){
				AppLogger.i(TAG,"add one friend:"+friend.getName()+",his ver:"+friend.getVersionCode());
				// Pending add requests for the new friend are refreshed, then the friend is added
				// to the in-memory contacts and saved to the database.
				NoticeManager.getInstance().refreshAddRequestAfterSubscribed(friend.getJID());
				UserManager.getInstance().addOneUserIntoContacters(friend);
				UserManager.getInstance().saveOrUpdateUserInDBWithoutWorker(friend);
			}
		}

		if(fsls.getDeleteFriendsCount() > 0){
			List<String>  deleteFriends = fsls.getDeleteFriendsList();
			if(deleteFriends == null){
				AppLogger.w(TAG,"deleteFriends is null sync failed");
				return -1;
			}
			AppLogger.i(TAG,"will delete friends count:"+deleteFriends.size());

			// Before deletion, remembers the stored info of each removed friend who is in no
			// group, keyed by name, for the notices generated later.
			Map<String, User> deleteUsers = new HashMap<>();
			for(String username : deleteFriends){
				if(!GroupManager.getInstance().isSomeBodyInGroups(username)){
					User friendOri = UserManager.getInstance().getUserInfoByName(username);
					deleteUsers.put(friendOri.getName(), friendOri);
				}
				// Every deleted friend leaves the in-memory contacts, whether or not they share a
				// group.
				UserManager.getInstance().removeUserFromRAM(username);
			}
			List<User> needCalcUsers = new ArrayList<>();
			//批量删除一些人
			UserManager.getInstance().batchDeleteLocalUsers(deleteFriends);

			// Second pass: a deleted friend who is still in some group is kept as a stranger,
			// using the existing contact, else one fetched from the server, else a bare user with
			// only name and JID. Every deleted friend's JID is collected for notice cleanup.
			ArrayList<String> jids = new ArrayList<>(deleteFriends.size());
			for(String name : deleteFriends){
				User contacter = UserManager.getInstance().getContacterByUserName(name);
				//如果在此群中还存在该好友，需要插入隐藏用户信息
				if(GroupManager.getInstance().isSomeBodyInGroups(name)){
					if(null == contacter){
						contacter = UserManager.getInstance().getOneStrangerFormServer(name);
						if(null == contacter){
							contacter = new User();
							contacter.setName(name);
							contacter.setJID(StringUtils2.getJidByName(name));
						}
					}
					UserManager.getInstance().addOneStrangerIntoRam(contacter);
                    needCalcUsers.add(contacter);
				}
				jids.add(StringUtils2.getJidByName(name));
			}
			// Strangers are saved in one batch, and the old notices of every deleted JID are
			// removed before any delete notice is generated, so the new notices are not removed
			// with them.
			UserManager.getInstance().batchSaveStrangerWithoutWorker(needCalcUsers);
			NoticeManager.getInstance().batchDeleteNoticesWithoutWorker(jids);
			// A delete notice is made only for JIDs that resolve to a stranger. When that stranger
			// has no nickname and info was remembered for the name, the remembered info is used.
			// Example: a stranger built bare from a name has an empty nickname, so a remembered
			// entry for that name supplies the notice details.
			for(String jid : jids){
				User user = UserManager.getInstance().getOneStrangerByJid(jid);
				if(null != user){
					if(TextUtils.isEmpty(user.getNickName())){
						User ori = deleteUsers.get(user.getName());
						if(null == ori){
							NoticeManager.getInstance().generateDeleteFriendNotice(user, "be_delete_friend_notify");
						}else {
							NoticeManager.getInstance().generateDeleteFriendNotice(ori, "be_delete_friend_notify");
						}
					}else {
						NoticeManager.getInstance().generateDeleteFriendNotice(user, "be_delete_friend_notify");
					}
				}
			}
			deleteUsers.clear();
		}

		// Updated friends only have their database record overwritten here, unlike the add pass,
		// which also adds them to the in-memory contacts.
		if(fsls.getUpdateFriendsCount() > 0){
			List<Akeychat.UserPublicSyncResponse> updateFriends = fsls.getUpdateFriendsList();
			if(updateFriends == null){
				AppLogger.w(TAG,"deleteFriends is null sync failed");
				return -1;
			}
			for(int i=0 ; i < updateFriends.size(); i++){
				Akeychat.UserPublicSyncResponse fpi = updateFriends.get(i);
				User friend = UserManager.getInstance().generateAFriend(fpi);
				if(null != friend){
					AppLogger.i(TAG,"update a friend,"+fpi.getUsername());
					UserManager.getInstance().saveOrUpdateUserInDBWithoutWorker(friend);
				}
			}
		}

		AppLogger.i(TAG, "current friends list version code:" + fsls.getVersioncode());
		updateFriendsListSyncInfo(fsls.getVersioncode());
		
		EventBus.getDefault().post(new FriendsSyncOverEvent());
		return 0;
	}

	/**
	 * Records the friends_list version under updateSyncInfo's rule that a stored version only
	 * grows.
	 */
	public void updateFriendsListSyncInfo(long versionCode){
		updateSyncInfo("friends_list", versionCode);
	}
	
	/**
	 * Inserts a row for a new type; otherwise updates it only where the stored version is lower
	 * than versionCode, so the recorded version never goes down. Example: stored 10, call with 8;
	 * the clause sync_ver_code<8 matches no row and 10 stays. The version is written into the
	 * clause as a number, while the type is bound.
	 */
	public void updateSyncInfo(String type,long versionCode){
		ContentValues cv = new ContentValues();
		cv.put("sync_ver_code", versionCode);
		if(getDbHelper().isExistsByField("sync_info", "sync_type", type)){
			getDbHelper().update("sync_info", cv, "sync_type" + "=? and " + "sync_ver_code" + "<" + versionCode, new String[]{type});
		}else{
			cv.put("sync_type", type);
			getDbHelper().insert("sync_info", cv);
		}
	}

	/**
	 * Pulls the private info on demand for an announced remote version, but only when that version
	 * is at least two above the local one. Example: remote 5, local 4 gives 4 <= 4 and returns 0
	 * with no request; remote 6, local 4 gives 5 <= 4, false, so a request is sent with slot 2
	 * (plus slot 8 for old databases). Returns -1 when no reply arrives.
	 */
	public int syncMyPrivateInfo(long remoteVersionCode) {
		ArrayList<String> types = new ArrayList<>();
		types.add("my_private_info");
		SparseArray<Long> array = getSyncInfoVersionCode(types);
		
		if(null == array){
			return -1;
		}

		// SparseArray keeps its keys in ascending order, so keyAt(0) is slot 2 even when slot 8
		// was added for an old database.
		long localVerCode = array.get(array.keyAt(0));
		
		AppLogger.w(TAG,"remote ver code:"+remoteVersionCode+",local ver code:"+localVerCode);
		
		if((remoteVersionCode - 1) <= localVerCode){
			return 0;
		}else{
			AllInfoSyncIQ allInfoSyncIQ = getSyncInfoResponse(array);
			if(null == allInfoSyncIQ){
				return -1;
			}
			int result = syncMyPrivateInfo(allInfoSyncIQ.getmAllSyncResponse().getUserPrivateSyncResponse());
			AppLogger.i(TAG,"check sync my pri info ret:"+result);
			return 0;
		}
	}

	/**
	 * Same threshold as the private variant, for the friends list in slot 4: the reply's friends
	 * delta is applied only when the remote version is at least two above the local one.
	 */
	public int syncFriendsListInfo(long remoteVersionCode) {
		ArrayList<String> types = new ArrayList<>();
		types.add("friends_list");
		SparseArray<Long> array = getSyncInfoVersionCode(types);
		
		if(null == array){
			return -1;
		}
		
		// keyAt(0) is slot 4, since a forced slot 8 sorts after it.
		long localVerCode = array.get(array.keyAt(0));
		
		AppLogger.w(TAG,"remote ver code:"+remoteVersionCode+",local ver code:"+localVerCode);
		
		if((remoteVersionCode - 1) <= localVerCode){
			return 0;
		}else{
			AllInfoSyncIQ allInfoSyncIQ = getSyncInfoResponse(array);
			if(null == allInfoSyncIQ){
				return -1;
			}
			syncFriendsListInfo(allInfoSyncIQ.getmAllSyncResponse().getFriendsSyncResponse());
			
		}
		
		return 0;
	}


	/**
	 * Same threshold for channel_info in slot 7; the reply's channel part goes to ChannelManager
	 * and its result is only logged.
	 */
	public int syncChannelListInfo(long remoteVersionCode) {
		ArrayList<String> types = new ArrayList<>();
		types.add("channel_info");
		SparseArray<Long> array = getSyncInfoVersionCode(types);

		if (null == array) {
			return -1;
		}

		// Slot 7 is the lowest key here, so keyAt(0) finds it.
		long localVerCode = array.get(array.keyAt(0));

		AppLogger.w(TAG, "remote ver code:" + remoteVersionCode + ",local ver code:" + localVerCode);

		if ((remoteVersionCode - 1) <= localVerCode) {
			return 0;
		} else {
			AllInfoSyncIQ allInfoSyncIQ = getSyncInfoResponse(array);
			if (null == allInfoSyncIQ) {
				AppLogger.w(TAG, "channel sync iq is null");
				return -1;
			}
			int result = ChannelManager.getSingleton().handleSyncChannelInfoResponse(allInfoSyncIQ.getmAllSyncResponse().getChannelsSyncResponse());
			AppLogger.i(TAG, "check channel sync result:" + result);
		}

		return 0;
	}

	/**
	 * 同步bot列表数据
	 */
	public int syncBotListInfo() {
		// Bots come from BotManager's own request, not from AllInfoSyncIQ; -1 is returned only
		// when that request yields nothing.
		Akeychat.AllBotsInfoSyncResponse abRes = BotManager.getSingleton().syncBot();
		if(null == abRes){
			AppLogger.w(TAG,"channel sync iq is null");
			return -1;
		}else{
			int result = BotManager.getSingleton().handleSyncBotInfoResponse(abRes);
			AppLogger.i(TAG,"check bot sync result:"+result);
		}
		return 0;
	}

	/**
	 * Works like getSyncInfoResponse, but sends an AllInfoCheckIQ that asks for digests of the
	 * parts flagged in existInfos, addressed with the JID pair from UserManager, and waits for
	 * Smack's default reply timeout. Also returns null when the connection is not authenticated.
	 */
	public AllInfoCheckIQ getAllInfoCheckResponse(SparseBooleanArray existInfos) {
		
		JidPair jidPair = UserManager.getIQFromTo();
		AllInfoCheckIQ allInfoCheckIQ = new AllInfoCheckIQ(existInfos, jidPair);
		
		XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
		if (connection == null || !connection.isAuthenticated()) {
			AppLogger.w(TAG,"connection is null or not authenticated sync all failed");
			return null;
		}
		
		StanzaCollector resultCollector = connection.createStanzaCollector(new StanzaIdFilter(allInfoCheckIQ.getStanzaId()));
		Stanza resultPacket = null;
		try {
			connection.sendStanza(allInfoCheckIQ);
		} catch (Exception e1) {
			e1.printStackTrace();
			resultCollector.cancel();
			AppLogger.w(TAG,"encounter excp(fail) when sync all ");
			return null;
		}
		AllInfoCheckIQ resultIQ = null;
		try {
			resultPacket = resultCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			resultIQ = (AllInfoCheckIQ) resultPacket;
			resultCollector.cancel();
		} catch (Exception e) {
			e.printStackTrace();
			resultCollector.cancel();
			AppLogger.w(TAG,"encounter excp(fail) when sync all result");
			// For a reply of another IQ type, only the error condition text is logged; every
			// exception path returns null.
			if(e instanceof ClassCastException){
				IQ resultIq = (IQ) resultPacket;
                if(null == resultIq){
                	return null;
                }
                String errText = resultIq.getError().getConditionText();
                AppLogger.w(TAG,"query my pro text:"+errText);
			}
			return null;
		}
		
		if ( resultIQ == null ) {
			AppLogger.w(TAG,"response is null when  sync all result");
			return null;
		}

		else if (resultIQ.getError() != null) {
			AppLogger.w(TAG,"encounter excp (err code) when sync all:" + resultIQ.getError().toString());
			return null;
		}
		
		return resultIQ;
	}

	/**
	 * Checks the five hashed parts, slots 1 to 5; channels, licence and global config are not part
	 * of the check.
	 */
	public int checkAllInfo() {
		SparseBooleanArray existInfos = new SparseBooleanArray(5);
		existInfos.put(1, true);
		existInfos.put(2, true);
		existInfos.put(3, true);
		existInfos.put(4, true);
		existInfos.put(5, true);
		return checkSomeInfo(existInfos);
	}

	/**
	 * Compares each server digest with the locally computed one and requests again only the parts
	 * that differ; a missing digest on either side counts as a mismatch. Returns -1 when the check
	 * request fails, 0 when all digests match, or else the result of applying the requested parts.
	 */
	public int checkSomeInfo(SparseBooleanArray existInfos) {
		AllInfoCheckIQ allInfoCheckIQ = getAllInfoCheckResponse(existInfos);
		if (null == allInfoCheckIQ) {
			AppLogger.w(TAG,"check failed we need check it again");
			return -1;
		} else {

			Akeychat.AllInfoCheckResponse all = allInfoCheckIQ.getmAllCheckResponse();
			if (null == all) {
				AppLogger.w(TAG, "check response is null check failed need check it again");
				return -1;
			}
			String pubMd5 = all.getPublicInfoMessageMd5();
			String priMd5 = all.getPrivateInfoMessageMd5();
			String axMd5 = all.getAkeyXiaomiInfoMessageMd5();
			String friMd5 = all.getFriendsMessageMd5();
			String gMd5 = all.getMucroomsMessageMd5();

			// All five local digests are computed whatever was flagged, and each computation reads
			// sync_info once.
			String lpm = calculatePublicInfoMd5();
			String lprm = calculatePrivateInfoMd5();
			String laxm = calculateAkeyAssistantInfoMd5();
			String lfm = calculateFriendInfoMd5();
			String lgm = calculateGroupInfoMd5();
			
			// Each mismatched slot goes into the request with version 0 rather than its stored
			// version; matching slots are left out of the request.
			SparseArray<Long> mustUpdateInfo = new SparseArray<>(5);

			if (null == pubMd5 || null == lpm || !pubMd5.equals(lpm)) {
				AppLogger.w(TAG, "public info excp need sync it,server-pub-md5:" + pubMd5 + ",local-pub-md5:" + lpm);
				mustUpdateInfo.put(1, 0L);
			} else {
				AppLogger.i(TAG, "result is same,local-pub-md5:" + lpm + ",server-md5:" + pubMd5);
			}

			if (null == priMd5 || null == lprm || !priMd5.equals(lprm)) {
				AppLogger.w(TAG, "private info excp need sync it,server-pri-md5:" + priMd5 + ",local-pri-md5:" + lprm);
				mustUpdateInfo.put(2, 0L);
			} else {
				AppLogger.i(TAG, "result is same,local-pri-md5:" + lprm + ",server-md5:" + priMd5);
			}

			if (null == axMd5 || null == laxm || !axMd5.equals(laxm)) {
				AppLogger.w(TAG, "xiaomi info excp need sync it,server-x-md5:" + axMd5 + ",local-x-md5:" + laxm);
				mustUpdateInfo.put(3, 0L);
			} else {
				AppLogger.i(TAG, "result is same,local-xiaomi-md5:" + laxm + ",server-md5:" + axMd5);
			}

			if (null == friMd5 || null == lfm || !friMd5.equals(lfm)) {
				AppLogger.w(TAG, "friend info excp need sync it,server-f-md5:" + friMd5 + ",local-f-md5:" + lfm);
				mustUpdateInfo.put(4, 0L);
			} else {
				AppLogger.i(TAG, "result is same,local-friends-md5:" + lfm + ",server-md5:" + friMd5);
			}

			if (null == gMd5 || null == lgm || !gMd5.equals(lgm)) {
				AppLogger.w(TAG, "group info excp need sync it,server-g-md5:" + gMd5 + ",local-g-md5:" + lgm);
				mustUpdateInfo.put(5, 0L);
			} else {
				AppLogger.i(TAG, "result is same,local-group-md5:" + lgm + ",server-md5:" + gMd5);
			}

			// When every digest matches, nothing is requested and 0 is returned.
			if (mustUpdateInfo.size() > 0) {
				AllInfoSyncIQ mResponse = getSyncInfoResponse(mustUpdateInfo);
				if (null == mResponse) {
					AppLogger.w(TAG,"sync-info-check-result is null");
					return -1;
				} else {
					return handleSyncInfoResponse(mResponse);
				}
			} else {
				AppLogger.i(TAG, "everything is ok do not need sync anything");
			}
		}

		return 0;
	}
	
	/**
	 * Applies a reply triggered by the check. Unlike syncData it compares no versions: every part
	 * present is applied in full, results are OR-ed so any -1 gives -1, and private extras run
	 * last, after friends and groups.
	 */
	private int handleSyncInfoResponse(AllInfoSyncIQ mResponse) {

		if (null == mResponse) {
			AppLogger.w(TAG,"error data check sync-info-failed");
			return -1;
		}

		Akeychat.AllSyncResponse item = mResponse.getmAllSyncResponse();
		if (null == item) {
			AppLogger.w(TAG,"all sync response is null");
			return -1;
		}
		int ret = 0;
		if (item.hasUserPublicSyncResponse()) {
			ret = applyPublicInfo(item.getUserPublicSyncResponse());
			AppLogger.i(TAG,"after handle pub info,ret:"+ret);
		}else{
			AppLogger.i(TAG,"pub info is correct pass check");
		}
		
		if (item.hasUserPrivateSyncResponse()) {
			ret = ret | applyPrivateInfo(item.getUserPrivateSyncResponse());
			AppLogger.i(TAG,"after handle pri info,ret:"+ret);
		}else{
			AppLogger.i(TAG,"pri info is correct pass check");
		}
		
		if (item.hasAkeyXiaomiSyncResponse()) {
			ret = ret | applyAkeyXiaomiInfo(item.getAkeyXiaomiSyncResponse());
			AppLogger.i(TAG,"after handle xiaomi info,ret:"+ret);
		}else{
			AppLogger.i(TAG,"xiao mi info is correct pass check");
		}

		if (item.hasFriendsSyncResponse()) {
			ret = ret | applyFriendsInfo(item.getFriendsSyncResponse());
			AppLogger.i(TAG,"after handle friend info,ret:"+ret);
		}else{
			AppLogger.i(TAG,"friend info is correct pass check");
		}
		
		if (item.hasMucRoomSyncResponse()) {
			ret = ret | applyGroupsInfo(item.getMucRoomSyncResponse());
			AppLogger.i(TAG,"after handle group info,ret:"+ret);
		}else{
			AppLogger.i(TAG,"group info is correct pass check");
		}

		if (item.hasUserPrivateSyncResponse()) {
			handlePrivateExtras(item.getUserPrivateSyncResponse());
		}
		
		return ret;
	}

	/**
	 * Updates the current user object in place from a full public info. Absent sex becomes Male,
	 * and absent remark, region, photos, binding id and public key become empty strings. Absent
	 * nickname, platform, app version, phone switch, akey id, passcode, screenshot punish,
	 * department and group keep their old values.
	 */
	private int applyPublicInfo(Akeychat.UserPublicSyncResponse publicInfo) {
		
		if(null == publicInfo){
			AppLogger.w(TAG,"public info response is null sync-pub failed");
			return -1;
		}

		// getUserMe is dereferenced without a check, so a current user must exist.
		User user = UserManager.getInstance().getUserMe();
		
		if(publicInfo.hasUsername()){
			user.setName(publicInfo.getUsername());
			user.setJID(StringUtils2.getJidByName(user.getName()));
		}
		if(publicInfo.hasVersioncode()){
			user.setVersionCode(publicInfo.getVersioncode());
		}
		
		if(publicInfo.hasNickname()){
			user.setNickName(publicInfo.getNickname());
		}
		
		if(publicInfo.hasSex()){
			// The stored Male default is later sent back by calculatePublicInfoMd5 as the user's
			// sex.
			user.setGender(publicInfo.getSex().toString());
		}else{
			user.setGender(Akeychat.Sex.Male.toString());
		}
		
		if(publicInfo.hasRemark()){
			user.setRemark(publicInfo.getRemark());
		}else{
			user.setRemark("");
		}
		
		if(publicInfo.hasRegion()){
			user.setRegion(publicInfo.getRegion());
		}else{
			user.setRegion("");
		}
		
		if(publicInfo.hasPhotoThumbUrl()){
			user.setHeadImgThumb(publicInfo.getPhotoThumbUrl());
		}else{
			user.setHeadImgThumb("");
		}
		
		if(publicInfo.hasPhotoOriginalUrl()){
			user.setHeadImgOrignal(publicInfo.getPhotoOriginalUrl());
		}else{
			user.setHeadImgOrignal("");
		}
		
		if(publicInfo.hasBindingId()){
			user.setBindingID(publicInfo.getBindingId());
		}else{
			user.setBindingID("");
		}
		if(publicInfo.hasPublicKey()){
			user.setPublicKey(publicInfo.getPublicKey());
		}else{
			user.setPublicKey("");
		}
		if(publicInfo.hasAppPlt()){
			user.setmPlatform(publicInfo.getAppPlt().toString());
		}
		if(publicInfo.hasAppVer()){
			user.setAppVer(publicInfo.getAppVer());
		}
		if(publicInfo.hasShowPhoneSwitch()){
			// Stored as the text of the boolean, for example "true".
			user.setShowPhoneNumber(publicInfo.getShowPhoneSwitch()+"");
		}
		
		if(publicInfo.hasAkeyid()){
			user.setAkeyId(publicInfo.getAkeyid());
		}else
		{
			AppLogger.w(TAG, "no akey id:" + user.getName());
		}

		if(publicInfo.hasPasscode()){
			user.setPasscodeSwitch(publicInfo.getPasscode());
		}

        if(publicInfo.hasScreenshotPunish()){
            user.setScreenShotPunish(publicInfo.getScreenshotPunish());
        }

		// Department details are filled in straight after the id is set.
		if(publicInfo.hasDepartmentId()){
			user.setmDepartment(publicInfo.getDepartmentId());
			UserManager.getInstance().inflateUserDepartmentInfoAfterSetDepartmentId(user, false);
		}

		if(publicInfo.hasGroup()){
			user.setmGroup(publicInfo.getGroup());
		}

		// The user is installed and its version recorded only after all fields are set; the
		// recorded version is the one the user holds, which is the reply's when the reply has one.
		UserManager.getInstance().setUserMe(user);
		updateSyncInfo("my_public_info", user.getVersionCode());
		UserManager.getInstance().updateVersionAndPlatformInfo();
		
		return 0;
	}
	
	/**
	 * Null guard, then the same path as a version-driven private sync, including recording the
	 * version.
	 */
	private int applyPrivateInfo(Akeychat.UserPrivateSyncResponse privateInfo) {
		
		if(null == privateInfo){
			AppLogger.w(TAG,"private info response is null sync-pri failed");
			return -1;
		}
		
		return syncMyPrivateInfo(privateInfo);
	}

	/**
	 * Null guard, then the same path as a version-driven assistant sync.
	 */
	private int applyAkeyXiaomiInfo(Akeychat.AkeyXiaomiSyncResponse akeyAssistantInfo) {
		
		if(null == akeyAssistantInfo){
			AppLogger.w(TAG,"xiaomi info response is null sync-pri failed");
			return -1;
		}
		
		return syncAkeyXiaoMiInfo(akeyAssistantInfo);
	}
	
	/**
	 * Reconciles the full friend list sent by the server. Each listed friend is created when
	 * missing locally, or overwritten when compareFriendInfo reports a difference. Names are
	 * collected in dirty, local friends absent from it are then deleted in one batch, and the
	 * version is recorded last.
	 */
	private int applyFriendsInfo(Akeychat.FriendsSyncResponse friendsListInfo) {
		
		if (null == friendsListInfo) {
			AppLogger.w(TAG,"friend info response is null sync-pri failed");
			return -1;
		}

		List<Akeychat.UserPublicSyncResponse> list = friendsListInfo.getAddFriendsList();
		if (null == list) {
			AppLogger.w(TAG,"this is illegal ,do not continue check friend data.");
			return -1;
		}

		int mSize = list.size();
		// Map used as a set of the server's friend names; each value equals its key.
		Map<String, String> dirty = new HashMap<>(mSize);

		for (int i = 0; i < mSize; i++) {
			Akeychat.UserPublicSyncResponse publicInfo = list.get(i);

			if (null == publicInfo) {
				AppLogger.w(TAG,"data is null,index of:"+ i);
				continue;
			}

			String name = publicInfo.getUsername();
			dirty.put(name, name);

			User originUser = UserManager.getInstance().getContacterByUserName(name);
			if (null == originUser) {
				originUser = UserManager.getInstance().generateAFriend(publicInfo);
				UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(originUser);
				AppLogger.w(TAG,"local user miss:"+ originUser.getName());
			} else {
				User user = UserManager.getInstance().inflateFriend(publicInfo);
				if (originUser.compareFriendInfo(user)){
					AppLogger.i(TAG,"we think local and server user are same:"+originUser.getName());
				} else {
					AppLogger.w(TAG,"local user info:"+originUser+",server user info:"+user);
					UserManager.getInstance().updateOldUserByNewUser(originUser,user);
					// The stick flag is taken from the existing record, not from the server's
					// data.
					user.setStick(originUser.getStick());
					UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(user);
				}
			}
		}

		List<User> friendList = UserManager.getInstance().getFriendList();
		List<String> localList = null;
		if(friendList == null || friendList.size() == 0){
			Map<String, CharSequence> map = MessageCache.getInstance().getTempSaveMapList();
			if(map != null){
				map.clear();
			}
			for(String name : dirty.keySet()){
				if ("customerservice".equals(name))
					continue;
				if(localList == null){
					localList = new ArrayList<>();
				}
				localList.add(name);
			}
		}else{
			// Local friends the server did not name are queued for deletion, and their entries in
			// MessageCache's temp-save map are removed by JID.
			for (User user : friendList) {
				String name = user.getName();
				String value = dirty.get(name);
				if (null == value) {
					if(localList == null)
						localList = new ArrayList<>();
					MessageCache.getInstance().getTempSaveMapList().remove(user.getJID());
					localList.add(name);
				}
			}
		}
		if(localList != null && localList.size() > 0){
			UserManager.getInstance().batchDeleteLocalUsers(localList);
		}
		
		updateSyncInfo("friends_list", friendsListInfo.getVersioncode());
		return 0;
	}
	
	/**
	 * Reconciles the full group list like applyFriendsInfo. Strangers in the reply are handled
	 * first, then each listed group is created, or replaced when compareGroupInfo reports a
	 * difference (keeping the stick flag), and finally local groups missing from the reply are
	 * deleted.
	 */
	private int applyGroupsInfo(Akeychat.MucRoomSyncResponse groupsListInfo){
		if(null == groupsListInfo){
			AppLogger.w(TAG,"group info response is null sync-pri failed");
			return -1;
		}

		GroupManager.getInstance().handleStranger(groupsListInfo);

		List<Akeychat.MucRoomInfo> list = groupsListInfo.getAddMucRoomsList();
		if (null == list) {
			AppLogger.w(TAG, "this is illegal ,do not continue check group data.");
			return -1;
		}

		int mSize = list.size();
		Map<String, String> dirty = new HashMap<>(mSize);

		for (int i = 0; i < mSize; i++) {
			Akeychat.MucRoomInfo info = list.get(i);

			if (null == info) {
				AppLogger.w(TAG, "data is null,index of:" + i);
				continue;
			}

			String mucRoom = info.getMucroommname();
			dirty.put(mucRoom, mucRoom);

			Group origin = GroupManager.getInstance().getGroupBySimpleName(mucRoom);
			if (null == origin) {
				Group group = GroupManager.getInstance().generateAGroup(info);
				GroupManager.getInstance().saveGroupIntoDB(group);
				AppLogger.i(TAG, "local group miss:" + group.getSimpleName());
			} else {
				// A group is built from the reply in both branches, but only one that differs is
				// written to memory and the database.
				Group user = GroupManager.getInstance().generateAGroup(info);
				if (!origin.compareGroupInfo(user)){
					user.setStick(origin.getStick());
					GroupManager.getInstance().addGroupIntoRamAndDB(user);
				} else {
					AppLogger.i(TAG,"we think local group info and server info are same:"+origin.getSimpleName());
				}
			}
		}

		Map<String, Group> groups = GroupManager.getInstance().getGroups();
		ArrayList<String> localList = new ArrayList<>();

		// An empty server list means every local group is deleted. Example: a reply with no rooms
		// and three local groups sends all three names to deleteGroups.
		if (dirty.size() == 0) {
			AppLogger.w(TAG, "we think you are nothing group so delete all your local group data");
			if (groups != null)
				for (Map.Entry<String, Group> entry : groups.entrySet()) {
					localList.add(entry.getValue().getName());
				}
		} else if (groups != null) {
			// Groups are matched by simple name but deleted by full name.
			for (String str : groups.keySet()) {
				Group group = groups.get(str);
				String name = group.getName();
				String value = dirty.get(group.getSimpleName());
				if (value == null) {
					localList.add(name);
				}
			}
		}
		if (localList.size() > 0) {
			GroupManager.getInstance().deleteGroups(localList);
		}

		updateSyncInfo("groups_list", groupsListInfo.getVersioncode());
		return 0;
	}

	/**
	 * Rebuilds the public info message from local state and hashes it: protobuf bytes, then Base64
	 * text, then MD5. checkSomeInfo compares the result with the server's digest, so which fields
	 * are set, and under which conditions, decides whether the two can match. Optional strings are
	 * set only when non-empty.
	 */
	private String calculatePublicInfoMd5() {
		Akeychat.UserPublicSyncResponse.Builder userPublicSyncResponseBuilder = Akeychat.UserPublicSyncResponse.newBuilder();
		User user = UserManager.getInstance().getUserMe();
		userPublicSyncResponseBuilder.setUsername(user.getName());

		ArrayList<String> types = new ArrayList<>();
		types.add("my_public_info");
		SparseArray<Long> array = getSyncInfoVersionCode(types);
		
		// The version comes from sync_info slot 1, not from the user object.
		userPublicSyncResponseBuilder.setVersioncode(array.get(1));
		userPublicSyncResponseBuilder.setNickname(user.getNickName());
		userPublicSyncResponseBuilder.setSex(User.transformSex(user.getGender()));
		
		if(!TextUtils.isEmpty(user.getRemark())){
			userPublicSyncResponseBuilder.setRemark(user.getRemark());
		}
		if(!TextUtils.isEmpty(user.getRegion())){
			userPublicSyncResponseBuilder.setRegion(user.getRegion());
		}
		if(!TextUtils.isEmpty(user.getHeadImgThumb())){
			userPublicSyncResponseBuilder.setPhotoThumbUrl(user.getHeadImgThumb());
		}
		if(!TextUtils.isEmpty(user.getHeadImgOrignal())){
			userPublicSyncResponseBuilder.setPhotoOriginalUrl(user.getHeadImgOrignal());
		}
		if(!TextUtils.isEmpty(user.getBindingID())){
			userPublicSyncResponseBuilder.setBindingId(user.getBindingID());
		}
		if(!TextUtils.isEmpty(user.getPublicKey())){
			userPublicSyncResponseBuilder.setPublicKey(user.getPublicKey());
		}
		if(!TextUtils.isEmpty(user.getmPlatform())){
			userPublicSyncResponseBuilder.setAppPlt(User.transformPlatform(user.getmPlatform()));
		}
		if(!TextUtils.isEmpty(user.getAppVer())){
			userPublicSyncResponseBuilder.setAppVer(user.getAppVer());
		}
		// Booleans are set unconditionally, so they are part of the digest even when false.
		userPublicSyncResponseBuilder.setShowPhoneSwitch(user.isShowPhoneNumber());
		if(!TextUtils.isEmpty(user.getAkeyId())){
			userPublicSyncResponseBuilder.setAkeyid(user.getAkeyId());
		}
		userPublicSyncResponseBuilder.setPasscode(user.getPasscodeSwitch());

		userPublicSyncResponseBuilder.setScreenshotPunish(user.isScreenShotPunish());

		Akeychat.UserPublicSyncResponse response = userPublicSyncResponseBuilder.build();
		byte[] data = response.toByteArray();
		return Md5Util.MD5Encode(Base64Codec.encodeBytes(data));
	}

	/**
	 * Hashes the private info the same way. The push status, alias and focus lists are sorted by
	 * id before they are added, so the digest does not depend on the order the managers return
	 * them in; changing any field or the sort order changes the digest.
	 */
	public String calculatePrivateInfoMd5() {
		Akeychat.UserPrivateSyncResponse.Builder userPrivateSyncResponseBuilder = Akeychat.UserPrivateSyncResponse.newBuilder();
		userPrivateSyncResponseBuilder.setUsername(AppConfigManager.getInstance().getUsername());
		ArrayList<String> types = new ArrayList<>();
		types.add("my_private_info");
		SparseArray<Long> array = getSyncInfoVersionCode(types);
		userPrivateSyncResponseBuilder.setVersioncode(array.get(2));
		userPrivateSyncResponseBuilder.setSendDestroyReceipts(AppConfigManager.getInstance().getPrivacyDestroySwitch());
		userPrivateSyncResponseBuilder.setSendRecvReadReceipts(AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch());
		userPrivateSyncResponseBuilder.setShowReceiptsLabel(AppConfigManager.getInstance().getPrivacyShowSwitch());
		userPrivateSyncResponseBuilder.setSecurityModeAutoClose(AppConfigManager.getInstance().isSecurityAutoClose());
		userPrivateSyncResponseBuilder.setAppLock(AKeyManager.appLockModeTransform(AppConfigManager.getInstance().getLockMode()));
		String alp = AppConfigManager.getInstance().getPatternUnlockCode();
		if (!TextUtils.isEmpty(alp)) {
			userPrivateSyncResponseBuilder.setAppLockPattern(alp);
		}
		userPrivateSyncResponseBuilder.setAutoScanABKey(AppConfigManager.getInstance().isScanABKey());
		userPrivateSyncResponseBuilder.setPhonesearch(AppConfigManager.getInstance().getSearchPhoneNum());
		userPrivateSyncResponseBuilder.setAkeyidsearch(AppConfigManager.getInstance().getSearchAsimId());
		User userMe = UserManager.getInstance().getUserMe();
		String securityPhone = userMe.getSecurityPhone();
		if (!TextUtils.isEmpty(securityPhone)) {
			userPrivateSyncResponseBuilder.setSecurityphone(securityPhone);
		}
		userPrivateSyncResponseBuilder.setPushsoundswitch(AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch());

		Akeychat.UserPrivateWithProperties.Builder propertiesBuilder = Akeychat.UserPrivateWithProperties.newBuilder();
		// Group entries are appended to the list UserManager returns, so that list has to be
		// mutable.
		List<Akeychat.UserPrivateWithBoolean> list = UserManager.getInstance().getPushSwitchList();
		list.addAll(GroupManager.getInstance().getPushSwitchList());

		if (list.size() > 0) {
			Collections.sort(list, (upwb1, upwb2) -> upwb1.getWithId().compareTo(upwb2.getWithId()));
			for (Akeychat.UserPrivateWithBoolean aList : list) {
				propertiesBuilder.addPushstatus(aList);
			}
		}

		List<Akeychat.UserPrivateWithString> aliasList = UserManager.getInstance().getAliasList();
		if (null != aliasList && aliasList.size() > 0) {
			Collections.sort(aliasList, (string1, string2) -> string1.getWithId().compareTo(string2.getWithId()));
			for (Akeychat.UserPrivateWithString anAlist : aliasList) {
				propertiesBuilder.addAlias(anAlist);
			}
		}

		List<Akeychat.UserPrivateWithString> focusList = GroupManager.getInstance().getFocusList();
		if (null != focusList && focusList.size() > 0) {
			Collections.sort(focusList, (string1, string2) -> string1.getWithId().compareTo(string2.getWithId()));
			for (Akeychat.UserPrivateWithString focus : focusList) {
				propertiesBuilder.addFocusList(focus);
			}
		}
		userPrivateSyncResponseBuilder.setWithProperties(propertiesBuilder.build());

		userPrivateSyncResponseBuilder.setSecModeSwitchHidden(AppConfigManager.getInstance().isSecModeSwitchHide());
		userPrivateSyncResponseBuilder.setPasscodeAuthTouchID(AppConfigManager.getInstance().getTouchId());
		userPrivateSyncResponseBuilder.setPublicSwitch(AppConfigManager.getInstance().getPublicSwitch());

		String IDNO = AppConfigManager.getInstance().getIDNO();
		if (!TextUtils.isEmpty(IDNO)) {
			userPrivateSyncResponseBuilder.setIdCard(IDNO);
		}

		Akeychat.UserPrivateSyncResponse response = userPrivateSyncResponseBuilder.build();
		byte[] data = response.toByteArray();
		return Md5Util.MD5Encode(Base64Codec.encodeBytes(data));
	}

	/**
	 * Hashes the contact stored as customerservice; its fields are read without a null check, so
	 * that contact must exist.
	 */
	public String calculateAkeyAssistantInfoMd5() {
		User contacterByUserName = UserManager.getInstance().getContacterByUserName("customerservice");
		Akeychat.AkeyXiaomiSyncResponse.Builder akeyXiaomiSyncResponseBuilder = Akeychat.AkeyXiaomiSyncResponse.newBuilder();
		akeyXiaomiSyncResponseBuilder.setUsername(contacterByUserName.getName());
		ArrayList<String> types = new ArrayList<>();
		types.add("akey_assistant");
		SparseArray<Long> array = getSyncInfoVersionCode(types);
		akeyXiaomiSyncResponseBuilder.setVersioncode(array.get(3));
		akeyXiaomiSyncResponseBuilder.setNickname(contacterByUserName.getNickName());
		akeyXiaomiSyncResponseBuilder.setSex(User.transformSex(contacterByUserName.getGender()));

		String remark = contacterByUserName.getRemark();
		if (!TextUtils.isEmpty(remark)) {
			akeyXiaomiSyncResponseBuilder.setRemark(remark);
		}
		String rigion = contacterByUserName.getRegion();
		if (!TextUtils.isEmpty(rigion)) {
			akeyXiaomiSyncResponseBuilder.setRegion(rigion);
		}
		String phototThum = contacterByUserName.getHeadImgThumb();
		if (!TextUtils.isEmpty(phototThum)) {
			akeyXiaomiSyncResponseBuilder.setPhotoThumbUrl(phototThum);
		}
		String photoOri = contacterByUserName.getHeadImgOrignal();
		if (!TextUtils.isEmpty(photoOri)) {
			akeyXiaomiSyncResponseBuilder.setPhotoOriginalUrl(photoOri);
		}
		Akeychat.AkeyXiaomiSyncResponse response = akeyXiaomiSyncResponseBuilder.build();
		byte[] data = response.toByteArray();
		return Md5Util.MD5Encode(Base64Codec.encodeBytes(data));
	}

	/**
	 * Hashes the local friend list, sorted by username, together with the stored friends_list
	 * version.
	 */
	public String calculateFriendInfoMd5() {
		Akeychat.FriendsSyncResponse.Builder friendsSyncResponseBuilder = Akeychat.FriendsSyncResponse.newBuilder();
		ArrayList<String> types = new ArrayList<>();
		types.add("friends_list");
		SparseArray<Long> array = getSyncInfoVersionCode(types);
		friendsSyncResponseBuilder.setVersioncode(array.get(4));
		List<Akeychat.UserPublicSyncResponse> friendInfoList = UserManager.getInstance().getFriendInfoList();
		if (null != friendInfoList && friendInfoList.size() > 0) {
			Collections.sort(friendInfoList, (response1, response2) -> response1.getUsername().compareTo(response2.getUsername()));
			for (Akeychat.UserPublicSyncResponse friendInfo : friendInfoList) {
				friendsSyncResponseBuilder.addAddFriends(friendInfo);
			}
		}
		Akeychat.FriendsSyncResponse response = friendsSyncResponseBuilder.build();
		byte[] data = response.toByteArray();
		return Md5Util.MD5Encode(Base64Codec.encodeBytes(data));
	}

	/**
	 * Hashes the local groups, sorted by room name, together with the stored groups_list version.
	 */
	public String calculateGroupInfoMd5() {
		Akeychat.MucRoomSyncResponse.Builder mucRoomsSyncResponseBuilder = Akeychat.MucRoomSyncResponse.newBuilder();
		ArrayList<String> types = new ArrayList<>();
		types.add("groups_list");
		SparseArray<Long> array = getSyncInfoVersionCode(types);
		mucRoomsSyncResponseBuilder.setVersioncode(array.get(5));
		List<Akeychat.MucRoomInfo> groupInfoList = GroupManager.getInstance().getGroupInfoList();
		if (null != groupInfoList && groupInfoList.size() > 0) {
			Collections.sort(groupInfoList, (info1, info2) -> info1.getMucroommname().compareTo(info2.getMucroommname()));
			for (Akeychat.MucRoomInfo aGList : groupInfoList) {
				mucRoomsSyncResponseBuilder.addAddMucRooms(aGList);
			}
		}
		Akeychat.MucRoomSyncResponse response = mucRoomsSyncResponseBuilder.build();
		byte[] inputData = response.toByteArray();
		return Md5Util.MD5Encode(Base64Codec.encodeBytes(inputData));
	}

	/**
	 * Makes prepareForSyncCheck schedule the check only once until destroy resets it.
	 */
	private boolean syncCheckPrepared = false;
	/**
	 * Observer of the pending timer, kept so it can be disposed.
	 */
	private SafeObserver<Long> syncCheckDisposable;

	/**
	 * Schedules one data check 30 seconds later on the io scheduler. The check runs only when more
	 * than a day has passed since the time stored under check_sync, and that time advances only
	 * when checkAllInfo returns 0, so a failed check runs again the next time it is scheduled.
	 */
	public void prepareForSyncCheck(){
		if(syncCheckPrepared){
			AppLogger.w(TAG,"had checked");
			return;
		}
		syncCheckPrepared = true;
		// Any earlier observer is disposed before the field is replaced.
		if(null != syncCheckDisposable && !syncCheckDisposable.isDisposed()){
			syncCheckDisposable.dispose();
		}
		AppLogger.i(TAG,"prepare for sync check");
		syncCheckDisposable = new SafeObserver<Long>() {
			@Override
			public void onComplete() {
				AppLogger.i(TAG,"sync-check-complete");
			}

			@Override
			public void onNext(Long aLong) {
				AppLogger.i(TAG,"start sync-data-check");
				// 0 when nothing is stored, so the first check always runs.
				long lastDataCheckTime = getLastDataCheckTime();
				// check at most once a day
				if ((TimeUtils.getRightTime() - lastDataCheckTime) > 86400000L) {
					if(checkAllInfo() == 0){
						long result = updateCheckTimeIntoDatabase(TimeUtils.getRightTime());
						AppLogger.i(TAG, "check data time update result:" + result);
					}
				} else {
					AppLogger.w(TAG, "last check time:" + lastDataCheckTime + "(" + TimeUtils.getMillon(lastDataCheckTime) + "),do not need check");
				}
			}
		};
		// The timer emits a single value and completes, so onNext runs once per scheduling.
		Observable.timer(30, TimeUnit.SECONDS, Schedulers.io())
				.subscribe(syncCheckDisposable);
	}

	/**
	 * Reads the last successful check time from simple_data; a null result means there is no row.
	 */
	public long getLastDataCheckTime() {
		Long time = getDbHelper().queryForObject((cursor, rowNum) -> cursor.getLong(cursor.getColumnIndex("value")),
				"SELECT * FROM simple_data WHERE key=?", new String[]{"check_sync"});
		
		if(null == time){
			AppLogger.w(TAG,"time is null");
			return 0;
		}
		return time;
	}
	
	/**
	 * Updates or inserts the check_sync row; returns the update count or the insert result.
	 */
	public long updateCheckTimeIntoDatabase(long value) {
		ContentValues cv = new ContentValues();
		cv.put("key", "check_sync");
		cv.put("value", value);
		if (getDbHelper().isExistsByField("simple_data", "key", "check_sync"))  {
			return getDbHelper().update("simple_data", cv, "key=?", new String[] { "check_sync"});
		} else {
			return getDbHelper().insert("simple_data", cv);
		}
	}

	/**
	 * A null sid is replaced by the session id of the current user's own session before the query.
	 */
	public Map.Entry<Long,Long> queryAkeyCloudCapacity(String sid){
		if(null == sid){
			User me = UserManager.getInstance().getUserMe();
			sid = SessionManager.getInstance().getAKSession(me.getJID()).getSessionId();
		}
		return querySeaweedCapacity(sid);
	}

	/**
	 * Sends a capacity request and waits for Smack's default reply timeout. Returns current and
	 * max capacity as a pair, or null on no connection, timeout, wrong reply type or exception;
	 * finally cancels the collector in every case.
	 */
	public Map.Entry<Long,Long> querySeaweedCapacity(String sid) {
		XMPPConnection conn = ConnectionManager.Companion.getInstance().getConnection();
		if(null == conn){
			AppLogger.w(TAG,"connection is null");
			return null;
		}
		SeaweedfsCapacityIQ request = new SeaweedfsCapacityIQ(sid);
		StanzaCollector resultCollector = conn.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
		try{
			conn.sendStanza(request);
			Stanza result = resultCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			if(result instanceof SeaweedfsCapacityIQ){
				SeaweedfsCapacityIQ capacityResult = (SeaweedfsCapacityIQ) result;
				Akeychat.GetSeaweedfsCapacityResponse response = capacityResult.getmResponse();
				return new AbstractMap.SimpleEntry<>(response.getCurrentcapacity(), response.getMaxcapacity());
			}else{
				AppLogger.w(TAG,"query seaweed capacity reply time out,packet error");
			}
		}catch (Exception e){
			AppLogger.w(TAG,"query seaweed capacity failed");
			e.printStackTrace();
		}finally {
			resultCollector.cancel();
		}

		return null;
	}

	/**
	 * Disposes any pending check so it does not fire after teardown. The next sign-in schedules
	 * it again.
	 */
	public void destroy(){
		// Reset first so that the next prepareForSyncCheck schedules again even when nothing was
		// pending.
		syncCheckPrepared = false;
		if(null != syncCheckDisposable && !syncCheckDisposable.isDisposed()){
			syncCheckDisposable.dispose();
		}
	}
}
