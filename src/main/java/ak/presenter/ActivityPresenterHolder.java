package ak.presenter;

/**
 * Presenter of the address book screen itself (not of its pages): opens the private privacy
 * switch that the screen needs and drops its pending request when the screen goes.
 */
public interface ActivityPresenterHolder {

    /**
     * Asks the server to turn on the privacy switch named pro; success switches the view.
     */
    void openPrivatePrivacySwitch(String pro);

    void unSubscriber();

    void destroy();
}
