/*
 * Holds the URL, method (GET unless changed), content type and string parameters of one HTTP
 * request, and turns the parameters into a form-encoded string.
 */
package github.nisrulz.optimushttp;

import androidx.collection.ArrayMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

final class HttpRequest {
    private String body = null;
    String contentType = null;
    Map<String, String> params = new ArrayMap<>();
    String url;
    String method = "GET";

    // Joins the params into a URL-encoded "key=value&..." string
    public final String encodeParams() {
        StringBuilder stringBuilder = new StringBuilder();
        String encodedValue = null;
        String key;
        for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext(); ) {
            key = iterator.next();
            try {
                // Only values are UTF-8 URL-encoded; keys are appended exactly as stored.
                encodedValue = URLEncoder.encode(params.get(key), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The "&" goes only between pairs, so {a=1, b=x y} yields "a=1&b=x+y" and an empty map
            // yields "".
            if (stringBuilder.length() > 0)
                stringBuilder.append("&");
            stringBuilder.append(key).append("=").append(encodedValue);
        }
        return stringBuilder.toString();
    }
}
