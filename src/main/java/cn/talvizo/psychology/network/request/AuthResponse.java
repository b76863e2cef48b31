/*
 * Public-field holder; the base class supplies result and the error fields, and this class adds
 * the token payload.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseResponse;

/**
 * Reply to AuthRequest: the SDK token, its expiry time in ms and the auth result.
 */
public class AuthResponse extends BaseResponse {
    public String token;
    public int authResult;
    public long expireTime;
}
