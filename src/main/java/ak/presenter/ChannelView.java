/*
 * Declares the same detail-screen actions for a channel, except that events arrive as a LabelPair
 * and only the name and a card message are exposed.
 */
package ak.presenter;

import app.im.module.ChatMessage;
import ak.event.LabelPair;

public interface ChannelView {


    void checkChannelAvatar();

    void inflateChannelInfo();

    void stickChannelSwitch(boolean enable);

    void toggleReceivePushSwitch();

    void checkHistoryMessage();

    void clearHistory();

    void followChannel();

    void recommendToFriend();

    void unfollowChannel();

    void handleAKChannelEvent(LabelPair labelPair);

    ChatMessage getCardMessage();

    String getChannelName();
}
