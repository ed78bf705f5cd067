/*
 * Runs one Api command on an AsyncTask background thread and hands the parsed ResponseDto to a
 * receiver in onPostExecute. doInBackground creates a new Api for HOST on every run. Any exception
 * is printed and becomes a null result, so the receiver sees null on network or parse failure. The
 * PARAM_ constants are key names that callers put into Params.
 */
package com.ralnorex.bazar.client.api;

import android.os.AsyncTask;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ApiTask<T> extends AsyncTask<Void, Void, ResponseDto<T>> {

    /**
     * Read from the same property as Api.DEFAULT_HOST but kept separately; image URLs are built
     * from it.
     */
    public static final String HOST = System.getProperty("bazar.host", "http://203.0.113.1:5000");
    public static final String IMAGES_HOST_URL = HOST + "/image/";
    public static final String PARAM_HEADER_AUTHORIZATION = "Authorization";
    public static final String PARAM_USER_NAME = "login";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_CATEGORY_IDS = "category_ids";
    public static final String PARAM_USER_TOKEN = "agent_token";
    public static final String PARAM_PUSH_TOKEN = "push_token";
    public static final String PARAM_JSON = "json";
    public static final String PARAM_BLOB = "blob";

    private Api.Command command;
    private Params params;
    private OnResponseReceiver<T> onResponseReceiver;

    public interface OnResponseReceiver<T> {
        void onResponse(ResponseDto<T> responseDto);
    }

    public ApiTask(Api.Command command, Params params, OnResponseReceiver<T> onResponseReceiver) {
        this.command = command;
        this.params = params;
        this.onResponseReceiver = onResponseReceiver;
    }

    @Override
    protected ResponseDto<T> doInBackground(Void... voids) {
        ResponseDto<T> result = null;
        try {
            // Unchecked conversion from the raw ResponseDto: T must match the command's type
            // reference, or a ClassCastException surfaces later where the receiver uses the
            // payload.
            result = new Api(HOST).doCommand(command, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(ResponseDto<T> responseDto) {
        super.onPostExecute(responseDto);
        // The receiver is optional; without one the result is dropped.
        if (onResponseReceiver != null) {
            onResponseReceiver.onResponse(responseDto);
        }
    }

    /**
     * Returns null if serialization fails. The string suits the PARAM_JSON attribute, which
     * Params.getBytes sends as the body ahead of any other data.
     */
    public static String getJsonString(Object object) {
        ObjectMapper mapper = new ObjectMapper();
        String jsonObject = null;
        try {
            jsonObject = mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
