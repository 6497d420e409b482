package ak.im.ui.view.contract;

/**
 * Implementers must also provide every LoginResultView method.
 */
public interface LoginView extends LoginResultView {
    void refreshViewWhenStartLogin(boolean autoLogin);

    void refreshViewWhenLoginSuccess();

    /**
     * Failure reports an int code, whereas success takes no arguments.
     */
    void refreshViewWhenLoginFailed(int code);

    String getUsername();

    /**
     * The account as the user typed it, without the "u" and country code that getUsername adds
     * for phone sign-in.
     */
    String getTypedAccount();

    String getPassword();

    void clearPwd();

    void selectLoginCategory(int flag);

    void showErrorInternetView();

    void disableLoginView();

    void enableLoginView();

    void showNetworkUnavailable();

    void hideLoginView();

    void displayLoginView();

    void displayLoginAnimation();

    void hideLoginAnimation();

    String getCountryCode();

    String getCountryName();

    void setCountryCode(String code);
}
