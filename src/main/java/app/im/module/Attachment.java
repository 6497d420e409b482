/*
 * Describes a message attachment and converts it to and from JSON text and Android Parcels. It
 * holds source and thumbnail URIs, hashes and keys, size and dimensions, original-file data, the
 * antiShot and noshotEffect settings, a quoted message and article preview fields. dumps builds a
 * fastjson object from the fields and loads(String) reads one back: the core fields are
 * all-or-nothing, and each later group sits in its own try block so it can fail alone. A second
 * loads reads a smaller set from an org.json object. Derived getters parse the string-typed size,
 * width and height on demand, and getFilename builds a display name from srcUri or, when that is
 * empty, from key.
 */
package app.im.module;

import app.chat.utils.FileUtils;
import app.chat.utils.AppLogger;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

public class Attachment implements Parcelable {

    private String srcUri;    /* 源文件的URL */
    private String thumbUri;
    private int audioLength;    /* 音频的时间长度 */


    /**
     * Raw bytes, unlike the other fields; dumps(true) writes it to JSON and loads(String) reads it
     * back.
     */
    private byte[] refMsgHead;

    public byte[] getRefMsgHead() {
        return refMsgHead;
    }

    public void setRefMsgHead(byte[] refMsgHead) {
        this.refMsgHead = refMsgHead;
    }

    private String hash;
    private String thumbHash;
    private String key;
    private String thumbKey;
    private String mimeType;
    /**
     * Width, height and size are kept as the strings that arrive in JSON; getWidth, getHeight and
     * getFileSize turn them into numbers.
     */
    private String width;
    private String height;
    private String size; //文件大小
    private String thumbSize;
    private String originKey;
    private String originUri;
    private String originSize;
    private int originTextLen;
    /**
     * Holds 1 or 0. dumps writes it as the text "true" or "false", and loads(String) maps it back.
     */
    private int antiShot;
    private String noshotEffect;    /* default */

    //引用消息
    private String refUid;
    private String refSrc;
    private String refBody;
    private String refMsgType;
    private String fileStatus;    /* 文件状态 */

    private String articleTitle;
    private String articleTitleImg;
    private String articleDescription;
    private String articleContentUrl;
    /**
     * Cached results of parsing width and height; -1 means not parsed yet. getWidth and getHeight
     * fill them on the first read of a non-empty value.
     */
    private int parsedWidth = -1;
    private int parsedHeight = -1;

    /**
     * Every text field starts empty and noshotEffect starts as "default", so getFilename can call
     * key.endsWith on a fresh object; with both srcUri and key empty it returns "".
     */
    public Attachment() {
        this.srcUri = "";
        this.thumbUri = "";
        this.audioLength = 0;
        this.hash = "";
        this.thumbHash = "";
        this.key = "";
        this.thumbKey = "";
        this.mimeType = "";
        this.width = "";
        this.height = "";
        this.size = "";
        this.thumbSize = "";
        this.originKey = "";
        this.originUri = "";
        this.originSize = "";
        this.originTextLen = 0;
        this.antiShot = 0;
        this.noshotEffect = "default";
        this.refUid = "";
        this.refSrc = "";
        this.refBody = "";
        this.refMsgType = "";
        this.fileStatus = "";
        this.articleTitle = "";
        this.articleTitleImg = "";
        this.articleDescription = "";
        this.articleContentUrl = "";
    }

    /**
     * Returns null when size is null or empty. Otherwise it parses size as a byte count and
     * formats it with FileUtils.longSizeToStr; for example, "2048" becomes 2048 first. A
     * non-numeric size throws NumberFormatException from Long.parseLong.
     */
    public String getFileSize() {
        String formatSize = null;
        if (size != null && !size.equals("")) {
            Long len = Long.parseLong(size);//value type is string
            formatSize = FileUtils.longSizeToStr(len);
        }
        return formatSize;
    }

    public String getFilename() {
        // Only the base name is capped: the part before the last dot is cut to 50 characters and
        // the extension is appended whole.
        final int maxNameLength = 50;
        // srcUri takes precedence. The name is the text after the last '/'; when there is no '/',
        // lastIndexOf gives -1 and the whole string is used.
        if (!TextUtils.isEmpty(this.srcUri)) {
            int index = this.srcUri.lastIndexOf("/");
            String fileName = this.srcUri.substring(index + 1, this.srcUri.length());
            int namePos = fileName.lastIndexOf(".");
            // Without a dot, the name is returned as is, with no 50-character cap.
            if (namePos == -1) {
                return fileName;
            }
            String extension = fileName.substring(namePos);
            // Example: a 60-character base plus ".pdf" keeps the first 50 characters, giving a
            // 54-character name.
            String filesuffix = fileName.substring(0, Math.min(namePos, maxNameLength));
            return filesuffix + extension;
        }
        // Without srcUri, the name comes from key with its first 27 characters dropped; a key of
        // 27 characters or fewer is returned whole.
        if (!this.key.endsWith(".encr")) {
            if (this.key.length() <= 27) {
                return this.key;
            }
            // Example: 27 prefix characters followed by "report.txt" gives "report.txt".
            String nickName = this.key.substring(27);
            int namePos = nickName.lastIndexOf(".");
            if (namePos == -1) {
                return nickName;
            }
            String extension = nickName.substring(namePos);
            String filesuffix = nickName.substring(0, namePos);
            filesuffix = filesuffix.substring(0, Math.min(maxNameLength, filesuffix.length()));
            return filesuffix + extension;
        }

        // A key ending in ".encr" loses that five-character suffix before the same 27-character
        // strip. If the key is too short for either step, the full key, suffix included, is
        // returned.
        if (this.key.length() <= ".encr".length())
            return this.key;
        String value = this.key.substring(0, this.key.length() - ".encr".length());
        if (value.length() <= 27) {
            return this.key;
        }
        value = value.substring(27);
        int namePos = value.lastIndexOf(".");
        if (namePos == -1) {
            return value;
        }
        // Here the variable named filesuffix holds the part from the last dot on, and extension
        // holds the part before it. The result is still the base, capped at 50 characters,
        // followed by the dotted part.
        String filesuffix = value.substring(namePos);
        String extension = value.substring(0, namePos);
        extension = extension.substring(0, Math.min(maxNameLength, extension.length()));
        return extension + filesuffix;
    }

    /**
     * The type is taken from the derived name, so it follows getFilename's order: srcUri first,
     * then key.
     */
    public String getFileType() {
        String filename = getFilename();
        if (filename == null) {
            return null;
        }

        return FileUtils.getFileType(filename, false);
    }

    public String getFileStatus() {
        return this.fileStatus;
    }

    public void setFileStatus(String status) {
        this.fileStatus = status;
    }

    public String getRefUid() {
        return refUid;
    }

    public void setRefUid(String refUid) {
        this.refUid = refUid;
    }

    public String getRefSrc() {
        return refSrc;
    }

    public void setRefSrc(String refSrc) {
        this.refSrc = refSrc;
    }

    public String getRefBody() {
        return refBody;
    }

    public void setRefBody(String refBody) {
        this.refBody = refBody;
    }

    public String getRefMsgType() {
        return refMsgType;
    }

    public void setRefMsgType(String refMsgType) {
        this.refMsgType = refMsgType;
    }

    public String getOriginKey() {
        return originKey;
    }

    public void setOriginKey(String originKey) {
        this.originKey = originKey;
    }

    public String getOriginUri() {
        return originUri;
    }

    public void setOriginUri(String originUri) {
        this.originUri = originUri;
    }

    public String getOriginSize() {
        return originSize;
    }

    public void setOriginSize(String originSize) {
        this.originSize = originSize;
    }

    public int getOriginTextLen() {
        return originTextLen;
    }

    public void setOriginTextLen(int originTextLen) {
        this.originTextLen = originTextLen;
    }

    public String getThumbSize() {
        return thumbSize;
    }

    public void setThumbSize(String thumbSize) {
        this.thumbSize = thumbSize;
    }

    public void setThumbHash(String thumbHash) {
        this.thumbHash = thumbHash;
    }

    public String getThumbKey() {
        return thumbKey;
    }

    public void setThumbKey(String thumbKey) {
        this.thumbKey = thumbKey;
    }

    public String getSrcUri() {
        return srcUri;
    }

    public void setSrcUri(String srcUri) {
        this.srcUri = srcUri;
    }

    public String getThumbUri() {
        return thumbUri;
    }

    public void setThumbUri(String thumbUri) {
        this.thumbUri = thumbUri;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the exact order writeToParcel writes. audioLength comes after thumbSize, not where
     * it sits in the field list, so both methods must change together.
     */
    protected Attachment(Parcel in) {
        this.srcUri = in.readString();
        this.thumbUri = in.readString();

        this.hash = in.readString();
        this.thumbHash = in.readString();
        this.key = in.readString();
        this.thumbKey = in.readString();
        this.mimeType = in.readString();
        this.width = in.readString();
        this.height = in.readString();
        this.size = in.readString();
        this.thumbSize = in.readString();
        this.audioLength = in.readInt();
        this.originUri = in.readString();
        this.originTextLen = in.readInt();
        this.originSize = in.readString();
        this.originKey = in.readString();
        this.antiShot = in.readInt();
        this.noshotEffect = in.readString();
        this.refUid = in.readString();
        this.refSrc = in.readString();
        this.refBody = in.readString();
        this.refMsgType = in.readString();
        this.fileStatus = in.readString();
        this.articleTitle = in.readString();
        this.articleTitleImg = in.readString();
        this.articleDescription = in.readString();
        this.articleContentUrl = in.readString();
    }

    /**
     * Once parsed, the cached value is returned. An empty width gives 0 without caching, and a
     * non-numeric one throws NumberFormatException.
     */
    public int getWidth() {
        if (parsedWidth != -1) return parsedWidth;

        if (TextUtils.isEmpty(width)) {
            return 0;
        }
        parsedWidth = Integer.parseInt(width);
        return parsedWidth;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    /**
     * Works like getWidth: cached after the first successful parse, and 0 when empty.
     */
    public int getHeight() {
        if (parsedHeight != -1) return parsedHeight;

        if (TextUtils.isEmpty(height)) {
            return 0;
        }
        parsedHeight = Integer.parseInt(height);
        return parsedHeight;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getAudioLength() {
        return this.audioLength;
    }

    public void setAudioLength(int audioLength) {
        this.audioLength = audioLength;
    }

    public int getAntiShot() {
        return antiShot;
    }

    public void setAntiShot(int antiShot) {
        this.antiShot = antiShot;
    }

    public String getNoshotEffect() {
        return noshotEffect;
    }

    public void setNoshotEffect(String noshotEffect) {
        this.noshotEffect = noshotEffect;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public String getArticleTitleImg() {
        return articleTitleImg;
    }

    public void setArticleTitleImg(String articleTitleImg) {
        this.articleTitleImg = articleTitleImg;
    }

    public String getArticleDescription() {
        return articleDescription;
    }

    public void setArticleDescription(String articleDescription) {
        this.articleDescription = articleDescription;
    }

    public String getArticleContentUrl() {
        return articleContentUrl;
    }

    public void setArticleContentUrl(String articleContentUrl) {
        this.articleContentUrl = articleContentUrl;
    }

    /**
     * Builds the JSON text that loads(String) reads back, and returns null if building throws.
     * When skipRef_msgHead is true, the quoted-message fields are added only if refUid is
     * non-empty, and refMsgHead only if it is non-null. When it is false, both are left out.
     */
    public String dumps(boolean skipRef_msgHead) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("hash", this.hash);
            obj.put("thumbHash", this.thumbHash);
            obj.put("key", this.key);
            obj.put("thumbKey", this.thumbKey);
            obj.put("mimeType", this.mimeType);
            obj.put("width", this.width);
            obj.put("height", this.height);
            obj.put("size", this.size);
            obj.put("thumbSize", this.thumbSize);
            obj.put("srcUri", this.srcUri);
            obj.put("thumbUri", this.thumbUri);
            obj.put("audioLength", this.audioLength);
            obj.put("originUri", this.originUri);
            obj.put("originKey", this.originKey);
            obj.put("originSize", this.originSize);
            obj.put("originTextLen", this.originTextLen);
            // Any antiShot other than 1 is written as "false".
            if (antiShot == 1) {
                obj.put("antiShot", "true");
            } else {
                obj.put("antiShot", "false");
            }
            obj.put("noshotEffect", this.noshotEffect);
            if (skipRef_msgHead) {
                if (!TextUtils.isEmpty(this.refUid)) {
                    obj.put("refUid", this.refUid);
                    obj.put("refSrc", this.refSrc);
                    obj.put("refBody", this.refBody);
                    obj.put("refMsgType", this.refMsgType);
                }
                if (refMsgHead != null) {
                    obj.put("refMsgHead", this.refMsgHead);
                }
            }
            // fileStatus and the article fields are written whatever the flag is.
            obj.put("fileStatus", this.fileStatus);
            obj.put("articleTitle", this.articleTitle);
            obj.put("articleTitleImg", this.articleTitleImg);
            obj.put("articleDescription", this.articleDescription);
            obj.put("articleContentUrl", this.articleContentUrl);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return obj.toString();
    }

    /**
     * Returns null for null, for empty text, for the literal "hide", and for text fastjson cannot
     * parse.
     */
    public static Attachment loads(String str) {
        Attachment att = new Attachment();

        if (str == null || str.length() == 0 || "hide".equals(str)) {
            return null;
        }

        JSONObject obj;
        try {
            obj = JSONObject.parseObject(str);
        } catch (Exception e) {
            AppLogger.w("Attachment", "load err:");
            return null;
        }

        // These core fields are all-or-nothing: an exception here discards the whole attachment.
        // getInteger gives null for a missing audioLength, and unboxing that into the int setter
        // throws, so JSON without audioLength returns null.
        try {
            // A missing key gives null through getString, so fields set here can end up null
            // instead of the constructor's empty strings.
            att.setHash(obj.getString("hash"));
            att.setThumbHash(obj.getString("thumbHash"));
            att.setKey(obj.getString("key"));
            att.setThumbKey(obj.getString("thumbKey"));
            att.setMimeType(obj.getString("mimeType"));
            att.setWidth(obj.getString("width"));
            att.setHeight(obj.getString("height"));
            att.setSize(obj.getString("size"));
            att.setSrcUri(obj.getString("srcUri"));
            att.setThumbUri(obj.getString("thumbUri"));
            att.setAudioLength(obj.getInteger("audioLength"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            att.setThumbSize(obj.getString("thumbSize"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // From here on, each group has its own try, so an exception skips only the rest of that
        // group and its unset fields keep the constructor defaults. For example, a missing
        // originTextLen throws on unboxing, leaving originSize, originKey and antiShot at their
        // defaults.
        try {
            att.setOriginUri(obj.getString("originUri"));
            att.setOriginTextLen(obj.getInteger("originTextLen"));
            att.setOriginSize(obj.getString("originSize"));
            att.setOriginKey(obj.getString("originKey"));

            // Only the exact string "false" gives 0; a missing key reads as null and so sets 1.
            if ("false".equals(obj.getString("antiShot"))) {
                att.setAntiShot(0);
            } else {
                att.setAntiShot(1);
            }
        } catch (Exception ignored) {
        }

        try {
            att.setNoshotEffect(obj.getString("noshotEffect"));

        } catch (Exception ignored) {
        }

        try {
            att.setRefUid(obj.getString("refUid"));
            att.setRefSrc(obj.getString("refSrc"));
            att.setRefBody(obj.getString("refBody"));
            att.setRefMsgType(obj.getString("refMsgType"));
            // refMsgHead is set last, so if it fails, the four quoted-message text fields already
            // read are kept.
            att.setRefMsgHead(obj.getBytes("refMsgHead"));
        } catch (Exception ignored) {

        }


        try {
            att.setFileStatus(obj.getString("fileStatus"));
        } catch (Exception ignored) {
        }

        try {
            att.setArticleTitle(obj.getString("articleTitle"));
            att.setArticleTitleImg(obj.getString("articleTitleImg"));
            att.setArticleDescription(obj.getString("articleDescription"));
            att.setArticleContentUrl(obj.getString("articleContentUrl"));
        } catch (Exception ignored) {
        }

        return att;
    }

    /**
     * Smaller reader for an org.json object that sets only hash, key, mimeType, width, height and
     * size. org.json getString throws on a missing key, so any absent one makes this return null,
     * as does a null or empty object. All other fields keep the constructor defaults.
     */
    public static Attachment loads(org.json.JSONObject obj) {
        Attachment att = new Attachment();
        if (obj == null || obj.length() == 0) {
            return null;
        }

        try {
            att.setHash(obj.getString("hash"));
            att.setKey(obj.getString("key"));
            att.setMimeType(obj.getString("mimeType"));
            att.setWidth(obj.getString("width"));
            att.setHeight(obj.getString("height"));
            att.setSize(obj.getString("size"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return att;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The wire order must match the Parcel constructor field for field.
        dest.writeString(this.srcUri);
        dest.writeString(this.thumbUri);

        dest.writeString(this.hash);
        dest.writeString(this.thumbHash);
        dest.writeString(this.key);
        dest.writeString(this.thumbKey);
        dest.writeString(this.mimeType);
        dest.writeString(this.width);
        dest.writeString(this.height);
        dest.writeString(this.size);
        dest.writeString(this.thumbSize);
        dest.writeInt(this.audioLength);
        dest.writeString(this.originUri);
        dest.writeInt(this.originTextLen);
        dest.writeString(this.originSize);
        dest.writeString(this.originKey);
        dest.writeInt(this.antiShot);
        dest.writeString(this.noshotEffect);
        dest.writeString(this.refUid);
        dest.writeString(this.refSrc);
        dest.writeString(this.refBody);
        dest.writeString(this.refMsgType);
        dest.writeString(this.fileStatus);
        dest.writeString(this.articleTitle);
        dest.writeString(this.articleTitleImg);
        dest.writeString(this.articleDescription);
        dest.writeString(this.articleContentUrl);
    }

    /**
     * Parcelable requires this creator; createFromParcel hands the parcel to the protected
     * constructor.
     */
    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    @Override
    public String toString() {
        // Lists the fields for logging; the "article" entry shows only articleContentUrl.
        return "Attachment{" +
                "srcUri='" + srcUri + '\'' +
                ", thumbUri='" + thumbUri + '\'' +
                ", audioLength=" + audioLength +
                ", hash='" + hash + '\'' +
                ", thumbHash='" + thumbHash + '\'' +
                ", key='" + key + '\'' +
                ", thumbKey='" + thumbKey + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", width='" + width + '\'' +
                ", height='" + height + '\'' +
                ", size='" + size + '\'' +
                ", originKey='" + originKey + '\'' +
                ", originUri='" + originUri + '\'' +
                ", originSize='" + originSize + '\'' +
                ", originTextLen=" + originTextLen +
                ", antiShot=" + antiShot +
                ", noshotEffect='" + noshotEffect + '\'' +
                ", thumbSize='" + thumbSize + '\'' +
                ", refUid='" + refUid + '\'' +
                ", refSrc='" + refSrc + '\'' +
                ", article='" + articleContentUrl + '\'' +
                ", refMsgType='" + refMsgType + '\'' +
                ", fileStatus='" + fileStatus + '\'' +
                '}';
    }
}
