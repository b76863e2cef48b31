/*
 * Adds the username and password strings to the base result and error fields.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseResponse;

/**
 * Reply to RegisterRequest: the registered username and the password that was sent.
 */
public class RegisterResponse extends BaseResponse {
    public String username;
    public String password;
}
