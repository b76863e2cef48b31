/*
 * Asks the server to authorize an app id and reads back a token, an auth result and an expiry. It
 * fills only getParamMap, so it is sent through requestPlatform as the form fields sdkCmd and
 * sdkContent, where sdkContent is JSON text holding appId.
 */
package cn.talvizo.psychology.network.request;

import android.text.TextUtils;
import android.util.Log;

import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.DateUtils;
import cn.talvizo.psychology.utils.MyLog;

import com.android.volley.Request;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthRequest extends BaseRequest<AuthResponse> {
	public AuthRequest(String appId) {
		// The command constant set here becomes the sdkCmd form field.
		sdkCmd = CMD_C2S_QUERY_AUTH;
		this.appId = appId;
	}

	public String appId;

	@Override
	protected int getMethod() {
		return Request.Method.POST;
	}

	@Override
	public Map<String, String> getParamMap() {
		Map<String, String> map = new LinkedHashMap<>();
		JSONObject content = new JSONObject();
		try {
			content.put("appId", appId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		map.put("sdkCmd", sdkCmd);
		map.put("sdkContent", content.toString());
		Log.e(TAG,"map>>>"+map.toString());
		Log.e(TAG,"content>>>"+content.toString());
		return map;
	}

	@Override
	protected String getUrl() {
		String params;
		if (TextUtils.isEmpty("")){
			params = "https://api.service.example:10080/loginapi/1.0/sdk/authorize";
		}else {
			params = "https://api.service.example:10080/loginapi/1.0/sdk/authorize?token="+"";
		}

		MyLog.debug(TAG, ":[D]:Url :"+params);
		return params;
	}

	@Override
	protected void parseData(JSONObject jsonObject) throws JSONException {
		// Reply fields are read only when errorCode is 200 and data.sdkCmd matches the expected
		// response command. Otherwise the response is still posted as a success, with the token
		// and expiry unset.
		if (200 == response.errorCode){
			JSONObject data = jsonObject.getJSONObject("data");
			Log.d(TAG, "parseData: "+jsonObject);
			if (CMD_S2C_QUERY_AUTH_RESPONSE.equals(getStringValue(data,"sdkCmd"))){
				JSONObject content = data.getJSONObject("sdkContent");

				response.token = content.optString("token");
				// getInt throws when authResult is missing, which turns the reply into a
				// ParseError.
				response.authResult = content.getInt("authResult");
				long expireTime = DateUtils.parseDateTime(content.optString("expireTime",""));
				// An expiry that parses to 0 is rejected by throwing, so postError reports a parse
				// error instead of posting a token without a usable expiry.
				if (0==expireTime){
					throw new JSONException("illegal expire time");
				}
				response.expireTime = expireTime;
			}
		}
	}

}
