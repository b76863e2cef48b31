/*
 * Runs one guided audio program, picked by the "from" extra: it sets the screen labels, configures
 * the shared Engine singleton with the program's track list, length and play mode, then follows
 * the engine's callbacks for progress, heart rate, track switches, errors and the final training
 * result. The Engine drives playback; this activity only sends start, pause, resume, stop and
 * track requests and shows the reported state in its views, moving view updates to the main thread
 * with runOnUiThread. initMind does nothing until the sensor service is bound. When a result
 * arrives, onTrainingResult stores a local record and sends an upload, and
 * handleUploadTestingDataResponse deletes the record on success and opens the report screen.
 * Leaving takes two back presses within 1.5 s, and a finishing screen stops the engine and, when
 * returnToGameOnPause is set, starts TestGameActivity.
 */
package cn.talvizo.psychology;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import cn.talvizo.psychology.bean.EnvironmentData;
import cn.talvizo.psychology.db.DatabaseManager;
import cn.talvizo.psychology.event.bt.BTDeviceState;
import cn.talvizo.psychology.mind.Exception.EngineMusicException;
import cn.talvizo.psychology.mind.Exception.EngineSensorException;
import cn.talvizo.psychology.mind.Exception.InvalidSensorStateException;
import cn.talvizo.psychology.mind.engine.BinaWave;
import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.mind.engine.HrvPower;
import cn.talvizo.psychology.mind.engine.HrvValue;
import cn.talvizo.psychology.mind.engine.TrainingResult;
import cn.talvizo.psychology.mind.event.SensorEventListener;
import cn.talvizo.psychology.mind.music.MusicControl;
import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.network.BaseResponse;
import cn.talvizo.psychology.network.request.UploadTestingDataResponse;
import cn.talvizo.psychology.utils.GetLevelUtils;
import cn.talvizo.psychology.utils.GetTestResultRequestUtils;
import cn.talvizo.psychology.utils.MyLog;
import cn.talvizo.psychology.utils.PermissionsChecker;
import cn.talvizo.psychology.utils.SPUtil;
import cn.talvizo.psychology.utils.ToastUtils;
import cn.talvizo.psychology.utils.download.ResourceUtils;
import cn.talvizo.psychology.view.WaveView;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.JudgeExit;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class MusicPlayActivity extends EngineActivity implements View.OnClickListener, SensorEventListener {
    /**
     * Tag for most of this activity's log lines, written through both Log and MyLog.
     */
    public static final String LOG_TAG2 = "XADAX" + MusicPlayActivity.class.getSimpleName();
    @InjectView(R.id.heart_rate_txt)
    TextView heartRateTxt;
    @InjectView(R.id.bt_tips_txt1)
    TextView btTipsTxt;
    @InjectView(R.id.toolbar)
    Toolbar toolbar;
    @InjectView(R.id.play_progress)
    ProgressBar progressBar;
    @InjectView(R.id.music_name)
    TextView musicName;
    @InjectView(R.id.control)
    Button startOrPause;
    @InjectView(R.id.foreword)
    Button next;
    @InjectView(R.id.back)
    Button back;
    @InjectView(R.id.play_mode)
    ImageView playMode;
    @InjectView(R.id.environment_setting)
    LinearLayout environmentSetting;
    @InjectView(R.id.environment_switch_layout)
    LinearLayout environment_switch_ly;
    @InjectView(R.id.environment_switch)
    ImageView environment_switch;
    @InjectView(R.id.current_time)
    TextView currentTime;
    @InjectView(R.id.total_time)
    TextView totalTime;
    @InjectView(R.id.back_img)
    ImageView backImg;
    /**
     * Wave animations beside the next and previous buttons, started when a track change is
     * requested and stopped by onMusicSwitched or by pausing. Both views are released and nulled
     * on exit, so every use checks for null first.
     */
    @InjectView(R.id.wv_next)
    WaveView wvNext;
    @InjectView(R.id.wv_previous)
    WaveView wvPrevious;
    
    //脑放松时长 brainRelaxDuration   默认25分钟
    private int brainRelaxDuration = 25 * 60 * 10 * 100;
    /**
     * Program length in milliseconds, passed to the engine as MIND_TYPE_LENGTH: 15 * 60 * 10 * 100
     * = 900000 ms, which is 15 minutes. Programs 10, 14 and 21 use it, matching their 15:00 label.
     * brainRelaxDuration above works the same way, giving 1500000 ms for programs 11 and 20.
     */
    private int meditationRelaxDuration = 15 * 60 * 10 * 100;
    
    
    /**
     * Playback progress in whole percent, 0 to 100, recomputed on each onEngineState. The track
     * buttons compare it with the bar maximum and skip the wave animation once the program has
     * reached the end.
     */
    int progress;
    /**
     * Becomes true the first time the engine reports state 2. Until then each onEngineState copies
     * "state == 2" onto the play button; after that only taps change the button.
     */
    boolean started;
    /**
     * Position in musicList of the track now playing. initMind resets it to -1 so that the first
     * onMusicSwitched finds the position by name. Later switches move it by one in the direction
     * held in forwardDirection.
     */
    int currentIndex = 0;
    /**
     * Direction of the last track request: onMusicSwitched adds 1 to currentIndex when this is
     * true and subtracts 1 when it is false.
     */
    boolean forwardDirection = true;
    MusicControl musicControl;
    /**
     * Names of the main program tracks (table 0) in the order MusicControl returns them. initMind
     * joins them into the engine play list. The field stays null when table 0 has no sub type.
     */
    String[] musicList;
    String[] musicSubTypes;
    /**
     * Program code chosen by the caller. It selects the labels, engine settings, help page, saved
     * play mode and background sound, and it is stored as the test type of saved results. onCreate
     * reads it again from the intent, defaulting to 0.
     */
    @InjectExtra("from")
    int from;
    @InjectExtra(value = "reload", optional = true)
    boolean isReload;
    /**
     * Display width in pixels, read in onCreate and used by ImageAdapter to size gallery items.
     */
    int screenWidth;
    // 可选的播放模式
    private int[] playModes = {0, 1, 2};
    // 标识当前是否正在退出
    boolean exiting = false;
    /**
     * Set by the first back press and cleared by a task posted 1500 ms later. A second press while
     * it is still set is the one that exits.
     */
    boolean exitConfirmPending = false;
    /**
     * Chooses what handleUploadTestingDataResponse does after the upload reply: leave through the
     * base class back handling when true, open the report screen when false.
     */
    boolean finishAfterUpload = false;
    /**
     * When set, a finishing activity starts TestGameActivity in onPause and broadcasts
     * TestGameActivity.exitAction in onStop.
     */
    boolean returnToGameOnPause = true;
    /**
     * Result kept by onTrainingResult until the upload reply arrives. A reply that comes while
     * this is null only dismisses the loading dialog and stops there.
     */
    TrainingResult trainingResult;
    /**
     * Main-thread handler that carries both the 2-second Bluetooth check (message 1) and the
     * back-press timeout. onPause (when finishing) and onDestroy clear its messages and null it,
     * after which neither task is posted.
     */
    Handler watchdogHandler;
    
    
    /**
     * Gallery adapter over wallpaperIds. It builds a fresh ImageView on every getView call. The
     * selected position is drawn as a square half the screen width wide, every other position a
     * third. getView indexes wallpaperIds directly, so count must not exceed that array's seven
     * entries.
     */
    class ImageAdapter extends BaseAdapter {
        
        
        private Context context;
        private int selectedPosition;
        /**
         * Number of items offered to the gallery. getItem and getItemId simply return the
         * position.
         */
        int count;
        
        @Override
        public int getCount() {
            return count;
        }
        
        @Override
        public Object getItem(int position) {
            return position;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView i = new ImageView(context);
            i.setImageResource(wallpaperIds[position]);
            i.setId(wallpaperIds[position]);
            i.setScaleType(ImageView.ScaleType.FIT_XY);

            if (selectedPosition == position) {
                i.setLayoutParams(new Gallery.LayoutParams(screenWidth / 2, screenWidth / 2));
            } else {
                i.setLayoutParams(new Gallery.LayoutParams(screenWidth / 3, screenWidth / 3));
            }
            return i;
        }
    }

    
    /**
     * Drawable ids indexed by gallery position; the last entry repeats wallpaper_1.
     */
    private Integer[] wallpaperIds = {
            
            R.drawable.wallpaper_0,
            R.drawable.wallpaper_1,
            R.drawable.wallpaper_2,
            R.drawable.wallpaper_3,
            R.drawable.wallpaper_4,
            R.drawable.wallpaper_5,
            R.drawable.wallpaper_1
    };
    
    /**
     * Opens TrainReportActivity with the result values scaled down, then finishes this screen.
     * exiting is set afterwards so that a running end-of-program countdown stops instead of
     * calling finish() a second time.
     */
    private void startTrainReport(TrainingResult trainingResult) {
        Intent i = new Intent(this, TrainReportActivity.class);
        // The engine reports these values multiplied by 100, so 7250 becomes 72. PSI is the
        // physical stress index and MSI the mental one.
        i.putExtra("score", trainingResult.getScore()/100);
        i.putExtra("heart_rate", trainingResult.getHeartRate()/100);
        i.putExtra("stress_index", trainingResult.getStress()/100);
        i.putExtra("show_stress", false);
        // The program code goes along so the report screen knows which program produced the
        // result.
        i.putExtra("from", from);
        i.putExtra("PSI", trainingResult.getPhysicalStressIndex()/100);
        i.putExtra("MSI", trainingResult.getMentalStressIndex()/100);
        startActivity(i);
        finish();
        exiting = true;
    }

    /**
     * Makes initMind run its body at most once per activity instance; it is set before the bound
     * check.
     */
    boolean mindInitialized = false;

    PhoneStateListener phoneStateListener;
    /**
     * True only while a ringing call has paused playback. Returning to idle therefore resumes only
     * playback this listener paused, never playback the user paused.
     */
    private boolean pausedByCall = false;
    /**
     * Watches the call state. A ringing call while engineState is 2 pauses the engine; the return
     * to idle resumes it if engineState is then 1. engineState changes only through onEngineState,
     * so the resume depends on the engine having reported the paused state in between. No listener
     * is attached when there is no TelephonyManager.
     */
    private void registerPhoneListener() {
        phoneStateListener = new PhoneStateListener(){
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state){
                    case TelephonyManager.CALL_STATE_RINGING:
                        if(2 == engineState){
                            pausedByCall = true;
                            Engine.getInstance().pause();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if(pausedByCall && engineState == 1){
                            pausedByCall = false;
                            Engine.getInstance().resume();
                        }
                        break;
                }
                // Forwarded to the base listener after handling, for either state.
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        android.telephony.TelephonyManager telephonyManager
                = (android.telephony.TelephonyManager)
                this.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
    /**
     * Sets the title, background image and total-time label for the program in "from"; unknown
     * codes keep the layout defaults. Each label matches the length initMind gives the engine: for
     * example 858000 ms for program 22 is 14 min 18 s, shown as 14:18. The shared toolbar styling
     * and click listeners after the switch apply to every program.
     */
    private void setupFromProgram() {
        switch (from){
            case 20:
            backImg.setBackgroundResource(R.drawable.night);
            toolbar.setTitle(R.string.brain_relax);
            totalTime.setText("25:00");
            // Only program 20 gets a track name here; the others get theirs from onMusicSwitched.
            musicName.setText(getResources().getString(R.string.brain_relax));
                break;
            case 21:
            backImg.setBackgroundResource(R.drawable.night);
            toolbar.setTitle(R.string.meditation_relaxation);
            totalTime.setText("15:00");
                break;
            case 22:
                totalTime.setText("14:18");
                toolbar.setTitle(R.string.programtitle_bodyscan_txt);
                backImg.setBackgroundResource(R.drawable.day);
                break;
            case 31:
                totalTime.setText("09:38");
                toolbar.setTitle(getResources().getString(R.string.programtitle_mindfulness1_txt));
                backImg.setBackgroundResource(R.drawable.mindfulness1);
                break;
            case 32:
                totalTime.setText("06:55");
                toolbar.setTitle(getResources().getString(R.string.programtitle_mindfulness2_txt));
                backImg.setBackgroundResource(R.drawable.mindfulness2);
                break;
            case 33:
                totalTime.setText("04:00");
                toolbar.setTitle(getResources().getString(R.string.programtitle_mindfulness3_txt));
                backImg.setBackgroundResource(R.drawable.mindfulness3);
                break;
            case 34:
                totalTime.setText("21:03");
                toolbar.setTitle(getResources().getString(R.string.programtitle_mindfulness4_txt));
                backImg.setBackgroundResource(R.drawable.mindfulness4);
                break;
            case 35:
                totalTime.setText("9:54");
                toolbar.setTitle(getResources().getString(R.string.programtitle_mindfulness5_txt));
                backImg.setBackgroundResource(R.drawable.mindfulness5);
                break;
            case 36:
                totalTime.setText("06:02");
                toolbar.setTitle(getResources().getString(R.string.programtitle_mindfulness6_txt));
                backImg.setBackgroundResource(R.drawable.mindfulness6);
                break;
            case 37:
                totalTime.setText("15:33");
                toolbar.setTitle(getResources().getString(R.string.programtitle_mindfulness7_txt));
                backImg.setBackgroundResource(R.drawable.mindfulness7);
                break;
            case 38:
                totalTime.setText("04:57");
                toolbar.setTitle(getResources().getString(R.string.programtitle_mindfulness8_txt));
                backImg.setBackgroundResource(R.drawable.mindfulness8);
                break;
            case 39:
                totalTime.setText("07:43");
                toolbar.setTitle(getResources().getString(R.string.programtitle_mindfulness9_txt));
                backImg.setBackgroundResource(R.drawable.mindfulness9);
                break;
            case 40:
                totalTime.setText("09:56");
                toolbar.setTitle(getResources().getString(R.string.programtitle_mindfulness10_txt));
                backImg.setBackgroundResource(R.drawable.mindfulness10);
                break;
            case 41:
                totalTime.setText("06:55");
                toolbar.setTitle(getResources().getString(R.string.programtitle_mindfulness11_txt));
                backImg.setBackgroundResource(R.drawable.mindfulness11);
                break;
            case 10:
                totalTime.setText("15:00");
                toolbar.setTitle(getResources().getString(R.string.programtitle_meditationbratn1_txt));
                backImg.setBackgroundResource(R.drawable.day);
                break;
            case 11:
                totalTime.setText("25:00");
                toolbar.setTitle(getResources().getString(R.string.programtitle_meditationbratn2_txt));
                backImg.setBackgroundResource(R.drawable.night);
                break;
            case 12:
                totalTime.setText("18:00");
                toolbar.setTitle(getResources().getString(R.string.programtitle_meditationbratn3_txt));
                backImg.setBackgroundResource(R.drawable.night);
                break;
            case 13:
                totalTime.setText("45:00");
                toolbar.setTitle(getResources().getString(R.string.programtitle_meditationbratn4_txt));
                backImg.setBackgroundResource(R.drawable.night);
                break;
            case 14:
                totalTime.setText("15:00");
                toolbar.setTitle(getResources().getString(R.string.programtitle_meditationbratn5_txt));
                backImg.setBackgroundResource(R.drawable.day);
                break;
        }
        // The play button starts out activated, meaning it is shown as playing before the engine
        // has reported anything.
        startOrPause.setActivated(true);
        toolbar.setNavigationIcon(R.drawable.left);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setBackgroundColor(getResources().getColor(R.color.main_color));
        toolbar.setTitleMargin(0, 0, 150, 46);
        
        setSupportActionBar(toolbar);
        // The navigation arrow goes through onBackPressed, so it also needs two presses to leave.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG2, " On toolbar Click Listener ");
                MusicPlayActivity.this.onBackPressed();
            }
        });
        
        startOrPause.setOnClickListener(this);
        back.setOnClickListener(this);
        next.setOnClickListener(this);
        environmentSetting.setOnClickListener(this);
        playMode.setOnClickListener(this);
        environment_switch_ly.setOnClickListener(this);
    }
    

    /**
     * Detaches the call listener with LISTEN_NONE. It does nothing when registerPhoneListener
     * never created the listener.
     */
    private void unregisterPhoneListener() {
        android.telephony.TelephonyManager telephonyManager
                = (android.telephony.TelephonyManager)
                this.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && null != phoneStateListener) {
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Looks up this program's files in ResourceUtils.resourceFiles and reloads each one into the
     * engine from the data path plus "/mind/". A program with no entry reloads nothing. The
     * engine's return code is only logged.
     */
    private void reloadResources() {
        Log.e(LOG_TAG2,String.format("reloadRes     from:   %d",from));
        String[] filePaths = ResourceUtils.resourceFiles.get(from);
        if (filePaths == null) {
            return;
        }

        for (String filePath : filePaths) {
            int res = Engine.getInstance().reloadResource(
                    TalvizoContext.getInstance().getDataPath() + "/mind/" + filePath);
            Log.e(LOG_TAG2,"reloadRes: ---> "+TalvizoContext.getInstance().getDataPath() + "/mind/" + filePath);
            Log.e(LOG_TAG2, "reload res path:" + filePath + " ; " + res);
        }
    }

    /**
     * Posts message 1 to run in 2000 ms. The handler calls this again after each run, so once
     * started the check repeats every 2 s until the handler's messages are removed. It does
     * nothing after the handler has been nulled.
     */
    private void scheduleWatchdog() {
        if (null != watchdogHandler) {
            watchdogHandler.sendEmptyMessageDelayed(1, 2000);
        }
    }
    
    /**
     * Last state reported by onEngineState. State 0 with progress over 98 ends the program; state
     * 2 counts as playing for the call listener and the play button.
     */
    int engineState = 0;

    /**
     * Joins the names with newline separators and drops the trailing newline, so {"a", "b"} gives
     * "a\nb". initMind hands this string to MusicControl.setMusicList.
     */
    private String joinMusicNames(String[] musicList) {
        StringBuffer buffer = new StringBuffer();
        for(String music : musicList){
            Log.d("tag", "music:" + music );
            buffer.append(music + "\n");
        }
        buffer.deleteCharAt(buffer.length()-1);
        Log.d("TAG", "music_list:" + buffer.toString());

        return buffer.toString();
    }
    
    /**
     * Current play mode, 0 to 2. initMind restores it from TalvizoContext and switchPlayMode
     * advances it.
     */
    int playModeIndex = 0;

    /**
     * Cycles 0, 1, 2, 0 and shows the mode on the icon through two view states: 1 is selected, 2
     * is activated, 0 is neither. The new mode goes to the engine. It is saved as the general mode
     * for program 20 and as the study mode for every other program, the same split initMind uses
     * when it reads it.
     */
    private void switchPlayMode() {
        playModeIndex += 1;
        if (playModeIndex == 3) {
            playModeIndex = 0;
        }
        playMode.setActivated(playModeIndex == 2);
        playMode.setSelected(playModeIndex == 1);
        Engine.getInstance().setMindType(Engine.MIND_TYPE_MUSIC_PLAY_MODE, playModes[playModeIndex]);
        if (from == 20) {
            TalvizoContext.getInstance().setMode(playModes[playModeIndex]);
            SPUtil.saveMode(this, playModes[playModeIndex]);
        } else {
            TalvizoContext.getInstance().setModeStudy(playModes[playModeIndex]);
            SPUtil.saveModeStudy(this, playModes[playModeIndex]);
        }

    }

    // 在背景音轨上播放指定的环境音
    public void playEnvironmentMusic(String name) {
        // When the engine reports the switch through onMusicSwitched with list 1, that callback
        // marks the entry selected and saves it.
        musicControl.setMusic(name, 1);
        Log.d("TAG", "background:" + name);
    }
    
    /**
     * Last code passed to onError, including -1000.
     */
    private int lastError = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // "from" is read before setupFromProgram because every label depends on it. After that the
        // watchdog handler is created, initMind is tried and the call listener is registered.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_play);


        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        from = getIntent().getIntExtra("from",0);
        isReload = getIntent().getBooleanExtra("reload",false);

        Log.d(LOG_TAG2, "onCreate  Get From ======== "+from );

        setupFromProgram();

        watchdogHandler = new Handler(getMainLooper()) {
            // On message 1 scanning restarts only if the service exists, Bluetooth is on, location
            // is enabled and the connection state is 0. The check is rescheduled whatever the
            // outcome.
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        if (service != null) {
                            if (service.isBluetoothEnabled()) {
                                Context context = getApplicationContext();
                                if (PermissionsChecker.isLocationEnabled(context)) {
                                    if (service.getConnectionState() == 0) {
                                        service.setScanning(true);
                                    }
                                }
                            }
                        }
                        scheduleWatchdog();
                        break;
                };
            }
        };

        initMind();
        registerPhoneListener();
    }

    /**
     * Otto event carrying the reply to the upload sent in onTrainingResult. The loading dialog is
     * dismissed only while the app is in the foreground. On success with error code 200, the first
     * stored record for this program is marked uploaded and deleted. Otherwise a toast shows the
     * server message, or a generic failure text when that message is empty, and the record is left
     * in the database.
     */
    @Subscribe
    public void handleUploadTestingDataResponse(UploadTestingDataResponse response) {
        if (isAppInForeground()) {
            Log.d(LOG_TAG2, "handleUploadTestingDataResponse: ---> runInForeground");
            dismissLoadingDialog();
        }

        Log.d(LOG_TAG2, "handleUploadTestingDataResponse: ---> dismiss dialog");
        if (trainingResult == null) {
            return;
        }

        if (response.result == BaseResponse.Result.SUCCESS
                && response.errorCode == 200) {

            List<TestingResult> testingResults = DatabaseManager.getInstance(this).getTestingResultsByType(from);

            TestingResult testingResult = testingResults.get(0);

            testingResult.setIsUpload(true);

            DatabaseManager.getInstance(this).deleteResult(testingResult);
        } else {
            if (TextUtils.isEmpty(response.errorMessage)) {
                ToastUtils.showShortRes(this, R.string.upload_fail);
            } else {
                ToastUtils.showShortText(this, response.errorMessage);
            }
        }

        // Either way the screen then leaves; super.onBackPressed skips this class's double-press
        // check.
        if (finishAfterUpload) {
            super.onBackPressed();
        } else {
            startTrainReport(trainingResult);
        }
    }

    @Override
    protected void detachUi() {
        
    }
    
    @Override
    protected void attachUi() {
        
    }
    
    
    /**
     * Latest relax index stored by onRelaxData.
     */
    int  relaxValue;
    @Override
    public void onEngineState(final int duration, final int curTime, final int state) {

        Log.d(LOG_TAG2,"onEngineState: duration : "+duration+" ; curTime : "+curTime+" ; state : "+state);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress = (int) (Double.valueOf(curTime) / Double.valueOf(duration) * 100);
                Log.e(LOG_TAG2, "music progress:" + curTime + "/" + duration + "/" + progress + "state:" + state);

                currentTime.setText((curTime / 60000 < 10 ? "0" : "") + curTime / 60000 + ":" +
                        (curTime % 60000 / 1000 < 10 ? "0" : "") + curTime % 60000 / 1000);
                progressBar.setProgress(progress);
                engineState = state;

                // When state 0 arrives with progress over 98, a 5-second countdown closes the
                // screen, and countdownStarted stops a later report from starting a second
                // countdown. This code already runs on the UI thread, so runOnUiThread runs the
                // inner task at once and the flag is set before the next report is handled.
                if(state == 0 && progress > 98 && !countdownStarted){//当前程序结束了 && 进度大于98%
                    runOnUiThread(new Runnable() {
                        int secondsLeft = 5;
                        @Override
                        public void run() {
                            countdownStarted = true;
                            // The countdown covers 5 seconds, one step a second, each posted on
                            // the UI thread rather than slept so the screen keeps drawing. A toast
                            // appears only at 5, 3 and 1 seconds left. exiting is checked at each
                            // step so that a back-press exit or the report screen ends the
                            // countdown without a second finish().
                            if (secondsLeft > 0) {
                                if (exiting) {
                                    Log.e(LOG_TAG2,"退出了 ...1.......");
                                    return;
                                }
                                if (secondsLeft % 2 != 0) {
                                    Toast.makeText(getApplicationContext(),
                                        "程序已经结束," + secondsLeft + "秒后将退出程序...",
                                        Toast.LENGTH_SHORT).show();
                                }
                                secondsLeft--;
                                progressBar.postDelayed(this, 1000);
                                return;
                            }
                            if(!exiting){
                                finish();
                                Log.e(LOG_TAG2,"退出了 ...4.......");
                            }else{
                                Log.e(LOG_TAG2,"退出了 ...5.......");
                            }
                        }
                    });
                }
                // Until state 2 is first seen the button follows the engine; after that the user's
                // taps control it.
                if (!started) {
                    startOrPause.setActivated(state == 2);
                    if (state == 2) {
                        started = true;
                    }
                }
          
            }
        });
    }
    
    
    /**
     * Set when the end countdown begins and never cleared, so at most one countdown runs.
     */
    boolean countdownStarted = false;
    
    @Override
    protected void initMind() {
        if (mindInitialized) {
            return;
        }

        mindInitialized = true;

        if (!bound) {
            return;
        }

        // Rebuilt here from table 1 below. The background choice at the end of this method and
        // onMusicSwitched both read it.
        environmentDataList = new ArrayList<>();

        try {

            reloadResources();
            String[] musicTypes = getResources().getStringArray(R.array.music_mind_type);
            String[] musicSubType = getResources().getStringArray(R.array.music_sub_type_brain_relax);
            Log.d(LOG_TAG2, ":TestJxb [D]:initMind musicType:" + Arrays.toString(musicSubType));
            
            // Registers this activity to receive every engine callback handled further down.
            Engine.getInstance().setListener(MusicPlayActivity.this);
            
            int type = -1;
            String programSubType;
            boolean  guideOpen = false;
            // Each program code uses the same index into both string arrays: programs 10 to 14 use
            // 14 to 18, programs 20 to 22 use 0 to 2, and programs 31 to 41 use 3 to 13. The
            // MIND_TYPE_LENGTH value is in milliseconds and matches the setupFromProgram label;
            // for example 1080000 ms for program 12 is 18:00. Setting 3 gets 100 for programs 10
            // to 14 and 5 for programs 20 and 21; other programs leave it alone. An unknown code
            // configures no program.
            switch (from) {
                case 10:
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[14]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type,meditationRelaxDuration);
                    programSubType = musicSubType[14];
                    Engine.getInstance().setMindType(3, 100);
                    break;
                case 11:
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[15]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type, brainRelaxDuration);
                    programSubType = musicSubType[15];
                    Engine.getInstance().setMindType(3, 100);
                    break;
                case 12:
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[16]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type, 1080000);
                    programSubType = musicSubType[16];
                    Engine.getInstance().setMindType(3, 100);
                    break;
                case 13:
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[17]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type, 2700000);
                    programSubType = musicSubType[17];
                    Engine.getInstance().setMindType(3, 100);
                    break;
                case 14:
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[18]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type, meditationRelaxDuration);
                    programSubType = musicSubType[18];
                    Engine.getInstance().setMindType(3, 100);
                    break;
                case 20://脑放松
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[0]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type, brainRelaxDuration);
                    programSubType = musicSubType[0];
                    // The guide switch is read from settings only for programs 20 and 21; every
                    // other program starts with it off.
                    guideOpen = SPUtil.getBooleanSetting(this,"brainrelax_guide_open");
                    Engine.getInstance().setMindType(3, 5);
                    break;
                case 21://冥想放松
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[1]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type, meditationRelaxDuration);
                    programSubType = musicSubType[1];
                    guideOpen = SPUtil.getBooleanSetting(this,"meditationrelax_guide_open");
                    Engine.getInstance().setMindType(3, 5);
                    break;
                case 22:
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[2]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type, 858000);
                    programSubType = musicSubType[2];
                    break;
                case 31://正念1
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[3]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type, 578000);
                    programSubType = musicSubType[3];
                    break;
                case 32://正念2
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[4]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type, 415000);
                    programSubType = musicSubType[4];
                    break;
                case 33://正念3
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[5]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type, 240000);
                    programSubType = musicSubType[5];
                    break;
                case 34://正念4
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[6]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type, 1263000);
                    programSubType = musicSubType[6];
                    break;
                case 35:
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[7]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type, 594000);
                    programSubType = musicSubType[7];
                    break;
                case 36:
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[8]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type, 362000);
                    programSubType = musicSubType[8];
                    break;
                case 37:
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[9]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type, 933000);
                    programSubType = musicSubType[9];
                    break;
                case 38:
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[10]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type, 297000);
                    programSubType = musicSubType[10];
                    break;
                case 39:
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[11]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type, 463000);
                    programSubType = musicSubType[11];
                    break;
                case 40:
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[12]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type, 596000);
                    programSubType = musicSubType[12];
                    break;
                case 41:
                    Engine.getInstance().setEngineType(1);
                    Engine.getInstance().setMindProgram(musicTypes[13]);
                    type = Engine.MIND_TYPE_LENGTH;
                    Engine.getInstance().setMindType(type, 415000);
                    programSubType = musicSubType[13];
                    break;
                default:
                    break;
            }

            // guideOpen drives both the switch icon and the engine's MIND_MUSIC_OPENING flag (1 or
            // 0). Sensor scoring is turned on and HRV validation off for every program.
            environment_switch.setActivated(guideOpen);
            Engine.getInstance().setReportType(Engine.REPORT_TYPE_MUSIC);
            type = Engine.MIND_MUSIC_OPENING;
            int value = guideOpen ? 1 : 0;
            Engine.getInstance().setMindType(type, value);
            type = Engine.MIND_TYPE_SENSOR_SCORE;
            value = 1;
            Engine.getInstance().setMindType(type, value);
            type = Engine.MIND_TYPE_HRV_VALIDATION;
            value = 0;
            Engine.getInstance().setMindType(type, value);
            type = Engine.MIND_TYPE_MUSIC_PLAY_MODE;
            // Program 20 restores the general play mode and all others the study mode, matching
            // the split switchPlayMode uses when saving. playModeIndex and the icon are then
            // synced to that mode.
            int mode = from == 20 ? TalvizoContext.getInstance().getMode() : TalvizoContext.getInstance().getModeStudy();
            Engine.getInstance().setMindType(type, mode);
            playModeIndex = mode;
            playMode.setActivated(playModeIndex == 2);
            playMode.setSelected(playModeIndex == 1);

            musicControl = Engine.getInstance().getMusicControl();
            musicSubTypes = musicControl.getMusicSubTypes(0);
            Log.d(LOG_TAG2, ":TestJxb [D]:initMind musicSubType:" + Arrays.toString(musicSubTypes));
            // -1 tells onMusicSwitched to find the first reported track by name instead of
            // stepping.
            currentIndex = -1;
            forwardDirection = true;

            // Only the first sub type of table 0 becomes the play list, handed over in the
            // restored play mode. The setMusicList return code (0 counts as success in the log) is
            // only logged.
            if (musicSubTypes != null && musicSubTypes.length > 0) {//不为空
                musicList = musicControl.getMusicList(0, musicSubTypes[0]);
                Log.d(LOG_TAG2, ":TestJxb [D]:initMind musicList:" + Arrays.toString(musicList));

                if (musicList != null && Arrays.toString(musicList) != null) {
                    int ret = musicControl.setMusicList(0, joinMusicNames(musicList),
                            mode);
                    Log.d(LOG_TAG2, String.format(":TestJxb [D]:setMusicList res =  %d   ,  %s",
                            ret, ret == 0 ? "成功！" : "失败！！"));
                }
            }
            // Table 1 holds the background sounds. Each sub type's list is sorted with a
            // Chinese-locale Collator and appended to environmentDataList, so entries are grouped
            // by sub type and sorted within each group.
            for (String subType : musicControl.getMusicSubTypes(1)) {
                String[] musics = musicControl.getMusicList(1, subType);
                Arrays.sort(musics, Collator.getInstance(Locale.CHINA));
                for (String music : musics) {
                    EnvironmentData environmentData = new EnvironmentData();
                    environmentData.name = music;
                    environmentDataList.add(environmentData);
                }
            }
      
            // Programs 20 to 22 use the saved general background sound. Programs 10 to 14 and
            // unknown codes use the saved study background. In both cases the first environment
            // entry is the fallback when nothing is saved, which needs table 1 to be non-empty.
            // Programs 31 to 41 instead set track 0 to the first sub type name of table 0 and
            // choose no background here.
            switch (from){
                case 20:
                case 21:
                case 22:
                    if (TextUtils.isEmpty(TalvizoContext.getInstance().getBackgroundMusic())) {
                        musicControl.setMusic(environmentDataList.get(0).name, 1);
                    } else {
                        musicControl.setMusic(TalvizoContext.getInstance().getBackgroundMusic(), 1);
                    }
                    break;
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                    musicControl.setMusic(musicSubTypes[0], 0);
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    if(TextUtils.isEmpty(TalvizoContext.getInstance().getBackgroundMusicStudy())){
                        musicControl.setMusic(environmentDataList.get(0).name, 1);
                    } else {
                        musicControl.setMusic(TalvizoContext.getInstance().getBackgroundMusicStudy(), 1);
                    }
                    break;
                default:
                    if(TextUtils.isEmpty(TalvizoContext.getInstance().getBackgroundMusicStudy())){
                        musicControl.setMusic(environmentDataList.get(0).name, 1);
                    } else {
                        musicControl.setMusic(TalvizoContext.getInstance().getBackgroundMusicStudy(), 1);
                    }
                    break;
            }

        } catch (EngineMusicException e) {
            e.printStackTrace();
        }

    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Set to true here and back to false in onDestroy.
        JudgeExit.setIsExit(true);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Runs only when the screen is finishing with returnToGameOnPause set; in that same case
        // onPause has already started TestGameActivity.
        if (isFinishing() && returnToGameOnPause) {
            sendBroadcast(new Intent(TestGameActivity.exitAction));
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }
    
    @Subscribe
    public void handleState(BTDeviceState.STATE state) {
        Log.i(LOG_TAG2, "handleState "+engineStopped);

        if (engineStopped) {
            return;
        }

        switch (state) {
            case DEVICE_NOT_FOUND:
                MyLog.info(LOG_TAG2, getResources().getString(R.string.bt_device_not_found));
                if (service != null) {
                    service.setScanning(true);
                }
                break;

            case DEVICE_STATE_ERROR:
                MyLog.info(LOG_TAG2, getResources().getString(R.string.bt_device_error));
                break;

            case DEVICE_SEARCHING:
                MyLog.info(LOG_TAG2, getResources().getString(R.string.bt_device_searching));
                break;

            case FIND_OTHER_DEVICE:
                if (service != null) {

                    int num = service.getFoundDevices().size();
                    if (num == 0) {
                        service.setScanning(true);
                    } else {
                        final String tag = "choose_device";
                        SimpleDialogFragment dialogFragment =
                                (SimpleDialogFragment)getSupportFragmentManager().findFragmentByTag(tag);

                        if (dialogFragment == null) {

                            SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                                    .setMessage(R.string.bt_find_other_device)
                                    .setPositiveButtonText(R.string.bt_connect)
                                    .setNegativeButtonText(R.string.cancel)
                                    .setRequestCode(10001)
                                    .setTag(tag)
                                    .show();
                        } else {
                            MyLog.debug(LOG_TAG2, "show boolean : "+dialogFragment.getShowsDialog());
                        }
                    }

                }
                break;
        }
    }

    @Override
    protected void btDeviceConnected() {
        
    }
    
    @Override
    protected void btDeviceDisConnected() {
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        onScanStarted();
        if (requestCode == 30) {
            if (resultCode != Activity.RESULT_CANCELED) {
                service.setScanning(true);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        if (item.getItemId() == R.id.help) {
            Intent intent = new Intent(this, WebViewActivity.class);
            // Programs 20, 21 and 22 have their own help page. Other programs open the general
            // help page.
            if (from == 20) {
                intent.putExtra("linkUrl", "file:///android_asset/help/brainwave.html");
            } else if (from == 21){
                intent.putExtra("linkUrl", "file:///android_asset/help/meditation_relax.html");
            } else if (from == 22) {
                intent.putExtra("linkUrl", "file:///android_asset/help/brainsuana.html");
            } else {
                intent.putExtra("linkUrl", "file:///android_asset/help/help.html");
            }
            startActivity(intent);

        }
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
    protected void stopEngine() {
        
        if (engineStopped) {
            return;
        }


        if (service != null) {
            service.sendCommand(UartService.CMD_STOP);
            service.setScanning(false);
        }

        if (Engine.getInstance() != null) {
            engineStopped = true;
            Engine.getInstance().stop(Engine.MIND_FINISH_FLAG_EXCEPTION);
            Engine.getInstance().setListener(null);
        }
    }
    
    @Override
    protected void initEngine() {
        try {
            engineHandShake();
        } catch (EngineSensorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidSensorStateException e) {
            e.printStackTrace();
        } finally {
            engineStart();
        }
    }

    @Override
    protected void onResume() {
        Log.w(LOG_TAG2, "onResume: --->  start");
        super.onResume();
        // Runs every time the screen returns to the foreground, not only on first start.
        refreshState();
    }
    
    @Override
    protected void onPause() {
        Log.e(LOG_TAG2, "onPause: ---> start");

        super.onPause();

        if (isFinishing()) {
            stopEngine();

            if (null != watchdogHandler) {
                watchdogHandler.removeCallbacksAndMessages(null);
                watchdogHandler = null;
            }

            if (returnToGameOnPause) {
                startActivity(new Intent(this, TestGameActivity.class));
            }


        }
        Log.e(LOG_TAG2, "onPause: ---> end");

    }
    
    @Override
    public int getFromType() {
        return from;
    }
    
    @Override
    protected void onDestroy() {
        Log.e(LOG_TAG2, "onDestroy() start");
        super.onDestroy();
        if (null != musicControl) {
            musicControl.clearMusics();
            musicControl = null;
        }

        JudgeExit.setIsExit(false);


        if (wvNext != null) {
            wvNext.release();
        }
        wvNext = null;


        if (wvPrevious != null) {
            wvPrevious.release();
        }
        wvPrevious = null;
        unregisterPhoneListener();

        if (watchdogHandler != null) {
            watchdogHandler.removeCallbacksAndMessages(null);
            watchdogHandler = null;
        }

        Engine.getInstance().close();
        Log.e(LOG_TAG2, "onDestroy  End ");
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            
            case R.id.play_mode:
                switchPlayMode();
                break;

            // A previous track is requested only when one exists. currentIndex is left for
            // onMusicSwitched to move once the engine switches. No animation runs when progress is
            // at the bar maximum, and program 22 gets no toast at the start of the list.
            case R.id.back:
                if (currentIndex > 0) {
                    forwardDirection = false;
                    musicControl.setMusic(musicList[currentIndex - 1], 0);
                    if (progressBar != null) {
                        if (progress != progressBar.getMax()) {
                            wvPrevious.startWave();
                        }
                    }
                } else if (musicList != null && 22 != from) {
                    ToastUtils.showShortText(getApplicationContext(), String.format("当前是第一首歌了, " +
                            " 列表有 %d 首歌", musicList.length));
                }
                break;
            case R.id.foreword:

                // Needs a loaded list and an entry after currentIndex. Before the first switch is
                // reported currentIndex is -1, so this requests musicList[0]. With 4 tracks and
                // currentIndex 3, the toast reports the end instead.
                if (musicList != null && currentIndex < musicList.length - 1) {
                    forwardDirection = true;
                    // logged first: the engine's thread moves currentIndex once it has switched
                    Log.d("TAG", "switch to :" + musicList[currentIndex + 1]);
                    musicControl.setMusic(musicList[currentIndex + 1], 0);
                    if (progressBar != null) {
                        if (progress != progressBar.getMax()) {
                            wvNext.startWave();
                        }
                    }
                } else if (musicList != null && 22 != from) {
                    ToastUtils.showShortText(getApplicationContext(), String.format("已经是最后一首歌了, " +
                            "列表有 %d 首歌", musicList.length));
                }
                
                break;


            // "Activated" means playing. A tap flips the state, then resumes or pauses the engine
            // to match. Pausing also stops any running wave animation.
            case R.id.control:
                startOrPause.setActivated(!startOrPause.isActivated());
                if (startOrPause.isActivated()) {
                    Engine.getInstance().resume();
                } else {
                    if (wvNext != null) {
                        if (wvNext.isWaving()) {
                            wvNext.stopWave();
                        }
                    }

                    if (wvPrevious != null) {
                        if (wvPrevious.isWaving()) {
                            wvPrevious.stopWave();
                        }
                    }

                    Engine.getInstance().pause();
                }
                
                break;
            case R.id.environment_switch_layout:
                // Only the icon state changes here. It gates the environment dialog below and is
                // not sent to the engine.
                environment_switch.setActivated(!environment_switch.isActivated());
                break;
            case R.id.environment_setting:
                if(!environment_switch.isActivated()){//没有脑波的环境音设置
                    Toast.makeText(getApplicationContext(),"当前已关闭环境设置功能!",Toast.LENGTH_SHORT).show();
                }else {
                    // A new dialog instance is created and shown on each tap.
                    environmentDialog = new EnvironmentSettingDialogFragment();
                    environmentDialog.show(getSupportFragmentManager(),"environment_setting");
                }

                break;
            default:
                break;
        }
        
    }
    
    @Override
    public void onBackPressed() {

        if (exitConfirmPending) {
            try {
                if (null != musicControl) {
                    musicControl.pauseMusic();
                }

                if (wvNext != null) {
                    wvNext.release();
                }
                wvNext = null;


                if (wvPrevious != null) {
                    wvPrevious.release();
                }
                wvPrevious = null;

                if (null != Engine.getInstance()) {
                    Engine.getInstance().stop(Engine.MIND_FINISH_FLAG_EXCEPTION);
                }
            }catch (Exception e){
                Log.e(LOG_TAG2,"is any error in onBackPressed ! error message::" + e.getMessage());
            } finally {
                finish();
                // Set so that a running end countdown stops rather than finishing again.
                exiting = true;
            }
        } else {
            exitConfirmPending = true;
            if (watchdogHandler != null) {
                watchdogHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitConfirmPending = false;
                    }
                }, 1500);
            }

            Toast.makeText(getApplicationContext(), R.string.press_again_to_quit, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onError(final int code) {
        lastError = code;
        Log.e(LOG_TAG2, "error:" + code);
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                
                if (code != -1000) {
                    heartRateTxt.setText("----");
                    if (code == -1001) {
                        btTipsTxt.setText(R.string.bt_disconnect);
                    } else if (code == -19) {
                        btTipsTxt.setText(R.string.bt_no_found);
                    } else if (code == -1002) {
                        btTipsTxt.setText(R.string.bt_init);
                    }
                    btTipsTxt.setVisibility(View.VISIBLE);
                } else {
                    btTipsTxt.setText("");
                    btTipsTxt.setVisibility(View.INVISIBLE);
                    
                    if (!startOrPause.isActivated()) {
                        Engine.getInstance().pause();
                    }
                    // Started only from the stopped state, so a running or paused engine is not
                    // restarted.
                    if (Engine.getInstance().getState() == Engine.ENGINE_PLAY_STATE_STOPPED) {
                        Engine.getInstance().start();
                    }
                }
                
            }
        });
    }

    @Override
    public void onHrvData(final int curTime, HrvValue hrvValue, HrvPower hrvPower) {
        Log.d(LOG_TAG2,"onHrvData: ---> time : "+curTime+" ; hrvValue : "+hrvValue+" ; hrvPower : "+hrvPower);
    }

    @Override
    public void onPressureData(int curTime, int pressure) {
        Log.d(LOG_TAG2,"onPressureData: time : "+curTime+" ; stress : "+pressure);
    }

    @Override
    public void onRelaxData(final int curTime, final int relax) {//放松指数
        Log.d(LOG_TAG2,"onRelaxData: time : "+curTime+ " ; relax : "+relax );
        this.relaxValue = relax; //当前放松指数


    }

    @Override
    public void onBinaWave(final int curTime, final BinaWave binaWave) {
    }

    @Override
    public void onTrainingResult(final TrainingResult result) {
        Log.w(LOG_TAG2,"train result: onTrainingResult()");
        if (result == null) {
            return;
        }
        // The suggestion text is chosen by grading score / 100 with GetLevelUtils, parsing the
        // grade string and subtracting one, so grade 1 picks the first entry of train_suggest_txt.
        BaseRequest request = GetTestResultRequestUtils.buildReportUploadRequest(result, getResources().getStringArray(R.array.train_suggest_txt)[Integer.valueOf(GetLevelUtils.getScoreGrade(result.getScore() / 100)) - 1]);
        // Kept so that handleUploadTestingDataResponse opens the report once the upload answers.
        trainingResult = result;
        TestingResult testingResult = new TestingResult();
        testingResult.setIsUpload(false);
        // startTime counts seconds, so it is multiplied by 1000 for Date; the long literal makes
        // the product a long.
        testingResult.setTestingTime(new Date(result.getStartTime() * 1000L));
        // GetTestResultRequestUtils.lastResult is serialised after buildReportUploadRequest has
        // run above.
        testingResult.setData(new Gson().toJson(GetTestResultRequestUtils.lastResult));
        testingResult.setTestType(from);
        DatabaseManager.getInstance(this).saveResult(testingResult);
        request.request();
    }

    @Override
    public void onPsychologyState(int time, int tension, int mental) {
        Log.d(LOG_TAG2,"onPsychologyState: ---> data1 : "+time+" ; data2 : "+tension+" ; data3 : "+mental);

    }

    @Override
    public void onPsychologyChart(int curTime,int value,int type) {
        Log.d(LOG_TAG2,"Engine onPsychologyChart: ---> curTime : "+curTime+" ; value : "+value+" ; type : "+type);
    }

    @Override
    public void onLightData(int light) {//环境光量
        
    }

    @Override
    public void onBattery(int battery) {

    }

    @Override
    public void onMusicSwitched(int type, int list, final String name) {
        Log.d(LOG_TAG2,"onMusicSwitched: cmd : "+type+" ；tableId : "+list+" ; name : "+name);
        if (type == 1) {
            if (list == 0) {
                // The first report after initMind finds the index by name, and a name not in the
                // list leaves it at -1. Later reports step by one: at index 2, a next tap sets
                // forwardDirection true and this report then sets 3.
                if (this.musicList != null && currentIndex == -1) {
                    for (int i = 0; i < this.musicList.length; i++) {
                        if (this.musicList[i].equals(name)) {
                            currentIndex = i;
                            break;
                        }
                    }
                } else {
                    if (forwardDirection) {
                        currentIndex += 1;
                    } else {
                        currentIndex -= 1;
                    }
                }

                // Any switch ends the wave animation started by the button that requested it.
                if (wvNext != null) {
                    if (wvNext.isWaving()) {
                        wvNext.stopWave();
                    }
                }

                if (wvPrevious != null) {
                    if (wvPrevious.isWaving()) {
                        wvPrevious.stopWave();
                    }
                }
                // The name is set through runOnUiThread, which runs at once on the main thread and
                // posts there from any other thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        musicName.setText(name);
                    }
                });

                Log.d("TAG", "switch music :" + name + "/" + list + "/" + type + "/" + forwardDirection + "/" + currentIndex);
            } else if (list == 1) {
                // One entry ends up selected when the name matches an entry; none are selected
                // when it matches none.
                for (EnvironmentData environmentData : environmentDataList) {
                    environmentData.isSelected = TextUtils.equals(environmentData.name, name);
                }
                // Saved to the general background sound for programs 20 to 22 and to the study one
                // otherwise, the same split initMind uses when it reads them.
                if (from == 20
                        || from == 21
                        || from == 22) {
                    TalvizoContext.getInstance().setBackgroundMusic(name);//全局引用
                    SPUtil.saveBackgroundMusic(getApplicationContext(),name);//写入sp
                } else {
                    TalvizoContext.getInstance().setBackgroundMusicStudy(name);
                    SPUtil.saveBackgroundMusicStudy(getApplicationContext(),name);
                }
            }

        }
       
    }
    
    @Override
    protected void onScanStarted() {
        Engine.getInstance().start();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (service != null) {
            service.getConnectionState();
        }
    }

    @Override
    public void onHeartRateData(final int curTime, final int heartRate) {
        Log.d(LOG_TAG2,"onHeartRateData: ---> time : "+curTime+" ; hr : "+heartRate);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                heartRateTxt.setText(String.format(getString(R.string.heart_rate), heartRate / 100));

            }
        });
    }

    @Override
    public void onHRVValidation(int curTime, int isSuccess, int signalQuality) {
        
    }

    /**
     * Environment dialog most recently shown by the environment_setting button, replaced on each
     * tap.
     */
    EnvironmentSettingDialogFragment environmentDialog;
    /**
     * Background sound entries built by initMind from table 1. onMusicSwitched sets isSelected on
     * the entry matching the current background.
     */
    List<EnvironmentData> environmentDataList;
}
