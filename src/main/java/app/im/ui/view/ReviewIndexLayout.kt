/*
 * Editable list of review-index rows, each holding a title, a minimum and a maximum, followed by a
 * trailing add button. Rows are inflated on first attach, and the first row can't be removed. Rows
 * are inserted before the button, which must stay the last child, because both the getter and the
 * insert position depend on that. Callers read the rows through currentReviewIndex and validate
 * them with checkReviewIndexDataList, which returns 0 when valid or an error code.
 */
package app.im.ui.view

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import ak.event.ToastEvent
import app.R
import app.im.module.ReviewIndex
import app.chat.utils.EventBusUtils

class ReviewIndexLayout
@JvmOverloads
constructor(private val mContext: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(
    mContext, attrs, defStyleAttr
) {

    private var inflater: LayoutInflater? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The inflater doubles as an "already built" flag, so detaching and reattaching doesn't
        // add a second first row and button.
        if (inflater == null) initViews()
    }

    private fun initViews() {
        inflater = LayoutInflater.from(mContext)
        //至少有一个选项，且不可删除
        addOneOption(0)
        //添加布局吧
        val addView = inflater!!.inflate(R.layout.add_review_index_layout, null)
        val ivAddOption = addView.findViewById<View>(R.id.iv_add_index) as ImageView
        ivAddOption.setOnClickListener {
            addOneOption(1)
        }
        addView.setOnClickListener {
            addOneOption(1)
        }
        // Appended after the first row so it stays last, and later rows are inserted in front of
        // it.
        addView(addView)
    }

    private fun addOneOption(index : Int) {//index为0时添加不可删除的首个选项，为1时在添加按钮前插入可删除的选项

        // childCount includes the add button, so the refusal starts at 21 children, which is 20
        // rows plus the button.
        if (childCount > 20) {
            EventBusUtils.sendEvent(
                ToastEvent.newToastEvent(
                    R.string.review_index_add_too_much_x
                )
            )
            return
        }

        val itemView = inflater!!.inflate(R.layout.review_index_item, null)
        val itemLayout = itemView as RelativeLayout
        //限制标题最大长度
        val etIndex = itemLayout.findViewById<View>(R.id.tv_index) as EditText
        // Titles are capped at 20 characters, and min and max at 3 characters each.
        etIndex.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20))
        //限制最小最大值长度
        val etMin = itemLayout.findViewById<View>(R.id.tv_min) as EditText
        val etMax = itemLayout.findViewById<View>(R.id.tv_max) as EditText
        etMin.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(3))
        etMax.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(3))
        //获得焦点时隐藏提示文字，失去焦点时恢复
        etMax.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                etMax.hint = null
                etMax.setCursorVisible(true)
            } else {
                etMax.hint = mContext.getString(R.string.max_value)
                etMax.setCursorVisible(false)
            }
        }
        etMin.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                etMin.hint = null
            } else {
                etMin.hint = mContext.getString(R.string.min_value)
            }
        }
        //加号、减号
        val ivOpt = itemLayout.findViewById<View>(R.id.iv_icon) as ImageView
        when (index) {
            0 -> ivOpt.visibility = View.INVISIBLE
            1 -> {
                ivOpt.visibility = View.VISIBLE
                ivOpt.setOnClickListener { v: View? ->
                    removeOneOption(indexOfChild(itemLayout))
                }
                //显示减号
                ivOpt.setImageResource(R.drawable.ic_vote_op_minus)
            }
        }
        // childCount - 1 is the add button's position, so the new row lands just before it.
        if (index == 1) addView(itemLayout, childCount - 1) //添加
        else addView(itemLayout)

        // Posted to the message queue, so the listener runs after this call returns rather than
        // during it.
        post { if(addCallback!=null) addCallback!!.callback()}
    }

    private fun removeOneOption(index: Int) {
        removeViewAt(index)
    }

    var addCallback : AddListener? = null

    interface AddListener {
        fun callback()
    }

    val currentReviewIndex: List<ReviewIndex>
        get() {
            val childCount = childCount
            val reviewIndexList: MutableList<ReviewIndex> = ArrayList(childCount)
            // Stops at childCount - 2 to skip the trailing add button.
            for (i in 0..childCount - 2) {
                val view = getChildAt(i)
                if (view is RelativeLayout) {
                    val rl = view
                    val etIndex = rl.findViewById<View>(R.id.tv_index) as EditText
                    val etMin = rl.findViewById<View>(R.id.tv_min) as EditText
                    val etMax = rl.findViewById<View>(R.id.tv_max) as EditText
                    // Trimming every character up to ' ' strips control characters as well as
                    // spaces.
                    val index = etIndex.text.toString().trim { it <= ' ' }
                    val min = etMin.text.toString().trim { it <= ' ' }
                    val max = etMax.text.toString().trim { it <= ' ' }
                    //只有一个选项且全为空时不返回数据
                    if (index.isEmpty() && min.isEmpty()
                                && max.isEmpty() && i == 0 && childCount == 2
                    ) break
                    val reviewIndex = ReviewIndex(index, min, max)
                    reviewIndexList.add(reviewIndex)
                }
            }
            return reviewIndexList
        }

    fun checkReviewIndexDataIsValid(
        ri: ReviewIndex,
        allowEmpty : Boolean
    ) : Int { //返回0表示通过，1表示指数无效，2表示缺少最小值或最大值
        // With all three fields empty, the result is 0 only when allowEmpty is true, and 1
        // otherwise.
        return if (ri.index.isEmpty() && ri.min.isEmpty() && ri.max.isEmpty()) {
            if (!allowEmpty){
                return 1
            }
            0
        } else { //三个数据要成套
            if (ri.index.isNotEmpty()){
                // For example, ("speed", "1", "") returns 2.
                return if (ri.min.isNotEmpty() && ri.max.isNotEmpty()){
                    0
                }else{
                    2
                }
            }
            // A title is missing while min or max is filled, for example ("", "5", ""), which
            // returns 1.
            return 1
        }
    }

    fun checkReviewIndexDataList(
        reviewIndexList: List<ReviewIndex>
    ): Int {
        for (reviewIndex in reviewIndexList) {
            // Empty rows are not allowed here. The first non-zero code is returned, and an empty
            // list returns 0.
            val isValid = checkReviewIndexDataIsValid(reviewIndex, false)
            if (isValid != 0) return isValid
        }
        return 0
    }

    companion object
}
