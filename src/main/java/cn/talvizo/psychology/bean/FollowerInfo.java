/*
 * Plain holder for a follower's id, name, icon address, request state and time, with public fields
 * and setters; only userId has a getter.
 */
package cn.talvizo.psychology.bean;

/**
 * A follower bound to the user. type 0 is a request still waiting for a reply.
 */
public class FollowerInfo {
    public String userId;
    public String name;
    public String iconUrl;
    public int type;
    public String time;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
