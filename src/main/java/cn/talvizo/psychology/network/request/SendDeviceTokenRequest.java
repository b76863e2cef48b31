/*
 * Registers this device's push token for the current user with a JSON POST. The user id is read
 * from the shared TalvizoContext when the object is constructed, not when the body is built.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;

import com.android.volley.Request;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 发送设备token给服务端
*/

public class SendDeviceTokenRequest extends BaseRequest<SendDeviceTokenResponse> implements Serializable {

    /**
     * The id is captured once at construction, so a request built before login carries whatever
     * user id the context held at that moment.
     */
    @SerializedName("user_id")
    public String userId = TalvizoContext.getInstance().getUserId();

    @SerializedName("device_token")
    public String deviceToken;

    public SendDeviceTokenRequest(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public String getPostBody() {
        // The keys are written by hand and match the SerializedName names on the fields.
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("user_id", userId);
            postBody.put("device_token", deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postBody.toString();
    }

    @Override
    protected String getUrl() {
        return Constants.deviceTokenUrl;
    }

    @Override
    protected void parseData(JSONObject data) {

    }

}
