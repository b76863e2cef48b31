/*
 * Same payload as HistoryDataResponse, but the list is named results instead of trainingResults.
 */
package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.mind.engine.TrainingResult;
import cn.talvizo.psychology.network.BaseResponse;

import java.util.ArrayList;

/**
 * Reply to HistoryDataRequest2, the user's training results.
 */
public class HistoryDataResponse2 extends BaseResponse {
    public ArrayList<TrainingResult> results;
}
