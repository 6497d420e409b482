/*
 * Declares a lookup of application info by message id and group JID, plus destroy.
 */
package ak.presenter;

public interface ApplyInfoView {

    void queryApplyInfo(String msgId, String groupJid);

    void destroy();
}
