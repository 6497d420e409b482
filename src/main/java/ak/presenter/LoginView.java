/*
 * Declares login-status hints, a boolean-returning LoginResult handler, and destroy;
 * PhoneLoginView extends it.
 */
package ak.presenter;

import app.smack.LoginResult;

public interface LoginView {

    void checkLoginStatusAndHintIfNecessary();

    boolean handleLoginResult(final LoginResult loginResult);

    void destroy();
}
