/*
 * Renders a chat message's article list as rows of this vertical layout. Row 0 is the main article
 * already present in the layout, and later rows are reused or inflated from
 * second_level_article_item. Listeners stored by the setters are attached to each row during
 * inflateArticles, so set them before calling it. clearListener and setListener detach and
 * reattach them. The layout is tagged with the message and each row with its ArticleMsgInfo, so
 * listeners can read the article from the clicked view.
 */
package app.im.ui.view;

import app.R;
import app.im.module.ChatMessage;
import app.im.module.IMMessage;
import app.chat.utils.AkeyChatUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 多图文展示的控件.
 *
 */

public class ArticleMultiView extends LinearLayout {
    private View.OnClickListener articleClickListener;
    private View.OnLongClickListener articleLongClickListener;
    public ArticleMultiView(Context context) {
        this(context,null);
    }

    public ArticleMultiView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ArticleMultiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * 为文章设置点击监听器.
     * @param l 点击监听器
     */
    public void setArticleClickListener(OnClickListener l){
        articleClickListener = l;
    }

    public void setArticleLongClickListener(OnLongClickListener l){
        articleLongClickListener = l;
    }

    /**
     * Keeps the number of rows equal to the article count by trimming surplus rows, refilling
     * existing ones and inflating any that are missing.
     */
    public void inflateArticles(ChatMessage msg){
        setTag(msg);
        List<IMMessage.ArticleMsgInfo> articleMsgInfos = msg.getArticlesInfo();
        if(articleMsgInfos!=null){
            int currentChildCount = getChildCount();
            int viewSpecount = articleMsgInfos.size();
            // Removes surplus rows from the end; e.g. 5 rows for 3 articles removes indices 4 then
            // 3.
            if(currentChildCount>viewSpecount){
                for(int i=currentChildCount-1;i>=viewSpecount;i--){
                    removeViewAt(i);
                }
            }
            int childCount = getChildCount();
            View rootItem = getChildAt(0);
            rootItem.setOnClickListener(articleClickListener);
            rootItem.setOnLongClickListener(articleLongClickListener);
            // Searched across the whole layout, so these views resolve to the main item's title
            // and image in row 0.
            TextView mainTitle = findViewById(R.id.tv_multi_title);
            ImageView mainInageView = findViewById(R.id.iv_multi_article_img);
            IMMessage.ArticleMsgInfo articleMsgInfo = articleMsgInfos.get(0);
            mainTitle.setText(articleMsgInfo.c);
            rootItem.setTag(articleMsgInfo);
            AkeyChatUtils.displayImage(articleMsgInfo.e,mainInageView);
            // Fetched only when a new row must be inflated; if every row is reused, the inflater
            // is never requested.
            LayoutInflater inflater = null;
            Context ctx = getContext();
            for(int i=1;i<viewSpecount;i++){
                articleMsgInfo = articleMsgInfos.get(i);
                View itemView ;
                // Example: 2 existing rows and 4 articles reuse row 1 and inflate rows 2 and 3.
                if(i<childCount){
                    itemView = getChildAt(i);
                }else{
                    if(inflater==null){
                        inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    }
                    // Inflated without a parent; the row then gets this layout's default
                    // LayoutParams from addView.
                    itemView = inflater.inflate(R.layout.second_level_article_item,null,false);
                    addView(itemView);
                }
                itemView.setOnClickListener(articleClickListener);
                itemView.setOnLongClickListener(articleLongClickListener);
                TextView titleText = itemView.findViewById(R.id.tv_title);
                ImageView imageView = itemView.findViewById(R.id.iv_article_img);
                titleText.setText(articleMsgInfo.c);
                AkeyChatUtils.displayImage(articleMsgInfo.e,imageView);
                itemView.setTag(articleMsgInfo);
            }
        }
    }

    /**
     * Makes every row inert, including the main article, by dropping listeners and clickable
     * flags.
     */
    public void clearListener(){
        int childCount = getChildCount();
        for(int i=0;i<childCount;i++){
            View resultView = getChildAt(i);
            resultView.setOnLongClickListener(null);
            resultView.setLongClickable(false);
            resultView.setOnClickListener(null);
            resultView.setClickable(false);
        }
    }
    /**
     * Reattaches the stored listeners; the View setters also mark each row clickable and
     * long-clickable again.
     */
    public void setListener(){
        int childCount = getChildCount();
        for(int i=0;i<childCount;i++){
            View resultView = getChildAt(i);
            resultView.setOnLongClickListener(articleLongClickListener);
            resultView.setOnClickListener(articleClickListener);
        }
    }
}
