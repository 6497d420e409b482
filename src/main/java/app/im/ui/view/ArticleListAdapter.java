/*
 * Shows a paged list of articles with a footer row for load progress. The footer is one blank
 * ArticleMsgInfo whose null id marks it, kept as the last entry of the articles list, and the last
 * position always uses the footer view type. refreshData replaces the contents and addData appends
 * a page while keeping the footer last. notifyLoadStatusChanged rebinds only the footer so it
 * shows loading or complete.
 */
package app.im.ui.view;

import app.R;
import app.im.module.IMMessage;
import app.chat.utils.AppLogger;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.TimeUtils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ArticleListAdapter extends RecyclerView.Adapter {


    private Context context;
    private LayoutInflater inflater;

    /**
     * The first non-null list passed in becomes the backing list. After that, only its contents
     * are replaced.
     */
    private ArrayList<IMMessage.ArticleMsgInfo> articles;
    private View.OnClickListener clickListener;

    /**
     * One reused instance; its null id is how addFooterItem recognises an existing footer.
     */
    private IMMessage.ArticleMsgInfo footerInfo;

    /**
     * -1 means blank, 1 loading, and 2 complete. Any other value leaves the footer's previous text
     * in place.
     */
    private int loadStatus = -1;

    public ArticleListAdapter(Context context, ArrayList<IMMessage.ArticleMsgInfo> articles) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        refreshData(articles);
    }

    public void refreshData(ArrayList<IMMessage.ArticleMsgInfo> articles) {

        // A null list is ignored and the current rows stay.
        if(articles==null){
            AppLogger.w("ArticleListAdapter","channel is null cancel update");
            return;
        }

        if(this.articles==null){
            this.articles = articles;
        }else{
            this.articles.clear();
            this.articles.addAll(articles);
        }

        addFooterItem();
        this.notifyDataSetChanged();
    }

    private void addFooterItem(){

        if(footerInfo==null){
            footerInfo = new IMMessage.ArticleMsgInfo();
        }

        // An empty list gets no footer, so getItemCount stays 0.
        if(articles.size()==0){
            AppLogger.w("ArticleListAdapter","empty do not add footer");
            return;
        }

        IMMessage.ArticleMsgInfo lastInfo = articles.get(articles.size()-1);
        // A last entry with a null id is taken to be the footer already, which stops a second
        // footer being added.
        if(lastInfo.id == null){
            AppLogger.w("ArticleListAdapter","had bottom do not add repeat");
            return;
        }
        articles.add(footerInfo);

    }

    public void notifyLoadStatusChanged(int status) {
        this.loadStatus = status;
        // The footer is always the last row, so only that row is rebound.
        notifyItemChanged(getItemCount()-1);
    }

    public void addData(ArrayList<IMMessage.ArticleMsgInfo> articleMsgInfos) {

        if(articleMsgInfos==null){
            AppLogger.w("ArticleListAdapter","channel is null cancel update");
            return;
        }

        if(this.articles==null){
            this.articles = articleMsgInfos;
            addFooterItem();
            this.notifyDataSetChanged();
        }else{

            // The footer is taken off before appending so it ends up last again once addFooterItem
            // runs. A non-empty list is expected to end with the footer; an empty one has none.
            int footerPosition = getItemCount()-1;
            if(footerPosition>=0){
                articles.remove(footerPosition);
                notifyItemRemoved(footerPosition);
            }else{
                // With no rows there is no footer to remove, so the insertion range starts at 0.
                footerPosition = 0;
            }

            this.articles.addAll(articleMsgInfos);
            addFooterItem();
            // For example, 10 articles plus the footer is 11 rows. The footer at 10 is removed, 5
            // articles are added to make 15, and the footer brings it to 16. The range inserted is
            // 10 to 15, six rows.
            notifyItemRangeInserted(footerPosition,getItemCount()-footerPosition);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type is chosen by position alone, so whatever sits last is drawn as the footer.
        if(position == (getItemCount()-1)){
            return 2;
        }else{
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if(1==viewType){
            View contentView = inflater.inflate(R.layout.article_list_item, parent, false);
            ArticleViewHolder viewHolder = new ArticleViewHolder(contentView);
            return viewHolder;
        }else{
            View contentView = inflater.inflate(R.layout.recycler_view_footer, parent, false);
            FooterViewHolder viewHolder = new FooterViewHolder(contentView);
            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(1==getItemViewType(position)){
            ArticleViewHolder articleViewHolder = (ArticleViewHolder)holder;
            IMMessage.ArticleMsgInfo info = articles.get(position);

            articleViewHolder.titleText.setText(info.title);

            // A ready-made displayTime wins. Otherwise the date is formatted from the timestamp.
            if(TextUtils.isEmpty(info.displayTime)){
                articleViewHolder.timeText.setText(TimeUtils.getyyyyMMdd(context,info.timestamp));
            }else{
                articleViewHolder.timeText.setText(info.displayTime);
            }

            AkeyChatUtils.displayImage(info.imageUrl,articleViewHolder.articleImage);
            // The clicked view's tag is what the listener reads to find the article.
            articleViewHolder.rootView.setTag(info);
            articleViewHolder.rootView.setOnClickListener(clickListener);

        }else {
            FooterViewHolder footerViewHolder = (FooterViewHolder)holder;
            if (loadStatus == -1) {
                footerViewHolder.footerText.setText("");
            }else if (1 == loadStatus) {
                footerViewHolder.footerText.setText(context.getString(R.string.loading));
            } else if (2 == loadStatus) {
                footerViewHolder.footerText.setText(context.getString(R.string.load_complete));
            }
        }
    }

    /**
     * Only rows bound after this call get the listener, because rows already shown keep the one
     * set when they were bound.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return articles==null?0:articles.size();
    }

    public static class ArticleViewHolder extends RecyclerView.ViewHolder{
        TextView titleText;
        ImageView articleImage;
        TextView timeText;
        View rootView;
        public ArticleViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView)itemView.findViewById(R.id.tv_title);
            articleImage = (ImageView)itemView.findViewById(R.id.iv_article_img);
            timeText = (TextView)itemView.findViewById(R.id.tv_time);
            this.rootView = itemView;
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerText;
        public FooterViewHolder(View itemView) {
            super(itemView);
            footerText = (TextView) itemView.findViewById(R.id.tv_footer);
        }
    }
}
