package info.garrevo.mytalkingpet.shared;

import info.garrevo.mytalkingpet.shared.task.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Tasks that download through ApiClient's HTTP client. A failed request or an HTTP error status
 * ends the task with an error.
 */
public class DownloadTaskFactory {

    public static class DownloadParams {
        public String url;
        public File destination;
    }

    /**
     * Downloads url and hands its body on as a string.
     */
    public static Task<Void, String> makeStringDownloadTask(String name, final String url) {
        return new Task<Void, String>(name) {
            @Override
            protected void enter(Void arg) {
                try {
                    Response response = fetch(url);
                    try {
                        if (!response.isSuccessful()) {
                            exitWithError("HTTP " + response.code() + " for " + url);
                            return;
                        }
                        exitSuccessfully(response.body().string());
                    } finally {
                        response.close();
                    }
                } catch (IOException e) {
                    exitWithError(e.getMessage());
                }
            }
        };
    }

    /**
     * Downloads params.url into params.destination, making its folder if needed.
     */
    public static Task<Void, Void> makeFileDownloadTask(String name, final DownloadParams params) {
        return new Task<Void, Void>(name) {
            @Override
            protected void enter(Void arg) {
                try {
                    Response response = fetch(params.url);
                    try {
                        if (!response.isSuccessful()) {
                            exitWithError("HTTP " + response.code() + " for " + params.url);
                            return;
                        }
                        params.destination.getParentFile().mkdirs();
                        InputStream in = response.body().byteStream();
                        OutputStream out = new FileOutputStream(params.destination);
                        try {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        response.close();
                    }
                    exitSuccessfully(null);
                } catch (IOException e) {
                    exitWithError(e.getMessage());
                }
            }
        };
    }

    private static Response fetch(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        return ApiClient.getHttpClient().newCall(request).execute();
    }
}
