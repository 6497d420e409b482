package ak.im.firmware;

/**
 * Told when a firmware download has ended: complete is true when the file was saved whole.
 */
public interface DownloadCompleteListener {
    void onDownloadComplete(boolean complete);
}
