package ak.im.ui.view.contract;

/**
 * Common part of the bot and channel info screens: the presenter closes the screen when its
 * subject is gone.
 */
public interface BaseChatView {
    void finishActivity();
}
