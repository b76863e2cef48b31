package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseResponse;

/**
 * Reply to SendDeviceTokenRequest.
 */
public class SendDeviceTokenResponse extends BaseResponse {
}
