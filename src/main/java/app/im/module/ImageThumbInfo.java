package app.im.module;

/**
 * Size and local path of a generated image thumbnail. The path is read both as thumbUri and as
 * thumbPath, so setThumbnailPath sets both.
 */
public class ImageThumbInfo {

    public int width;
    public int height;
    public String thumbUri;
    public String thumbPath;

    public ImageThumbInfo setWidth(int width) {
        this.width = width;
        return this;
    }

    public ImageThumbInfo setHeight(int height) {
        this.height = height;
        return this;
    }

    public ImageThumbInfo setThumbnailPath(String path) {
        this.thumbUri = path;
        this.thumbPath = path;
        return this;
    }
}
