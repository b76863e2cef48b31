/*
 * Runs a five-minute sensor test screen. A pausable 300000 ms countdown drives the clock and
 * elapsedSeconds, while engine callbacks are posted through runOnUiThread to update the heart-rate
 * text, the HRV chart and the warning label. Any error code other than -1000 pauses the countdown
 * and shows the shared exceptionDialog with an animation picked by deviceState; -1000 starts or
 * resumes the countdown and dismisses the dialog. A delivered TrainingResult is capped at 300
 * seconds, saved as an unuploaded type-0 TestingResult and uploaded, and the upload response opens
 * TestResultActivity with the scaled values.
 */
package cn.talvizo.psychology;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import cn.talvizo.psychology.db.DatabaseManager;
import cn.talvizo.psychology.event.bt.BTDeviceState;
import cn.talvizo.psychology.mind.engine.BinaWave;
import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.mind.engine.HrvPower;
import cn.talvizo.psychology.mind.engine.HrvValue;
import cn.talvizo.psychology.mind.engine.TrainingResult;
import cn.talvizo.psychology.mind.event.SensorEventListener;
import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.network.BaseResponse;
import cn.talvizo.psychology.network.request.UploadTestingDataResponse;
import cn.talvizo.psychology.utils.CountDownTimerWithPause;
import cn.talvizo.psychology.utils.DateUtils;
import cn.talvizo.psychology.utils.DownloadTestingDataUtils;
import cn.talvizo.psychology.utils.DrawChart;
import cn.talvizo.psychology.utils.GetLevelUtils;
import cn.talvizo.psychology.utils.GetTestResultRequestUtils;
import cn.talvizo.psychology.utils.MathUtils;
import cn.talvizo.psychology.utils.ToastUtils;
import cn.talvizo.psychology.utils.Util;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.JudgeExit;

import roboguice.inject.InjectView;

/**
 * Receives Engine callbacks as its SensorEventListener, and is registered with exceptionDialog
 * through setKeyDownCallBack in initViews.
 */
public class TestingActivity extends EngineActivity implements SensorEventListener, ExceptionDialogFragment.KeyDownCallBack {

    public static final String TAG = "XAdaX." + TestingActivity.class.getSimpleName();
    @InjectView(R.id.toolbar)
    Toolbar toolbar;
    @InjectView(R.id.countdown)
    TextView countDown;
    @InjectView(R.id.time)
    TextView time;
    @InjectView(R.id.outline)
    ImageView outline;
    @InjectView(R.id.ll_center)
    LinearLayout llCenter;
    @InjectView(R.id.circle_layout)
    LinearLayout circleLayout;
    @InjectView(R.id.heart_rate)
    TextView heartRateTxt;
    @InjectView(R.id.testing_warning)
    TextView testWarning;
    DrawChart chart;
    Animation outlineAnimation;
    MediaPlayer bgmPlayer;
    TrainingResult trainingResult;
    /**
     * Seconds since the countdown began, set on each tick; it stays 0 until the first tick, which
     * onHRVValidation relies on when it scales by it.
     */
    int elapsedSeconds;
    /**
     * One dialog instance is reused for the start screen, every disconnect and every error;
     * onPause sets it to null when finishing, which is why the posted runnables check it for null.
     */
    ExceptionDialogFragment exceptionDialog = new ExceptionDialogFragment();
    boolean hrvReceived = false;
    /**
     * curTime of the last chart redraw; onError resets it to 0 when it clears the chart, so
     * redraws restart from the beginning of the time axis.
     */
    int lastChartInvalidateTime;
    /**
     * Time of the last onError call that got past the 50 ms throttle.
     */
    long lastErrorTime;
    /**
     * Set by the first back press and cleared by a Timer thread 2000 ms later; a second press
     * inside that window finishes the activity.
     */
    private boolean backPressedOnce;
    Handler handler;
    /**
     * 300000 ms in total with 1000 ms ticks; nothing in onCreate starts it, only onError with
     * -1000 does. stopCountDown sets it to null, so every later use checks for null first.
     */
    private CountDownTimerWithPause countDownTimer = new CountDownTimerWithPause(300000, 1000, true) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Splits the remaining milliseconds into minutes and seconds. Example: 245000 ms left
            // shows "04:05" and sets elapsedSeconds to 300 - 245 = 55.
            int second = (int) ((millisUntilFinished % 60000) / 1000);
            int minute = (int) (millisUntilFinished / 60000);
            countDown.setText(String.format("%02d:%02d", minute, second));
            elapsedSeconds = 300 - (int) (millisUntilFinished / 1000);
        }

        @Override
        public void onFinish() {
            // Saves the sensor data and stops the engine with the over flag; setting engineStopped
            // makes stopEngine a no-op afterwards, so a later onPause cannot stop it again with
            // the exception flag, and handleState then ignores Bluetooth states.
            countDown.setText("00:00");
            outlineAnimation.cancel();
            Engine.getInstance().saveSensorDatabase(true);
            Engine.getInstance().stop(Engine.MIND_FINISH_FLAG_OVER);
            engineStopped = true;
        }
    };

    /**
     * After this the field is null, so pause, resume and start calls elsewhere are skipped, and a
     * second call does nothing.
     */
    private void stopCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Needs circleLayout injected and laid out, so it runs after setContentView and initViews;
     * clearChart undoes the addView.
     */
    private void initChart() {
        chart = new DrawChart(this);
        circleLayout.addView(chart);
    }

    private void initViews() {
        toolbar.setTitle(R.string.titletxt_test);
        toolbar.setNavigationIcon(R.drawable.left);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setBackgroundResource(R.color.main_color);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }
        );
        outlineAnimation = AnimationUtils.loadAnimation(this, R.anim.test_anim);
        outlineAnimation.setInterpolator(new LinearInterpolator());
        outline.setAnimation(outlineAnimation);
        time.setText(R.string.testing_time);
        bgmPlayer = MediaPlayer.create(this, R.raw.test_music);
        bgmPlayer.setLooping(true);
        bgmPlayer.start();
        // Shows the full 05:00 until the first tick replaces it.
        countDown.setText(String.format("%02d:%02d", 5, 0));
        exceptionDialog.setKeyDownCallBack(this);

    }

    @Override
    protected void btDeviceConnected() {
        service.setScanning(false);
    }

    @Override
    protected void btDeviceDisConnected() {
        if (countDownTimer != null) {
            countDownTimer.pause();
        }
        deviceState = 0;
        if (exceptionDialog.isAdded()) {
            exceptionDialog.playGif(deviceState, true);
        } else {
            // Added at once, so a lost sensor's onError that follows finds it added. Its animation is
            // started one second later. The runnable checks isAdded again in case the dialog was
            // dismissed in the meantime.
            exceptionDialog.showNow(getSupportFragmentManager(), "exception");
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "run: ---> " + (exceptionDialog != null && exceptionDialog.isAdded()));
                        if (exceptionDialog != null && exceptionDialog.isAdded()) {
                            exceptionDialog.playGif(deviceState, true);
                        }
                    }
                }, 1000);
            }
        }
    }

    @Subscribe
    public void handleState(BTDeviceState.STATE state) {
        // Once the test has finished or stopEngine has run, Bluetooth state events no longer
        // change scanning or show dialogs.
        if (engineStopped) {
            return;
        }
        switch (state) {
            case DEVICE_STATE_ERROR:
                Log.i(TAG, getResources().getString(R.string.bt_device_error));
                break;
            case DEVICE_SEARCHING:
                Log.i(TAG, getResources().getString(R.string.bt_device_searching));
                break;
            case DEVICE_NOT_FOUND:
                Log.i(TAG, getResources().getString(R.string.bt_device_not_found));
                if (service != null) {
                    // A missing device restarts scanning; service is checked because these events
                    // can arrive before it is bound.
                    service.setScanning(true);
                }
                break;
            case FIND_OTHER_DEVICE:
                if (service != null) {
                    // With no found devices there is nothing to offer, so scanning restarts
                    // instead of a dialog being shown.
                    if (service.getFoundDevices().size() == 0) {
                        service.setScanning(true);
                        break;
                    }
                    // The tag lookup keeps at most one choose_device dialog on screen at a time.
                    SimpleDialogFragment fragment = (SimpleDialogFragment) getSupportFragmentManager().findFragmentByTag("choose_device");
                    if (fragment == null) {
                        SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                                .setMessage(R.string.bt_find_other_device)
                                .setPositiveButtonText(R.string.bt_connect)
                                .setNegativeButtonText(R.string.cancel)
                                .setRequestCode(10001)
                                .setTag("choose_device")
                                .show();
                    } else {
                        Log.d(TAG, "show boolean : " + fragment.getShowsDialog());
                    }
                }
                break;
        }
    }

    @Subscribe
    public void handleUploadTestingDataResponse(final UploadTestingDataResponse response) {
        dismissLoadingDialog();
        if (trainingResult == null) {
            return;
        }
        // Success needs both the SUCCESS result and error code 200.
        if (response.result == BaseResponse.Result.SUCCESS && response.errorCode == 200) {
            // Marks the first row returned by getTestingResultsByType(0) as uploaded.
            TestingResult testingResult = DatabaseManager.getInstance(this).getTestingResultsByType(0).get(0);
            testingResult.setIsUpload(true);
            DatabaseManager.getInstance(this).updateTestingResult(testingResult);
            Log.e(TAG, "报告上传成功！！ 原因>>");
        } else {
            Log.e(TAG, String.format("报告上传失败！！ 原因>>%s", response.errorMessage));
            // Falls back to a generic message when the server sent none.
            if (TextUtils.isEmpty(response.errorMessage)) {
                ToastUtils.showShortRes(this, R.string.upload_fail);
            } else {
                ToastUtils.showShortText(getApplicationContext(), response.errorMessage);
            }
        }
        Log.d(TAG, "data_base:" + DatabaseManager.getInstance(this).getAllTestingResults().get(0).getTestingTime());
        Intent intent = new Intent(this, TestResultActivity.class);
        intent.putExtra("from", false);
        // Each engine value is divided by 100 before being passed on; calculated_score is built
        // from the raw stress and score, and percent comes from the server response, not from the
        // engine.
        intent.putExtra("stress_index", trainingResult.getStress() / 100);
        intent.putExtra("MSI", trainingResult.getMentalStressIndex() / 100);
        intent.putExtra("PSI", trainingResult.getPhysicalStressIndex() / 100);
        intent.putExtra("ANS_balance", trainingResult.getAutonomicNervesBalance() / 100);
        intent.putExtra("ANS_active", trainingResult.getAutonomicNervesActive() / 100);
        intent.putExtra("score", trainingResult.getScore() / 100);
        intent.putExtra("resistance", trainingResult.getResistance() / 100);
        intent.putExtra("relax", trainingResult.getRelax() / 100);
        intent.putExtra("heart_rate", trainingResult.getHeartRate() / 100);
        intent.putExtra("percent", response.percent);
        intent.putExtra("hrvValidation", trainingResult.getHrvValid() / 100);
        intent.putExtra("calculated_score", (int) DownloadTestingDataUtils.calculateScore(trainingResult.getStress(), trainingResult.getScore()));
        intent.putExtra("progress_score", trainingResult.getProgressScore());
        intent.putExtra("stabilityindex", trainingResult.getStability() / 100);
        intent.putExtra("duration", DateUtils.formatDuration(trainingResult.getDuration()));
        startActivity(intent);
        // finish removes this screen from the back stack, so backing out of the result page does
        // not return to a completed test.
        finish();

    }

    /**
     * Configures the engine for a test report. The program name matches the first entry of
     * TestingResult.PSY_PROGRAM_NAMES.
     */
    @Override
    protected void initMind() {
        Engine.getInstance().setEngineType(4);
        Engine.getInstance().setListener(this);
        Engine.getInstance().setMindProgram("状态检测");
        Engine.getInstance().setReportType(Engine.REPORT_TYPE_TEST);
        Engine.getInstance().setMindType(Engine.MIND_TYPE_SENSOR_SCORE, 1);
        Engine.getInstance().setMindType(Engine.MIND_TYPE_HRV_VALIDATION, 1);
        Engine.getInstance().loadSensorFile("evaluate/sensor_file.txt");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode: ---> " + requestCode + " ; requestCode : " + resultCode + " ; data : " + data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBattery(int battery) {
        Log.d(TAG, "battery:" + battery);

    }

    @Override
    public void onBinaWave(int type, BinaWave binaWave) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testing);
        initViews();
        initChart();
        // Created before any postDelayed here or in the error paths; onDestroy sets it to null,
        // and those paths skip posting then.
        handler = new Handler();
        exceptionDialog.show(getSupportFragmentManager(), "exception");
        deviceState = 0;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (exceptionDialog != null && exceptionDialog.isAdded()) {
                    exceptionDialog.playGif(deviceState, true);
                }
            }
        }, 1000);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops pending dialog-animation runnables so none of them runs after destruction.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        stopCountDown();
        clearChart();
        // Undoes the setIsExit(true) made in onStart.
        JudgeExit.setIsExit(false);
        Log.i(TAG, "onDestroy ---> end");
    }

    @Override
    public void onEngineState(int type, int iState, int iTotalTime) {
    }

    @Override
    public synchronized void onError(final int errorCode) {
        Log.i(TAG, "onError: ---> " + errorCode);
        if (errorCode == -1000) {
            if (countDownTimer != null) {
                if (countDownTimer.isPaused())
                    countDownTimer.resume();
                else
                    countDownTimer.start();
            }

        }


        // Calls within 50 ms of the last handled one are dropped. Example: errors at 1000 and 1030
        // ms; the second returns here and lastErrorTime stays 1000, although the timer step above
        // has already run.
        if (System.currentTimeMillis() -
                lastErrorTime < 50) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any code other than -1000 blanks the heart rate, clears the chart and pauses the
                // countdown. Codes -19, -1001 and -1002 map to deviceState 0, 1 and 2; any other
                // code keeps the previous state.
                if (errorCode != -1000) {

                    heartRateTxt.setText("-----");
                    if (chart != null) {
                        chart.clearChart();
                        lastChartInvalidateTime = 0;
                        chart.invalidate();
                    }
                    if (countDownTimer != null) {
                        countDownTimer.pause();
                    }
                    if (errorCode == -19) {
                        deviceState = 0;
                    }
                    if (errorCode == -1001) {
                        deviceState = 1;
                    }
                    if (errorCode == -1002) {
                        deviceState = 2;
                    }

                    if (exceptionDialog != null) {
                        if (exceptionDialog.isAdded()) {
                            exceptionDialog.playGif(deviceState, true);
                        } else {
                            // showNow adds the dialog synchronously, so the next error finds
                            // isAdded true and only replays the animation.
                            exceptionDialog.showNow(getSupportFragmentManager(), "exception");
                            if (handler != null) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i(TAG, "run: ---> " + (exceptionDialog != null && exceptionDialog.isAdded()));
                                        if (exceptionDialog != null && exceptionDialog.isAdded()) {
                                            exceptionDialog.playGif(deviceState, true);
                                        }
                                    }
                                }, 1000);
                            }
                        }
                    }


                } else {
                    // Resumes only a paused timer and dismisses the dialog if it is showing; a
                    // -1000 with nothing paused or shown changes nothing here.
                    if (countDownTimer != null && countDownTimer.isPaused()) {
                        countDownTimer.resume();
                    }
                    if (exceptionDialog != null && exceptionDialog.isAdded()) {
                        exceptionDialog.dismiss();
                    }
                }
            }
        });
        // Set after posting, so the throttle measures from the last call that was handled.
        lastErrorTime = System.currentTimeMillis();
    }

    @Override
    public void onHRVValidation(int value, int abnorFlag, int valid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int valid = (10000 - value) * elapsedSeconds / 300;
                Log.d(TAG, "onHRVValidation() value = " + value + " ; abnorFlag = " + abnorFlag + " ; valid = " + valid);
                if (valid > 3500) {
                    testWarning.setText(getResources().getString(R.string.invalid_hrv));
                    testWarning.setVisibility(View.VISIBLE);
                } else if (abnorFlag == 1) {
                    testWarning.setText(getResources().getString(R.string.hrv_exception));
                    testWarning.setVisibility(View.VISIBLE);
                } else {
                    testWarning.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onHeartRateData(int type, int value) {
        Log.v(TAG, "onHeartRateData:" + value);
        // Integer division drops the fraction before rounding; for example, a raw 7250 shows as
        // 72.
        value = value / 100;
        final float heartRate = MathUtils.round(value, 0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                heartRateTxt.setText(String.format(getString(R.string.heart_rate), (int) heartRate));
            }
        });

    }

    @Override
    public void onHrvData(int curTime, HrvValue hrvValue, HrvPower hrvPower) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backPressedOnce)
                finish();
            else {
                backPressedOnce = true;
                new Timer().schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                backPressedOnce = false;
                            }
                        }, 2000
                );
                Toast.makeText(this, R.string.press_again_to_quit, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLightData(int type) {

    }

    @Override
    public void onMusicSwitched(int collectionId, int tableId, String name) {
        Log.d("TAG", "tableId/name:" + tableId + "/" + name);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.help) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("linkUrl", "file:///android_asset/help/help.html");
            startActivity(intent);
        }

        return true;
    }

    @Override
    protected void onPause() {
        Log.w(TAG, "onPause: ---> start");
        super.onPause();
        if (chart != null) {
            chart.clearChart();
        }
        if (bgmPlayer.isPlaying()) {
            bgmPlayer.pause();
        }
        if (isFinishing()) {
            Log.w(TAG, "onPause: ---> inFinishing");
            // Detaches the key callback and drops the dialog so it no longer holds this activity;
            // later code that reaches exceptionDialog checks it for null.
            exceptionDialog.setKeyDownCallBack(null);
            if (exceptionDialog.isAdded()) {
                exceptionDialog.dismiss();
            }
            exceptionDialog.onDetach();
            exceptionDialog = null;
            clearChart();
            if (service != null) {
                // Scanning is switched off only when no device is connected.
                if (service.getConnectionState() != BluetoothGatt.STATE_CONNECTED)
                    service.setScanning(false);
            }
            stopEngine();
            stopCountDown();
        }
        Log.w(TAG, "onPause: ---> end ");
    }

    @Override
    public void onPressureData(int type, int data) {
    }

    @Override
    public void onPsychologyChart(final int curTime, final int value, final int type) {
        if (type == 1) {
            hrvReceived = true;
        }
        if (type == 1) {
            Log.v(TAG, "Ada.onPsychologyChart: ---> DATA_HRV : curTime : " + curTime + " ; value : " + value);
        } else if (type == 2) {
            Log.v(TAG, "Ada.onPsychologyChart: ---> DATA_SCL : curTime : " + curTime + " ; value : " + value);
        }
        if (type == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //即时心率图表
                    if (chart != null) {
                        chart.addPoint(type, curTime, value);
                        //间隔绘制时长
                        if (curTime - lastChartInvalidateTime > 1000) {
                            chart.invalidate();
                            lastChartInvalidateTime = curTime;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPsychologyState(int type, int iState, int iTotalTime) {
    }

    @Override
    public void onRelaxData(int i, int i1) {
    }


    @Override
    protected void onResume() {
        super.onResume();
        // refreshState runs before the music restarts; the music was paused in onPause.
        refreshState();
        if (!bgmPlayer.isPlaying()) {
            bgmPlayer.start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        JudgeExit.setIsExit(true);
        // Resumes a countdown that onStop paused; a timer that has never started is not paused, so
        // it is left alone.
        if (countDownTimer != null && countDownTimer.isPaused()) {
            countDownTimer.resume();
            Log.i(TAG, "Testing " + " onStart");
        }
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop start");
        super.onStop();
        // Only a running timer is paused, so a timer that has not started yet stays that way.
        if (countDownTimer != null && countDownTimer.isRunning()) {
            countDownTimer.pause();
        }

    }

    @Override
    public void onTrainingResult(TrainingResult result) {
        Log.d(TAG, "onTrainingResult: ---> " + result.toString());

        result.setProgressScore("");
        String[] suggests = getResources().getStringArray(R.array.suggest_txt);
        String suggest = suggests[GetLevelUtils.getStressLevel(result.getStress() / 100) - 1];

        long test_starttime = result.getStartTime();
        long testing_endtime = result.getEndTime();
        //如果结束时间 晚于 开始时间 +5分钟，则重新设置结束时间 为 开始时间 +5分钟
        if (testing_endtime > test_starttime + 300) {
            Log.w("onTrainingResult", String.format("test_starttime == %d,  TEST_DURATION== %d,  reset testing_endtime == %d ",
                    test_starttime, 300, testing_endtime));
            // Times are in seconds, as the * 1000 for the Date below shows. Example: start 1000
            // and end 1320 give a new end of 1300.
            testing_endtime = test_starttime + 300;
            result.setEndTime(testing_endtime);
        }
        BaseRequest request = GetTestResultRequestUtils.buildReportUploadRequest(result, suggest);
        //上传完成打开新页面，测试成功
        String JSON = Util.Gsons.toJson(GetTestResultRequestUtils.lastResult);
        Log.d(TAG, "result  JSON =>>");
        // Long JSON is logged in 4000-character pieces tagged with their offset. Example: 9500
        // characters log under TAG0, TAG4000 and TAG8000 with 4000, 4000 and 1500 characters.
        if (JSON.length() > 4000) {
            int index = 0;
            while (index < JSON.length()) {
                if (index + 4000 < JSON.length()) {
                    Log.d(TAG + index, JSON.substring(index, index + 4000));
                } else {
                    Log.d(TAG + index, JSON.substring(index, JSON.length()));
                }
                index += 4000;
            }
        } else {
            Log.d(TAG, JSON);
        }
        // Must be set before the upload is sent, because the response handler returns early while
        // it is null.
        trainingResult = result;
        TestingResult testResult = new TestingResult();
        testResult.setIsUpload(false);
        testResult.setData(JSON);
        testResult.setTestType(0);
        testResult.setTestingTime(new Date(result.getStartTime() * 1000));
        Log.i(TAG, "onTrainingResult: ---> save db ");
        // Saved with isUpload false before the upload; on success the handler sets the flag on the
        // first row that getTestingResultsByType(0) returns.
        DatabaseManager.getInstance(this).saveResult(testResult);
        Log.i(TAG, "onTrainingResult: ---> upload ");
        request.request(TAG);
        // Shown after sending; handleUploadTestingDataResponse dismisses it.
        showLoadingDialog();
    }

    @Override
    protected void stopEngine() {
        if (engineStopped) {
            return;
        }
        if (Engine.getInstance() != null) {
            engineStopped = true;
            Log.w(TAG, "stop(Engine.MIND_FINISH_FLAG_EXCEPTION) ");
            Engine.getInstance().stop(Engine.MIND_FINISH_FLAG_EXCEPTION);//异常返回
            Engine.getInstance().setListener(null);
        }
    }

    /**
     * Called from onPause when finishing and again from onDestroy; the second call finds chart
     * null but still empties circleLayout.
     */
    public void clearChart() {
        if (chart != null) {
            chart.clearAnimation();
            chart = null;
        }
        circleLayout.removeAllViews();
    }
}
