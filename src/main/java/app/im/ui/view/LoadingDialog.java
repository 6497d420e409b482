/*
 * A dialog whose content is an image that animates while the dialog is showing. Every constructor
 * inflates the layout and loads the animation once through initView. show starts that same
 * animation object each time, and cancel and dismiss clear it before the window closes.
 */
package app.im.ui.view;

import app.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class LoadingDialog extends Dialog {
	
	private ImageView progressImage;
	private AnimationSet animation;

	public LoadingDialog(Context context) {
		super(context);
		initView(context);
	}

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		initView(context);
	}

	public LoadingDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initView(context);
	}

	private void initView(Context context){
		LayoutInflater mLayoutInflater = LayoutInflater.from(context);
		View root = mLayoutInflater.inflate(R.layout.dialog_progress, null);
		setContentView(root);
		progressImage = (ImageView) root.findViewById(R.id.dialog_progress);
		animation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.abkey_loading_animation);
	}
	
	@Override
	public void show() {
		super.show();
		// Starts only after the dialog window has been shown, so the image is already in the
		// content view.
		progressImage.startAnimation(animation);
	}

	@Override
	public void cancel() {
		progressImage.clearAnimation();
		super.cancel();
	}
	
	@Override
	public void dismiss() {
		progressImage.clearAnimation();
		// Any exception from Dialog.dismiss is swallowed, so callers see no error when the dialog
		// cannot be dismissed.
		try{
			super.dismiss();
		}catch (Exception e) {
		}
	}

}
