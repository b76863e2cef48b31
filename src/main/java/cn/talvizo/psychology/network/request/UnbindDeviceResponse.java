/*
 * Same shape as BindingPlatformResponse: a platform id and a success flag.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseResponse;

/**
 * Reply to UnbindDeviceRequest; id is the platform the request was sent for.
 */
public class UnbindDeviceResponse extends BaseResponse {
    public int id;
    public boolean success;
}
