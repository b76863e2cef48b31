package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseResponse;

/**
 * Reply to LogoutRequest.
 */
public class LogoutResponse extends BaseResponse {
}
