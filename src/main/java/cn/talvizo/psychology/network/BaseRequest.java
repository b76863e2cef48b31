/*
 * Base for the app's server calls. A subclass names its response type as the generic argument and
 * supplies the method, the URL and the parsing. This class builds the Volley request, queues it
 * through RequestManager and reports the outcome on the UiBus. One response object is created in
 * the constructor, filled by the success listener and parseData, and posted whether the call
 * succeeds or fails. request() sends the JSON body from getPostBody, and requestPlatform() sends
 * form fields from getParamMap, so each subclass fills only the hook its path reads.
 */
package cn.talvizo.psychology.network;

import android.util.Log;

import cn.talvizo.psychology.R;
import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.bus.UiBus;
import cn.talvizo.psychology.event.auth.AuthErrorEvent;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;

import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public abstract class BaseRequest<T extends BaseResponse> implements IVolleyWorker{

    protected static final String CMD_C2S_QUERY_AUTH = "C2S_QUERY_AUTH";
    protected static final String CMD_S2C_QUERY_AUTH_RESPONSE = "S2C_QUERY_AUTH_RESPONSE";

    /**
     * Command name that subclasses put into their payload. It stays unset unless a subclass
     * constructor assigns it.
     */
    protected String sdkCmd;
    /**
     * One result object per request instance. Sending the same instance twice overwrites this
     * object and posts it again.
     */
    protected T response;

    /**
     * The success listeners copy the reply's errorCode here before parseData runs, so subclasses
     * may read either this field or response.errorCode.
     */
    public int code;
    public String errorMessage;
    public String url;

    /**
     * Per-class tag that is the default for queueing and cancelling, so cancel(getTag()) drops
     * every queued request of that class.
     */
    public final String TAG = getClass().getSimpleName();

    public UiBus uiBus;

    /**
     * Runs before any subclass constructor body, so response already exists when a subclass
     * constructor writes to it.
     */
    public BaseRequest() {
        uiBus = RoboGuice.getInjector(TalvizoContext.getInstance().getContext()).getInstance(UiBus.class);

        response = createResponse();
    }

    // Instantiates the response type given as the subclass's generic argument.
    private T createResponse() {
        try {
            // Works only when the direct superclass is BaseRequest with a concrete type argument;
            // a deeper subclass gets a superclass without type parameters and the cast fails. The
            // response class needs an accessible no-argument constructor, otherwise this returns
            // null.
            ParameterizedType pt = (ParameterizedType)getClass().getGenericSuperclass();
            Class<T> clazz = (Class<T>)pt.getActualTypeArguments()[0];
            return clazz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Cancels every request queued under the tag, including those from other instances that share
     * it.
     */
    public void cancel(String tag) {
        RequestManager.getInstance(TalvizoContext.getInstance().getContext()).cancelAll(tag);
    }

    public Response.ErrorListener getErrorLis() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                postError(error);
            }
        };
    }

    /**
     * Supplies the form fields for requestPlatform; null here means none.
     */
    public Map<String, String> getParamMap() {
        return null;
    }

    /**
     * Form-encoded path. The StringRequest posts getParams and adds no headers, so unlike
     * getVolleyRequest it sends no session cookie.
     */
    protected Request getPlatformRequest(final Map<String, String> params) {
        return new StringRequest(getMethod(), getUrl(),getStringSuccessLis(),getErrorLis()) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
    }

    public String getPostBody() {
        return null;
    }

    /**
     * Volley's default policy with a 5000 ms initial timeout, zero retries and a backoff
     * multiplier of 1.0. A slow server therefore fails once, after about five seconds, as a
     * TimeoutError.
     */
    public RetryPolicy getRetryPolicy() {
        return new DefaultRetryPolicy(5000, 0,  1.0f);
    }

    /**
     * Listener for requestPlatform. The raw text must parse as a JSON object, otherwise the
     * JSONException becomes a ParseError. A reply of {"errorCode":200} gives code 200 and an empty
     * errorMessage, because optInt and optString default to 0 and empty text.
     */
    public Response.Listener<String> getStringSuccessLis() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    code = jsonObject.optInt("errorCode");
                    errorMessage = jsonObject.optString("errorMessage");

                    BaseRequest.this.response.errorCode = code;
                    BaseRequest.this.response.errorMessage = errorMessage;

                    parseData(jsonObject);


                    // The result is marked SUCCESS whatever errorCode holds, so subscribers read
                    // the server's own verdict from errorCode.
                    postSuccess(BaseRequest.this.response);
                } catch (JSONException e) {
                    postError(new ParseError(e));
                }
            }
        };
    }

    /**
     * Listener for request(): the same steps as the string listener, applied to the already-parsed
     * JSON reply.
     */
    public Response.Listener<JSONObject> getSuccessLis() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    code = response.optInt("errorCode");
                    errorMessage = response.optString("errorMessage");

                    BaseRequest.this.response.errorCode = code;
                    BaseRequest.this.response.errorMessage = errorMessage;

                    parseData(response);


                    postSuccess(BaseRequest.this.response);
                } catch (JSONException e) {
                    postError(new ParseError(e));
                }
            }
        };
    }

    /**
     * Pairs the cookie-carrying request with a RequestFuture so a caller can wait on the reply.
     * The request is not queued here, and nothing here parses or posts the reply.
     */
    public Request<JSONObject> getSyncRequest(RequestFuture<JSONObject> future, Response.ErrorListener errorListener){
        return new AuthJsonObjectRequest(getMethod(), getUrl(), getPostBody(), future, errorListener);
    }

    public String getTag() {
        return TAG;
    }

    /**
     * JSON path used by request(). The body comes from getPostBody and the session cookie from
     * AuthJsonObjectRequest.
     */
    protected Request getVolleyRequest() {
        return new AuthJsonObjectRequest(getMethod(), getUrl(), getPostBody(), getSuccessLis(),getErrorLis());
    }

    public boolean isQueueRequest() {
        return false;
    }



    protected abstract int getMethod();

    protected abstract String getUrl();

    /**
     * Called only after errorCode and errorMessage are stored. A JSONException thrown here turns
     * the whole reply into a ParseError posted through postError.
     */
    protected abstract void parseData(JSONObject jsonObject) throws JSONException;

    /**
     * Maps the Volley error class to a localized message, stores it with result ERROR and posts
     * the response. An auth failure also posts an AuthErrorEvent first. Any error class not
     * listed, including a plain VolleyError, gets the unknown-error text.
     */
    private void postError(VolleyError error) {
        error.printStackTrace();
        Log.e(TAG, "postError: ---> " + error.networkResponse+ " ; " + error.getNetworkTimeMs());
        Log.e(TAG, "postError: ---> " + error);
        String message = "";
        if (error instanceof AuthFailureError) {
            message = TalvizoContext.getInstance().getString(R.string.network_authfailureerror);
            uiBus.post(new AuthErrorEvent(message));
        }else if(error instanceof TimeoutError){
            message = TalvizoContext.getInstance().getString(R.string.network_time_out);
        }else if (error instanceof ServerError){
            message = TalvizoContext.getInstance().getString(R.string.network_servererror);
        }else if (error instanceof NoConnectionError){
            message = TalvizoContext.getInstance().getString(R.string.network_noconnectionerror);
        }else if(error instanceof ParseError){
            message = TalvizoContext.getInstance().getString(R.string.network_parseerror);
        }else {
            message = TalvizoContext.getInstance().getString(R.string.network_unknow);
        }

        response.result = BaseResponse.Result.ERROR;
        response.errorMessage = message;
        uiBus.post(response);
    }

    /**
     * Skips posting when the response object could not be created.
     */
    private void postSuccess(T response) {
        if(response==null){
            return;
        }

        response.result = BaseResponse.Result.SUCCESS;
        uiBus.post(response);
        Log.d(TAG, "TEST:[D]:postSuccess jsonObject:" +uiBus+response);
    }

    public void request() {
        request(getTag());
    }

    /**
     * Builds a new Volley request on every call and queues it under the given tag, so cancel with
     * the same tag can find it.
     */
    public void request(String tag) {
        Request request = getVolleyRequest();
        if (getPostBody() != null) {
            try {
                Log.e(getTag(), " body:"+new String(request.getBody()));
            } catch (AuthFailureError e) {
                e.printStackTrace();
            }
        }
        request.setRetryPolicy(getRetryPolicy());
        Log.d(getTag(), " retry policy:" + getRetryPolicy().getClass().getSimpleName());
        RequestManager.getInstance(TalvizoContext.getInstance().getContext()).addToQueue(request, tag);
    }

    public void requestPlatform() {
        requestPlatform(getTag());
    }
    /**
     * The fields from getParamMap are captured when the request is built, so subclass fields
     * changed after this call are not sent.
     */
    public void requestPlatform(String tag) {
        Request request = getPlatformRequest(getParamMap());
        request.setRetryPolicy(getRetryPolicy());
        Log.d(getTag(), "requestPlatform  retry policy:" + getRetryPolicy().getClass().getSimpleName());
        try {
            if (request.getBody() != null) {
                Log.e(getTag(), " body:"+new String(request.getBody()));
                Log.e(getTag(), " body:"+Arrays.toString(request.getBody()));
            }
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }
        RequestManager.getInstance(TalvizoContext.getInstance().getContext()).addToQueue(request, tag);
    }
    public boolean useOwnController() {
        return false;
    }

    /**
     * These two-argument forms default to 0, 0 and empty text.
     */
    protected static int getIntValue(JSONObject jsonObject, String name) {
        return getIntValue(jsonObject, 0, name);
    }

    protected static long getLongValue(JSONObject jsonObject, String name) {
        return getLongValue(jsonObject, 0, name);
    }

    protected static String getStringValue(JSONObject jsonObject, String name) {
        return getStringValue(jsonObject, "", name);
    }

    /**
     * Returns defaultValue when the key is missing or its value cannot be read as an int. For
     * example, {"n":"x"} with name n gives the default.
     */
    protected static int getIntValue(JSONObject jsonObject, int defaultValue, String name) {
        try {
            return jsonObject.getInt(name);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    protected static long getLongValue(JSONObject jsonObject, int defaultValue, String name) {
        try {
            return jsonObject.getLong(name);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    protected static String getStringValue(JSONObject jsonObject, String defaultValue, String name) {
        try {
            return jsonObject.getString(name);
        } catch (JSONException e) {
            return defaultValue;
        }
    }
}
