/*
 * Loads a channel's article list in pages for the view. loadArticles fetches the first page and
 * replaces the adapter data, while loadNextPage appends further pages starting after loadedCount.
 * Either stops paging through notifyLoadComplete once the loaded rows reach totalCount. The
 * loading flag blocks overlapping requests, and allLoaded, set by notifyLoadComplete and reset by
 * loadArticles, ends paging. A query with an empty channel id can fall back to ChannelManager's
 * cached result on error.
 */
package ak.f.presenter;

import app.im.sdk.manager.ChannelManager;
import ak.im.ui.view.contract.ArticleListView;
import app.chat.utils.AppLogger;
import ak.presenter.ArticleListPresenter;
import ak.rx.SafeObserver;


import android.text.TextUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ArticleListPresenterImpl implements ArticleListPresenter {

    private final ArticleListView view;
    private String logTag = "IArticleListPresenterImpl";

    private final int pageSize = 20;
    public String channelId;

    /**
     * Server total and the number of rows received so far; loadNextPage asks for rows starting at
     * loadedCount + 1.
     */
    private long totalCount;
    private long loadedCount;
    private boolean loading;
    private boolean allLoaded;

    /**
     * 构造函数
     */
    public ArticleListPresenterImpl(ArticleListView v, String channelId) {
        view = v;
        this.channelId = channelId;
        initState();
    }

    @Override
    public void loadArticles() {
        if (loading) {
            AppLogger.w(logTag, "loading address book");
            return;
        }
        loading = true;
        // A fresh load reopens paging.
        allLoaded = false;
        view.setLoadStatus(1);
        // The dialog is shown only for a non-empty channel id.
        if (!TextUtils.isEmpty(channelId)) {
            view.showQueryingDialog();
        }
        ChannelManager.getSingleton().queryArticleList(channelId, 1l, pageSize)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<ChannelManager.ArticleQueryResult>() {
            @Override
            public void onComplete() {
                loading = false;
                view.dismissQueryingDialog();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                loading = false;
                view.dismissQueryingDialog();
                AppLogger.w(logTag, "article list load error");
                // Only the empty-channel query falls back to cached data; otherwise, or when there
                // is no cache, initAdapter gets null.
                if (TextUtils.isEmpty(channelId)) {
                    ChannelManager.ArticleQueryResult resIndex = ChannelManager.getSingleton().
                            getCacheData();
                    AppLogger.w(logTag, "error display cache data");
                    if (resIndex != null) {
                        totalCount = resIndex.totalCount;
                        loadedCount = resIndex.articles.size();
                        view.initAdapter(resIndex.articles);
                        return;
                    }
                }
                view.initAdapter(null);
            }

            @Override
            public void onNext(ChannelManager.ArticleQueryResult articleQueryResult) {
                totalCount = articleQueryResult.totalCount;
                loadedCount = articleQueryResult.articles.size();
                view.initAdapter(articleQueryResult.articles);
                // A first page holding everything, e.g. a total of 15 with 15 rows, ends paging at
                // once.
                if (totalCount == loadedCount) {
                    notifyLoadComplete();
                }
            }
        });
    }

    @Override
    public void cancelQuery() {
    }

    /**
     * 加载下一页数据
     */
    @Override
    public void loadNextPage() {
        AppLogger.i(logTag, "total count is:" + totalCount + ",current size:"
                + loadedCount);
        // Reports completion again instead of requesting when nothing is left or paging was
        // already ended.
        if (totalCount <= loadedCount || allLoaded) {
            AppLogger.w(logTag, "load all articles do not need load more");
            notifyLoadComplete();
            return;
        }
        if (loading) {
            AppLogger.w(logTag, "loading next page articles");
            return;
        }
        // Sets loading and status 1 before the request; loading is cleared again in onComplete or
        // onError.
        notifyLoading();
        // With 20 articles loaded, the request starts at 21.
        ChannelManager.getSingleton().queryArticleList(channelId, loadedCount + 1l, pageSize)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<ChannelManager.ArticleQueryResult>() {
                    @Override
                    public void onComplete() {
                        loading = false;

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        loading = false;
                    }

                    @Override
                    public void onNext(ChannelManager.ArticleQueryResult articleQueryResult) {
                        // The count grows by the page size and the total is refreshed from the
                        // reply: 20 + 20 = 40 against a total of 40 ends paging before the rows
                        // are added to the view.
                        loadedCount += articleQueryResult.articles.size();
                        totalCount = articleQueryResult.totalCount;
                        if (loadedCount >= totalCount) {
                            notifyLoadComplete();
                        }
                        view.addData(articleQueryResult.articles);
                    }
                });
    }

    @Override
    public void destroy() {
    }

    @Override
    public void notifyLoadComplete() {
        // Later loadNextPage calls return early until loadArticles resets this flag.
        allLoaded = true;
        view.setLoadStatus(2);
    }

    @Override
    public void notifyLoading() {
        loading = true;
        view.setLoadStatus(1);
    }

    private void initState() {
    }

}
