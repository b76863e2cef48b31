/*
 * Two separate Video lists, one for playback and one for trailers; each stays null until the reply
 * sets it.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.bean.Video;
import cn.talvizo.psychology.network.BaseResponse;

import java.util.List;

/**
 * Reply to GetVideoListRequest: the videos to play and the trailers.
 */
public class GetVideoListResponse extends BaseResponse {
    public List<Video> playVideos;
    public List<Video> noticeVideos;
}
