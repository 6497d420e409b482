/*
 * Finds an enterprise server, either by running discovery on a domain or by parsing a serialized
 * server config. The result is turned into an EnterpriseInfo and reported to the EnterpriseView.
 * The last parsed enterprise is kept in a field, and chooseEnterprise commits it later, so a query
 * or load must succeed before it is called.
 */
package ak.f.presenter;

import ak.presenter.EnterpriseSelectView;
import ak.rx.SafeObserver;
import app.R;
import app.im.module.EnterpriseInfo;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.OrganizationManager;
import ak.im.ui.view.contract.EnterpriseView;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;

import android.text.TextUtils;


import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ChooseEnterprisePresenterImpl extends BasePresenter implements EnterpriseSelectView {
	private EnterpriseView view;
	private String logTag = "ChooseEnterprisePresenterImpl";
	private EnterpriseInfo enterprise;

	public ChooseEnterprisePresenterImpl(EnterpriseView view) {
		this.view = view;
	}

	@Override public void init() {
		view.initView();
		view.hideEnterpriseView();
	}

	@Override public void queryEnterprise(final String enterpriseDomain) {
		view.showQueryDialog();
		String xmppServer = enterpriseDomain;
		Observable<ServerConfig> sc =
				AppConfigManager.getInstance().startDiscover(xmppServer, false, false);
		// A null observable from startDiscover is reported as discovery unavailable, through both
		// queryEnterpriseFail and a toast.
		if (sc != null) {
			sc.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<ServerConfig>() {
				@Override public void onError(Throwable e) {
					if (e != null) e.printStackTrace();
					AppLogger.w(logTag, "discover failed");
					view.dismissQueryDialog();
					view.showToast(StringUtils2.getStrByResId(R.string.please_check_your_network_configure));
				}

				@Override public void onNext(ServerConfig value) {
					// The typed domain, not the one in the config, is passed on for parsing.
					enterprise = OrganizationManager.getInstance().parseEnterpriseInfo(value, enterpriseDomain);
					view.dismissQueryDialog();
					view.queryEnterpriseSuccess(enterprise);
				}
			});
		} else {
			String tips = StringUtils2.getStrByResId(R.string.discover_server_unavailable);
			view.queryEnterpriseFail(tips);
			view.showToast(tips);
		}
	}

	@Override public void chooseEnterprise() {
		OrganizationManager.getInstance().chooseEnterprise(enterprise);
	}

	@Override public void chooseEnterpriseAgain() {
		view.hideEnterpriseView();
	}

	/**
	 * Skips discovery and uses the config's own XMPP domain as the enterprise domain. Empty input
	 * or a null parsed config is logged and ignored, so the stored enterprise is left unchanged.
	 */
	@Override public void loadServer(String serverStr) {
		if (TextUtils.isEmpty(serverStr)) {
			AppLogger.w(logTag, "server data is null");
			return;
		}
		ServerConfig serverConfig = ServerConfig.loads(serverStr);
		if (serverConfig == null) {
			AppLogger.w(logTag, "server is null");
			return;
		}
		enterprise = OrganizationManager.getInstance().parseEnterpriseInfo(serverConfig, serverConfig.getXmppDomain());
		view.queryEnterpriseSuccess(enterprise);
	}
}
