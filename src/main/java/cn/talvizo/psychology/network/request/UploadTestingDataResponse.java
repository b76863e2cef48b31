/*
 * Adds a data string and an int percent to the base envelope.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseResponse;

/**
 * Reply to UploadTestingDataRequest and UploadTestingDataRequest2.
 */
public class UploadTestingDataResponse extends BaseResponse {
    public String data;
    public int percent;
}
