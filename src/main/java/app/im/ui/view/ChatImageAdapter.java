/*
 * Fills each cell with the image at a URL string, setting the placeholder first so a recycled cell
 * never keeps its previous picture while loading.
 */
package app.im.ui.view;

import app.R;

import android.content.Context;

import java.util.List;

public class ChatImageAdapter extends CommonAdapter<String> {

	private Context mContext;

	public ChatImageAdapter(Context context, List<String> mDatas,
							int itemLayoutId) {
		super(context, mDatas, itemLayoutId);
		this.mContext = context;
	}

	@Override
	public void convert(ViewHolder helper, String item) {
		helper.setIamgeResource(R.id.id_item_chat_image, R.drawable.pictures_no);
		helper.setImageByUrl(R.id.id_item_chat_image, item);
	}

}
