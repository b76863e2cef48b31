/*
 * Turns a finished TrainingResult into upload request objects for the network layer.
 * buildUploadRequest and buildReportUploadRequest each replace the static lastResult with a fresh
 * TrainingResult. In that copy most metrics are divided by 100 and the level fields are recomputed
 * through GetLevelUtils, so lastResult reflects whichever of those two ran last.
 * buildRawReportRequest copies values unscaled and leaves lastResult alone. In buildUploadRequest
 * the data JSON comes from resultToJson on lastResult, so it carries the scaled figures rather
 * than the input's. Each builder reads the device serial from the Engine singleton and prints,
 * rather than propagates, a sensor failure.
 */
package cn.talvizo.psychology.utils;

import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.mind.Exception.EngineSensorException;
import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.mind.engine.TrainingResult;
import cn.talvizo.psychology.network.request.UploadTestingDataRequest;
import cn.talvizo.psychology.network.request.UploadTestingDataRequest2;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTestResultRequestUtils {

    //最近一次生成的结果模型
    public static TrainingResult lastResult;

    /**
     * Flattens a result into one JSON object under the literal key names below, so renaming a key
     * changes the uploaded payload. Only JSONException is caught; it is printed and the partly
     * filled object is still returned.
     */
    private static JSONObject resultToJson(TrainingResult result) {
        JSONObject json = new JSONObject();
        try {
            json.put("heartRate", result.getHeartRate());
            json.put("relax", result.getRelax());
            json.put("resistance", result.getResistance());
            json.put("stability", result.getStability());
            json.put("stress", result.getStress());
            json.put("score", result.getScore());
            json.put("HR_result", result.getHrResult());
            json.put("relax_result", result.getRelaxResult());
            json.put("resistance_result", result.getResistanceResult());
            json.put("stability_result", result.getStabilityResult());
            // stress_result takes the stress level from getStressLevel; the other *_result keys
            // use their matching result getters.
            json.put("stress_result", result.getStressLevel());
            json.put("score_result", result.getScoreResult());

            json.put("hrv_valid", result.getHrvValid());
            json.put("physicalStressIndex", result.getPhysicalStressIndex());
            json.put("mentalStressIndex", result.getMentalStressIndex());
            json.put("autonomicNervesBalance", result.getAutonomicNervesBalance());
            json.put("autonomicNervesActive", result.getAutonomicNervesActive());

            json.put("physicalStressLevel", result.getPhysicalStressLevel());
            json.put("mentalStressLevel", result.getMentalStressLevel());
            json.put("autoNervesBalanceLevel", result.getAutoNervesBalanceLevel());
            json.put("autoNervesActiveLevel", result.getAutoNervesActiveLevel());

            json.put("result", result.getResult());

            // Indexes 0 to 8 are read unchecked, so the sensor array must hold at least nine
            // entries or an ArrayIndexOutOfBoundsException leaves this method.
            json.put("sensorData1",result.getSensorData()[0]);
            json.put("sensorData2",result.getSensorData()[1]);
            json.put("sensorData3",result.getSensorData()[2]);
            json.put("sensorData4",result.getSensorData()[3]);
            json.put("sensorData5",result.getSensorData()[4]);
            json.put("sensorData6",result.getSensorData()[5]);
            json.put("sensorData7",result.getSensorData()[6]);
            json.put("sensorData8",result.getSensorData()[7]);
            json.put("sensorData9",result.getSensorData()[8]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Builds the general upload request and, as a side effect, rebuilds lastResult from scaled
     * copies of the result's metrics; resultText goes into lastResult only.
     */
    public static UploadTestingDataRequest buildUploadRequest(TrainingResult result, boolean isForceComputeScore, String resultText) {
        UploadTestingDataRequest request = new UploadTestingDataRequest();
        // Replaced before any field is read, so if a later step throws, lastResult is left as an
        // empty object rather than the previous result.
        lastResult = new TrainingResult();
        try {
            // On EngineSensorException the trace is printed and deviceId stays unset; the rest of
            // the request is still built, and lastResult later copies that same unset value.
            request.deviceId = Engine.getInstance().getDeviceUtils().getSerialNumber();//设备序列号
        } catch (EngineSensorException e) {
            e.printStackTrace();
        }
        // 设置请求的其他参数
        request.updateTime = DateUtils.formatDateTime( System.currentTimeMillis());//检测时间
        // moduleName and programName both receive the program name.
        request.moduleName = result.getProgramName();
        request.programName = result.getProgramName();
        request.programType = result.getProgramType();//软件类型
        // Start and end times on result are in seconds; multiplying by the long 1000L converts
        // them to milliseconds in long arithmetic, e.g. 90 becomes 90000.
        request.startTime = DateUtils.formatDateTime( result.getStartTime()*1000L);//开始时间
        request.endTime = DateUtils.formatDateTime( result.getEndTime()*1000L);//结束时间
        request.finishFlag = String.valueOf(result.getFinishFlag());//结束标记
        // With the force flag the raw score is just divided by 100 and rounded to two places, so a
        // raw 8500 gives 85; otherwise DownloadTestingDataUtils.computeScore combines the raw
        // stress and score.
        request.totalScore = String.valueOf(isForceComputeScore ? MathUtils.round(result.getScore()/100, 2) :
                DownloadTestingDataUtils.computeScore(result.getStress(), result.getScore()) );//总分
        // The band always comes from computeScore on the raw stress and score, whichever branch
        // produced totalScore above.
        request.totalScoreResult = GetLevelUtils.getScoreBand(DownloadTestingDataUtils.computeScore(result.getStress(), result.getScore()));
        //传感器数据
        String[] sensorData = result.getSensorData();

        //虚拟model数据
        lastResult.setDeviceId(request.deviceId);//设备序列号
        lastResult.setProgramName(request.programName);
        lastResult.setProgramType(request.programType);
        lastResult.setStartTime(result.getStartTime()*1000L);
        lastResult.setEndTime(result.getEndTime()*1000L);
        lastResult.setFinishFlag(result.getFinishFlag());

        // Parses the string just stored on the request, so lastResult holds exactly the total that
        // is uploaded.
        lastResult.setTotalScore(Float.valueOf(request.totalScore));
        lastResult.setTotalScoreResult(Integer.valueOf(request.totalScoreResult));
        // Each index is divided by 100 before storing, e.g. a raw 6400 becomes 64; progressScore
        // and the level and result fields below are copied as they are.
        lastResult.setMentalStressIndex(result.getMentalStressIndex() / 100);
        lastResult.setPhysicalStressIndex(result.getPhysicalStressIndex() / 100);
        lastResult.setAutonomicNervesBalance(result.getAutonomicNervesBalance() / 100);
        lastResult.setAutonomicNervesActive(result.getAutonomicNervesActive() / 100);
        lastResult.setProgressScore(result.getProgressScore());

        lastResult.setPhysicalStressLevel(result.getPhysicalStressLevel());
        lastResult.setPhysicalStressResult(result.getPhysicalStressResult());
        lastResult.setMentalStressLevel(result.getMentalStressLevel());
        lastResult.setMentalStressResult(result.getMentalStressResult());
        lastResult.setAutoNervesBalanceLevel(result.getAutoNervesBalanceLevel());
        lastResult.setAutoNervesBalanceResult(result.getAutoNervesBalanceResult());
        lastResult.setAutoNervesActiveLevel(result.getAutoNervesActiveLevel());
        lastResult.setAutoNervesActiveResult(result.getAutoNervesActiveResult());

        lastResult.setHeartRate(result.getHeartRate() / 100);
        lastResult.setRelax(result.getRelax() / 100);
        lastResult.setResistance(result.getResistance() / 100);
        lastResult.setStability(result.getStability() / 100);
        lastResult.setStress(result.getStress() / 100);
        lastResult.setScore(result.getScore() / 100);
        lastResult.setHrvValid(result.getHrvValid() / 100);
        //读取等级
        lastResult.setHrResult(GetLevelUtils.getPulseLevel(result.getHeartRate() / 100));
        lastResult.setRelaxResult(GetLevelUtils.getPulseLevel(result.getRelax() / 100));
        lastResult.setResistanceResult(GetLevelUtils.getPulseLevel(result.getResistance() / 100));
        lastResult.setStabilityResult(GetLevelUtils.getPulseLevel(result.getStability() / 100));
        lastResult.setStressLevel(GetLevelUtils.getPulseLevel(result.getStress() / 100));
        lastResult.setScoreResult(GetLevelUtils.getPulseLevel(result.getScore() / 100));

        // The stored result text is the resultText argument, not result.getResult().
        lastResult.setResult(resultText);
        // The same array taken from result earlier, which resultToJson then needs to hold nine
        // entries.
        lastResult.setSensorData(sensorData);

        // Must stay after every setter, because the JSON is a snapshot of lastResult at this
        // point.
        request.data = resultToJson(lastResult);//Json串
        return request;
    }

    /**
     * Same scaling as buildUploadRequest, but it sets no totalScore, totalScoreResult or
     * data JSON.
     */
    public static UploadTestingDataRequest2 buildReportUploadRequest(TrainingResult result, String resultText) {
        // Unlike buildUploadRequest, the request itself carries each metric already divided by
        // 100, along with the current user id and the program report.
        UploadTestingDataRequest2 request2 = new UploadTestingDataRequest2();
        //虚拟model实例化
        lastResult = new TrainingResult();

        // equipment and reportType, set further down, both hold the result's report type.
        request2.equipment = result.getReportType();//客户端的报告类型
        try {
            request2.deviceId = Engine.getInstance().getDeviceUtils().getSerialNumber();//设备序列号
        } catch (EngineSensorException e) {
            e.printStackTrace();
        }
        // Taken from the TalvizoContext singleton, so it is whichever user is current when the
        // request is built.
        request2.userId = TalvizoContext.getInstance().getUserId();
        request2.updateTime = DateUtils.formatDateTime(System.currentTimeMillis());//报告生成时间
        request2.projectClass = result.getProgramType();
        request2.projectName = result.getProgramName();
        request2.startTime = DateUtils.formatDateTime(result.getStartTime()*1000L);//开始时间
        request2.endTime = DateUtils.formatDateTime(result.getEndTime()*1000L);//结束时间
        request2.finishMark = String.valueOf(result.getFinishFlag());//结束标记
        request2.reportJson = result.getProgramReport();
        request2.sensorData = result.getSensorData();//传感器数据
        // Divided by 100 like lastResult's copies, so a raw 7300 is sent as 73; gameScore below is
        // the only metric sent unscaled.
        request2.endScore = result.getScore()/100;//总分
        request2.stabilization = result.getStability()/100;//稳定性
        request2.stressIndex = result.getStress()/100;//压力
        request2.relaxIndex = result.getRelax()/100;//放松
        request2.heartRate = result.getHeartRate()/100;//心率
        request2.psi = result.getPhysicalStressIndex()/100;//PSI值
        request2.msi = result.getMentalStressIndex()/100;//MSI值
        request2.ansBalance = result.getAutonomicNervesBalance()/100;//ANB值
        request2.ansActive = result.getAutonomicNervesActive()/100;//ANA值
        request2.resistance = result.getResistance()/100;//弹性
        request2.validHrv = result.getHrvValid()/100;//HRV有效性
        request2.gameScore = result.getGamescore();//gamescore

        request2.reportType = result.getReportType();

        //虚拟model数据
        lastResult.setDeviceId(request2.deviceId);//设备序列号
        lastResult.setProgramName(request2.projectName);
        lastResult.setProgramType(request2.projectClass );
        // This copy also gets the report type, program report and game score, which
        // buildUploadRequest does not set.
        lastResult.setReportType(result.getReportType());//报告类型
        lastResult.setStartTime(result.getStartTime()*1000L);//开始时间
        lastResult.setEndTime(result.getEndTime()*1000L);//结束时间
        lastResult.setFinishFlag(result.getFinishFlag());//结束标志

        lastResult.setMentalStressIndex(result.getMentalStressIndex() / 100);//心理压力
        lastResult.setPhysicalStressIndex(result.getPhysicalStressIndex() / 100);//生理压力
        lastResult.setAutonomicNervesBalance(result.getAutonomicNervesBalance() / 100);//神经平衡
        lastResult.setAutonomicNervesActive(result.getAutonomicNervesActive() / 100);//神经活力
        lastResult.setProgressScore(result.getProgressScore());//进度

        lastResult.setPhysicalStressLevel(result.getPhysicalStressLevel());
        lastResult.setPhysicalStressResult(result.getPhysicalStressResult());
        lastResult.setMentalStressLevel(result.getMentalStressLevel());
        lastResult.setMentalStressResult(result.getMentalStressResult());
        lastResult.setAutoNervesBalanceLevel(result.getAutoNervesBalanceLevel());
        lastResult.setAutoNervesBalanceResult(result.getAutoNervesBalanceResult());
        lastResult.setAutoNervesActiveLevel(result.getAutoNervesActiveLevel());
        lastResult.setAutoNervesActiveResult(result.getAutoNervesActiveResult());

        lastResult.setHeartRate(result.getHeartRate() / 100);
        lastResult.setRelax(result.getRelax() / 100);
        lastResult.setResistance(result.getResistance() / 100);
        lastResult.setStability(result.getStability() / 100);
        lastResult.setStress(result.getStress() / 100);
        lastResult.setScore(result.getScore() / 100);
        lastResult.setHrvValid(result.getHrvValid() / 100);
        //读取等级
        lastResult.setHrResult(GetLevelUtils.getPulseLevel(result.getHeartRate() / 100));
        lastResult.setRelaxResult(GetLevelUtils.getPulseLevel(result.getRelax() / 100));
        lastResult.setResistanceResult(GetLevelUtils.getPulseLevel(result.getResistance() / 100));
        lastResult.setStabilityResult(GetLevelUtils.getPulseLevel(result.getStability() / 100));
        lastResult.setStressLevel(GetLevelUtils.getPulseLevel(result.getStress() / 100));
        lastResult.setScoreResult(GetLevelUtils.getPulseLevel(result.getScore() / 100));

        lastResult.setProgramReport(result.getProgramReport());
        lastResult.setResult(resultText);
        lastResult.setSensorData(result.getSensorData());
        lastResult.setGamescore(result.getGamescore());

        // No JSON is built here; the caller reads the scaled copy through lastResult.
        return request2;
    }

    /**
     * Fills the same request fields as buildReportUploadRequest but copies every metric exactly as
     * stored on result, formats times with DateUtils.formatTimestamp on the stored values, and
     * leaves lastResult unchanged.
     */
    public static UploadTestingDataRequest2 buildRawReportRequest(TrainingResult result) {
        UploadTestingDataRequest2 request = new UploadTestingDataRequest2();

        request.equipment = result.getReportType();//客户端的报告类型
        try {
            request.deviceId = Engine.getInstance().getDeviceUtils().getSerialNumber();//设备序列号
        } catch (EngineSensorException e) {
            e.printStackTrace();
        }
        request.userId = TalvizoContext.getInstance().getUserId();
        request.updateTime = DateUtils.formatTimestamp(System.currentTimeMillis(), true);//报告生成时间
        request.projectClass = result.getProgramType();
        request.projectName = result.getProgramName();
        request.startTime = DateUtils.formatTimestamp(result.getStartTime(), true);//开始时间
        request.endTime = DateUtils.formatTimestamp(result.getEndTime(), true);//结束时间
        request.finishMark = String.valueOf(result.getFinishFlag());//结束标记
        request.reportJson = result.getProgramReport();
        request.sensorData = result.getSensorData();//传感器数据
        // Raw values, so a score stored as 8500 is sent as 8500 here but as 85 by
        // buildReportUploadRequest.
        request.endScore = result.getScore();//总分
        request.stabilization = result.getStability();//稳定性
        request.stressIndex = result.getStress();//压力
        request.relaxIndex = result.getRelax();//放松
        request.heartRate = result.getHeartRate();//心率
        request.psi = result.getPhysicalStressIndex();//PSI值
        request.msi = result.getMentalStressIndex();//MSI值
        request.ansBalance = result.getAutonomicNervesBalance();//ANB值
        request.ansActive = result.getAutonomicNervesActive();//ANA值
        request.resistance = result.getResistance();//弹性
        request.validHrv = result.getHrvValid();//HRV有效性
        request.gameScore = result.getGamescore();//gamescore

        request.reportType = result.getReportType();

        return request;
    }
}
