/*
 * Bot chat screen contract that adds ContextView's context, toast and progress-dialog methods to
 * the chat view. Its own callbacks enter a chat by id, refresh the stick and push switches, and
 * show the bot's details and avatar.
 */
package ak.im.ui.view.contract;

import app.im.module.BotInfo;

public interface BotChatView extends BaseChatView, ContextView {

    void enterBotChat(String bid);

    void refreshStickBotSwitch(boolean stick);

    void refreshReceivePushSwitch(boolean check);

    void inflateBotView(BotInfo bot);

    void checkBotAvatar(String filePath);
}
