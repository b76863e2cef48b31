/*
 * Sends a JSON-bodied Volley request that carries the current session as a cookie, and BaseRequest
 * uses it for both its queued calls and its future-based calls. The cookie is rebuilt from
 * TalvizoContext each time Volley asks for headers, so a session id that changes after
 * construction is still picked up.
 */
package cn.talvizo.psychology.network;

import android.util.Log;

import cn.talvizo.psychology.TalvizoContext;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthJsonObjectRequest extends JsonObjectRequest {

    public AuthJsonObjectRequest(int method, String url,
                                 final String body,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Starts from an empty map, so the cookie is the only header this request adds.
        Map<String, String> headers = new HashMap<String, String>();
        String sessionId = TalvizoContext.getInstance().getSessionId();
        String header = "PRESSROUTERPHPSESSID=" + sessionId;
        headers.put("Cookie", header);
        // the session id is a credential and is not written to the log
        Log.w("AuthJsonObjectRequest", "getHeaders: ---> Cookie : header set");
        return headers;
    }

}
