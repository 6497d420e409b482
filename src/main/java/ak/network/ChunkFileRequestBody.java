/*
 * Streams one byte range of a file as an upload body, so a large file can go out as several
 * requests. writeTo positions a file descriptor at offset and copies exactly length bytes in
 * pieces of at most 2048 bytes. It flushes each piece and reports progress to the ProgressCallback
 * in bytes of the whole file. contentLength returns the range size, so OkHttp's header matches
 * what is written.
 */
package ak.network;

import app.chat.utils.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ChunkFileRequestBody extends RequestBody {
    private final File file;
    private final long offset;
    private final long length;
    private final String mimeType;
    private final ProgressCallback listener;
    private final boolean isLastChunk;

    public ChunkFileRequestBody(File file, long offset, long length, boolean isLastChunk, String mimeType, ProgressCallback listener) {
        this.length = length;
        this.offset = offset;
        this.file = file;
        this.isLastChunk = isLastChunk;
        this.mimeType = mimeType;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        return length;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mimeType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        RandomAccessFile rAccessFile = null;

        Source source = null;
        try {
            try {
                rAccessFile = new RandomAccessFile(file, "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw e;
            }
            // The FileInputStream shares the RandomAccessFile's descriptor and so its position.
            // The buffered source reads nothing until its first read, which lets the seek on the
            // next line still take effect.
            source = Okio.buffer(Okio.source(new FileInputStream(rAccessFile.getFD())));
            rAccessFile.seek(offset);
            long count = 0;
            long total = file.length();
            AppLogger.i("ChunkFileRequestBody", "check current offset:" + offset);
            try {
                //每次最多只读2048个字节
                long read = Math.min(2048, length - count);
                while (count < length && read != -1) {
                    // source.read may return fewer bytes than asked. A -1 at end of file ends the
                    // loop even if fewer than length bytes were sent.
                    read = source.read(sink.buffer(), read);
                    if (read > -1) {
                        count += read;
                        sink.flush();
                        //更新输出进度
                        read = Math.min(2048, length - count);
                        if (listener != null) {
                            // Progress is absolute within the file. For a 5000-byte file and a
                            // chunk at offset 4096 with length 904, one 904-byte read reports
                            // onLoading(5000, 5000).
                            listener.onLoading(total, count + offset);
                        }
                    }
                }
                rAccessFile.close();
            } catch (Exception ignore) {
                ignore.printStackTrace();
                if (ignore instanceof IOException) {
                    throw (IOException) ignore;
                }
                // Other exception types are wrapped, so writeTo surfaces only IOException to
                // OkHttp.
                throw new IOException(ignore);
            }
        } finally {
            Util.closeQuietly(source);
        }
    }
}
