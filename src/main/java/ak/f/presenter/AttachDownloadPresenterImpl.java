/*
 * Runs attachment downloads for a file-transmission list one at a time. inflateData builds the
 * adapter, and each row click either opens a file that is already on disk or queues it through
 * addADownloadTask. Queued beans sit in downloadTasks, keyed by the hash of their URL.
 * checkWaitingTaskMayDownload starts the newest-stamped task that has not failed, and only while
 * no transfer is running. The success and failure handlers re-run that check, so the queue drains
 * one download after another.
 */
package ak.f.presenter;

import ak.presenter.AttachmentDownloadView;
import app.R;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.im.module.TransmissionBean;
import app.im.ui.view.FileTransmissionAdapter;
import ak.im.ui.view.contract.RecyclerHintView;
import ak.network.FileDownloader;
import ak.handler.ReceiveCallback;
import ak.rx.SafeObserver;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import java.io.File;
import java.util.List;

public class AttachDownloadPresenterImpl extends BasePresenter implements AttachmentDownloadView {
	private String logTag = "IAttachDownloadPresenterImpl";
	private RecyclerHintView attachView;
	private FileTransmissionAdapter attachAdapter;
	/**
	 * Queue of tasks keyed by url.hashCode(). Entries stay here until a download succeeds, so a
	 * bean whose download failed remains here with status 8 and can be requeued.
	 */
	private SparseArray<TransmissionBean> downloadTasks;
	private Context context;

	public AttachDownloadPresenterImpl(RecyclerHintView attachView, Context context) {
		this.attachView = attachView;
		this.context = context;
		initTasks();
	}

	private void initTasks() {
		downloadTasks = new SparseArray<>(5);
	}

	@Override
	public int getCurrentDownloadTaskCount() {
		int result = 0;

		int size = downloadTasks.size();
		TransmissionBean tbt;
		int keyCode;
		for (int i = 0; i < size; i++) {
			keyCode = downloadTasks.keyAt(i);
			tbt = downloadTasks.get(keyCode);
			// 记录正在下载的 task 数量
			if (tbt.status == 6)
				result++;
		}

		return result;
	}

	@Override
	public void inflateData(List<Akeychat.AttachmentInfo> itms, JSONArray jsonArray) {
		attachAdapter = new FileTransmissionAdapter(context);
		attachAdapter.initData(itms, jsonArray);
		attachAdapter.setDownloadClick(v -> {
			TransmissionBean tbt = (TransmissionBean) v.getTag();
			if (FileUtils.checkPathValid(tbt.localPath)) {
				openDownloadedFile(tbt);
			} else {
				addADownloadTask(tbt);
			}
		});
		attachView.inflateRecyclerView(attachAdapter);
	}

	@Override
	public void addADownloadTask(TransmissionBean tbt) {
		if (downloadTasks.get(tbt.url.hashCode()) == null) {
			// 处理 首次下载
			tbt.priority = System.nanoTime();
			tbt.status = 9;
			attachAdapter.updateProgress(tbt);
			downloadTasks.put(tbt.url.hashCode(), tbt);
		} else {
			if (tbt.status == 7 && FileUtils.checkPathValid(tbt.localPath)) {
				openDownloadedFile(tbt);
				return;
			}
			if (tbt.status == 8) {
				tbt.priority = System.nanoTime();
				tbt.status = 9;
				attachAdapter.updateProgress(tbt);
			}
			AppLogger.w(logTag, "your task is in waiting task");
		}
		// 确保没有正在下载的任务
		checkWaitingTaskMayDownload();
	}

	/**
	 * Returns the non-failed entry with the largest priority, which is the most recently stamped one.
	 * Returns null when no such task is held.
	 */
	@Override
	public TransmissionBean getHightestPriorityBean() {
		TransmissionBean tmpTbt = null;

		int size = downloadTasks.size();
		int keyCode;
		TransmissionBean tbt;

		for (int i = 0; i < size; i++) {
			keyCode = downloadTasks.keyAt(i);
			tbt = downloadTasks.get(keyCode);
			if (tbt.status != 8 && (tmpTbt == null || tmpTbt.priority < tbt.priority)) {
				tmpTbt = tbt;
			}
		}

		return tmpTbt;
	}

	/**
	 * 当前下载队列小于最大允许值时，从下载队列中取一条进行下载
	 */
	@Override
	public void checkWaitingTaskMayDownload() {
		// At most one transfer runs: any status-6 entry blocks starting another.
		if (getCurrentDownloadTaskCount() >= 1) {
			AppLogger.w(logTag, "download task is much enough ");
			return;
		}
		TransmissionBean tbt = getHightestPriorityBean();
		if (tbt != null) {
			downloadAttach(tbt);
		}
	}

	private void openDownloadedFile(TransmissionBean tbt) {
		AkeyChatUtils.openFile((Activity) context, tbt.localPath);
	}

	/**
	 * Sets status 6 before the downloader starts, so later checks see the transfer as running.
	 */
	public void downloadAttach(TransmissionBean tbt) {
		if (getCurrentDownloadTaskCount() >= 1) {
			attachView.showToast(R.string.attach_downloading_hint);
			return;
		}
		tbt.status = 6;
		FileDownloader fd = new FileDownloader(tbt.url, new ReceiveCallback() {
			@Override
			public void receiveFileName(String path) {
			}

			@Override
			public void onRecvResult(boolean sucess, String path) {
			}

			@Override
			public boolean onRecvProgress(long transDataSize, long totalDataSize, String stampId) {
				// Percentage from the byte counts, e.g. 512 of 2048 bytes gives 0.25 * 100 = 25.
				// An unchanged percentage returns true without a UI update; otherwise the view
				// update is posted through the inherited handler.
				int curPercent = (int) (transDataSize * 1f / totalDataSize * 100);
				if (tbt.progress == curPercent) {
					return true;
				}
				tbt.progress = curPercent;
				handler.post(() -> attachAdapter.updateProgress(tbt));
				return transDataSize >= totalDataSize;
			}
		});
		// Downloads to "<cache><urlHash>/<fileName>.tmp". On success it is renamed to the same
		// path without ".tmp".
		File tmpFile = new File(FileUtils.getGlobalCachePath() + tbt.urlHash + File.separator + tbt.fileName + ".tmp");
		fd.startDownloadFile(tmpFile, new SafeObserver() {

			@Override
			public void onNext(Object o) {
				tbt.progress = 100;
				attachAdapter.updateProgress(tbt);
				tmpFile.renameTo(new File(FileUtils.getGlobalCachePath() + tbt.urlHash + File.separator + tbt.fileName));
				handleSomethingAfterDownloadSuccess(tbt);
			}

			@Override
			public void onError(Throwable e) {
				if (e != null) {
					e.printStackTrace();
				}
				AppLogger.w(logTag, "download failed");
				handleSomethingAfterDownloadFailed(tbt);
			}

			@Override
			public void onComplete() {

			}
		});
	}

	@Override
	public void handleSomethingAfterDownloadSuccess(TransmissionBean tbt) {
		// Dropping the entry frees the single slot before the next waiting task is tried.
		downloadTasks.remove(tbt.url.hashCode());
		checkWaitingTaskMayDownload();
	}

	@Override
	public void handleSomethingAfterDownloadFailed(TransmissionBean tbt) {
		// The failed bean keeps its queue entry with status 8, which the priority pick skips.
		tbt.status = 8;
		attachAdapter.updateProgress(tbt);
		checkWaitingTaskMayDownload();
	}
}
