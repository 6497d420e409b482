/*
 * Shows a web page inside the app in a WebView, and the intent's "purpose" extra decides the
 * address, the title, the menu and whether an access-token header is sent. onCreate runs initViews
 * and then initWebView. initViews reads the intent, finds the views and installs the chrome client
 * and settings. initWebView loads the page and installs the WebViewClient; it must run second
 * because it reads url, flags and purpose. Pages on the opened host call back through the methods
 * exposed as "androidWebViewClient", and the activity answers by running JavaScript handleAction
 * calls. Pop-up menus let the user forward, collect, refresh or open the page, and save, send or
 * scan a long-pressed image.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.R;
import app.im.module.ChannelInfo;
import app.im.module.ChatMessage;
import app.im.module.ChatMessageBuilder;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IMMessage;
import app.im.module.ServerConfig;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.DownloadFileManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;
import app.im.ui.view.AdvancedWebView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.HttpsUtils;
import app.chat.utils.QRCodeUtils;
import app.chat.utils.ScreenUtils;
import app.chat.utils.StringUtils2;
import ak.rx.SafeObserver;
import app.util.Base64Codec;
import app.util.StringUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * As the AdvancedWebView.Listener it acts only on download requests; other page events are handled
 * by the WebViewClient installed in initWebView.
 */
public class WebViewActivity extends SwipeBackActivity implements AdvancedWebView.Listener {

    /**
     * Shown when a page starts and hidden when it finishes or fails; onProgressChanged sets its
     * width to the loaded fraction of the screen width.
     */
    View progressBar;
    TextView titleView = null;
    private ImageView closeButton = null;
    private ImageView moreButton = null;

    /**
     * The first address, chosen in initViews from the purpose and never changed by navigation;
     * "open in browser", link sharing and the host check in isBridgePage all use this value rather
     * than the page currently shown.
     */
    private String url;
    /**
     * 1,表示加载时携带 X-Access-Token 请求头
     */
    private int flags;
    AdvancedWebView webView;
    /**
     * Text decoded from a long-pressed image's QR code; it is reset to null at each long press and
     * is set only when decoding yields non-empty text.
     */
    private String qrResult;

    /**
     * 1. 进度条显示
     */
    ClipDrawable progressDrawable;
    /**
     * 2. 错误视图
     */
    private View errorView;
    /**
     * 3. 跳转历史
     */
    private LinkedHashMap<String, String> pageHistory;
    /**
     * Address of the most recently started page, written in onPageStarted; isBridgePage compares
     * its host with the host of url.
     */
    private String currentUrl;
    /**
     * 用于记录跟网页交互页面的扩展，目前只记录了文章的频道
     */
    private ChannelInfo channel;
    /**
     * Also handles switching video to fullscreen, using the two layouts passed to it in initViews.
     */
    private AdvancedWebView.VideoChromeClient chromeClient;
    /**
     * 打开的类型，
     * <p>
     * ak-url,
     * 0a9605c6e4f5d5b4,
     * 62c151646774c20e
     * ak-share-web
     * 5ededa3c69349f30
     * work-space
     * bot-menu
     */
    String purpose;
    /**
     * 名字key
     */
    String nameKey;
    /**
     * chat type
     */
    String chatType;
    /**
     * Set only for the "ak-share-web" purpose; when it is non-null, createShareMessage builds a
     * web-page share message from it instead of a plain text link.
     */
    Akeychat.AKWebShare webShare;
    /**
     * Set only for the article purpose; the article menu's forward, favorite and channel buttons
     * read it and honour its shareable flag.
     */
    private IMMessage.ArticleMsgInfo articleInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The platform requires window features to be requested before content is set, so this
        // runs ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_layout);
        // Fills url, flags, purpose and the title; initWebView on the next line depends on all of
        // them.
        initViews();
        initWebView();
    }


    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    private void initWebView() {
        // Pages are keyed by their own address, so revisiting a page re-puts an existing key and
        // keeps its first insertion position.
        pageHistory = new LinkedHashMap<>(16);
        webView.canGoBackOrForward(10);
        // The header map is always built but only sent when bit 1 of flags is set, which initViews
        // does for the article, "work-space", "bot-menu" and "ak-share-web" purposes. Headers
        // given to loadUrl go with this one navigation only.
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("X-Access-Token", AppConfigManager.getInstance().getAccessToken());
        if ((flags & 1) == 1) {
            webView.loadUrl(url, extraHeaders);
        } else {
            webView.loadUrl(url);
        }
        // These purposes start with a blank title; onReceivedTitle later replaces it with the
        // page's own title.
        if ("ak-url".equals(purpose) || "work-space".equals(purpose) || "bot-menu".equals(purpose)) {
            titleView.setText(StringUtils.getEmptyString());
        }
        // Every @JavascriptInterface method of this activity becomes callable from page scripts
        // under this name, and the script added by injectImageClickScript calls openImage through
        // it.
        webView.addJavascriptInterface(this, "androidWebViewClient");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLogger.i("WebViewActivity", "check url:" + url);
                // Links that begin with the app's package name plus "://splash/openwith" are
                // wrapped in an ACTION_VIEW intent and handled inside the app. Returning true
                // keeps the WebView from trying to load that scheme itself.
                if (url.startsWith(AKApplication.getAsimPackageName() + "://splash/openwith")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    AkeyChatUtils.handleBrowserOpenEvent(intent, false, WebViewActivity.this);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                try {
                    // A null address falls through to the default handling before any parsing is
                    // attempted.
                    if (url == null) {
                        return super.shouldInterceptRequest(view, url);
                    }
                    ServerConfig server = AppConfigManager.getInstance().getServer();
                    // Only https requests to the file-download path on the configured app server's
                    // host are fetched here. A matching request gets the access-token header,
                    // which requests made by the page itself would not carry; all other requests
                    // load normally.
                    if (url.startsWith("https://") && url.contains("/app/seaweedfsdownload?fid=")
                            && server != null && Objects.equals(server.getAppSrvHost(), URI.create(url).getHost())) {
                        String accessToken = AppConfigManager.getInstance().getAccessToken();
                        URL remoteUrl = URI.create(url).toURL();
                        HttpURLConnection connection = (HttpURLConnection) remoteUrl.openConnection();
                        connection.setRequestProperty("X-Access-Token", accessToken);
                        DataInputStream dataInputStream;
                        try {
                            // HttpURLConnection throws IOException from getInputStream on an HTTP
                            // error status. The catch then serves the error stream instead, so the
                            // page receives the server's error body.
                            if (connection.getInputStream() == null) {
                                return super.shouldInterceptRequest(view, url);
                            }
                            dataInputStream = new DataInputStream(connection.getInputStream());
                        } catch (IOException e) {
                            try {
                                if (connection.getErrorStream() == null) {
                                    return super.shouldInterceptRequest(view, url);
                                }
                                dataInputStream = new DataInputStream(connection.getErrorStream());
                            } catch (Exception e2) {
                                dataInputStream = null;
                            }
                        }
                        // The server's content type is passed through unchanged, while the
                        // encoding is always declared as UTF-8.
                        String contentType = connection.getContentType();
                        return new WebResourceResponse(contentType, "UTF-8", dataInputStream);
                    } else {
                        return super.shouldInterceptRequest(view, url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return super.shouldInterceptRequest(view, url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String startUrl, Bitmap favicon) {
                super.onPageStarted(view, startUrl, favicon);
                // Records the page and makes it the current one before isBridgePage is consulted
                // by any script on the new page.
                pageHistory.put(startUrl, startUrl);
                currentUrl = startUrl;
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String finishedUrl) {
                super.onPageFinished(view, finishedUrl);
                hideProgressBar();
                // A new document loses earlier click handlers, so the image script is added again
                // after every finished load.
                injectImageClickScript();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the page with the error view; tapping the error view calls reloadPage,
                // which swaps them back.
                webView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                hideProgressBar();
                super.onReceivedError(view, errorCode, description, failingUrl);
                AppLogger.w("WebViewActivity", "webview load error,error code:" + errorCode + ",des:" + description);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
                AppLogger.w("WebViewActivity", "check ssl error info:");
                final ServerConfig server = AppConfigManager.getInstance().getServer();
                String errorUrl = err.getUrl();
                String errorHost = errorUrl != null ? Uri.parse(errorUrl).getHost() : null;
                String serverHost = server != null ? server.getAppSrvHost() : null;
                if (serverHost != null && serverHost.matches("\\b(([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\b")
                        && serverHost.equals(errorHost) && HttpsUtils.isTrustedCertificate(err.getCertificate(), errorHost)) {
                    try {
                        Class<?> handlerClass = SslErrorHandler.class;
                        // The handler method is looked up by reflection under a name stored as
                        // Base64 text. Reflection failures are only logged.
                        Method handlerMethod = handlerClass.getDeclaredMethod(new String(Base64Codec.decode("cHJvY2VlZA==")));
                        handlerMethod.setAccessible(true);
                        handlerMethod.invoke(handler);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // In every other case the error view replaces the page, and the SslError's
                    // text is shown as a toast.
                    showErrorView();
                    showToast(err.toString());
                }
            }

            // Performs the same view swap as onReceivedError, without logging.
            void showErrorView() {
                webView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                hideProgressBar();
            }
        });

        // From KitKat on, only EMUI devices get hardware layering and all others keep the default;
        // older versions always render the WebView in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (AKApplication.isEMUI()) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private void initViews() {
        int version = Build.VERSION.SDK_INT;
        Intent intent = getIntent();
        // "name-key" and "chat_type" are present when the page was opened from a chat;
        // getShareTargetsInfo then answers for that chat without asking the user.
        String thePurpose = intent.getStringExtra("purpose");
        nameKey = intent.getStringExtra("name-key");
        chatType = intent.getStringExtra("chat_type");
        this.purpose = thePurpose;
        webView = findViewById(R.id.webView);
        webView.setListener(this, this);
        errorView = findViewById(R.id.tv_error_view);
        errorView.setOnClickListener(view -> WebViewActivity.this.reloadPage());
        progressBar = findViewById(R.id.progress);
        int color = getResources().getColor(R.color.main_green);
        progressDrawable = new ClipDrawable(new ColorDrawable(color), Gravity.START, ClipDrawable.HORIZONTAL);
        titleView = findViewById(R.id.title_back_btn);
        closeButton = findViewById(R.id.iv_close);
        moreButton = findViewById(R.id.iv_other_op);
        // The close button's background follows the security state; onResume refreshes it as well.
        getIBaseActivity().registerSecurityChangedListener(this::updateSecurityIcon);
        moreButton.setOnClickListener(v -> WebViewActivity.this.showPopupMenu());
        closeButton.setOnClickListener(v -> WebViewActivity.this.finish());
        // For these two purposes the address comes from the server config and the title is fixed.
        // Without a server config, url stays null.
        if ("0a9605c6e4f5d5b4".equals(thePurpose)) {
            ServerConfig server = AppConfigManager.getInstance().getServer();
            if (server != null) {
                url = server.getHowToUseUrl();
            }
            titleView.setText(R.string.feature_introduction);

        } else if ("62c151646774c20e".equals(thePurpose)) {
            ServerConfig server = AppConfigManager.getInstance().getServer();
            if (server != null) {
                url = server.getAgreementUrl();
            }
            titleView.setText(String.format(getString(R.string.agreement_title), AKApplication.getAppName()));
        } else if ("5ededa3c69349f30".equals(thePurpose)) {

            // The article arrives as the "a-m-k" parcelable; without it there is nothing to show,
            // so the activity closes and initWebView still runs after this early return.
            articleInfo = getIntent().getParcelableExtra("a-m-k");
            if (articleInfo == null) {
                AppLogger.w("WebViewActivity", "got null article info");
                finish();
                return;
            }
            url = articleInfo.url;
            channel = ChannelManager.getSingleton().getChannelAnyway(articleInfo.channelName);
            moreButton.setVisibility(View.VISIBLE);
            String articleTitle = articleInfo.title;
            // The title falls back in order: the article title, then the channel's nick, then the
            // generic news string. For example, an empty title with channel nick "Tech" shows
            // "Tech".
            if (TextUtils.isEmpty(articleTitle)) {
                articleTitle = channel != null ? channel.nick : null;
                if (TextUtils.isEmpty(articleTitle)) {
                    articleTitle = getString(R.string.news);
                }
            }
            titleView.setText(articleTitle);
            // The article address is rewritten by getArticleUrl, and the page is loaded with the
            // token header.
            url = AkeyChatUtils.getArticleUrl(url);
            flags |= 1;
        } else {
            // Link purposes take their address from "ak-url-k". Plain "ak-url" loads without the
            // token header, while "work-space" and "bot-menu" send it.
            if ("ak-url".equals(thePurpose) || "work-space".equals(thePurpose) || "bot-menu".equals(thePurpose)) {
                url = getIntent().getStringExtra("ak-url-k");
                if ("work-space".equals(thePurpose)) {
                    flags |= 1;
                } else if ("bot-menu".equals(thePurpose)) {
                    flags |= 1;
                }
                moreButton.setVisibility(View.VISIBLE);
            } else {
                // The share object must be present under "ak-s-w-k", because its web URL is read
                // right away.
                if ("ak-share-web".equals(thePurpose)) {
                    webShare = (Akeychat.AKWebShare) getIntent().getSerializableExtra("ak-s-w-k");
                    url = webShare.getWebUrl();
                    flags |= 1;
                    moreButton.setVisibility(View.VISIBLE);
                } else {
                    // Any other purpose closes the activity, and url is left unset.
                    finish();
                }
            }
        }
        // Removes interfaces that some older platform versions add on their own, so page scripts
        // see only the bridge registered in initWebView.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        View nonVideoLayout = findViewById(R.id.fl);
        ViewGroup videoLayout = findViewById(R.id.videoLayout);
        // VideoChromeClient is an inner class of AdvancedWebView, so it is created through the
        // webView instance; requireNonNull throws at once if the layout has no WebView.
        chromeClient = Objects.requireNonNull(webView).new VideoChromeClient(nonVideoLayout, videoLayout) {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Only link-style purposes show the page's own title; the article and fixed server
                // pages keep the title set earlier in initViews.
                if ("ak-url".equals(purpose) || "ak-share-web".equals(purpose) || "work-space".equals(purpose) || "bot-menu".equals(purpose)) {
                    titleView.setText(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar's width is the progress share of the screen width, for example 50 on a
                // 1080-pixel screen gives 540 pixels.
                int pxPer1Per = (int) ((newProgress / 100.0f) * WebViewActivity.this.mScreenWidth);
                RelativeLayout.LayoutParams wrapParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
                wrapParams.width = pxPer1Per;
                progressBar.setLayoutParams(wrapParams);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Image choosers are replaced by the app's own dialog: the callback is handed to
                // the WebView first, and dismissing the dialog delivers a result with code 0 and
                // no data under the same request code that onActivityResult uses for codes 3 and
                // 4. Other chooser types use the default behaviour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        null != fileChooserParams && fileChooserParams.getAcceptTypes()[0].startsWith("image")) {
                    WebViewActivity.this.webView.selfDefineImageChoose(null, filePathCallback);
                    AkeyChatUtils.showDialogChooseImage(getIBaseActivity(), dialog -> WebViewActivity.this.webView.onActivityResult(51426, 0, null));
                    return true;
                } else {
                    return super.onShowFileChooser(view, filePathCallback, fileChooserParams);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning false leaves page console messages to the WebView's default handling.
                return false;
            }
        };
        // Entering fullscreen video hides system bars, keeps the screen on, turns off swipe-back
        // and paints the window black; leaving reverses each of those steps.
        chromeClient.setOnToggledFullscreen(new AdvancedWebView.FullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = WebViewActivity.this.getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    WebViewActivity.this.getWindow().setAttributes(attrs);
                    setSwipeBackEnable(false);
                    WebViewActivity.this.getWindow().setBackgroundDrawableResource(R.color.black);
                    WebViewActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else {
                    setSwipeBackEnable(true);
                    WebViewActivity.this.getWindow().setBackgroundDrawableResource(R.color.transparent_absolute);
                    WindowManager.LayoutParams attrs = WebViewActivity.this.getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    WebViewActivity.this.getWindow().setAttributes(attrs);
                    WebViewActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });
        webView.setWebChromeClient(chromeClient);
        // Settings are applied after the chrome client is installed but before initWebView loads
        // the first page.
        configureSettings(webView.getSettings());
        //注册长按监听
        webView.setOnLongClickListener(v -> {
            WebView view = (WebView) v;
            // No hit result or an unknown target returns false so the default long-press behaviour
            // runs; images open the image menu; any other known target consumes the press without
            // showing a menu.
            WebView.HitTestResult result = view.getHitTestResult();
            if (null == result) {
                return false;
            }
            int type = result.getType();
            if (type == WebView.HitTestResult.UNKNOWN_TYPE) {
                return false;
            }
            if (WebView.HitTestResult.IMAGE_TYPE == type) {
                showImageLongClickMenu(result.getExtra());
            }
            return true;
        });
    }


    /**
     * Runs both as the security-change listener and on every resume, so the icon also catches
     * changes made while the activity was in the background.
     */
    private void updateSecurityIcon() {
        if (AKeyManager.isSecurity()) {
            closeButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            closeButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * JavaScript must be on for the bridge, the injected image script and callJsAction to work.
     * Zoom is enabled with the on-screen controls hidden. Wide viewport with overview mode makes
     * pages start fitted to the screen width. From Lollipop on, mixed content is loaded in
     * compatibility mode.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);

        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);

        // Enable Local Storage
        settings.setDomStorageEnabled(true);
        settings.setBlockNetworkImage(false);
        settings.setDatabaseEnabled(true);
        settings.setSavePassword(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSecurityIcon();
        // Forwards the resume to the WebView after the security icon is refreshed.
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exceptions while tearing down the WebView are logged and swallowed, so closing the
        // activity does not crash here.
        try {
            if (webView != null) {
                webView.destroy();
            }
            if (webView != null) {
                webView.clearHistory();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showPopupMenu() {
        // The popup is kept by the base activity. It is built and handed to initPopup only when
        // none is held yet; otherwise the held one is shown again with its existing buttons.
        PopupWindow morePop = getIBaseActivity().getPopupWindow();
        if (morePop == null) {
            int popwidth = ViewGroup.LayoutParams.MATCH_PARENT;
            // The popup fills the screen below the status bar, so taps on its empty area reach the
            // root view's dismiss listener.
            int popHeight = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();
            View view;
            // Link-style purposes get open-in-browser, refresh, forward, favorite and
            // download-record buttons; the article purpose gets forward, favorite, view-channel,
            // refresh and download-record.
            if ("ak-url".equals(purpose) || "ak-share-web".equals(purpose) || "work-space".equals(purpose) || "bot-menu".equals(purpose)) {
                view = getLayoutInflater().inflate(R.layout.open_with_other_browser_popup_layout, null);
                View openViewBtn = view.findViewById(R.id.ll_open);
                View cancelView = view.findViewById(R.id.tv_cancel);
                View refreshBtn = view.findViewById(R.id.ll_refresh);
                View forwardBtn = view.findViewById(R.id.ll_transmit);
                View collectionBtn = view.findViewById(R.id.ll_favorite);
                View downloadRecordView = view.findViewById(R.id.ll_download_record);

                forwardBtn.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    // Forwarding uses createShareMessage: a web-page share for "ak-share-web",
                    // otherwise a text message carrying url.
                    AkeyChatUtils.prepareTransmitMsg(createShareMessage(), this);
                });
                collectionBtn.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    AkeyChatUtils.transmitToAKCloud(createShareMessage(), getIBaseActivity());
                });
                cancelView.setOnClickListener(v -> getIBaseActivity().dismissPopup());
                openViewBtn.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the first address in an external app, not the page currently shown
                    // after navigation.
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                });
                refreshBtn.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    reloadPage();
                });
                downloadRecordView.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    AkeyChatUtils.startFileDownloadActivity(getIBaseActivity(), 0);
                });
            } else {
                view = getLayoutInflater().inflate(R.layout.article_popup_layout, null);
                View forwardBtn = view.findViewById(R.id.ll_transmit);
                View collectionBtn = view.findViewById(R.id.ll_favorite);
                View viewChannelBtn = view.findViewById(R.id.ll_check);
                View refreshBtn = view.findViewById(R.id.ll_refresh);
                View downloadRecordView = view.findViewById(R.id.ll_download_record);

                forwardBtn.setOnClickListener(v -> {
                    // 文章不允许分享时不能转发
                    if (articleInfo != null && !articleInfo.shareable) {
                        getIBaseActivity().showToast(R.string.prohibit_forward);
                        return;
                    }
                    getIBaseActivity().dismissPopup();
                    AkeyChatUtils.prepareTransmitArticle(articleInfo, this);
                });

                collectionBtn.setOnClickListener(v -> {
                    // As with forwarding, collecting is refused with a toast when the article is
                    // not shareable; the popup stays open in that case.
                    if (articleInfo != null && !articleInfo.shareable) {
                        getIBaseActivity().showToast(R.string.prohibit_collect);
                        return;
                    }
                    getIBaseActivity().dismissPopup();
                    // The article is wrapped in a one-item single-chat article message addressed
                    // to the user's own JID before it is sent to the cloud collection flow.
                    ArrayList<IMMessage.ArticleMsgInfo> items = new ArrayList<>();
                    items.add(articleInfo);
                    ChatMessage originalMsg = MessageManager.generateOneArticleMessage(items,
                            "single",
                            StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername()));

                    AkeyChatUtils.transmitToAKCloud(originalMsg, getIBaseActivity());
                });
                viewChannelBtn.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    if (articleInfo == null) {
                        AppLogger.w("WebViewActivity", "article is null");
                        return;
                    }
                    AkeyChatUtils.startChannelInfoActivity(WebViewActivity.this, articleInfo.channelName);
                });
                refreshBtn.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    reloadPage();
                });
                TextView cancelV = view.findViewById(R.id.tv_cancel);
                cancelV.setOnClickListener(v -> getIBaseActivity().dismissPopup());
                downloadRecordView.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    AkeyChatUtils.startFileDownloadActivity(getIBaseActivity(), 0);
                });
            }
            // The last argument makes the popup focusable, so it takes input while shown.
            morePop = new PopupWindow(view, popwidth, popHeight, true);
            getIBaseActivity().initPopup(view, morePop);

            morePop.setTouchable(true);
            morePop.setOutsideTouchable(true);
            // A non-null background drawable lets the outside-touch setting dismiss the popup.
            morePop.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
            view.setOnClickListener(v -> getIBaseActivity().dismissPopup());
        }
        morePop.setAnimationStyle(0);
        // The negative vertical offset puts the popup's top at the top of the more button instead
        // of below it.
        morePop.showAsDropDown(moreButton, 0, -moreButton.getHeight());
    }

    /**
     * 显示图片长按菜单
     */
    protected void showImageLongClickMenu(String imageBase64) {
        // The argument is the hit test's extra string, and every action here decodes it as Base64
        // image data. The QR result from the previous long press is cleared first, so the
        // recognise button cannot act on stale text.
        qrResult = null;
        int popHeight = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();

        View view = getLayoutInflater().inflate(R.layout.popup_image_long_click, null);
        View sendBtn = view.findViewById(R.id.btn_send);
        View collectionBtn = view.findViewById(R.id.btn_favorite);
        View saveBtn = view.findViewById(R.id.btn_save);
        View recogniseView = view.findViewById(R.id.btn_recognise);
        View cancelView = view.findViewById(R.id.btn_cancel);

        PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, popHeight, true);

        sendBtn.setOnClickListener(v -> {
            window.dismiss();
            // The message is built on the io scheduler; the forward screen is opened on the main
            // thread once it exists.
            createImageMessage(imageBase64).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SafeObserver<ChatMessage>() {
                        @Override
                        public void onNext(ChatMessage value) {
                            AkeyChatUtils.prepareTransmitMsg(value, WebViewActivity.this);
                        }
                    });
        });
        collectionBtn.setOnClickListener(v -> {
            window.dismiss();
            // For collecting, the image message is first addressed to the user's own JID.
            createImageMessage(imageBase64).map(cm -> {
                cm.setWith(UserManager.getInstance().getUserMe().getJID());
                return cm;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SafeObserver<ChatMessage>() {
                        @Override
                        public void onNext(ChatMessage value) {
                            AkeyChatUtils.transmitToAKCloud(value, WebViewActivity.this.getIBaseActivity());
                        }
                    });
        });
        cancelView.setOnClickListener(v -> window.dismiss());
        saveBtn.setOnClickListener(v -> {
            window.dismiss();
            // The image is decoded and saved under its MIME type, and a toast names the save
            // folder from FileUtils; failures reach only SafeObserver.
            AkeyChatUtils.getBitmapByBase64DataWithRX(imageBase64)
                    .flatMap(bitmap -> AkeyChatUtils.saveWebViewBitmap(bitmap,
                            AkeyChatUtils.getMimeTypeByBase64Data(imageBase64)))
                    .map(result -> getString(R.string.image_save_hint, FileUtils.getSaveAttachImagePath()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SafeObserver<String>() {
                        @Override
                        public void onNext(String value) {
                            WebViewActivity.this.getIBaseActivity().showToast(value);
                        }
                    });
        });
        recogniseView.setOnClickListener(v -> {
            window.dismiss();
            AkeyChatUtils.handleQRCode(qrResult, getIBaseActivity());
        });
        // The recognise button starts hidden and appears only if the background QR scan below
        // returns non-empty text; that scan also stores the text in qrResult for the button to
        // use.
        recogniseView.setVisibility(View.GONE);
        AkeyChatUtils.getBitmapByBase64DataWithRX(imageBase64)
                .flatMap(QRCodeUtils::readQRCodeInfoFromBitmapByRX)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<String>() {
                    @Override
                    public void onNext(String value) {
                        if (!TextUtils.isEmpty(value)) {
                            qrResult = value;
                            recogniseView.setVisibility(View.VISIBLE);
                        }
                    }
                });
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        view.setOnClickListener(v -> window.dismiss());
        window.setAnimationStyle(0);
        // Anchored the same way as the more-menu, so it covers the screen below the status bar.
        window.showAsDropDown(moreButton, 0, -moreButton.getHeight());
    }

    /**
     * Cold chain: nothing runs until it is subscribed. It decodes the Base64 image, caches it to a
     * file under its MIME type, then builds an image message from that path with the "never_burn"
     * destroy setting.
     */
    private Observable<ChatMessage> createImageMessage(String imageBase64) {
        return AkeyChatUtils.getBitmapByBase64DataWithRX(imageBase64)
                .flatMap(bitmap -> AkeyChatUtils.cacheWebViewBitmap(bitmap,
                        AkeyChatUtils.getMimeTypeByBase64Data(imageBase64)))
                .flatMap(imagePath -> {
                    ChatMessageBuilder b = new ChatMessageBuilder();
                    b.setSrcPath(imagePath).setDestroy("never_burn");
                    return MessageManager.generateOneImageMessageByRX(b);
                });
    }

    /**
     * Both branches address the message as a single chat with the user's own JID. Without
     * webShare, the message text is the first address url, not the page currently shown.
     */
    private ChatMessage createShareMessage() {
        User me = UserManager.getInstance().getUserMe();
        ChatMessage originalMsg;
        if (webShare != null) {
            ChatMessageBuilder b = new ChatMessageBuilder();
            b.setChatType("single")
                    .setWith(me.getJID())
                    .setMessageContentType("webpage")
                    .setAppId(webShare.getAppId())
                    .setAppName(webShare.getAppName())
                    .setAppIcon(webShare.getAppSmallIcon())
                    .setWebUrl(webShare.getWebUrl())
                    .setWebDes(webShare.getDescription())
                    .setWebThumbUrl(webShare.getWebLogoUrl())
                    .setWebTitle(webShare.getTitle());
            originalMsg = MessageManager.generateOneShareWebMessage(b);
        } else {
            originalMsg = MessageManager.generateOneTextMessage(url, "single",
                    me.getJID(), "never_burn", null, StringUtils.getEmptyString());
        }
        return originalMsg;
    }

    /**
     * Whether the page shown may use the JS bridge: only a page on the host of the one the app
     * opened itself, not a link's page nor one it navigates to elsewhere.
     */
    private boolean isBridgePage() {
        // If no page has started yet, url is compared with itself, so the result is true.
        // Otherwise, with url on host A, a current page on A gives true and one on host B gives
        // false. Purpose "ak-url" without a nameKey always gives false.
        String page = currentUrl != null ? currentUrl : url;
        return url != null && !("ak-url".equals(purpose) && TextUtils.isEmpty(nameKey))
                && Objects.equals(Uri.parse(page).getHost(), Uri.parse(url).getHost());
    }

    /**
     * Expects JSON with "action" and optional "data". Bridge methods are called on the WebView's
     * JavaScript thread, not the UI thread, so view changes such as hiding the top bar are posted.
     */
    @JavascriptInterface
    public void handleJSClickEvent(String data) {
        if (!isBridgePage()) {
            return;
        }
        try {
            JSONObject o = JSONObject.parseObject(data);
            String action = o.getString("action");
            final String hexOrOther = o.getString("data");
            // A missing or empty action stops here; an unknown non-empty action does nothing but
            // reaches the log line below.
            if (TextUtils.isEmpty(action)) {
                AppLogger.w("WebViewActivity", "illegal json data:" + data);
                return;
            }
            if ("go_to_channel_info".equals(action)) {
                AkeyChatUtils.startChannelInfoActivity(this, hexOrOther);
            } else if ("ak-cancel-title".equals(action)) {
                View topBar = findViewById(R.id.main_head);
                topBar.post(() -> topBar.setVisibility(View.GONE));
            } else if ("ak-back".equals(action)) {
                finish();
            } else if ("ak-phone-call".equals(action)) {
                //data-->phone
                AkeyChatUtils.startCallPhone(getIBaseActivity(), hexOrOther);
            } else if ("ak-choose-picture".equals(action)) {
                AkeyChatUtils.showDialogChooseImage(getIBaseActivity());
            }
            AppLogger.i("WebViewActivity", "js invoke this method and we get action:" + o.toJSONString());
        } catch (Exception e) {
            // Malformed JSON and any failure inside an action are logged and dropped, so the
            // script gets no error back.
            e.printStackTrace();
        }
    }

    /**
     * Returns null for pages that fail isBridgePage. Otherwise returns the user's phone, name, ID
     * number, gender in lower case, group and avatar as JSON. The JSON is encoded as UTF-8 bytes,
     * then Base64, then hex.
     */
    @JavascriptInterface
    public String getCurrentUserInfo() {
        if (!isBridgePage()) {
            return null;
        }
        User user = UserManager.getInstance().getUserMe();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phonenumber", user.getPhone());
        jsonObject.put("name", user.getNickName());
        jsonObject.put("idcard", AppConfigManager.getInstance().getIDNO());
        jsonObject.put("sex", user.getGender().toLowerCase());
        jsonObject.put("group", user.getmGroup());
        String thumb = user.getHeadImgThumb();
        if (!TextUtils.isEmpty(thumb)) {
            // Avatars stored as keys are turned into download URLs, addresses starting with "http"
            // are passed as they are, and an empty thumbnail leaves the field out.
            if (!thumb.startsWith("http")) {
                jsonObject.put("photo_thumb_url", FileUtils.getDownloadUrlByKey(thumb));
            } else {
                jsonObject.put("photo_thumb_url", thumb);
            }
        }
        try {
            return StringUtils.stringToHex(Base64Codec.encodeBytes(jsonObject.toJSONString().getBytes("utf-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when encoding throws; the script then receives this plain text instead of
        // hex.
        return "some error happened";
    }

    @JavascriptInterface
    @SuppressLint("CheckResult")
    public String getLocation() {
        if (!isBridgePage()) {
            return null;
        }
        // With the permission already granted, the location is returned directly to the calling
        // script.
        if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return AKApplication.getLocation();
        }
        // Otherwise the call returns null at once. After a grant, the location arrives later
        // through handleAction("get_location", …), so the page must handle both the synchronous
        // and the asynchronous answer.
        getIBaseActivity().requestPermission(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(success -> {
            if (!success) {
                showToast(getString(R.string.permission_deny_location));
            } else {
                String location = AKApplication.getLocation();
                callJsAction("get_location", encodeData(location));
            }
        });
        return null;
    }

    /**
     * js 获取所选好友/群名称。
     * 内容先base64编码,再转hex
     * {
     * "users":{
     * "userA":"userA_nickname",
     * "userB":"userB_nickname"
     * },
     * "groups":{
     * "group_chuangjian":{
     * "groupname":"群名称",
     * "memberinfo":
     * {
     * "userA":"userA_nickname",
     * "userB":"userB_nickname"
     * },
     * },
     * "group_chuangjian2":{
     * "groupname":"群名称2",
     * "memberinfo":
     * {
     * "userA":"userA_nickname",
     * "userB":"userB_nickname"
     * },
     * }
     * }
     * }
     */
    @JavascriptInterface
    public void getShareTargetsInfo() {
        // Answers by calling handleAction("ak_selected_u_g_list", …) rather than by returning a
        // value, in the format shown in the comment above.
        if (!isBridgePage()) {
            return;
        }
        //如果是从聊天页面过来的,直接发送给所选网页
        if (!TextUtils.isEmpty(nameKey) && !TextUtils.isEmpty(chatType)) {
            String jid = null;
            // "group" maps the name key to a group name and "single" to a user JID; any other chat
            // type leaves jid null and stops at the check below.
            if ("group".equals(chatType)) {
                jid = StringUtils2.getGroupNameBySimpleName(nameKey);
            } else if ("single".equals(chatType)) {
                jid = StringUtils2.getJidByName(nameKey);
            }
            if (TextUtils.isEmpty(jid)) {
                AppLogger.w("WebViewActivity", "illegal jid");
                return;
            }
            ArrayList<String> list = new ArrayList<>();
            list.add(jid);
            // sendSelectedUsers calls webView.loadUrl, which must run on the UI thread, while this
            // method runs on the JavaScript thread.
            webView.post(() -> sendSelectedUsers(list));
            return;
        }
        // Request code 6 ties the picker's result to the branch in onActivityResult that sends the
        // chosen users to the page.
        Intent intent = new Intent(this, UserListActivity.class);
        intent.putExtra("purpose", "broadcast");
        startActivityForResult(intent, 6);
    }

    /**
     * The error view is hidden and the WebView shown again, so this also recovers from a failed
     * load.
     */
    private void reloadPage() {
        webView.reload();
        webView.clearHistory();
        errorView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets every img element's onclick to pass its src to openImage through the bridge named in
     * initWebView.
     */
    private void injectImageClickScript() {
        webView.loadUrl("javascript:(function(){" + "var objs = document.getElementsByTagName(\"img\"); " +
                "for(var i=0;i<objs.length;i++) " + " {" + "    objs[i].onclick=function() " + "     {" + "          androidWebViewClient.openImage(this.src); " + "     }" + "  }" + "})()");
    }

    @JavascriptInterface
    public void openImage(final String imageUrl) {
        // Image sources that are data: URLs with Base64 content are decoded and saved to a file on
        // the io thread; other sources are passed on as they are. Values starting with "http" open
        // in the remote image viewer, and file paths open in the local viewer.
        getIBaseActivity().showToast(R.string.please_wait);
        Observable.just(imageUrl)
                .flatMap(s -> {
                    if (imageUrl.startsWith("data:") && imageUrl.contains("base64,")) {
                        return AkeyChatUtils.saveWebViewBitmap(AkeyChatUtils.getBitmapByBase64Data(s),
                                AkeyChatUtils.getMimeTypeByBase64Data(s));
                    } else {
                        return Observable.just(s);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<String>() {
                    @Override
                    public void onNext(String value) {
                        WebViewActivity.this.getIBaseActivity().dismissPGDialog();
                        if (value.startsWith("http")) {
                            AkeyChatUtils.startImageActivityOpenHttp(WebViewActivity.this, value);
                        } else {
                            AkeyChatUtils.startImageActivityOpenFile(WebViewActivity.this, value);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The progress dialog is dismissed on failure as well as on success.
                        super.onError(e);
                        WebViewActivity.this.getIBaseActivity().dismissPGDialog();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 3 and 4 are passed to the WebView's chooser handling under the same code
        // used by the file-chooser dialog.
        if (requestCode == 3) {
            webView.onActivityResult(51426, resultCode, data);
        } else if (requestCode == 4) {
            //拍照结果使用自己保存的图片文件
            if (data != null) {
                // For code 4, the returned Uri is replaced with a FileProvider Uri for the file
                // named by FileUtils.getShotImageNameInWebView.
                Uri uri = AkeyChatUtils.getUriByFileProvider(WebViewActivity.this, new File(FileUtils.getShotImageNameInWebView()));
                data.setData(uri);
            }
            webView.onActivityResult(51426, resultCode, data);
        } else {/*监听js回调，主动调用一次js*/
            webView.onActivityResult(requestCode, resultCode, data);
            // Only a successful result from the user picker started in getShareTargetsInfo is sent
            // on to the page.
            if (resultCode == Activity.RESULT_OK && requestCode == 6) {
                sendSelectedUsers(data.getStringArrayListExtra("aim_user_list"));
            }

        }
    }

    private void sendSelectedUsers(ArrayList<String> list) {
        JSONObject object = new JSONObject();
        JSONObject singleRet = new JSONObject();
        JSONObject grouRet = new JSONObject();
        Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            String jid = iterator.next();
            String simpleName = jid.split("@")[0];
            if (simpleName.contains("_") && jid.contains("@conference.")) {
                //群名
                Group g = GroupManager.getInstance().getGroupBySimpleName(simpleName);
                if (null != g) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("groupname", g.getNickName());
                    Map<String, GroupUser> users = g.getMemberMap();
                    Iterator<Map.Entry<String, GroupUser>> memberIterator = users.entrySet().iterator();
                    JSONObject members = new JSONObject();
                    while (memberIterator.hasNext()) {
                        Map.Entry<String, GroupUser> entry = memberIterator.next();
                        GroupUser groupUser = entry.getValue();
                        // Members are keyed by name, so a repeated name keeps only the last
                        // nickname.
                        members.put(groupUser.getName(), groupUser.getUserNickname());
                    }
                    jsonObject.put("memberinfo", members);
                    grouRet.put(simpleName, jsonObject);
                } else {
                    AppLogger.w("WebViewActivity", "g is null:" + simpleName);
                }
            } else {
                //user
                User u = UserManager.getInstance().getUserByName(simpleName, false);
                if (null != u) {
                    singleRet.put(u.getName(), u.getNickName());
                } else {
                    AppLogger.w("WebViewActivity", "u is null:" + simpleName);
                }
            }
        }
        object.put("users", singleRet);
        object.put("groups", grouRet);
        String ret = object.toJSONString();
        callJsAction("ak_selected_u_g_list", encodeData(ret));
    }

    /**
     * A null or empty string gives null, which callJsAction writes as the word null inside the
     * quotes. Other text becomes bytes in the platform charset, then Base64, then hex of those
     * Base64 characters.
     */
    private String encodeData(String string) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        return StringUtils2.getHexString(Base64Codec.encodeBytes(string.getBytes()).getBytes());
    }

    /**
     * The page must define a global handleAction(action, data); both values are inserted verbatim
     * between the double quotes.
     */
    private void callJsAction(String action, String data) {
        webView.loadUrl(String.format("javascript: handleAction(\"%s\",\"%s\")", action, data));
    }

    /**
     * Left empty; the WebViewClient installed in initWebView handles page start, finish and
     * errors.
     */
    @Override
    public void onPageStarted(String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(String url) {

    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    /**
     * Only the address, suggested file name and MIME type go to the download manager; the length,
     * content disposition and user agent are not used.
     */
    @Override
    public void onDownloadRequested(String startUrl, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        DownloadFileManager.getInstance().startDownloadFileTask(this, startUrl, suggestedFilename, mimeType);
    }

    @Override
    public void onExternalPageRequest(String url) {

    }
}
