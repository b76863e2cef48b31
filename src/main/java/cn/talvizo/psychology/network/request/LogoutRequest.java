/*
 * Sends a GET to the logout URL; parseData reads nothing from the reply.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;

import com.android.volley.Request;

import org.json.JSONObject;

public class LogoutRequest extends BaseRequest<LogoutResponse> {
    @Override
    protected int getMethod() {
        return Request.Method.GET;
    }

    @Override
    protected String getUrl() {
        return Constants.logoutUrl;
    }

    @Override
    protected void parseData(JSONObject response) {

    }
}
