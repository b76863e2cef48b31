/*
 * Holds heart-rate and RR-interval statistics with getters only. Engine passes a fresh instance to
 * native getHrvData to fill. iarsData starts as a five-element array.
 */
package cn.talvizo.psychology.mind.engine;

/**
 * 心率实体类
 */
public class HrvValue {
    private int heartRate;
    private int nn50;
    private int nn100;
    private int sdnn;
    private int rmssd;
    private int rrMax;
    private int rrMin;
    private int rrRange;
    private int rrSum;
    private int[] iarsData = new int[5];

    public int getHeartRate() {
        return heartRate;
    }

    public int getNn50() {
        return nn50;
    }

    public int getNn100() {
        return nn100;
    }

    public int getSdnn() {
        return sdnn;
    }

    public int getRmssd() {
        return rmssd;
    }

    public int getRrMax() {
        return rrMax;
    }

    public int getRrMin() {
        return rrMin;
    }

    public int getRrRange() {
        return rrRange;
    }

    public int getRrSum() {
        return rrSum;
    }

    /**
     * Returns the internal array itself, so changes made by a caller change this object.
     */
    public int[] getIarsData() {
        return iarsData;
    }
}
