/*
 * Asks the server to send an SMS code to phone, posted as a JSON body through request(). The reply
 * is judged only by errorCode.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSmsCodeRequest extends BaseRequest<GetSmsCodeResponse> {

    public String phone;

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public String getPostBody() {
        JSONObject obj = new JSONObject();
        try {
            // Set phone before calling request(); a null phone drops the key and sends {}.
            obj.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    @Override
    protected String getUrl() {
        return Constants.smsCodeUrl;
    }

    @Override
    protected void parseData(JSONObject jsonObject) {
    }

}
