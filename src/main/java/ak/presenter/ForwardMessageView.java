/*
 * Declares sending content to several targets at once: text, images, audio, files, video and
 * contact cards, with a burn-mode string for images.
 */
package ak.presenter;

import app.im.module.ChatMessage;
import app.im.module.ChatMessageBuilder;

import io.reactivex.Observable;

import java.util.ArrayList;

public interface ForwardMessageView {

    /**
     * The caller supplies a MessageGenerator that turns a builder into a ChatMessage, and gets
     * back an Observable of builders.
     */
    Observable<ChatMessageBuilder> broadcastMessages(final ChatMessageBuilder builder,
                                                     final MessageGenerator generator);

    ChatMessageBuilder decorChatMessageBuilder(ChatMessageBuilder builder);

    void broadcastText(final String text);

    void broadcastImage(final ArrayList<String> paths, String burnMode, final int index);

    void broadcastAudio(final String audioPath, final int appIndex);

    void broadcastFile(final String filePath);

    void broadcastVideo(final String videoPath, String videoThumb);

    void broadcastCard(final String nickName, final String jid);

    void handleBurnSwitch(String burnmode);

    void handleImage(ArrayList<String> array, final String burnMode);

    String getCurrentBurnMode();

    /**
     * Single-method callback that supplies the message-building step to broadcastMessages.
     */
    interface MessageGenerator {

        ChatMessage generateMessage(ChatMessageBuilder builder);
    }
}
