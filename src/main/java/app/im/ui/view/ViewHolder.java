/*
 * Pairs one inflated row view with a cache of its child views by id, and stores itself as that
 * view's tag. get() either inflates a new holder or recovers the holder from a recycled view's tag
 * and updates its position. Each setter finds the child through getView and returns the holder, so
 * calls can be chained.
 */
package app.im.ui.view;

import app.AppContext;
import app.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * 通用的ViewHolder
 *
 */
public class ViewHolder {
    /**
     * Child views cached by id, so each id is searched with findViewById only once while it
     * resolves.
     */
    private final SparseArray<View> views;
    private View convertView;
    private int position;

    public ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        this.position = position;
        this.views = new SparseArray<View>();
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // The tag is how get() recovers this holder when the adapter hands the view back.
        convertView.setTag(this);
    }

    /**
     * 拿到一个ViewHolder对象
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder(context, parent, layoutId, position);
        } else {
            // Assumes every non-null convertView was created here with the same layout; any other
            // tag fails the cast.
            holder = (ViewHolder) convertView.getTag();
            holder.position = position;
        }
        return holder;
    }

    public View getConvertView() {
        return convertView;
    }

    /**
     * 通过Id获取控件
     */
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        // Unchecked cast: asking for the wrong view type throws ClassCastException at the caller's
        // assignment.
        return (T) view;
    }

    /**
     * 为TextView设置字符串
     *
     * @param text   要设置的字符串
     */
    public ViewHolder setText(int viewId, String text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    /**
     * 为ImageView设置图片
     *
     * @param drawableId：本地图片资源id
     */
    public ViewHolder setIamgeResource(int viewId, int drawableId) {
        ImageView view = getView(viewId);
        view.setImageResource(drawableId);
        return this;
    }

    /**
     * 为ImageView设置图片
     *
     * @param bm      Bitmap
     */
    public ViewHolder setImageBitmap(int viewId, Bitmap bm) {
        ImageView view = getView(viewId);
        view.setImageBitmap(bm);
        return this;
    }  

    /**
     * 为ImageView设置网络图片
     *
     * @param url     String
     */
    public ViewHolder setImageByUrl(int viewId, String url) {
    	RequestOptions option = new RequestOptions();

		// DATA keeps the fetched source data in the disk cache, and pictures_no shows if loading
		// fails.
		option.diskCacheStrategy(DiskCacheStrategy.DATA);
    	option.error(R.drawable.pictures_no);

    	// Uses the application context, so the load follows the application lifecycle. Glide
    	// cancels an earlier load into the same ImageView, so recycled cells don't show stale
    	// images.
    	Glide.with(AppContext.get()).load(url).apply(option).into((ImageView) getView(viewId));
        return this;
    }
    
    public int getPosition() {
        return position;
    }
}
