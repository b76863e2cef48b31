/*
 * Callback contract for everything the engine reports: engine and psychology states, errors,
 * battery and light levels, and time-stamped series for pressure, relaxation, heart rate, wave
 * images and HRV. It also reports music switches and training results. An implementer must provide
 * every method, even for kinds of data it does not use, because the interface has no default
 * methods.
 */
package cn.talvizo.psychology.mind.event;

import cn.talvizo.psychology.mind.engine.BinaWave;
import cn.talvizo.psychology.mind.engine.HrvPower;
import cn.talvizo.psychology.mind.engine.HrvValue;
import cn.talvizo.psychology.mind.engine.TrainingResult;

/**
 * 引擎事件监听器
 */
public interface SensorEventListener {
    void onEngineState(int value0, int value1, int value2);

    void onPsychologyState(int value0, int value1, int value2);

    void onError(int errorNo);

    void onPsychologyChart(int time, int value, int type);

    void onBattery(int battery);

    void onPressureData(int time, int value);

    void onRelaxData(int time, int value);

    void onHeartRateData(int time, int value);

    void onLightData(int light);

    void onBinaWave(int time, BinaWave binaWave);

    void onMusicSwitched(int type, int list, String name);

    void onTrainingResult(TrainingResult result);

    void onHrvData(int time, HrvValue hrvValue, HrvPower hrvPower);

    void onHRVValidation(int value, int abnorFlag, int validCount);
}
