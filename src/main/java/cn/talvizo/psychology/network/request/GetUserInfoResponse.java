/*
 * Holds the profile strings from the reply next to the base result and error fields; each is null
 * until filled.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseResponse;

/**
 * Reply to GetUserInfoRequest, the user's basic profile.
 */
public class GetUserInfoResponse extends BaseResponse {
    public String name;
    public String gender;
    public String birthday;
    public String phoneNumber;
    public String email;
}
