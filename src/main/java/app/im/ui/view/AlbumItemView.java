/*
 * A compound LinearLayout that inflates the album layout and shows one AlbumInfo. It displays a
 * cover image loaded by Universal Image Loader from a local path, the album name, the item count
 * as a hint, and a check indicator. update pushes all four values in one call, which lets list
 * adapters reuse one instance for any album.
 */
package app.im.ui.view;

import app.R;
import app.im.module.AlbumInfo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlbumItemView extends LinearLayout {

    private Context context;

    private ImageView albumImage;
    private ImageView indexImage;

    private TextView nameText;
    private TextView countText;

    /**
     * Each constructor funnels into the two-argument one, which inflates the layout and finds the
     * child views. Assigning context again afterwards changes nothing.
     */
    public AlbumItemView(Context context) {
        this(context, null);
        this.context = context;
    }

    public AlbumItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_album, this, true);
        albumImage = (ImageView) findViewById(R.id.iv_album_la);
        indexImage = (ImageView) findViewById(R.id.iv_index_la);
        nameText = (TextView) findViewById(R.id.tv_name_la);
        countText = (TextView) findViewById(R.id.tv_count_la);
    }

    public AlbumItemView(Context context, AttributeSet attrs,
                         int defStyle) {
        this (context, attrs);
        this.context = context;
    }

    /**
     * @param url 图片路径，imageloader 显示图片时需要 “file://” 前缀
     */
    public void setAlbumImage(String url) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file://" + url, albumImage);
    }

    public void update(AlbumInfo info) {
        this.setAlbumImage(info.getRecent());
        this.setName(info.getName());
        this.setCount(info.getCount());
        this.isCheck(info.isCheck());
    }

    public void setName(CharSequence content) {
        nameText.setText(content);
    }

    public void setCount(int count) {
        // The count is written as the hint, not the text, formatted with x_counts.
        countText.setHint(context.getString(R.string.x_counts, count));
    }

    public void isCheck(boolean isCheck) {
        // GONE rather than INVISIBLE, so an unchecked item does not reserve space for the
        // indicator.
        if (isCheck) {
            indexImage.setVisibility(VISIBLE);
        } else {
            indexImage.setVisibility(GONE);
        }
    }
}
