/*
 * Shows a dialog listing the apps from an AppChooserAdapter so the user can open a file with one
 * of them. Tapping a row selects it, and tapping the selected row again opens the file once. The
 * "always" button passes true and the "only once" button passes false to
 * handleSelectAppForOpenFile, and both then start the chosen activity with the stored type and
 * uri. The adapter must be set before the first show, because the view is built from it then; type
 * and uri are read only when a click happens.
 */
package app.im.ui.view;

import app.R;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

public class OpenFileDialog {
	String tag = "OpenFileDialog";
	private  AlertDialog dialog;
	private Context context;
	private AppChooserAdapter adapter;
	private String type;
	private Uri uri;
	private boolean shown = false;
	public OpenFileDialog(Context context) {
		this.context = context;
	}
	
	/**
	 * The first call builds the dialog, which shows itself; later calls just re-show that same
	 * dialog, so a different adapter set afterwards is not bound.
	 */
	public  void show(){
		if (!shown) {
			contentView = new OpenFileContentView();			
		}else{
			dialog.show();
		}
		shown = true;	
	}
	
	OpenFileContentView contentView;

	public AppChooserAdapter getmAdapter() {
		return adapter;
	}


	public void setmAdapter(AppChooserAdapter mAdapter) {
		this.adapter = mAdapter;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public void setUri(Uri uri) {
		this.uri = uri;
	}

	private class OpenFileContentView {
		private Window window;

		/**
		 * show runs before the window is changed, and setContentView then replaces the alert's own
		 * content with this layout.
		 */
		private OpenFileContentView() {
			dialog = new AlertDialog.Builder(context).create();
			dialog.show();
			// Clearing these two flags lets the window take focus and the soft keyboard.
			dialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			window = dialog.getWindow();
			// A ColorDrawable with value 0 is fully transparent, so only the layout's own
			// background is visible.
			window.setBackgroundDrawable(new ColorDrawable(0));

			View contentView = LayoutInflater.from(context).inflate(
					R.layout.open_file_layout, null);
			contentView.setFocusable(true);
			contentView.setFocusableInTouchMode(true);

			ListView lv = (ListView) contentView.findViewById(R.id.lv);
			lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener((parent, view, position, l)->{
                ResolveInfo info = adapter.getItem(position);
                ResolveInfo selectInfo =  adapter.getSelectedApp();
                
				// The match is by package and activity name. A second tap on the selected app
				// launches it once, while a tap on any other app only moves the selection.
				if (selectInfo != null && info.activityInfo.packageName.equals(selectInfo.activityInfo.packageName) && (info.activityInfo.name.equals(selectInfo.activityInfo.name))) {
					AkeyChatUtils.handleSelectAppForOpenFile(info, type,false);
					AkeyChatUtils.startTargetActivityForOpenFile((Activity)context, type,uri, info);
					dialog.dismiss();
				}else{
					adapter.setSelectedApp(info);
				}
				// Redraws the rows so the check mark follows the selection.
				adapter.notifyDataSetChanged();
			
           });

			AppLogger.i(tag,"check count:" + adapter.getCount());

			// The height fits at most 5 rows. For example, with rows of 48 px, a 60 px bottom bar
			// and 3 apps, the height is 144 + 3 + 1 + 60 = 208; 8 apps give 240 + 5 + 1 + 60 =
			// 306.
			int visibleItemCount = Math
					.min(adapter.getCount(), 5);

			View rLayout = contentView.findViewById(R.id.r_layout);
			ViewGroup.LayoutParams param = rLayout.getLayoutParams();
			param.height = (int) (context.getResources().getDimension(
					R.dimen.open_file_item_height)
					* visibleItemCount)
					+ visibleItemCount + 1 + (int) context.getResources()
					.getDimension(R.dimen.open_file_bottom_layout_height);
			rLayout.setLayoutParams(param);

			// "Always" needs a selection and does nothing without one; it passes true, where the
			// other paths pass false.
			contentView.findViewById(R.id.tv_always).setOnClickListener(v ->{
					ResolveInfo info = adapter.getSelectedApp();
					if (info == null) {
						return;
					}
					AkeyChatUtils.handleSelectAppForOpenFile(info, type,true);
					AkeyChatUtils.startTargetActivityForOpenFile((Activity)context, type,uri,info);
					dialog.dismiss();
				
			
                }
			);

			contentView.findViewById(R.id.tv_only_once).setOnClickListener(v->{
				ResolveInfo info = adapter.getSelectedApp();
				if (info == null) {
					return;
				}

				AkeyChatUtils.handleSelectAppForOpenFile(info, type,false);
				AkeyChatUtils.startTargetActivityForOpenFile((Activity)context, type,uri,info);
				dialog.dismiss();
				}
			);

			contentView.findViewById(R.id.tv_cancel).setOnClickListener(v->{
				dialog.dismiss();
				}
			);
			window.setContentView(contentView);

			// Touching outside the dialog or pressing back closes it without launching anything.
			dialog.setCanceledOnTouchOutside(true);

			dialog.setCancelable(true);
		}
	}

	public void dismiss() {
		// The dialog exists only after the first show, so calling this earlier throws a
		// NullPointerException.
		dialog.dismiss();
	}
}
