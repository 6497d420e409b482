/*
 * Download list callbacks: add an entry, refresh its state, and push progress updates keyed by a
 * string.
 */
package ak.im.ui.view.contract;

import app.im.module.DownloadBean;

public interface DownloadView {
    void addDownloadBean(DownloadBean downloadBean);

    void refreshDownloadState(DownloadBean downloadBean);

    void refreshDownloadProgress(String key,int progress,long speed,long currentSize);
}
