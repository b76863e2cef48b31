/*
 * Logs a user in by POSTing username, password and this device's id as JSON. On a 200 reply it
 * copies the account profile from the reply's data object into the response.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends BaseRequest<LoginResponse> {
    public String username;
    public String password;

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public String getPostBody() {
        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            params.put("password", password);
            // serial_num is taken from TalvizoContext at the moment the body is built.
            params.put("serial_num", TalvizoContext.getInstance().getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    @Override
    protected String getUrl() {
        return Constants.loginUrl;
    }

    @Override
    protected void parseData(JSONObject jsonObject) throws JSONException {
        // Each getString, getBoolean and getInt below throws when its key is missing or of the
        // wrong type. A 200 reply that lacks any field therefore makes parseData throw, after the
        // earlier fields have been set.
        if (this.response.errorCode == 200) {
            JSONObject data = jsonObject.getJSONObject("data");
            this.response.name = data.getString("name");
            this.response.username = data.getString("username");
            this.response.sessionId = data.getString("session_id");
            this.response.userId = data.getString("user_id");
            this.response.photoUrl = data.getString("image");
            // The reply carries no password, so the one from this request is copied, and the
            // response holds the credentials that succeeded.
            this.response.password = password;
            this.response.deviceId = data.getString("serial_num");
            this.response.vip = data.getBoolean("is_vip");
            this.response.age = data.getInt("age");
            this.response.gender = data.getString("gender");
        }
    }
}
