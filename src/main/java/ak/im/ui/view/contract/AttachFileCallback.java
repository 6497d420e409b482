package ak.im.ui.view.contract;

import app.im.module.ChatMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The file manager page as its presenter sees it: the file list, its selection and the results
 * of deleting or moving files.
 */
public interface AttachFileCallback {
    void initAdapter(List<ChatMessage> data, HashMap<String, ChatMessage> selectedChatMsgs);

    void notifyDataSetChanged();

    void setLoadStatus(int status, String aimName);

    void showLoading(boolean flag);

    void showToast(String msg);

    void refreshViewAfterSelectItem(int pos, int totalCount);

    void refreshViewAfterDeleteFiles();

    void refreshMiyunClassifyTitle(long itemCount);

    void onlyRefreshSelectView();

    void sendBroadcast(String chatType, String belongName, ArrayList<String> msgIdList);
}
