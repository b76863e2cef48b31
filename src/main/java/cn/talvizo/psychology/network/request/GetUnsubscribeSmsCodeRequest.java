/*
 * Requests an SMS code for unsubscribing, sending phone and the stored username as a JSON body.
 * The code returned in data is kept on TalvizoContext.
 */
package cn.talvizo.psychology.network.request;

import android.util.Log;

import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUnsubscribeSmsCodeRequest extends BaseRequest<GetSmsCodeResponse> {

    public String phone;

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public String getPostBody() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("phone", phone);
            obj.put("username", TalvizoContext.getInstance().getUsername());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    @Override
    protected String getUrl() {
        return Constants.deleteUserSmsCodeUrl;
    }

    @Override
    protected void parseData(JSONObject jsonObject) {
        if (response.errorCode == 200){

            // This local shadows the code field. A missing or non-integer data gives 0, and that 0
            // is still stored.
            int code = getIntValue(jsonObject,"data");

            Log.d("DEBUG", "GetUnsubscribeSmsCodeRequest code ==="+code);

            TalvizoContext.getInstance().setUnsubscribeCode(code);
        }
    }

}
