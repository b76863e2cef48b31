/*
 * Activates the user on one platform instance. It posts userId, serialNum, userPhone and instId as
 * form fields through requestPlatform, with the session token in the URL query.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.network.BaseRequest;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BindingPlatformRequest extends BaseRequest<BindingPlatformResponse> {

	public BindingPlatformRequest(String serialNum, int instId) {
		this.serialNum = serialNum;
		this.instId = instId;
		// Copied into the response at construction, so a subscriber can tell which platform a
		// posted result belongs to, even on error.
		response.id = instId;
	}

	public String serialNum;
	public int instId;

	@Override
	protected int getMethod() {
		return Request.Method.POST;
	}

	@Override
	public Map<String, String> getParamMap() {
		Map<String, String> map = new HashMap<>();
		map.put("userId", TalvizoContext.getInstance().getUserId());
		map.put("serialNum", serialNum);
		map.put("userPhone", TalvizoContext.getInstance().getPhoneNumber());
		map.put("instId", String.valueOf(instId));
		return map;
	}

	@Override
	protected String getUrl() {
		return "https://api.service.example:10080/sdk/1.0/api/user/activation?token="+ TalvizoContext.getInstance().getToken();
	}



	@Override
	protected void parseData(JSONObject jsonObject)   {
		// 100014 is also treated as a successful binding
		if (200==response.errorCode || 100014==response.errorCode){
			// Any other code leaves success as the response class initialized it.
			response.success = true;
		}
    }
}
