/*
 * Resets a password by POSTing the phone, the verification code and the new password as JSON.
 * There is no constructor, so the caller must assign the three public fields before the request is
 * sent.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 重设密码接口
 */

public class ResetPasswordRequest extends BaseRequest<ResetPasswordResponse> {

    public String phone, code, password;

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public String getPostBody() {
        // A field that is still null is removed by put rather than written as null, so the body
        // simply lacks that key.
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("phone", phone);
            postBody.put("code", code);
            postBody.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postBody.toString();
    }

    @Override
    protected String getUrl() {
        return Constants.resetPasswordUrl;
    }

    @Override
    protected void parseData(JSONObject data) {
    }

}
