/*
 * Sends form-encoded POSTs asynchronously through one shared OkHttp client, so all calls share its
 * connection pool and threads.
 */
package cn.norrovia.idcheck.tools;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Form posts to the authentication service; the answer comes to the callback on OkHttp's thread.
 */
public class IdCheckHttp {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static void doPost(String url, Map<String, String> params, Callback callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // A null value is sent as an empty field, since FormBody.Builder.add takes no null.
            body.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
        }
        CLIENT.newCall(new Request.Builder().url(url).post(body.build()).build()).enqueue(callback);
    }
}
