/*
 * Removes a device binding by POSTing the current user id and the instance id as form parameters
 * to a URL that carries the session token. When the error code is 200, it marks the inherited
 * response as successful.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.network.BaseRequest;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UnbindDeviceRequest extends BaseRequest<UnbindDeviceResponse>{

    public int instId;
    public UnbindDeviceRequest(int id) {
        // The id is also copied onto the inherited response, so the result carries the binding it
        // concerns.
        response.id = id;
        instId = id;
    }

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public Map<String, String> getParamMap() {
        Map<String, String> map = new HashMap<>();
        map.put("userId", TalvizoContext.getInstance().getUserId());
        map.put("instId", String.valueOf(instId));
        return map;
    }

    @Override
    protected String getUrl() {
        return "https://api.example:10080/sdk/1.0/api/user/removeBinding?token=" + TalvizoContext.getInstance().getToken();
    }

    @Override
    protected void parseData(JSONObject data) {
        if (response.errorCode == 200) {
            response.success = true;
        }
    }
}
