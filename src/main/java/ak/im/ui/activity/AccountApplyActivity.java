/*
 * Form screen for applying for an account. It collects a phone number with an SMS code, a
 * nickname, gender, ID number, organisation name, remark, password and three certificate photos.
 * An AccountApplyPresenterImpl drives the work: it reads the form through the RealNameView getters
 * below and answers through setters such as setIDFrontImage and refreshViewAfterSuccess. Photo
 * input goes through one shared popup whose buttons are rebound on every show. The image type is
 * stored on the presenter before the camera or album opens, and onActivityResult hands the result
 * back to the presenter. The presenter is created at the end of initViews and destroyed in
 * onDestroy.
 */
package ak.im.ui.activity;

import app.R;
import app.im.module.ChineseOnlyInputFilter;
import app.im.module.DigitsInputFilter;
import app.im.module.WhitespaceInputFilter;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.view.contract.RealNameView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.ScreenUtils;
import ak.presenter.AccountApplyView;
import ak.f.presenter.AccountApplyPresenterImpl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;

public class AccountApplyActivity extends SwipeBackActivity implements RealNameView
{
    private final String tag = "AccountApplyActivity";
    private final String GENDER_MALE = "male";
    private final String GENDER_FEMALE = "female";
    /**
     * Popup modes for showChoicePopup: 1 is the gender menu and 2 to 4 are the shoot-or-album
     * menus. REPEAT_CHOOSE_* (5 to 7) are menus for a slot that already has a photo. These values
     * are separate from the 1 to 3 types passed to presenter.setCurrentSetImageType.
     */
    private final short IMAGE_TYPE_GENDER = 1;
    private final short IMAGE_TYPE_ID_FRONT = 2;
    private final short IMAGE_TYPE_ID_BACK = 3;
    private final short IMAGE_TYPE_ORG_CERTIFY = 4;
    private final short REPEAT_CHOOSE_ID_FRONT = 5;
    private final short REPEAT_CHOOSE_ID_BACK = 6;
    private final short REPEAT_CHOOSE_ORG_CERTIFY = 7;
    private Button commitButton = null;
    private EditText accountEdit = null;
    private EditText verifyCodeEdit = null;
    private EditText nicknameEdit = null;
    /**
     * Stays null until a gender is picked in the popup, so getGender may return null to the
     * presenter.
     */
    private String gender;
    private TextView genderChooseTxt;
    private TextView getSmsCodeTxt;
    private EditText idNoEdit = null;
    private EditText orgNameEdit = null;
    private TextView remarkTxt = null;
    private EditText pwdEdit = null;
    private AccountApplyView presenter = null;
    private ImageView displayHideSwitch;
    private TextView countryNameTxt;
    private TextView applyInfoQueryTxt;
    private TextView addIdFrontTxt;
    private TextView addIdBackTxt;
    private TextView addOrgCertifyTxt;
    private ImageView idFrontImage;
    private ImageView idBackImage;
    private ImageView orgCertifyImage;
    private TextView checkExampleTxt;
    /**
     * Time of the last accepted SMS-code request. It starts at 0, so the first tap always passes
     * the 2000 ms check.
     */
    private long lastSendTime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Remove title bar
        setContentView(R.layout.activity_account_apply);
        initViews();
    }

    @Override
    public void onDestroy()
    {
        // presenter is assigned only in initViews, so this relies on onCreate having finished
        // initViews.
        presenter.destroy();
        super.onDestroy();
    }

    protected void initViews()
    {
        findViewById(R.id.title_back_btn).setOnClickListener(view -> finish());
        countryNameTxt = findViewById(R.id.country_name_txt);
        accountEdit = (EditText) findViewById(R.id.account_txt);
        verifyCodeEdit = findViewById(R.id.verify_code_edit_text);
        getSmsCodeTxt = findViewById(R.id.get_sms_code_txt);
        genderChooseTxt = findViewById(R.id.tv_gander_choose);
        //show select choice dialog
        genderChooseTxt.setOnClickListener(view -> showChoicePopup(IMAGE_TYPE_GENDER));

        findViewById(R.id.tv_gander).setOnClickListener(view -> showChoicePopup(IMAGE_TYPE_GENDER));

        // Taps within 2000 ms of the last accepted request are dropped. lastSendTime changes only
        // on accepted taps. For example, an accepted tap at 10000 and a tap at 11500 differ by
        // 1500, so the second tap is ignored; a tap at 12000 is sent.
        getSmsCodeTxt.setOnClickListener(view -> {
            //防误操作,做一下简单处理
            if ((System.currentTimeMillis() - lastSendTime) < 2000)
            {
                AppLogger.w(tag,"sorry,i think you find thing,ignore you");
                return;
            }
            verifyCodeEdit.requestFocus();//获取焦点，弹出软件盘
            lastSendTime = System.currentTimeMillis();
            presenter.getSmsVerifyCode(getPhoneNumber());
        });
        nicknameEdit = findViewById(R.id.nickname_edit_txt);
        // The nickname accepts only what ChineseOnlyInputFilter lets through, and LengthFilter
        // caps it at 5 characters.
        InputFilter[] filters={new ChineseOnlyInputFilter(), new InputFilter.LengthFilter(5)};
        nicknameEdit.setFilters(filters);

        idNoEdit = findViewById(R.id.et_id_no);
        orgNameEdit = findViewById(R.id.et_org_name);
        pwdEdit = findViewById(R.id.pwd_txt);
        // The password passes WhitespaceInputFilter and is capped at 15 characters. The same array
        // variable is reused for a new filter set.
        filters=new InputFilter[]{new WhitespaceInputFilter(),new InputFilter.LengthFilter(15)};
        pwdEdit.setFilters(filters);//set invalid input filter;
        displayHideSwitch=findViewById(R.id.display_hide_switch);
        displayHideSwitch.setOnClickListener(v -> {
            String pwd=getPassword();
            // Only the exact text-password input type switches to visible. Any other type,
            // including a visible password, falls to the else branch and goes back to hidden.
            if(pwdEdit.getInputType()== InputType.TYPE_CLASS_TEXT+ InputType.TYPE_TEXT_VARIATION_PASSWORD)
            {
                pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                displayHideSwitch.setImageResource(R.drawable.ic_account_apply_display_pwd);
            }else
            {
                displayHideSwitch.setImageResource(R.drawable.ic_account_apply_hide_pwd);
                pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            if(!TextUtils.isEmpty(pwd))
            { /*为了让光标位于文字末尾，不影响文字显示位置和输入体验*/
                pwdEdit.setSelection(pwd.length());
            }else
                AppLogger.w(tag,"pwd is null");
        });
        // The ID number is limited to what DigitsInputFilter allows, up to 18 characters.
        idNoEdit.setFilters(new InputFilter[]{new DigitsInputFilter(), new InputFilter.LengthFilter(18)});
        remarkTxt = findViewById(R.id.et_remark);
        // The current remark is sent as the starting text. The edited text comes back under
        // request code 7 and is written into remarkTxt in onActivityResult.
        remarkTxt.setOnClickListener(view -> {

            Intent intent = new Intent(AccountApplyActivity.this, InputContentActivity.class);
            intent.putExtra("purpose", "input_remark");
            intent.putExtra("input_content_key", getRemark());
            // request code 7: remark input
            startActivityForResult(intent, 7);
        });

        commitButton = (Button) findViewById(R.id.btn_commit_apply);
        // The presenter pulls every field through the getters below when committing, so nothing is
        // passed here.
        commitButton.setOnClickListener(view -> presenter.startCommit());

        countryNameTxt.setOnClickListener(view -> AkeyChatUtils.startSelectCountry(AccountApplyActivity.this));

        applyInfoQueryTxt = findViewById(R.id.tv_apply_info_query);

        // The phone number here already carries the country prefix built by getPhoneNumber.
        applyInfoQueryTxt.setOnClickListener(view -> intentToQueryActivity(getPhoneNumber(),getIDNO()));

        addIdFrontTxt = findViewById(R.id.tv_add_id_front);
        addIdBackTxt = findViewById(R.id.tv_add_id_back);
        addOrgCertifyTxt = findViewById(R.id.tv_add_org_certify);
        checkExampleTxt = findViewById(R.id.tv_check_example);
        checkExampleTxt.setOnClickListener(view -> {
         checkHttpImage("http://images.example/png/certify_example.png");
        });
        idFrontImage = findViewById(R.id.iv_id_front);
        idBackImage = findViewById(R.id.iv_id_back);
        orgCertifyImage = findViewById(R.id.iv_org_certify);

        // If the presenter already has a valid file for this slot, the re-choose/view menu is
        // shown. Otherwise the shoot-or-album menu opens directly. The two slots below follow the
        // same pattern.
        idFrontImage.setOnClickListener(view -> {
            if (FileUtils.checkPathValid(presenter.getIDFrontFileName()))
            {
                showChoicePopup(REPEAT_CHOOSE_ID_FRONT);
                //show choice dialog
            }else
                showChoicePopup(IMAGE_TYPE_ID_FRONT);
        });

        idBackImage.setOnClickListener(view -> {
            if (FileUtils.checkPathValid(presenter.getIDBackFileName()))
            {
                showChoicePopup(REPEAT_CHOOSE_ID_BACK);
                //show choice dialog
            }else
                showChoicePopup(IMAGE_TYPE_ID_BACK);
        });

        orgCertifyImage.setOnClickListener(view -> {
            if (FileUtils.checkPathValid(presenter.getOrgNameFileName()))
            {
                showChoicePopup(REPEAT_CHOOSE_ORG_CERTIFY);
                //show choice dialog
            }else
                showChoicePopup(IMAGE_TYPE_ORG_CERTIFY);
        });
        // All the listeners above read the presenter field only when clicked, so creating the
        // presenter last is enough. A click before this line would hit null.
        presenter=new AccountApplyPresenterImpl(this);
    }


    /**
     * 检测本地图片
     * @param filePath
     */
    public void checkLocalImage(String filePath)
    {
        AkeyChatUtils.startImageActivityOpenFile(AccountApplyActivity.this, filePath);
    }

    public void checkHttpImage(String url)
    {
        AkeyChatUtils.startImageActivityOpenHttp(AccountApplyActivity.this, url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                // remark input
                case 7:
                    if (data != null)
                    {
                        String content = data.getStringExtra("input_content_key");
                        remarkTxt.setText(content);
                    }
                    break;
                // image picked from album
                case 3:
                   if (data != null)
                   {
                       Uri originalUri = data.getData();    //获得图片的uri
                       presenter.handleSomethingAfterChooseImage(originalUri);
                       AppLogger.w(tag, "we get file path");
                   }
                    break;
                // image captured by camera
                case 4:
                    // data is not read for a camera result. The image is taken from the
                    // presenter's current target file, chosen by the type set before the capture
                    // was launched.
                    File orgCertifyFile = presenter.getCurrentSetImageFile();
                    if (orgCertifyFile != null)
                    {
                        presenter.handleSomethingAfterChooseImage(orgCertifyFile.getAbsolutePath());
                    }
                    break;
                //选择国家地址后的返回时间
                case 25:
                    // A country result without data is logged and dropped, leaving the previous
                    // country unchanged.
                    if (data == null)
                    {
                        AppLogger.w(tag,"null data-country-select");
                        return;
                    }
                    String country = data.getStringExtra("countryName");
                    String code = data.getStringExtra("countryNumber");
                    presenter.handleSelectCountry(country, code);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Trimmed, like the other text getters, so surrounding spaces never reach the presenter.
     */
    @Override
    public String getName()
    {
        return nicknameEdit.getText().toString().trim();
    }

    @Override
    public String getPhoneNumber()
    {
        String phoneNum;
        String countryCode=getCountryCode();
        // Country code 86 leaves the typed number as it is. Any other code gets "00" plus the code
        // in front. For example, code "1" with input "12345" gives "00112345".
        if ("86".equals(countryCode))
        {
            phoneNum = accountEdit.getText().toString().trim();
        }
        else
        {
            phoneNum = "00" + countryCode + accountEdit.getText().toString().trim();
        }
        return phoneNum;
    }

    @Override
    public String getIDNO()
    {
        return idNoEdit.getText().toString().trim();
    }

    @Override
    public String getOrgName()
    {
        return orgNameEdit.getText().toString().trim();
    }

    @Override
    public String getRemark()
    {
        return remarkTxt.getText().toString().trim();
    }

    @Override
    public String getPassword()
    {
        return pwdEdit.getText().toString().trim();
    }

    @Override
    public String getCountryCode()
    {
        return AppConfigManager.getInstance().getCountryCode();
    }

    @Override
    public String getSmsVerifyCode()
    {
        // When the SMS service is not supported, a fixed code is returned and the typed field is
        // ignored.
        if (!AppConfigManager.isSupportSmsService())
            return "1024";
        return verifyCodeEdit.getText().toString().trim();
    }


    @Override
    public void setCountryTxt(String country)
    {
        countryNameTxt.setText(country);
    }

    @Override
    public void disableSMSCodeView()
    {
    }

    @Override
    public void enableSMSCodeView()
    {
    }


    @Override
    public void showToastView(String content)
    {
        showToast(content);
    }

    @Override
    public void updateGetSmsCodeText(int time)
    {
        // A positive time shows the countdown text and dims and disables the button. For example,
        // 30 formats R.string.x_s_resend with 30 and sets alpha to 0.6. Zero or less restores the
        // normal label and full opacity.
        if (time>0)//倒计时
        {
            getSmsCodeTxt.setText(String.format(getString(R.string.x_s_resend), time));
            getSmsCodeTxt.setEnabled(false);
            getSmsCodeTxt.setAlpha(0.6F);
        }else
        {
            getSmsCodeTxt.setText(getString(R.string.get_verify_code));
            getSmsCodeTxt.setEnabled(true);
            getSmsCodeTxt.setAlpha(1.0F);
        }
    }

    @Override
    public String getGender()
    {
        return gender;
    }

    @Override
    public void refreshViewAfterSuccess()
    {
        // The commit dialog is closed before finish so it does not outlive the activity.
        dismissCommitDialog();
        showToastView(getString(R.string.apply_success));
        finish();
    }



    @Override
    public void refreshViewAfterFailed()
    {
        dismissCommitDialog();
    }

    /**
     * 弹出并显示popup window
     */
    private void showChoicePopup(final int whichImage)
    {
        // The PopupWindow and its view are kept by the IBaseActivity delegate. They are built and
        // given a cancel handler only on the first call and reused afterwards. Tapping anywhere on
        // the view also dismisses it.
        Button btnSelectImage = null,btnCheckImage=null;
        PopupWindow pw= getIBaseActivity().getPopupWindow();
        View view=getIBaseActivity().getPopupView();
        if (pw == null)
        {
            view = getLayoutInflater().inflate(R.layout.account_apply_popup_layout, null);
            // The popup fills the screen height minus the status bar, so it covers the form below
            // the status bar.
            int height = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();
            pw = new PopupWindow(view,ViewGroup.LayoutParams.MATCH_PARENT, height, true);
            getIBaseActivity().initPopup(view, pw);

            pw.setTouchable(true);
            pw.setOutsideTouchable(true);

            pw.setBackgroundDrawable(new BitmapDrawable(getResources()));      //要为popupwindow设置一个背景才有效

            Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(v -> getIBaseActivity().dismissPopup());
            view.setOnClickListener(v -> getIBaseActivity().dismissPopup());
        }
        // Hides the soft keyboard before the popup shows.
        getIBaseActivity().closeInput();

        // Both buttons get new text and listeners on every call, which replaces the handlers from
        // the previous mode on the shared view.
        btnSelectImage = (Button) view.findViewById(R.id.btn_1);
        btnCheckImage = (Button) view.findViewById(R.id.btn_2);
        // Picking a gender stores the value, shows the label in tv_gander and clears the hint in
        // genderChooseTxt.
        if(whichImage== IMAGE_TYPE_GENDER)
        {
            btnSelectImage.setText(getString(R.string.male));
            btnCheckImage.setText(getString(R.string.female));
            btnSelectImage.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                gender=GENDER_MALE;
                ((TextView)findViewById(R.id.tv_gander)).setText(getString(R.string.male));
                genderChooseTxt.setText("");
            });

            btnCheckImage.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                gender=GENDER_FEMALE;
                ((TextView)findViewById(R.id.tv_gander)).setText(getString(R.string.female));
                genderChooseTxt.setText("");
            });
        }else {
            // Popup mode 2 (ID front) sets presenter type 1. Likewise ID back (mode 3) sets type 2
            // and the organisation certificate (mode 4) sets type 3. onActivityResult relies on
            // this type to know which slot the image belongs to.
            if (whichImage == IMAGE_TYPE_ID_FRONT) {
                btnSelectImage.setText(getString(R.string.shooting));
                btnCheckImage.setText(getString(R.string.get_picture_from_album));
                btnSelectImage.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    presenter.setCurrentSetImageType((short) 1);
                    // The camera is handed the presenter's ID-front file. The result code 4 branch
                    // later reads that file back through getCurrentSetImageFile.
                    AkeyChatUtils.captureImage(AccountApplyActivity.this, presenter.getIDFrontFile(),getIBaseActivity());
                });

                btnCheckImage.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    presenter.setCurrentSetImageType((short) 1);
                    AkeyChatUtils.pickImage(AccountApplyActivity.this);
                });
            } else if (whichImage == IMAGE_TYPE_ID_BACK) {
                btnSelectImage.setText(getString(R.string.shooting));
                btnCheckImage.setText(getString(R.string.get_picture_from_album));
                btnSelectImage.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    AkeyChatUtils.captureImage(AccountApplyActivity.this,presenter.getIDBackFile(),getIBaseActivity());
                    presenter.setCurrentSetImageType((short) 2);
                });

                btnCheckImage.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    presenter.setCurrentSetImageType((short) 2);
                    AkeyChatUtils.pickImage(AccountApplyActivity.this);
                });
            } else if (whichImage == IMAGE_TYPE_ORG_CERTIFY) {
                btnSelectImage.setText(getString(R.string.shooting));
                btnCheckImage.setText(getString(R.string.get_picture_from_album));
                btnSelectImage.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    presenter.setCurrentSetImageType((short) 3);
                    AkeyChatUtils.captureImage(AccountApplyActivity.this,presenter.getOrgNameFile(),getIBaseActivity());
                });

                btnCheckImage.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    presenter.setCurrentSetImageType((short) 3);
                    AkeyChatUtils.pickImage(AccountApplyActivity.this);
                });
            } else {
                // Repeat modes: the first button dismisses the menu and reopens the popup in the
                // matching shoot-or-album mode, and the second opens the stored file in the image
                // viewer.
                btnSelectImage.setText(getString(R.string.repeat_choose));
                btnCheckImage.setText(getString(R.string.check_current_img));
                btnSelectImage.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    if (REPEAT_CHOOSE_ID_FRONT == whichImage)
                        showChoicePopup(IMAGE_TYPE_ID_FRONT);
                    else if (REPEAT_CHOOSE_ID_BACK == whichImage)
                        showChoicePopup(IMAGE_TYPE_ID_BACK);
                    else if (REPEAT_CHOOSE_ORG_CERTIFY == whichImage)
                        showChoicePopup(IMAGE_TYPE_ORG_CERTIFY);
                });

                btnCheckImage.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    String filePath;
                    if (REPEAT_CHOOSE_ID_FRONT == whichImage)
                        filePath = presenter.getIDFrontFileName();
                    else if (REPEAT_CHOOSE_ID_BACK == whichImage)
                        filePath = presenter.getIDBackFileName();
                     else if (REPEAT_CHOOSE_ORG_CERTIFY == whichImage)
                        filePath = presenter.getOrgNameFileName();
                        else
                     {
                         AppLogger.w(tag,"keep douing");
                         return;
                     }
                     checkLocalImage(filePath);
                });
            }
        }
        pw.setAnimationStyle(R.style.popwindow_anim_style);

        View parent = findViewById(R.id.title_back_btn);

        // The vertical offset equals minus the back button's height, so the popup's top edge lines
        // up with the top of the button. For example, a 48 px button gives an offset of -48.
        pw.showAsDropDown(parent, 0, -parent.getHeight());
    }

    @Override
    public void showCommitDialog()
    {
        getIBaseActivity().showPGDialog(getString(R.string.committing));
    }

    @Override
    public void dismissCommitDialog()
    {
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * Showing the photo hides the add-photo hint for that slot. The two setters below work the
     * same way.
     */
    @Override
    public void setIDFrontImage(Bitmap bmp)
    {
        idFrontImage.setImageBitmap(bmp);
        addIdFrontTxt.setVisibility(View.GONE);
    }

    @Override
    public void setIDBackImage(Bitmap bmp)
    {
        idBackImage.setImageBitmap(bmp);
        addIdBackTxt.setVisibility(View.GONE);
    }

    @Override
    public void setOrgCertifyImage(Bitmap bmp)
    {
        orgCertifyImage.setImageBitmap(bmp);
        addOrgCertifyTxt.setVisibility(View.GONE);
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void intentToQueryActivity(String phone, String id)
    {
        // The query screen receives the phone and ID under phone_key and id_key.
        Intent queryIntent = new Intent(AccountApplyActivity.this, QueryApplyActivity.class);
        queryIntent.putExtra("phone_key", phone);
        queryIntent.putExtra("id_key", id);
        startActivity(queryIntent);
    }
}
