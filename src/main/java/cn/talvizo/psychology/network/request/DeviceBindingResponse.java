/*
 * Adds the bound device's id and the user's vip flag to the base envelope.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseResponse;

/**
 * Reply to DeviceBindingRequest.
 */
public class DeviceBindingResponse extends BaseResponse {
    public String deviceId;
    public boolean vip;
}
