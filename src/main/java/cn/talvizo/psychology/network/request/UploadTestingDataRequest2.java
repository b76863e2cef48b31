/*
 * Uploads a device test report to a URL carrying the session token from TalvizoContext, either as
 * form parameters through getParamMap or as a JSON POST body through getPostBody. fillTestData
 * loads every public field with a sample report: a time window ending now, fixed sensor strings, a
 * fixed report JSON and one random score for every index. Callers may assign the fields themselves
 * instead. Both builders assemble the same structure: top-level identity and timing keys, plus a
 * data object made from reportJson, the nine sensor strings and an exData object of integer
 * scores. On code 200, parseData copies the data string into the inherited response.
 */
package cn.talvizo.psychology.network.request;

import android.text.TextUtils;

import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.network.BaseRequest;

import com.android.volley.Request;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 上传设备测试报告
 */

public class UploadTestingDataRequest2 extends BaseRequest<UploadTestingDataResponse> {

    /**
     * This shared formatter writes year/month/day hour:minute:second on a 24-hour clock and is
     * used for updateTime, startTime and endTime.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * fillTestData reads this from TalvizoContext, and both builders send it as Device_id.
     */
    public String deviceId;

    public String updateTime;
    public String projectName, projectClass;
    public String startTime, endTime, finishMark;
    public String userId;
    public String locationId;
    public String deviceType;
    public String equipment;
    public String serialNum;
    public String reportType;

    /**
     * fillTestData never sets gameScore, so it stays 0 unless a caller assigns it; it is sent as
     * gamescore inside exData.
     */
    public int gameScore;
    public int endScore;
    public int stabilization;
    public int stressIndex;
    public int relaxIndex;
    public int heartRate;
    public int psi;
    public int msi;
    public int validHrv;
    public int ansBalance;
    public int ansActive;
    public int resistance;

    /**
     * Exactly nine entries are expected; any other length, or null, makes both builders leave out
     * all sensorData keys.
     */
    public String[] sensorData;
    /**
     * This is the base of the data object: its keys are parsed and then extended. Null or empty
     * text yields an empty object, while text that is not valid JSON aborts building data.
     */
    public String reportJson;

    /**
     * Every field is replaced. projectClass and projectName both take the argument, locationId and
     * serialNum become empty strings, and deviceType is fixed to JXB.
     */
    public void fillTestData(String projectClass) {
        // nextInt(70) gives 0 to 69, so rnd lies between 30 and 99. For example, 45 yields 75,
        // which is shared by endScore and every index below.
        int rnd = new Random().nextInt(70) + 30;

        // equipment takes Engine.REPORT_TYPE_TEST and is sent under the key equipment; reportType
        // is a separate exData value.
        equipment = Engine.REPORT_TYPE_TEST;
        locationId = "";
        deviceType = "JXB";
        deviceId = TalvizoContext.getInstance().getDeviceId();
        userId = TalvizoContext.getInstance().getUserId();
        // updateTime and startTime both sit 1920000 ms (32 minutes) before now, while endTime is
        // the current instant, so the window is about 32 minutes. The clock is read separately for
        // each, so the values can differ by a few milliseconds.
        updateTime = DATE_FORMAT.format(new Date(System.currentTimeMillis()-1920000L));
        serialNum = "";
        this.projectClass = projectClass;
        this.projectName = projectClass;
        startTime = DATE_FORMAT.format(new Date(System.currentTimeMillis()-1920000L));
        endTime = DATE_FORMAT.format(new Date());
        finishMark = "1";
        endScore = rnd;
        stabilization = rnd;
        stressIndex = rnd;
        relaxIndex = rnd;
        heartRate = rnd;
        psi = rnd;
        msi = rnd;
        ansBalance = rnd;
        ansActive = rnd;
        resistance = rnd;
        validHrv = rnd;
        reportType = "stresstest";
        // These are nine fixed strings, in the order they map to sensorData1 through sensorData9
        // in both builders.
        sensorData = new String[] {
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
        // This is a fixed report whose keys pass through into the data object. The integer fields
        // above are sent separately under exData and do not change these values.
        reportJson = "{\n" +
                "        \"stress_index\":\"19.37\",\n" +
                "        \"stress_result\":\"偏低\",\n" +
                "        \"stress_index_level\":\"1\",\n" +
                "        \"stress_index_name\":\"压力指数\",\n" +
                "        \"stress_index_range\":[\n" +
                "            0,\n" +
                "            20,\n" +
                "            70,\n" +
                "            100\n" +
                "        ],\n" +
                "        \"stress_index_direction\":\"2\",\n" +
                "        \"resistance\":\"96.75\",\n" +
                "        \"resistance_result\":\"偏高\",\n" +
                "        \"resistance_level\":\"3\",\n" +
                "        \"resistance_name\":\"抗压能力\",\n" +
                "        \"resistance_range\":[\n" +
                "            0,\n" +
                "            30,\n" +
                "            80,\n" +
                "            100\n" +
                "        ],\n" +
                "        \"resistance_direction\":\"0\",\n" +
                "        \"tired_index\":\"34.68\",\n" +
                "        \"tired_result\":\"正常\",\n" +
                "        \"tired_index_level\":\"2\",\n" +
                "        \"tired_index_name\":\"疲劳指数\",\n" +
                "        \"tired_index_range\":[\n" +
                "            0,\n" +
                "            20,\n" +
                "            65,\n" +
                "            100\n" +
                "        ],\n" +
                "        \"tired_index_direction\":\"2\",\n" +
                "        \"stab_index\":\"74.95\",\n" +
                "        \"stab_reslut\":\"一般\",\n" +
                "        \"stab_index_level\":\"2\",\n" +
                "        \"stab_index_name\":\"稳定指数\",\n" +
                "        \"stab_index_range\":[\n" +
                "            0,\n" +
                "            50,\n" +
                "            75,\n" +
                "            100\n" +
                "        ],\n" +
                "        \"stab_index_direction\":\"0\",\n" +
                "        \"relax_index\":\"36.0\",\n" +
                "        \"relax_result\":\"差\",\n" +
                "        \"relax_index_level\":\"1\",\n" +
                "        \"relax_index_name\":\"放松指数\",\n" +
                "        \"relax_index_range\":[\n" +
                "            0,\n" +
                "            50,\n" +
                "            75,\n" +
                "            100\n" +
                "        ],\n" +
                "        \"relax_index_direction\":\"0\",\n" +
                "        \"PSI\":\"10.33\",\n" +
                "        \"PSI_result\":\"偏低\",\n" +
                "        \"PSI_level\":\"1\",\n" +
                "        \"PSI_name\":\"躯体压力指数\",\n" +
                "        \"PSI_range\":[\n" +
                "            0,\n" +
                "            20,\n" +
                "            70,\n" +
                "            100\n" +
                "        ],\n" +
                "        \"PSI_direction\":\"2\",\n" +
                "        \"MSI\":\"37.2\",\n" +
                "        \"MSI_result\":\"正常\",\n" +
                "        \"MSI_level\":\"2\",\n" +
                "        \"MSI_name\":\"精神压力指数\",\n" +
                "        \"MSI_range\":[\n" +
                "            0,\n" +
                "            20,\n" +
                "            70,\n" +
                "            100\n" +
                "        ],\n" +
                "        \"MSI_direction\":\"0\",\n" +
                "        \"ANS_balance\":\"61.26\",\n" +
                "        \"balance_result\":\"正常\",\n" +
                "        \"ANS_balance_level\":\"2\",\n" +
                "        \"ANS_balance_name\":\"自主神经平衡性\",\n" +
                "        \"ANS_balance_range\":[\n" +
                "            0,\n" +
                "            30,\n" +
                "            70,\n" +
                "            100\n" +
                "        ],\n" +
                "        \"ANS_balance_direction\":\"1\",\n" +
                "        \"ANS_active\":\"100.0\",\n" +
                "        \"active_result\":\"偏高\",\n" +
                "        \"ANS_active_level\":\"3\",\n" +
                "        \"ANS_active_name\":\"自主神经活性\",\n" +
                "        \"ANS_active_range\":[\n" +
                "            0,\n" +
                "            40,\n" +
                "            80,\n" +
                "            100\n" +
                "        ],\n" +
                "        \"ANS_active_direction\":\"0\",\n" +
                "        \"HR\":\"76.64\",\n" +
                "        \"HR_result\":\"正常\",\n" +
                "        \"HR_level\":\"2\",\n" +
                "        \"HR_name\":\"平均心率\",\n" +
                "        \"HR_range\":[\n" +
                "            20,\n" +
                "            60,\n" +
                "            100,\n" +
                "            180\n" +
                "        ],\n" +
                "        \"HR_direction\":\"1\",\n" +
                "        \"valid_hrv\":\"22.18\",\n" +
                "        \"valid_result\":\"无效\",\n" +
                "        \"valid_hrv_level\":\"1\",\n" +
                "        \"valid_hrv_name\":\"有效性\",\n" +
                "        \"valid_hrv_range\":[\n" +
                "            0,\n" +
                "            60,\n" +
                "            80,\n" +
                "            100\n" +
                "        ],\n" +
                "        \"valid_hrv_direction\":\"0\",\n" +
                "        \"result\":\"压力水平 低\"}";
    }

    /**
     * Both getParamMap and getPostBody are overridden, which leaves the base class to decide which
     * one it sends with this POST.
     */
    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    /**
     * In the form-parameter variant, every field is put as a string, and the whole data object is
     * serialized into the single data parameter.
     */
    @Override
    public Map<String, String> getParamMap() {
        // The keys mirror getPostBody exactly, including the spellings Star_time and Location_id,
        // so both builders must change together to keep the two formats alike.
        Map<String, String> params = new HashMap<>();
        params.put("equipment", equipment);
        params.put("Location_id", locationId);
        params.put("Device_type", deviceType);
        params.put("Device_id", deviceId);

        params.put("userId", userId);
        params.put("updatetime", updateTime);
        params.put("serialNum_project", serialNum);
        params.put("project_class", projectClass);
        params.put("project_name", projectName);

        params.put("Star_time", startTime);
        params.put("end_time", endTime);
        params.put("Finish_mark", finishMark);

        // data starts as null so that a parse failure in reportJson leaves it null, which sends an
        // empty string for data below.
        JSONObject data = null;
        try {
            // TextUtils.isEmpty treats null and empty alike. Otherwise the JSONObject constructor
            // parses the text and throws JSONException if it is malformed.
            data = TextUtils.isEmpty(reportJson) ? new JSONObject() : new JSONObject(reportJson);
            // The sensor keys are added into the parsed report and replace any same-named keys it
            // already had.
            if (sensorData != null && sensorData.length == 9) {
                data.put("sensorData1", sensorData[0]);
                data.put("sensorData2", sensorData[1]);
                data.put("sensorData3", sensorData[2]);
                data.put("sensorData4", sensorData[3]);
                data.put("sensorData5", sensorData[4]);
                data.put("sensorData6", sensorData[5]);
                data.put("sensorData7", sensorData[6]);
                data.put("sensorData8", sensorData[7]);
                data.put("sensorData9", sensorData[8]);
            }
            // exData nests the integer scores inside data, so the server receives data.exData
            // rather than top-level score keys.
            JSONObject exData = new JSONObject();
            exData.put("end_score", endScore);
            exData.put("stabilization", stabilization);
            exData.put("stress_index", stressIndex);
            exData.put("relax_index", relaxIndex);
            exData.put("heart_rate", heartRate);
            exData.put("PSI", psi);
            exData.put("MSI", msi);
            exData.put("ANS_balance", ansBalance);
            exData.put("ANS_active", ansActive);
            exData.put("resistance", resistance);
            // All score values go in as JSON numbers, not as strings, unlike the quoted figures in
            // reportJson.
            exData.put("valid_hrv", validHrv);

            exData.put("report_type", reportType);
            exData.put("gamescore", gameScore);

            // exData is placed last inside data and replaces any exData key the report already
            // carried.
            data.put("exData", exData);
        } catch (JSONException e) {
            // Any JSONException is printed; data keeps the keys added so far, or stays null if
            // parsing failed.
            e.printStackTrace();
        }

        params.put("data", data == null ? "" : data.toString());
        return params;
    }

    /**
     * This JSON-body variant uses the same top-level keys. Here data is placed as a string holding
     * serialized JSON, not as a nested object, so the receiver must parse it a second time.
     */
    @Override
    public String getPostBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("equipment", equipment);
            body.put("Location_id", locationId);
            body.put("Device_type", deviceType);
            body.put("Device_id", deviceId);

            body.put("userId", userId);
            body.put("updatetime", updateTime);
            body.put("serialNum_project", serialNum);
            body.put("project_class", projectClass);
            body.put("project_name", projectName);

            body.put("Star_time", startTime);
            body.put("end_time", endTime);
            body.put("Finish_mark", finishMark);

            JSONObject data;
            // The same rule applies as in the parameter map: an empty report gives an empty
            // object, and a malformed report throws and jumps to the catch.
            data = TextUtils.isEmpty(reportJson) ? new JSONObject() : new JSONObject(reportJson);
            if (sensorData != null && sensorData.length == 9) {
                data.put("sensorData1", sensorData[0]);
                data.put("sensorData2", sensorData[1]);
                data.put("sensorData3", sensorData[2]);
                data.put("sensorData4", sensorData[3]);
                data.put("sensorData5", sensorData[4]);
                data.put("sensorData6", sensorData[5]);
                data.put("sensorData7", sensorData[6]);
                data.put("sensorData8", sensorData[7]);
                data.put("sensorData9", sensorData[8]);
            }
            JSONObject exData = new JSONObject();
            exData.put("end_score", endScore);
            exData.put("stabilization", stabilization);
            exData.put("stress_index", stressIndex);
            exData.put("relax_index", relaxIndex);
            exData.put("heart_rate", heartRate);
            exData.put("PSI", psi);
            exData.put("MSI", msi);
            exData.put("ANS_balance", ansBalance);
            exData.put("ANS_active", ansActive);
            exData.put("resistance", resistance);
            exData.put("valid_hrv", validHrv);

            exData.put("gamescore", gameScore);
            exData.put("report_type", reportType);
            data.put("exData", exData);
            // toString makes the value a string; putting data itself would nest it as an object
            // instead.
            body.put("data", data.toString());

        } catch (JSONException e) {
            // On failure the body is still returned with every key put before the error, but
            // without data, since data is added last.
            e.printStackTrace();
        }
        return body.toString();
    }

    @Override
    protected String getUrl() {
        // The session token is appended as a query parameter each time the URL is built, so it
        // reflects the context's current token.
        return "https://api.example:10080/uploaddata/2.0/insertUploadData2"
                +"?token=" + TalvizoContext.getInstance().getToken();
    }

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        // Only a 200 code copies the data string into the response; a missing data key makes
        // getString throw, and the exception leaves parseData.
        if (code == 200) {
            response.data = data.getString("data");
        }
    }

}
