/*
 * Uploads one test session to the data endpoint as a JSON POST. fillTestData fills every public
 * field with sample values: the current time window, fixed sensor strings and a single random
 * score reused for every metric. A caller may instead assign the fields directly. getPostBody
 * wraps those fields, plus the user id read from TalvizoContext at that moment, into the body.
 * When the code is 200, parseData copies the server's data string into the inherited response.
 */
package cn.talvizo.psychology.network.request;

import android.util.Log;

import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.utils.Constants;
import cn.talvizo.psychology.utils.DateUtils;
import cn.talvizo.psychology.utils.GetLevelUtils;

import com.android.volley.Request;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadTestingDataRequest extends BaseRequest<UploadTestingDataResponse> {

    public String deviceId;

    public String updateTime;
    public String moduleName, programType, programName;
    public String startTime, endTime, finishFlag;
    public String totalScore, totalScoreResult;
    /**
     * This is the nested metrics object; getPostBody embeds it under the key data as a JSON
     * object, not as a string.
     */
    public JSONObject data;

    /**
     * Every field is overwritten, so calling this after setting fields by hand discards them;
     * moduleName, programType and programName all receive the same argument.
     */
    public void fillTestData(String modulName) {
        // nextInt(20) returns 0 to 19, so rnd falls between 80 and 99. For example, 7 gives 87,
        // and that one value is used for every score, index and result below.
        int rnd = new Random().nextInt(20) + 80;

        deviceId = TalvizoContext.getInstance().getDeviceId();
        updateTime = DateUtils.formatDateTime(System.currentTimeMillis());
        this.moduleName = modulName;
        this.programType = modulName;
        this.programName = modulName;
        totalScore = "0";
        totalScoreResult = "0";
        // The start is 1800000 ms (30 minutes) before now and the end is now, which gives a
        // half-hour session window.
        startTime = DateUtils.formatDateTime(System.currentTimeMillis() - 1800000);
        endTime = DateUtils.formatDateTime(System.currentTimeMillis());
        finishFlag = "1";
        // These are nine fixed strings, one per sensorData key below; index i goes to
        // sensorData(i+1).
        String[] sensor =  {
                "1bc7d|94\n" +
                "1dbbd|83\n" +
                "1fafd|54\n" +
                "21a3d|80\n" +
                "2397d|66",
        "13b5|755\n" +
                "1694|735\n" +
                "196e|730\n" +
                "1bc6|600\n" +
                "1e5a|660\n" +
                "20c6|620",
        "17a57|16\n" +
                "1a5fe|16\n" +
                "1c354|17\n" +
                "1dd1c|16\n" +
                "1f95f|13\n" +
                "212a0|10\n" +
                "22b3c|10\n" +
                "2433d|10",
        "9a60|30\n" +
                "b9a0|30\n" +
                "d8e0|7\n" +
                "f820|0\n" +
                "11760|1\n" +
                "136a0|14\n" +
                "155e0|23\n" +
                "17520|14",
        "175ac|0|100|100|0|-100|7827|13364|11|174|11|461|335|203|5113|30|2023|1708|1430|1|8|13\n" +
                "19668|0|100|100|0|-100|7830|13079|11|170|11|461|335|203|5113|30|2023|1708|1430|1|8|13\n" +
                "1b990|0|100|0|0|0|7828|13097|12|169|33|230|326|442|7408|10|2970|2493|1310|1|5|13",
        "1c378|12\n" +
                "1f99e|25\n" +
                "22bb7|37\n" +
                "261df|50\n" +
                "27ca0|37\n" +
                "29756|25",
        "25c6|8984\n" +
                "5032|9316\n" +
                "5b3b|9141\n" +
                "67b6|8824\n" +
                "78a5|8605\n" +
                "8be7|8433\n" +
                "9902|8275\n" +
                "a62c|8151",
        "1dbbd|83\n" +
                "1fafd|54\n" +
                "21a3d|80\n" +
                "2397d|66\n" +
                "258bd|82\n" +
                "277fd|62\n" +
                "2973d|81",
        "0|-1000"
        };

        // A fresh object is created on each call, so earlier data is replaced rather than merged.
        data = new JSONObject();
        try {
            data.put("heartRate", rnd);
            data.put("relax", rnd);
            data.put("resistance", rnd);
            data.put("stability", rnd);
            data.put("stress", rnd);
            data.put("heartRate", rnd);
            data.put("score", rnd);
            data.put("HR_result", rnd);
            data.put("relax_result", rnd);
            data.put("resistance_result", rnd);
            data.put("stability_result", rnd);
            data.put("stress_result", rnd);
            data.put("score_result", rnd);
            data.put("hrv_valid", rnd);

            data.put("sensorData1", sensor[0]);
            data.put("sensorData2", sensor[1]);
            data.put("sensorData3", sensor[2]);
            data.put("sensorData4", sensor[3]);
            data.put("sensorData5", sensor[4]);
            data.put("sensorData6", sensor[5]);
            data.put("sensorData7", sensor[6]);
            data.put("sensorData8", sensor[7]);
            data.put("sensorData9", sensor[8]);

            data.put("physicalStressIndex", rnd);
            data.put("mentalStressIndex", rnd);
            data.put("autonomicNervesBalance", rnd);
            data.put("autonomicNervesActive", rnd);
            // The int score is widened to float for GetLevelUtils.getScoreLevel, and all four
            // level keys get the result for that same score.
            float level = rnd;
            data.put("physicalStressLevel", GetLevelUtils.getScoreLevel(level));
            data.put("mentalStressLevel", GetLevelUtils.getScoreLevel(level));
            data.put("autoNervesBalanceLevel", GetLevelUtils.getScoreLevel(level));
            data.put("autoNervesActiveLevel", GetLevelUtils.getScoreLevel(level));

            data.put("result", "empty result");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getMethod() {
        // Each time the method is queried, it logs the upload URL at error level under the
        // inherited TAG.
        Log.e(TAG, "getMethod: ---> POST " + Constants.uploadDataUrl);
        return Request.Method.POST;
    }

    @Override
    public String getPostBody() {
        JSONObject body = new JSONObject();
        try {
            // Device_type is always QSK here. The user id is fetched now, so it reflects the
            // context at send time rather than when fillTestData ran.
            body.put("Device_type", "QSK");
            body.put("Device_id", deviceId);

            body.put("userId", TalvizoContext.getInstance().getUserId());
            body.put("updatetime", updateTime);
            body.put("Modulename", this.moduleName);
            body.put("programType", this.programType);
            body.put("programName", this.programName);

            body.put("startTime", this.startTime);
            body.put("endTime", this.endTime);
            body.put("finishFlag", this.finishFlag);

            body.put("total_score", totalScore);
            body.put("total_score_result", totalScoreResult);
            // If data was never set, put with null leaves the key out entirely.
            body.put("data", this.data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    @Override
    protected String getUrl() {
        Log.e(TAG, "getUrl: ---> " + Constants.uploadDataUrl);
        return Constants.uploadDataUrl;
    }

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        // code is the inherited status. Only on 200 is the data string copied, and getString
        // throws JSONException when the key is absent, which propagates out of parseData.
        if (code == 200) {
            response.data = data.getString("data");
        }
    }

}
