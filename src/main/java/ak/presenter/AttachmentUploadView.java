/*
 * Declares an attachment upload queue. Files are added by Uri, held as TransmissionBean items,
 * picked by priority and uploaded, and can be updated or removed. Uploaded, failed and
 * protobuf-form attachment lists can be read back, and init and destroy bracket its use.
 */
package ak.presenter;

import app.im.module.TransmissionBean;

import android.net.Uri;

import com.asim.protobuf.Akeychat;

import java.util.List;

public interface AttachmentUploadView {

    void checkWaitingTaskAndMayStartUpload();

    void addOneUploadFileTask(final Uri filePath);

    void uploadAttachment(TransmissionBean transmissionBean);

    TransmissionBean getHightestProrityBean();

    void updateBean(TransmissionBean transmissionBean);

    int getCurrentUploadingTaskCount();

    List<TransmissionBean> getUploadedTransmissionBean();

    void handleSomethingAfterUploadFailed(TransmissionBean transmissionBean);

    /**
     * Success also receives the server response string, whereas the download success handler gets
     * only the bean.
     */
    void handleSomethingAfterUploadSuccess(TransmissionBean transmissionBean, String response);

    List<TransmissionBean> getUploadFailedAttachs();

    void removeBean(TransmissionBean transmissionBean);

    List<Akeychat.AttachmentInfo> getUploadedAttachs();

    boolean isAllowAddAttach();

    void init();

    void destroy();

    boolean isUploading();
}
