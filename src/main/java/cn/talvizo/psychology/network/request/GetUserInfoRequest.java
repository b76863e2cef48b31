/*
 * Loads the current user's profile with a GET whose URL is basicInfoUrl followed by the user id,
 * and copies the fields into the response.
 */
package cn.talvizo.psychology.network.request;

import android.text.TextUtils;

import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfoRequest extends BaseRequest<GetUserInfoResponse> {

	@Override
	protected int getMethod() {
		return Request.Method.GET;
	}

	@Override
	protected String getUrl() {
		return Constants.basicInfoUrl + TalvizoContext.getInstance().getUserId();
	}

	@Override
	protected void parseData(JSONObject jsonObject) throws JSONException {
        // Read before the errorCode check, so a reply without a data object ends as a parse error
        // whatever its code.
        JSONObject data = jsonObject.getJSONObject("data");
		if(response.errorCode == 200 ){
            // Every field is required. If one is missing, the call throws and the response is
            // posted as a parse error, with the earlier fields already set.
            response.name = data.getString("name");
            response.gender = data.getString("gender");
            response.birthday = data.getString("birthday");
            response.phoneNumber = data.getString("phone_num");
            response.email = data.getString("email");
            // a JSON null comes back as the text "null"
            if (TextUtils.equals(response.email,"null")){
                response.email = "";
            }
		}

	}

}
