/*
 * Shows a swipeable full-screen gallery of chat images that opens on the image the user tapped.
 * setupViews reads message ids and the tapped message from the launching intent, and loadMessages
 * resolves those ids into messages that have attachments. The pager adapter then builds one
 * PhotoPreviewView per message, from the local file when it is valid or else from a download URL.
 * messages, currentIndex and imageUris are shared by the pager, the buttons, the save action and
 * the event handlers, and all of them index the same list. A broadcast receiver and an EventBus
 * subscription are set up in onCreate and released in onDestroy; they close the screen or update
 * attachment paths and read state.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.ChatMessageEvent;
import ak.event.ChatMessageIndex;
import ak.event.CountHolder;
import ak.event.StringListHolder;
import app.Constants;
import app.R;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.UnStableCallInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UnStableManager;
import app.im.ui.view.PhotoPreviewView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AnimationBuilder;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.QRCodeUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;


import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ChatImagePreviewActivity extends SwipeBackActivity
{
    private static final String TAG = "ChatImagePreviewActivity";

    /** 视图翻页 */
    private ViewPager viewPager;

    /** 图片序列 */
    private List<ChatMessage> messages = new ArrayList<>();

    /** id */
    private List<String> uniqueIds = new ArrayList<>();

    /**
     * Display source for each message, built by buildImageUris in the same order as messages: the
     * local source path when it is non-empty, otherwise the thumbnail URI. It is handed to the
     * grid screen and posted when a destroy command closes this screen.
     */
    private List<String> imageUris = new ArrayList<>();

    /**
     * The tapped message from the intent. Its chat type picks the store that loadMessages reads
     * from, and together with its destroy mode it decides whether saving is offered.
     */
    private ChatMessage message;

    /** 选中的Index */
    protected int currentIndex = 0;

    /** 图片序列的总数目 */
    protected int totalCount = 0;

    /** 控制是否全屏显示 */
    protected boolean barsHidden;

    /**
     * Toolbar and action bar that a tap on an image slides out of view and back in.
     */
    private RelativeLayout topLayout, bottomLayout;

    private ImageButton backButton, gridButton, nextButton, previousButton;

    ImageView saveButton;

    /**
     * Shows the position as current and total; currentIndex 2 of 7 images is passed as 3 and 7 to
     * image_select_cursor.
     */
    private TextView percentText;

    /**
     * Handles two actions. A destroy command closes the screen only if the named message is one of
     * the shown images. An unstable-call state change closes it when the call is destroyed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (Constants.RECV_DESTROY_MSG_DEL_MSG_ACTION.equals(action))
            {
                ChatMessage message = intent.getParcelableExtra("message.prop.type.chat");
                if (message == null)
                {
                    return;
                }

                // Matching is by unique id, and a shown message whose id is null never matches.
                for (int i = 0; i < messages.size(); i++)
                {
                    ChatMessage chatitem = messages.get(i);

                    if (chatitem.getUniqueId() != null && chatitem.getUniqueId().equals(message.getUniqueId()))
                    {
                        AppLogger.d(TAG, "receive destroy msg cmd:" + message);
                        getIBaseActivity().showToast(R.string.sender_had_destoried_pic);

                        // The current display list is posted before closing so that EventBus
                        // subscribers receive it.
                        EventBus.getDefault().post(new StringListHolder(imageUris));

                        finish();
                        disableTransition();
                        break;
                    }
                }
            }
            else if (Constants.UNSTABLE_CHAT_CALL_STATE.equals(action))
            {
                UnStableCallInfo callinfo = intent.getParcelableExtra(UnStableChatStatusReceiver.callStateKey);
                if (callinfo == null)
                {
                    return;
                }

                // Only the "callstate_destroy" state ends the preview; other states are ignored.
                if (callinfo.getState().equals("callstate_destroy"))
                {
                    finish();
                }
            }
        }
    };

    /**
     * Creates a page on demand for each message position and removes it when the pager discards
     * it.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter()
    {
        @Override
        public int getCount()
        {
            return messages == null ? 0 : messages.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Returning POSITION_NONE makes the pager drop and rebuild every page whenever
            // notifyDataSetChanged is called, instead of keeping existing views.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position)
        {
            PhotoPreviewView img = new PhotoPreviewView(ChatImagePreviewActivity.this, messages.get(position));
            container.addView(img);

            String srcpath = messages.get(position).getAttachment().getSrcUri();
            // A non-empty source path that FileUtils accepts is shown directly. Otherwise the
            // image is fetched from the URL built from the attachment key, together with this
            // page's position.
            if (!TextUtils.isEmpty(srcpath) && FileUtils.checkPathValid(srcpath))
            {
                AppLogger.i(TAG, "start load image from:" + srcpath);
                img.displayImageByPath(srcpath);
            }
            else
            {
                String url = buildDownloadUrl(messages.get(position));
                AppLogger.i(TAG, "need load from network:" + url);
                img.loadEncryptedImage(url, position);
            }
            img.setOnClickListener(clickListener);
            // A long press always acts on the page at currentIndex, which is the page on screen.
            // Returning true consumes the press, so no click follows it.
            img.setOnLongClickListener(v -> {
                recogniseQrCode(); // 识别二维码
                return true;
            });
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // barsHidden records the direction of the last toggle, and each tap plays the opposite
            // pair of animations. setFillAfter(true) keeps the bars at the end position, so hidden
            // bars stay off screen until the next tap.
            if (!barsHidden)
            {
                new AnimationBuilder(getApplicationContext(), R.anim.translate_up).setInterpolator(new LinearInterpolator()).setFillAfter(true)
                        .startAnimation(topLayout);
                new AnimationBuilder(getApplicationContext(), R.anim.translate_down_btn).setInterpolator(new LinearInterpolator()).setFillAfter(true)
                        .startAnimation(bottomLayout);

                barsHidden = true;
            }
            else
            {
                new AnimationBuilder(getApplicationContext(), R.anim.translate_down_current).setInterpolator(new LinearInterpolator()).setFillAfter(true)
                        .startAnimation(topLayout);
                new AnimationBuilder(getApplicationContext(), R.anim.translate_up_current_btn).setInterpolator(new LinearInterpolator()).setFillAfter(true)
                        .startAnimation(bottomLayout);
                barsHidden = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle arg0)
    {
        // requestWindowFeature has to run before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        boolean unstableChat = getIntent().getBooleanExtra("unstable_chat", false);
        // FLAG_SECURE blocks screenshots and screen recording for unstable chats or when security
        // mode is on, except in debug builds.
        if ((unstableChat || AKeyManager.isSecurity()) && !AKApplication.isAppDebug())
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.onCreate(arg0);

        setContentView(R.layout.activity_chatimage_preview);
        topLayout = (RelativeLayout) findViewById(R.id.layout_chatimage_seleted);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottum_layout_chatimage);

        backButton = (ImageButton) findViewById(R.id.btn_back_seleted);
        gridButton = (ImageButton) findViewById(R.id.chatimage_btn);
        previousButton = (ImageButton) findViewById(R.id.chatimage_btn_before);
        nextButton = (ImageButton) findViewById(R.id.chatimage_btn_next);
        saveButton = (ImageView) findViewById(R.id.save_btn_chatmessage);

        percentText = (TextView) findViewById(R.id.tv_percent_chat_image_seleted);
        viewPager = (ViewPager) findViewById(R.id.viewpager_chat_image);

        // setupViews wires listeners on the views found above, so it must follow them. register
        // comes last, so broadcasts and events only arrive once the pager and the lists are ready.
        setupViews();
        doNotRefreshTitle = true;
        register();
    }

    private void setupViews()
    {
        // The ids arrive in the order the gallery shows them; the tapped message is passed
        // separately.
        uniqueIds = getIntent().getStringArrayListExtra("message.im.key");

        message = getIntent().getParcelableExtra("message.im.key.count");
        // Saving is hidden for unstable chats and for burn-after-read images. Both conditions are
        // always evaluated.
        if ("unstable".equals(message.getChatType()) | ("burn_after_read".equals(message.getDestroy())))
        {
            saveButton.setVisibility(View.GONE);
        }
        loadMessages();

        AppLogger.d(TAG, "current :" + currentIndex);
        // totalCount is fixed here and is not recomputed if messages changes later.
        totalCount = messages.size();
        percentText.setText(getString(R.string.image_select_cursor, currentIndex + 1, totalCount));

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentIndex);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {

                // On each page change the index and the counter update. A received, unread,
                // non-burn image that already has a source path is marked read locally and
                // announced through a ChatMessageEvent.
                currentIndex = position;
                percentText.setText(getString(R.string.image_select_cursor, currentIndex + 1, totalCount));

                if (messages.get(currentIndex).getAttachment().getSrcUri() != null)
                {
                    if ("recv_message".equals(messages.get(currentIndex).getDir()) && messages.get(currentIndex).getReadStatus().equals("unread")
                            && !"burn_after_read".equals(messages.get(currentIndex).getDestroy()))
                    {
                        messages.get(currentIndex).setReadStatus("read");
                        EventBus.getDefault().post(new ChatMessageEvent(messages.get(currentIndex)));
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {

            }

            @Override
            public void onPageScrollStateChanged(int arg0)
            {
            }
        });

        // Copies the local source file into the shared image folder under a name with an image
        // extension, then registers it with the media store. Nothing is saved while the image is
        // not yet downloaded.
        saveButton.setOnClickListener(v -> {
            String srcPath = messages.get(currentIndex).getAttachment().getSrcUri();
            AppLogger.d(TAG, "==== Before we saving image src path:" + srcPath);

            if (!FileUtils.checkPathValid(srcPath))
            {
                showToast(getString(R.string.image_undownload));
                return;
            }

            String imageName = FileUtils.getFileOriginSimpleNameByPath(srcPath, "image");
            if (imageName == null)
            {
                AppLogger.w(TAG, "No! imageName is null.");
                return;
            }

            String path = FileUtils.getSaveAttachImagePath();
            boolean isgif = false;
            // Names ending in ".src" have their last three characters replaced by "gif" or "jpg",
            // depending on ImageUtils.isGifImage; "a1b2.src" becomes "a1b2.jpg". Names without
            // .jpg, .gif, .png or .bmp get ".jpg" appended, so "photo" becomes "photo.jpg".
            if (imageName.endsWith(".src"))
            {
                if (ImageUtils.isGifImage(imageName))
                {
                    isgif = true;
                    path += imageName.substring(0, imageName.length() - 3) + "gif";
                }
                else
                {
                    path += imageName.substring(0, imageName.length() - 3) + "jpg";
                }
            }
            else if (!imageName.endsWith(".jpg") && !imageName.endsWith(".gif") && !imageName.endsWith(".png") && !imageName.endsWith(".bmp"))
            {
                path += imageName + ".jpg";
            }
            else
            {
                path += imageName;
            }

            // The folder is created on demand, and the mkdirs result is only logged.
            File saveImageFolder = new File(FileUtils.getSaveAttachImagePath());
            if (!saveImageFolder.exists())
            {
                boolean res = saveImageFolder.mkdirs();
                AppLogger.d(TAG, "image folder does not exist:" + res);
            }

            // An existing file at the target path counts as already saved and is reported as a
            // success without copying again.
            if (new File(path).exists())
            {
                AppLogger.d(TAG, "this image file has saved");
                showToast(getString(R.string.image_save_success) + path);
                return;
            }

            File src = new File(srcPath);
            try
            {
                // If the copy fails, the handler returns without a toast and without touching the
                // media store.
                FileUtils.copyFile(src, path);
            }
            catch (IOException e)
            {
                AppLogger.e(TAG, "save image fail");
                e.printStackTrace();
                return;
            }

            // The gif flag tells the media store insert which kind of image this is, and the
            // current time is passed as the timestamp.
            if (isgif)
            {
                FileUtils.insertIntoMediaStore(context, false, true, path, System.currentTimeMillis());
            }
            else
            {
                FileUtils.insertIntoMediaStore(context, false, false, path, System.currentTimeMillis());
            }

            showToast(getString(R.string.image_save_success) + path);
        });

        backButton.setOnClickListener(view -> finish());

        // Opens the grid view with the current display list.
        gridButton.setOnClickListener(v -> {

            Intent intentGrid = new Intent(ChatImagePreviewActivity.this, ChatImageGridViewActivity.class);
            intentGrid.putStringArrayListExtra("imageuri", (ArrayList<String>) imageUris);
            startActivity(intentGrid);
        });

        // Next and previous move the pager one page from currentIndex; the page change listener
        // then updates the index and the counter.
        nextButton.setOnClickListener(v -> {

            if (currentIndex + 1 <= totalCount)
            {
                viewPager.setCurrentItem(currentIndex + 1);
            }
        });

        previousButton.setOnClickListener(v -> {
            if (currentIndex - 1 >= 0)
            {
                viewPager.setCurrentItem(currentIndex - 1);
            }
        });

        // Built after loadMessages so it mirrors the final messages list. Every loaded message has
        // an attachment, so both lists have the same length and order.
        buildImageUris();

        startCreateAnimation();
    }

    /**
     * Resolves each id from the unstable store or the chat history, depending on the tapped
     * message's chat type. currentIndex becomes the tapped message's position within messages.
     */
    private void loadMessages()
    {
        // Only this tapped id sets currentIndex; the other ids just fill messages.
        String uniqueID = message.getUniqueId();

        boolean isunstable = message.getChatType().equals("unstable");

        messages.clear();
        for (int i = 0; i < uniqueIds.size(); i++)
        {
            // currentIndex takes the size of messages before this id is resolved, which is the
            // position the tapped message will take if it loads.
            if (uniqueIds.get(i).equals(uniqueID))
            {
                currentIndex = messages.size();
            }

            ChatMessage unMsg = null;
            if (isunstable)
            {
                unMsg = UnStableManager.getIntance().getUnstableMessageByUniqueID(uniqueIds.get(i));
            }
            else
            {
                unMsg = MessageManager.getInstance().getOneMessageByUniqueId(uniqueIds.get(i));
            }

            // Ids that resolve to nothing, or to a message without an attachment, are skipped, so
            // messages can be shorter than uniqueIds.
            if (unMsg != null && unMsg.getAttachment() != null)
            {
                messages.add(unMsg);
            }
            else if (currentIndex == messages.size() && currentIndex > 0 && uniqueIds.get(i).equals(uniqueID))
            {
                // Example: ids [a, b, c] with b tapped. If all three load, currentIndex is 1. If b
                // fails, currentIndex is first set to 1 and then lowered to 0, so the screen opens
                // on a. If a is tapped and fails, currentIndex stays 0, which becomes b's
                // position.
                currentIndex = messages.size() - 1;
            }
        }

        // With nothing to show, the activity finishes, but setupViews still continues with the
        // empty list.
        if (messages.isEmpty())
        {
            AppLogger.w(TAG, "some error happened");
            finish();
        }
    }

    /**
     * Registering with EventBus enables the onEventMainThread handlers, which EventBus calls on
     * the main thread. The receiver gets the two actions it handles.
     */
    public void register()
    {
        EventBus.getDefault().register(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.RECV_DESTROY_MSG_DEL_MSG_ACTION);
        filter.addAction(Constants.UNSTABLE_CHAT_CALL_STATE);
        registerReceiver(receiver, filter);
    }

    public void unregister()
    {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases both subscriptions after super.onDestroy, pairing with register in onCreate.
        unregister();
    }

    private void disableTransition()
    {
        overridePendingTransition(0, 0);
    }

    /** 识别二维码 */
    private void recogniseQrCode()
    {
        // Decodes the current page's source file first; the confirm dialog appears only when QR
        // text is found.
        final String srcPath = messages.get(currentIndex).getAttachment().getSrcUri();
        if (TextUtils.isEmpty(QRCodeUtils.handleQRCodeFormPhoto(srcPath)))
        {
            return;
        }

        getIBaseActivity().showAlertDialog(getString(R.string.recognize_qr_code), view -> {
            AppLogger.d(TAG, "==== Before we saving image src path:" + srcPath);
            // The path is checked again on confirm before it goes to
            // AkeyChatUtils.recogniseQRCode. The dialog is dismissed either way.
            if (FileUtils.checkPathValid(srcPath))
            {
                AkeyChatUtils.recogniseQRCode(srcPath, getIBaseActivity(), this);
            }
            getIBaseActivity().dismissAlertDialog();
        });
    }

    private String getSrcUri(ChatMessage message)
    {
        return message.getAttachment().getSrcUri();
    }

    /**
     * Uses the plain key when antiShot is 0 and the origin key otherwise. Returns null if UTF-8
     * encoding is unsupported.
     */
    private String buildDownloadUrl(ChatMessage message)
    {
        String keyTmp = null;

        try
        {
            if ((message.getAttachment().getAntiShot() == 0))
            {
                // URLEncoder applies form encoding, which turns spaces into "+" and a literal plus
                // into "%2B". Replacing "+" with "%20" therefore only touches spaces: "a b"
                // becomes "a%20b".
                keyTmp = URLEncoder.encode(message.getAttachment().getKey(), "UTF-8").replaceAll("\\+", "%20");
            }
            else
            {
                keyTmp = URLEncoder.encode(message.getAttachment().getOriginKey(), "UTF-8").replaceAll("\\+", "%20");
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();

            return null;
        }

        String url = FileUtils.getDownloadUrlByKey(keyTmp);
        AppLogger.i(TAG, "downloading image from url:" + url);
        AppLogger.i(TAG, "downloading image thumbnail from url:" + message.getAttachment().getThumbUri());

        return url;
    }

    private String getThumbUri(ChatMessage message)
    {
        return message.getAttachment().getThumbUri();
    }

    private void buildImageUris()
    {
        imageUris.clear();

        for (ChatMessage message : messages)
        {
            Attachment attachment = message.getAttachment();
            if (attachment == null)
            {
                AppLogger.w(TAG, "attachment is null");
                continue;
            }

            // Null attachments are skipped with a warning; an empty source path falls back to the
            // thumbnail.
            if (!TextUtils.isEmpty(attachment.getSrcUri()))
            {
                imageUris.add(getSrcUri(message));
            }
            else
            {
                imageUris.add(getThumbUri(message));
            }
        }
    }

    /**
     * Jumps the pager to the page given by a CountHolder event.
     */
    public void onEventMainThread(CountHolder holder)
    {
        currentIndex = holder.getCount();
        viewPager.setCurrentItem(currentIndex);
    }

    /**
     * Updates the shown message at ms.index with a non-null source path, so saving and QR
     * recognition can use the local file. If that is the current page and holds a received,
     * unread, non-burn image, it is marked read and announced.
     */
    public void onEventMainThread(ChatMessageIndex ms)
    {
        String srcuri = ms.message.getAttachment().getSrcUri();
        if (srcuri != null)
        {
            messages.get(ms.index).getAttachment().setSrcUri(srcuri);
        }
        if (ms.index == currentIndex)
        {
            if ("recv_message".equals(ms.message.getDir()) && "unread".equals(ms.message.getReadStatus())
                    && !"burn_after_read".equals(ms.message.getDestroy()))
            {
                ms.message.setReadStatus("read");
                EventBusUtils.sendEvent(new ChatMessageEvent(ms.message));
            }
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // 关闭切换动画
        overridePendingTransition(0, 0);
    }
}
