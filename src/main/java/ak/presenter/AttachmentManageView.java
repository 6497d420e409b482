/*
 * Declares attachment management: searching and paging attachments with an int sort order,
 * selection by position, deletion locally or for capacity, and moving a string-keyed selection
 * into a category id.
 */
package ak.presenter;

import app.im.module.ChatMessage;

import java.util.HashMap;

public interface AttachmentManageView {

    void deleteAttachFile();

    void deleteLocal();

    void deleteAttach4CapacityManagement();

    void loadAllSendAttach(String searchKey);

    void queryAttachFile(String searchKey, int orderby);

    void loadNextPage();

    void cancelQuery();

    void loadAllNextPageSendAttach();

    void handleSelectAttachFile(int position);

    void moveItemsToClassify(long categoryId, HashMap<String, ChatMessage> selectMap);

    void destroy();
}
