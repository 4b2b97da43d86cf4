/*
 * Part of the OptimusHTTP replacement (see OptimusHTTP): one request running in the background.
 */
package github.nisrulz.optimushttp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpReq extends Thread {
    private final HttpRequest request;
    private final Map<String, String> headerMap;
    private final int connectTimeout;
    private final int readTimeout;
    private final boolean debugging;
    private final OptimusHTTP.ResponseListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    HttpReq(HttpRequest request, Map<String, String> headerMap, int connectTimeout, int readTimeout,
            boolean debugging, OptimusHTTP.ResponseListener listener) {
        this.request = request;
        this.headerMap = headerMap;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.debugging = debugging;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            final String body = send();
            mainHandler.post(() -> listener.onSuccess(body));
        } catch (final IOException e) {
            mainHandler.post(() -> listener.onFailure(String.valueOf(e.getMessage())));
        }
    }

    /** Escapes as UTF-8 %XX what may not stand in a URL (controls, space, '"', '<', '>', non-ASCII), as Android's client does. */
    private static String escape(String url) {
        StringBuilder out = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8))
            if (b <= ' ' || b == '"' || b == '<' || b == '>' || b == 0x7f)
                out.append(String.format("%%%02X", b & 0xff));
            else
                out.append((char) b);
        return out.toString();
    }

    private String send() throws IOException {
        String query = request.encodeParams();
        boolean post = "POST".equals(request.method);
        URL url = new URL(escape(post ? request.url : request.url + "?" + query));
        if (debugging)
            Log.d("OptimusHTTP", request.method + " " + url);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(request.method);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            for (Map.Entry<String, String> header : headerMap.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            if (post) {
                byte[] data = query.getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", request.contentType);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, n);
                return bytes.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
