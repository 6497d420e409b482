/*
 * Channel chat screen contract, parallel to the bot one, that adds context, toast and dialog
 * access to the chat view. Its callbacks enter a channel by id, refresh the stick and push
 * switches, and show channel info and the avatar.
 */
package ak.im.ui.view.contract;

import app.im.module.ChannelInfo;

public interface ChannelChatView extends BaseChatView,ContextView {
    void enterChannelChat(String cid);

    void refreshStickChannelSwitch(boolean stick);

    void refreshReceivePushSwitch(boolean check);

    void inflateChannelView(ChannelInfo channelInfo);

    void checkChannelAvatar(String filePath);
}
