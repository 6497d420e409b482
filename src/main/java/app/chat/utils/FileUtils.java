/*
 * Builds the app's folder paths and file names, copies, writes, reads and deletes files, registers
 * saved media with the gallery, and moves attachments to and from the server. Path helpers nest:
 * underRoot joins a sub-folder to the app root, underUser joins one to the account folder, and
 * byPeer adds a per-peer folder. Each of the three returns null when the level above it is null.
 * Uploads take a token from getUploadResource and pass it to uploadFileToSeaweedSF. Downloads all
 * go through the private download method, which writes, optionally decrypts and cleans up one
 * file.
 */
package app.chat.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.asim.protobuf.Akeychat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ak.network.FileUploadApi;
import ak.network.ProgressCallback;
import ak.network.ManifestUploadApi;
import ak.network.RetrofitUtils;
import app.AppContext;
import app.Constants;
import app.R;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.util.Md5Util;
import app.im.module.ServerConfig;
import app.im.module.UploadResult;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.TokenManager;
import app.im.sdk.manager.UserManager;
import io.reactivex.Observable;
import okhttp3.MultipartBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * File and path helpers. The app's folder is {@code Constants.rootPath + Constants.appDataPath}
 * (set by AKApplication.initRootPath); under it lie cache/, log/, data/ and one folder per
 * account, holding file/, image/, video/, audio/, temp/ and db/, with one sub-folder per peer
 * for chat media. Directory paths end with a separator. Saved attachments go to the public
 * Pictures, Movies, Music and Download folders.
 */
public class FileUtils {

    /**
     * Log tag passed with every warning this class writes.
     */
    private static final String TAG = "FileUtils";

    /** The upload token of the running upload, dropped when an upload fails. */
    public static String uploadToken;

    /* ----------------------------- paths ----------------------------- */

    public static String getSDCardRootDirectory() {
        // Null when external storage is not mounted; checkSdcardCapability then reports no space.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** A second (removable) storage, or null when there is none. */
    public static String getExternalSDCardRootDirectory() {
        File[] dirs = AppContext.get().getExternalFilesDirs(null);
        // Index 0 of getExternalFilesDirs is the primary storage, so the search starts at 1. The
        // first non-null entry is cut back to what precedes /Android/; for example,
        // /storage/ABCD-1234/Android/data/pkg/files gives /storage/ABCD-1234. When /Android/ is
        // absent or at index 0, the whole path is returned.
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            if (dirs[i] != null) {
                String p = dirs[i].getAbsolutePath();
                int idx = p.indexOf("/Android/");
                return idx > 0 ? p.substring(0, idx) : p;
            }
        }
        return null;
    }

    public static String getAppRootPath() {
        // Null until the root path has been set, and every path helper built on this passes that
        // null up instead of building a path.
        if (Constants.rootPath == null) {
            return null;
        }
        return Constants.rootPath + Constants.appDataPath;
    }

    private static String underRoot(String sub) {
        String root = getAppRootPath();
        // A separator goes before and after sub, so a root of /sdcard/app with sub cache gives
        // /sdcard/app/cache/.
        return root == null ? null : root + File.separator + sub + File.separator;
    }

    public static String getGlobalCachePath() {
        return underRoot("cache");
    }

    public static String getGlobalLogPath() {
        return underRoot("log");
    }

    public static String getAppDataPath() {
        return underRoot("data");
    }

    public static String getUserRootPath() {
        // The account folder is named by the logged-in user name, so every per-user path follows
        // whichever account is current.
        return underRoot(AppConfigManager.getInstance().getUsername());
    }

    private static String underUser(String sub) {
        String root = getUserRootPath();
        // No separator is added before sub because getUserRootPath already ends with one.
        return root == null ? null : root + sub + File.separator;
    }

    public static String getUserFilePath() {
        return underUser("file");
    }

    public static String getUserImagePath() {
        return underUser("image");
    }

    public static String getUserVideoPath() {
        return underUser("video");
    }

    public static String getUserAudioPath() {
        return underUser("audio");
    }

    public static String getUserTempPath() {
        return underUser("temp");
    }

    public static String getUserDBPath() {
        return underUser("db");
    }

    private static String byPeer(String base, String with) {
        // Adds a folder named by StringUtils2.getUserNameByJid(with) under base and ends it with a
        // separator; a null base stays null.
        return base == null ? null : base + StringUtils2.getUserNameByJid(with) + File.separator;
    }

    public static String getImagePathByWith(String with) {
        return byPeer(getUserImagePath(), with);
    }

    public static String getAudioPathByWith(String with) {
        return byPeer(getUserAudioPath(), with);
    }

    public static String getVideoPathByWith(String with) {
        return byPeer(getUserVideoPath(), with);
    }

    public static String getFilePathByWith(String with) {
        return byPeer(getUserFilePath(), with);
    }

    public static String getDownloadPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Falls back to the account's file folder when getExternalFilesDir returns null, as it
        // does when shared storage is unavailable.
        return (dir == null ? getUserFilePath() : dir.getAbsolutePath() + File.separator);
    }

    private static String publicDir(String type) {
        // Shared public folder of the given type, with a trailing separator added.
        return Environment.getExternalStoragePublicDirectory(type).getAbsolutePath() + File.separator;
    }

    public static String getSaveAttachImagePath() {
        return publicDir(Environment.DIRECTORY_PICTURES);
    }

    public static String getSaveAttachVideoPath() {
        return publicDir(Environment.DIRECTORY_MOVIES);
    }

    public static String getSaveAttachAudioath() {
        return publicDir(Environment.DIRECTORY_MUSIC);
    }

    public static String getSaveAttachFilePath() {
        return publicDir(Environment.DIRECTORY_DOWNLOADS);
    }

    public static String genFirmwareSavePath(String fileName) {
        String path = getGlobalCachePath() + "firmware" + File.separator + fileName;
        // The firmware folder is created now so the caller can write to the path at once; the file
        // itself is not created.
        createDir(new File(path).getParentFile());
        return path;
    }

    /** dir + name, or "name (n).ext" when that file exists already. */
    public static String getDownloadFileSaveName(String dir, String name) {
        File f = new File(dir, name);
        // A dot at index 0 counts as no extension, so .profile becomes .profile (1) rather than "
        // (1).profile".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // Tries the plain name, then (1), (2) and so on until a free name turns up. For example,
        // an existing report.pdf leads to report (1).pdf.
        for (int i = 1; f.exists(); i++) {
            f = new File(dir, base + " (" + i + ")" + ext);
        }
        return f.getAbsolutePath();
    }

    /* ----------------------------- names ----------------------------- */

    public static String genCaptureImageName() {
        // The millisecond timestamp keeps names apart for captures made in different milliseconds.
        return "IMG_" + TimeUtils.getCurDateStr("yyyyMMdd_HHmmss_SSS") + ".jpg";
    }

    public static String genCaptureAudioName() {
        return "AUD_" + TimeUtils.getCurDateStr("yyyyMMdd_HHmmss_SSS") + ".amr";
    }

    public static String getAvatarTempImageName(String name) {
        // The name depends only on the user name, so each new avatar temp file for that user
        // replaces the previous one.
        return getUserTempPath() + StringUtils2.getUserNameByJid(name) + "_avatar.jpg";
    }

    public static String getShotAvatarTempImageName(String name) {
        return getUserTempPath() + StringUtils2.getUserNameByJid(name) + "_avatar_shot.jpg";
    }

    public static String getAvatarTempImageNameForThumb() {
        return getUserTempPath() + "avatar_thumb.jpg";
    }

    /**
     * Before sign-up there is no account folder, so these sign-up avatar names sit in the global
     * cache.
     */
    public static String getAvatarTempImageNameBeforeSignUp() {
        return getGlobalCachePath() + "signup_avatar.jpg";
    }

    public static String getAvatarTempImageNameForThumbBeforeSignUp() {
        return getGlobalCachePath() + "signup_avatar_thumb.jpg";
    }

    public static String getShotAvatarImageNameBeforeSignUp() {
        return getGlobalCachePath() + "signup_avatar_shot.jpg";
    }

    public static String getShotImageNameInWebView() {
        return getGlobalCachePath() + "webview_shot.jpg";
    }

    /** The path the next web view shot is written to (the one getShotImageNameInWebView reads). */
    public static String generateShotImageNameInWebView() {
        String path = getShotImageNameInWebView();
        // The folder is made and any old shot removed, so once the caller writes,
        // getShotImageNameInWebView points at the new shot only.
        createDir(new File(path).getParentFile());
        deleteFile(path);
        return path;
    }

    public static String getFileNameByPath(String path) {
        return path == null ? null : new File(path).getName();
    }

    public static String getFileName(String path) {
        return getFileNameByPath(path);
    }

    /** The display name a content provider gives the uri, else its last path segment. */
    public static String getFileName(Context context, Uri uri) {
        // Only content uris are queried; file and other schemes go straight to the last path
        // segment.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // A missing DISPLAY_NAME column (index -1) or a null value also falls back to
                    // the last path segment.
                    if (idx >= 0 && c.getString(idx) != null) {
                        return c.getString(idx);
                    }
                }
            } catch (Exception e) {
                AppLogger.w(TAG, "query name failed: " + e);
            }
        }
        return uri.getLastPathSegment();
    }

    /** The file's name, with ".jpg" added to an image that has no extension. */
    public static String getFileOriginSimpleNameByPath(String path, String type) {
        String name = getFileNameByPath(path);
        // Only names with no dot anywhere get .jpg, so a.png stays a.png.
        if (name != null && "image".equals(type) && !name.contains(".")) {
            name = name + ".jpg";
        }
        return name;
    }

    public static String getMIMEType(String path) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        return type == null ? "*/*" : type;
    }

    private static String extension(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        // No dot gives an empty extension; Photo.JPG gives jpg.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * The kind of a file by its extension: "image", "video", "audio" or "file"; with
     * onlyExtension, the lower-case extension itself.
     */
    public static String getFileType(String name, boolean onlyExtension) {
        String ext = extension(name);
        if (onlyExtension) {
            return ext;
        }
        // The kind comes from the MIME map, so an empty or unmapped extension falls to file.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) {
            return "file";
        }
        if (mime.startsWith("image/")) {
            return "image";
        }
        if (mime.startsWith("video/")) {
            return "video";
        }
        if (mime.startsWith("audio/")) {
            return "audio";
        }
        return "file";
    }

    public static int getImageResId(String fileType) {
        if ("image".equals(fileType)) {
            return R.drawable.word_picture;
        }
        if ("video".equals(fileType)) {
            return R.drawable.chat_micro_video;
        }
        if ("audio".equals(fileType)) {
            return R.drawable.icon_file_music;
        }
        return R.drawable.icon_file_docu;
    }

    public static String longSizeToStr(long size) {
        if (size <= 0) {
            return "0B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // group is the integer part of log base 1024 of size, capped at TB. For example, 1536
        // gives group 1, and 1536 / 1024 formats as 1.5KB with at most two decimals.
        int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        return new DecimalFormat("#,##0.##").format(size / Math.pow(1024, group)) + units[group];
    }

    /** The emoji list: one {@code <e>x</e>} line each, from res/raw/emoji when it exists. */
    public static List<String> getEmojiList() {
        Context c = AppContext.get();
        // The resource is looked up by name rather than through R.raw, so when it does not exist
        // the id is 0 and the list is empty.
        int id = c.getResources().getIdentifier("emoji", "raw", c.getPackageName());
        if (id == 0) {
            return new ArrayList<>();
        }
        List<String> list = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getResources().openRawResource(id), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Only lines holding a closing tag are kept; others are skipped.
                if (line.contains("</")) {
                    list.add(line);
                }
            }
        } catch (IOException e) {
            AppLogger.w(TAG, "read emoji failed: " + e);
        }
        return list;
    }

    /* --------------------------- file system --------------------------- */

    public static boolean checkPathValid(String path) {
        // Accepts folders as well as files, unlike isFileExist, which needs a regular file.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isFileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /** At least 10 MB free on the external storage. */
    public static boolean checkSdcardCapability() {
        String root = getSDCardRootDirectory();
        if (root == null) {
            return false;
        }
        StatFs fs = new StatFs(root);
        // Compares the bytes available to apps against 10 * 1024 * 1024 = 10485760.
        return fs.getAvailableBytes() > 10L * 1024 * 1024;
    }

    /** Makes the folder and its parents; true when it exists afterwards. */
    public static boolean createDir(File dir) {
        if (dir == null) {
            return false;
        }
        // A failed mkdirs is only logged; the result comes from isDirectory, so a plain file with
        // that name gives false.
        if (!dir.exists() && !dir.mkdirs()) {
            AppLogger.w(TAG, "mkdirs failed: " + dir);
        }
        return dir.isDirectory();
    }

    public static void createNewFile(File file) {
        try {
            // Parents are made first; createNewFile leaves an existing file untouched.
            createDir(file.getParentFile());
            file.createNewFile();
        } catch (IOException e) {
            AppLogger.w(TAG, "create " + file + " failed: " + e);
        }
    }

    public static void deleteFile(String path) {
        if (path != null) {
            deleteFile(new File(path));
        }
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles is null for a plain file, so only folders recurse. Children go first because a
        // folder must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteFile(c);
            }
        }
        file.delete();
    }

    private static void copy(InputStream in, String dest, long max) throws IOException {
        File out = new File(dest);
        createDir(out.getParentFile());
        // The destination is opened without append, so any existing file is replaced.
        try (OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            long left = max;
            int n;
            // Each read asks for at most the bytes left, so copying stops exactly at max; for
            // example, max 10000 reads 8192 and then 1808. A shorter stream ends the loop early.
            while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                os.write(buf, 0, n);
                left -= n;
            }
        }
    }

    public static void copyFile(File src, String dest) throws IOException {
        // This closes the input; copy closes only its output.
        try (InputStream in = new FileInputStream(src)) {
            copy(in, dest, Long.MAX_VALUE);
        }
    }

    /** Copies a stream to dest and closes it. */
    public static void copyFile(FileInputStream in, String dest) throws IOException {
        try {
            copy(in, dest, Long.MAX_VALUE);
        } finally {
            // The stream is closed even when copying throws.
            in.close();
        }
    }

    /** Copies the first len bytes of src. */
    public static void copyFileWithLen(File src, String dest, long len) {
        // Errors are logged and swallowed here instead of thrown.
        try (InputStream in = new FileInputStream(src)) {
            copy(in, dest, len);
        } catch (IOException e) {
            AppLogger.w(TAG, "copy " + src + " failed: " + e);
        }
    }

    public static void write(File file, String content) {
        write(file, content, false);
    }

    public static void write(File file, String content, boolean append) {
        createDir(file.getParentFile());
        try (FileWriter w = new FileWriter(file, append)) {
            w.write(content);
        } catch (IOException e) {
            AppLogger.w(TAG, "write " + file + " failed: " + e);
        }
    }

    /** Writes a stream to a file, closing the stream. */
    public static void write(File file, InputStream in) {
        try {
            copy(in, file.getAbsolutePath(), Long.MAX_VALUE);
        } catch (IOException e) {
            AppLogger.w(TAG, "write " + file + " failed: " + e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static String readFile(File file) {
        StringBuilder sb = new StringBuilder();
        // Decoded as UTF-8. A read error gives null, not partial text.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            char[] buf = new char[4096];
            int n;
            while ((n = r.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
        } catch (IOException e) {
            AppLogger.w(TAG, "read " + file + " failed: " + e);
            return null;
        }
        return sb.toString();
    }

    /** The first n bytes of a file, zero-filled past the end of a shorter one; null when it can't be read. */
    public static byte[] getFileHead(int n, String path) {
        byte[] head = new byte[n];
        try (InputStream in = new FileInputStream(path)) {
            int off = 0;
            // read may return fewer bytes than asked, so the loop runs until n bytes are in or the
            // stream ends.
            while (off < n) {
                int r = in.read(head, off, n - off);
                if (r < 0) {
                    break;
                }
                off += r;
            }
            return head;
        } catch (IOException e) {
            AppLogger.w(TAG, "read head of " + path + " failed: " + e);
            return null;
        }
    }

    /** Whether the file's MD5 is md5 (case ignored). */
    public static boolean checkFileValid(String path, String md5) {
        if (md5 == null || !isFileExist(path)) {
            return false;
        }
        // A failed hash (null) never equals md5, so the file counts as invalid.
        String actual = Md5Util.calculateMD5(new File(path));
        if (actual == null) {
            AppLogger.w(TAG, "md5 of " + path + " failed");
        }
        return md5.equalsIgnoreCase(actual);
    }

    public static Bitmap readBitmapFromLocalFile(String path) {
        return checkPathValid(path) ? BitmapFactory.decodeFile(path) : null;
    }

    /** A local path for a uri: its file path, the media path, or a copy in the cache. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A uri without a scheme is taken as a plain path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        // The DATA column may hold a readable file path. When it is missing, unreadable, or the
        // query throws, the content is copied to the cache instead.
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String p = c.getString(0);
                if (p != null && new File(p).canRead()) {
                    return p;
                }
            }
        } catch (Exception e) {
            AppLogger.w(TAG, "no data column for " + uri);
        }
        // The copy is named by the provider's display name with any folder part stripped, so two
        // uris with the same name share one cache file.
        String dest = getGlobalCachePath() + getFileNameByPath(getFileName(context, uri));
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            copy(in, dest, Long.MAX_VALUE);
            return dest;
        } catch (IOException e) {
            AppLogger.w(TAG, "copy " + uri + " failed: " + e);
            return null;
        }
    }

    /* ----------------------------- media store ----------------------------- */

    /** Registers a saved image (or video) with the gallery. */
    public static void insertIntoMediaStore(Context context, boolean isVideo, boolean isGif, String path, long time) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, getFileNameByPath(path));
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, getFileNameByPath(path));
        // These columns are in seconds, so time in milliseconds is divided by 1000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, time / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, time / 1000);
        // Only three MIME types are written: video/mp4 for any video, image/gif when isGif, and
        // image/jpeg otherwise.
        values.put(MediaStore.MediaColumns.MIME_TYPE, isVideo ? "video/mp4" : (isGif ? "image/gif" : "image/jpeg"));
        values.put(MediaStore.MediaColumns.SIZE, new File(path).length());
        Uri table = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try {
            context.getContentResolver().insert(table, values);
        } catch (Exception e) {
            AppLogger.w(TAG, "media store insert failed: " + e);
            // If the insert throws, a media-scanner broadcast for the path is sent instead.
            insertMediaStore(context, path);
        }
    }

    /** Asks the media scanner to pick up a file. */
    public static void insertMediaStore(Context context, String path) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    /**
     * Copies a message's attachment into the public folder of its kind; the new path, or null
     * when the attachment is not there.
     */
    public static String saveAttachToAkeychatFolder(ChatMessage msg) {
        Attachment att = msg.getAttachment();
        // Returns null before any folder is chosen when there is no attachment or its source path
        // does not exist.
        if (att == null || !checkPathValid(att.getSrcUri())) {
            return null;
        }
        String type = msg.getType();
        // Every type other than image, video and audio goes to Download.
        String dir = "image".equals(type) ? getSaveAttachImagePath()
                : "video".equals(type) ? getSaveAttachVideoPath()
                : "audio".equals(type) ? getSaveAttachAudioath() : getSaveAttachFilePath();
        // The stored filename wins over the name in the source path.
        String name = getFileNameByPath(TextUtils.isEmpty(att.getFilename()) ? att.getSrcUri() : att.getFilename());
        // The .decr suffix is removed, so x.jpg.decr is saved as x.jpg.
        if (name.endsWith(".decr")) {
            name = name.substring(0, name.length() - ".decr".length());
        }
        // An existing file is never overwritten; a clash gets a (n) suffix.
        String dest = getDownloadFileSaveName(dir, name);
        try {
            copyFile(new File(att.getSrcUri()), dest);
        } catch (IOException e) {
            AppLogger.w(TAG, "save " + att.getSrcUri() + " failed: " + e);
            return null;
        }
        return dest;
    }

    /* ----------------------------- server ----------------------------- */

    public static String getDownloadUrlByKey(String key) {
        // The key is appended as is to the configured download prefix.
        return AppConfigManager.getInstance().getDownloadUrl() + key;
    }

    public static String getArticleUrlByKey(String key) {
        return AppConfigManager.getInstance().getArticleUrlPrefix(key);
    }

    /** The seaweedfs upload token for a file of size bytes in the session. */
    public static Observable<Akeychat.GetSeaweedfsUploadTokenResponse> getUploadResource(String sessionId, long size,
                                                                                      Akeychat.ChatType chatType) {
        // fromCallable delays the token request until subscription; a null token turns into an
        // IOException on the stream.
        return Observable.fromCallable(() -> {
            Akeychat.GetSeaweedfsUploadTokenResponse token =
                    TokenManager.getSingleton().getSeaweedUploadTokenFromServer(sessionId, size, chatType);
            if (token == null) {
                throw new IOException("no upload token");
            }
            return token;
        });
    }

    /**
     * Uploads a file to the app server, under https://host:port/app/seaweedfsupload/{fid}. With
     * chunk ids in the token each chunk goes to its own fid and then the manifest to the token's
     * fid with cm=true; otherwise the whole file goes to the token's fid.
     */
    public static Observable<UploadResult> uploadFileToSeaweedSF(Akeychat.GetSeaweedfsUploadTokenResponse token,
                                                                 File file, ProgressCallback cb, String accessToken) {
        ServerConfig server = AppConfigManager.getInstance().getServer();
        String base = "https://" + server.getAppSrvHost() + ":" + server.getAppSrvPort() + "/app/seaweedfsupload/";
        // A new Retrofit is built on each call, with the access token handed to the OkHttp client
        // builder.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(base)
                .client(HttpsUtils.getOkHttpClientBuilder(base, accessToken, false).build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(RetrofitUtils.getAKGsonConvertFactory())
                .build();
        // With no chunk fids, the whole file goes in one request.
        if (token.getChunkfidListCount() == 0) {
            return retrofit.create(FileUploadApi.class)
                    .uploadFiles(token.getFid(), RetrofitUtils.filesToMultipartBodies(file, cb));
        }
        // Index i of parts is sent to chunk fid i, and the last element is sent as the manifest.
        List<MultipartBody.Part> parts = RetrofitUtils.splitFileToMultipartBodies(token, file, cb);
        FileUploadApi chunkApi = retrofit.create(FileUploadApi.class);
        Observable<UploadResult> chain = Observable.empty();
        for (int i = 0; i < token.getChunkfidListCount(); i++) {
            // concatWith starts each chunk upload only after the previous one completes, and an
            // error in any of them ends the chain.
            chain = chain.concatWith(chunkApi.uploadFiles(token.getChunkfidList(i), parts.get(i)));
        }
        MultipartBody.Part manifest = parts.get(parts.size() - 1);
        // ignoreElements drops the chunk results. Only the manifest upload's result is emitted,
        // and only after every chunk has completed.
        return chain.ignoreElements()
                .andThen(retrofit.create(ManifestUploadApi.class).uploadManifest(token.getFid(), manifest, "true"));
    }

    /** The sender of a message, whose key decrypts its attachments. */
    private static User sender(ChatMessage msg) {
        // Takes the text before @ in the sender address. The current account maps to the local
        // user; any other name is looked up through UserManager.
        String userName = msg.getFrom().split("@")[0];
        if (AppConfigManager.getInstance().getUsername().equals(userName)) {
            return UserManager.getInstance().getUserMe();
        }
        return UserManager.getInstance().getUserInfoByName(userName, false, true);
    }

    /**
     * Fetches the file under key to path. An encrypted message's file is kept as path + ".encr"
     * and decrypted to path, unless its key type says the content is not encrypted.
     */
    private static void download(ChatMessage msg, String key, String path) {
        // Nothing is fetched when key or path is empty, or when path already exists, so a file
        // already on disk is not downloaded again.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(path) || checkPathValid(path)) {
            return;
        }
        // Fetched with a 60000 ms timeout and the account's access token; null or empty data is
        // logged and nothing is written.
        byte[] data = HttpsUtils.getBytesFromHttpsUrl(getDownloadUrlByKey(key), 60 * 1000,
                AppConfigManager.getInstance().getAccessToken());
        if (data == null || data.length == 0) {
            AppLogger.w(TAG, "download of " + key + " failed");
            return;
        }
        // Decrypts only when security is encryption and the key type is present and does not
        // contain the text null.
        boolean encrypted = "encryption".equals(msg.getSecurity()) && msg.getAKeyType() != null
                && !msg.getAKeyType().contains("null");
        String target = encrypted ? path + ".encr" : path;
        // Raw bytes are written first, to path.encr when encrypted or straight to path otherwise.
        ImageUtils.saveFile(data, target);
        if (encrypted) {
            try {
                // data.length passes the encrypted size; the decrypted output goes to path.
                AKeyManager.getInstance().decryptNewAndOldEncryptedFile(sender(msg), data.length, target, path, msg);
            } catch (Exception e) {
                AppLogger.w(TAG, "decrypt of " + key + " failed: " + e);
            } finally {
                // The .encr copy is deleted whether or not decryption succeeds, so path holds only
                // what decryption wrote.
                deleteFile(target);
            }
        }
    }

    public static void downloadImageOrVideoThumbnail(ChatMessage msg) {
        Attachment att = msg.getAttachment();
        if (att != null) {
            download(msg, att.getThumbKey(), att.getThumbUri());
        }
    }

    public static void downloadAudioAttachment(ChatMessage msg) {
        Attachment att = msg.getAttachment();
        if (att != null) {
            download(msg, att.getKey(), att.getSrcUri());
        }
    }

    /** Fetches what a received message shows at once: a thumbnail, or a voice clip. */
    public static void downloadMessageAttachment(ChatMessage msg) {
        if (msg == null) {
            return;
        }
        // For file messages too, only the thumbnail is fetched here, not the content.
        if ("image".equals(msg.getType()) || "video".equals(msg.getType()) || "file".equals(msg.getType())) {
            downloadImageOrVideoThumbnail(msg);
        } else if ("audio".equals(msg.getType())) {
            downloadAudioAttachment(msg);
        }
    }

    /** The thumbnail of the message a message quotes, into the folder of its kind. */
    public static void downloadReferenceMsgThumbnail(ChatMessage msg) {
        Attachment att = msg.getAttachment();
        Attachment ref = att == null ? null : AkeyChatUtils.loadRefAttachment(att);
        if (ref == null || TextUtils.isEmpty(ref.getThumbKey())) {
            return;
        }
        // Video quotes go to the peer's video folder and file quotes to the account's file folder,
        // which is shared by all peers; any other kind goes to the peer's image folder.
        String dir = "video".equals(ref.getRefMsgType()) ? getVideoPathByWith(msg.getWith())
                : "file".equals(ref.getRefMsgType()) ? getUserFilePath() : getImagePathByWith(msg.getWith());
        String path = dir + ImageUtils.getLocalSrcImageNameByKey(ref.getThumbKey());
        if ("encryption".equals(msg.getSecurity())) {
            // Encrypted messages keep the thumbnail under a .decr name, the suffix that
            // saveAttachToAkeychatFolder strips.
            path = path + ".decr";
        }
        download(msg, ref.getThumbKey(), path);
    }
}
