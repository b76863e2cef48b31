package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseResponse;

/**
 * Reply to RemoveFollowerRequest.
 */
public class RemoveFollowerResponse extends BaseResponse {
}
