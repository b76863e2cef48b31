/*
 * Binds a device serial number to the current user by sending a JSON body through request(). It
 * reads the device id and the VIP flag back from the reply.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceBindingRequest extends BaseRequest<DeviceBindingResponse> {

	public DeviceBindingRequest(String serialNum) {
		this.serialNum = serialNum;
	}

	public String serialNum;

	@Override
	protected int getMethod() {
		return Request.Method.POST;
	}

	@Override
	public String getPostBody() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("user_id", TalvizoContext.getInstance().getUserId());
			// JSONObject.put with a null value removes the key, so a null serialNum yields a body
			// holding only user_id.
			obj.put("serial_num", serialNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	@Override
	protected String getUrl() {
		return Constants.activationUrl;
	}

	@Override
	protected void parseData(JSONObject jsonObject) throws JSONException {
		if (response.errorCode == 200) {
			// Both fields are required once errorCode is 200. If either is missing, the call
			// throws and the result is posted as a parse error.
			JSONObject data = jsonObject.getJSONObject("data");
			response.deviceId = data.getString("deviceId");
			response.vip = data.getBoolean("vip");
		}
	}

}
