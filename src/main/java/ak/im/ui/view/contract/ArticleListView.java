package ak.im.ui.view.contract;

import app.im.module.IMMessage;

import java.util.ArrayList;

/**
 * A channel's article list as its presenter sees it: the first page, further pages and the
 * loading state.
 */
public interface ArticleListView {
    void showQueryingDialog();

    void dismissQueryingDialog();

    void notifyDataSetChanged();

    void initAdapter(ArrayList<IMMessage.ArticleMsgInfo> articles);

    void addData(ArrayList<IMMessage.ArticleMsgInfo> articles);

    void setLoadStatus(int status);
}
