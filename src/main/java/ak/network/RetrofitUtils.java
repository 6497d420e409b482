/*
 * Builds Retrofit pieces: a Gson converter with a fixed date pattern, and multipart bodies for
 * uploads. A single file becomes one "file" part backed by FileRequestBody. A chunked upload turns
 * each fid in the upload token into a ChunkFileRequestBody part over one byte range, then appends
 * a JSON part that describes every chunk.
 */
package ak.network;

import app.chat.utils.AppLogger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitUtils {

    private static String tag = "RetrofitUtil";

    public static GsonConverterFactory getAKGsonConvertFactory() {
        // Dates are read and written only in the pattern yyyy-MM-dd HH:mm:ss; JSON dates in
        // another shape fail to parse.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")//时间转化为特定格式
                .create();
        return GsonConverterFactory.create(gson);
    }

    public static MultipartBody.Part filesToMultipartBodies(File files, ProgressCallback listener) {
        if (files == null) {
            AppLogger.w(tag, "files is empty");
            return null;
        }
        // A null file gives null rather than a part. Otherwise the form field is named file and
        // carries the file's own name.
        RequestBody requestBody = generateFileRequestBody(files, listener, MediaType.parse("multipart/form-data"));
        return MultipartBody.Part.createFormData("file", files.getName(), requestBody);
    }

    public static List<MultipartBody.Part> splitFileToMultipartBodies(Akeychat.GetSeaweedfsUploadTokenResponse token, File file, ProgressCallback listener) {
        if (file == null) {
            AppLogger.w(tag, "files is empty");
            return null;
        }
        List<MultipartBody.Part> parts = new ArrayList<>();
        // The chunk count comes from the token's fid list, not from the file size, so the ranges
        // cover the file only when count equals ceil(fileSize / step). A step of 0 makes the
        // remainder below throw ArithmeticException.
        long count = token.getChunkfidListCount();
        long step = token.getChunksize();
        JSONArray chunksArray = new JSONArray((int) count);
        long fileSize = file.length();
        long tailsize = fileSize % step;
        // Example: a 10000-byte file with step 4096 and 3 fids gives ranges 0+4096, 4096+4096 and
        // 8192+1808. An 8192-byte file has remainder 0, so its last chunk is a full 4096.
        tailsize = tailsize == 0 ? step : tailsize;
        long size = step;
        boolean islastChunk = false;

        //split chunk
        for (int chunkIndex = 0; chunkIndex < count; chunkIndex++) {

            // chunkIndex is widened to long because step is long, so offsets beyond the int range
            // do not overflow.
            long offset = chunkIndex * step;
            if (chunkIndex == count - 1) {
                size = tailsize;
                islastChunk = true;
            }

            //create body
            ChunkFileRequestBody requestBody = new ChunkFileRequestBody(file, offset, size, islastChunk, "application/octet-stream", listener);
            parts.add(MultipartBody.Part.createFormData("file", file.getName(), requestBody));

            //create JsonObject info
            JSONObject chunkObject = new JSONObject();
            // Each JSON entry pairs this index's fid with the same offset and size given to the
            // body, keeping the parts and the chunk list aligned by index.
            chunkObject.put("fid", token.getChunkfidList(chunkIndex));
            chunkObject.put("offset", offset);
            chunkObject.put("size", size);
            chunksArray.add(chunkObject);

        }
        //create json request body
        JSONObject bodyObject = new JSONObject();
        bodyObject.put("chunks", chunksArray);
        bodyObject.put("mime", "application/json");
        bodyObject.put("name", file.getName());
        bodyObject.put("size", fileSize);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), bodyObject.toJSONString());
        // The description goes last, under the same field name as the chunks, carrying the whole
        // file's name and size.
        parts.add(MultipartBody.Part.createFormData("file", file.getName(), body));

        return parts;
    }

    public static RequestBody generatePostParamsRequestBody(String source) {
        if (source == null) {
            // Null is refused with a RuntimeException instead of producing an empty body.
            throw new RuntimeException("check your code-OF");
        }
        return RequestBody.create(MediaType.parse("text/plain"), source);
    }

    public static RequestBody generateFileRequestBody(File file, ProgressCallback listener, MediaType mimeType) {
        if (file == null) {
            throw new RuntimeException("check your code-OF");
        }
        RequestBody body = RequestBody.create(mimeType, file);
        // The inner body supplies length and type, while FileRequestBody streams the file again
        // with progress; file.length() is passed as the offset argument.
        return new FileRequestBody<>(body, listener, file.length(), mimeType, file);
    }

    public static RequestBody generateImageFileRequestBody(File file, ProgressCallback listener) {
        return generateFileRequestBody(file, listener, MediaType.parse("image/*"));
    }
}
