/*
 * Lists the platform instances for the user's phone number and whether each one is bound. The
 * phone is sent as a form field through requestPlatform, and each queryResult entry becomes a
 * ShowPlatform.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.bean.ShowPlatform;
import cn.talvizo.psychology.network.BaseRequest;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindingQueryRequest extends BaseRequest<BindingQueryResponse> {

	@Override
	protected int getMethod() {
		return Request.Method.POST;
	}



	@Override
	public Map<String, String> getParamMap() {
		Map<String, String> map = new HashMap<>();
		map.put("userPhone", TalvizoContext.getInstance().getPhoneNumber());
		return map;
	}



	@Override
	protected String getUrl() {
		return "https://api.service.example:10080/sdk/1.0/api/user/searchByBinding?token="+ TalvizoContext.getInstance().getToken();
	}

	@Override
	protected void parseData(JSONObject jsonObject) throws JSONException {

		// Reads the code field, which the success listener sets to the same value as
		// response.errorCode.
		if (code == 200) {

            JSONObject data = jsonObject.getJSONObject("data");

			if (data != null) {


                List<ShowPlatform> list = new ArrayList<>();

				// A missing queryResult, instName or isBind throws, so the whole reply becomes a
				// ParseError and platforms is never assigned.
				JSONArray jsonArray =  data.getJSONArray("queryResult");
				int len = jsonArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject obj = (JSONObject) jsonArray.get(i);
                    ShowPlatform platform = new ShowPlatform();

                    platform.name = obj.getString("instName");
					try {
						// instId arrives as text: "12" gives 12, while text that is not an integer
						// gives -1.
						platform.id = Integer.parseInt(obj.getString("instId"));
					} catch (Exception e) {
						platform.id = -1;
					}

					// Only the exact text Y counts as bound; "y" or "N" leave isBind false.
					platform.isBind = "Y".equals(obj.getString("isBind"));

                    list.add(platform);
				}

				response.platforms = list;

			}
		}
    }

}
