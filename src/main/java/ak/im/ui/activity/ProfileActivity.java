/*
 * Shows the signed-in user's profile and routes each edit through a sub-activity started for a
 * result. onActivityResult writes the returned value onto the user object held by UserManager and
 * posts a UserCountEvent that carries a clone of the user as it was before the edit. Event-bus
 * handlers redraw the screen when results or info changes come back. An avatar change goes from
 * picking or shooting an image, to cropping, to writing two PNG files, to uploading both with
 * UploadFilesHandler. updateUserInfo is the one place that copies user data into the views, and
 * event-bus registration lasts from onCreate to onDestroy.
 */
package ak.im.ui.activity;

import ak.event.UserInfoRefreshEvent;
import ak.event.LocalUserMissingEvent;
import ak.event.ActionEvent;
import ak.event.MyInfoChangedEvent;
import ak.event.ToastEvent;
import ak.event.UserCountEvent;
import ak.event.UserPublicSetResult;
import app.R;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import ak.handler.UploadFilesHandler;
import ak.handler.UploadCallback;
import app.view.HintProgressDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProfileActivity extends SwipeBackActivity {

    private static final String TAG = "ProfileActivity";

    private TextView backButton = null;

    private ImageView avatarView = null;
    private TextView asimIdView = null;
    private TextView nicknameView = null;
    private TextView genderView = null;
    private TextView orgView = null;
    private TextView labelView = null;
    private TextView remarkView = null;
    private TextView locationView = null;
    private TextView cellphoneView = null;
    private LinearLayout nicknameLayout = null;
    private LinearLayout genderLayout = null;
    private LinearLayout orgLayout = null;
    private LinearLayout labelLayout = null;
    private LinearLayout remarkLayout = null;
    private LinearLayout locationLayout = null;
    /**
     * User last loaded by updateUserInfo, possibly the locally stored copy. onActivityResult
     * clones it as the pre-edit snapshot before any field is changed.
     */
    private User  currentUser=null;
    private String asimId = null;
    /**
     * Set only on the camera path, as the crop destination.
     */
    private Uri cropOutputUri=null;
    private HintProgressDialog progressDialog;
    /**
     * Cached by getAvatarTempPath. It is reset to null after a successful avatar upload, so the
     * next avatar change asks FileUtils for a name again.
     */
    private String avatarTempPath = null;
    private String avatarThumbTempPath = null;
    /**
     * Opened and closed inside one crop-result handling. They are kept as fields only so the
     * finally block can see whichever streams were actually opened.
     */
    private FileOutputStream originOutputStream = null;
    private FileOutputStream thumbOutputStream = null;
    private File originFile;
    private File thumbFile;
    /**
     * Index 0 holds the full-size file and index 1 the thumbnail file, in the order they are
     * passed to the uploader.
     */
    private Uri[] uploadUris;

    /**
     * Shared with the upload callback. Each flag is set when its key reports a URL, and both are
     * cleared after the thumb key reports or the upload fails.
     */
    private String uploadedOriginUrl = null;
    private String uploadedThumbUrl = null;
    private Boolean originUploaded = false;
    private Boolean thumbUploaded = false;

    /**
     * Bitmap written to the thumb file and later set as the user's head image. On the content-URI
     * crop path it is the same object as the full-size bitmap.
     */
    private Bitmap avatarBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this comes
        // before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Registered before the views are filled, because updateUserInfo can post
        // LocalUserMissingEvent and later results arrive as events. It is paired with unregister
        // in onDestroy.
        EventBusUtils.register(this);
        initViews();
    }

    private void initViews(){
        backButton = (TextView)findViewById(R.id.title_back_btn);
        avatarView = (ImageView)findViewById(R.id.iv_avatar);
        asimIdView = (TextView)findViewById(R.id.tv_asimid);
        nicknameView = (TextView)findViewById(R.id.tv_nickname);
        genderView = (TextView)findViewById(R.id.tv_gender);
        orgView = (TextView)findViewById(R.id.tv_org);
        labelView = (TextView)findViewById(R.id.tv_label);
        remarkView = (TextView)findViewById(R.id.tv_remark);
        locationView = (TextView)findViewById(R.id.tv_location);
        cellphoneView = (TextView)findViewById(R.id.tv_cellphone);
        nicknameLayout = (LinearLayout)findViewById(R.id.layout_nickname);
        genderLayout = (LinearLayout)findViewById(R.id.layout_gender);
        orgLayout =(LinearLayout)findViewById(R.id.layout_org);
        labelLayout = (LinearLayout)findViewById(R.id.layout_label);
        remarkLayout = (LinearLayout)findViewById(R.id.layout_remark);
        locationLayout = (LinearLayout)findViewById(R.id.layout_location);

        backButton.setOnClickListener((view) -> finish());

        // Opens the image-source chooser. Its result comes back as request code 3 (gallery) or 4
        // (camera), which both lead to a crop that returns as code 5.
        avatarView.setOnClickListener((view) -> AkeyChatUtils.showDialogChooseImage(getIBaseActivity()));

        // Shared by the nickname and gender rows, because one editor (mod_type 2, request code 2)
        // edits both fields. The config check duplicates the unclickable state set in
        // updateUserInfo, so the row stays locked even if clickability changes.
        View.OnClickListener listener = (view) -> {
            if(AppConfigManager.getInstance().isForbiddenModifyBasicInfo()){
                AppLogger.w(TAG,"forbidden modify basic info");
                return;
            }
            User userMe = UserManager.getInstance().getUserMe();
            if(userMe == null){
                AppLogger.w(TAG,"user me is null-nick");
                return;
            }
            Intent intent = new Intent();
            intent.setClass(context, UserInfoModActivity.class);
            intent.putExtra("mod_type", 2);
            intent.putExtra("nickname", userMe.getNickName());
            // A null gender is sent as an empty string. When the editor returns an empty gender,
            // the stored gender is left unchanged.
            intent.putExtra("gender",userMe.getGender() == null ? "" : userMe.getGender());
            startActivityForResult(intent, 2);
        };
        nicknameLayout.setOnClickListener(listener);
        genderLayout.setOnClickListener(listener);

        orgLayout.setOnClickListener((view) -> {
            if(AppConfigManager.getInstance().isForbiddenModifyBasicInfo()){
                AppLogger.w(TAG,"forbidden modify basic info");
                return;
            }

            // Blocked by the same basic-info switch as nickname and gender. The label and remark
            // rows have no such check.
            AkeyChatUtils.startOrgEditActivity("set_department",ProfileActivity.this);
        });

        labelLayout.setOnClickListener((view) -> AkeyChatUtils.startLabelActivity(getIBaseActivity()));
        // Request code 0. A null or empty remark is sent as an empty string, so the editor never
        // receives null.
        remarkLayout.setOnClickListener((view)->{
            User userMe = UserManager.getInstance().getUserMe();
            if(userMe == null){
                AppLogger.w(TAG,"user me is null-remark");
                return;
            }
            Intent intent = new Intent();
            intent.setClass(context,UserInfoModActivity.class);
            intent.putExtra("mod_type",0);
            String userRemark = userMe.getRemark();
            userRemark = TextUtils.isEmpty(userRemark) ? "" : userRemark;
            intent.putExtra("remark", userRemark);
            startActivityForResult(intent, 0);
        });
        // Request code 1. Its result comes back as the "location" extra and is stored as the
        // user's region.
        locationLayout.setOnClickListener((view) -> {
            User userMe = UserManager.getInstance().getUserMe();
            if(userMe == null){
                AppLogger.w(TAG,"user me is null-region");
                return;
            }
            Intent intent = new Intent();
            intent.setClass(context,LocationProvinceActivity.class);
            String region = userMe.getRegion();
            intent.putExtra("location",region == null ? "" : region);
            startActivityForResult(intent, 1);
        });

        // Must run after the listeners are attached. Setting a click listener makes a view
        // clickable again, which would undo the setClickable(false) applied when basic-info edits
        // are forbidden.
        updateUserInfo();
    }

    private void updateUserInfo(){

        // Prefers the in-memory user and falls back to the stored user matched by the configured
        // username. If both are missing, it posts LocalUserMissingEvent and leaves every view as
        // it was.
        currentUser =UserManager.getInstance().getUserMe();
        if(currentUser==null){
            AppLogger.w(TAG,"getUserMe is null so need not update my info.");
            currentUser = UserManager.getInstance().getLocalUserMe(AppConfigManager.getInstance().getUsername());
            if(currentUser == null){
                AppLogger.w(TAG," dbUser is null so need not update my info.");
                EventBusUtils.sendEvent(new LocalUserMissingEvent());
                return;
            }
        }
        AvatarImageManager.getInstance().displayUserAvatar(currentUser, avatarView);
        if(currentUser != null){
            asimId = currentUser.getAkeyId();
            // An empty ID shows a placeholder. The text colours set here are replaced by the
            // permission block at the end of this method.
            if (TextUtils.isEmpty(asimId)){
                asimIdView.setText(this.getString(R.string.asimid_not_set));
                asimIdView.setTextColor(getResources().getColor(R.color.transparent_white));
            }
            else if (asimId.length() > 0){
                asimIdView.setText(asimId);
                asimIdView.setTextColor(getResources().getColor(R.color.slidingview_myinfo_text_unmodifiable));
            }
        }
        if(currentUser.getNickName() == null){
            nicknameView.setVisibility(View.GONE);
        }else{
            String nickName = currentUser.getNickName();
            if(nicknameView !=null){
                nicknameView.setVisibility(View.VISIBLE);
                nicknameView.setText(nickName);
            }else
                AppLogger.w(TAG,"my nick name txt is null ,so pls check your code");
        }
        // A null gender clears both the text and any compound drawable.
        if(currentUser.getGender() == null){
            genderView.setCompoundDrawables(null, null, null, null);
            genderView.setText("");
        }else{
            // Compared with the protobuf enum constant's name. Any other non-null value is shown
            // as male.
            if(currentUser.getGender().equals(Akeychat.Sex.Female.toString())){
                genderView.setText(this.getString(R.string.female));
            }   else{
                genderView.setText(this.getString(R.string.male));
            }

        }
        // Org and label fall back to their "not set" strings when empty. The null checks on the
        // views guard only these two fields.
        String orgName = currentUser.getOrgDisplayName();
        if(orgView != null){
            if(!TextUtils.isEmpty(orgName)){
                orgView.setText(orgName);
            }else{
                orgView.setText(this.getString(R.string.org_un_set));
            }
        }
        String labelName = currentUser.getFormatLabel();
        if(labelView != null){
            if(!TextUtils.isEmpty(labelName)){
                labelView.setText(labelName);
            }else{
                labelView.setText(this.getString(R.string.label_un_set));
            }
        }
        if(!StringUtils2.isEmptyString(currentUser.getRemark())){
            remarkView.setText(currentUser.getRemark());
        }else{
            remarkView.setText(this.getString(R.string.remark_not_set));
        }
        if(!StringUtils2.isEmptyString(currentUser.getRegion())){
            locationView.setText(currentUser.getRegion());
        }else{
            locationView.setText(this.getString(R.string.location_not_set));
        }

        // The phone number is derived from the account name. When a contact name exists it is
        // appended inside bracket strings from resources, giving the form number(contact).
        String cellphone = StringUtils2.getCellphoneByName(currentUser.getName());
        String cellphoneShow = null;
        if(currentUser.getContactName()!=null){
            cellphoneShow = cellphone + this.getString(R.string.left_bracket) + currentUser.getContactName() + this.getString(R.string.right_bracket);
        }else{
            cellphoneShow = cellphone;
        }
        cellphoneView.setText(cellphoneShow);

        // One switch decides text colour and clickability for the ID, nickname, gender and org
        // rows, and clickability for the location row. Remark and label rows are not affected.
        if(AppConfigManager.getInstance().isForbiddenModifyBasicInfo()){
            asimIdView.setTextColor(getResources().getColor(R.color.text_personal_info_unmodifiable));
            nicknameView.setTextColor(getResources().getColor(R.color.text_personal_info_unmodifiable));
            genderView.setTextColor(getResources().getColor(R.color.text_personal_info_unmodifiable));
            orgView.setTextColor(getResources().getColor(R.color.text_personal_info_unmodifiable));
            nicknameLayout.setClickable(false);
            genderLayout.setClickable(false);
            orgLayout.setClickable(false);
            locationLayout.setClickable(false);
        }else{
            asimIdView.setTextColor(getResources().getColor(R.color.text_personal_info_modifiable));
            nicknameView.setTextColor(getResources().getColor(R.color.text_personal_info_modifiable));
            genderView.setTextColor(getResources().getColor(R.color.text_personal_info_modifiable));
            orgView.setTextColor(getResources().getColor(R.color.text_personal_info_modifiable));
            nicknameLayout.setClickable(true);
            genderLayout.setClickable(true);
            orgLayout.setClickable(true);
            locationLayout.setClickable(true);
        }
        // The ID row is filled above but always hidden at the end.
        findViewById(R.id.ll_id).setVisibility(View.GONE);

    }
    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so a change to the security mode made elsewhere is reflected
        // when the user returns.
        updateTitleBar();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    private void updateTitleBar(){
        View head = findViewById(R.id.main_head);
        String secMode = AKeyManager.getInstance().getSecMode();
        // Only the exact mode string "running_switch_on" selects the secure title colours. Any
        // other value, including null, selects the normal ones.
        if("running_switch_on".equals(secMode)){
            head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
        }else{
            head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored. The snapshot is cloned before any field
        // changes, so posted events carry the old values. With no user at all, nothing is applied.
        if(resultCode == Activity.RESULT_OK){
            User original = null;
            if(currentUser != null)
                original = currentUser.clone();
            else if(UserManager.getInstance().getUserMe() != null){
                original = UserManager.getInstance().getUserMe().clone();
            }
            if(original == null)
                return;
            switch(requestCode){
                case 0:
                    SharedPreferences sharedPref = context.getSharedPreferences(
                            "simple_data", Context.MODE_PRIVATE);
                    String remark = data.getStringExtra("remark");
                    // Two reserved remark values turn the "is_project_mode" preference on or off,
                    // show a toast and return. They do not save the remark or post any event.
                    if ("*#*#debug#*#*".equals(remark))
                    {
                        sharedPref.edit().putBoolean("is_project_mode",true).apply();
                        Toast.makeText(context,getString(R.string.enter_project_mode),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if ("*#*#undebug#*#*".equals(remark))
                    {
                        sharedPref.edit().putBoolean("is_project_mode",false).apply();
                        Toast.makeText(context,getString(R.string.exit_project_mode),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AppLogger.d(TAG,"mod remark result:" + remark);
                    // The new value is set directly on the shared user object. The views here
                    // refresh only when a later UserPublicSetResult success or an info-change
                    // event calls updateUserInfo.
                    UserManager.getInstance().getUserMe().setRemark(remark);
                    AppLogger.d(TAG,"mod remark:" + UserManager.getInstance().getUserMe());
                    EventBus.getDefault().post(new UserCountEvent(original,
                            2));
                    break;
                case 1:
                    String location = data.getStringExtra("location");
                    UserManager.getInstance().getUserMe().setRegion(location);
                    AppLogger.d(TAG,"mod region:" + UserManager.getInstance().getUserMe());
                    EventBus.getDefault().post(new UserCountEvent(original,
                            3));
                    break;
                case 2:
                    String nickName = data.getStringExtra("nickname");
                    String gender = data.getStringExtra("gender");
                    UserManager.getInstance().getUserMe().setNickName(nickName);
                    // An empty gender means "unchanged", matching the empty string sent when the
                    // editor was opened.
                    if(!gender.equals("")){
                        UserManager.getInstance().getUserMe().setGender(gender);
                    }

                    AppLogger.d(TAG,"mod nick:" + UserManager.getInstance().getUserMe());
                    EventBus.getDefault().post(new UserCountEvent(original,
                            4));
                    break;
                // The picked image is cropped into the cached thumb path. This is the path that
                // the crop-result branch reads when the crop returns no URI.
                case 3://picked image, crop it
                    if(data != null){
                        Uri pickedUri = data.getData();
                        String cropPath = getAvatarThumbPath();
                        AkeyChatUtils.crop(pickedUri, Uri.fromFile(new File(cropPath)), this);
                    }
                    break;
                // An empty ID is ignored. Otherwise the view, currentUser and the shared user all
                // get the new value, and an "update.akeyid" action is broadcast.
                case 52:	//set asim id
                    asimId = data.getStringExtra("modify_asim_id");
                    if (!TextUtils.isEmpty(asimId))
                    {
                        AppLogger.d(TAG, "asim_id :" + asimId);
                        asimIdView.setText(asimId);  // set asim id text
                        EventBus.getDefault().post(new ActionEvent("update.akeyid"));
                        currentUser.setAkeyId(asimId);
                        UserManager.getInstance().getUserMe().setAkeyId(asimId);
                        Toast.makeText(context,getResources().getString(R.string.set_asimid_ok),Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 4://from camera
                    // The camera wrote to a file named from the username, exposed through a
                    // FileProvider URI. The crop result goes to the cached temp path and returns
                    // as request code 5.
                    Uri uri = AkeyChatUtils.getUriByFileProvider(this,new File(FileUtils.getShotAvatarTempImageName(AppConfigManager.getInstance().getUsername())));
                    if (uri != null){
                        AppLogger.i(TAG,"crop :" + uri.toString());
                        String path = getAvatarTempPath();
                        cropOutputUri = Uri.fromFile(new File(path));
                        AkeyChatUtils.crop(uri, cropOutputUri, this);
                    }
                    break;
                // The bitmap comes from one of three sources. If the result has a URI, the file at
                // that path is read. Otherwise, if the thumb path exists, that file is read and
                // scaled to 100x100. If neither applies, a 100x100 thumbnail is made from
                // avatarTempPath.
                case 5://crop result
                    boolean saved = false;
                    if(data != null){
                        Uri  realUri = data.getData();
                        AppLogger.i(TAG,"string uri :" + realUri);
                        Bitmap bitmap;
                        if(realUri != null){
                            bitmap =  FileUtils.readBitmapFromLocalFile(realUri.getEncodedPath());
                            this.avatarBitmap = bitmap;
                        }else{
                            String avatarThumbPath = getAvatarThumbPath();

                            boolean exist = FileUtils.checkPathValid(avatarThumbPath);
                            if(!exist){
                                AppLogger.w(TAG,"file not exist");
                                bitmap =  ImageUtils.getImageThumbnail(avatarTempPath,100,100);
                                this.avatarBitmap = bitmap;
                            }else{
                                bitmap = ImageUtils.getBitMapFromUri(Uri.fromFile(new File(avatarThumbPath)));
                                this.avatarBitmap = ImageUtils.zoomBitmap(bitmap, 100, 100);
                            }

                        }

                        // The full-size file reuses the cached temp path. The thumb file takes a
                        // fresh name from FileUtils rather than the cached thumb path used for
                        // cropping.
                        String path = getAvatarTempPath();
                        String thumbPath = FileUtils.getAvatarTempImageNameForThumb();
                        originFile = new File(path);
                        thumbFile = new File(thumbPath);
                        // saved is true only when both compress calls return true and both streams
                        // close without an IOException. A null bitmap throws, is caught by the
                        // generic handler and leaves saved false.
                        try{
                            originOutputStream = new FileOutputStream(originFile);
                            thumbOutputStream = new FileOutputStream(thumbFile);
                            boolean originSaved = bitmap.compress(Bitmap.CompressFormat.PNG,100, originOutputStream);
                            saved = avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, thumbOutputStream) && originSaved;
                        }catch(FileNotFoundException e){
                            e.printStackTrace();
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }finally{
                            if(originOutputStream != null || thumbOutputStream != null){
                                try{
                                    if(originOutputStream != null)
                                        originOutputStream.close();
                                    if(thumbOutputStream != null)
                                        thumbOutputStream.close();
                                }catch(IOException ex){
                                    saved = false;
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    // Nothing is uploaded when the result had no data or either file failed to
                    // write.
                    if(!saved){
                        break;
                    }

                    uploadUris = new Uri[2];
                    uploadUris[0] = Uri.fromFile(originFile);
                    uploadUris[1] = Uri.fromFile(thumbFile);
                    createProgressDialog();
                    // A separate clone is captured by the callback, so the event it posts still
                    // holds the pre-edit user even after later edits.
                    final User userCopy = original.clone();
                    new UploadFilesHandler(
                            context,
                            uploadUris,
                            new UploadCallback(){
                                //防止出现两个错误
                                boolean reported = false;
                                @Override
                                public void onSuccess(String key, String url){
                                    if(progressDialog != null)
                                        progressDialog.dismiss();
                                    if(key != null){
                                        if(key.equals("numorder_1")){
                                            uploadedOriginUrl = url;
                                            AppLogger.i(TAG,"get uplaod avatar origin url:" + url);
                                            originUploaded = true;
                                        }else if(key.equals("numorder_2")){
                                            AppLogger.i(TAG,"get uplaod avatar thumb url:" + url);
                                            uploadedThumbUrl= url;
                                            thumbUploaded = true;
                                            // The head image and URLs are applied only if the
                                            // full-size result was already recorded when the thumb
                                            // result arrives. Both flags are then cleared either
                                            // way, so a thumb result that comes first leaves the
                                            // avatar unchanged.
                                            if(originUploaded && thumbUploaded){

                                                UserManager.getInstance().getUserMe().setHeadImgOrignal(uploadedOriginUrl);
                                                UserManager.getInstance().getUserMe().setHeadImgThumb(uploadedThumbUrl);
                                                UserManager.getInstance().getUserMe().setHeadImg(avatarBitmap);
                                                EventBus.getDefault().post(
                                                        new UserCountEvent(userCopy,
                                                                1 ));
                                                //删除临时生成文件
                                                originFile.delete();
                                                avatarTempPath = null;
                                                avatarThumbTempPath = null;
                                                thumbFile.delete();
                                            }
                                            originUploaded = false;
                                            thumbUploaded = false;
                                        }
                                    }
                                }
                                @Override
                                public void onFailure(Exception e){
                                    if(e != null)
                                        e.printStackTrace();
                                    if(progressDialog != null)
                                        progressDialog.dismiss();
                                    originUploaded = false;
                                    thumbUploaded = false;
                                    originFile.delete();
                                    thumbFile.delete();
                                    if(!reported){
                                        EventBus.getDefault().post(new UserPublicSetResult(
                                                false,
                                                1,
                                                null));
                                        reported = true;
                                    }
                                }
                                @Override
                                public void onProcess(long current,long temp){
                                    AppLogger.i(TAG,"onProgress......");
                                    // The dialog is created hidden and shown on the first progress
                                    // report. It is not shown again while it is already visible.
                                    if(progressDialog != null && !progressDialog.isShowing()){
                                        progressDialog.show();
                                    }
                                }
                            }).exec();

                default:
                    break;
            }
        }
    }
    /**
     * Computes the name once per activity instance until the upload success path resets it to
     * null.
     */
    private String getAvatarTempPath(){
        if(avatarTempPath == null)
            avatarTempPath = FileUtils.getAvatarTempImageName(AppConfigManager.getInstance().getUsername());
        return avatarTempPath;
    }
    private String getAvatarThumbPath(){
        if( avatarThumbTempPath ==null)
            avatarThumbTempPath = FileUtils.getAvatarTempImageNameForThumb();
        return avatarThumbTempPath;
    }
    //创建进度条的dialog
    public void createProgressDialog(){
        // A new dialog is built for each upload and replaces the field. Any earlier dialog is no
        // longer reachable through closeProgressDialog.
        progressDialog = new HintProgressDialog(context);
        progressDialog.setHintText(getResources().getString(R.string.avatar_uploading));
    }
    //关闭进度条的dialog
    public void closeProgressDialog(){
        if(progressDialog != null)
            progressDialog.dismiss();
    }


    /**
     * The dialog is always closed first. On success, the handler stamps the server's version code
     * onto the user, caches the thumb URL with its bitmap, stores the user, records that version
     * under "my_public_info" and redraws. On failure, code 1 shows the avatar toast and any other
     * code shows the general failure toast.
     */
    public void onEventMainThread(final UserPublicSetResult event){
        closeProgressDialog();
        if(event == null){
            return;
        }
        int code = event.code;
        if(event.success){
            final User user = UserManager.getInstance().getUserMe();
            if(user == null){
                AppLogger.w(TAG,"user is null cancel");
                return;
            }
            // Assumes a successful result always carries a response. The version code read here is
            // the same value recorded for sync below.
            user.setVersionCode(event.response.getVersioncode());
            AvatarImageManager.getInstance().addIntoMap(user.getHeadImgThumb(), user.getHeadImg());
            UserManager.getInstance().setUserMe(user);
            SyncManager.getSingleton().updateSyncInfo("my_public_info",user.getVersionCode());
            updateUserInfo();
        }else{
            if(code == 1){
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(this.getString(R.string.update_avatar_fail)));
            }else{
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(this.getString(R.string.update_user_me_fail)));
            }
        }
    }

    /**
     * Any change to the user's own info triggers a full redraw from UserManager, including the
     * fallback to the stored user.
     */
    public void onEventMainThread(MyInfoChangedEvent event){
        updateUserInfo();
    }

    public void onEventMainThread(UserInfoRefreshEvent event){
        updateUserInfo();
    }
}
