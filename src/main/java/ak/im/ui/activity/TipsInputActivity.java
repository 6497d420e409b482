/*
 * Collects a short verification note for a user or group request and hands it back to the calling
 * activity through setResult. The confirm button checks the length with checkTipsLength, hides the
 * keyboard, and returns RESULT_OK with the text under "ver_tips_key" and the incoming "aim_user"
 * extra echoed back. The title back button and the system back key both return RESULT_CANCELED.
 * While the screen is resumed, a broadcast receiver listens for AUKEY_STATUS_UPDATE and recolors
 * the title bar to match the key manager's secure mode.
 */
package ak.im.ui.activity;

import app.R;
import app.Constants;
import app.im.sdk.manager.AKeyManager;
import app.chat.utils.AppLogger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class TipsInputActivity extends SwipeBackActivity{
	
	private TextView titleBackButton=null;
	private Button confirmButton=null;
	
	private EditText tipsEditText=null;
	
	private String aimUser=null;
	
	private String verType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView, or the window rejects
		// it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ver_tips_input_layout);
		initViews();
	}
	
	protected void initViews() {
		// Either extra may be absent. A missing aimUser is echoed back as null, and a missing
		// verType just keeps the layout's default back-button text.
		aimUser = getIntent().getStringExtra("aim_user");
		verType = getIntent().getStringExtra("ver_type");
		AppLogger.i("TipsInputActivity", " key,jid:"+aimUser+",type:"+verType);
		titleBackButton = (TextView)this.findViewById(R.id.title_back_btn); 
		titleBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				setResult(Activity.RESULT_CANCELED,intent);
				finish();
			}
		});
		confirmButton = (Button)this.findViewById(R.id.add_user_cfm_btn);
		tipsEditText = (EditText)this.findViewById(R.id.add_user_tips_txt);
		
		// Only the "join_group_ver" type changes the back button label; every other type keeps the
		// layout's text.
		if("join_group_ver".equals(verType)) {
			titleBackButton.setText(getString(R.string.request_join));
		}
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!checkTipsLength()) {
					return;
				}
				getIBaseActivity().closeInput();
				
				Intent intent = new Intent();
				intent.putExtra("ver_tips_key", tipsEditText.getText().toString());
				intent.putExtra("aim_user", aimUser);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		setResult(Activity.RESULT_CANCELED, intent);
		super.onBackPressed();
	}

	@Override
	public void onResume(){
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.AUKEY_STATUS_UPDATE);
		// Registering here and unregistering in onPause keeps the receiver balanced across pause
		// and resume. Repainting the title on each resume catches status changes that arrived
		// while the receiver was off.
		this.registerReceiver(receiver,filter);
		updateTitleStyle();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		this.unregisterReceiver(receiver);
	}
	
	/**
	 * Picks the secure color and selector pair only when getSecMode equals "running_switch_on";
	 * any other value, including null, gets the normal pair.
	 */
	private void updateTitleStyle() {
		View titleView = findViewById(R.id.main_head);
		if ("running_switch_on"
				.equals(AKeyManager.getInstance().getSecMode())) {// 加密会话模式
			titleView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
		} else {
			titleView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (Constants.AUKEY_STATUS_UPDATE.equals(action)) {
				updateTitleStyle();
			}
		}
	};
	
	/**
	 * Counts UTF-16 characters. "hello" (5) passes, 15 passes, and 16 shows a toast and blocks the
	 * confirm. Empty text is accepted.
	 */
	private boolean checkTipsLength() {
		String tipsString = tipsEditText.getText().toString();
		int tipsLength = tipsString.length();
		if(tipsLength > 15) {
			getIBaseActivity().showToast(getString(R.string.remarknickname_invalid));
			return false;
		}
		return true;
	}
}
