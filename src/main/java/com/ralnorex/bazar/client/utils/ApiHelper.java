/*
 * Runs one API command off the main thread with Android's AsyncTask. doInBackground builds an Api
 * client for the configured host and runs the command with its params. onPostExecute then hands
 * the response to the optional receiver on the UI thread; the response is null if anything threw.
 * The class also holds the form key names for registration and login, image URL prefixes built
 * from the host, and a JSON serializing helper.
 */
package com.ralnorex.bazar.client.utils;

import android.os.AsyncTask;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnorex.bazar.client.api.Api;
import com.ralnorex.bazar.client.api.Params;
import com.ralnorex.bazar.client.api.ResponseDto;

public class ApiHelper extends AsyncTask<Void, Void, ResponseDto> {

    public static final String PARAM_HEADER_AUTHORIZATION = "Authorization";
    public static final String PARAM_USER_TOKEN = "token";

    /**
     * toString returns the wire key, so a constant can be concatenated or passed wherever its
     * string key is expected.
     */
    public enum RegisterParam {
        Name("name"),
        Password("password"),
        Email("mail"),
        Avatar("file");

        private final String key;

        RegisterParam(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    public enum AuthParam {
        Email("mail"),
        Password("password");

        private final String key;

        AuthParam(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /**
     * Taken from the bazar.host system property when it is set, otherwise from a built-in default.
     * Both image prefixes below are built from it once, at class load.
     */
    public static final String HOST = System.getProperty("bazar.host", "http://203.0.113.10:5000");
    public static final String THUMBS_HOST_URL = HOST + "/uploads/thumb/";
    public static final String IMAGES_HOST_URL = HOST + "/uploads/compressed/";

    private Api.Command command;
    private Params params;
    private OnResponseReceiver onResponseReceiver;

    public interface OnResponseReceiver {
        void onResponse(final ResponseDto responseDto);
    }

    public ApiHelper(Api.Command command, Params param, OnResponseReceiver onResponseReceiver) {
        this.command = command;
        this.params = param;
        this.onResponseReceiver = onResponseReceiver;
    }

    @Override
    protected ResponseDto doInBackground(Void... voids) {

        ResponseDto result = null;

        try {

            Api api = new Api(HOST);
            result = api.doCommand(command, params);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(ResponseDto responseDto) {
        super.onPostExecute(responseDto);

        // The receiver is optional; with none, the response is simply dropped.
        if (onResponseReceiver != null) {
            onResponseReceiver.onResponse(responseDto);
        }

    }

    /**
     * Creates a new Jackson ObjectMapper on each call, and returns null when serialization fails
     * instead of throwing.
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
