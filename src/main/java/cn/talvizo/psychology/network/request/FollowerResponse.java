/*
 * Adds only the list of FollowerInfo entries to the base envelope; it is null until the reply sets
 * it.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.bean.FollowerInfo;
import cn.talvizo.psychology.network.BaseResponse;

import java.util.List;

/**
 * Reply to FollowerRequest, the followers bound to the user.
 */
public class FollowerResponse extends BaseResponse {
    public List<FollowerInfo> followers;
}
