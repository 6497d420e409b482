/*
 * Declares public-group search by text with next-page loading, cancellation and destroy.
 */
package ak.presenter;

public interface PublicGroupView {

    void queryPublicGroup(String queryText, boolean mFirstTimeBinding);

    void loadNextPage();

    void cancelQuery();

    void destroy();
}
