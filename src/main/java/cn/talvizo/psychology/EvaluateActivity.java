/*
 * Runs a three-minute evaluation session on the sensor engine. initMind configures the engine for
 * scoring with a sensor file, and the countdown starts or resumes each time the device connects
 * and pauses on disconnect. When the countdown ends, the engine is stopped with the finished flag.
 * The heart rate callback updates the on-screen value, and the training result triggers an upload
 * request and a loading dialog. The upload response, received through an Otto subscription, opens
 * EvaluateResultActivity with the computed score. A handler loop changes the starry-sky background
 * every three seconds for as long as the activity lives.
 */
package cn.talvizo.psychology;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cn.talvizo.psychology.mind.engine.BinaWave;
import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.mind.engine.HrvPower;
import cn.talvizo.psychology.mind.engine.HrvValue;
import cn.talvizo.psychology.mind.engine.TrainingResult;
import cn.talvizo.psychology.mind.event.SensorEventListener;
import cn.talvizo.psychology.network.request.UploadTestingDataResponse;
import cn.talvizo.psychology.utils.CountDownTimerWithPause;
import cn.talvizo.psychology.utils.DownloadTestingDataUtils;
import cn.talvizo.psychology.utils.GetLevelUtils;
import cn.talvizo.psychology.utils.GetTestResultRequestUtils;
import cn.talvizo.psychology.utils.MathUtils;
import cn.talvizo.psychology.utils.ToastUtils;
import cn.talvizo.psychology.view.GifView;

import com.squareup.otto.Subscribe;

import java.util.Random;

import roboguice.inject.InjectView;

public class EvaluateActivity extends EngineActivity implements SensorEventListener {

    @InjectView(R.id.toolbar)
    Toolbar toolbar;
    @InjectView(R.id.river)
    GifView river;
    @InjectView(R.id.heart_rate)
    TextView heartRateTxt;
    @InjectView(R.id.countdown)
    TextView countDown;
    @InjectView(R.id.starry_sky)
    RelativeLayout starSky;
    @InjectView(R.id.time)
    TextView time;
    TrainingResult trainingResult;
    Handler handler;
    Runnable skyRunnable;
    /**
     * 180 000 ms in total with a tick every 1000 ms.
     */
    CountDownTimerWithPause countDownTimer = new CountDownTimerWithPause(180 * 1000, 1000, true) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Both parts come from the remaining milliseconds: 125 000 gives 2 minutes and 5
            // seconds, shown as "02:05".
            int seconds = (int) ((millisUntilFinished % (1000 * 60)) / 1000);
            int minutes = (int) (millisUntilFinished / (1000 * 60));
            countDown.setText(String.format("%02d:%02d", minutes, seconds));
        }

        @Override
        public void onFinish() {
            countDown.setText("00:00");
            // Ends the session with the finished flag rather than the user-abort flag that
            // stopEngine sends.
            Engine.getInstance().stop(Engine.MIND_FINISH_FLAG_OVER);
        }
    };

    @Override
    protected void btDeviceConnected() {
        // A paused timer is resumed, not restarted, so a reconnect keeps the time already counted.
        if (countDownTimer.isPaused()) {
            countDownTimer.resume();
        } else {
            countDownTimer.start();
        }
    }

    @Override
    protected void btDeviceDisConnected() {
        deviceState = 0;
        countDownTimer.pause();
    }

    @Subscribe
    public void handleUploadTestingDataResponse(UploadTestingDataResponse response) {
        // Upload finished: the loading dialog from onTrainingResult is closed before the result
        // screen opens.
        dismissLoadingDialog();
        openResult();
    }

    @Override
    protected void initMind() {
        // Called from engineRunnable before the handshake and start, so these settings apply to
        // the run that follows.
        Engine.getInstance().setEngineType(4);
        Engine.getInstance().setListener(this);
        Engine.getInstance().setMindProgram("评估");
        Engine.getInstance().setMindType(Engine.MIND_TYPE_SENSOR_SCORE, 1);
        Engine.getInstance().setMindType(Engine.MIND_TYPE_HRV_VALIDATION, 0);
        Engine.getInstance().loadSensorFile("evaluate/sensor_file.txt");
    }

    @Override
    public void onBattery(int i) {

    }

    @Override
    public void onBinaWave(int i, BinaWave binaWave) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate);
        // Created on the main thread, so skyRunnable runs there and may change views.
        handler = new Handler();
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops the sky loop and the timer before the base class stops the engine and unbinds.
        handler.removeCallbacks(skyRunnable);
        countDownTimer.cancelTicks();
        countDownTimer = null;
        super.onDestroy();
    }

    @Override
    public void onEngineState(int i, int i1, int i2) {

    }

    @Override
    public void onError(int errorNo) {
        Log.e("error", "error:" + errorNo);
    }

    @Override
    public void onHRVValidation(int i, int i1, int i2) {

    }

    @Override
    public void onHeartRateData(int time, int value) {
        // value / 100 is integer division, so 7250 becomes 72 before rounding.
        final float heartRate = MathUtils.round(value / 100, 0);
        // The TextView is updated through runOnUiThread whichever thread delivers the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                heartRateTxt.setText(String.format(getString(R.string.heart_rate), (int) heartRate));
            }
        });
    }

    @Override
    public void onHrvData(int i, HrvValue hrvValue, HrvPower hrvPower) {

    }

    @Override
    public void onLightData(int i) {

    }

    @Override
    public void onMusicSwitched(int i, int i1, String s) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.help) {
            ToastUtils.showShortText(this, "帮助");
            Intent intent = new Intent(this, HelpActivity.class);
            // The "from" extra of 0 tells HelpActivity which screen opened it.
            intent.putExtra("from", 0);
            startActivity(intent);
        }
        return true;
    }

    @Override
    public void onPressureData(int i, int i1) {

    }

    @Override
    public void onPsychologyChart(int i, int i1, int i2) {

    }

    @Override
    public void onPsychologyState(int i, int i1, int i2) {

    }

    @Override
    public void onRelaxData(int i, int i1) {

    }

    @Override
    public void onTrainingResult(TrainingResult result) {
        // Must be set before the request is sent, or openResult has no result to score.
        trainingResult = result;
        String[] suggests = getResources().getStringArray(R.array.suggest_txt);
        // The stress level is 1-based, hence the minus one: a level of 2 selects suggests[1]. The
        // stress value is divided by 100 before it is graded.
        GetTestResultRequestUtils.buildReportUploadRequest(result, suggests[GetLevelUtils.getStressLevel(result.getStress() / 100) - 1]).request();
        showLoadingDialog();
    }

    protected void openResult() {
        Intent intent = new Intent(this, EvaluateResultActivity.class);
        // The int score read by EvaluateResultActivity comes from both the stress value and the
        // raw score.
        intent.putExtra("score", (int) DownloadTestingDataUtils.computeScore(trainingResult.getStress(), trainingResult.getScore()));
        startActivity(intent);
        // Finishing means Back from the result screen does not return to the ended session.
        finish();
    }

    public void setupViews() {
        toolbar.setTitle(R.string.evaluate);
        toolbar.setNavigationIcon(R.drawable.left);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setBackgroundResource(R.color.main_color);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        time.setText(R.string.evaluate_time);
        final TypedArray stars = getResources().obtainTypedArray(R.array.sky);
        final Random random = new Random();
        skyRunnable = new Runnable() {
            @Override
            public void run() {
                // random.nextInt(12) picks an index from 0 to 11 of the sky array.
                starSky.setBackgroundResource(stars.getResourceId(random.nextInt(12), 0));
                // Reposts itself every 3000 ms, so the loop runs until onDestroy removes it.
                handler.postDelayed(this, 3000);
            }
        };
        handler.post(skyRunnable);
    }
}
