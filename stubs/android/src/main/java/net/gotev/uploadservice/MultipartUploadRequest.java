// Stand-in for net.gotev upload service 3.0.x (only 3.3, with another API, is served). The
// upload posts the parameters and the file as multipart/form-data through HttpRequest on a
// background thread, tries again on a transport failure up to the retry count, and reports
// progress, completion and errors to the delegate on the main thread.
package net.gotev.uploadservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class MultipartUploadRequest {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String url;
    private final String uploadId = UUID.randomUUID().toString();
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private File file;
    private String fileParameter;
    private int maxRetries;
    private UploadStatusDelegate delegate;

    public MultipartUploadRequest(Context context, String url) {
        this.url = url;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        File candidate = new File(path);
        if (!candidate.isFile()) throw new FileNotFoundException(path);
        file = candidate;
        fileParameter = parameterName;
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.put(name, value);
        return this;
    }

    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest setDelegate(UploadStatusDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    public String startUpload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        }, "upload-" + uploadId).start();
        return uploadId;
    }

    private void upload() {
        for (int attempt = 0; ; attempt++) {
            try {
                HttpRequest request = HttpRequest.post(url).progress(new HttpRequest.UploadProgress() {
                    @Override
                    public void onUpload(final long uploaded, final long total) {
                        report(new Runnable() {
                            @Override
                            public void run() {
                                delegate.onProgress(new UploadInfo(uploaded, total));
                            }
                        });
                    }
                });
                for (Map.Entry<String, String> parameter : parameters.entrySet())
                    request.part(parameter.getKey(), parameter.getValue());
                if (file != null)
                    request.part(fileParameter, file.getName(), URLConnection.guessContentTypeFromName(file.getName()), file);
                final ServerResponse response = new ServerResponse(request.code(), request.body());
                final UploadInfo info = new UploadInfo(1, 1);
                report(new Runnable() {
                    @Override
                    public void run() {
                        if (response.getHttpCode() / 100 == 2) delegate.onCompleted(info, response);
                        else delegate.onError(info, new Exception("Server responded with HTTP " + response.getHttpCode()));
                    }
                });
                return;
            } catch (final HttpRequest.HttpRequestException e) {
                if (attempt < maxRetries) continue;
                report(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onError(new UploadInfo(0, 1), e.getCause());
                    }
                });
                return;
            }
        }
    }

    private void report(Runnable event) {
        if (delegate != null) main.post(event);
    }
}
