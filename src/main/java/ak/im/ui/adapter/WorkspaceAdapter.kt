/*
 * Shows categories of external apps as a vertical list, where each row holds its own four-column
 * grid of app icons. WorkspaceAdapter binds a row's title and fold toggle, then hands the category
 * to the CategoryAdapter already created in that row's holder. Tapping the toggle flips the
 * category's isFoldUp flag and rebinds just that row, and CategoryAdapter reads the same flag to
 * cap a folded grid at eight apps. App taps reach the listener held here, which each bind copies
 * into the inner adapter.
 */
package ak.im.ui.adapter

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.R
import app.im.module.AKExternalApp
import app.im.module.AKExternalAppCategory
import app.im.sdk.manager.AvatarImageManager
import app.im.ui.view.WorkspaceItemDecoration

class WorkspaceAdapter(context: Context, private val mCatList: ArrayList<AKExternalAppCategory>) : RecyclerView.Adapter<WorkspaceAdapter.CategoryHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Copied into inner adapters only during binding, so rows bound before a change keep the old
     * listener until they are rebound.
     */
    var mClickListener: View.OnClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryHolder {
        val view = inflater.inflate(R.layout.workspace_item, parent, false)
        return CategoryHolder(view)
    }

    fun refresh(catList: ArrayList<AKExternalAppCategory>) {
        mCatList.clear()
        mCatList.addAll(catList)
        notifyDataSetChanged()
    }

    fun setClickListener(mClickListener: View.OnClickListener) {
        this.mClickListener = mClickListener
    }

    override fun onBindViewHolder(holder: CategoryHolder, position: Int) {
        val cat = mCatList[position]
        holder.title.text = cat.name
        if (cat.isFoldUp) {
            holder.foldUp.setText(R.string.more)
        } else {
            holder.foldUp.setText(R.string.fold_up)
        }

        // The tag carries the category so the one shared arrowClick listener can tell which row
        // was tapped.
        holder.foldUp.tag = cat
        holder.foldUp.setOnClickListener(arrowClick)

        // The fold toggle is only needed when a category has more apps than a folded grid shows
        if (cat.apps.size > 8) {
            holder.foldUp.visibility = View.VISIBLE
        } else {
            holder.foldUp.visibility = View.GONE
        }

        // The inner adapter is built once in the holder, so a recycled row reuses it and refresh
        // swaps in the new category's apps.
        val adapter = holder.apps.adapter
        if (adapter is CategoryAdapter) {
            adapter.refresh(cat)
            adapter.appClickListener = mClickListener
        }
    }

    override fun getItemCount(): Int {
        return mCatList.size
    }

    /**
     * Finds the row by list equality and rebinds only that row, not the whole list.
     */
    fun notifyItemChanged(cat: AKExternalAppCategory) {
        notifyItemChanged(mCatList.indexOf(cat))
    }

    private val arrowClick = object : View.OnClickListener {
        override fun onClick(v: View) {
            val cat = v.tag as AKExternalAppCategory
            // The flipped flag lives on the category object that the inner adapter also holds, so
            // the rebind changes both the label and the grid's item count.
            cat.isFoldUp = !cat.isFoldUp
            this@WorkspaceAdapter.notifyItemChanged(cat)
        }
    }

    open class CategoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.tv_title)
        var foldUp: TextView = itemView.findViewById(R.id.tv_arrow)
        var apps: RecyclerView = itemView.findViewById(R.id.recycler_view)

        init {
            apps.adapter = CategoryAdapter(itemView.context, ArrayList())
            // With four columns, the folded limit of eight apps shows two full rows.
            apps.layoutManager = GridLayoutManager(itemView.context, 4)
            apps.addItemDecoration(WorkspaceItemDecoration(itemView.context))
        }
    }

    open class CategoryAdapter(context: Context, private val mAppList: ArrayList<AKExternalApp>) : RecyclerView.Adapter<APPHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        private var category: AKExternalAppCategory? = null
        var appClickListener: View.OnClickListener? = null

        fun refresh(appList: List<AKExternalApp>) {
            mAppList.clear()
            mAppList.addAll(appList)
            notifyDataSetChanged()
        }

        fun refresh(cat: AKExternalAppCategory) {
            category = cat
            mAppList.clear()
            // Apps come from a map, so the grid order follows that map's iteration order.
            mAppList.addAll(cat.apps.values.toList())
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): APPHolder {
            val view = inflater.inflate(R.layout.workspace_app_item, parent, false)
            return APPHolder(view)
        }

        override fun getItemCount(): Int {
            // Needs refresh(cat) to run first, because refresh(list) leaves category null. For
            // example, 12 apps show 8 when folded and 12 when expanded, while 5 apps show 5 either
            // way.
            return if (category!!.isFoldUp) minOf(8, mAppList.size) else mAppList.size

        }

        override fun onBindViewHolder(holder: APPHolder, position: Int) {
            val app = mAppList[position]
            holder.name.text = app.name
            // The tag carries the app so the shared click listener can tell which icon was tapped.
            holder.iView.tag = app
            holder.iView.setOnClickListener(appClickListener)
            AvatarImageManager.getInstance().displayImage(app.iconUrl, R.drawable.ic_default_app, holder.logo)
        }
    }

    open class APPHolder(iv: View) : RecyclerView.ViewHolder(iv) {
        var iView: View = iv
        var name: TextView = iv.findViewById(R.id.tv_name)
        var logo: ImageView = iv.findViewById(R.id.iv_app_logo)
    }
}
