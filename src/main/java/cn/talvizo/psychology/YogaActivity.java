/*
 * Runs a timed biofeedback training screen driven by the Engine singleton: initMind registers this
 * activity as the engine listener, and engine callbacks then update the heart-rate text, the
 * score, the progress bar and a ball whose height and size follow the engagement value worked out
 * in onPsychologyState. A pausable 360-second countdown is started or resumed by onError code
 * -1000. It is paused by other error codes, by Bluetooth loss and by onStop. Training ends when
 * the countdown finishes or when the ball has shrunk below 2 px wide; both paths score with
 * calculateScore, pass the score to the engine and stop it. onTrainingResult then saves the result
 * and sends an upload request, and the upload response handler opens the report screen and
 * finishes this one.
 */
package cn.talvizo.psychology;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvizo.psychology.db.DatabaseManager;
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
import cn.talvizo.psychology.utils.GetLevelUtils;
import cn.talvizo.psychology.utils.GetTestResultRequestUtils;
import cn.talvizo.psychology.utils.ToastUtils;
import cn.talvizo.psychology.view.GifView;
import cn.talvizo.psychology.view.SpringProgressView;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * Implements the engine's SensorEventListener so sensor, state and error callbacks arrive here;
 * several of those callbacks are left empty.
 */
public class YogaActivity extends EngineActivity implements SensorEventListener, MediaPlayer.OnCompletionListener, View.OnClickListener {

    private static final String TAG = "YogaActivity";

    @InjectView(R.id.yoga_bg)
    GifView background;

    @InjectView(R.id.score)
    TextView score;

    @InjectView(R.id.yoga_heart)
    ImageView yogaHeart;

    @InjectView(R.id.yoga_ball)
    ImageView ball;

    @InjectView(R.id.hrv_img)
    ImageView hrvImg;

    @InjectView(R.id.yoga_image_heart)
    ImageView heartImage;

    @InjectView(R.id.yoga_heart_text)
    TextView heartText;

    @InjectView(R.id.help)
    ImageView helpImg;

    @InjectView(R.id.yoga_butterfly)
    ImageView butterfly;

    @InjectView(R.id.yoga_time_left)
    TextView timeText;

    @InjectView(R.id.progress)
    SpringProgressView progressView;

    TypedArray butterflyFrames;

    private AnimationDrawable butterflyAnimation;

    /**
     * Time of the last back press that showed the quit toast; a second press less than 2000 ms
     * after it leaves the screen.
     */
    private long lastBackPressTime;

    MediaPlayer bgMusic;

    MediaPlayer incSound;

    /**
     * Wall-clock time of the last onError call that reached the UI update; calls less than 100 ms
     * after it skip that update.
     */
    long lastErrorTime;

    /**
     * Kept from onTrainingResult so the upload response handler can put score, stress and heart
     * rate, each divided by 100, into the report intent.
     */
    TrainingResult trainingResult;

    // score used for the ball's vertical position on the next update
    int previousScore = 0;

    /**
     * Ball width in pixels measured on first window focus; the full size the ball is reset to, and
     * the base of the shrink rate.
     */
    int ballSize;

    RelativeLayout.LayoutParams ballLayoutParams;

    /**
     * Set on first focus to the heart centre minus the ball centre, before any move. A score of
     * 100 puts the ball centre on the heart centre, and 0 puts it heartOffset above.
     */
    int heartOffset;

    /**
     * Last engagement value, 0 to 100, sent to the engine and shown in the score text and progress
     * view.
     */
    private int currentScore = 0;

    Float[] heartSamples = new Float[]{0f, 0f, 0f};

    /**
     * Set when engagement falls below 92 while shrinking; it blocks shrinking until engagement
     * reaches 100.
     */
    boolean ballDropped = false;

    boolean ballShrinking = false;

    /**
     * Millis left on the countdown, recorded by each callback that sets ballShrinking; the next
     * callback subtracts the current millis left from it.
     */
    long shrinkStartTime = 0;

    // measure the views once they are laid out
    boolean firstFocus = true;

    /**
     * Band of the previous callback's rRFactor, which earns the time since that callback. It is
     * null before the first callback, which is why crediting waits until lastTickTime is not 0.
     */
    String levelKey;

    /**
     * Set once onError has started the increment sound, so that onResume starts it again only
     * after that.
     */
    private boolean incStarted = false;

    /**
     * One dialog reused for device and signal errors: shown when not yet added, otherwise told to
     * play the animation for deviceState.
     */
    ExceptionDialogFragment exceptionDialog = new ExceptionDialogFragment();

    /**
     * Milliseconds of countdown time spent in each rRFactor band, keyed by the band's lower bound
     * as text. initData must put all five keys before any update, since the accumulator and
     * calculateScore unbox them.
     */
    Map<String, Integer> levelDurations = new HashMap<>();

    /**
     * Countdown elapsed millis at the previous onPsychologyState call; 0 means nothing is credited
     * yet.
     */
    long lastTickTime = 0;

    /**
     * Full training length in seconds; it matches the countdown's 360 * 1000 ms and must stay
     * above 180, which calculateScore subtracts in its time-score divisor.
     */
    int durationSeconds = 360;

    /**
     * Score from calculateScore, 0 to 100; the engine gets it multiplied by 100.
     */
    int finalScore;
    CountDownTimerWithPause countdownTimer = new CountDownTimerWithPause(360 * 1000, 1000, true) {
        // Running to the end scores with duration equal to durationSeconds, so the time part is
        // (360 - 360) = 0 and only the stress and engagement parts count.
        @Override
        public void onFinish() {
            finalScore = calculateScore(durationSeconds) *100;
            Engine.getInstance().setTrainingScore(currentScore, finalScore);
            Engine.getInstance().stop(Engine.MIND_FINISH_FLAG_OVER);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: 125000 ms left gives 2 minutes and 125000 % 60000 = 5000 ms, that is 5
            // seconds, shown as 02:05.
            int secondLeft = (int) (millisUntilFinished % 60000 / 1000);
            int minuteLeft = (int) (millisUntilFinished / 60000);
            timeText.setText(String.format("%02d:%02d", minuteLeft, secondLeft));

        }
    };

    private void initData(){
        levelDurations.put("0", 0);
        levelDurations.put("20", 0);
        levelDurations.put("40", 0);
        levelDurations.put("60", 0);
        levelDurations.put("80", 0);
    }

    int frameIndex;
    /**
     * Builds a looping animation from the 62 butterfly frames, going forward 0 to 61 and then back
     * 61 to 1, 123 frames in all. Frame 0 is not repeated at the turn back, so the loop joins.
     * Frame times start at the given interval, drop near the start of the sweep and rise near
     * frame 61, so the wing beat is faster in the middle than at the ends.
     */
    private AnimationDrawable buildButterflyAnimation(int interval) {
        Log.v(TAG, "duration:" + interval);
        AnimationDrawable drawable = new AnimationDrawable();

        // Forward trace with interval 126: frames 0 to 2 run 126 ms, five cuts after frames 2 to 6
        // leave frames 7 to 54 at 81 ms, and seven rises after frames 54 to 60 give frame 61 144
        // ms.
        for (frameIndex = 0; frameIndex < 62; frameIndex++) {
            drawable.addFrame(
                    butterflyFrames.getDrawable(frameIndex),
                    interval);
            if (frameIndex < 7 && frameIndex > 1) {
                interval = interval - 9;
            } else if (frameIndex > 53 && frameIndex < 61) {
                interval = interval + 9;
            }
        }
        // Backward trace: frame 61 again runs 144 ms, cuts after frames 61 to 55 bring frames 54
        // to 8 back to 81 ms, and rises after frames 7 to 2 end with frame 1 at 135 ms.
        for (frameIndex = 61; frameIndex > 0; frameIndex--) {
            drawable.addFrame(
                    butterflyFrames.getDrawable(frameIndex),
                    interval);
            if (frameIndex > 54) {
                interval = interval - 9;
            } else if (frameIndex < 8 && frameIndex > 1) {
                interval = interval + 9;
            }
        }

        drawable.setOneShot(false);
        Log.v(TAG, "size:" + drawable.getNumberOfFrames());

        return drawable;
    }

    /**
     * Adds a time part, a stress part capped at 40 and an engagement part from engine index 1,
     * then scales the sum by 100/130 and caps it at 100. duration is elapsed seconds. Both callers
     * keep it above 60, so the stress divisor stays positive.
     */
    private int calculateScore(int duration) {
        int res = 0;
        int engagementScore = Engine.getInstance().getIndex(1);
        // training time
        int timeScore = (durationSeconds -duration) * 60 / (durationSeconds -180);
        Log.e(TAG, "result1:" + durationSeconds + "/" + duration);
        res +=timeScore;
        // time spent in each level, weighted down for higher levels
        int weightedSeconds = (levelDurations.get("0") + levelDurations.get("20")/2 + levelDurations.get("40")/3 + levelDurations.get("60")/4 + levelDurations.get("80")/5) / 1000;
        Log.e(TAG, "result2:" + String.valueOf(levelDurations.get("0")) + "/" + String.valueOf(levelDurations.get("20")) + "/" + String.valueOf(levelDurations.get("40")) + "/" + String.valueOf(levelDurations.get("60")) + "/" + String.valueOf(levelDurations.get("80")));
        // weightedSeconds is the level-weighted time in seconds. With duration 61 the divisor is
        // (61-60)*0.7 = 0.7, so even a small gap reaches the cap of 40.
        int stressScore= (int) ((duration - weightedSeconds) * 40 / ((duration - 60) * 0.7));
        Log.v(TAG, "result3:" + duration + "/" + weightedSeconds);
        // Example: duration 240 and weightedSeconds 200 give 40 * 40 / 126 = 12; weightedSeconds
        // 100 gives 44, cut to 40.
        if (stressScore > 40){
            stressScore = 40;
        }

        res +=stressScore;
        // Example: index 7000 gives 3000 * 35 / 6000 = 17; any index under 4000 gives 0.
        int value = (engagementScore - 4000) * 35 / 6000;
        if (value < 0){
            value = 0;
        }
        Log.v(TAG, "result4:" + timeScore + "/" + stressScore + "/" + value);
        res += value;
        // Example: 40 + 12 + 17 = 69 becomes 69 * 100 / 130 = 53.
        res = res*100 /130;
        if (res > 100){
            res = 100;
        }
        return res;

    }

    /**
     * Sets up only visuals and sounds; the countdown starts later, on the engine's first -1000
     * code.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yoga);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        background.setMovieResource(R.raw.yoga_gif_bg);

        // The typed array stays open because buildButterflyAnimation reads 62 drawables from it.
        butterflyFrames = getResources().obtainTypedArray(R.array.butterfly);
        butterflyAnimation = buildButterflyAnimation(126);
        butterfly.setBackground(butterflyAnimation);
        butterflyAnimation.start();

        initData();

        bgMusic = MediaPlayer.create(this, R.raw.yoga_bg);
        incSound = MediaPlayer.create(this, R.raw.yoga_inc);
        bgMusic.setLooping(true);
        incSound.setLooping(false);
        bgMusic.start();
        // When the increment sound ends, onCompletion brings the background back to full volume.
        incSound.setOnCompletionListener(this);
        helpImg.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The finished screen takes no more engine events (the next screen's initMind sets its own).
        Engine.getInstance().setListener(null);
        // Null checks cover MediaPlayer.create returning null when a player cannot be made.
        if (bgMusic != null) {
            bgMusic.release();
        }
        if (incSound != null) {
            incSound.release();
        }
    }

    @Override
    protected void btDeviceConnected() {

    }

    /**
     * Bluetooth loss pauses timing and shows the dialog in state 0, the same state onError uses
     * for code -19.
     */
    @Override
    protected void btDeviceDisConnected() {
        countdownTimer.pause();
        deviceState = 0;
        if (!exceptionDialog.isAdded()) {
            exceptionDialog.show(getSupportFragmentManager(), "exception");
        } else {
            exceptionDialog.playGif(deviceState, false);
        }


    }


    /**
     * Otto handler for the upload sent in onTrainingResult. On SUCCESS with error code 200 it
     * deletes the first stored type-1 result, which onTrainingResult saved before sending.
     * Otherwise it keeps the record and shows the server's message. Either way it opens the report
     * and finishes.
     */
    @Subscribe
    public void handleUploadTestingDataResponse(UploadTestingDataResponse response) {
        dismissLoadingDialog();

        if (response.result == BaseResponse.Result.SUCCESS && response.errorCode == 200) {
            TestingResult testingResult = DatabaseManager.getInstance(this).getTestingResultsByType(1).get(0);
            testingResult.setIsUpload(true);

            DatabaseManager.getInstance(this).deleteResult(testingResult);
        } else {
            ToastUtils.showShortText(this, response.errorMessage);
        }
        Intent intent = new Intent(this, TrainReportActivity.class);
        intent.putExtra("score", trainingResult.getScore() / 100);
        intent.putExtra("stress_index", trainingResult.getStress() / 100);
        intent.putExtra("heart_rate", trainingResult.getHeartRate() / 100);
        intent.putExtra("show_stress", true);
        intent.putExtra("from", 1);
        startActivity(intent);
        finish();
    }

    /**
     * Registers this activity as the engine listener before the engine is configured and its
     * sensor script is loaded from assets.
     */
    @Override
    protected void initMind() {
        Engine.getInstance().setEngineType(4);
        Engine.getInstance().setListener(this);
        Engine.getInstance().setMindProgram("\u5fc3\u7075\u745c\u4f3d");
        Engine.getInstance().setMindType(Engine.MIND_TYPE_SENSOR_SCORE, 0);
        Engine.getInstance().setMindType(Engine.MIND_TYPE_HRV_VALIDATION, 0);
        Engine.getInstance().loadSensorFile("yoga/sensor_file.txt");
    }

    /**
     * First press shows the toast; a second press within 2000 ms aborts the engine with the
     * user-abort flag and clears the inherited stopEnabled before leaving.
     */
    @Override
    public void onBackPressed() {
        long curTime = System.currentTimeMillis();

        if (curTime - lastBackPressTime > 2000) {
            Toast.makeText(this, R.string.press_again_to_quit, Toast.LENGTH_SHORT).show();
            lastBackPressTime = curTime;
        } else {
            Engine.getInstance().stop(Engine.MIND_FINISH_FLAG_USER_ABORT);
            stopEnabled = false;
            super.onBackPressed();
        }
    }

    @Override
    public void onBattery(int i) {

    }

    @Override
    public void onBinaWave(int i, BinaWave binaWave) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.help:
                Intent intent = new Intent(this, WebViewActivity.class);
                // Opens a help page packaged in the app's assets, not a remote page.
                intent.putExtra("linkUrl", "file:///android_asset/help/fastdestress.html");
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Pairs with onError, which ducks the background to 0.6 while the increment sound plays.
        bgMusic.setVolume(1f, 1f);
    }

    @Override
    public void onEngineState(int i, int i2, int i3) {

    }

    /**
     * Code -1000 runs the countdown, hides the dialog and plays the increment sound. Any other
     * code shows "---", pauses the countdown and shows the dialog. Codes -19, -1001 and -1002 set
     * dialog states 0, 1 and 2, and other codes keep the previous deviceState.
     */
    @Override
    public void onError(final int code) {
        Log.e("error", "error:" + code + "_" + System.nanoTime());
        // Starting or resuming the timer here, before the throttle below, keeps timing from being
        // skipped even when the UI update is.
        if (code == -1000) {
            if (countdownTimer.isPaused()) {
                countdownTimer.resume();
            } else {
                countdownTimer.start();
            }
        }
        // Since lastErrorTime moves only for processed calls, calls arriving every 50 ms are
        // processed every other time.
        if (System.currentTimeMillis() - lastErrorTime < 100) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (code != -1000) {
                    heartText.setText("---");
                    countdownTimer.pause();
                    if (code == -19 ) {
                        deviceState = 0;
                    } else if (code == -1001) {
                        deviceState = 1;
                    } else if (code == -1002) {
                        deviceState = 2;
                    }
                    if (exceptionDialog.isAdded()) {
                        exceptionDialog.playGif(deviceState, false);
                    } else {
                        exceptionDialog.show(getSupportFragmentManager(), "exception");
                    }
                } else {

                    if (countdownTimer.isPaused()) {
                        countdownTimer.resume();
                    }
                    if (exceptionDialog.isAdded()) {
                        exceptionDialog.dismiss();
                    }
                    // Starts the sound only when it is not already playing, so repeated -1000
                    // codes do not restart it.
                    if (!incSound.isPlaying()) {
                        incSound.start();
                        bgMusic.setVolume(0.6f, 0.6f);
                        incStarted = true;
                    }

                }

            }
        });
        lastErrorTime = System.currentTimeMillis();
    }

    @Override
    public void onHRVValidation(int i, int i2, int i3) {

    }

    /**
     * Values arrive multiplied by 100, so 7250 shows as 72; the text is set on the UI thread
     * because views may only be changed there.
     */
    @Override
    public void onHeartRateData(final int time, final int value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                heartText.setText(Integer.toString(value / 100));
            }
        });
    }

    @Override
    public void onHrvData(int i, HrvValue hrvValue, HrvPower hrvPower) {
        Log.v(TAG, "-------------------------------------");
    }

    @Override
    public void onLightData(int i) {

    }

    @Override
    public void onMusicSwitched(int i, int i2, String s) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only players that are playing; onResume starts them again.
        if (bgMusic.isPlaying()) {
            bgMusic.pause();
        }
        if (incSound.isPlaying()) {
            incSound.pause();
        }
    }

    @Override
    public void onPressureData(int i, int i2) {

    }

    @Override
    public void onPsychologyChart(int i, int i2, int i3) {

    }


    /**
     * Main update step. It works out engagement from the two factors, credits time to the previous
     * rRFactor band, updates score and progress, then moves and resizes the ball. It finishes
     * training once the ball is narrower than 2 px.
     */
    @Override
    public void onPsychologyState(int rRFactor, int energyFactor, int i3) {
        Log.d("onPsychologyState", rRFactor + "______" + energyFactor);
        // Example: rRFactor 75 and energyFactor 2500 give 100 * 2500 / 2500 = 100; rRFactor 25 and
        // energyFactor 1000 give 50 * 1000 / 2500 = 20.
        int engagement = (rRFactor + 25) * energyFactor / 2500;

        if (engagement < 0) {
            engagement = 0;
        } else if (engagement > 100) {
            engagement = 100;
        }
        // Only changes go to the engine; -1 fills the slot where the end of training passes the
        // final score.
        if (currentScore != engagement) {

            Engine.getInstance().setTrainingScore(engagement, -1);
            currentScore = engagement;
        }

        final long elapsed = countdownTimer.getMillisElapsed();
        // add the time since the last update to the previous level
        if (lastTickTime != 0) {
            // Example: previous call at 12000 ms in band "40" and this call at 13000 ms add 1000
            // ms to "40".
            levelDurations.put(levelKey, levelDurations.get(levelKey) + (int) (elapsed - lastTickTime));
        }


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: 90000 ms into 360 s gives 90000 * 100 / 360000 = 25 percent.
                int percentage = (int) (elapsed * 100 / (1000 * durationSeconds));
                progressView.setCurrentCount(percentage, currentScore);
                score.setText(Integer.toString(currentScore));
            }
        });
        // The band picked here is credited on the next call, so the crediting above must run
        // before it is changed.
        if (rRFactor < 20) {
            levelKey = "0";
        } else if (rRFactor < 40) {
            levelKey = "20";
        } else if (rRFactor < 60) {
            levelKey = "40";
        } else if (rRFactor < 80) {
            levelKey = "60";
        } else {
            levelKey = "80";
        }
        lastTickTime = elapsed;
        if (ballShrinking) {
            // shrinkStartTime is reset on every callback that keeps shrinking, so this is the time
            // since the previous callback. This block uses ballShrinking as left by the previous
            // callback, before the flags below are updated.
            final long ballTime = shrinkStartTime - countdownTimer.getMillisLeft();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "-----time/ball_diameter/ball height/width:" + ballTime + "/" + ballSize + "/" + ball.getHeight() + "/" + ball.getWidth());

                    ViewGroup.LayoutParams layoutParams = ball.getLayoutParams();
                    // Shrinks by ballSize per 30 s of shrinking. For example, with ballSize 300, a
                    // 1000 ms gap removes 10 px. It stops at 0, as -1 and -2 would mean
                    // match_parent and wrap_content.
                    layoutParams.width = layoutParams.height = Math.max(0, ball.getWidth() - (int) (ballTime * ballSize / 30000));
                    ball.setLayoutParams(layoutParams);

                    Log.v(TAG, ".....ball height/width:" + ball.getHeight() + "/" + ball.getWidth());
                }
            });

        }
        // a drop below 92 while shrinking blocks further shrinking
        if (engagement < 92){
            if (ballShrinking){
                ballDropped = true;

            }
        }
        // shrink the ball while the score stays above 91
        if ((engagement > 91) && !ballDropped){
            ballShrinking = true;
            shrinkStartTime = countdownTimer.getMillisLeft();
        }else {
            ballShrinking = false;
        }

        // a full score allows shrinking again
        if (engagement == 100){
            ballDropped = false;
        }
        // at 80 or below, reset the ball size
        if (engagement <= 80) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "-----ball height/width:" + ball.getHeight() + "/" + ball.getWidth());
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ball.getLayoutParams();
                    layoutParams.width = layoutParams.height = ballSize;
                    ball.setLayoutParams(layoutParams);
                    Log.v(TAG, ".....ball height/width:" + ball.getHeight() + "/" + ball.getWidth());
                }
            });

        }

        Log.v(TAG, "ball:" + engagement + "/" + currentScore + "/" + previousScore);
        // Example: heartOffset 400 and previousScore 50 put the ball centre 400 - 200 = 200 px
        // above the heart centre.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ballLayoutParams = (RelativeLayout.LayoutParams) ball.getLayoutParams();
                ballLayoutParams.topMargin = yogaHeart.getTop() + yogaHeart.getHeight() / 2 - ball.getHeight() / 2 - (heartOffset - previousScore * heartOffset / 100);
                ball.setLayoutParams(ballLayoutParams);
            }


        });

        previousScore = currentScore;
        // the ball has shrunk away: finish the training
        if (ball.getWidth() < 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ball.setVisibility(View.INVISIBLE);
                }
            });

            // A finish at or before 60 s is scored as 61 s, which keeps calculateScore's divisor
            // (duration - 60) * 0.7 above zero.
            long finishElapsed = countdownTimer.getMillisElapsed();
            if (finishElapsed <= 60 * 1000) {
                finishElapsed = 61 * 1000;
            }
            finalScore = calculateScore((int) (finishElapsed / 1000));
            Engine.getInstance().setTrainingScore(engagement, finalScore * 100);
            Engine.getInstance().stop(Engine.MIND_FINISH_FLAG_OVER);
            countdownTimer.cancelTicks();
        }


    }

    @Override
    public void onRelaxData(int i, int i2) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!bgMusic.isPlaying()) {
            bgMusic.start();
        }
        if (!incSound.isPlaying() && incStarted) {
            incSound.start();
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes only a paused timer, so it never starts one that onError has not started.
        if (countdownTimer.isPaused()) {
            countdownTimer.resume();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Timing stops while the screen is hidden, and onStart resumes it.
        if (countdownTimer.isRunning()) {
            countdownTimer.pause();
        }
    }

    /**
     * Picks the suggestion text by score grade, where grade 1 takes the first entry. It then saves
     * the JSON of GetTestResultRequestUtils.lastResult, read after the request is built, as a
     * type-1 record not yet uploaded. Last it sends the request and shows the loading dialog until
     * handleUploadTestingDataResponse dismisses it.
     */
    @Override
    public void onTrainingResult(TrainingResult trainingResult) {
        if (trainingResult != null) {
            BaseRequest request = GetTestResultRequestUtils.buildUploadRequest(trainingResult, true, getResources().getStringArray(R.array.train_suggest_txt)[Integer.valueOf(GetLevelUtils.getScoreGrade(trainingResult.getScore() / 100)) - 1]);
            String jsonResult = new Gson().toJson(GetTestResultRequestUtils.lastResult);
            Log.d(TAG, " xadax.result:  " + jsonResult);

            // save the training result to the database
            this.trainingResult = trainingResult;
            TestingResult result = new TestingResult();
            result.setIsUpload(false);
            // The start time is in seconds, so it is multiplied by 1000 for Date's milliseconds.
            result.setTestingTime(new Date(trainingResult.getStartTime() * 1000L));
            result.setData(jsonResult);
            result.setTestType(1);

            Log.d(TAG, "xadax.onTrainingResult:   ---> " + result);
            DatabaseManager.getInstance(this).saveResult(result);
            request.request();
            showLoadingDialog();

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Views have no size during onCreate, so sizes are read here; ballSize and heartOffset
        // must be set before onPsychologyState resizes or moves the ball.
        if (firstFocus) {
            heartOffset = yogaHeart.getTop() - ball.getTop() - ball.getHeight() / 2 + yogaHeart.getHeight() / 2;
            ballSize = ball.getWidth();
            firstFocus = false;
        }
    }


}
