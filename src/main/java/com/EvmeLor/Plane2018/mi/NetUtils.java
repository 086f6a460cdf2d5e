/*
 * Sends form-encoded POST requests asynchronously through one OkHttp client owned by a
 * process-wide singleton. The outcome goes to a caller-supplied MyNetCall. Each map entry becomes
 * one form field. OkHttp runs the call and hands its failure or response callback straight to
 * myNetCall, unchanged.
 */
package com.EvmeLor.Plane2018.mi;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetUtils {

    private static final NetUtils instance = new NetUtils();
    /**
     * This field is not final, so WXEntryActivityTest replaces it by reflection with a client that
     * reroutes every request to a MockWebServer.
     */
    private OkHttpClient client = new OkHttpClient();

    public static NetUtils getInstance() {
        return instance;
    }

    /**
     * 异步 POST 表单
     */
    public void postDataAsynToNet(String url, Map<String, String> pairs, final MyNetCall myNetCall) {
        FormBody.Builder body = new FormBody.Builder();
        // An empty map gives an empty form body, and a null map throws here before any request is
        // built.
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            body.add(pair.getKey(), pair.getValue());
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                myNetCall.failed(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                myNetCall.success(call, response);
            }
        });
    }

    public interface MyNetCall {
        /**
         * This is invoked from OkHttp's callback rather than the caller's thread, so the
         * implementation must switch threads itself for UI work.
         */
        void success(Call call, Response response) throws IOException;

        void failed(Call call, IOException e);
    }
}
