/*
 * Collects one request's input: headers, attributes and a URL path suffix, with setters returning
 * this so calls can chain. Api reads the headers for both methods, getBytes for a POST body, and
 * toString with getUrlPostfix for a GET URL. Both maps are HashMaps, so attribute order in bodies
 * and queries follows hash order, not insertion order.
 */
package com.ralnorex.bazar.client.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Params implements Serializable {
    private Map<String, String> headers = new HashMap<>();
    private Map<String, Object> data = new HashMap<>();
    private String urlPostfix = "";
    
    public Params putHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public String getHeader(String key) {
        return headers.get(key);
    }

    public Params putAttribute(String key, Object value) {
        data.put(key, value);
        return this;
    }

    public Object getAttribute(String key) {
        return data.get(key);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Params setUrlPostfix(String postfix) {
        this.urlPostfix = postfix;
        return this;
    }

    /**
     * Joins pieces with "/": starting from "", adding "7" gives "7", then "comments" gives
     * "7/comments". setUrlPostfix replaces the whole suffix instead.
     */
    public Params putUrlPostfix(String postfix) {
        if (!this.urlPostfix.isEmpty()) {
            this.urlPostfix += "/";
        }
        this.urlPostfix += postfix;
        return this;
    }

    public String getUrlPostfix() {
        return urlPostfix;
    }

    /**
     * Uses the first that applies: the bytes of a non-empty "json" String, else the "blob" byte
     * array, else form text key=value joined by "&". Example: {a="1", b="2"} gives "a=1&b=2" in
     * map order. Non-String values write only "key=", so a byte[] "file" appears as "file=". Text
     * is encoded in the platform default charset.
     */
    public byte[] getBytes() throws IOException {
        String json = (String) data.get("json");
        byte[] bytes;
        if (json != null && !json.isEmpty()) {
            bytes = json.getBytes();
        } else if (data.get("blob") != null) {
            bytes = (byte[]) data.get("blob");
        } else {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int i = 0;
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                os.write((entry.getKey() + "=").getBytes());
                Object value = entry.getValue();
                if (value instanceof String) {
                    os.write(((String) value).getBytes());
                }
                // Counting entries puts "&" between pairs, never after the last one.
                if (++i < data.size()) {
                    os.write("&".getBytes());
                }
            }
            os.flush();
            bytes = os.toByteArray();
            os.close();
        }
        return bytes;
    }

    @Override
    public String toString() {
        StringBuilder paramsUrl = new StringBuilder();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            paramsUrl.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        return (paramsUrl.length() == 0) ? paramsUrl.toString() : paramsUrl.substring(0, paramsUrl.length() - 1).trim();
    }
}
