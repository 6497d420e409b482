/*
 * Lists device images through MediaStore, each query sorted by date added, newest first, with each
 * row's data path wrapped in an unselected PhotoModel. getCurrent and getAlbum share one private
 * query, with no filter or a bucket-name filter; getAlbums reads all images once for its first
 * entry and again with bucket names to group them.
 */
package app;

import app.im.module.AlbumInfo;
import app.im.module.PhotoModel;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's images from MediaStore, newest first: all of them, by album (bucket), or
 * one album.
 */
public class PhotoProvider {

    private final ContentResolver resolver;

    public PhotoProvider(Context context) {
        this.resolver = context.getContentResolver();
    }

    public List<PhotoModel> getCurrent() {
        return query(null, null);
    }

    public List<PhotoModel> getAlbum(String name) {
        // The name is bound as a selection argument, not spliced into the SQL.
        return query(MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?", new String[]{name});
    }

    /**
     * The first entry holds every image; each album after it is named after its bucket.
     */
    public List<AlbumInfo> getAlbums() {
        List<PhotoModel> all = getCurrent();
        // LinkedHashMap keeps buckets in the order first met; as rows come newest first, albums
        // are ordered by their newest image, and each list's first entry is that newest image.
        Map<String, List<PhotoModel>> buckets = new LinkedHashMap<>();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // A row with no bucket name yields null, which LinkedHashMap takes as a key,
                    // so such images form one album named null.
                    String bucket = cursor.getString(1);
                    List<PhotoModel> list = buckets.get(bucket);
                    if (list == null) {
                        list = new ArrayList<>();
                        buckets.put(bucket, list);
                    }
                    list.add(new PhotoModel(cursor.getString(0), false));
                }
            } finally {
                cursor.close();
            }
        }
        List<AlbumInfo> albums = new ArrayList<>();
        // With no images the first entry has a null cover and a count of 0; every later album
        // holds at least one image, so get(0) always finds one.
        albums.add(new AlbumInfo(null, all.isEmpty() ? null : all.get(0).getOriginalPath(), all.size(), true));
        for (Map.Entry<String, List<PhotoModel>> e : buckets.entrySet()) {
            albums.add(new AlbumInfo(e.getKey(), e.getValue().get(0).getOriginalPath(), e.getValue().size(), false));
        }
        return albums;
    }

    private List<PhotoModel> query(String selection, String[] args) {
        List<PhotoModel> photos = new ArrayList<>();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, selection, args,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor from the resolver gives an empty list.
        if (cursor == null) {
            return photos;
        }
        try {
            while (cursor.moveToNext()) {
                photos.add(new PhotoModel(cursor.getString(0), false));
            }
        } finally {
            // Closing in finally frees the cursor even when reading a row fails.
            cursor.close();
        }
        return photos;
    }
}
