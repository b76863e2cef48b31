/*
 * Fetches the video catalogue with a GET to a fixed URL and, when the base request's code is 200,
 * fills the response with two video lists taken from the reply's data object: "play" and
 * "trailer".
 */
package cn.talvizo.psychology.network.request;

import android.util.Log;

import cn.talvizo.psychology.bean.Video;
import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVideoListRequest extends BaseRequest<GetVideoListResponse> {
    @Override
    protected int getMethod() {
        return Request.Method.GET;
    }

    @Override
    protected String getUrl() {
        String url = Constants.videoListUrl;
        Log.e("GetVideoListRequest", "GetVideoListRequest  getUrl() >>>"+ url);
        return url;
    }

    @Override
    protected void parseData(JSONObject response) throws JSONException {
        if (code == 200) {
            Gson gson = new Gson();
            // Gson needs the anonymous TypeToken subclass to keep the List<Video> element type at
            // runtime; each array is turned back into text and deserialized in one pass.
            this.response.playVideos = gson.fromJson(response.getJSONObject("data").getJSONArray("play").toString(), new TypeToken<List<Video>>() {
            }.getType());
            this.response.noticeVideos = gson.fromJson(response.getJSONObject("data").getJSONArray("trailer").toString(), new TypeToken<List<Video>>() {
            }.getType());
        }
    }
}
