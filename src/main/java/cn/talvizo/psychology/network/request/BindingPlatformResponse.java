/*
 * Adds to the base envelope the platform id and a success flag for the binding attempt.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseResponse;

/**
 * Reply to BindingPlatformRequest; id is the platform the request was sent for.
 */
public class BindingPlatformResponse extends BaseResponse {
    public int id;
    public boolean success;
}
