/*
 * Shows a pull-to-refresh list of article messages, with loading handed to an ArticleListPresenter
 * that reports back through initAdapter, addData and setLoadStatus. Once the view stub is
 * inflated, setupViews reads a name from the host intent, wires refresh, empty-hint and scroll
 * listeners, then creates the presenter. It shows the cached channel articles when no name is set,
 * and otherwise asks the presenter to load. Scrolling to the last item requests the next page, and
 * the presenter is released in onDestroy.
 */
package ak.im.ui.fragment

import app.R
import ak.f.presenter.ArticleListPresenterImpl
import ak.presenter.ArticleListPresenter
import app.chat.utils.AppLogger
import app.im.module.IMMessage
import app.im.sdk.manager.ChannelManager
import app.im.ui.view.ArticleListAdapter
import ak.im.ui.activity.BaseActivityHost
import ak.im.ui.view.contract.ArticleListView
import app.chat.utils.AkeyChatUtils
import android.app.Activity
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.baoyz.widget.PullRefreshLayout
import java.util.ArrayList

class ArticleListFragment : LazyBaseFragment(),ArticleListView {
    private var recyclerView:RecyclerView?=null
    private var adapter:ArticleListAdapter?=null
    private var presenter:ArticleListPresenter?=null
      companion object {
      }
    var mPurpose : String? = null
    var mId = 0L
    var mName : String? = null
    private var refreshLayout : PullRefreshLayout? = null

    private var hostActivity : Activity?=null
    private var emptyView:TextView?=null
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host must be an Activity, because any other Context makes this cast throw.
        hostActivity = context as Activity
    }

    /**
     * Views are set up only once onAttach has stored the host, because setupViews and the adapter
     * both need it.
     */
    override fun onCreateViewAfterViewStubInflated(view: View?) {
        if (hostActivity != null) {
            setupViews(view)
        }else
            AppLogger.w(TAG,"current host is null")
    }
    override fun getViewStubLayoutResource() = R.layout.fragment_article_list
    private fun setupViews(v:View?){

        if (activity!=null){
            val intent = activity!!.intent
            if (intent != null) {
                // The name is passed to the presenter. It also decides whether the cache may be
                // used and which empty-list text is shown.
                mName = intent.getStringExtra("12CFF710F2357181")
            }
        }
        refreshLayout = v?.findViewById(R.id.pullRefreshLayout)
        refreshLayout?.setRefreshStyle(4)
        refreshLayout?.setOnRefreshListener(object : PullRefreshLayout.OnRefreshListener {
            override fun onRefresh() {

                // Pulling to refresh reloads the whole list, and initAdapter ends the refresh
                // spinner when the data arrives.
                presenter!!.loadArticles()
            }
        })
        recyclerView = v?.findViewById(R.id.rv_article_list)
       emptyView =  v?.findViewById(R.id.empty_hint_tv)
        // Tapping the empty hint retries the load.
        emptyView?.setOnClickListener { _ -> presenter?.loadArticles() }
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val lm = recyclerView!!.getLayoutManager() as LinearLayoutManager
                // The next page is requested only when scrolling stops with the final adapter
                // position visible. For example, with 20 items, position 19 must be the last
                // visible one.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // load the next page once the last item is visible
                    if (this@ArticleListFragment.adapter !=null&&
                            lm.findLastVisibleItemPosition() == this@ArticleListFragment.adapter!!.itemCount - 1){
                        presenter?.loadNextPage()
                    }
                }
            }
        })

        presenter =  ArticleListPresenterImpl(this,mName)
        val data = ChannelManager.getSingleton().cacheData
        val ac = data?.articles
        // The cache is used only when it holds at least one article and no name was given. Any
        // other case goes to a fresh load.
        if(data!=null&&ac!=null&&ac.size>0&&TextUtils.isEmpty(mName)) {
            this.initAdapter(data.articles)
            this.setLoadStatus(2)
        }else {//没有数据，先载入一下
            AppLogger.w(TAG,"data is null so load it:$data,name:$mName")
            if (data !=null)AppLogger.w(TAG,"data is not null,${if (data.articles!=null) data.articles.size else 0}")
            presenter?.loadArticles()
        }

    }

    /**
     * The host must implement BaseActivityHost for the progress dialog to be shown or dismissed.
     */
    override fun showQueryingDialog(){
        if(hostActivity==null){
            AppLogger.w(TAG,"host activity is null")
            return
        }
        (hostActivity as BaseActivityHost).iBaseActivity.showPGDialog(null,getString(R.string.querying_pls_wait),true)
    }
    override fun dismissQueryingDialog(){
        (hostActivity as  BaseActivityHost).iBaseActivity.dismissPGDialog()
    }

    /**
     * This sends the adapter the same status value that setupViews sets after a cache load.
     */
    override fun notifyDataSetChanged() {
        adapter?.notifyLoadStatusChanged(2)
    }

    override fun initAdapter(articles: ArrayList<IMMessage.ArticleMsgInfo>?) {
        AppLogger.i(TAG,"init adapter")
        // A null or empty list swaps the refresh layout for the empty hint. It then returns before
        // the adapter is touched, so an existing adapter keeps its old rows.
        if(articles==null||articles.size == 0 ){
            AppLogger.w(TAG,"empty articles")
            emptyView?.visibility = View.VISIBLE
            if (TextUtils.isEmpty(this.mName))emptyView?.setText(R.string.nothing_news)
            else emptyView?.setText(R.string.nothing_article)
            refreshLayout?.visibility = View.GONE
            return
        }else {
            AppLogger.i(TAG,"set pull refresh visible")
            emptyView?.visibility = View.GONE
            refreshLayout?.visibility = View.VISIBLE
        }
        // The adapter is built once and reuses its data on later calls. Each clicked row carries
        // its article in the view tag, which opens the article viewer.
        if (adapter ==null){
              adapter = ArticleListAdapter(
                    hostActivity,articles)

            adapter?.setClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    val data = v!!.tag as IMMessage.ArticleMsgInfo
                    AkeyChatUtils.startArticleViewActivity(
                            data,activity)
                }
            })
            AppLogger.i(TAG,"adapter is  null")
        }else {

            AppLogger.i(TAG,"adapter is not null")
            adapter?.refreshData(articles)
        }

        var lm:RecyclerView.LayoutManager? = null
        var adapterOfRv :RecyclerView.Adapter<*>?=null
        adapterOfRv  = recyclerView?.adapter
       lm = recyclerView?.layoutManager
        // The layout manager and adapter are attached only when the RecyclerView has none, so
        // repeated loads keep the ones already set.
        if (lm == null)  {
            val manager = LinearLayoutManager(activity)
            recyclerView?.layoutManager = manager
        }
       if(adapterOfRv ==null) {
           recyclerView?.adapter = adapter
           recyclerView?.visibility = View.VISIBLE
       }
        AppLogger.i(TAG,"just check lm and adapter,$lm,$adapterOfRv")
        // This ends any pull-to-refresh spinner after a successful load.
        refreshLayout?.setRefreshing(false)
    }

    override fun setLoadStatus(status: Int) {
        adapter?.notifyLoadStatusChanged(status)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is released here, after the base fragment's own teardown.
        presenter?.destroy()
    }

    /**
     * This appends a page from loadNextPage to the existing adapter. Nothing happens if no adapter
     * has been built yet.
     */
    override fun addData(articles:ArrayList<IMMessage.ArticleMsgInfo>) {
        adapter?.addData(articles)
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the adapter makes the next initAdapter call build a new one.
        adapter = null
    }
    fun scrollToHead(){
        // This animates back to the first article.
        recyclerView?.smoothScrollToPosition(0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
