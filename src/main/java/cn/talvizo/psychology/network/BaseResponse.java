/*
 * Shared base for all reply classes; subclasses only add public fields for their own payload.
 */
package cn.talvizo.psychology.network;

/**
 * Envelope of every server reply: BaseRequest fills errorCode and errorMessage from the JSON and
 * sets result before posting the response on the UiBus.
 */
public class BaseResponse {

    public enum Result {
        SUCCESS,
        ERROR
    }

    public Result result;
    public int errorCode;
    public String errorMessage;
}
