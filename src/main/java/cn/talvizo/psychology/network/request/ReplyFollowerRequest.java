/*
 * Answers a pending third-party binding request by POSTing the wechatId and an accept-or-refuse
 * flag as a JSON body to a fixed URL. Both values are fixed at construction, and nothing is read
 * back from the reply.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 第三方数据绑定请求同意或拒绝
 */

public class ReplyFollowerRequest extends BaseRequest<ReplyFollowerResponse> {

    boolean reply;
    String wechatId;

    public ReplyFollowerRequest(String wechatId, boolean reply) {
        this.wechatId = wechatId;
        this.reply = reply;
    }

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public String getPostBody() {
        // The endpoint receives the keys wechat_id and reply; reply goes out as a JSON boolean,
        // not as a string.
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("wechat_id", wechatId);
            postBody.put("reply", reply);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postBody.toString();
    }

    @Override
    protected String getUrl() {
        return Constants.replyBindUrl;
    }

    @Override
    protected void parseData(JSONObject data) {

    }

}
