package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseResponse;

/**
 * Reply to EditUserRequest.
 */
public class EditUserResponse extends BaseResponse {
}
