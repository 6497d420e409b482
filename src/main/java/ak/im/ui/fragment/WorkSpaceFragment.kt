/*
 * Shows a workspace screen: a pull-to-refresh list of external app categories, an empty-state
 * label and a banner image. After the stubbed layout is inflated,
 * onCreateViewAfterViewStubInflated binds the views, wires pull-to-refresh and starts the first
 * load. loadOrRefresh queries the app list on the io scheduler, applies it on the main thread,
 * then reloads the banner. A WorkspaceChangedEvent repeats both loads. Every subscription goes
 * into one CompositeDisposable, which onDestroyView clears together with the adapter so a
 * recreated view starts fresh.
 */
package ak.im.ui.fragment

import ak.event.WorkspaceChangedEvent
import app.R
import app.im.module.AKExternalApp
import app.im.module.AKExternalAppCategory
import app.im.sdk.manager.AppConfigManager
import app.im.sdk.manager.AvatarImageManager
import ak.im.ui.adapter.WorkspaceAdapter
import app.chat.utils.AkeyChatUtils

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.baoyz.widget.PullRefreshLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class WorkSpaceFragment : LazyBaseFragment() {

    var mRecyclerView: RecyclerView? = null
    var mAdapter: WorkspaceAdapter? = null
    var mEmptyView: TextView? = null
    var mBannerView: ImageView? = null
    var mPullRefresh : PullRefreshLayout? = null
    /**
     * Holds in-flight queries so onDestroyView can cancel them before their callbacks touch views
     * that no longer exist.
     */
    private val mDisposables = CompositeDisposable()

    override fun onCreateViewAfterViewStubInflated(view: View?) {
        // view must be non-null here; a null view throws at this !! before any field is set.
        mRecyclerView = view!!.findViewById(R.id.recycler_view) as RecyclerView
        mEmptyView = view.findViewById(R.id.tv_empty) as TextView
        mBannerView = view.findViewById(R.id.iv_banner) as ImageView
        mPullRefresh = view.findViewById(R.id.pullRefreshLayout) as PullRefreshLayout
        if(mPullRefresh != null) {
            mPullRefresh!!.setOnRefreshListener(object : PullRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // A pull gesture reruns the same query; either the success or the error
                    // callback below stops the spinner.
                    loadOrRefresh(view.context)
                }
            })
        }
        if(mPullRefresh != null) {
            mPullRefresh!!.setRefreshStyle(4)
        }

        loadOrRefresh(view.context)
    }

    private fun loadOrRefresh(ctx: Context) {
        // Each call adds a new subscription, so repeated refreshes can overlap, and results are
        // applied in the order they arrive.
        mDisposables.add(AppConfigManager.getInstance().queryExternalApp().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<ArrayList<AKExternalAppCategory>> {
                    override fun accept(list: ArrayList<AKExternalAppCategory>) {
                        // The adapter is built only on the first successful load for each view. Later loads call
                        // refresh instead, so the layout manager and RecyclerView flags are set up
                        // only once.
                        if (mAdapter == null) {
                            mAdapter = WorkspaceAdapter(ctx, list)
                            if(mRecyclerView != null ) {
                                mRecyclerView!!.adapter = mAdapter
                            }

                            val layoutManager = LinearLayoutManager(ctx)
                            layoutManager.isSmoothScrollbarEnabled = true
                            layoutManager.isAutoMeasureEnabled = true
                            if(mRecyclerView != null) {
                                mRecyclerView!!.layoutManager = layoutManager
                            }
                            //Items keep the same height, so a fixed size improves RecyclerView performance.

                            if(mRecyclerView != null) {
                                mRecyclerView!!.setHasFixedSize(true)
                            }
                            //nestedScrollView need this method to make recyclerItem is smooth when scroll.
                            if(mRecyclerView != null) {
                                mRecyclerView!!.isNestedScrollingEnabled = false
                            }
                        } else {
                            mAdapter?.refresh(list)
                        }
                        // The listener is set again after every load, replacing the previous one.
                        // It reads the clicked item from the view tag, so a view without an
                        // AKExternalApp tag passes a null URL.
                        mAdapter?.setClickListener(object :View.OnClickListener{
                            override fun onClick(v: View) {
                                var aKExternalApp = v.tag as AKExternalApp?
                                AkeyChatUtils.startWebActivityForWorkSpace(
                                        aKExternalApp?.appUrl,activity)
                            }
                        })
                        // An empty list (size 0) shows the empty label; any list with at least one
                        // category hides it.
                        if(list.size < 1) {
                            if(mEmptyView != null) {
                                mEmptyView!!.visibility = View.VISIBLE
                            }
                        } else {
                            if(mEmptyView!= null) {
                                mEmptyView!!.visibility = View.GONE
                            }
                        }
                        if (mPullRefresh != null) {
                            mPullRefresh!!.setRefreshing(false)
                        }
                    }
                }, object : Consumer<Throwable> {
                    // Errors are swallowed: the list and the empty label keep their last state,
                    // and only the spinner stops.
                    override fun accept(t: Throwable?) {
                        if (mPullRefresh != null) {
                            mPullRefresh!!.setRefreshing(false)
                        }
                    }
                }))
        // The banner load starts right away, without waiting for the query result.
        loadBanner()
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.workspace_layout
    }

    fun onEventMainThread(event: WorkspaceChangedEvent) {
        loadBanner()
        // loadOrRefresh also calls loadBanner, so each event requests the banner twice.
        loadOrRefresh(context)
    }

    private fun loadBanner() {
        val url = AppConfigManager.getInstance().getBannerUrl()
        AvatarImageManager.getInstance().displayImage(url,R.drawable.bg_workspace_banner,mBannerView)
    }

    override fun onDestroyView() {
        // clear disposes pending queries but keeps the container usable, so a recreated view can
        // add new subscriptions; dispose would make later additions be disposed at once.
        mDisposables.clear()
        // Dropping the adapter makes the next successful load build a fresh adapter and layout
        // manager for the new RecyclerView.
        mAdapter = null
        super.onDestroyView()
    }
}
