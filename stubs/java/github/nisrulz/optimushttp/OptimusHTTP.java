/*
 * Replacement of the OptimusHTTP client library, which no registry here serves. Written from the
 * app's calls only: it fills an HttpRequest, sends it with HttpURLConnection off the main thread
 * (HttpReq) and hands the reply's body, or the failure's message, to the listener on the main thread.
 */
package github.nisrulz.optimushttp;

import android.content.Context;

import androidx.collection.ArrayMap;

import java.util.Map;

public class OptimusHTTP {
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    public interface ResponseListener {
        void onSuccess(String response);

        void onFailure(String message);
    }

    private int method = METHOD_GET;
    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    private boolean debugging;
    private Map<String, String> headerMap = new ArrayMap<>();

    public OptimusHTTP(Context context) {
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void enableDebugging() {
        debugging = true;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setHeaderMap(Map<String, String> headerMap) {
        this.headerMap = headerMap;
    }

    /**
     * Builds the request and starts it; the listener hears of it on the main thread.
     */
    public HttpReq makeRequest(String url, ArrayMap<String, String> params, ResponseListener listener) {
        HttpRequest request = new HttpRequest();
        request.url = url;
        request.method = method == METHOD_POST ? "POST" : "GET";
        if (params != null)
            request.params = params;
        if (method == METHOD_POST)
            request.contentType = "application/x-www-form-urlencoded";
        HttpReq httpReq = new HttpReq(request, headerMap, connectTimeout, readTimeout, debugging, listener);
        httpReq.start();
        return httpReq;
    }
}
