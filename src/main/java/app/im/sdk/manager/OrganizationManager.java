/*
 * Keeps the user's current enterprise and an in-memory department tree for it. To pick an
 * enterprise, discoverServer builds a discovery URL from a key, parseEnterpriseInfo turns the
 * fetched ServerConfig into an EnterpriseInfo, and chooseEnterprise makes it current and persists
 * it. initOrganizations then fetches the department list through Retrofit and hands it to
 * inflateOrganizationData. That method links parents and children, fills the organizations map and
 * computes levels. The lookup and query methods read that map, so they return empty results until
 * it has been filled.
 */
package app.im.sdk.manager;

import ak.event.MentionEvent;
import app.AppContext;
import app.Constants;
import app.im.module.Department;
import app.im.module.EnterpriseInfo;
import app.im.module.ServerConfig;
import app.chat.utils.AppLogger;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.HttpsUtils;
import app.chat.utils.OrgNodeComparator;
import ak.network.OrganizationApi;
import ak.rx.SafeObserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;


public class OrganizationManager {

    /**
     * The holder class delays building the singleton until the first getInstance() call, and the
     * JVM makes that one-time build thread-safe. The constructor reads the current enterprise from
     * AppConfigManager at that moment.
     */
    private static class InstanceHolder {
        private static OrganizationManager instance = new OrganizationManager();
    }

    /**
     * Tag passed to every AppLogger warning from this class.
     */
    private String logTag = "EnterpriseManager";

    /**
     * Set only at the end of inflateOrganizationData, so initOrganizations skips its fetch only
     * after a load has completed.
     */
    private boolean initialized;

    /**
     * Maps departmentId to Department. It stays null until the first inflateOrganizationData call,
     * and later calls clear and refill it in place.
     */
    private ConcurrentHashMap<String, Department> organizations;

    private Context context = AppContext.get();

    public EnterpriseInfo getCurrentEnterpriseInfo() {
        return currentEnterpriseInfo;
    }

    /**
     * Read from AppConfigManager when the singleton is built and replaced by chooseEnterprise.
     * queryOrganizationFromServer reads its ip and port when no server config is cached.
     */
    private EnterpriseInfo currentEnterpriseInfo;

    private OrganizationManager() {
        currentEnterpriseInfo = AppConfigManager.getInstance().getmEnterpriseCfg().getCurrentEnterpriseInfo();
    }

    public static OrganizationManager getInstance() {
        return InstanceHolder.instance;
    }


    /**
     * Returns the string stored under the enterprise key in the private enterprise_config
     * preferences. It returns null when the key is absent or the read throws.
     */
    public static String getLocalEnterpriseIPAddress() {
        try {
            SharedPreferences wired = AppContext.get().getSharedPreferences("enterprise_config", Context.MODE_PRIVATE);
            String enterpriseInfo = wired.getString("enterpriser_info_key", null);
            return enterpriseInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null rather than an Observable for an empty key, so callers must null-check. The tmp
     * host and port are stored statically in ServerConfig so that parseEnterpriseInfo can read
     * them later.
     */
    public Observable<String> discoverServer(String enterprise) {
        if (TextUtils.isEmpty(enterprise)) {
            AppLogger.w(logTag, "discover stop key is empty");
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("https://");

        // A key without a dot is a short enterprise name. The listed names map to fixed hosts, and
        // any other name becomes "<key>.pro.example", e.g. "acme" gives "acme.pro.example".
        if (!enterprise.contains(".")) {
            String tmpDiscoverUrl;

            // well-known enterprise keys map to fixed discovery hosts
            if ("akeychat".equalsIgnoreCase(enterprise)) {
                tmpDiscoverUrl = "primary.enterprise.example";

            } else if ("yhy".equalsIgnoreCase(enterprise)) {
                tmpDiscoverUrl = "tenant1.enterprise.example";

            } else if ("novasky".equalsIgnoreCase(enterprise)) {
                tmpDiscoverUrl = "tenant2.enterprise.example";

            } else if ("bhcmi".equalsIgnoreCase(enterprise)) {
                tmpDiscoverUrl = "tenant3.enterprise.example";

            } else if ("bhisip".equalsIgnoreCase(enterprise)) {
                tmpDiscoverUrl = "tenant4.enterprise.example";
            } else if ("pomm97".equalsIgnoreCase(enterprise)) {
                tmpDiscoverUrl = "tenant5.enterprise.example";
            } else if ("liusuotekong".equalsIgnoreCase(enterprise)) {
                tmpDiscoverUrl = "tenant6.enterprise.example";
            } else if ("qixinxieli".equalsIgnoreCase(enterprise)) {
                tmpDiscoverUrl = "tenant7.enterprise.example";
            } else if ("sxjlw".equalsIgnoreCase(enterprise)) {
                tmpDiscoverUrl = "tenant8.enterprise.example";
            } else if ("zhiyin".equalsIgnoreCase(enterprise)) {
                tmpDiscoverUrl = "tenant9.enterprise.example";
            } else if ("knownfuture".equalsIgnoreCase(enterprise)){
                tmpDiscoverUrl = "tenant10.enterprise.example";
            } else {
                tmpDiscoverUrl = enterprise + ".pro.example";
            }

            ServerConfig.setTmpDiscoverUrl(tmpDiscoverUrl);
        } else {
            // The regex matches a dotted IPv4 address. A key with a dot is used unchanged as the
            // discovery host.
            final String regex = "\\b(([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\b";
            boolean matches = enterprise.matches(regex);
            if (matches) {
                ServerConfig.setTmpDiscoverUrl(enterprise);
            } else {
                ServerConfig.setTmpDiscoverUrl(enterprise);
            }
        }

        sb.append(ServerConfig.getTmpDiscoverUrl());
        if (!ServerConfig.getTmpDiscoverUrl().contains(":")) {
            ServerConfig.setTmpDiscoverPort("30149");
            sb.append(":")
                    .append(ServerConfig.getTmpDiscoverPort());
        }

        sb.append("/app/");

        final Observable<String> observer = AkeyChatUtils.discoverServerFromRemote(sb.toString(), "get_server_https");
        return observer;
    }

    /**
     * Last ServerConfig given to parseEnterpriseInfo, kept there as a side effect.
     */
    public ServerConfig tmpServer;

    public ServerConfig getTmpServer() {
        return tmpServer;
    }

    /**
     * Must follow discoverServer for the same enterprise, because ip and port come from
     * ServerConfig's static tmp values, not from info. Returns null for a null info or when any
     * step throws.
     */
    public EnterpriseInfo parseEnterpriseInfo(ServerConfig info, String cfg) {
        EnterpriseInfo enterpriser = null;
        try {

            if (info == null) {
                AppLogger.w(logTag, "info obj is null");
                return null;
            }

            this.tmpServer = info;

            String enterpriseId = info.getEnterpriseId();
            // When the server reports no enterprise id, the caller's cfg string is used as the id.
            if (TextUtils.isEmpty(enterpriseId)) {
                enterpriseId = cfg;
            }

            enterpriser = new EnterpriseInfo(enterpriseId);
            enterpriser.name = info.getEnterpriseName();
            enterpriser.ip = ServerConfig.getTmpDiscoverUrl();
            enterpriser.port = ServerConfig.getTmpDiscoverPort();
            enterpriser.logoUrl = info.getEnterpriseLogo();
            enterpriser.desc = info.getEnterpriseDes();
            enterpriser.cloudVendor = info.getCloudFS();
            enterpriser.uploadUrl = info.getQiniuUploadUrlPrefix();
            enterpriser.downloadPrefix = info.getQiniuDownloadUrlPrefix();
            enterpriser.fileBucketName = info.getQiniuFileBucketName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enterpriser;
    }

    /**
     * A null info is ignored and the previous enterprise stays current.
     */
    public void chooseEnterprise(final EnterpriseInfo info) {
        if (info == null) {
            AppLogger.w(logTag, "current info is null do not choose ,use old ");
            return;
        }

        currentEnterpriseInfo = info;

        // The event carries the same EnterpriseInfo object whose chooseTime is set just below.
        EventBusUtils.sendEvent(new MentionEvent(info));

        currentEnterpriseInfo.chooseTime = System.currentTimeMillis();

        // The chosen ip and port become ServerConfig's real discovery address, not just the tmp
        // one.
        ServerConfig.setDiscoverUrl(info.ip);
        ServerConfig.setDiscoverPort(info.port);

        AppConfigManager.getInstance().chooseOneEnterprise(info);

        AppConfigManager.getInstance().persistServer();

        // The data path is recomputed last, after the chosen enterprise has been handed to
        // AppConfigManager and persisted.
        Constants.AppPaths.APP_DATA_PATH = FileUtils.getAppDataPath();
    }

    /**
     * Takes one of two paths. With a cached server config, the request goes directly to its app
     * host and port. Without one, the server config is first discovered from
     * currentEnterpriseInfo, and the request is chained through flatMap. Both paths build a fresh
     * OkHttp client carrying the access token and a Gson Retrofit instance.
     */
    public Observable<ArrayList<Department>> queryOrganizationFromServer() {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        Observable<String> serverInfo = null;

        // A null server sends the code down the discovery path.
        ServerConfig server = AppConfigManager.getInstance().getServer();
        if (server == null) {
            AppLogger.w(logTag, "info is null,query it again");

            StringBuilder builder = new StringBuilder();
            builder.append("https://")
                    .append(currentEnterpriseInfo.ip);
            // The port is appended only when the stored ip lacks one, the same rule discoverServer
            // uses.
            if (!currentEnterpriseInfo.ip.contains(":")) {
                builder.append(":")
                        .append(currentEnterpriseInfo.port);
            }

            builder.append("/app/");
            serverInfo = AkeyChatUtils.discoverServerFromRemote(builder.toString(), "get_server_https");
        } else {
            sb.append(server.getAppSrvHost())
                    .append(":")
                    .append(server.getAppSrvPort());
        }

        if (serverInfo != null) {
            return serverInfo
                    .flatMap(new Function<String, Observable<ArrayList<Department>>>() {
                        @Override
                        public Observable<ArrayList<Department>> apply(String remoteServerInfo) {

                            // Parses the discovery response. An unparsable or ineffective config
                            // is turned into an error on the stream, so subscribers see onError
                            // instead of a department list.
                            final ServerConfig server = ServerConfig.loads(remoteServerInfo);
                            if (server != null && server.isEffective()) {

                                sb.append(server.getAppSrvHost())
                                        .append(":")
                                        .append(server.getAppSrvPort());

                                OkHttpClient okHttpClient = HttpsUtils.getOkHttpClientBuilder(
                                        sb.toString(),
                                        AppConfigManager.getInstance().getAccessToken(),
                                        false).build();
                                Retrofit retrofit = new Retrofit.Builder()
                                        .baseUrl(sb.toString())
                                        .client(okHttpClient)
                                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                                        .build();
                                OrganizationApi organizationApi = retrofit.create(OrganizationApi.class);

                                return organizationApi.getOrganizations();
                            } else {
                                AppLogger.w(logTag, "server is null");
                                return Observable.error(new IllegalStateException("server is null"));
                            }
                        }
                    });
        } else {
            // Retrofit requires a base URL that ends in "/", so the trailing slash is added before
            // building the client.
            sb.append("/");
            OkHttpClient okHttpClient = HttpsUtils.getOkHttpClientBuilder(
                    sb.toString(),
                    AppConfigManager.getInstance().getAccessToken(),
                    false).build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(sb.toString())
                    .client(okHttpClient)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .build();
            OrganizationApi organizationApi = retrofit.create(OrganizationApi.class);
            return organizationApi.getOrganizations();
        }
    }

    /**
     * Returns null before the first inflate or for an unknown id.
     */
    public Department getOrganizationById(String id) {
        if (organizations == null) {
            return null;
        }
        return organizations.get(id);
    }

    /**
     * Counts only direct children, those whose parentDepartmentId equals orgId.
     */
    public long getChildOrgCount(String orgId) {
        ArrayList<Object> list = findChildOrganizations(orgId);
        if (list == null) {
            return 0;
        }

        return list.size();
    }

    /**
     * Scans every department in the map, so the cost grows with the whole tree, not with the
     * number of children. Returns an empty list before the map exists.
     */
    private ArrayList<Object> findChildOrganizations(String orgId) {
        ArrayList<Object> list = new ArrayList<>();
        if (organizations == null) {
            return list;
        }

        Iterator<String> iterator = organizations.keySet()
                .iterator();
        while (iterator.hasNext()) {
            String orgKey = iterator.next();
            Department department = organizations.get(orgKey);
            if (department.parentDepartmentId.equals(orgId)) {
                list.add(department);
            }
        }

        return list;
    }

    /**
     * Children are sorted in place with OrgNodeComparator. The same list object is returned.
     */
    public ArrayList<Object> getOrganizationList(String orgId) {
        ArrayList<Object> list = findChildOrganizations(orgId);
        if (list != null) {
            Collections.sort(list, new OrgNodeComparator());
        }

        return list;
    }

    /**
     * Deferred until subscription: each subscriber reads the map at that moment through the
     * singleton, so it sees the latest inflated data.
     */
    public Observable<ArrayList<Department>> queryOrganizationFromLocal(final String parentOrgId) {
        Observable<ArrayList<Object>> orderOrganizations = Observable
                .create(new ObservableOnSubscribe<ArrayList<Object>>() {
                    @Override
                    public void subscribe(ObservableEmitter<ArrayList<Object>> e) {
                        ArrayList<Object> entities = OrganizationManager
                                .getInstance()
                                .getOrganizationList(parentOrgId);
                        e.onNext(entities);
                        e.onComplete();
                    }
                });

        return orderOrganizations
                .flatMap(new Function<ArrayList<Object>, Observable<ArrayList<Department>>>() {
                    @Override
                    public Observable<ArrayList<Department>> apply(ArrayList<Object> entities) {
                        // A null or empty child list yields an empty Department list instead of an
                        // error.
                        int size = entities == null ? 0 : entities.size();
                        final ArrayList<Department> organizationEntities = new ArrayList<>(size);
                        if (size == 0) {
                            return Observable.just(organizationEntities);
                        }

                        // Keeps only Department instances from the Object-typed list.
                        for (Object entity : entities) {
                            if (entity instanceof Department) {
                                organizationEntities.add((Department) entity);
                            }
                        }

                        return Observable
                                .create(new ObservableOnSubscribe<ArrayList<Department>>() {
                                    @Override
                                    public void subscribe(ObservableEmitter<ArrayList<Department>> e) {
                                        e.onNext(organizationEntities);
                                        e.onComplete();
                                    }
                                });
                    }
                });
    }

    public int getOrganizationSize() {
        if (organizations == null) {
            return 0;
        }

        return organizations.size();
    }

    /**
     * A null list leaves the current map and the initialized flag unchanged.
     */
    public void inflateOrganizationData(ArrayList<Department> data) {
        if (data == null) {
            AppLogger.w(logTag, "org list is null");
            return;
        }

        // The first call sizes the map to the incoming list. Later calls clear it, so departments
        // missing from the new list disappear.
        if (organizations == null) {
            organizations = new ConcurrentHashMap<>(data.size());
        } else {
            organizations.clear();
        }

        // Compares each pair (i, j) with i before j once. If j names i as parent, j's id is added
        // to i's children. Otherwise, if i names j as parent, i's id is added to j's children.
        // This links a parent and child whichever comes first in the list.
        for (int i = 0; i < data.size(); i++) {
            Department parent = data.get(i);
            for (int j = i + 1; j < data.size(); j++) {
                Department child = data.get(j);
                if (child.parentDepartmentId.equals(parent.departmentId)) {
                    parent.addChildId(child.departmentId);
                    child.parentDepartmentId = parent.departmentId;
                } else if (child.departmentId.equals(parent.parentDepartmentId)) {
                    child.addChildId(parent.departmentId);
                    parent.parentDepartmentId = child.departmentId;
                }
            }

            // The map is filled in list order within the pairing loop, so it holds every
            // department only once this outer loop ends.
            organizations.put(parent.departmentId, parent);
        }

        // Levels are computed in a second pass because computeOrganizationLevel looks up parents
        // through the map, which must already hold the whole list.
        for (Department department : data) {
            department.refreshPinYin();

            computeOrganizationLevel(department);
        }

        // Other managers are told to refresh only after the map, pinyin and levels are all up to
        // date.
        UserManager.getInstance()
                .notifyOrganizationsDataSetUpdated();
        GroupManager.getInstance()
                .refreshSortLettersAmongGroups();
        initialized = true;
    }

    /**
     * A department whose parent id is "0" is a root and gets level 0, as does one whose parent is
     * not in the map. Neither case calls setLevel. If the parent already has a positive level, the
     * result is that level plus one. Otherwise the parent's level is computed recursively first.
     * Example: root A, B under A, C under B, processed as C first. C's parent B has no level yet,
     * so B is computed from A. A is a root, giving 0, so B gets 1 and C gets 2.
     */
    private int computeOrganizationLevel(final Department organizationEntity) {
        if ("0".equals(organizationEntity.parentDepartmentId)) {
            return 0;
        }

        Department parent = getOrganizationById(organizationEntity.parentDepartmentId);
        if (parent == null) {
            return 0;
        }

        int level = parent.getLevel();
        if (level > 0) {
            level++;
            organizationEntity.setLevel(level);
            return level;
        }

        level = computeOrganizationLevel(parent) + 1;
        organizationEntity.setLevel(level);

        return level;
    }

    /**
     * Loads departments from the server and inflates them when the first list arrives. Errors are
     * left to SafeObserver.
     */
    public void initOrganizations() {
        if (initialized) {
            AppLogger.w(logTag, "had init do not need init it again");
            return;
        }

        Observable<ArrayList<Department>> observable = queryOrganizationFromServer();
        // Guards against a null Observable before subscribing.
        if (observable == null) {
            AppLogger.w(logTag, "observer is null");
            return;
        }

        observable.subscribe(new SafeObserver<ArrayList<Department>>() {
            @Override
            public void onNext(ArrayList<Department> entities) {
                OrganizationManager.getInstance()
                        .inflateOrganizationData(entities);
            }
        });
    }

    /**
     * Sums the count field of each direct child of node, looking each child up by id in the map. A
     * null node gives 0.
     */
    public int getOrgNodeChildCountExceptForDirectChild(Department node) {
        if (node == null) {
            return 0;
        }
        int count = 0;
        Iterator<String> iterator = node.getChildIds()
                .iterator();
        while (iterator.hasNext()) {
            String id = iterator.next();
            Department department = getOrganizationById(id);
            count += department.count;
        }

        return count;
    }
}
