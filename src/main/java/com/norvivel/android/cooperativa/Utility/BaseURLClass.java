/*
 * Static settings for server requests: the cooperative number and base URL used to build hub
 * calls, plus a new header map created on every call.
 */
package com.norvivel.android.cooperativa.Utility;

import androidx.collection.ArrayMap;

public class BaseURLClass {
    public static String baseCoopNum= "026";
    public static String baseURL="https://h5.coopservice.example";

    public static ArrayMap<String, String> getHeaderMap() {
        ArrayMap<String, String> headerMap = new ArrayMap<>();
        // Credentials sent as request headers on each hub call.
        headerMap.put("user", "movil");
        headerMap.put("pass", "YOUR_API_PASSWORD");
        return headerMap;
    }
}
