/*
 * Deletes the user's account by POSTing the username and verification code as JSON. Callers set
 * both public fields first, and parseData reads nothing from the reply.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 注销账户接口
 */

public class UnsubscribeRequest extends BaseRequest<UnsubscribeResponse> {

    public String username, code;

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public String getPostBody() {
        // A null username or code is dropped from the object by put, so the server sees the key
        // missing rather than null.
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("username", username);
            postBody.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postBody.toString();
    }

    @Override
    protected String getUrl() {
        return Constants.removeUserUrl;
    }

    @Override
    protected void parseData(JSONObject data) {

    }

}
