package ak.presenter;

/**
 * Presenter of a channel's article list: loads the first page, then the next ones.
 */
public interface ArticleListPresenter {

    void loadArticles();

    void loadNextPage();

    void cancelQuery();

    void notifyLoadComplete();

    void notifyLoading();

    void destroy();
}
