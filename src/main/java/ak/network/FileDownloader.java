/*
 * Downloads one URL into a local file with Retrofit and RxJava. The constructor builds an OkHttp
 * client from HttpsUtils with the access token, adds a DownloadInterceptor that forwards the file
 * name and progress to the listener, and wraps the client in a Retrofit instance.
 * startDownloadFile then writes the streamed body to disk on an IO thread and delivers the result
 * to the observer on the Android main thread.
 */
package ak.network;

import app.chat.utils.FileUtils;
import app.chat.utils.HttpsUtils;
import app.im.sdk.manager.AppConfigManager;
import ak.handler.ReceiveCallback;
import ak.rx.SafeObserver;

import java.io.File;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class FileDownloader {

    protected String downloadUrl;

    private Retrofit retrofit;

    public FileDownloader(String url, ReceiveCallback listener) {

        downloadUrl = url;
        DownloadInterceptor responseInterceptor = new DownloadInterceptor(listener, url);

        OkHttpClient client = HttpsUtils.getOkHttpClientBuilder(downloadUrl, AppConfigManager.getInstance().getAccessToken(), false)
                .addInterceptor(responseInterceptor)
                .retryOnConnectionFailure(true)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(url.substring(0, url.lastIndexOf("/") + 1))
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public void startDownloadFile(File file, SafeObserver observer) {

        retrofit.create(DownloadFileApi.class)
                .downloadFile(
                        downloadUrl)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .map(responseBody -> responseBody.byteStream())
                .observeOn(Schedulers.io())
                .doOnNext(inputStream -> {
                    // The write runs on the IO scheduler before the hop to the main thread, so the
                    // observer's onNext receives a stream already handed to FileUtils.write.
                    FileUtils.write(file, inputStream);
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
