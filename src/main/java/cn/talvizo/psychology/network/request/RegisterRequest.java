/*
 * Creates an account by POSTing the form fields as JSON. On a 200 reply it keeps the username the
 * server returned and the password from this request.
 */
package cn.talvizo.psychology.network.request;

import android.text.TextUtils;

import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest extends BaseRequest<RegisterResponse> {
    public String username;
    public String name;
    public String password;
    public String passwordAgain;
    public String phoneNum;
    public String gender;
    public String birthday;
    public String email;
    public String picture;

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public String getPostBody() {
        // These fields are put unconditionally. org.json's put with a null value removes the key,
        // so an unset field is simply absent from the body.
        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            params.put("name", name);
            params.put("password", password);
            params.put("password_again", passwordAgain);
            params.put("phone_num", phoneNum);
            params.put("gender", gender);
            params.put("birthday", birthday);
            // email and picture are sent only when non-empty, so an empty string is left out too,
            // unlike the fields above.
            if (!TextUtils.isEmpty(email)) {
                params.put("email", email);
            }
            if (!TextUtils.isEmpty(picture)) {
                params.put("picture", picture);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    @Override
    protected String getUrl() {
        return Constants.registerUrl;
    }

    @Override
    protected void parseData(JSONObject jsonObject) throws JSONException {
        if (this.response.errorCode == 200) {
            JSONObject data = jsonObject.getJSONObject("data");
            this.response.username = data.getString("username");
            // The reply carries no password, so it is copied from the request.
            this.response.password = password;
        }
    }
}
