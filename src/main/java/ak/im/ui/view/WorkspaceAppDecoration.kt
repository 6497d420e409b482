/*
 * Draws grid dividers for a RecyclerView laid out four items per row: every item gets a strip
 * below it, and every item except the fourth in its row gets a strip to its right. getItemOffsets
 * reserves that space around each child and onDraw paints into it, both using the same modulo-4
 * rule. A single anti-aliased Paint, whose color is resolved once in init, is shared by all draws.
 */
package ak.im.ui.view

import app.R
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.view.View

class WorkspaceAppDecoration @JvmOverloads constructor(
        private val mContext: Context,
        color: Int = R.color.main_bg_dark,
        private val mDividerWidth: Int = mContext.resources.getDimensionPixelSize(R.dimen.workspace_item_divider_w)
) : RecyclerView.ItemDecoration() {

    private val paint = Paint()
    private val tag = "WorkspaceAppDecoration"

    init {
        paint.isAntiAlias = true
        // Context.getColor(Int) exists only from API 23, so older devices fall back to the
        // deprecated Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            paint.color = mContext.getColor(color)
        } else {
            paint.color = mContext.resources.getColor(color)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State?) {
        super.onDraw(c, parent, state)
        val count = parent.childCount

        for (index in 0..count - 1) {
            val child = parent.getChildAt(index)
            // The bottom strip runs from the child's left edge to the parent's right edge and is
            // mDividerWidth tall, filling the offset reserved below the child.
            c.drawRect(child.left.toFloat(), child.bottom.toFloat(), parent.right.toFloat(), child.bottom.toFloat() + mDividerWidth.toFloat(), paint)
            // the last item of each row of four gets no right divider
            if (index % 4 != 3) {
                c.drawRect(child.right.toFloat(), child.top.toFloat(), child.right.toFloat() + mDividerWidth.toFloat(), child.bottom.toFloat(), paint)
            }
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
        super.getItemOffsets(outRect, view, parent, state)
        // The adapter position decides the column. For example, position 7 gives 7 % 4 = 3, so
        // that item gets no right offset.
        val p = parent.getChildAdapterPosition(view)
        outRect.bottom += mDividerWidth
        if (p % 4 != 3) outRect.right += mDividerWidth
    }

}
