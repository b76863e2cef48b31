/*
 * Carries the results in an ArrayList named trainingResults, next to the base result and error
 * fields.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.mind.engine.TrainingResult;
import cn.talvizo.psychology.network.BaseResponse;

import java.util.ArrayList;

/**
 * Reply to HistoryDataRequest, the user's training results.
 */
public class HistoryDataResponse extends BaseResponse {
    public ArrayList<TrainingResult> trainingResults;
}
