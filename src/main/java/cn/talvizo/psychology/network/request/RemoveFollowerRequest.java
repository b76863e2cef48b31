/*
 * Unbinds a third-party follower with a GET request; the base class reads getMethod and getUrl,
 * and parseData leaves the response untouched.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;

import com.android.volley.Request;

import org.json.JSONObject;

/**
 * Description : 接入第三方数据 数据解除绑定
 */

public class RemoveFollowerRequest extends BaseRequest<RemoveFollowerResponse> {

    private String followerId;

    public RemoveFollowerRequest(String followerId) {
        this.followerId = followerId;
    }

    @Override
    protected int getMethod() {
        return Request.Method.GET;
    }

    @Override
    protected String getUrl() {
        // The id is appended unencoded after a slash, so a null id yields the literal segment
        // null.
        return Constants.removeBindUrl + "/" + followerId;
    }

    @Override
    protected void parseData(JSONObject data) {

    }

}
