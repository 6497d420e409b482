/*
 * Drives a department picker that walks an organization tree one level at a time. queryOrgs either
 * loads the full organization from the server, when no department is given, or reads one
 * department's entries from local data, then shows the result through the view on the main thread.
 * currentOrg records which department is on screen, and handleBack and handleOrgBack read it to
 * move up one level or to jump to the top, both by calling queryOrgs again. Only one query is live
 * at a time, because the previous subscription's Disposable is disposed before a new query starts
 * and again in destroy.
 */
package ak.f.presenter;

import app.R;
import app.im.module.Department;
import app.im.sdk.manager.OrganizationManager;
import ak.im.ui.view.contract.QueryResultView;
import app.chat.utils.AppLogger;
import ak.presenter.OrgSelectView;

import android.content.Context;


import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import ak.rx.SafeObserver;

import java.util.ArrayList;

public class OrgSelectPresenterImpl extends BasePresenter implements OrgSelectView {
    /**
     * Holds the stream from the latest queryOrgs call and is replaced on every call.
     */
    Observable<ArrayList<Department>> orgsObservable;
    private String TAG = "IOrgSelectPresenterImpl";
    private QueryResultView view;
    private Context context;
    private Department currentOrg;
    /**
     * Set through doOnSubscribe, so that the running query can be cancelled by the next queryOrgs
     * call or by destroy.
     */
    private Disposable queryDisposable;
    public OrgSelectPresenterImpl(QueryResultView view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public ArrayList<Department> queryOrgs(final Department org) {
        view.showQueryDialog();
        // Disposing the previous query first keeps a slower earlier response from overwriting the
        // list of the department now being shown.
        if (queryDisposable != null) {
            queryDisposable.dispose();
        }
        // This is set before the query starts; onNext uses the org this query was made for.
        currentOrg = org;
        // A null department stands for the top level and is fetched from the server; any other
        // department is read locally by its id.
        if (currentOrg == null) {
            orgsObservable = OrganizationManager.getInstance().queryOrganizationFromServer();
        } else {
            orgsObservable = OrganizationManager.getInstance().queryOrganizationFromLocal(currentOrg.getmId());
        }
        // Nothing is subscribed when the manager returns no stream.
        if (orgsObservable != null) {
            orgsObservable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable d) {
                            queryDisposable = d;
                        }
                    })
                    .subscribe(new SafeObserver<ArrayList<Department>>() {
                        @Override
                        public void onComplete() {
                            AppLogger.i(TAG, "query over");
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                            view.refreshViewAfterQueryFailed();
                            AppLogger.w(TAG, "query error");
                        }

                        @Override
                        public void onNext(ArrayList<Department> list) {
                            if (list != null) {
                                // The server result is the whole organization: it is first handed
                                // to inflateOrganizationData, then only departments whose parent
                                // id is "0" are shown, so the screen starts at the top level.
                                if (org == null) {
                                    OrganizationManager.getInstance().inflateOrganizationData(list);
                                    ArrayList<Department> listData = new ArrayList<>();
                                    for (Department tmp : list) {
                                        if ("0".equals(tmp.getmParentId())) {
                                            listData.add(tmp);
                                        }
                                    }
                                    view.refreshViewAfterQuerySuccess(listData);
                                } else {
                                    view.refreshViewAfterQuerySuccess(list);
                                }
                            }
                        }
                    });
        }
        return null;
    }

    @Override
    public void handleBack() {
        // Having no current department, or being on the one with id "0", counts as the top, so
        // back closes the screen; otherwise the parent is looked up by id and loaded.
        if (currentOrg == null || "0".equals(currentOrg.getmId())) {
            view.finishActivity();
            return;
        }
        queryOrgs(OrganizationManager.getInstance().getOrganizationById(currentOrg.getmParentId()));
    }

    @Override
    public void handleOrgBack() {
        // Unlike handleBack, being at the top only shows a toast here, and from any deeper level
        // queryOrgs(null) reloads the top level from the server instead of going up a single step.
        if (currentOrg == null || "0".equals(currentOrg.getmId())) {
            view.showToast(context.getString(R.string.had_in_root_dir));
            return;
        }
        queryOrgs(null);
    }

    @Override
    public Department getCurrentOrg() {
        return currentOrg;
    }

    @Override
    public void destroy() {
        if (queryDisposable != null) {
            queryDisposable.dispose();
        }
        view.dismissQueryDialog();
    }
}
