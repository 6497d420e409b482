/*
 * Contract between chat logic and the message list screen. The logic reads scroll state from the
 * view, such as the first and last visible positions, the child views and the id of the audio now
 * playing. It then calls the notify methods with adapter positions, so that only the affected rows
 * are refreshed. It can also reposition the list after a page loads, and its progress-dialog
 * control comes from PgDialogView.
 */
package ak.im.ui.view.contract;

import app.im.module.ChatMessage;
import app.im.module.ProgressValue;
import app.im.ui.view.MessageListAdapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

public interface ChatView extends PgDialogView{

    View getFirstVisibleItemView(int position);

    int getFirstVisibleItemPosition();

    int getLastVisibleItemPosition();

    String getPlayingAudioUniqueId();

    String getDisplayName();

    int getAllChildViewsCount();

    View getChildView(int position);

    int getChildCount();

    int firstMessageItemFromTop();

    void positioningMessageListView(int dataSize, boolean goToAtMessage, int tempPos);

    void inflateAdapter(List<ProgressValue> progressValues);

    void updateAKeyIcon();

    void refreshTitle();

    void inflateTitle();

    void bindListViewAdapter(MessageListAdapter adapter);

    void notifyItemDeleted(int position);

    void positioningForAfterLoadOnePage(int i, int size);

    void notifyItemAdded(int position);

    void notifyDataChanged();

    void notifyMessageReadStatusChanged(int position, ChatMessage chatMessage);

    void notifyItemChanged(int position);

    void hideFastDown();

    void displayFastDown();

    /**
     * Overload of notifyItemAdded that takes a count of image messages along with the position.
     */
    void notifyItemAdded(int position, int imageMessageSize);

    void stopPlayAudio();

    void initChatView();

    /**
     * Gives callers direct access to the list widget behind these callbacks.
     */
    RecyclerView getRecyclerView();

    void afterRemoveMessage(ChatMessage chatMessage);

    void updateItemView(int firstVisiblePosition, int lastVisiblePosition);

    void updateSendProgress(int i, ChatMessage chatMessage, String animPayload);
}
