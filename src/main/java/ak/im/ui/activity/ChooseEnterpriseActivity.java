/*
 * Lets the user look up an enterprise server by name, or load one from scanned data, and then
 * choose it. The activity serves as the EnterpriseView for ChooseEnterprisePresenterImpl: it
 * forwards queries and choices to the presenter. Its view callbacks switch the screen between an
 * input mode and an info mode. The confirm button's label decides what a press does. Choosing a
 * server while logged out resets local caches and the connection before closing. An EventBus
 * subscription lets a CloseEnterpriseChooseActivity event close the screen.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.database.DataBaseHelper;
import ak.event.CloseEnterpriseChooseActivity;
import app.Constants;
import app.R;
import app.im.module.EnterpriseInfo;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.OrganizationManager;
import app.im.sdk.manager.SessionManager;
import ak.im.ui.view.contract.EnterpriseView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.StringUtils2;
import ak.presenter.EnterpriseSelectView;
import ak.f.presenter.ChooseEnterprisePresenterImpl;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 输入公司名称界面 Input the enterprise name you want to choose and press ENTER.
 */
public class ChooseEnterpriseActivity extends SwipeBackActivity implements EnterpriseView
{
    private TextView titleBackButton = null;

    private EditText nameInput = null;

    private Button confirmButton = null;

    private Button chooseAgainButton = null;

    private ImageView logoView;

    private TextView nameView;

    private View infoLayout;

    private String purpose;

    private EnterpriseSelectView presenter;

    private static String TAG = "ChooseEnterpriseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_enterprise_layout);
        initData();
        EventBusUtils.register(this);
    }

    private void initData()
    {
        // "purpose" selects the mode; "ak-data" carries the scanned data and is used only in
        // scan_server mode.
        purpose = getIntent().getStringExtra("purpose");
        String result = getIntent().getStringExtra("ak-data");
        presenter = new ChooseEnterprisePresenterImpl(this);
        // The view fields are used right below, so they must already be bound by initView by the
        // time this returns.
        presenter.init();
        // In scan_server mode the scanned data is loaded at once, and the choose-again button, the
        // back-button text and the other-op icon are hidden.
        if ("scan_server".equals(purpose))
        {
            presenter.loadServer(result);
            chooseAgainButton.setVisibility(View.GONE);
            titleBackButton.setText(null);
            findViewById(R.id.iv_other_op).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        destroy();
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    @Override
    public void initView()
    {
        titleBackButton = (TextView) findViewById(R.id.title_back_btn);
        nameInput = (EditText) findViewById(R.id.modify_enterprise_name_txt);
        confirmButton = (Button) findViewById(R.id.modify_enterprise_name_cfm_btn);
        chooseAgainButton = (Button) findViewById(R.id.choose_again_btn);

        infoLayout = findViewById(R.id.enterprise_info_layut);
        logoView = (ImageView) findViewById(R.id.enterprise_logo);
        nameView = (TextView) findViewById(R.id.enterprise_name_tv);

        // In scan_server mode, going back reopens the QR scanner before this screen closes.
        titleBackButton.setOnClickListener(v -> {
            if ("scan_server".equals(purpose))
            {
                AkeyChatUtils.startQRCodeScanActivity(getIBaseActivity(), "scan_server");
            }
            finish();
        });

        nameInput.setHint(getString(R.string.write_your_enterprise));
        chooseAgainButton.setText(getString(R.string.repeat_choose_server));
        // Enter submits the query on key down only. Returning false leaves the key event to the
        // default handling.
        nameInput.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
            {
                submitQuery();
            }
            return false;
        });

        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The label holds the mode. "choose this server" is set by displayEnterpriseView
                // after a successful lookup. "ensure", set on failure or by hideEnterpriseView,
                // means the typed text is submitted as a query.
                String command = confirmButton.getText().toString();
                if (getString(R.string.choose_this_server).equals(command))
                {
                    // When the user is already logged in, choosing only closes the screen and none
                    // of the reset steps run.
                    if (AKApplication.isAppHadLogin())
                    {
                        finish();
                    }
                    else
                    {
                        // 清空数据库的缓存数据
                        DataBaseHelper.getDataBaseHelper();
                        DataBaseHelper.destroy();
                        // 清空联系人和session的缓存数据
                        SessionManager.getInstance().destroy();
                        // 将临时server设置到缓存数据中
                        ServerConfig tmpServer = OrganizationManager.getInstance().getTmpServer();
                        // The temporary server from OrganizationManager, if there is one, becomes
                        // the login config's server before the presenter records the choice.
                        if (tmpServer != null)
                        {
                            AppConfigManager.getInstance().getmLoginCfg().setServer(tmpServer);
                        }
                        presenter.chooseEnterprise();
                        // The server is then flagged as not effective and the connection is reset,
                        // in that order.
                        AppConfigManager.getInstance().getServer().setEffective(false);
                        ConnectionManager.Companion.getInstance().resetConnection();
                        // purpose is read from the intent again; only choose_server_before_signup
                        // continues to SignUpActivity.
                        if ("choose_server_before_signup".equals(getIntent().getStringExtra("purpose")))
                        {
                            startActivity(new Intent(ChooseEnterpriseActivity.this, SignUpActivity.class));
                        }
                        finish();
                    }
                }
                else
                {
                    submitQuery();
                }
            }
        });

        chooseAgainButton.setOnClickListener(v -> {
            presenter.chooseEnterpriseAgain();
        });
    }

    private void submitQuery()
    {
        String enterpriseName = nameInput.getText().toString();

        // Blank or whitespace-only input is ignored. Otherwise the trimmed name is queried, so "
        // Acme " is sent as "Acme".
        if (StringUtils2.isEmptyString(enterpriseName) || enterpriseName.trim().length() == 0)
        {
            return;
        }
        try
        {
            presenter.queryEnterprise(enterpriseName.trim());
        }
        catch (IllegalArgumentException e)
        {
            dismissQueryDialog();
            getIBaseActivity().showToast(getString(R.string.illegal_id_hint));
        }
    }

    @Override
    public void queryEnterpriseSuccess(EnterpriseInfo info)
    {
        dismissQueryDialog();
        displayEnterpriseView(info);
    }

    @Override
    public void queryEnterpriseFail(String id)
    {
        // A failed lookup returns to input mode with an empty field and the "ensure" label, so the
        // next confirm press queries again.
        dismissQueryDialog();
        infoLayout.setVisibility(View.GONE);
        nameInput.setVisibility(View.VISIBLE);
        nameInput.setText(null);
        confirmButton.setText(getString(R.string.ensure));
    }

    @Override
    public void showQueryDialog()
    {
        getIBaseActivity().showPGDialog(null, getString(R.string.querying_pls_wait));
    }

    @Override
    public void dismissQueryDialog()
    {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void displayEnterpriseView(EnterpriseInfo info)
    {
        // Info mode shows the logo, with ic_default_server as the default image, and the name. It
        // switches the confirm label so the next press chooses this server, hides the input and
        // closes the keyboard.
        infoLayout.setVisibility(View.VISIBLE);
        AvatarImageManager.getInstance().displayImage(info.logoUrl, R.drawable.ic_default_server, logoView);
        nameView.setText(info.name);
        confirmButton.setText(getString(R.string.choose_this_server));
        chooseAgainButton.setVisibility(View.VISIBLE);
        nameInput.setVisibility(View.GONE);
        getIBaseActivity().closeInput();
    }

    @Override
    public void hideEnterpriseView()
    {
        infoLayout.setVisibility(View.GONE);
        nameInput.setVisibility(View.VISIBLE);
        // Unlike the failure path, this keeps the typed text and moves the cursor to the trimmed
        // length; for "Acme " the cursor lands after "e".
        String enterprise = nameInput.getText().toString().trim();
        if (!TextUtils.isEmpty(enterprise))
        {
            nameInput.setSelection(enterprise.length());
        }
        confirmButton.setText(getString(R.string.ensure));
        chooseAgainButton.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // After any activity returns, the typed text is queried again if no current enterprise is
        // set yet.
        EnterpriseInfo entInfo = OrganizationManager.getInstance().getCurrentEnterpriseInfo();
        String str = null;
        if (nameInput != null)
        {
            str = nameInput.getText().toString();
        }
        if (entInfo == null && !StringUtils2.isEmptyString(str) && str.trim().length() > 0)
        {
            presenter.queryEnterprise(str.trim());
        }
    }

    @Override
    public void showToast(String s)
    {
        getIBaseActivity().showToast(s);
    }


    /**
     * Takes a View so it can act as a click handler; it opens the scanner in scan_server mode.
     */
    public void clickScan(View view)
    {
        AkeyChatUtils.startQRCodeScanActivity(getIBaseActivity(), "scan_server");
    }

    /**
     * Closes the screen whenever a CloseEnterpriseChooseActivity event is posted.
     */
    public void onEventMainThread(CloseEnterpriseChooseActivity event)
    {
        finish();
    }

    /**
     * Called from onDestroy before the superclass teardown; it does nothing here.
     */
    @Override
    public void destroy()
    {
    }
}
