// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

/**
 * Only the registration timeout is ever read back (by Account.create here); pjsua2 applies all
 * these settings.
 */
public class AccountConfig {
    private AccountCallConfig callConfig = new AccountCallConfig();
    private AccountNatConfig natConfig = new AccountNatConfig();
    private AccountSipConfig sipConfig = new AccountSipConfig();
    private AccountVideoConfig videoConfig = new AccountVideoConfig();
    private String idUri;
    private AccountMediaConfig mediaConfig = new AccountMediaConfig();
    private AccountRegConfig regConfig = new AccountRegConfig();
    public AccountCallConfig getCallConfig() { return callConfig; }
    public AccountNatConfig getNatConfig() { return natConfig; }
    public AccountSipConfig getSipConfig() { return sipConfig; }
    public AccountVideoConfig getVideoConfig() { return videoConfig; }
    public void setIdUri(String v) { idUri = v; }
    public void setMediaConfig(AccountMediaConfig v) { mediaConfig = v; }
    public AccountRegConfig getRegConfig() { return regConfig; }
    public void setRegConfig(AccountRegConfig v) { regConfig = v; }
}
