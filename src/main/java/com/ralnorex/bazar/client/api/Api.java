/*
 * Sends one HTTP request per call and turns the JSON reply into a ResponseDto. Each Command
 * supplies the path appended to the host, an optional Content-Type, the HTTP method and the
 * Jackson type to bind the reply to. doCommand picks doPost or doGet by that method and hands the
 * reply text to parseJson. Both senders copy headers from Params, read the whole reply while
 * reporting byte counts to the progress listener, and on an error status pass the reply body to
 * the error listener before rethrowing. An instance holds only the host and the two listeners, so
 * it can be reused for many commands.
 */
package com.ralnorex.bazar.client.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnorex.bazar.client.model.Comment;
import com.ralnorex.bazar.client.model.CountryDto;
import com.ralnorex.bazar.client.model.Organization;
import com.ralnorex.bazar.client.model.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

public class Api {
    /**
     * Read once, when the class loads, from the system property bazar.host, so setting that
     * property later does not change it.
     */
    public static final String DEFAULT_HOST = System.getProperty("bazar.host", "http://203.0.113.1:5000");
    /**
     * Timeouts in milliseconds, read each time a connection is opened, so changing these public
     * statics affects later requests from every instance.
     */
    public static int CONNECT_TIMEOUT = 2500;
    public static int READ_TIMEOUT = 5000;
    private String host;
    private OnProgressListener progressListener;
    private OnInternalErrorListener errorListener;

    /**
     * Called after each chunk of up to 1024 bytes is read. total comes from the Content-Length
     * header and is -1 when the server sends none.
     */
    public interface OnProgressListener {
        /**
         *
         * @param total Total receiving bytes
         * @param current Current receiving bytes
         */
        void onProgress(int total, int current);
    }

    /**
     * Set only through setOnErrorListener; no constructor takes one.
     */
    public interface OnInternalErrorListener {
        /**
         *
         * @param message Raw error message of `api`
         */
        void onError(String message);
    }

    public Api() {
        this(DEFAULT_HOST);
    }

    public Api(OnProgressListener progressListener) {
        this();
        this.progressListener = progressListener;
    }

    public Api(String host) {
        this.host = host;
    }

    public Api(String host, OnProgressListener progressListener) {
        this(host);
        this.progressListener = progressListener;
    }

    public enum Method {
        POST,
        GET
    }

    /**
     * contentType also decides the body format: doPost builds a multipart body only when it
     * contains "multipart". The boundary "*****" in REGISTRATION has to match the one hard-coded
     * in doPost.
     */
    public enum Command {
        GET_ORGANIZATIONS("/api/", null,
                Method.GET, new TypeReference<ResponseDto<List<Organization>>>(){}),
        REGISTRATION("/api/register/", "multipart/form-data;boundary=*****;type=image",
                Method.POST, new TypeReference<ResponseDto<Object>>(){}),
        AUTH("/api/login/", null,
                Method.POST, new TypeReference<ResponseDto<Map<String, String>>>(){}),
        GET_USER_INFO("/api/user/", null,
                Method.GET, new TypeReference<ResponseDto<User>>(){}),
        PUT_STAR("/api/star/", null,
                Method.POST, new TypeReference<ResponseDto<Object>>(){}),
        GET_STAR("/api/getstar/", null,
                Method.GET, new TypeReference<ResponseDto<Double>>(){}),
        GET_MY_STAR("/api/isstared/", null,
                Method.GET, new TypeReference<ResponseDto<Integer>>(){}),
        PUT_COMMENT("/api/add/comments/", null,
                Method.POST, new TypeReference<ResponseDto<Object>>(){}),
        GET_COMMENTS("/api/get/comments/", null,
                Method.GET, new TypeReference<ResponseDto<List<Comment>>>(){}),
        GET_COUNTRIES("/api/countries/", null,
                Method.GET, new TypeReference<ResponseDto<List<CountryDto>>>(){});

        private final String url;
        /**
         * Raw type, so parseJson can only cast its result to a raw ResponseDto.
         */
        private final TypeReference type;
        private final String contentType;
        private final Method method;

        private Command(String url, String contentType, Method method, TypeReference type) {
            this.url = url;
            this.contentType = contentType;
            this.method = method;
            this.type = type;
        }

        public String url() {
            return url;
        }

        public String contentType() {
            return contentType;
        }

        public Method method() {
            return method;
        }

        public TypeReference type() {
            return type;
        }
    }

    /**
     * For multipart, writes a text part named "data" holding params.getBytes(), then a "file" part
     * if that attribute is set, then the closing delimiter. Otherwise the body is
     * params.getBytes() alone. Example: attributes json and file give two parts, data followed by
     * file.
     */
    private String doPost(Api.Command command, Params params) throws IOException {
        final String crlf = "\r\n";
        final String twoHyphens = "--";
        final String boundary = "*****";

        HttpURLConnection connection = (HttpURLConnection) new URL(host + command.url()).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (command.contentType() != null) {
            connection.setRequestProperty("Content-Type", command.contentType());
        }
        connection.setDoOutput(true);
        connection.setUseCaches(false);

        // Applied after the fixed properties, so a caller header with the same name, such as
        // Content-Type, replaces the value set above.
        for (Map.Entry<String, String> e : params.getHeaders().entrySet()) {
            connection.setRequestProperty(e.getKey(), e.getValue());
        }

        boolean isMultipart;
        if (command.contentType() != null) {
            isMultipart = command.contentType().contains("multipart");
        } else {
            isMultipart = false;
        }

        OutputStream conOut = connection.getOutputStream();
        if (isMultipart) {
            conOut.write((twoHyphens + boundary + crlf).getBytes());
            conOut.write(("Content-Disposition: form-data; name=\"data\"" + crlf).getBytes());
            conOut.write(("Content-Type: text/plain" + crlf).getBytes());
            conOut.write(crlf.getBytes());
            conOut.write(params.getBytes());
            conOut.write(crlf.getBytes());
        } else {
            conOut.write(params.getBytes());
        }

        // The cast throws ClassCastException if "file" holds anything but a byte[]. Without
        // multipart the bytes are never sent.
        byte[] bytes = (byte[]) params.getAttribute("file");
        if (bytes != null && isMultipart) {
            String attachmentName = "file";
            String attachmentFileName = "file";

            conOut.write((twoHyphens + boundary + crlf).getBytes());
            conOut.write(("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\""
                    + attachmentFileName + "\"" + crlf).getBytes());
            conOut.write(crlf.getBytes());
            conOut.write(bytes);
            conOut.write(crlf.getBytes());
        }
        if (isMultipart) {
            // Ends the body with "--*****--" after the last part.
            conOut.write((twoHyphens + boundary + twoHyphens + crlf).getBytes());
        }

        conOut.flush();
        conOut.close();

        boolean success = true;
        InputStream in;
        IOException readException = null;
        // getInputStream throws on an error status; the error stream still lets the body be read
        // and reported. If there is none, the original exception propagates and the error listener
        // is not called.
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            in = connection.getErrorStream();
            if (in == null) {
                throw e;
            }
            readException = e;
            success = false;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int total = connection.getContentLength();
        int current = 0;
        byte[] buff = new byte[1024];
        int read;
        while ((read = in.read(buff)) != -1) {
            out.write(buff, 0, read);
            current += read;
            if (progressListener != null) {
                progressListener.onProgress(total, current);
            }
        }
        out.flush();
        // The body is decoded as UTF-8 and trimmed before it is parsed or reported.
        String result = new String(out.toByteArray(), "UTF-8").trim();
        in.close();
        out.close();
        connection.disconnect();
        // The listener gets the error body only after the whole stream is read and the connection
        // closed. The caller still receives the original IOException, not a parsed response.
        if (!success) {
            if (errorListener != null) {
                errorListener.onError(result);
            }
            throw readException;
        }
        return result;
    }

    private String doGet(Api.Command command, Params params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                host + command.url() + params.getUrlPostfix() + "?" + params.toString()).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestMethod("GET");

        // No body and no Content-Type are sent; all input travels in the URL and these headers.
        for (Map.Entry<String, String> e : params.getHeaders().entrySet()) {
            connection.setRequestProperty(e.getKey(), e.getValue());
        }

        boolean success = true;
        IOException readException = null;
        InputStream in;
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            in = connection.getErrorStream();
            if (in == null) {
                throw e;
            }
            readException = e;
            success = false;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int total = connection.getContentLength();
        int current = 0;
        byte[] buff = new byte[1024];
        int read;
        // Same read loop and error handling as doPost.
        while ((read = in.read(buff)) != -1) {
            out.write(buff, 0, read);
            current += read;
            if (progressListener != null) {
                progressListener.onProgress(total, current);
            }
        }
        out.flush();
        String result = new String(out.toByteArray(), "UTF-8").trim();
        in.close();
        out.close();
        connection.disconnect();
        if (!success) {
            if (errorListener != null) {
                errorListener.onError(result);
            }
            throw readException;
        }
        return result;
    }

    /**
     * Blocks until the whole reply is read and parsed; ApiTask calls it on a background thread.
     * With only POST and GET defined, the default branch is not reached.
     */
    public ResponseDto doCommand(Api.Command command, Params params) throws IOException {
        String response;
        switch (command.method()) {
            case POST:
                response = doPost(command, params);
                break;
            case GET:
                response = doGet(command, params);
                break;
            default:
                throw new RuntimeException("Invalid method type");
        }
        return parseJson(response, command.type());
    }

    /**
     * Builds a new mapper on each call. Unknown JSON fields are ignored rather than failing the
     * bind.
     */
    private <T> ResponseDto parseJson(String jsonString, TypeReference<T> type) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Date fields are parsed as year-month-day hour:minute:second.milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        mapper.setDateFormat(sdf);
        String s = jsonString.replace("\"NULL\"", "null"); // avoids problem with "NULL" strings
        mapper.readTree(s);
        return (ResponseDto) mapper.readValue(s, type);
    }

    public OnInternalErrorListener getOnErrorListener() {
        return errorListener;
    }

    /**
     * The listener may be null; both senders check before calling it.
     */
    public void setOnErrorListener(OnInternalErrorListener errorListener) {
        this.errorListener = errorListener;
    }
}
