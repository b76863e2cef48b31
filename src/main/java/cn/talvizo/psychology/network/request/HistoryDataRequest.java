/*
 * Downloads a user's stored training records by POSTing user, program type, timestamp and page
 * size as JSON, then turns each element of the reply's data array into a TrainingResult. The
 * static parseTrainingResult does the mapping and accepts two layouts. In the nested layout,
 * metrics sit under "data" and times are formatted strings. In the flat layout, metrics sit on the
 * record itself and times are numbers. parseData always uses the nested layout.
 */
package cn.talvizo.psychology.network.request;

import android.util.Log;

import cn.talvizo.psychology.mind.engine.TrainingResult;
import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;

import com.android.volley.Request;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDataRequest extends BaseRequest<HistoryDataResponse> {
    /**
     * These request fields are copied into the POST body by getPostBody, so they must be set
     * before the request is sent.
     */
    public String userId;
    public String programType;
    public long timestamp;
    public int size;

    /**
     * Identity, score and finish fields always come from the top-level object. jsonObject then
     * points either at "data" (withDataTag) or at the record itself, and every metric group below
     * is read from it, so the same keys serve both layouts.
     */
    public static TrainingResult parseTrainingResult(JSONObject obj, boolean withDataTag) throws JSONException {
        JSONObject dataObj = null;
        TrainingResult result = null;
        // Nested-layout times are text in this pattern, read in the device's default time zone and
        // stored as epoch milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        result = new TrainingResult();
        result.setProgramName(getStringValue(obj, "programName"));
        result.setProgramType(getStringValue(obj, "programType"));
        result.setUserId(getStringValue(obj, "userId"));
        result.setTotalScore(getIntValue(obj, "total_score"));
        result.setTotalScoreResult(getIntValue(obj, "total_score_result"));
        result.setDeviceId(getStringValue(obj, "Device_id"));
        result.setFinishFlag(getIntValue(obj, "finishFlag"));
        JSONObject jsonObject = obj;
        if (withDataTag) {
            // getJSONObject throws when "data" is absent or not an object, so a flat record passed
            // with withDataTag true fails here.
            dataObj = obj.getJSONObject("data");
            try {
                // Both times share one try. If startTime is missing or fails to parse, endTime is
                // not read either, and both stay unset while the rest of the record still parses.
                long startTime = dateFormat.parse(obj.getString("startTime")).getTime();
                result.setStartTime(startTime);
                long endTime = dateFormat.parse(obj.getString("endTime")).getTime();
                result.setEndTime(endTime);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException jsonException) {

            }

            result.setHrvValid(getIntValue(dataObj, "hrv_valid"));
            result.setGamescore(getIntValue(dataObj, "gamescore"));
            jsonObject = dataObj;
        } else {
            // In the flat layout the times are read as numbers with getLong, which throws if
            // either key is missing.
            result.setStartTime(obj.getLong("startTime"));
            result.setEndTime(obj.getLong("endTime"));
            result.setHrvValid(getIntValue(jsonObject, "hrvValid"));
            result.setGamescore(getIntValue(jsonObject, "gamescore"));
        }
        result.setMentalStressIndex(getIntValue(jsonObject, "mentalStressIndex"));
        result.setPhysicalStressIndex(getIntValue(jsonObject, "physicalStressIndex"));
        result.setAutonomicNervesBalance(getIntValue(jsonObject, "autonomicNervesBalance"));
        result.setAutonomicNervesActive(getIntValue(jsonObject, "autonomicNervesActive"));
        result.setPhysicalStressLevel(getStringValue(jsonObject, "physicalStressLevel"));
        result.setMentalStressLevel(getStringValue(jsonObject, "mentalStressLevel"));
        result.setAutoNervesBalanceLevel(getStringValue(jsonObject, "autoNervesBalanceLevel"));
        result.setAutoNervesActiveLevel(getStringValue(jsonObject, "autoNervesActiveLevel"));
        result.setProgressScore(getStringValue(jsonObject, "progressScore"));
        //第2套
        result.setStress(getIntValue(jsonObject, "stress"));
        result.setScore(getIntValue(jsonObject, "score"));
        result.setStability(getIntValue(jsonObject, "stability"));
        result.setStabilityResult(getStringValue(jsonObject, "stability_result"));
        result.setScoreResult(getStringValue(jsonObject, "score_result"));
        result.setRelax(getIntValue(jsonObject, "relax"));
        result.setHrResult(getStringValue(jsonObject, "HR_result"));
        result.setRelaxResult(getStringValue(jsonObject, "relax_result"));
        result.setStressLevel(getStringValue(jsonObject, "stress_result"));
        //第3套
        result.setResistance(getIntValue(jsonObject, "resistance"));
        result.setHeartRate(getIntValue(jsonObject, "heartRate"));
        result.setResult(getStringValue(jsonObject, "result"));
        result.setResistanceResult(getStringValue(jsonObject, "resistance_result"));

        // The sensorData key only gates the read. Nested records carry nine separate values,
        // sensorData1 to sensorData9. Flat records carry one array that needs at least nine items,
        // because a shorter array makes get(i) throw.
        if (jsonObject.has("sensorData")) {
            if (withDataTag) {
                String[] sensorDatas = new String[9];
                for (int i = 0; i < 9; i++) {
                    sensorDatas[i] = getStringValue(jsonObject, "sensorData" + (i+1));
                }
                result.setSensorData(sensorDatas);
            } else {
                JSONArray sensorDataArray = jsonObject.getJSONArray("sensorData");
                String[] sensorDatas = new String[9];
                for (int i = 0; i < 9; i++) {
                    sensorDatas[i] = sensorDataArray.get(i).toString();
                }
                result.setSensorData(sensorDatas);
            }
        }
        return result;
    }

    @Override
    protected int getMethod() {
        Log.e(TAG, "getMethod: ---> POST ");
        return Request.Method.POST;
    }

    @Override
    public String getPostBody() {
        // The body is a JSON object built from the request fields; a JSONException is only logged,
        // and whatever was put before it is still sent.
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", userId);
            params.put("timestamp", timestamp);
            params.put("size", size);
            params.put("user_id", userId);
            params.put("program_type", programType);
            Log.e(TAG, "getPostBody: --> " + params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.w(TAG, "getPostBody: params ---> " + params.toString());
        return params.toString();
    }

    @Override
    protected String getUrl() {
        Log.e(TAG, "getUrl: ---> " + Constants.downloadDataUrl);
        return Constants.downloadDataUrl;
    }

    @Override
    protected void parseData(JSONObject response) throws JSONException {
        // Only a 200 reply gets as far as assigning trainingResults, and that list may be empty.
        if (this.response.errorCode != 200) {
            return;
        }
        this.response.trainingResults = new ArrayList<TrainingResult>();
        JSONArray dataArray = response.getJSONArray("data");
        for (int i = 0; i < dataArray.length(); i++) {
            // Each record is parsed on its own; one that throws is dropped and the loop goes on,
            // so the list can be shorter than the data array.
            try {
                JSONObject obj = dataArray.getJSONObject(i);
                TrainingResult result = parseTrainingResult(obj, true);
                this.response.trainingResults.add(result);
            } catch (Exception e) {

            }
        }
    }
}
