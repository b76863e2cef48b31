/*
 * Maps numeric scores to levels, labels and colors for the indices listed in IndexType. Two styles
 * coexist. Small threshold methods such as getScoreLevel, getStressLabel or getPulseLevel compare
 * a float against hard-coded cut-offs and index into static String or int arrays. In the other
 * style, getLevelDescription picks an EvaluateInfo table by product type and IndexType, and
 * findLevelInfo returns the first row whose threshold is at least the score. All tables and arrays
 * are static fields filled once by the static initializer at the end, which runs before any method
 * can be called.
 */
package cn.talvizo.psychology.utils;

import android.graphics.Color;

public class GetLevelUtils {

    /**
     * Five colors shared by all EvaluateInfo tables; the tables pick from these by index, so
     * reordering them recolors every level.
     */
    public static int[] levelColors;
    private static String[] numericLabels;

    /**
     * Returns a value from 1 to 5 taken from levelValues; each cut-off is exclusive, so 70 gives
     * 4, 70.5 gives 5, and 50 falls in the above-45 branch and gives 4.
     */
    public static int getScoreLevel(float score) {
        if (score > 70) return levelValues[4];
        else if (score > 45) return levelValues[3];
        else if (score > 25) return levelValues[2];
        else if (score > 10) return levelValues[1];
        else return levelValues[0];
    }

    public static int getStressLevel(float score) {
        return getScoreLevel(score);
    }


    /**
     * Selects which table getLevelDescription reads; a constant with no case for the given product
     * type yields null.
     */
    public static enum IndexType {
        //情绪
        index_emotion,
        //压力指数
        index_stress,
        //紧张度
        index_psi_stress,
        //自愈能力
        index_self_healing_power,
        //舒缓指数
        index_relax,
        //平衡指数
        index_balance,
        //专注指数
        index_attention,
        //灵气指数
        index_streefactor,
        //开心指数
        index_happy,
        //分数
        index_trainscore,
        //稳定
        index_stability,
    }

    /**
     * Returns {level, label, color} as strings, or null for an unknown product type, for an index
     * type with no table for that product, or for a score above the table's last threshold. The
     * color is the packed ARGB int, so opaque colors print as negative numbers.
     */
    public static String[] getLevelDescription(int productType, IndexType indexType, int score) {
        EvaluateInfo eval = null;
        switch (productType) {
            case 0:
                // For product 0, emotion and self-healing keep the value set here because the
                // inner switch below has no case for them; stress and psi-stress are replaced from
                // the fallback tables, which hold the same rows, so the result is unchanged.
                switch (indexType) {
                    case index_emotion:
                        eval = findLevelInfo(emotionLevels, score);
                        break;
                    case index_stress:
                        eval = findLevelInfo(stressLevels, score);
                        break;
                    case index_psi_stress:
                        eval = findLevelInfo(psiStressLevels, score);
                        break;
                    case index_self_healing_power:
                        eval = findLevelInfo(selfHealingPowerLevels, score);
                        break;
                }
                // falls through: stress and psi_stress are looked up again in the fallback tables
            case 1:
                switch (indexType) {
                    case index_stress:
                        eval = findLevelInfo(stressLevelsFallback, score);
                        break;
                    case index_psi_stress:
                        eval = findLevelInfo(psiStressLevelsFallback, score);
                        break;
                }
                break;
            case 2:
                switch (indexType) {
                    case index_stress:
                        eval = findLevelInfo(stressLevelsGroup2, score);
                        break;
                    case index_psi_stress:
                        eval =  findLevelInfo(psiStressLevelsGroup2, score);
                        break;
                    case index_self_healing_power:
                        eval =  findLevelInfo(selfHealingPowerLevelsGroup2, score);
                        break;
                }
                break;
            case 3:
                switch (indexType) {
                    case index_psi_stress:
                        eval =  findLevelInfo(psiStressLevelsGroup3, score);
                        break;
                    case index_self_healing_power:
                        eval =  findLevelInfo(selfHealingPowerLevelsGroup3, score);
                        break;
                }
                break;
            case 4:
                switch (indexType) {
                    case index_trainscore:
                        eval =  findLevelInfo(trainScoreLevelsGroup4, score);
                        break;
                }
                break;
            case 5:
                switch (indexType) {
                    case index_trainscore:
                        eval = findLevelInfo(trainScoreLevelsGroup5, score);
                        break;
                }
                break;
            case 6:
                switch (indexType) {
                    case index_trainscore:
                        eval = findLevelInfo(trainScoreLevelsGroup6, score);
                        break;
                }
                break;
            default:
                eval =  null;
        }
        if (eval == null) return null;
        // Example: product 2, index_stress and score 42 pick the row with threshold 50, giving
        // level 1, its label and levelColors[2].
        return new String[]{Integer.toString(eval.level), eval.label, Integer.toString(eval.color)};

    }

    public static String[] getIndexLevel(int productType, IndexType indexType, int score) {
        return getLevelDescription(productType, indexType, score);
    }

    private static int[] levelValues ;
    /**
     * Linear scan that returns the first row whose threshold is at least score, so each table must
     * be sorted by ascending threshold; a negative score matches the first row, and a score above
     * the last threshold gives null. Example with stressLevels: 35 gives level 0, 36 gives level 1
     * and 101 gives null.
     */
    private static EvaluateInfo findLevelInfo(EvaluateInfo[] levelInfos, int score) {
        if (levelInfos == null || levelInfos.length <= 0) return null;

        // find level val
        for (int i = 0; i < levelInfos.length; i++) {
            EvaluateInfo info = levelInfos[i];
            if (info.threshold >= score) {
                return info;
            }
        }
        return null;
    }

    private static EvaluateInfo[] emotionLevels;

    //情绪指数
    public static String getEmotionLabel(float score) {
        // The cut-offs are exclusive: above 99 is high, above 59 up to 99 is normal, and 59 or
        // less is low, so 59.5 already counts as normal.
        if (score > 99) return "高";
        else if (score > 59) return "正常";
        return "低";
    }

    public static String getHeartRateLevel(float heartRate) {
        // Applies the emotion cut-offs to a heart rate unchanged, so 72 gives the normal label.
        return getEmotionLabel(heartRate);
    }

    private static EvaluateInfo[] stressLevels;
    private static EvaluateInfo[] psiStressLevels;
    private static EvaluateInfo[] selfHealingPowerLevels;

    //脉象
    public static String getPulseLevel(float score) {
        // Returns one of the numeric strings "1" to "4"; for example 100 is above 90 but not above
        // 120, giving "3".
        if (score > 120) return numericLabels[3];
        else if (score > 90) return numericLabels[2];
        else if (score > 64) return numericLabels[1];
        return numericLabels[0];
    }

    private static EvaluateInfo[] stressLevelsFallback;
    private static EvaluateInfo[] psiStressLevelsFallback;


    //压力指数
    public static String getStressLabel(float score) {
        // Picks from indices 0 to 3 of stressLabels; for example 50 is above 45 but not above 65
        // and gives index 2.
        if (score > 65) return stressLabels[3];
        else if (score > 45) return stressLabels[2];
        else if (score > 25) return stressLabels[1];
        return stressLabels[0];
    }

    public static String getTiredLevel(float score) {
        // Reuses the stress cut-offs, so any change there changes this result too.
        return getStressLabel(score);
    }

    private static EvaluateInfo[] stressLevelsGroup2;
    private static EvaluateInfo[] psiStressLevelsGroup2;
    private static EvaluateInfo[] selfHealingPowerLevelsGroup2;

    public static String getScoreGrade(float score) {
        // Same pattern as getPulseLevel with cut-offs 50, 65 and 80: 66 gives "3".
        if (score > 80) return numericLabels[3];
        else if (score > 65) return numericLabels[2];
        else if (score > 50) return numericLabels[1];
        return numericLabels[0];
    }

    private static EvaluateInfo[] psiStressLevelsGroup3;
    private static EvaluateInfo[] selfHealingPowerLevelsGroup3;

    public static String getScoreBand(float score) {
        // Cut-offs 35, 55 and 75: exactly 55 stays in the above-35 branch and gives "2".
        if (score > 75) return numericLabels[3];
        else if (score > 55) return numericLabels[2];
        else if (score > 35) return numericLabels[1];
        return numericLabels[0];
    }

    private static EvaluateInfo[] trainScoreLevelsGroup4;

    private static EvaluateInfo[] trainScoreLevelsGroup5;

    private static EvaluateInfo[] trainScoreLevelsGroup6;
    private static String[] stressLabels;
    private static String[] powerLabels;
    private static String[] selfHealingLabels;
    private static String[] shortLevelLabels;
    private static String[] ratingLabels;

    public static String getSelfHealingLabel(float score) {
        // Uses all five selfHealingLabels; for example 20 is above 15 but not above 30 and gives
        // index 1.
        if (score > 70) return selfHealingLabels[4];
        else if (score > 50) return selfHealingLabels[3];
        else if (score > 30) return selfHealingLabels[2];
        else if (score > 15) return selfHealingLabels[1];
        return selfHealingLabels[0];
    }

    public static String getScoreText(float score) {
        return getSelfHealingLabel(score);
    }

    /**
     * One row of a level table: a score up to and including threshold belongs to this level,
     * unless an earlier row already matched.
     */
    static class EvaluateInfo {
        int threshold;
        int level;
        int color;
        String label;

        /**
         * Arguments come in the order level, threshold, color, label, which differs from the field
         * order, so in the tables the first number is the level and the second is the threshold.
         */
        public EvaluateInfo(int level, int threshold, int color, String label) {
            this.threshold = threshold;
            this.level = level;
            this.color = color;
            this.label = label;
        }

    }

    static {
        // levelColors is filled first because every table below reads from it; if it were set
        // after them, indexing the still-null array would throw.
        levelColors = new int[]{
                Color.RED,
                Color.rgb(252, 176, 13),
                Color.rgb(176, 176, 13),
                Color.rgb(0, 186, 247),
                Color.rgb(0, 180, 253),
        };

        // 情绪指数
        emotionLevels = new EvaluateInfo[]{
                new EvaluateInfo(0, 40, levelColors[4], "偏低"),
                new EvaluateInfo(1, 65, levelColors[2], "适中"),
                new EvaluateInfo(2, 100, levelColors[0], "偏高"),
        };

        // 压力指数
        stressLevels = new EvaluateInfo[]{
                new EvaluateInfo(0, 35, levelColors[4], "低"),
                new EvaluateInfo(1, 50, levelColors[2], "中"),
                new EvaluateInfo(2, 75, levelColors[1], "高"),
                new EvaluateInfo(3, 100, levelColors[0], "很高"),
        };

        psiStressLevels = new EvaluateInfo[]{
                new EvaluateInfo(0, 35, levelColors[4], "低"),
                new EvaluateInfo(1, 50, levelColors[2], "中"),
                new EvaluateInfo(2, 75, levelColors[1], "高"),
                new EvaluateInfo(3, 100, levelColors[0], "很高"),
        };

        // 自愈能力
        selfHealingPowerLevels = new EvaluateInfo[]{
                new EvaluateInfo(0, 35, levelColors[0], "低"),
                new EvaluateInfo(1, 50, levelColors[2], "中"),
                new EvaluateInfo(2, 75, levelColors[3], "高"),
                new EvaluateInfo(3, 100, levelColors[4], "很高"),
        };

        stressLevelsFallback = new EvaluateInfo[]{
                new EvaluateInfo(0, 35, levelColors[4], "低"),
                new EvaluateInfo(1, 50, levelColors[2], "中"),
                new EvaluateInfo(2, 75, levelColors[1], "高"),
                new EvaluateInfo(3, 100, levelColors[0], "很高"),
        };
        psiStressLevelsFallback = new EvaluateInfo[]{
                new EvaluateInfo(0, 35, levelColors[4], "低"),
                new EvaluateInfo(1, 50, levelColors[2], "中"),
                new EvaluateInfo(2, 75, levelColors[1], "高"),
                new EvaluateInfo(3, 100, levelColors[0], "很高"),
        };

        stressLevelsGroup2 = new EvaluateInfo[]{
                new EvaluateInfo(0, 35, levelColors[4], "低"),
                new EvaluateInfo(1, 50, levelColors[2], "中"),
                new EvaluateInfo(2, 75, levelColors[1], "高"),
                new EvaluateInfo(3, 100, levelColors[0], "很高"),
        };
        psiStressLevelsGroup2 = new EvaluateInfo[]{
                new EvaluateInfo(0, 35, levelColors[4], "低"),
                new EvaluateInfo(1, 50, levelColors[2], "中"),
                new EvaluateInfo(2, 75, levelColors[1], "高"),
                new EvaluateInfo(3, 100, levelColors[0], "很高"),
        };
        // Self-healing tables run the colors in the reverse order of the stress tables, from
        // levelColors[0] at the lowest level to levelColors[4] at the highest.
        selfHealingPowerLevelsGroup2 = new EvaluateInfo[]{
                new EvaluateInfo(0, 35, levelColors[0], "低"),
                new EvaluateInfo(1, 50, levelColors[2], "中"),
                new EvaluateInfo(2, 75, levelColors[3], "高"),
                new EvaluateInfo(3, 100, levelColors[4], "很高"),
        };

        psiStressLevelsGroup3 = new EvaluateInfo[]{
                new EvaluateInfo(0, 35, levelColors[4], "低"),
                new EvaluateInfo(1, 50, levelColors[2], "中"),
                new EvaluateInfo(2, 75, levelColors[1], "高"),
                new EvaluateInfo(3, 100, levelColors[0], "很高"),
        };
        selfHealingPowerLevelsGroup3 = new EvaluateInfo[]{
                new EvaluateInfo(0, 35, levelColors[0], "低"),
                new EvaluateInfo(1, 50, levelColors[2], "中"),
                new EvaluateInfo(2, 75, levelColors[3], "高"),
                new EvaluateInfo(3, 100, levelColors[4], "很高"),
        };

        // Training-score tables end at threshold 100, so a score of 100 is level 3 and anything
        // above it gives null.
        trainScoreLevelsGroup4 = new EvaluateInfo[]{
                new EvaluateInfo(0, 60, levelColors[0], "较差"),
                new EvaluateInfo(1, 75, levelColors[1], "一般"),
                new EvaluateInfo(2, 85, levelColors[3], "好"),
                new EvaluateInfo(3, 100, levelColors[4], "非常好"),
        };
        trainScoreLevelsGroup5 = new EvaluateInfo[]{
                new EvaluateInfo(0, 60, levelColors[0], "较差"),
                new EvaluateInfo(1, 75, levelColors[1], "一般"),
                new EvaluateInfo(2, 85, levelColors[3], "好"),
                new EvaluateInfo(3, 100, levelColors[4], "非常好"),
        };
        trainScoreLevelsGroup6 = new EvaluateInfo[]{
                new EvaluateInfo(0, 60, levelColors[0], "较差"),
                new EvaluateInfo(1, 75, levelColors[1], "一般"),
                new EvaluateInfo(2, 85, levelColors[3], "好"),
                new EvaluateInfo(3, 100, levelColors[4], "非常好"),
        };

        shortLevelLabels = new String[]{
                "低",
                "适中",
                "高",
                "很高",
        };
        ratingLabels = new String[]{
                "差",
                "一般",
                "比较好",
                "好",
                "非常好",
        };
        // String forms of 1 to 5 returned by the pulse, score-grade and score-band methods.
        numericLabels = new String[]{
                "1",
                "2",
                "3",
                "4",
                "5",
        };
        // Holds 1 to 5, so getScoreLevel returns a level one higher than the array index it picks.
        levelValues = new int[]{
                1,
                2,
                3,
                4,
                5
        };

        stressLabels = new String[]{
                "低",
                "较低",
                "中",
                "高",
                "极高",
        };

        powerLabels = new String[]{
                "弱",
                "一般",
                "较好",
                "很好",
                "极好",
        };

        selfHealingLabels = new String[]{
                "低",
                "较低",
                "适中",
                "高",
                "很高",
        };

    }
}
