/*
 * Adds to the base envelope only the list of ShowPlatform entries; it is null until the reply
 * fills it.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.bean.ShowPlatform;
import cn.talvizo.psychology.network.BaseResponse;

import java.util.List;

/**
 * Reply to BindingQueryRequest, the platforms the phone number can be bound to.
 */
public class BindingQueryResponse extends BaseResponse {
    public List<ShowPlatform> platforms;
}
