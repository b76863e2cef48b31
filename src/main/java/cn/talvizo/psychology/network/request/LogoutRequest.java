package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;

import org.json.JSONObject;

public class LogoutRequest extends BaseRequest<LogoutResponse> {
    @Override
    protected int getMethod() {
        return 0;
    }

    @Override
    protected String getUrl() {
        return Constants.logoutUrl;
    }

    @Override
    protected void parseData(JSONObject response) {

    }
}
