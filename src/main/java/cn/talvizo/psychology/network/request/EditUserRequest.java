/*
 * Updates the current user's profile through request(). The JSON body is built from whichever
 * public fields the caller set before sending. The reply carries nothing beyond errorCode and
 * errorMessage.
 */
package cn.talvizo.psychology.network.request;

import android.text.TextUtils;

import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserRequest extends BaseRequest<EditUserResponse> {

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public String getPostBody() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("user_id", TalvizoContext.getInstance().getUserId());
            // Fields left null or empty are omitted from the body, so only the values the caller
            // set are sent; user_id is always included.
            if (!TextUtils.isEmpty(name)){
                obj.put("name", name);
            }
            if (!TextUtils.isEmpty(gender)){
                obj.put("gender", gender);
            }
            if (!TextUtils.isEmpty(birthday)){
                obj.put("birthday", birthday);
            }
            if (!TextUtils.isEmpty(phoneNum)){
                obj.put("phone_num", phoneNum);
            }
            if (!TextUtils.isEmpty(email)){
                obj.put("email", email);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    @Override
    protected String getUrl() {
        return Constants.editUserUrl;
    }

    @Override
    protected void parseData(JSONObject jsonObject) {
    }

    public String name;
    public String gender;
    public String birthday;
    public String phoneNum;
    public String email;
}
