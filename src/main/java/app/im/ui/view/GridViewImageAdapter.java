/*
 * Binds a grid of image paths through CommonAdapter, drawing each cell's image with a checkbox and
 * tracking a shared selection list. A path is used as given when isAbsoluteUrl is set; otherwise
 * it is joined to baseDir with a slash, and that joined form is what selectedPaths stores. Tapping
 * an image toggles it in or out of the selection, darkens or clears it, and posts a
 * SelectionChangedEvent on the default EventBus. Each bind first resets the cell to the unselected
 * look, then reapplies the selected look if its path is listed, because cells are reused.
 */
package app.im.ui.view;

import app.R;
import app.chat.utils.EventBusUtils;
import app.chat.utils.StringUtils2;
import ak.event.ToastEvent;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class GridViewImageAdapter extends CommonAdapter<String> {

    /**
     * Replaced as a whole by setmSelectedImage and handed out directly by
     * getSelectedImagePathList, so callers and the adapter work on the same list.
     */
    private ArrayList<String> selectedPaths = new ArrayList<String>();
    private String baseDir;
    private boolean isAbsoluteUrl = false;
    private String logTag = "GridViewImageAdapter";
    private Context context;
    /**
     * Rebuilt on every convert call; each cell keeps the lambda made for the item it was last
     * bound to.
     */
    private View.OnClickListener clickListener = null;
    // 当选中的列表选中变化时post出去

    public GridViewImageAdapter(Context context, List<String> mDatas, int itemLayoutId, String baseDir, boolean isAbsoluteUrl) {
        super(context, mDatas, itemLayoutId);
        this.context = context;
        this.baseDir = baseDir;
        this.isAbsoluteUrl = isAbsoluteUrl;
    }

    @Override
    public void convert(final ViewHolder helper, String item) {
        //设置no_pic
        helper.setIamgeResource(R.id.id_item_image, R.drawable.pictures_no);
        // The placeholder image and unchecked box are set first, so a reused cell does not keep
        // the previous item's look.
        helper.setIamgeResource(R.id.id_item_select, R.drawable.content_checkbox_default);
        if (isAbsoluteUrl) {
            helper.setImageByUrl(R.id.id_item_image, item);
        } else {
            helper.setImageByUrl(R.id.id_item_image, baseDir + "/" + item);
        }
        final ImageView mImageView = (ImageView) helper.getView(R.id.id_item_image);
        final ImageView mSelect = (ImageView) helper.getView(R.id.id_item_select);
        ImageView ivImgType = (ImageView) helper.getView(R.id.iv_img_type);
        // Only the ".gif" and ".GIF" endings show the type badge; mixed case such as ".Gif" does
        // not.
        if (item.endsWith(".gif") || item.endsWith(".GIF")) {
            ivImgType.setVisibility(View.VISIBLE);
        } else {
            ivImgType.setVisibility(View.GONE);
        }
        // Clears any darkening left over from the cell's previous item.
        mImageView.setColorFilter(null);
        //设置ImageView的点击事件，没有通过ViewHolder
        clickListener = v -> {
            // 已经选择过该图片
            if (isAbsoluteUrl) {
                // Removing always goes through, while an add is refused once 9 paths are listed
                // (size above 8), so tapping can select at most 9 images.
                if (selectedPaths.contains(item)) {
                    selectedPaths.remove(item);
                    mSelect.setImageResource(R.drawable.content_checkbox_default);
                    mImageView.setColorFilter(null);
                } else {
                    // 未选择该图片
                    if (selectedPaths.size() > 8) {
                        EventBusUtils.sendEvent(new ToastEvent(StringUtils2.getStrByResId(R.string.maxCount_image)));
                        return;
                    }
                    selectedPaths.add(item);
                    mSelect.setImageResource(R.drawable.content_checkbox_focused);
                    mImageView.setColorFilter(Color.parseColor("#77000000"));
                }
                // Posted after both an add and a remove, but not when an add is refused.
                EventBus.getDefault().post(new SelectionChangedEvent());
            } else {
                // The stored form in this branch is baseDir + "/" + item, so every lookup rebuilds
                // it the same way.
                if (selectedPaths.contains(baseDir + "/" + item)) {
                    selectedPaths.remove(baseDir + "/" + item);
                    mSelect.setImageResource(R.drawable.content_checkbox_default);
                    mImageView.setColorFilter(null);
                } else {
                    // 未选择该图片
                    if (selectedPaths.size() > 8) {
                        EventBusUtils.sendEvent(new ToastEvent(StringUtils2.getStrByResId(R.string.maxCount_image)));
                        return;
                    }
                    selectedPaths.add(baseDir + "/" + item);
                    mSelect.setImageResource(R.drawable.content_checkbox_focused);
                    mImageView.setColorFilter(Color.parseColor("#77000000"));
                }
                EventBus.getDefault().post(new SelectionChangedEvent());
            }
        };
        mImageView.setOnClickListener(clickListener);
        // Cells whose path is already selected get the checked box and dark filter again after the
        // reset above.
        if (isAbsoluteUrl) {
            if (selectedPaths.contains(item)) {
                mSelect.setImageResource(R.drawable.content_checkbox_focused);
                mImageView.setColorFilter(Color.parseColor("#77000000"));
            }
        } else {
            if (selectedPaths.contains(baseDir + "/" + item)) {
                mSelect.setImageResource(R.drawable.content_checkbox_focused);
                mImageView.setColorFilter(Color.parseColor("#77000000"));
            }
        }
    }

    public ArrayList<String> getSelectedImagePathList() {
        return selectedPaths;
    }

    /**
     * Takes the caller's list itself; cells already on screen keep their look until they are bound
     * again.
     */
    public void setmSelectedImage(ArrayList<String> list) {
        this.selectedPaths = list;
    }

    /**
     * Carries no data; it only signals that selectedPaths changed.
     */
    public class SelectionChangedEvent {
    }
}
