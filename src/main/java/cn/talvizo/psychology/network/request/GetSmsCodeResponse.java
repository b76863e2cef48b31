package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseResponse;

/**
 * Reply to GetSmsCodeRequest and GetUnsubscribeSmsCodeRequest.
 */
public class GetSmsCodeResponse extends BaseResponse {
}
