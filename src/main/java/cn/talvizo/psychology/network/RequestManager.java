/*
 * Holds the single Volley RequestQueue that the network classes share, backed by an OkHttp stack.
 * The queue is created lazily on the first add, using the application context stored by the most
 * recent getInstance call. Requests are tagged so that callers can cancel them in groups.
 */
package cn.talvizo.psychology.network;

import android.content.Context;
import android.text.TextUtils;

import cn.talvizo.psychology.network.stack.OkHttpStack;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.squareup.okhttp.OkHttpClient;

public class RequestManager {

    private static Context context;
    private static RequestManager instance;

    private static RequestQueue requestQueue;
    public final String tag = "RequestManager";

    private RequestManager() {

    }

    public static RequestManager getInstance(Context context) {
        // Stores the application context rather than the caller's, so an Activity passed in is not
        // held by the static field.
        RequestManager.context = context.getApplicationContext();
        if (instance == null) {
            synchronized (RequestManager.class) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }

        return instance;
    }

    private RequestQueue getRequestQueue() {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new OkHttpStack(new OkHttpClient()));
        }
        return requestQueue;
    }

    public <T> void enqueue(Request<T> req) {
        addToQueue(req, tag);
    }

    public <T> void addToQueue(Request<T> req, String tag) {
        VolleyLog.d("Adding request to queue: %s", req.getUrl());

        // A null or empty tag falls back to "RequestManager", the same tag that enqueue uses.
        req.setTag(TextUtils.isEmpty(tag) ? RequestManager.this.tag : tag);
        getRequestQueue().add(req);
    }

    public void cancelAll(Object tag) {

        // Before the first add no queue exists, so there is nothing to cancel.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }
}
