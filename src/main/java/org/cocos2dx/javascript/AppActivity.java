/*
 * Runs a Cocos2d-x JavaScript game driven by a Bluetooth LE sensor and bridges it to a native
 * measurement Engine. Binding UartService leads to scanning or connecting, and once connected,
 * initEngineTask configures, handshakes and starts the Engine on the ConnectWorker thread. Engine
 * callbacks are turned into JSON and pushed to JavaScript through notifyJs. JavaScript calls the
 * static js2Native, which dispatches commands to the static instance and the Engine and caches
 * sensor tables in static fields so initMind can reapply them. Errors go through onError to a
 * shared status dialog and an inactivity timeout. A training result is saved, uploaded, and its
 * response opens the report screen before exitActivityRelease tears everything down once.
 */
package org.cocos2dx.javascript;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import cn.talvizo.psychology.CopyAnyFilesClass;
import cn.talvizo.psychology.ExceptionDialogFragment;
import cn.talvizo.psychology.R;
import cn.talvizo.psychology.TestGameActivity;
import cn.talvizo.psychology.TestingResult;
import cn.talvizo.psychology.TrainReportActivity;
import cn.talvizo.psychology.UartService;
import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.bluetooth.BleWrapperUiCallbacks;
import cn.talvizo.psychology.bus.BackgroundBus;
import cn.talvizo.psychology.bus.UiBus;
import cn.talvizo.psychology.db.DatabaseManager;
import cn.talvizo.psychology.event.bt.BTDeviceState;
import cn.talvizo.psychology.mind.Exception.EngineSensorException;
import cn.talvizo.psychology.mind.Exception.InvalidSensorStateException;
import cn.talvizo.psychology.mind.engine.BinaWave;
import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.mind.engine.HrvPower;
import cn.talvizo.psychology.mind.engine.HrvValue;
import cn.talvizo.psychology.mind.engine.SensorTable;
import cn.talvizo.psychology.mind.engine.TrainingResult;
import cn.talvizo.psychology.mind.event.SensorEventListener;
import cn.talvizo.psychology.mind.io.PsychologyDevice;
import cn.talvizo.psychology.mind.thread.ConnectWorker;
import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.network.BaseResponse;
import cn.talvizo.psychology.network.request.UploadTestingDataResponse;
import cn.talvizo.psychology.utils.DateUtils;
import cn.talvizo.psychology.utils.GetLevelUtils;
import cn.talvizo.psychology.utils.GetTestResultRequestUtils;
import cn.talvizo.psychology.utils.HandleImage;
import cn.talvizo.psychology.utils.MyLog;
import cn.talvizo.psychology.utils.PermissionsChecker;
import cn.talvizo.psychology.utils.ToastUtils;
import cn.talvizo.psychology.utils.Util;
import cn.talvizo.psychology.utils.Utils;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.JudgeExit;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

/**
 * Receives four kinds of callbacks: BLE status and data from UartService, measurement events from
 * Engine, positive clicks from the simple dialogs, and key events from the exception dialog.
 */
public class AppActivity extends Cocos2dxActivity implements BleWrapperUiCallbacks, SensorEventListener,
        IPositiveButtonDialogListener, ExceptionDialogFragment.KeyDownCallBack {
    public static final String TAG = "AppActivity";
    /**
     * Static handle used by the static js2Native and prepareEngine; set in onCreate and cleared in
     * onDestroy, so a JS command arriving outside that window dereferences null, and the resulting
     * exception makes js2Native return result -1.
     */
    static AppActivity instance;
    protected UartService uartService = null;
    /**
     * engineStart starts the Engine only while this is true.
     */
    protected boolean firstEngineStart = true;
    /**
     * Set by a confirmed back press, by stopEngine and by exitActivityRelease; initEngineTask and
     * initEngine check it between steps so engine work stops once teardown has begun, and
     * onKeyDown swallows further back presses.
     */
    protected boolean exiting = false;
    /**
     * Static, so it spans instances: a second AppActivity created while the first still lives
     * skips all setup in onCreate; onDestroy resets it.
     */
    private static boolean created = false;

    /**
     * Weak reference handed to UartService and Engine as their callback target.
     */
    private WeakReference<AppActivity> activityRef;
    /**
     * Static and shared across instances; it is shown over the game from onCreate and its
     * animation is switched by showServiceDialog.
     */
    static ExceptionDialogFragment exceptionDialog = new ExceptionDialogFragment();

    /**
     * engineStarted is set by COCOS_START_ENGINE and gameReady by COCOS_GAME_READY; either one
     * enables quitting with the back key. Both are reset in initData because statics outlive an
     * activity.
     */
    private static boolean engineStarted = false, gameReady = false;
    /**
     * Both buses come from the RoboGuice injector of the application context at field
     * initialisation, before onCreate runs.
     */
    public UiBus uiBus = RoboGuice.getInjector(TalvizoContext.getInstance().getContext()).getInstance(UiBus.class);
    public BackgroundBus backgroundBus = RoboGuice.getInjector(TalvizoContext.getInstance().getContext()).getInstance(BackgroundBus.class);
    private long lastBackPressTime;
    private boolean serviceBound = false;
    private boolean pendingFlag = false;
    private Handler handler;
    /**
     * lastErrorCode starts at 1000 so the first DEVICE_NOT_FOUND in handleState is not mistaken
     * for an already reported -19. finishFlag starts negative so notifyJs forwards events; once
     * COCOS_STOP_ENGINE stores a flag of 0 or more, notifyJs drops everything.
     */
    private int lastErrorCode = 1000, finishFlag = -10;
    private boolean resumed = false;
    /**
     * Animation index for exceptionDialog.playGif: 0 for code -19, 1 for -1001, 2 for -1002; other
     * codes leave the previous value in place.
     */
    protected int dialogState;

    /**
     * Turned on the first time code -1000 reaches showServiceDialog; from then on a -1001 arms the
     * exit timer and onStop records stopTime.
     */
    private boolean timeoutEnabled = false;
    /**
     * 2 * 60 * 1000 = 120000 ms, used both as the delay before timeoutExitTask and as the longest
     * background stay tolerated by onResume.
     */
    private int timeoutMillis = 2 * 60 * 1000;
    /**
     * Time of the last onStop while the timeout is enabled; 0 means none recorded, and onResume
     * then skips the elapsed-time check.
     */
    private long stopTime = 0;
    /**
     * Set from COCOS_SET_TRAINING_SCORE; onTrainingResult uses it to cap the result's end time.
     */
    private int clockingTime = 0;
    private int gameScore = 0;
    /**
     * Kept by onTrainingResult so the upload response can build the report; while null,
     * handleUploadTestingDataResponse does nothing after dismissing the loading dialog.
     */
    TrainingResult trainingResult;
    /**
     * Fires 120000 ms after a -1001 if no -1000 or onStop cancels it, or at once from onResume
     * after a long background stay; it leaves the game and opens TestGameActivity.
     */
    private Runnable timeoutExitTask = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), R.string.game_timeout_exit_hint, Toast.LENGTH_SHORT).show();
            GameExitByType(false);
        }
    };

    /**
     * Resets the static flags left by a previous instance, then binds UartService; the rest of
     * startup continues in serviceConnection.onServiceConnected.
     */
    private void initData() {
        engineStarted = false;
        gameReady = false;
        isFinish = false;
        initBtService();
    }

    @Override
    public void handleIntent() {

        // Extras are read without checks: missing names leave obbPath and gameName null, and
        // testType defaults to 0.
        obbPath = getIntent().getStringExtra("obb_path");
        gameName = getIntent().getStringExtra("game_name");
        testType = getIntent().getIntExtra("test_type", 0);

        // Drops sensor tables cached by an earlier game so initMind does not reapply them to this
        // one.
        Clear_json_sensorTable();

        Log.i(TAG, "handleIntent: -> obbPath : " + obbPath + " ; gameName : " + gameName + " ; testType : " + testType);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If Bluetooth is off, the user is asked to enable it, and onActivityResult resumes
            // with a scan. Otherwise the service is initialised and given this activity as
            // callback target. Then the service either starts scanning when disconnected or goes
            // straight to engine start when already connected; any other connection state waits
            // for later callbacks.
            uartService = ((UartService.LocalBinder) service).getService();
            if (!uartService.isBluetoothEnabled()) {
                btEnable();
            } else {
                setLocationEnable();

                // A false initialize closes the activity.
                if (!uartService.initialize()) {
                    finish();
                }
                uartService.setUiCallbacks(activityRef.get());

                if (uartService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED)
                    BltScanLeDevice();
                else if (uartService.getConnectionState() == BluetoothProfile.STATE_CONNECTED)
                    startEngine();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "AppActivity onCreate");
        // Keeps the screen on and hides the status bar for the whole game session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // only the first instance sets itself up
        if (created)
            return;
        created = true;
        activityRef = new WeakReference<>(this);
        instance = activityRef.get();
        // Routes key presses on the shared dialog to this instance; onPause clears it when
        // finishing so the static dialog stops pointing at a dead activity.
        exceptionDialog.setKeyDownCallBack(instance);
        initData();
        // The status dialog covers the game from the start until COCOS_GAME_READY or a -1000 error
        // code dismisses it.
        exceptionDialog.show(getSupportFragmentManager(), "exception");
        handler = new Handler();
        // Handlers annotated @Subscribe receive backgroundBus events from here until
        // exitActivityRelease unregisters, and uiBus events between onStart and onStop.
        backgroundBus.register(this);
        // Lets the static js2Native reach backgroundBus to post screenshot requests.
        SingletonBus.getInstance().setBus(backgroundBus);
        HandleImage.getInstance().reset();
    }

    /**
     * Asks for location services when they are off; the tag lookup keeps repeated calls from
     * stacking dialogs, and request code 10002 makes onPositiveButtonClicked open the location
     * settings.
     */
    private void setLocationEnable() {
        if (!PermissionsChecker.isLocationEnabled(this)) {
            DialogFragment dialog = (SimpleDialogFragment) getSupportFragmentManager().findFragmentByTag("open_location");
            if (dialog == null) {
                SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).setMessage(R.string.open_location).setPositiveButtonText(R.string.settings).setNegativeButtonText(R.string.cancel).setTag("open_location").setRequestCode(10002).show();
            } else
                Log.d(TAG, "show boolean : " + dialog.getShowsDialog());
        }
    }

    protected void initBtService() {
        Intent bindIntent = new Intent(this, UartService.class);
        Log.i(TAG, "initBtService:  mServiceConnection : "+serviceConnection);
        // serviceBound records whether binding succeeded so exitActivityRelease and onDestroy
        // unbind at most once between them, each clearing the flag.
        serviceBound = bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    protected void btEnable() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 2 is matched in onActivityResult.
        startActivityForResult(enableBtIntent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {
            // Any result except cancel starts a scan; a cancel leaves the device unscanned and the
            // dialog state unchanged.
            if (resultCode != RESULT_CANCELED) {
                BltScanLeDevice();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Scans only while Bluetooth is enabled, otherwise asks the service to stop scanning; does
     * nothing before the service is connected.
     */
    private void BltScanLeDevice() {
        if (uartService == null)
            return;
        if (!uartService.isBluetoothEnabled())
            uartService.scanLeDevice(false);
        else
            uartService.scanLeDevice(true);
    }

    /**
     * Called on each resume to bring the UI in line with the current link. When connected it stops
     * scanning and starts the Engine if its state is 4, otherwise reports -1001 through onError.
     * When disconnected it shows the -19 dialog and restarts scanning. Other states are ignored.
     */
    private void refreshState() {
        if (uartService == null)
            return;
        int state = uartService.getConnectionState();
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                btDeviceConnected();
                if (Engine.getInstance().getState() == 4)
                    Engine.getInstance().start();
                else
                    onError(-1001);
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                btDeviceDisConnected();
                break;
            default:
                break;
        }
    }

    /**
     * Moves engine setup onto the ConnectWorker thread; reached from onServiceConnected when
     * already connected and from onServicesDiscovered.
     */
    public void startEngine() {
        ConnectWorker.getInstance().post(initEngineTask);
    }

    Runnable initEngineTask = new Runnable() {
        @Override
        public void run() {
            // initMind must run first so program, mind types and sensor tables are set before the
            // handshake and start; if exiting became true meanwhile, the final scan stop is
            // skipped.
            initMind();
            initEngine();
            if (exiting)
                return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btDeviceConnected();
                }
            });
        }
    };

    /**
     * Handshake and start run in order; any of the three exceptions is printed and swallowed, and
     * a handshake failure skips engineStart, leaving the Engine unstarted.
     */
    void initEngine() {
        try {
            engineHandShake();
            if (exiting)
                return;
            engineStart();
        } catch (EngineSensorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidSensorStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the Engine with stop(-1), then configures it for the current game. gameName must be
     * non-null because switching on a null String throws NullPointerException. Each known name
     * selects an entry of TestingResult.PSY_PROGRAM_NAMES, for example "shooting_jxb" gives index
     * 6, and an unknown name gives an empty program name.
     */
    protected void initMind() {
        Log.d(TAG, "initMind()..........");
        Engine.getInstance().setEngineType(4);
        Engine.getInstance().setListener(activityRef.get());
        Engine.getInstance().stop(-1);
        String programName;
        switch (gameName) {
            case "sleepingbee_jxb":
                programName = TestingResult.PSY_PROGRAM_NAMES[2];
                break;
            case "shooting_jxb":
                programName = TestingResult.PSY_PROGRAM_NAMES[6];
                break;
            case "lotusofsoul_jxb":
                programName = TestingResult.PSY_PROGRAM_NAMES[3];
                break;
            case "yoga_jxb":
                programName = TestingResult.PSY_PROGRAM_NAMES[1];
                break;
            case "colorball_jxb":
                programName = TestingResult.PSY_PROGRAM_NAMES[4];
                break;
            case "gomoku_jxb":
                programName = TestingResult.PSY_PROGRAM_NAMES[5];
                break;
            default:
                programName = "";
                break;
        }
        Engine.getInstance().setGameList("asb", programName);
        Engine.getInstance().setMindProgram(programName);
        Engine.getInstance().setReportType(Engine.REPORT_TYPE_GAME);
        Engine.getInstance().setMindType(8, 0);
        Engine.getInstance().setMindType(9, 0);
        // re-apply the sensor tables the game sent earlier
        if (sensorTable0Json != null && !sensorTable0Json.isEmpty()) {
            // Each non-empty cached JSON string is parsed into a SensorTable and applied to its
            // slot 0 to 4; empty or null slots keep whatever the Engine already holds.
            SensorTable sensorTable = Util.Gsons.fromJson(sensorTable0Json, SensorTable.class);
            Engine.getInstance().setSensorTable(0, sensorTable);
            Log.d(TAG, "json_init_sensorTable>>>>" + sensorTable0Json);
        }
        if (sensorTable1Json != null && !sensorTable1Json.isEmpty()) {
            SensorTable sensorTable = Util.Gsons.fromJson(sensorTable1Json, SensorTable.class);
            Engine.getInstance().setSensorTable(1, sensorTable);
            Log.d(TAG, "json_set_sensorTable1>>>>" + sensorTable1Json);
        }
        if (sensorTable2Json != null && !sensorTable2Json.isEmpty()) {
            SensorTable sensorTable = Util.Gsons.fromJson(sensorTable2Json, SensorTable.class);
            Engine.getInstance().setSensorTable(2, sensorTable);
            Log.d(TAG, "json_set_sensorTable2>>>>" + sensorTable2Json);
        }
        if (sensorTable3Json != null && !sensorTable3Json.isEmpty()) {
            SensorTable sensorTable = Util.Gsons.fromJson(sensorTable3Json, SensorTable.class);
            Engine.getInstance().setSensorTable(3, sensorTable);
            Log.d(TAG, "json_set_sensorTable3>>>>" + sensorTable3Json);
        }
        if (sensorTable4Json != null && !sensorTable4Json.isEmpty()) {
            SensorTable sensorTable = Util.Gsons.fromJson(sensorTable4Json, SensorTable.class);
            Engine.getInstance().setSensorTable(4, sensorTable);
            Log.d(TAG, "json_set_sensorTable4>>>>" + sensorTable4Json);
        }
    }

    /**
     * Stops scanning once a link exists; it dereferences uartService without a check.
     */
    private void btDeviceConnected() {
        uartService.scanLeDevice(false);
    }

    /**
     * Shows the -19 state and restarts scanning so the sensor can be found again.
     */
    private void btDeviceDisConnected() {
        showServiceDialog(-19);
        if (uartService != null)
            uartService.scanLeDevice(true);
        Log.i(TAG, "btDeviceDisConnected");
    }

    /**
     * Does nothing unless the activity is resumed. On the UI thread, code -1000 dismisses the
     * dialog and ends the timeout. Other codes set dialogState and show or refresh the dialog; a
     * code without a case, for example -5, replays the animation of the previous state.
     */
    private void showServiceDialog(final int code) {
        Log.d(TAG, "showServiceDialog: start ---> " + code);
        if (exceptionDialog == null) {
            return;
        }
        if (!resumed)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (code) {
                    case -19:
                        dialogState = 0;
                        break;
                    case -1001:
                        dialogState = 1;
                        // The exit timer is armed only after an earlier -1000 has enabled the
                        // timeout, so the first -1001 of a session never arms it.
                        if (timeoutEnabled && handler != null)
                            handler.postDelayed(timeoutExitTask, timeoutMillis);
                        break;
                    case -1002:
                        dialogState = 2;
                        break;
                    case -1000:
                        // signal is back: close the dialog and arm the timeout
                        onWindowFocusChanged(true);
                        if (exceptionDialog != null && exceptionDialog.isAdded()) {
                            exceptionDialog.setTesting(true);
                            exceptionDialog.dismiss();
                        }
                        if (timeoutEnabled && handler != null)
                            handler.removeCallbacks(timeoutExitTask);
                        // Once enabled, the timeout stays enabled for the rest of this instance.
                        if (!timeoutEnabled)
                            timeoutEnabled = true;
                        return;
                }
                // If the dialog is attached, only the animation changes. Otherwise the stale
                // fragment is removed and shown again, and since the show transaction is committed
                // asynchronously, playGif is retried after 1000 ms when isAdded has become true.
                if (exceptionDialog.isAdded() && !isFinishing())
                    exceptionDialog.playGif(dialogState, false);
                else {
                    getSupportFragmentManager().beginTransaction().remove(exceptionDialog).commit();
                    exceptionDialog.show(getSupportFragmentManager(), "exception");
                    if (handler != null)
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "run: ---> " + exceptionDialog.isAdded());
                                if (exceptionDialog.isAdded())
                                    exceptionDialog.playGif(dialogState, false);
                            }
                        }, 1000);
                }
            }
        });
    }

    /**
     * Connects the sensor through uartService only when the device reports handshake status 1; any
     * other status leaves the connection as it is.
     */
    protected void engineHandShake() throws IOException {
        Log.d(TAG, "engine state:" + Engine.getInstance().getState());
        if (Engine.getInstance().getDevice().getHandShakeStatus() == 1) {

            Log.d(TAG, "engine handshake start");

            Engine.getInstance().connectSensor(uartService);
            Log.d(TAG, "engine handshake end");
        }
    }

    /**
     * Starts the Engine only while firstEngineStart is true.
     */
    protected void engineStart() {
        if (firstEngineStart) {
            Engine.getInstance().start();
        } else {
            firstEngineStart = false;
        }
    }

    /**
     * Entry point for JavaScript. content is parsed as a JSON object only when non-empty, so a
     * command that reads fields from empty content hits a null data and fails. Most commands
     * return at once with result 0 and an Engine return code in message. Commands that break,
     * including unknown ones, end with result 0. Any exception yields result -1, message 0 and an
     * empty body. For example, COCOS_GET_INDEX with {"indexType":2} returns a body holding the
     * JSON text {"index":…}.
     */
    public static String js2Native(String cmd, String content) {
        int result = -1;
        try {
            Log.d(TAG, "from js cmd:" + cmd + "     content:" + content);
            JSONObject data = null;
            if (!TextUtils.isEmpty(content))
                data = new JSONObject(content);
            switch (cmd) {
                case "COCOS_START_ENGINE":
                    // prepareEngine starts the Engine when the link is up and the Engine is in
                    // state 4, and sets engineStarted, which enables back-key quitting.
                    instance.resumeIfHasFocus();
                    Log.i(TAG, "COCOS_START_ENGINE" + "  ");
                    prepareEngine();
                    return wrapResult(0, 0, "");

                case "COCOS_QUIT_GAME":
                    // The isFinish check avoids a second teardown; passing false reopens
                    // TestGameActivity.
                    if (!isFinish && instance != null)
                        instance.exitActivityRelease(false, false);
                    Log.i("AppActivity", "COCOS_QUIT_GAME");
                    return wrapResult(0, 0, "");
                case "COCOS_PAUSE_ENGINE":
                    Engine.getInstance().pause();
                    return wrapResult(0, 0, "");
                case "COCOS_RESUME_ENGINE":
                    Engine.getInstance().resume();
                    return wrapResult(0, 0, "");
                case "COCOS_STOP_ENGINE":
                    // A flag of 0 stops with -1; any other flag is passed through and marks a
                    // normal exit. Storing any flag of 0 or more silences notifyJs from then on,
                    // so flag 0 also stops JS events.
                    final int flag = data.getInt("flag");
                    if (flag == 0) Engine.getInstance().stop(-1);
                    else {
                        Engine.getInstance().stop(flag);
                        JudgeExit.setIsNormalExit(true);
                    }

                    instance.finishFlag = flag;
                    return wrapResult(0, 0, "");
                case "COCOS_GET_CHECK_STATE":
                    JSONObject state = new JSONObject();
                    state.put("state", Engine.getInstance().getState());
                    return wrapResult(0, 0, state.toString());
                case "COCOS_GET_INDEX":
                    final int indexType = data.getInt("indexType");
                    JSONObject index = new JSONObject();
                    index.put("index", Engine.getInstance().getIndex(indexType));
                    return wrapResult(0, 0, index.toString());
                case "COCOS_READ_MIND_VALUE":
                    int mindType = data.getInt("mindType");
                    int mindValue = Engine.getInstance().readMindValue(mindType);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("mindValue", mindValue);
                    return wrapResult(0, 0, jsonObject.toString());
                case "COCOS_SET_MIND_TYPE":
                    int mindType2 = data.getInt("mindType");
                    int value = data.getInt("value");
                    return wrapResult(0, Engine.getInstance().setMindType(mindType2, value), "");
                case "COCOS_SET_SENSOR_TABLE":
                    int sensorType = data.getInt("type");
                    final String sensorTableJson = data.getString("sensorTable");
                    // The raw JSON is cached per slot 0 to 4 so that initMind reapplies it the
                    // next time startEngine runs; a type outside 0 to 4 is applied but not cached.
                    SensorTable sensorTable = Util.Gsons.fromJson(sensorTableJson, SensorTable.class);

                    int isSuccessful = Engine.getInstance().setSensorTable(sensorType, sensorTable);


                    switch (sensorType) {
                        case 0:
                            sensorTable0Json = sensorTableJson;
                        break;
                        case 1:
                            sensorTable1Json = sensorTableJson;
                            break;
                        case 2:
                            sensorTable2Json = sensorTableJson;
                            break;
                        case 3:
                            sensorTable3Json = sensorTableJson;
                            break;
                        case 4:
                            sensorTable4Json = sensorTableJson;
                            break;
                    }


                    return wrapResult(0, isSuccessful, "");
                case "COCOS_GET_SENSOR_TABLE":
                    final int sensorType2 = data.getInt("type");
                    // The Engine fills a fresh table; its return code goes in message and the
                    // serialised table in body.
                    SensorTable sensorTable2 = new SensorTable();
                    return wrapResult(0, Engine.getInstance().getSensorTable(sensorType2, sensorTable2), Util.Gsons.toJson(sensorTable2));
                case "COCOS_GET_RESOURCE_PATH":
                    String resPath = Utils.getObbDirectory();
                    JSONObject resPathData = new JSONObject();
                    resPathData.put("resPath", resPath);
                    return wrapResult(0, 0, resPathData.toString());
                case "COCOS_UNZIP_RESOURCE":
                    String srcPath = data.getString("srcPath");
                    String destPath = data.getString("destPath");
                    // The 1 or 0 returned by unzipRes is not passed on; the reply carries result 0
                    // either way.
                    unzipRes(srcPath, destPath);
                    return wrapResult(0, 0, "");
                case "COCOS_SHOW_DIALOG":
                    data.optString("state");
                    data.optString("desc");
                    JSONObject button = data.optJSONObject("button");
                    if (button != null) {
                        button.optString("text");
                        button.optString("cmd");
                    }
                    break;
                case "COCOS_SET_TRAINING_SCORE":
                    int score = data.getInt("score");
                    final int finalResult = data.getInt("finalResult");
                    // A finalResult of 0 or more records clockingTime when present and game_score,
                    // or 0 when it is absent; a negative finalResult keeps the earlier values.
                    if (finalResult >= 0) {
                        if (!data.isNull("clockingTime"))
                            instance.clockingTime = data.getInt("clockingTime");
                        if (!data.isNull("game_score"))
                            instance.gameScore = data.getInt("game_score");
                        else
                            instance.gameScore = 0;
                    }
                    final int setTrainingScore = Engine.getInstance().setTrainingScore(score, finalResult);
                    // When HandleImage accepts the score, a SHOT event on backgroundBus leads to
                    // handleShot capturing the GL view off the JS call path.
                    if (HandleImage.getInstance().shouldCapture(score)) {
                        SingletonBus.getInstance().getBus().post(SHOT);
                    }
                    return wrapResult(0, setTrainingScore, "");

                case "COCOS_GAME_READY":
                    // Stops the Engine with -1 and removes the status dialog; gameReady enables
                    // back-key quitting even before the Engine is started.
                    Engine.getInstance().stop(-1);
                    if (exceptionDialog != null) exceptionDialog.dismiss();
                    gameReady = true;
                    Log.i(TAG, "COCOS_GAME_READY" + "  ");
                    instance.resumeIfHasFocus();
                    break;
                default:
                    break;
            }
            result = 0;
        } catch (Exception e) {
        }
        return wrapResult(result, 0, "");
    }

    /**
     * Builds a String from a code point; a code point above 0xFFFF, such as 0x1F600, becomes a
     * two-char surrogate pair.
     */
    private String getEmojiStringByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    /**
     * One shared immutable event instance is posted for every screenshot request.
     */
    private static final EVENT_SHOT SHOT = new EVENT_SHOT();

    /**
     * The capture runs on the ConnectWorker thread, not on the thread that posted the event.
     */
    @Subscribe
    public void handleShot(EVENT_SHOT event) {
        ConnectWorker.getInstance().post(new Runnable() {
            @Override
            public void run() {
                HandleImage.getInstance().captureAndCache(AppActivity.this, mGLSurfaceView);
            }
        });
    }

    /**
     * Ignored once the activity is finishing. DEVICE_NOT_FOUND rescans and reports -19 only if the
     * last error was different, so two NOT_FOUND events in a row raise one dialog.
     * FIND_OTHER_DEVICE rescans when nothing was scanned, otherwise asks whether to connect, with
     * request code 10001.
     */
    @Subscribe
    public void handleState(BTDeviceState.STATE state) {
        if (isFinish)
            return;
        switch (state) {
            case DEVICE_NOT_FOUND:
                Log.i(TAG, getResources().getString(R.string.bt_device_not_found));
                if (uartService != null) {
                    BltScanLeDevice();
                    if (!isFinish && lastErrorCode != -19)
                        onError(-19);
                }
                break;
            case DEVICE_SEARCHING:
                Log.i(TAG, getResources().getString(R.string.bt_device_searching));
                BltScanLeDevice();
                break;
            case DEVICE_STATE_ERROR:
                Log.i(TAG, getResources().getString(R.string.bt_device_error));
                break;
            case FIND_OTHER_DEVICE:
                if (uartService != null) {
                    if (uartService.getScannedDevices().size() == 0) {
                        BltScanLeDevice();
                        break;
                    }
                    DialogFragment dialog = (SimpleDialogFragment) getSupportFragmentManager().findFragmentByTag("choose_device");
                    if (dialog == null) {
                        SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).setMessage(R.string.bt_find_other_device).setPositiveButtonText(R.string.bt_connect).setNegativeButtonText(R.string.cancel).setTag("choose_device").setRequestCode(10001).show();
                        break;
                    }
                    Log.d(TAG, "show boolean : " + dialog.getShowsDialog());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Success means SUCCESS together with errorCode 200. The first stored result of this testType
     * is then marked uploaded and deleted. Any exception there, such as an empty list, is only
     * logged. On failure the server message is shown, or a generic text when it is empty. In both
     * cases the report screen opens and this activity exits.
     */
    @Subscribe
    public void handleUploadTestingDataResponse(UploadTestingDataResponse response) {
        Log.i(TAG, "handleUploadTestingDataResponse: ---> start ");
        dismissLoadingDialog();
        if (trainingResult == null) return;

        if (response.result == BaseResponse.Result.SUCCESS && response.errorCode == 200) {


            // 报告上传成功就使用 改变状态 值进行更新

            List<TestingResult> resultList = null;
            try {
                resultList = DatabaseManager.getInstance(getApplicationContext()).getTestingResultsByType(testType);
                TestingResult testingResult = resultList.get(0);
                Log.d(TAG, "NEED handleUploadTestingDataResponse: ---> " + testingResult + "");
                testingResult.setIsUpload(true);
                DatabaseManager.getInstance(getApplicationContext()).deleteResult(testingResult);
            } catch (Exception e) {
                Log.d(TAG, "handleUploadTestingDataResponse: ---> get Error ");
            }

            Log.e(TAG, String.format("报告上传成功！！ "));
        } else {
            CopyAnyFilesClass.logLongMessage(TAG, response.errorMessage, "报告上传失败！！ 原因");
            if (TextUtils.isEmpty(response.errorMessage)) {
                ToastUtils.showShortRes(getApplicationContext(), R.string.upload_fail);
            } else {
                ToastUtils.showShortText(getApplicationContext(), response.errorMessage);
            }
        }
        /*******************************报告上传服务器并刷新***************************************************/
        Intent intent = new Intent(AppActivity.this, TrainReportActivity.class);

        // Engine values are integer-divided by 100, for example 6789 gives 67; gamescore and
        // progress_score are passed unscaled.
        int stress = trainingResult.getStress() / 100, relax = trainingResult.getRelax() / 100;

        intent.putExtra("stress_index", stress);
        intent.putExtra("relax", relax);
        intent.putExtra("MSI", trainingResult.getMentalStressIndex() / 100);
        intent.putExtra("PSI", trainingResult.getPhysicalStressIndex() / 100);
        intent.putExtra("score", trainingResult.getScore() / 100);
        intent.putExtra("heart_rate", trainingResult.getHeartRate() / 100);
        intent.putExtra("stabilityindex", trainingResult.getStability() / 100);

        intent.putExtra("show_stress", true);
        intent.putExtra("from", testType);
        intent.putExtra("duration", DateUtils.formatDuration(trainingResult.getDuration()));

        intent.putExtra("gamescore", trainingResult.getGamescore());
        Log.e(TAG, "trainingResult.getGamescore()  >>>>>>" + trainingResult.getGamescore());

        intent.putExtra("ANS_balance", trainingResult.getAutonomicNervesBalance() / 100);
        intent.putExtra("ANS_active", trainingResult.getAutonomicNervesActive() / 100);
        intent.putExtra("progress_score", trainingResult.getProgressScore());
        startActivity(intent);
        // true because the report screen was just started, so TestGameActivity is not opened as
        // well.
        exitActivityRelease(false, true);
    }

    /**
     * Runs at most once, guarded by isFinish. It unbinds the service, detaches callbacks and stops
     * the Engine, unregisters from backgroundBus and frees inherited resources. On the UI thread
     * it then releases the worker, ends Cocos and optionally opens TestGameActivity, then calls
     * finish().
     */
    private void exitActivityRelease(boolean isSaveData, final boolean dontOpenTestGameActivity) {
        if (isFinish) {
            return;
        }
        isFinish = true;
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        stopEngine();
        backgroundBus.unregister(this);
        exitReleaseResource();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConnectWorker.getInstance().release();
                exiting = true;
                Log.i("exitActivityRelease", "exitActivityRelease");

                Cocos2dxHelper.end();

                if (!dontOpenTestGameActivity)
                    startActivity(new Intent(AppActivity.this, TestGameActivity.class));
                JudgeExit.setIsNormalExit(false);
            }
        });

        finish();
    }

    @Override
    public void onEngineState(final int state, int value1, int value2) {
    }

    /**
     * Drops events once finishFlag is 0 or more. Otherwise it evaluates engineCallback on the GL
     * thread, with data passed through Gson as a quoted JSON string, so JS receives text, for
     * example engineCallback("onBattery","{\"battery\":80}"). cmd is inserted without escaping.
     */
    public void notifyJs(final String cmd, final String data) {
        Log.v(TAG, "notify js:" + "cmd : " + cmd + " content:" + data + "  mBMindFinishFlagOver:" + finishFlag);
        if (finishFlag >= 0) {
            Log.i("notifyJs AppActivity", "notifyJs isFinish");
            return;
        }
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("engineCallback(\"" + cmd + "\"," + Util.Gsons.toJson(data) + ")");
            }
        });

    }

    @Override
    public void onError(int errorNo) {
        // lastErrorCode feeds the repeat check in handleState; the dialog is skipped once the
        // activity is finishing, but JS is still notified unless finishFlag blocks it.
        lastErrorCode = errorNo;
        JSONObject errorData = new JSONObject();
        try {
            errorData.put("errorNo", errorNo);
            notifyJs("onError", errorData.toString());
            if (!isFinish)
                showServiceDialog(errorNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onGameExit() {
        JSONObject exitData = new JSONObject();
        try {
            exitData.put("onGameExit", "");
            notifyJs("onGameExit", exitData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPsychologyState(int state1, int state2, int state3) {
        // Forwards the three states as data1, data2 and data3.
        JSONObject psyData = new JSONObject();
        try {
            psyData.put("data1", state1);
            psyData.put("data2", state2);
            psyData.put("data3", state3);
            notifyJs("onPsychologyState", psyData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHeartRateData(int time, int value) {
        // Payload is {time, hr, value} with value fixed at 0.
        JSONObject hrData = new JSONObject();
        try {
            hrData.put("time", time);
            hrData.put("hr", value);
            hrData.put("value", 0);
            notifyJs("onHeartRateData", hrData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPressureData(int time, int value) {
        // Sent to JS as onStressData under the key stress.
        JSONObject sctData = new JSONObject();
        try {
            sctData.put("time", time);
            sctData.put("stress", value);
            sctData.put("value", 0);
            notifyJs("onStressData", sctData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRelaxData(int time, int value) {
        JSONObject relaxData = new JSONObject();
        try {
            relaxData.put("time", time);
            relaxData.put("relax", value);
            relaxData.put("value", 0);
            notifyJs("onRelaxData", relaxData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBattery(int battery) {
        JSONObject batteryData = new JSONObject();
        try {
            batteryData.put("battery", battery);
            notifyJs("onBattery", batteryData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLightData(int light) {

    }

    @Override
    public void onHrvData(int time, HrvValue hrvValue, HrvPower hrvPower) {
        // The two HRV objects are serialised to JSON strings and nested as string fields, so JS
        // has to parse them again after parsing the outer payload.
        JSONObject hrvData = new JSONObject();
        try {
            hrvData.put("time", time);
            hrvData.put("hrv_value", Util.Gsons.toJson(hrvValue));
            hrvData.put("hrv_power", Util.Gsons.toJson(hrvPower));
            notifyJs("onHrvData", hrvData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMusicSwitched(int time, int type, String id) {
    }

    @Override
    public void onBinaWave(int time, BinaWave binaWave) {
    }

    @Override
    public void onPsychologyChart(int time, int value, int type) {
        // Types 1 and 2 get labelled log lines; every type is forwarded to JS.
        if (type == 1)
            Log.v(TAG, "=============HRV=======" + " " + time + " value: " + value);
        else if (type == 2)
            Log.v(TAG, "=============SCL=======" + " " + time + " value: " + value);

        JSONObject psychologyChart = new JSONObject();
        try {
            psychologyChart.put("curTime", time);
            psychologyChart.put("value", value);
            psychologyChart.put("type", type);
            notifyJs("onPsychologyChart", psychologyChart.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the game as in front and enables status dialogs. It resumes the Engine unless it is in
     * state 3 before COCOS_START_ENGINE. It reattaches UART callbacks and checks location. If the
     * timeout is enabled and more than 120000 ms passed since onStop, the game exits at once; for
     * example, a stop at 1000 and a resume at 131000 gives 130000 ms and triggers exit.
     * refreshState then syncs the dialog and Engine with the link.
     */
    @Override
    protected void onResume() {
        JudgeExit.setIsGameFront(true);
        super.onResume();
        resumed = true;
        if (Engine.getInstance().getState() != 3 || engineStarted)
            Engine.getInstance().resume();
        if (uartService != null) {
            uartService.setUiCallbacks(activityRef.get());
            if (uartService.isBluetoothEnabled())
                setLocationEnable();
        }
        if (timeoutEnabled) {
            if (stopTime != 0) {
                if (System.currentTimeMillis() - stopTime > timeoutMillis)
                    handler.post(timeoutExitTask);
            }
        }
        refreshState();
    }

    @Override
    public void onDeviceStatusChanged(int statusFlag, int deviceStatus) {
        // On connect, scanning stops. On disconnect, the device object is told on the UI thread
        // that the link is lost, with failures printed, including a NullPointerException when the
        // Engine has no device. Then the -19 dialog shows and scanning resumes. Other states are
        // ignored.
        MyLog.debug(TAG, "onDeviceStatusChanged UI,newState=" + deviceStatus);
        if (deviceStatus == BluetoothProfile.STATE_CONNECTED)
            uartService.scanLeDevice(false);
        else if (deviceStatus == BluetoothProfile.STATE_DISCONNECTED) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Engine.getInstance().getDevice().connectionStateChange(false);
                    } catch (EngineSensorException e) {
                        e.printStackTrace();
                    } catch (InvalidSensorStateException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    btDeviceDisConnected();
                }
            });
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Engine setup starts whatever status is reported.
        startEngine();
        Log.i(TAG, "onServicesDiscovered");
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Raw notification bytes go straight to the device parser; they are dropped while the
        // Engine has no device.
        byte[] data = characteristic.getValue();
        PsychologyDevice<UartService> device = Engine.getInstance().getDevice();

        if (device != null) {
            device.onDataReceived(data, 0, data.length);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // setIsExit(true) here is paired with setIsExit(false) in onDestroy.
        uiBus.register(this);
        JudgeExit.setIsExit(true);
    }

    @Override
    public void onHRVValidation(int value, int abnorFlag, int validCount) {

        // Forwards the validation value, the abnormal flag and the valid count.
        JSONObject hrvData = new JSONObject();
        try {
            hrvData.put("value", value);
            hrvData.put("abnorFlag", abnorFlag);
            hrvData.put("validCount", validCount);
            notifyJs("onHRVValidation", hrvData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
        uiBus.unregister(this);
        // A pending timeout is cancelled so it cannot fire in the background; onResume instead
        // compares elapsed time against stopTime.
        if (timeoutEnabled)
            stopTime = System.currentTimeMillis();
        if (handler != null) handler.removeCallbacks(timeoutExitTask);
    }

    @Override
    protected void onDestroy() {
        // Unbinds if still bound and drops every pending handler task, including the exit timer
        // and gif retries. It sets isFinish so later bus events and exit calls are ignored, tells
        // TestGameActivity through the exitAction broadcast, and resets created and instance so
        // the next AppActivity can initialise. Static sensor tables and the shared dialog survive.
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        JudgeExit.setIsExit(false);
        if (initEngineTask != null) initEngineTask = null;
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        isFinish = true;
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = null;
        sendBroadcast(new Intent(TestGameActivity.exitAction));
        created = false;
        instance = null;
    }

    @Override
    protected void onPause() {
        // resumed = false suppresses further status dialogs; when finishing, the shared dialog
        // drops its callback to this instance and is dismissed.
        JudgeExit.setIsGameFront(false);
        super.onPause();
        resumed = false;
        Log.w(TAG, " super.onPause()");
        if (Engine.getInstance().getState() != 4 || Engine.getInstance().getState() != 5)
            Engine.getInstance().pause();
        if (isFinishing()) {
            exceptionDialog.setKeyDownCallBack(null);
            if (exceptionDialog.isAdded()) exceptionDialog.dismiss();
        }
    }

    /**
     * The back key is always consumed. Before engineStarted or gameReady it does nothing.
     * Otherwise a second press within 2000 ms quits on a new thread: a press at 10000 shows the
     * hint, one at 11500 quits, while one at 13000 would show the hint again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("usertrack", "onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (engineStarted || gameReady) {
                if (exiting) {
                    return true;
                }
                long curr = System.currentTimeMillis();
                // a second back press within two seconds quits the game
                if (curr - lastBackPressTime > 2000) {
                    Toast.makeText(this, R.string.press_again_to_quit, Toast.LENGTH_SHORT).show();
                    lastBackPressTime = curr;
                } else {
                    exiting = true;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            GameExitByType(false);
                            Log.i("onKeyDown", "onKeyDown");
                        }
                    }).start();
                }
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Tears down first, then calls the inherited game-over hook.
     */
    private void GameExitByType(boolean dontOpenTestGameActivity) {
        this.exitActivityRelease(false, dontOpenTestGameActivity);
        callJS_GameOverfunction();
    }

    /**
     * A null result is ignored. If clockingTime exceeds 120 and the end lies beyond start plus
     * clockingTime, the end is cut to start plus clockingTime; with start 1000, clocking 300 and
     * end 1500 the end becomes 1300, while clocking 100 leaves it alone.
     */
    @Override
    public void onTrainingResult(TrainingResult result) {
        if (result != null) {
            int[] emoj = getResources().getIntArray(R.array.emoj);
            String[] desc = getResources().getStringArray(R.array.train_suggest_txt);
            String[] suggest_obj = {"", "", "", ""};
            long game_starttime = result.getStartTime();
            long game_endtime = result.getEndTime();
            int count_clocking = clockingTime;
            Log.w("onTrainingResult", String.format("game_starttime == %d,  count_clocking== %d,  game_endtime == %d ", game_starttime, count_clocking, game_endtime));
            if (game_endtime > game_starttime + count_clocking && count_clocking > 120) {
                result.setEndTime(game_starttime + count_clocking);
                Log.w("onTrainingResult ", String.format("game_starttime == %d,  count_clocking== %d,  RESET  trainingResult.getEndTime == %d ", game_starttime, count_clocking, result.getEndTime()));
            }
            result.setGamescore(instance.gameScore);
            // Games without a case, such as shooting and gomoku, keep the four empty suggestion
            // strings.
            switch (gameName) {
                case "sleepingbee_jxb":
                    suggest_obj = getResources().getStringArray(R.array.train_suggest_bee);
                    break;
                case "lotusofsoul_jxb":
                    suggest_obj = getResources().getStringArray(R.array.train_suggest_hehua);
                    break;
                case "yoga_jxb":
                    suggest_obj = getResources().getStringArray(R.array.train_suggest_yoga);
                    break;
                case "colorball_jxb":
                    suggest_obj = getResources().getStringArray(R.array.train_suggest_affect);
                    break;
            }
            // The grade from getScoreGrade(score/100) minus one indexes the emoji, description and
            // suggestion arrays, so grade 1 selects index 0; a grade outside their lengths throws.
            int index_level = Integer.valueOf(GetLevelUtils.getScoreGrade(result.getScore()/100))-1;



            // Report text is emoji, description, a blank line, then the game suggestion.
            BaseRequest request = GetTestResultRequestUtils.buildReportUploadRequest(result, getEmojiStringByUnicode(emoj[index_level]) + desc[index_level] + "\n\n" + suggest_obj[index_level]);
            String lastResult = Util.Gsons.toJson(GetTestResultRequestUtils.lastResult);

            // Stored before the request is sent so the response handler can read it.
            trainingResult = result;
            TestingResult testingResult = new TestingResult();
            testingResult.setIsUpload(false);// 默认未上传
            // Start time is multiplied by 1000 because Date takes milliseconds.
            testingResult.setTestingTime(new Date(result.getStartTime() * 1000));
            testingResult.setData(lastResult);
            testingResult.setTestType(testType);

            Log.w(TAG, "FINISH onTrainingResult: ---> " + testingResult);
            // 将报告保存到数据库中
            DatabaseManager.getInstance(getApplicationContext()).saveResult(testingResult);
            request.request();
            // The loading dialog stays until handleUploadTestingDataResponse dismisses it.
            showLoadingDialog();
        }
    }

    /**
     * Replaces the UI callbacks with NULL_CALLBACK so UART events stop reaching this activity,
     * stops scanning, and stops the Engine with -1 before clearing its listener.
     */
    protected void stopEngine() {
        if (uartService != null) {
            uartService.setUiCallbacks(UartService.NULL_CALLBACK);
            uartService.scanLeDevice(false);
        }
        if (Engine.getInstance() != null) {
            exiting = true;
            Engine.getInstance().stop(-1);
            Engine.getInstance().setListener(null);
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Request code 10001 connects to the scanned device with the highest value: entries sort
        // ascending and the last is taken, so values -70 and -55 connect the -55 device. An empty
        // scan list triggers a rescan instead. Request code 10002 opens location settings.
        if (requestCode == 10001) {
            if (uartService != null) {
                Map<BluetoothDevice, Integer> result = uartService.getScannedDevices();
                if (result.size() == 0) {
                    BltScanLeDevice();
                    return;
                }
                List<Map.Entry<BluetoothDevice, Integer>> srcData = new ArrayList<>(result.entrySet());
                // connect to the device with the highest value
                Collections.sort(srcData, new Comparator<Map.Entry<BluetoothDevice, Integer>>() {
                    @Override
                    public int compare(Map.Entry<BluetoothDevice, Integer> lhs, Map.Entry<BluetoothDevice, Integer> rhs) {
                        return lhs.getValue() - rhs.getValue();
                    }
                });
                uartService.connect(srcData.get(srcData.size() - 1).getKey().getAddress());
                return;
            }
        }
        if (requestCode == 10002) {
            PermissionsChecker.openLocationSettings(this);
        }

    }

    /**
     * Static cache of sensor-table JSON per slot, filled by COCOS_SET_SENSOR_TABLE, reapplied by
     * initMind and cleared by handleIntent.
     */
    private static String sensorTable0Json = null;
    private static String sensorTable1Json = null;
    private static String sensorTable2Json = null;
    private static String sensorTable3Json = null;
    private static String sensorTable4Json = null;

    private static void Clear_json_sensorTable() {
        Log.d(TAG, "Clear_json_sensorTable......... ");
        sensorTable0Json = null;
        sensorTable1Json = null;
        sensorTable2Json = null;
        sensorTable3Json = null;
        sensorTable4Json = null;
    }


    /**
     * Dereferences instance.uartService, so before the service connects it throws, js2Native
     * returns -1, and engineStarted stays false.
     */
    private static void prepareEngine() {

        if (instance.uartService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            if (Engine.getInstance().getState() == 4) {
                Engine.getInstance().start();
            }
        }

        engineStarted = true;
    }

    /**
     * Copies one entry of the OBB file to destPath, creating missing parent directories; returns 1
     * on success and 0 on IOException.
     */
    public static int unzipRes(String srcPath, String destPath) {
        try {
            // 获取obb包里文件
            InputStream bis = Cocos2dxHelper.getObbFile().getInputStream(srcPath);
            File file = new File(destPath);
            if (!file.getParentFile().exists()) {
                // 创建父目录
                file.getParentFile().mkdirs();
            }
            // 创建文件
            file.createNewFile();
            // 解压到指定文件
            Utils.copyStream(bis, file);
            // 解压成功
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 解压失败
        return 0;
    }

    /**
     * Builds the reply for js2Native; for example wrapResult(0, 3, "") gives
     * {"result":0,"message":3,"body":""}.
     */
    public static String wrapResult(int result, int message, String body) {
        JSONObject data = new JSONObject();
        try {
            data.put("result", result);
            data.put("message", message);
            data.put("body", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("usertrack", "result:" + data.toString());
        return data.toString();

    }

    /**
     * Shows the loading dialog only when none with the same tag exists, so repeated calls do not
     * stack.
     */
    public void showLoadingDialog() {
        FragmentManager manager = getSupportFragmentManager();
        DialogFragment loading_dialog = (DialogFragment) manager.findFragmentByTag("loading_dialog");

        if (loading_dialog == null)
            ProgressDialogFragment.createBuilder(this, getSupportFragmentManager()).setMessage(R.string.loading_dialog_message).setTag("loading_dialog").show();
    }

    /**
     * Dismisses the loading dialog if it is present; it is safe to call when none is shown.
     */
    public void dismissLoadingDialog() {
        FragmentManager manager = getSupportFragmentManager();
        DialogFragment loading_dialog = (DialogFragment) manager.findFragmentByTag("loading_dialog");
        if (loading_dialog != null)
            loading_dialog.dismiss();
    }

    /**
     * Only logs the call.
     */
    public static void selffinish() {
        Log.i("AppActivity", "selffinish");
    }

    /**
     * Lazily created holder that lets static code reach backgroundBus; its bus stays null until
     * onCreate sets it, so a SHOT posted earlier throws inside js2Native and returns -1.
     */
    private static class SingletonBus {
        private static SingletonBus instance;
        private BackgroundBus bus;

        public static synchronized SingletonBus getInstance() {
            if (instance == null) {
                synchronized (SingletonBus.class) {
                    if (instance == null) {
                        instance = new SingletonBus();
                    }
                }
            }
            return instance;
        }

        public BackgroundBus getBus() {
            return bus;
        }

        public void setBus(BackgroundBus bus) {
            this.bus = bus;
        }
    }

    /**
     * Marker type that routes screenshot requests on the bus to handleShot.
     */
    private static class EVENT_SHOT {
    }

}
