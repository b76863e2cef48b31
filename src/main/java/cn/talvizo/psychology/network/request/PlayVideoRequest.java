/*
 * Resolves a video id to a playable URL with a GET and, on code 200, stores the URL and the
 * library id from the reply's data object.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayVideoRequest extends BaseRequest<PlayVideoResponse> {
    String videoId;

    public PlayVideoRequest(String videoId) {
        this.videoId = videoId;
    }

    @Override
    protected int getMethod() {
        return Request.Method.GET;
    }

    @Override
    protected String getUrl() {
        // The id is appended to the base URL as it is, with no separator or encoding added.
        return Constants.videoUrlsUrl + videoId;
    }

    @Override
    protected void parseData(JSONObject response) throws JSONException {
        if (code == 200) {
            JSONObject data = response.getJSONObject("data");
            this.response.url = data.getString("url");
            this.response.libId = data.getInt("lib_id");
        }
    }
}
