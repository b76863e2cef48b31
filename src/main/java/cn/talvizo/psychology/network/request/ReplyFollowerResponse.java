package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseResponse;

/**
 * Reply to ReplyFollowerRequest.
 */
public class ReplyFollowerResponse extends BaseResponse {
}
