/*
 * Holds connection settings and feature flags read from the server's JSON document: the xmpp, sip,
 * appserver, cloudfs, mcu, serverinfo, functioninfo, three and product_info sections. The static
 * loads method builds an instance by reading each section in turn and keeps the raw text. It marks
 * the result effective only if every step runs without an exception. The xmpp, sip and appserver
 * sections are required, because a missing one fails on the next read. The other sections are read
 * only when their key is present. The discover URL and port are static, so every instance shares
 * them, and they are set apart from loads.
 */
package app.im.module;

import app.chat.utils.AppLogger;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.atomic.AtomicReference;

public class ServerConfig {

	// xmpp server
	private String xmppIP = null;
	/**
	 * Stays -1 unless loads reads a port from the xmpp section; the sip and appserver ports share
	 * this default, while the other int ports default to 0.
	 */
	private int xmppPort = -1;
	private String xmppDomain = null;
	// voip server
	private String sipHost = null;
	private int sipPort = -1;
	private int tlsPort;
	;
	private String stunHost = null;
	private String sipDomain = null;
	/**
	 * loads sets this to true when the sip section has no use_stun key.
	 */
	private boolean useStun;
	// appsrv server
	private String appSrvHost = null;
	private int appSrvPort = -1;
	private int appSrvHttpPort ;

	private String svrUrltype = null;
	/**
	 * Stays false after empty input or any exception in loads, even when some fields were filled
	 * before the failure.
	 */
	private boolean effective = false;
	//下载地址
	private String qiniuDumps;
	private String qiniuDumpBucketName;
	private String qiniuFileBucketName;
	private String qiniuPublicHtml;
	private String qiniuFile;
	private String qiniuOta;
	private String qiniuUploadUrlPrefix;
	private String qiniuDownloadUrlPrefix;
	private String cloudFS;
	//mcu
	private String mcuIP ;
	/**
	 * Kept as a string; loads reads it from the mcu section's port or prot key.
	 */
	private String mcuPort ;
	private String mcuDomain ;
	private int turnServerPort;
	private String turnServerHost;

	private boolean supportLdap;
	private boolean supportNews;
	private boolean videoMcu;
	private String videoProvider;

	//3t配置信息
	private String threeTeeAccessKey;
	private String threeTeeSecretKey;
	private int threeTeePort;
	private String threeTeeIP;
	private String threeTeeDomain;
	/**
	 * The exact JSON text that was passed to loads.
	 */
	private String severData;
	private boolean supportRegisterUser;
	private boolean supportSmsMsg;
	private boolean supportPushMsg;

	private String enterpriseLogo;
	private String enterpriseDes;
	private String enterpriseName;
	private String enterpriseId;

	//产品信息
	private String productName;
	private String productType;
	private String officialUrl;
	private String agreementUrl;
	private String providerShortName;
	private String providerName;
	private String howToUseUrl;


	public String getTurnServerHost() {
		return turnServerHost;
	}

	public void setTurnServerHost(String turnServerHost) {
		this.turnServerHost = turnServerHost;
	}

	public int getTurnServerPort() {
		return turnServerPort;
	}

	public void setTurnServerPort(int turnServerPort) {
		this.turnServerPort = turnServerPort;
	}

	public boolean isUseStun() {
		return useStun;
	}

	public void setUseStun(boolean useStun) {
		this.useStun = useStun;
	}

	public boolean isVideoMcu() {
		return videoMcu;
	}

	public void setVideoMcu(boolean videoMcu) {
		this.videoMcu = videoMcu;
	}

	public String getVideoProvider() {
		return videoProvider;
	}

	public void setVideoProvider(String videoProvider) {
		this.videoProvider = videoProvider;
	}

	public int getAppSrvHttpPort() {
		return appSrvHttpPort;
	}

	/**
	 * Takes a boxed Integer, so a null from getInteger throws when unboxed; loads relies on its
	 * catch for that case.
	 */
	public void setAppSrvHttpPort(Integer httpPort) {
		this.appSrvHttpPort = httpPort;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getOfficialUrl() {
		return officialUrl;
	}

	public void setOfficialUrl(String officialUrl) {
		this.officialUrl = officialUrl;
	}

	public String getAgreementUrl() {
		return agreementUrl;
	}

	public void setAgreementUrl(String agreementUrl) {
		this.agreementUrl = agreementUrl;
	}

	public String getProviderShortName() {
		return providerShortName;
	}

	public void setProviderShortName(String providerShortName) {
		this.providerShortName = providerShortName;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public String getHowToUseUrl() {
		return howToUseUrl;
	}

	public void setHowToUseUrl(String howToUseUrl) {
		this.howToUseUrl = howToUseUrl;
	}


	public String getThreeTeeAccessKey() {
		return threeTeeAccessKey;
	}

	public void setThreeTeeAccessKey(String threeTeeAccessKey) {
		this.threeTeeAccessKey = threeTeeAccessKey;
	}

	public String getThreeTeeSecretKey() {
		return threeTeeSecretKey;
	}

	public void setThreeTeeSecretKey(String threeTeeSecretKey) {
		this.threeTeeSecretKey = threeTeeSecretKey;
	}

	public int getThreeTeePort() {
		return threeTeePort;
	}

	public void setThreeTeePort(int threeTeePort) {
		this.threeTeePort = threeTeePort;
	}

	public String getThreeTeeIP() {
		return threeTeeIP;
	}

	public void setThreeTeeIP(String threeTeeIP) {
		this.threeTeeIP = threeTeeIP;
	}

	public String getThreeTeeDomain() {
		return threeTeeDomain;
	}

	public void setThreeTeeDomain(String threeTeeDomain) {
		this.threeTeeDomain = threeTeeDomain;
	}

	public String getEnterpriseName() {
		return enterpriseName;
	}

	public void setEnterpriseName(String enterpriseName) {
		this.enterpriseName = enterpriseName;
	}

	public String getEnterpriseDes() {
		return enterpriseDes;
	}

	public void setEnterpriseDes(String enterpriseDes) {
		this.enterpriseDes = enterpriseDes;
	}

	public String getEnterpriseLogo() {
		return enterpriseLogo;
	}

	public void setEnterpriseLogo(String enterpriseLogo) {
		this.enterpriseLogo = enterpriseLogo;
	}

	public String getEnterpriseId() {
		return enterpriseId;
	}

	public void setEnterpriseId(String enterpriseId) {
		this.enterpriseId = enterpriseId;
	}

	public boolean isSupportNews() {
		return supportNews;
	}

	public void setSupportNews(boolean supportNews) {
		this.supportNews = supportNews;
	}

	public boolean isSupportLdap() {
		return supportLdap;
	}

	public void setSupportLdap(boolean supportLdap) {
		this.supportLdap = supportLdap;
	}

	public boolean isSupportSmsMsg() {
		return supportSmsMsg;
	}

	public void setSupportSmsMsg(boolean supportSmsMsg) {
		this.supportSmsMsg = supportSmsMsg;
	}

	public boolean isSupportPushMsg() {
		return supportPushMsg;
	}

	public void setSupportPushMsg(boolean supportPushMsg) {
		this.supportPushMsg = supportPushMsg;
	}

	public boolean isSupportRegisterUser() {
		return supportRegisterUser;
	}

	public void setSupportRegisterUser(boolean supportRegisterUser) {
		this.supportRegisterUser = supportRegisterUser;
	}

	public String getSeverData() {
		return severData;
	}

	public void setSeverData(String severData) {
		this.severData = severData;
	}

	public void setQiniuFile(String qiniuFile) {
		this.qiniuFile = qiniuFile;
	}

	public String getQiniuDumps() {
		return qiniuDumps;
	}

	public void setQiniuDumps(String qiniuDumps) {
		this.qiniuDumps = qiniuDumps;
	}

	public String getQiniuOta() {
		return qiniuOta;
	}

	public void setQiniuOta(String qiniuOta) {
		this.qiniuOta = qiniuOta;
	}

	public String getQiniuPublicHtml() {
		return qiniuPublicHtml;
	}

	public void setQiniuPublicHtml(String qiniuPublicHtml) {
		this.qiniuPublicHtml = qiniuPublicHtml;
	}

	public String getMcuIP() {
		return mcuIP;
	}

	public void setMcuIP(String mcuIP) {
		this.mcuIP = mcuIP;
	}

	public String getMcuPort() {
		return mcuPort;
	}

	public void setMcuPort(String mcuPort) {
		this.mcuPort = mcuPort;
	}

	public String getMcuDomain() {
		return mcuDomain;
	}

	public void setMcuDomain(String mcuDomain) {
		this.mcuDomain = mcuDomain;
	}

	public String getQiniuFile() {
		return qiniuFile;
	}

	public String getQiniuDumpBucketName() {
		return qiniuDumpBucketName;
	}

	public void setQiniuDumpBucketName(String qiniuDumpBucketName) {
		this.qiniuDumpBucketName = qiniuDumpBucketName;
	}

	public String getQiniuFileBucketName() {
		return qiniuFileBucketName;
	}

	public void setQiniuFileBucketName(String qiniuFileBucketName) {
		this.qiniuFileBucketName = qiniuFileBucketName;
	}

	public String getQiniuUploadUrlPrefix() {
		return qiniuUploadUrlPrefix;
	}

	public void setQiniuUploadUrlPrefix(String qiniuUploadUrlPrefix) {
		this.qiniuUploadUrlPrefix = qiniuUploadUrlPrefix;
	}

	public String getQiniuDownloadUrlPrefix() {
		return qiniuDownloadUrlPrefix;
	}

	public void setQiniuDownloadUrlPrefix(String qiniuDownloadUrlPrefix) {
		this.qiniuDownloadUrlPrefix = qiniuDownloadUrlPrefix;
	}

	public String getCloudFS() {
		return cloudFS;
	}

	public void setCloudFS(String cloudFS) {
		this.cloudFS = cloudFS;
	}


	/**
	 * Tells a fully parsed config apart from one returned for empty input or a failed parse, whose
	 * fields may be partly set.
	 */
	public boolean isEffective() {
		return effective;
	}

	public void setEffective(boolean b) {
		effective = b;
	}

	public String getSvrUrltype() {
		return svrUrltype;
	}


	public int getTlsPort() {
		return tlsPort;
	}

	/**
	 * Unboxes its argument like the other Integer setters, so passing null throws.
	 */
	public void setTlsPort(Integer port) {
		this.tlsPort = port;
	}

	public void setSvrUrltype(String str) {
		svrUrltype = str;
	}

	public String getSipDomain() {
		return sipDomain;
	}

	public void setSipDomain(String sipDomain) {
		this.sipDomain = sipDomain;
	}

	public String getAppSrvHost() {
		return appSrvHost;
	}

	public void setAppSrvHost(String appSrvHost) {
		this.appSrvHost = appSrvHost;
	}

	public int getAppSrvPort() {
		return appSrvPort;
	}

	public void setAppSrvPort(Integer appSrvPort) {
		this.appSrvPort = appSrvPort;
	}

	public String getXmppIP() {
		return xmppIP;
	}

	public void setXmppIP(String xmppIP) {
		this.xmppIP = xmppIP;
	}

	public int getXmppPort() {
		return xmppPort;
	}

	public void setXmppPort(Integer xmppPort) {
		this.xmppPort = xmppPort;
	}

	public String getXmppDomain() {
		return xmppDomain;
	}

	public void setXmppDomain(String xmppDomain) {
		this.xmppDomain = xmppDomain;
	}

	public String getSipHost() {
		return sipHost;
	}

	public void setSipHost(String sipHost) {
		this.sipHost = sipHost;
	}

	public int getSipPort() {
		return sipPort;
	}

	public void setSipPort(Integer sipPort) {
		this.sipPort = sipPort;
	}

	public String getStunHost() {
		return stunHost;
	}

	public void setStunHost(String stunHost) {
		this.stunHost = stunHost;
	}

	/**
	 * Static and outside loads, so one value is shared by every instance. The atomic reference
	 * makes a set value visible to reads on other threads, while the tmp value is a plain static
	 * field.
	 */
	private static AtomicReference<String> discoverUrl = new AtomicReference<>();
	private static String tmpDiscoverUrl;

	public static String getDiscoverUrl() {
		return discoverUrl.get();
	}

	public static String getTmpDiscoverUrl() {
		return tmpDiscoverUrl;
	}

	public static void setTmpDiscoverUrl(String tmpDiscoverUrl) {
		ServerConfig.tmpDiscoverUrl = tmpDiscoverUrl;
	}

	public static void setDiscoverUrl(String discoverUrl) {
		ServerConfig.discoverUrl.set(discoverUrl);
	}

	/**
	 * Follows the same pattern as the discover URL: an atomic shared value plus a plain static tmp
	 * value.
	 */
	private static AtomicReference<String> discoverPort = new AtomicReference<>();

	private static String tmpDiscoverPort;

	public static String getDiscoverPort() {
		return discoverPort.get();
	}

	public static String getTmpDiscoverPort() {
		return tmpDiscoverPort;
	}

	public static void setTmpDiscoverPort(String tmpDiscoverPort) {
		ServerConfig.tmpDiscoverPort = tmpDiscoverPort;
	}

	public static void setDiscoverPort(String discoverPort) {
		ServerConfig.discoverPort.set(discoverPort);
	}


	/**
	 * Builds a new config from the JSON text and does not throw: any exception is caught and
	 * printed. Example: input with xmpp and sip sections but no appserver section fills the xmpp
	 * and sip fields, then fails on the null appserver item, so the result keeps those fields with
	 * effective false.
	 */
	public static ServerConfig loads(String jsonData) {
		ServerConfig config = new ServerConfig();
		// Stored before any check, so the raw text is kept even for empty or failing input.
		config.setSeverData(jsonData);
		try {
			// Returns early with only the raw data set, so effective stays false.
			if (TextUtils.isEmpty(jsonData)) {
				AppLogger.w("Server", "json is null");
				return config;
			}
			JSONObject jsonObject = JSONObject.parseObject(jsonData);
			// xmpp
			JSONObject item = jsonObject.getJSONObject("xmpp");
			config.setXmppIP(item.getString("ip"));
			config.setXmppDomain(item.getString("domain"));
			// getInteger yields null for a missing port, which throws when unboxed into the int
			// field, so port is required here and in the sip and appserver sections.
			config.setXmppPort(item.getInteger("port"));
			// voip
			item = jsonObject.getJSONObject("sip");
			config.setSipHost(item.getString("ip"));
			// The STUN host reuses the sip ip; no separate key is read for it.
			config.setStunHost(item.getString("ip"));
			config.setSipDomain(item.getString("domain"));
			config.setSipPort(item.getInteger("port"));

			// Without tls_port, tlsPort keeps its 0 default.
			if (item.containsKey("tls_port")) {
				config.setTlsPort(item.getInteger("tls_port"));
			}

			if (item.containsKey("use_stun")) {
				config.setUseStun(item.getBoolean("use_stun"));
			} else {
				config.setUseStun(true);
			}

			item = jsonObject.getJSONObject("appserver");
			config.setAppSrvHost(item.getString("ip"));
			config.setAppSrvPort(item.getInteger("port"));
			config.setSvrUrltype("https://");
			if (item.containsKey("http_port")) {
				config.setAppSrvHttpPort(item.getInteger("http_port"));
			}

			// The item is fetched before the presence check but used only inside it, so an absent
			// cloudfs section just leaves cloudFS null.
			item = jsonObject.getJSONObject("cloudfs");
			if (jsonObject.containsKey("cloudfs")) {
				String cloudFSType = item.getString("cloudfstype");
				// Only the matching cloudfstype fills the storage fields and records that type.
				// Any other value, including a missing one, records the fixed fallback name and
				// leaves the storage fields null.
				if ("qiniu".equals(cloudFSType)) {
					config.setQiniuDumps(item.getString("dumps"));
					config.setQiniuDumpBucketName(item.getString("dump_bucket_name"));
					config.setQiniuFileBucketName(item.getString("file_bucket_name"));
					config.setQiniuPublicHtml(item.getString("public_html"));
					config.setQiniuFile(item.getString("file"));
					config.setQiniuOta(item.getString("ota"));
					config.setQiniuUploadUrlPrefix(item.getString("upload_url"));
					config.setQiniuDownloadUrlPrefix(item.getString("download_url_prefix"));
					config.setCloudFS(cloudFSType);
				} else {
					config.setCloudFS("seaweedfs");
				}
			}

			if (jsonObject.containsKey("mcu")){
				item = jsonObject.getJSONObject("mcu");
				config.setMcuIP(item.getString("ip"));
				config.setMcuDomain(item.getString("domain"));
				//兼容mcuPort和mcuProt两种写法
				if (item.containsKey("port")) {
					config.setMcuPort(item.getString("port"));
				}
				// Read after port, so when both keys exist the prot value wins.
				if (item.containsKey("prot")) {
					config.setMcuPort(item.getString("prot"));
				}
				// The turn server values are read only from the mcu section; without them the port
				// stays 0 and the host stays null.
				if (item.containsKey("turnserver_port")){
					config.setTurnServerPort(item.getInteger("turnserver_port"));
				}
				if (item.containsKey("turnserver_ip")) {
					config.setTurnServerHost(item.getString("turnserver_ip"));
				}

			}

			// A present key whose value is not an object yields a null item, which the inner check
			// skips without error.
			if (jsonObject.containsKey("serverinfo")) {
				item = jsonObject.getJSONObject("serverinfo");
				if (item != null) {
					config.setEnterpriseId(item.getString("id"));
					config.setEnterpriseName(item.getString("name"));
					config.setEnterpriseDes(item.getString("description"));
					config.setEnterpriseLogo(item.getString("logo_url"));
				}
			}

			if (jsonObject.containsKey("functioninfo")) {
				item = jsonObject.getJSONObject("functioninfo");
				if (item != null) {
					// smsmessage and pushmessage are read with no presence check. When
					// functioninfo exists, both must be there, or unboxing a null Boolean throws
					// and the config ends up not effective.
					config.setSupportSmsMsg(item.getBoolean("smsmessage"));
					config.setSupportPushMsg(item.getBoolean("pushmessage"));
					if (item.containsKey("videomcu")) {
						config.setVideoMcu(item.getBoolean("videomcu"));
					}

					if (item.containsKey("videomcu_provider")) {
						config.setVideoProvider(item.getString("videomcu_provider"));
					}

					if (item.containsKey("top_article")) {
						config.setSupportNews(item.getBoolean("top_article"));
					}

					if (item.containsKey("ldap")) {
						config.setSupportLdap(item.getBoolean("ldap"));
					}

					// register_user defaults to true when absent, whereas videomcu, top_article
					// and ldap keep their false default.
					config.setSupportRegisterUser((item.containsKey("register_user") ? item.getBoolean("register_user") : true));
				}
			}

			// Each key in this section is optional; a missing one leaves its field null, or 0 for
			// the port.
			if (jsonObject.containsKey("three")) {
				item = jsonObject.getJSONObject("three");
				if (item.containsKey("ka")) {
					config.setThreeTeeAccessKey(item.getString("ka"));
				}
				if (item.containsKey("ks")) {
					config.setThreeTeeSecretKey(item.getString("ks"));
				}
				if (item.containsKey("ip")) {
					config.setThreeTeeIP(item.getString("ip"));
				}
				if (item.containsKey("domain")) {
					config.setThreeTeeDomain(item.getString("domain"));
				}
				if (item.containsKey("port")) {
					config.setThreeTeePort(item.getInteger("port"));
				}

			}

			//产品相关信息
			if (jsonObject.containsKey("product_info")){
				// Missing keys inside product_info leave the matching fields null.
				item = jsonObject.getJSONObject("product_info");
				if (item != null) {
					config.setAgreementUrl(item.getString("agreement_url"));
					config.setProviderName(item.getString("provider_name"));
					config.setProviderShortName(item.getString("provider_shortname"));
					config.setHowToUseUrl(item.getString("android_how_to_use_url"));
					config.setProductName(item.getString("product_name"));
					config.setProductType(item.getString("product_type"));
					config.setOfficialUrl(item.getString("official_url"));
				}
			}
			// Reached only when every step above ran without an exception.
			config.setEffective(true);
			// the raw data holds access and secret keys, so it is not logged
			AppLogger.i("Server", "server json data parsed");
		} catch (Exception e) {
			e.printStackTrace();
			// Fields set before the failure stay set; effective is the only marker that the config
			// is incomplete.
			config.setEffective(false);
		}
		return config;
	}

}
