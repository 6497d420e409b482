/*
 * Extends LoginView with a login category chosen by position, phone and data checks, a login key,
 * and startLogin with an autoLink flag.
 */
package ak.presenter;

public interface PhoneLoginView extends LoginView {

    int getLoginCategory();

    void selectLoginCategory(int position);

    boolean checkCellPhone();

    boolean checkData();

    String getLoginKey();

    void startLogin(boolean autoLink);
}
