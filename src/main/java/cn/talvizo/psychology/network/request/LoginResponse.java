/*
 * Holds the session id, user id, profile fields, device id and vip flag from a login reply,
 * together with the inherited result and error fields.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseResponse;

/**
 * Reply to LoginRequest, the logged-in user's session and profile.
 */
public class LoginResponse extends BaseResponse {
    public String name;
    public String username;
    public String sessionId;
    public String userId;
    public String photoUrl;
    public String password;
    public String deviceId;
    public boolean vip;
    public int age;
    public String gender;
}
