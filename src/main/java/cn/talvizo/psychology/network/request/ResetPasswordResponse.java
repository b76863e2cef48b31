package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseResponse;

/**
 * Reply to ResetPasswordRequest.
 */
public class ResetPasswordResponse extends BaseResponse {
}
