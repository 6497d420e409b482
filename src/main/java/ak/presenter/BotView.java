/*
 * Declares a bot detail screen: avatar and info display, pin and push toggles, viewing and
 * clearing history, and following, unfollowing and recommending. It reacts to BotEvent and exposes
 * the BotInfo, its name and a card message.
 */
package ak.presenter;

import app.im.module.BotInfo;
import app.im.module.ChatMessage;
import ak.event.BotEvent;

public interface BotView {

    void checkBotAvatar();

    void inflateBotInfo();

    void stickBotSwitch(boolean enable);

    void toggleReceivePushSwitch();

    void checkHistoryMessage();

    void clearHistory();

    void followBot();

    void recommendToFriend();

    void unfollowBot();

    void handleAKBotEvent(BotEvent event);

    BotInfo getBot();

    String getBotName();

    ChatMessage getCardMessage();
}
