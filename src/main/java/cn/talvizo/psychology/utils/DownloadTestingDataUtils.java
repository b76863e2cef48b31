/*
 * Turns TrainingResult records into scores and history rows. Each record score is a 0.7/0.3
 * weighted sum of a stress term and a second term; averageScore averages those over a list, and
 * averageByDate first groups results by a key cut from the formatted start time, then averages
 * each group. toHistoryDetails copies every result's measurements into a HistoryDataDetail with
 * formatted start time, duration and computed score, and sortDates orders keys numerically.
 */
package cn.talvizo.psychology.utils;

import cn.talvizo.psychology.bean.HistoryDataDetail;
import cn.talvizo.psychology.mind.engine.TrainingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadTestingDataUtils {
    /**
     * 求检测结果的平均分数
     */
    public static float averageScore(List<TrainingResult> itemList) {
        float value = 0;
        for (TrainingResult item : itemList) {
            // Records named "状态检测" use their mental stress index when it is at least 1, otherwise
            // the computed score truncated to int; all other records add their stored score.
            if (item.getProgramName().equals("状态检测")) {
                if (item.getMentalStressIndex() < 1) {
                    value += (int) computeResultScore(item);
                } else {
                    value += item.getMentalStressIndex();
                }
            } else {
                value += item.getScore();
            }
        }
        // An empty list gives 0f / 0, which is NaN.
        return value / itemList.size();
    }


    /**
     * stress 放松度，允许自行确定范围，最大分数 100
     * hrv 心率变异度，允许自行确定范围，最大分数 100
     */
    public static float computeScore(int stress, int hrv) {
        // Worked example, stress 5000 and hrv 2000: 5000 / 100 = 50, |50 - 30| = 20, 20 * 2.5 =
        // 50, (100 - 50) * 0.7 = 35; 2000 / 100f = 20, (100 - 20) * 0.3 = 24; result 59. stress /
        // 100 is integer division, and the stress term reaches 0 once the gap is 40 or more.
        return (float) ((100 - Math.min(40, Math.abs(stress / 100 - 30)) * 2.5) * 0.7 + (100 - hrv / (float) 100) * 0.3);
    }

    public static float calculateScore(int stress, int hrv) {
        // Same result as computeScore.
        return computeScore(stress, hrv);
    }

    public static float computeResult(int stress, int hrv) {
        // Same result as computeScore.
        return computeScore(stress, hrv);
    }
    /**
     * 根据 TrainingResult 的 getStress、getScore 计算分数，权值 w = { 0.7, 0.3}
     */
    public static float computeResultScore(TrainingResult result) {
        int stress = result.getStress();
        int hrv = result.getScore();
        // Same weights without the /100 scaling: stress 50 and score 20 give (100 - 20 * 2.5) *
        // 0.7 + 80 * 0.3 = 35 + 24 = 59; stress 30 earns the full 70 from the first term.
        return (float) ((100 - Math.min(40, Math.abs(stress - 30)) * 2.5) * 0.7 + (100 - hrv) * 0.3);
    }


    /**
     * 训练结果转换成历史训练结果类型
     */
    public static List<HistoryDataDetail> toHistoryDetails(List<TrainingResult> items) {
        List<HistoryDataDetail> details = new ArrayList<>();
        for (TrainingResult result : items) {
            // Duration is whole seconds from integer division of the millisecond difference, and
            // the score is truncated to int.
            HistoryDataDetail detail = new HistoryDataDetail(DateUtils.formatMinute(new Date(result.getStartTime())), DateUtils.formatDuration((result.getEndTime() - result.getStartTime()) / 1000), (int) DownloadTestingDataUtils.computeResultScore(result));
            detail.heartRate = result.getHeartRate();
            detail.resistance = result.getResistance();
            detail.score = result.getScore();
            detail.stress = result.getStress();
            detail.hrvValidation = result.getHrvValid();
            detail.stability = result.getStability();
            detail.relax = result.getRelax();
            detail.mentalStress = result.getMentalStressIndex();
            detail.physicalStress = result.getPhysicalStressIndex();
            detail.autoNervesBalance = result.getAutonomicNervesBalance();
            detail.autoNervesActive = result.getAutonomicNervesActive();
            detail.progressScore = result.getProgressScore();
            detail.gamescore = result.getGamescore();
            details.add(detail);
        }
        return details;
    }



    /**
     * 分日期统计
     */
    public static Map<String, List<TrainingResult>> groupByDate(List<TrainingResult> itemList) {
        Map<String, List<TrainingResult>> dataMap = new HashMap<>();
        for (TrainingResult item : itemList) {
            // Results with the same key share one list; HashMap keeps no particular key order,
            // which is why sortDates exists.
            String key = DateUtils.formatMinute(new Date(item.getStartTime())).substring(5, 10);
            if (dataMap.containsKey(key)) {
                dataMap.get(key).add(item);
            } else {
                List<TrainingResult> value = new ArrayList<>();
                value.add(item);
                dataMap.put(key, value);
            }
        }
        return dataMap;
    }

    /**
     * 求平均值
     */
    public static Map<String, Float> averageByDate(List<TrainingResult> itemList) {
        Map<String, Float> dataMap = new HashMap<>();
        Map<String, List<TrainingResult>> groupData = DownloadTestingDataUtils.groupByDate(itemList);
        for (String key : groupData.keySet()) {
            dataMap.put(key, DownloadTestingDataUtils.averageScore(groupData.get(key)));
        }
        return dataMap;
    }

    /**
     * 按日期升序排序
     */
    public static void sortDates(List<String> dateList) {
        Collections.sort(dateList, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                String str1 = ((String) lhs);
                String str2 = ((String) rhs);
                // Keys are compared as integers after removing dashes, e.g. "03-15" becomes 315
                // and "12-01" becomes 1201, so 315 sorts first; a key with other characters throws
                // NumberFormatException.
                if (Integer.parseInt(str1.replace("-", "")) < Integer.parseInt(str2.replace("-", ""))) {
                    return -1;
                } else if (Integer.parseInt(str1.replace("-", "")) == Integer.parseInt(str2.replace("-", ""))) {
                    return 0;
                } else if (Integer.parseInt(str1.replace("-", "")) > Integer.parseInt(str2.replace("-", ""))) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }
}
