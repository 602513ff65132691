/*
 * Downloads the media of a chat message to a local file and reports a FileResponse for it. execute
 * picks the path by message type. A jpeg is fetched as a decoded Bitmap and re-encoded as JPEG.
 * Audio and video are fetched as raw bytes through BinaryRequest, with this object as listener,
 * then written as they are and given a thumbnail. Any other type submits nothing and never calls
 * back.
 */
package app.device.api;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import api.response.FileResponse;
import app.chat.model.ChatMessage;
import app.util.AppUtils;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaDownloadRequest extends ApiRequest implements Response.Listener<byte[]>, Response.ErrorListener {
    private String url = "";
    private String filePath = null;
    private ChatMessage message = null;

    /**
     * Used only on the audio and video path; the jpeg path uses a local ImageRequest.
     */
    private BinaryRequest request;
    private ResultCallback callback = null;

    public MediaDownloadRequest(ChatMessage message, String url, String filePath) {
        this.message = message;
        this.url = url;
        this.filePath = filePath;
    }

    public MediaDownloadRequest(ChatMessage message, String url, String filePath, ResultCallback callback) {
        this(message, url, filePath);
        execute(callback);
    }

    protected void execute(final ResultCallback callback) {
        // Stored before submit so that onResponse and onErrorResponse, which this object receives
        // on the byte path, can reach it.
        this.callback = callback;
        switch(message.getType()) {
            case jpeg:
                // A maxWidth and maxHeight of 0 make Volley decode at full size, so CENTER_CROP
                // does not resize the image. A null decode config leaves the bitmap factory's
                // default.
                ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        try (FileOutputStream out = new FileOutputStream(filePath)) {
                            // Re-encodes at quality 80 of 100, so the saved file is not
                            // byte-for-byte the server's image.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            out.flush();
                            out.close();

                            // Hands the callback a FileResponse for the written file.
                            if (callback != null)
                                callback.onResult(ResultCode.Success, new FileResponse(new File(filePath)));

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            if (callback != null)
                                callback.onResult(ResultCode.Fail, null);

                        } catch (IOException e) {
                            if (callback != null)
                                callback.onResult(ResultCode.Fail, null);
                        }
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_CROP, null, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null)
                            callback.onResult(ResultCode.Fail, null);
                    }
                });
                submit(request);
                break;

            case Audio:
            case Video:
                // A null params map means no body; the GET carries nothing but the URL.
                this.request = new BinaryRequest(
                        Request.Method.GET,
                        url,
                        this,
                        this,
                        null
                );
                submit(this.request);
                break;

            // Types other than jpeg, Audio and Video are ignored: nothing is submitted and the
            // callback is never called.
            default:
                break;
        }
    }

    /**
     * Overwrites any existing file at filePath with the raw body. The Success result carries a
     * FileResponse for the written file, as on the jpeg path.
     */
    @Override
    public void onResponse(byte[] bytes) {
        // A null body ends the call with no result reported to the callback.
        if (bytes != null) {
            // FileOutputStream throws FileNotFoundException here if filePath's directory does not
            // exist or cannot be written.
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                out.write(bytes);
                out.flush();
                out.close();

                // A thumbnail is built for audio as well as video. Any exception here reports
                // Fail instead of Success.
                AppUtils.createVideoThumbnail(filePath);

                if (callback != null)
                    callback.onResult(ResultCode.Success, new FileResponse(new File(filePath)));

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (callback != null)
                    callback.onResult(ResultCode.Fail, null);
            } catch (IOException e) {
                e.printStackTrace();
                if (callback != null)
                    callback.onResult(ResultCode.Fail, null);
            }  catch (Exception e){
                // The catch order matters: FileNotFoundException is a subclass of IOException, so
                // it must come first, and this broadest catch must come last.
                Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                e.printStackTrace();
                if (callback != null)
                    callback.onResult(ResultCode.Fail, null);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Called only on the audio and video path; the jpeg path has its own error listener.
        if (callback != null)
            callback.onResult(ResultCode.Fail, null);
    }
}
