/*
 * Adds to the base envelope the playback url and the libId that belongs to it.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseResponse;

/**
 * Reply to PlayVideoRequest, the address of the video to play.
 */
public class PlayVideoResponse extends BaseResponse {
    public String url;
    public int libId;
}
