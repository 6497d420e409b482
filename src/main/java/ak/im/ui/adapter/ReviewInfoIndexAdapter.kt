/*
 * Adapter for a RecyclerView that lists review index items, each with its index text, a max-score
 * range and a score field. Typed scores go into the item that was last touched in a score field,
 * found through the view's tag. getProtoReviewItemList then turns every item's id and current
 * score into protobuf review items.
 */
package ak.im.ui.adapter

import app.R
import app.im.module.ReviewIndexItem
import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.asim.protobuf.Akeychat

class ReviewInfoIndexAdapter(private val mContext: Context, l : List<ReviewIndexItem>) : RecyclerView.Adapter<ReviewInfoIndexAdapter.VHolder>() {
    /**
     * Holds references to the caller's items, so score edits change those same objects, but adding
     * or removing items only shows after refreshData.
     */
    val mList = ArrayList<ReviewIndexItem>()
    var allowGrade = false//是否允许输入评分
    /**
     * Set on touch, not on bind; the text watcher writes only to this item, so a score is never
     * stored until a field has been touched.
     */
    var mEditIndex : ReviewIndexItem?= null
    var makeItemLRPaddingZero = false

    init {
        mList.addAll(l)
    }

    fun getProtoReviewItemList() : List<Akeychat.MucReviewItem> {
        val list = ArrayList<Akeychat.MucReviewItem>()
        mList.forEach({ri ->
            val b = Akeychat.MucReviewItem.newBuilder()
            b.itemId = ri.id
            b.currentScore = ri.curScore
            list.add(b.build())
        })
        return list
    }

    fun refreshData(l : List<ReviewIndexItem>) {
        mList.clear()
        mList.addAll(l)
        notifyDataSetChanged()
    }

    class VHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv1 : TextView = itemView.findViewById(R.id.tv_1) as TextView
        val tv2 : TextView = itemView.findViewById(R.id.tv_2) as TextView
        val tv3 : TextView = itemView.findViewById(R.id.tv_3) as TextView
        var watcher : TextWatcher? = null
        init {
            // Limits a typed score to three characters.
            tv3.filters = arrayOf(InputFilter.LengthFilter(3))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): VHolder {
        return VHolder(LayoutInflater.from(mContext).inflate(R.layout.review_info_index_item, parent, false))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: VHolder, i: Int) {
        val ri = mList[i]
        if (makeItemLRPaddingZero){
            holder.itemView.setPadding(0, holder.itemView.paddingTop, 0, holder.itemView.paddingBottom)
        }
        holder.tv1.text = ri.index
        holder.tv2.text = mContext.getString(R.string.review_range_x, ri.maxScore)
        holder.tv3.isEnabled = allowGrade
        // The old watcher is removed first so that setting the text of a recycled row does not
        // write that text into mEditIndex.
        holder.watcher?.let { holder.tv3.removeTextChangedListener(it) }
        if (!TextUtils.isEmpty(ri.curScore)){
            holder.tv3.text = ri.curScore
        }else holder.tv3.text=null
        // Reads the tag set at the end of this bind, so a touch always picks the item currently
        // shown in the row.
        holder.tv3.setOnTouchListener { v, _ ->
            mEditIndex = v?.tag as ReviewIndexItem
            false
        }
        holder.tv3.clearFocus()
        val watcher = object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (p0!=null) {
                    mEditIndex?.curScore = p0.toString()
                }else mEditIndex?.curScore=""
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        }
        holder.tv3.addTextChangedListener(watcher)
        holder.watcher = watcher
        holder.tv3.tag = ri
    }

    override fun getItemCount(): Int {
        return mList.size
    }
}
