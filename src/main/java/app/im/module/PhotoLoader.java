/*
 * Runs PhotoProvider queries on a new background thread and hands the results back through a
 * Handler. The three queries are recent photos, the album list and one album's photos. Each method
 * creates its Handler on the calling thread, so the callback runs on that thread's Looper. Calls
 * therefore must come from a thread that has a Looper, such as the main thread.
 */
package app.im.module;

import app.PhotoProvider;
import app.im.ui.view.PhotoSelectorActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.List;

@SuppressLint("HandlerLeak") public class PhotoLoader {
  private PhotoProvider loader;

  public PhotoLoader(Context context) {
    loader = new PhotoProvider(context);
  }

  public void getReccent(final PhotoSelectorActivity.PhotoCallback callback) {
    // The no-argument Handler binds to the calling thread's Looper and throws if that thread has
    // none.
    final Handler handler = new Handler() {
      @Override public void handleMessage(Message msg) {
        List<PhotoModel> list = (List<PhotoModel>) msg.obj;
        callback.onPhotoLoaded(list);
      }
    };
    // Each call starts a fresh thread, so overlapping calls can deliver their callbacks in either
    // order.
    new Thread(new Runnable() {

      @Override public void run() {
        List<PhotoModel> list = loader.getCurrent();
        Message msg = new Message();
        // The list travels untyped in msg.obj and is cast back in handleMessage, so the provider's
        // element type must match the cast.
        msg.obj = list;
        handler.sendMessage(msg);
      }
    }).start();
  }

  public void updateAlbum(final PhotoSelectorActivity.AlbumCallback callback) {
    final Handler handler = new Handler() {

      @Override public void handleMessage(Message msg) {

        List<AlbumInfo> list = (List<AlbumInfo>) msg.obj;
        callback.onAlbumLoaded(list);
      }
    };

    new Thread(new Runnable() {

      @Override public void run() {
        List<AlbumInfo> list = loader.getAlbums();
        Message msg = new Message();
        msg.obj = list;
        handler.sendMessage(msg);
      }
    }).start();
  }

  public void getAlbum(final String folderName, final PhotoSelectorActivity.PhotoCallback callback) {
    final Handler handler = new Handler() {
      @Override public void handleMessage(Message msg) {
        List<PhotoModel> list = (List<PhotoModel>) msg.obj;
        callback.onPhotoLoaded(list);
      }
    };
    new Thread(new Runnable() {

      @Override public void run() {
        // folderName is final so the worker thread can capture it.
        List<PhotoModel> list = loader.getAlbum(folderName);
        Message msg = new Message();
        msg.obj = list;
        handler.sendMessage(msg);
      }
    }).start();
  }
}
