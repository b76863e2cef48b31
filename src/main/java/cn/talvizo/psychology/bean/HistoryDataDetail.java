/*
 * Plain mutable holder for one history record: time and duration text, a calculated score, a
 * result and many measurement values, filled in field by field by callers.
 */
package cn.talvizo.psychology.bean;

import java.util.LinkedHashMap;

public class HistoryDataDetail {
    public String time;
    public String duration;
    public int calculatedScore;
    public int result;
    public String progressScore;
    public int percent;

    //里面的集合
    public LinkedHashMap<Integer, Integer> mScoreMap;


    public int heartRate;
    public int hrvValidation;
    public int autoNervesBalance;
    public int autoNervesActive;
    public int relax;
    public int physicalStress;
    public int resistance;
    public int mentalStress;
    public int stress;
    public int tired;
    public int stability;

    public int gamescore;
    public int score;


    public HistoryDataDetail() {
    }

    /**
     * Sets only these three fields; the numbers keep 0, the other references stay null and isTest
     * stays false.
     */
    public HistoryDataDetail(String time, String duration, int calculatedScore) {
        this.time = time;
        this.duration = duration;
        this.calculatedScore = calculatedScore;
    }

    /**
     * Defaults to false unless a caller sets it.
     */
    public boolean isTest = false;
}
