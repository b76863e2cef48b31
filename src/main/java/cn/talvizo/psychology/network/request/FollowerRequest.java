/*
 * Fetches a follower list with a GET to Constants.weixinBindListUrl and turns each data entry into
 * a FollowerInfo on the response. It has no body or form fields and goes through request(), which
 * sends the session cookie.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.bean.FollowerInfo;
import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;

import com.android.volley.Request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowerRequest extends BaseRequest<FollowerResponse> {

    @Override
    protected int getMethod() {
        return Request.Method.GET;
    }

    @Override
    protected String getUrl() {
        return Constants.weixinBindListUrl;
    }


    @Override
    protected void parseData(JSONObject jsonObject) throws JSONException {
        if (response.errorCode == 200) {
            // data must be an array. A missing or mistyped entry field throws partway through, and
            // postError then posts the same response with the entries read so far already in
            // followers.
            JSONArray array = jsonObject.getJSONArray("data");
            response.followers = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                FollowerInfo follower = new FollowerInfo();
                follower.setIconUrl(obj.getString("headurl"));
                follower.setName(obj.getString("nick_name"));
                follower.setUserId(obj.getString("id"));
                follower.setType(obj.getInt("state"));
                follower.setTime(obj.getString("time_bind"));
                response.followers.add(follower);
            }
        }
    }
}
