/*
 * Keeps every known EnterpriseInfo in a concurrent map keyed by enterprise id and tracks one of
 * them as current. loadEnterprise parses stored JSON strings and picks the one with the latest
 * chooseTime, while setCurrentEnterprise sets one directly. Both pass the current enterprise's ip
 * and port to ServerConfig. The map stays null until loadEnterprise or addOneEnterpriseInfo first
 * runs.
 */
package app.im.module;

import app.chat.utils.AppLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 企业管理
 */
public class EnterpriseManager {

    private String logTag = "EnterpriseConfig";


    /**
     * 当前的企业
     */
    private EnterpriseInfo currentEnterprise;

    /**
     * 存放所有的企业信息
     */
    private ConcurrentMap<String,EnterpriseInfo> enterpriseMap;

    public EnterpriseInfo getCurrentEnterpriseInfo() {
        return currentEnterprise;
    }

    public ConcurrentMap<String, EnterpriseInfo> getmEnterpriseMap() {
        return enterpriseMap;
    }

    /**
     * 从本地加载企业 入口!
     *
     */
    public void loadEnterprise(Map<String,String> map) {
        if (map == null) {
            AppLogger.w(logTag, "enterprises is null");
            return;
        }
        if (enterpriseMap == null) {
            enterpriseMap = new ConcurrentHashMap<>();
        }

        // The outer key is used only to fetch the string; each entry is stored under the id parsed
        // from its JSON.
        for (String eid : map.keySet()) {
            String enterpriseStr = map.get(eid);
            EnterpriseInfo enterpriseInfo = EnterpriseInfo.loadEnterpriseInfo(enterpriseStr);
            if(enterpriseInfo != null) {
                if (currentEnterprise == null) {
                    currentEnterprise = enterpriseInfo;
                } else { // 时间最新的!
                    // Strict less-than keeps the earlier candidate on a tie; with times 100 and
                    // 200 the 200 entry wins. A current enterprise set before this call is
                    // compared too.
                    if (currentEnterprise.chooseTime < enterpriseInfo.chooseTime) {
                        currentEnterprise = enterpriseInfo;
                    }
                }

                enterpriseMap.put(enterpriseInfo.enterpriseId, enterpriseInfo);
                AppLogger.i(logTag, "load enterprise:" + enterpriseInfo.toString());
            } else {
                AppLogger.w(logTag, "invalid enterprise info:"+enterpriseStr);
            }
        }

        if (currentEnterprise != null) {
            ServerConfig.setDiscoverUrl(currentEnterprise.ip);
            ServerConfig.setDiscoverPort(currentEnterprise.port);
        }
    }

    //主动添加!
    public void addOneEnterpriseInfo(EnterpriseInfo info){
        // Does not change the current enterprise. info and its id must be non-null, because
        // ConcurrentHashMap rejects null keys and values.
        if(enterpriseMap == null){
            enterpriseMap = new ConcurrentHashMap<>();
        }
        enterpriseMap.put(info.enterpriseId,info);
    }

    /**
     * 当前企业的设置!
     * @param info
     */
    public void setCurrentEnterprise(EnterpriseInfo info) {
        if (info != null) {
            currentEnterprise = info;
            //设置当前服务器
            ServerConfig.setDiscoverUrl(currentEnterprise.ip);
            ServerConfig.setDiscoverPort(currentEnterprise.port);
        } else {
            AppLogger.w(logTag,"your info is null set cancel");
        }
    }

}
