/*
 * A developer test screen whose click handlers send or store sample results for a set of programs
 * named by fixed strings. Each handler passes a program name either to an old or new upload
 * request that fills in its own test data, or to saveLocalResult, which builds a fake
 * TrainingResult and saves it to the local database as JSON. requestHistory reads a row count from
 * the input field and asks for history records. Responses come back through Otto @Subscribe
 * methods, which only receive events while this activity is registered on the bus.
 */
package cn.talvizo.psychology;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.db.DatabaseManager;
import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.mind.engine.TrainingResult;
import cn.talvizo.psychology.network.request.HistoryDataRequest2;
import cn.talvizo.psychology.network.request.HistoryDataResponse2;
import cn.talvizo.psychology.network.request.UploadTestingDataRequest;
import cn.talvizo.psychology.network.request.UploadTestingDataRequest2;
import cn.talvizo.psychology.network.request.UploadTestingDataResponse;
import cn.talvizo.psychology.utils.GetLevelUtils;
import cn.talvizo.psychology.utils.ToastUtils;
import cn.talvizo.psychology.utils.Util;

import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.Random;

public class TestActivity extends BaseActivity {

    /**
     * Holds the row count typed by the user, read only by requestHistory; it is bound in onCreate.
     */
    private EditText rowInput;

    /**
     * Fixed sample sensor data attached unchanged to every result that saveLocalResult builds;
     * nine entries, each made of newline-separated records whose fields are separated by "|".
     */
    String[] sensorData = {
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

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // Must be bound before any history click, since requestHistory dereferences rowInput
        // directly.
        rowInput = findViewById(R.id.et_row);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void startLocalProgram(String programName) {
    }

    /**
     * The request object fills its own test data from the program name and sends itself; nothing
     * is returned here, so any reply can only arrive through a bus subscriber.
     */
    private void uploadNewTesting(String programName) {
        UploadTestingDataRequest2 request = new UploadTestingDataRequest2();
        request.fillTestData(programName);
        request.request();
    }

    /**
     * Builds a finished result in which every metric shares one random score, serialises it with
     * Gson and stores it as a not-yet-uploaded TestingResult tagged with programType.
     */
    private void saveLocalResult(String programName, int programType) {
        TrainingResult result = new TrainingResult();
        // nextInt(20) returns 0 to 19, so the score is 80 to 99 inclusive.
        int randScore = 80 + new Random().nextInt(20);
        result.setDeviceId("");
        result.setProgramName(programName);
        // Program type and report type both receive the name string; the int programType parameter
        // is used only for the stored TestingResult's test type.
        result.setProgramType(programName);
        result.setReportType(programName);
        // The start time is 1000 * 31 * 60 = 1,860,000 ms, that is 31 minutes, before the end time
        // set on the next line.
        result.setStartTime(System.currentTimeMillis() - 1000L * 31 * 60);
        result.setEndTime(System.currentTimeMillis());
        result.setFinishFlag(Engine.MIND_FINISH_FLAG_OVER);
        result.setMentalStressIndex(randScore);
        result.setPhysicalStressIndex(randScore);
        result.setAutonomicNervesBalance(randScore);
        result.setAutonomicNervesActive(randScore);
        result.setProgressScore("");
        // Since every metric uses the same score, all of these level and result fields get the
        // same label for that score.
        result.setPhysicalStressLevel(GetLevelUtils.getSelfHealingLabel((float) randScore));
        result.setPhysicalStressResult(GetLevelUtils.getSelfHealingLabel((float) randScore));
        result.setMentalStressLevel(GetLevelUtils.getSelfHealingLabel((float) randScore));
        result.setMentalStressResult(GetLevelUtils.getSelfHealingLabel((float) randScore));
        result.setAutoNervesBalanceLevel(GetLevelUtils.getSelfHealingLabel((float) randScore));
        result.setAutoNervesBalanceResult(GetLevelUtils.getSelfHealingLabel((float) randScore));
        result.setAutoNervesActiveLevel(GetLevelUtils.getSelfHealingLabel((float) randScore));
        result.setAutoNervesActiveResult(GetLevelUtils.getSelfHealingLabel((float) randScore));
        result.setHeartRate(randScore);
        result.setRelax(randScore);
        result.setResistance(randScore);
        result.setStability(randScore);
        result.setStress(randScore);
        result.setScore(randScore);
        result.setHrvValid(randScore);
        // These result fields use the pulse-level scale rather than the self-healing label scale
        // above, again all from the same score.
        result.setHrResult(GetLevelUtils.getPulseLevel((float) randScore));
        result.setRelaxResult(GetLevelUtils.getPulseLevel((float) randScore));
        result.setResistanceResult(GetLevelUtils.getPulseLevel((float) randScore));
        result.setStabilityResult(GetLevelUtils.getPulseLevel((float) randScore));
        result.setStressLevel(GetLevelUtils.getPulseLevel((float) randScore));
        result.setScoreResult(GetLevelUtils.getPulseLevel((float) randScore));
        result.setProgramReport("");
        result.setResult("empty result");
        result.setSensorData(sensorData);
        // The whole result, including sensorData, is flattened into one JSON string that becomes
        // the stored record's data.
        String data = Util.Gsons.toJson(result);
        TestingResult testingResult = new TestingResult();
        // Marked as not uploaded so the record counts as local only.
        testingResult.setIsUpload(false);
        testingResult.setData(data);
        testingResult.setTestType(programType);
        // The record is dated by the start time, so it shows as taken 31 minutes before the click.
        testingResult.setTestingTime(new Date(result.getStartTime()));
        DatabaseManager.getInstance(this).saveResult(testingResult);
    }

    /**
     * Same flow as uploadNewTesting but with the older request class.
     */
    private void uploadOldTesting(String programName) {
        UploadTestingDataRequest request = new UploadTestingDataRequest();
        request.fillTestData(programName);
        request.request();
    }

    private void requestHistory() {
        String numbersStr = rowInput.getText().toString();
        // Falls back to 5 when parsing fails, as with empty input or "abc"; "12" gives 12, and a
        // negative entry such as "-3" is passed on unchanged.
        int numbers = 5;
        try {
            numbers = Integer.parseInt(numbersStr);
        } catch (NumberFormatException ignored) {
        }
        // The toast shows the count actually sent, so a fallback to 5 is visible to the user.
        ToastUtils.showShortText(this, "Numbers:" + numbers);
        HistoryDataRequest2 request = new HistoryDataRequest2();
        // The user id comes from the shared app context singleton at the moment of the click.
        request.userId = TalvizoContext.getInstance().getUserId();
        request.rowCount = numbers;
        // The program name is fixed, so history is always requested for this one program.
        request.programName = "状态检测";
        request.requestPlatform();
    }

    /**
     * Otto delivers an UploadTestingDataResponse here; the handler only logs it.
     */
    @Subscribe
    public void handleUploadTestingDataResponse(UploadTestingDataResponse response) {
        Log.d("", ":[D]:handleUploadTestingDataResponse :" + response);
    }

    @Subscribe
    public void handleHistoryDataResponse(HistoryDataResponse2 response) {
        Log.d("", ":[D]:handleUploadTestingDataResponse :" + response);
    }

    /**
     * Old-upload group: each handler passes one fixed program name to uploadOldTesting.
     */
    public void clickOldTest(View view) {
        uploadOldTesting("状态检测");
    }

    public void clickOldYoga(View view) {
        uploadOldTesting("心灵瑜伽");
    }

    public void clickOldBee(View view) {
        uploadOldTesting("静修舒眠");
    }

    public void clickOldLotus(View view) {
        uploadOldTesting("静修养生");
    }

    public void clickOldRelax(View view) {
        uploadOldTesting("15分钟精力再生");
    }

    public void clickOldBrain(View view) {
        uploadOldTesting("25分钟改善睡眠");
    }

    public void clickOldChess(View view) {
        uploadOldTesting("提神专注");
    }

    public void clickOldBall(View view) {
        uploadOldTesting("积极情绪");
    }

    /**
     * New-upload group: the same program names are passed to uploadNewTesting.
     */
    public void clickNewTest(View view) {
        uploadNewTesting("状态检测");
    }

    public void clickNewYoga(View view) {
        uploadNewTesting("心灵瑜伽");
    }

    public void clickNewBee(View view) {
        uploadNewTesting("静修舒眠");
    }

    public void clickNewLotus(View view) {
        uploadNewTesting("静修养生");
    }

    public void clickNewRelax(View view) {
        uploadNewTesting("15分钟精力再生");
    }

    public void clickNewBrain(View view) {
        uploadNewTesting("25分钟改善睡眠");
    }

    public void clickNewChess(View view) {
        uploadNewTesting("提神专注");
    }

    public void clickNewBall(View view) {
        uploadNewTesting("积极情绪");
    }

    public void clickNewLocalTest(View view) {
        startLocalProgram("状态检测");
    }

    public void clickNewLocalYoga(View view) {
        startLocalProgram("心灵瑜伽");
    }

    public void clickNewLocalBee(View view) {
        startLocalProgram("静修舒眠");
    }

    public void clickNewLocalLotus(View view) {
        startLocalProgram("静修养生");
    }

    public void clickNewLocalRelax(View view) {
        startLocalProgram("15分钟精力再生");
    }

    public void clickNewLocalBrain(View view) {
        startLocalProgram("25分钟改善睡眠");
    }

    public void clickNewLocalChess(View view) {
        startLocalProgram("提神专注");
    }

    public void clickNewLocalBall(View view) {
        startLocalProgram("积极情绪");
    }

    /**
     * Local-save group: each handler pairs a program name with the int test type stored on the
     * record (0, 1, 2, 3, 20 and 4 across these handlers).
     */
    public void clickOldLocalTest(View view) {
        saveLocalResult("状态检测", 0);
    }

    public void clickOldLocalYoga(View view) {
        saveLocalResult("心灵瑜伽", 1);
    }

    public void clickOldLocalBee(View view) {
        saveLocalResult("静修舒眠", 2);
    }

    public void clickOldLocalLotus(View view) {
        saveLocalResult("静修养生", 3);
    }

    public void clickOldLocalRelax(View view) {
    }

    public void clickOldLocalBrain(View view) {
        saveLocalResult("25分钟改善睡眠", 20);
    }

    public void clickOldLocalChess(View view) {
    }

    public void clickOldLocalBall(View view) {
        saveLocalResult("积极情绪", 4);
    }

    /**
     * Triggers the history request using the count currently in the input field.
     */
    public void click3(View view) {
        requestHistory();
    }
}
