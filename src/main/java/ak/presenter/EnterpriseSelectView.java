/*
 * Declares choosing an enterprise: init, searching by server text, loading a server by host, and
 * choosing or choosing again.
 */
package ak.presenter;

public interface EnterpriseSelectView {

    void init();

    void queryEnterprise(String serverText);

    void loadServer(String serverHost);

    void chooseEnterpriseAgain();

    void chooseEnterprise();
}
