/*
 * Declares an attachment download queue. inflateData takes protobuf attachment records with a
 * fastjson array, and tasks are queued as TransmissionBean items. The queue picks the
 * highest-priority bean, counts running downloads, and has separate success and failure handlers.
 */
package ak.presenter;

import app.im.module.TransmissionBean;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import java.util.List;

public interface AttachmentDownloadView {

    void inflateData(List<Akeychat.AttachmentInfo> infoList, final JSONArray array);

    void addADownloadTask(TransmissionBean transmissionBean);

    void checkWaitingTaskMayDownload();

    void handleSomethingAfterDownloadSuccess(TransmissionBean transmissionBean);

    void handleSomethingAfterDownloadFailed(TransmissionBean transmissionBean);

    TransmissionBean getHightestPriorityBean();

    int getCurrentDownloadTaskCount();
}
