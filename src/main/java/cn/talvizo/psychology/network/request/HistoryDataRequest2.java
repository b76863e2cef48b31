/*
 * Fetches a user's full uploaded history for one program. It sends userId, page and row count as
 * request parameters to an endpoint that carries the session token in its query string, then turns
 * every element of the reply's data array into a TrainingResult. parseTrainingResult routes each
 * record by its "equipment" value to parseProgramResult or parseEquipmentResult. Both parsers take
 * a flag choosing a nested or a flat layout, and parseData always passes true. Each parser fills
 * startTimeStr only once the start time is known.
 */
package cn.talvizo.psychology.network.request;

import android.text.TextUtils;
import android.util.Log;

import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.mind.engine.TrainingResult;
import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.DateUtils;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取用户的历史数据(平板全部数据上报的接口)
 */
public class HistoryDataRequest2 extends BaseRequest<HistoryDataResponse2> {

    /**
     * These fields are read by getParamMap and must be set before the request is sent.
     */
    public String userId;
    public String programName;
    public int rowCount;

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    @Override
    protected String getUrl() {
        // The token is read from TalvizoContext each time the URL is built, so it is the one
        // current at send time.
        return "https://api.example:10080/uploaddata/1.0/getUploadDataListAll?token=" + TalvizoContext.getInstance().getToken();
    }

    @Override
    public String getPostBody() {
        // This request sends its parameters through getParamMap instead of a JSON body, and
        // calling getPostBody throws.
        throw new RuntimeException("Need use platform way");
    }

    @Override
    public Map<String, String> getParamMap() {
        // All values are strings. pages is always 0 and rows is rowCount, so every call asks for
        // the same page of rowCount records.
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("userId", userId);
        paramMap.put("pages", String.valueOf(0));
        paramMap.put("rows", String.valueOf(rowCount));
        paramMap.put("programName", programName);
        return paramMap;
    }

    @Override
    protected void parseData(JSONObject response) throws JSONException {
        Log.d(TAG, ":[D]:parseData :" + response);

        // Only a 200 reply gets as far as assigning results, and that list may be empty.
        if (this.response.errorCode != 200) {
            return;
        }
        this.response.results = new ArrayList<TrainingResult>();
        JSONArray dataArray = response.getJSONArray("data");
        for (int i = 0; i < dataArray.length(); i++) {
            // A record that throws is logged and skipped, so results may hold fewer entries than
            // data.
            try {
                JSONObject obj = dataArray.getJSONObject(i);
                TrainingResult result = parseTrainingResult(obj, true);
                this.response.results.add(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * TextUtils.isEmpty treats null and empty text alike, so a null or blank equipment value
     * selects parseProgramResult and any other value selects parseEquipmentResult.
     */
    public static TrainingResult parseTrainingResult(JSONObject jsonObject, boolean withDataTag) throws JSONException {
        String equipment = BaseRequest.getStringValue(jsonObject,"equipment");
        TrainingResult trainingResult;
        if (TextUtils.isEmpty(equipment)){
            trainingResult = parseProgramResult(jsonObject,withDataTag);
        }else {
            trainingResult = parseEquipmentResult(jsonObject,withDataTag);
        }
        return trainingResult;
    }

    /**
     * In the nested layout, an equipment record uses its own top-level keys (project_name,
     * Star_time, end_time, Finish_mark). Its "data" field holds JSON as a string, and the metrics
     * sit in an "exData" object inside it. In the flat layout, the keys match the flat case of
     * parseProgramResult.
     */
    private static TrainingResult parseEquipmentResult(JSONObject obj, boolean withDataTag) throws JSONException {
        TrainingResult result = new TrainingResult();
        if (withDataTag) {

            result.setProgramName(getStringValue(obj, "project_name"));
            result.setProgramType(getStringValue(obj, "project_class"));
            result.setUserId(getStringValue(obj, "userId"));
            result.setDeviceId(getStringValue(obj, "Device_id"));
            result.setFinishFlag(getIntValue(obj, "Finish_mark"));
            // Each time string is tried with parseAnyDate(..., true) first and retried with false
            // only when that yields 0; the second result is used as it is, even if it is also 0.
            String startTimeStr =  obj.getString("Star_time");
            long startTime = DateUtils.parseAnyDate(startTimeStr,true);
            if (startTime == 0){
                startTime = DateUtils.parseAnyDate(startTimeStr,false);
            }
            result.setStartTime(startTime);
            String endTimeStr =  obj.getString("end_time");
            long endTime = DateUtils.parseAnyDate(endTimeStr,true);
            if (endTime == 0){
                endTime = DateUtils.parseAnyDate(endTimeStr,false);
            }
            result.setEndTime(endTime);
            // data arrives as JSON text, not as an object, so it is parsed here; malformed text
            // throws JSONException and parseData then skips the record.
            String dataStr =  obj.getString("data");
            JSONObject dataObj = new JSONObject(dataStr);
            result.setResult(getStringValue(dataObj, "result"));
            // 设备类型的也有可能有PI(进步指数)
            if (dataObj.has("sensorData6")){
                result.setProgressScore(getStringValue(dataObj, "sensorData6"));
            }
            // The whole parsed data object, serialized again, is stored as the program report.
            result.setProgramReport(dataObj.toString());
            // 运动量相关
            JSONObject exDataObj = dataObj.getJSONObject("exData");
            result.setMentalStressIndex(getIntValue(exDataObj, "MSI"));
            result.setPhysicalStressIndex(getIntValue(exDataObj, "PSI"));
            result.setAutonomicNervesBalance(getIntValue(exDataObj, "ANS_balance"));
            result.setAutonomicNervesActive(getIntValue(exDataObj, "ANS_active"));
            result.setStress(getIntValue(exDataObj, "stress_index"));
            result.setScore(getIntValue(exDataObj, "end_score"));
            result.setStability(getIntValue(exDataObj, "stabilization"));
            result.setRelax(getIntValue(exDataObj, "relax_index"));
            result.setHeartRate(getIntValue(exDataObj, "heart_rate"));
            result.setResistance(getIntValue(exDataObj, "resistance"));
            result.setGamescore(getIntValue(exDataObj, "gamescore"));

        }else {
            result.setProgramName(getStringValue(obj, "programName"));
            result.setProgramType(getStringValue(obj, "programType"));
            result.setUserId(getStringValue(obj, "userId"));
            result.setTotalScore(getIntValue(obj, "total_score"));
            result.setTotalScoreResult(getIntValue(obj, "total_score_result"));
            result.setDeviceId(getStringValue(obj, "Device_id"));
            result.setFinishFlag(getIntValue(obj, "finishFlag"));
            result.setStartTime(obj.getLong("startTime"));
            result.setEndTime(obj.getLong("endTime"));
            result.setHrvValid(getIntValue(obj, "hrvValid"));
            result.setGamescore(getIntValue(obj, "gamescore"));
            //第1套
            result.setMentalStressIndex(getIntValue(obj, "mentalStressIndex"));
            result.setPhysicalStressIndex(getIntValue(obj, "physicalStressIndex"));
            result.setAutonomicNervesBalance(getIntValue(obj, "autonomicNervesBalance"));
            result.setAutonomicNervesActive(getIntValue(obj, "autonomicNervesActive"));
            result.setPhysicalStressLevel(getStringValue(obj, "physicalStressLevel"));
            result.setMentalStressLevel(getStringValue(obj, "mentalStressLevel"));
            result.setAutoNervesBalanceLevel(getStringValue(obj, "autoNervesBalanceLevel"));
            result.setAutoNervesActiveLevel(getStringValue(obj, "autoNervesActiveLevel"));
            result.setProgressScore(getStringValue(obj, "progressScore"));
            //第2套
            result.setStress(getIntValue(obj, "stress"));
            result.setScore(getIntValue(obj, "score"));
            result.setStability(getIntValue(obj, "stability"));
            result.setStabilityResult(getStringValue(obj, "stability_result"));
            result.setScoreResult(getStringValue(obj, "score_result"));
            result.setRelax(getIntValue(obj, "relax"));
            result.setHrResult(getStringValue(obj, "HR_result"));
            result.setRelaxResult(getStringValue(obj, "relax_result"));
            result.setStressLevel(getStringValue(obj, "stress_result"));
            //第3套
            result.setResistance(getIntValue(obj, "resistance"));
            result.setHeartRate(getIntValue(obj, "heartRate"));
            result.setResult(getStringValue(obj, "result"));
            result.setResistanceResult(getStringValue(obj, "resistance_result"));
            /** 设备训练的report值 */
            result.setProgramReport(getStringValue(obj, "programReport"));

            // Flat records carry sensor values as one array; items beyond nine are ignored, and
            // fewer than nine make get throw.
            if (obj.has("sensorData")) {
                JSONArray sensorDataArray = obj.getJSONArray("sensorData");
                String[] sensorDatas = new String[9];
                for (int i = 0; i < 9; i++) {
                    sensorDatas[i] = sensorDataArray.get(i).toString();
                }
                result.setSensorData(sensorDatas);
            }
        }

        // This runs after both branches, so startTimeStr always matches the stored start time; a
        // start time of 0 formats as the epoch instant.
        result.setStartTimeStr(DateUtils.formatMinute(new Date(result.getStartTime())));

        return result;
    }

    /**
     * Identity, score, finish and progress fields come from the top level. currentObj then points
     * at "data" in the nested layout or at the record itself in the flat one, and every metric
     * group is read from it.
     */
    private static TrainingResult parseProgramResult(JSONObject jsonObject, boolean withDataFlag) throws JSONException {
        TrainingResult result = new TrainingResult();
        result.setProgramName(BaseRequest.getStringValue(jsonObject, "programName"));
        result.setProgramType(BaseRequest.getStringValue(jsonObject, "programType"));
        result.setUserId(BaseRequest.getStringValue(jsonObject, "userId"));
        result.setTotalScore(BaseRequest.getIntValue(jsonObject, "total_score"));
        result.setTotalScoreResult(BaseRequest.getIntValue(jsonObject, "total_score_result"));
        result.setDeviceId(BaseRequest.getStringValue(jsonObject, "Device_id"));
        result.setFinishFlag(BaseRequest.getIntValue(jsonObject, "finishFlag"));
        result.setProgressScore(BaseRequest.getStringValue(jsonObject, "progressScore"));
        JSONObject currentObj = jsonObject;
        // 嵌套的结构
        if (withDataFlag) {
            currentObj = jsonObject.getJSONObject("data");
            // A nested time is first read as a number of seconds and scaled to milliseconds, so
            // 1500 becomes 1500000. When that yields 0, the same field is read as text and parsed
            // as a date instead.
            long startTimeLong = BaseRequest.getLongValue(jsonObject, "startTime") * 1000;
            if (startTimeLong == 0) {
                startTimeLong = DateUtils.parseAnyDate(jsonObject.getString("startTime"), false);
            }
            result.setStartTime(startTimeLong);
            long endTimeLong = BaseRequest.getLongValue(jsonObject, "endTime") * 1000;
            if (endTimeLong == 0) {
                endTimeLong = DateUtils.parseAnyDate(jsonObject.getString("endTime"), false);
            }
            result.setEndTime(endTimeLong);
            result.setHrvValid(BaseRequest.getIntValue(currentObj, "hrv_valid"));
            result.setGamescore(BaseRequest.getIntValue(currentObj, "gamescore"));
        } else {
            // Flat times are stored unscaled, so they are taken as milliseconds; getLong throws if
            // either key is missing.
            result.setStartTime(jsonObject.getLong("startTime"));
            result.setEndTime(jsonObject.getLong("endTime"));
            result.setHrvValid(BaseRequest.getIntValue(currentObj, "hrvValid"));
            result.setGamescore(BaseRequest.getIntValue(currentObj, "gamescore"));
        }
        // reportType is set only on this path. The start time formatted next must already be in
        // milliseconds, so the scaling above has to come before it.
        result.setReportType(BaseRequest.getStringValue(currentObj, "reportType"));
        // 设置训练的年 月 日 信息
        result.setStartTimeStr(DateUtils.formatMinute(new Date(result.getStartTime())));
        //第1套
        result.setMentalStressIndex(BaseRequest.getIntValue(currentObj, "mentalStressIndex"));
        result.setPhysicalStressIndex(BaseRequest.getIntValue(currentObj, "physicalStressIndex"));
        result.setAutonomicNervesBalance(BaseRequest.getIntValue(currentObj, "autonomicNervesBalance"));
        result.setAutonomicNervesActive(BaseRequest.getIntValue(currentObj, "autonomicNervesActive"));
        result.setPhysicalStressLevel(BaseRequest.getStringValue(currentObj, "physicalStressLevel"));
        result.setMentalStressLevel(BaseRequest.getStringValue(currentObj, "mentalStressLevel"));
        result.setAutoNervesBalanceLevel(BaseRequest.getStringValue(currentObj, "autoNervesBalanceLevel"));
        result.setAutoNervesActiveLevel(BaseRequest.getStringValue(currentObj, "autoNervesActiveLevel"));
        //第2套
        result.setStress(BaseRequest.getIntValue(currentObj, "stress"));
        result.setScore(BaseRequest.getIntValue(currentObj, "score"));
        result.setStability(BaseRequest.getIntValue(currentObj, "stability"));
        result.setStabilityResult(BaseRequest.getStringValue(currentObj, "stability_result"));
        result.setScoreResult(BaseRequest.getStringValue(currentObj, "score_result"));
        result.setRelax(BaseRequest.getIntValue(currentObj, "relax"));
        result.setHrResult(BaseRequest.getStringValue(currentObj, "HR_result"));
        result.setRelaxResult(BaseRequest.getStringValue(currentObj, "relax_result"));
        result.setStressLevel(BaseRequest.getStringValue(currentObj, "stress_result"));
        //第3套
        result.setResistance(BaseRequest.getIntValue(currentObj, "resistance"));
        result.setHeartRate(BaseRequest.getIntValue(currentObj, "heartRate"));
        result.setResult(BaseRequest.getStringValue(currentObj, "result"));
        result.setResistanceResult(BaseRequest.getStringValue(currentObj, "resistance_result"));

        // The sensorData key gates the read. Nested records are read from the nine keys
        // sensorData1 to sensorData9, and flat records from one array of at least nine items.
        if (currentObj.has("sensorData")) {
            if (withDataFlag) {
                String[] sensorDatas = new String[9];
                for (int i = 0; i < 9; i++) {
                    sensorDatas[i] = BaseRequest.getStringValue(currentObj, "sensorData" + (i + 1));
                }
                result.setSensorData(sensorDatas);
            } else {
                JSONArray sensorDataArray = currentObj.getJSONArray("sensorData");
                String[] sensorDatas = new String[9];
                for (int i = 0; i < 9; i++) {
                    sensorDatas[i] = sensorDataArray.get(i).toString();
                }
                result.setSensorData(sensorDatas);
            }
        }
        return result;
    }
}
