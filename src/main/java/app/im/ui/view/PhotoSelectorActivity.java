/*
 * Keeps one list of chosen photo paths that both the checkbox callback and the cell tap callback
 * edit, and returns it on OK. PhotoLoader fills the grid with recent photos and the album list at
 * start, and a tapped album replaces the grid's photos with that album's. Choices stay in the list
 * across album switches, in the order they were made, since nothing clears it.
 */
package app.im.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.R;
import app.im.module.AlbumInfo;
import app.im.module.PhotoLoader;
import app.im.module.PhotoModel;

/**
 * Picks photos from the device: the recent ones first, or those of an album chosen from the
 * album list. OK returns the chosen paths as the string list extra "photos".
 * Layout activity_photoselector: gv_photos (GridView), tv_album (opens the album list),
 * lv_albums (ListView), btn_ok.
 */
public class PhotoSelectorActivity extends Activity {

    public static final String EXTRA_PHOTOS = "photos";

    public interface PhotoCallback {
        void onPhotoLoaded(List<PhotoModel> photos);
    }

    public interface AlbumCallback {
        void onAlbumLoaded(List<AlbumInfo> albums);
    }

    /**
     * No duplicates: both callbacks check for the path before adding it.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    private PhotoLoader loader;
    private PhotoGridAdapter photoAdapter;
    private AlbumListAdapter albumAdapter;
    private ListView albumList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoselector);
        loader = new PhotoLoader(this);
        GridView grid = (GridView) findViewById(R.id.gv_photos);
        photoAdapter = new PhotoGridAdapter(this, new ArrayList<>(), getResources().getDisplayMetrics().widthPixels,
                (photo, button, checked) -> {
                    photo.setChecked(checked);
                    if (checked) {
                        if (!selected.contains(photo.getOriginalPath())) {
                            selected.add(photo.getOriginalPath());
                        }
                    } else {
                        selected.remove(photo.getOriginalPath());
                    }
                },
                position -> {
                    PhotoModel photo = (PhotoModel) photoAdapter.getItem(position);
                    photo.setChecked(!photo.isChecked());
                    if (photo.isChecked()) {
                        if (!selected.contains(photo.getOriginalPath())) {
                            selected.add(photo.getOriginalPath());
                        }
                    } else {
                        selected.remove(photo.getOriginalPath());
                    }
                    photoAdapter.notifyDataSetChanged();
                }, null);
        grid.setAdapter(photoAdapter);

        albumList = (ListView) findViewById(R.id.lv_albums);
        albumAdapter = new AlbumListAdapter(this, new ArrayList<>());
        albumList.setAdapter(albumAdapter);
        final TextView albumTitle = (TextView) findViewById(R.id.tv_album);
        // Each tap on the title opens or closes the album list.
        albumTitle.setOnClickListener(v ->
                albumList.setVisibility(albumList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        albumList.setOnItemClickListener((parent, view, position, id) -> {
            AlbumInfo album = (AlbumInfo) albumAdapter.getItem(position);
            albumTitle.setText(album.getName());
            albumList.setVisibility(View.GONE);
            // The title and list update at once; the grid changes only when the loader calls back.
            loader.getAlbum(album.getName(), photos -> photoAdapter.update(photos));
        });

        findViewById(R.id.btn_ok).setOnClickListener(v -> {
            // With nothing chosen, OK still returns RESULT_OK, with an empty list.
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_PHOTOS, selected));
            finish();
        });

        // Both loads start together; each adapter updates when its own result arrives.
        loader.getReccent(photos -> photoAdapter.update(photos));
        loader.updateAlbum(albums -> albumAdapter.update(albums));
    }
}
