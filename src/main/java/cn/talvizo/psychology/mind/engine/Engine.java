/*
 * Wraps a native psychology-training engine as a lazily created singleton. getInstance initialises
 * the native side with user data from TalvizoContext and starts a background thread that runs
 * run(). That thread waits in getNativeEvent and sends each event code to the registered
 * SensorEventListener, fetching extra payloads such as HRV data, wave data or training results
 * through more native calls. start, pause, resume and stop move the state field through the
 * ENGINE_PLAY_STATE values and call the matching native method only on allowed transitions. close
 * sets CLOSED to end the loop, unblocks and joins the thread, then releases the native side and
 * clears the singleton.
 */
package cn.talvizo.psychology.mind.engine;

import android.util.Log;

import cn.talvizo.psychology.UartService;
import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.mind.Exception.EngineSensorException;
import cn.talvizo.psychology.mind.Exception.InvalidSensorStateException;
import cn.talvizo.psychology.mind.event.SensorEvent;
import cn.talvizo.psychology.mind.event.SensorEventListener;
import cn.talvizo.psychology.mind.io.BlueToothDevice;
import cn.talvizo.psychology.mind.io.PsychologyDevice;
import cn.talvizo.psychology.mind.music.MusicControl;
import cn.talvizo.psychology.mind.music.MusicPlayer;
import cn.talvizo.psychology.utils.MyLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引擎
 */
public class Engine implements Runnable {

    public static final String TAG = "Engine";
    static {
        // Runs on first use of the class, so the native library is loaded before any native method
        // here or in the helper objects is called.
        System.loadLibrary("mood-regulation");
    }
    public static final int MIND_OPEN_NO_FILE = 0;
    //Formal File Handle   正式文件句柄
    public static final int MIND_OPEN_PSY_REGULATION = 0x01;
    public static final int MIND_OPEN_STUDY = 0x02;
    public static final int MIND_OPEN_GAME = 0x04;
    public static final int MIND_OPEN_TEST = 0x05;

    //Material Library Handle  素材文件句柄
    public static final int MIND_OPEN_MATERIAL = 0x06;

    //All File Handle  全部文件句柄
    public static final int MIND_OPEN_ALL = 0x00FFFFFF;

    /**
     * State values used by start, pause, resume and stop to allow or ignore a transition; CLOSED
     * also ends the event loop in run.
     */
    public static final int ENGINE_PLAY_STATE_ACQUIRED = 0;//获取素材
    public static final int ENGINE_PLAY_STATE_STARTED  = 1;//开始训练
    public static final int ENGINE_PLAY_STATE_RESUMED  = 2;//继续训练
    public static final int ENGINE_PLAY_STATE_PAUSED   = 3;//暂停训练
    public static final int ENGINE_PLAY_STATE_STOPPED  = 4;//停止并产生结果数据
    public static final int ENGINE_PLAY_STATE_CLOSED   = 5;//关闭

    //指标索引
    public static final int STABLE_INDEX = 1;
    public static final int PRESSURE_INDEX = 2;
    public static final int RELAX_INDEX = 3;
    public static final int HEART_RATE_INDEX = 4;

    //训练结束标记值
    public static final int MIND_FINISH_FLAG_USER_ABORT = 0;
    /**
     * In run's event code 11, a fetched training result reaches the listener only when its finish
     * flag equals MIND_FINISH_FLAG_OVER.
     */
    public static final int MIND_FINISH_FLAG_OVER = 1;
    public static final int MIND_FINISH_FLAG_EXCEPTION = -1;

    //心理训练类型标识
    public static String REPORT_TYPE_TEST = "stresstest";//精神压力测试
    public static String REPORT_TYPE_GAME = "activetraining";//压力训练
    public static String REPORT_TYPE_MUSIC = "passiveintervention";//自助放松

    /**
     * 音乐控制
     */
    public static final int MIND_MUSIC_OPENING = 0;
    /**
     * 当前训练类型
     */
    public static final int MIND_TYPE_PSY_INDEX = 1;
    /**
     * 固定长度参数
     */
    public static final int MIND_TYPE_LENGTH = 2;
    /**
     * 生物能量
     */
    public static final int MIND_TYPE_BIO_STRENGTH = 3;
    /**
     * 灯光
     */
    public static final int MIND_TYPE_LIGHT = 4;
    /**
     * 铃声
     */
    public static final int MIND_TYPE_RING = 6;
    /**
     * 自动关机
     */
    public static final int MIND_TYPE_AUTO_SHUTDOWN = 5;
    /**
     * 传感器记录分数
     */
    public static final int MIND_TYPE_SENSOR_SCORE = 8;

    public static final int MIND_TYPE_HRV_VALIDATION = 9;

    /**
     * 音乐播放模式
     */
    public static final int MIND_TYPE_MUSIC_PLAY_MODE = 10;

    /**
     * 自动开始
     */
    public static final int MIND_TYPE_AUTO_START = 7;
    /**
     * 200	用户id
     */
    public static final int MIND_TYPE_USER_ID_MODE = 200;
    /**
     * 300
     */
    public static final int MIND_TYPE_AUTO_PSY = 300;

    public static final int MIND_TYPE_PROG_INDEX = 100;

    public static final int MIND_TYPE_SENSOR_CONNECTED = 400;

    /**保存配置文件**/
    public static final int MIND_TYPE_SAVE_CONFIG = 1000;

    /**
     * Set by getInstance and reset to null by close, so a later getInstance builds a new engine
     * and native handle.
     */
    public static Engine engine;

    public native int getLastError();

    public native int loadSensorFile(String fileName); //加载传感器配置文件

    public int reloadResource(String dataPath) {  //加载或重新加载全部资源
        // Reloads every resource by passing MIND_OPEN_ALL as the selector.
        return reloadResource(dataPath, MIND_OPEN_ALL);
    }

    private native int reloadResource(String dataPath, int whichOpen);  //加载或重新加载指定资源

    /**
     * 获取BCI影像数据
     */
    private native boolean getBinaWave(BinaWave binaWave);

    /**
     * Returns a long; readMindValue casts it to int and drops the upper 32 bits.
     */
    private native long readMind(int type); //当前传感器信息

    private native int setMind(int type, int param); //设置引擎参数

    public native int getIndex(int type);

    public native int setMindProgram(String program);

    public native int setTrainingScore(int type, int param);//设置训练分数

    public native int setGameList(String gamelist, String string); //前一个参数为游戏包或路径名，后一个参数为传递的参数值

    public native int saveSensorDatabase(boolean force);  //保存传感器数据库

    //设置报告类型
    public native int setReportType(String type);

    public native int pauseMusic();    //提供同步接口，暂停音乐的播放

    private native boolean getTrainingResult(TrainingResult result);

    public native void setUser(String uid,int age,boolean male);

    /**
     * Fills the given event and returns its code, which run's switch dispatches on; close calls
     * unlockNativeEventThread so that a waiting call returns and the loop can see the CLOSED
     * state.
     */
    private native int getNativeEvent(SensorEvent event); //提供异步接口
    private native void unlockNativeEventThread(); //解除事件线程的等待
    public native int getSensorTable(int index, SensorTable table);
    public native int setSensorTable(int index, SensorTable table);

    /**
     * 进行固件升级
     */
    public native int firmwareUpgrade();

    /**
     * The handle it returns is shared by MusicControl, DeviceUtils and BlueToothDevice, which all
     * get it in the constructor.
     */
    private native long initMind(int moduleType,String sysPath,String userId,int age,boolean male);
    private native void close0();
    private native void start0();
    private native void stop0(int extData);
    private native void pause0();
    private native void resume0();

    /**
     * Native method: use to get hrv data
     * @param hrvData
     * @param hrvPower
     * @return hrv data is OK?
     */
    private native boolean getHrvData(HrvValue hrvData, HrvPower hrvPower);

    /**
     * Returns the named string, or an empty string when the object is null, the key is absent or
     * its value is JSON null; a JSONException is printed and also yields an empty string. Example:
     * when the report fails to parse, run passes null here and all eight report fields become
     * empty.
     */
    private String queryJson(JSONObject jsonObject, String name){
        String value = "";
        if (jsonObject == null || jsonObject.isNull(name)) return value;
        try {
            value = jsonObject.getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    public int readMindValue(int type) {
        return (int) readMind(type);
    }

    /**
     * Forwards to native setMind; the MIND_TYPE_* constants above are type codes of the kind this
     * expects.
     */
    public int setMindType(int type, int param){
        return setMind(type,param);
    }

    private Thread engineThread;

    /**
     * Starts at ACQUIRED. It is written by callers through start, pause, resume, stop, close and
     * setState, and read by the event thread on each loop pass.
     */
    private int state = ENGINE_PLAY_STATE_ACQUIRED;
    private int engineType;

    private MusicPlayer musicPlayer;
    private MusicControl musicControl;
    private PsychologyDevice<UartService> device;
    /**
     * Stays -1 until the first battery event (code 12) arrives in run.
     */
    private int deviceBattery = -1;

    private long mindHandle;

    private DeviceUtils deviceUtils;
    /**
     * Read once when the class is initialised; getInstance reads it again if it is still null.
     */
    private static String dataPath = TalvizoContext.getInstance().getDataPath();
    private int age;
    private boolean male;
    private String userId;

    /**
     * If initMind throws, the exception is printed and mindHandle stays 0, and the music,
     * device-info and Bluetooth helpers are still built with that 0 handle.
     */
    private Engine(int type,String userId,int age,boolean male){
        Log.d(TAG,"init engine");
        this.engineType = type;
        musicPlayer = new MusicPlayer();
        try {
            mindHandle = initMind(type,dataPath,userId,age,male);
        }catch (Exception e){
            e.printStackTrace();
        }
        Log.d(TAG,"Engine() mindHandle="+mindHandle);
        this.musicControl = new MusicControl(mindHandle);
        this.deviceUtils = new DeviceUtils(mindHandle);
        this.device = new BlueToothDevice(mindHandle);
    }

    /**
     * 多线程加载单例实现，使用懒汉模式
     * @return
     */
    public static Engine getInstance(){
        // The first check skips locking once the singleton exists; the second, made under the
        // class lock, keeps two threads from both building an engine.
        if (engine == null){
            synchronized (Engine.class){
                if (engine == null){
                    Log.e(TAG, "getInstance: ---> Engine is null " );
                    synchronized (Engine.class){
                        String userId = TalvizoContext.getInstance().getUserId();
                        try {
                            if (dataPath == null){
                                dataPath = TalvizoContext.getInstance().getDataPath();
                            }
                            Log.e(TAG, "getInstance:userId ---> " + userId +" ; " + dataPath + " ; Age : " + TalvizoContext.getInstance().getAge() + " ; Gender : " + TalvizoContext.getInstance().getGender().equals("男"));
                            // The male flag is true only when the gender string equals the fixed
                            // literal compared here.
                            engine = new Engine(MIND_OPEN_ALL, userId, TalvizoContext.getInstance().getAge(), TalvizoContext.getInstance().getGender().equals("男"));
                            Log.e(TAG, "getInstance: ---> new Engine " );
                            // The event thread starts at once, before any listener is set; run
                            // discards events while listener is null.
                            engine.engineThread = new Thread(engine);
                            engine.engineThread.start();
                        } catch (EngineSensorException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
        return engine;
    }


    public long getMindHandle() {
        return mindHandle;
    }

    public void setEngineType(int engineType) {
        this.engineType = engineType;
    }

    public DeviceUtils getDeviceUtils() {
        return deviceUtils;
    }

    public MusicControl getMusicControl() {
        return musicControl;
    }

    /**
     * 关闭
     */
    public void close() {
        MyLog.error(TAG, "Engine.close() state="+state);
        // CLOSED is set before unblocking so the event loop exits instead of waiting again; close0
        // runs only after join, when the event thread has ended.
        this.state = ENGINE_PLAY_STATE_CLOSED;
        if (engineThread != null) {
            unlockNativeEventThread();
            try {
                engineThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        close0();
        MyLog.error(TAG, "Engine.close() listener = null ");
        this.listener = null; //删除监听器
        engineThread = null;
        // When device is already null, close returns here and the handle, helpers and static
        // engine are left as they are.
        if (device == null) return;
        try {
            // Reports the link as down; either exception is printed, and the finally block still
            // clears the handle, helpers and singleton.
            device.connectionStateChange(false);
        } catch (EngineSensorException e) {
            e.printStackTrace();
        }catch (InvalidSensorStateException e){
            e.printStackTrace();
        }finally {
            MyLog.verbose(TAG, "shutdown()");
            mindHandle = 0;
            deviceUtils = null;
            musicControl = null;
            device = null;
            engine =null;
        }
    }



    //初始化设备，判断是否已经连接
    public void connectSensor(UartService service) throws IOException {
        MyLog.verbose(TAG, "Engine.connectSensor()");
        // The writer must be set before connect, which sends data through it.
        device.setWriter(service);
        device.connect(19200);
    }

    public PsychologyDevice<UartService> getDevice() {
        return device;
    }

    public int getDeviceBattery() {
        return deviceBattery;
    }

    public void setDeviceBattery(int deviceBattery) {
        this.deviceBattery = deviceBattery;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * 暂停
     */
    public void pause() {
        MyLog.verbose(TAG, "Engine.pause()");
        // Pausing is allowed only from STARTED or RESUMED; any other state is a no-op.
        if (state != ENGINE_PLAY_STATE_STARTED && state != ENGINE_PLAY_STATE_RESUMED)
            return;
        state = ENGINE_PLAY_STATE_PAUSED;
        pause0();
    }

    /**
     * 继续
     */
    public void resume() {
        MyLog.verbose(TAG, "Engine.resume()");
        // Running states are a no-op; STOPPED or ACQUIRED hand off to start; PAUSED (or CLOSED)
        // become RESUMED and call resume0. Example: from PAUSED, resume sets RESUMED and calls
        // resume0 without going through start.
        if (state == ENGINE_PLAY_STATE_STARTED || state == ENGINE_PLAY_STATE_RESUMED)
            return;
        if (state == ENGINE_PLAY_STATE_STOPPED || state == ENGINE_PLAY_STATE_ACQUIRED) {
            start();
            return;
        }
        state = ENGINE_PLAY_STATE_RESUMED;
        resume0();
    }

    /**
     * 开始
     */
    public void start() {
        MyLog.verbose(TAG, "Engine.start()"+"state:"+state);
        // Running states are a no-op and PAUSED is sent to resume, which handles PAUSED itself, so
        // start and resume do not call each other in a loop. ACQUIRED, STOPPED or CLOSED become
        // STARTED and call start0.
        if (state == ENGINE_PLAY_STATE_STARTED || state == ENGINE_PLAY_STATE_RESUMED)
            return;
        if (state == ENGINE_PLAY_STATE_PAUSED) {
            resume();
            return;
        }
        state = ENGINE_PLAY_STATE_STARTED;
        MyLog.verbose(TAG, "Engine.start(2)");
        start0();
    }



    public void startThread() {
        // Creates a thread only when none exists and a listener is set, so events have a receiver.
        if (engineThread == null && listener != null) {
            engineThread = new Thread(this);
            engineThread.start();
        }
    }

    /**
     * 停止
     */
    public void stop(int extData) {
        Log.e(TAG, "Engine.stop()");
        // Stopping is ignored unless the engine is STARTED, RESUMED or PAUSED; extData goes
        // unchanged to stop0.
        if (state == Engine.ENGINE_PLAY_STATE_ACQUIRED
                || state == Engine.ENGINE_PLAY_STATE_STOPPED
                || state == Engine.ENGINE_PLAY_STATE_CLOSED)
            return;
        state = ENGINE_PLAY_STATE_STOPPED;
        MyLog.error(TAG, "Engine.stop() ok");
        stop0(extData);
    }

    /**
     * Read by the event thread on every event, so a change takes effect from the next event.
     */
    SensorEventListener listener;

    public void setListener(SensorEventListener listener) {
        Log.w(TAG, "setListene : " + listener);
        this.listener = listener;
        // Restarts the event thread only when none is running and the singleton still exists; once
        // close has cleared engine, this starts nothing.
        if (engineThread == null && engine != null){ //engine是单例，engine不为空，意味着是重开的线程
            engineThread = new Thread(this);
            engineThread.start();
        }
    }

    @Override
    public void run() {
        // Each pass fills a fresh SensorEvent, so values from one event never leak into the next;
        // codes not listed in the switch are ignored.
        while (state != ENGINE_PLAY_STATE_CLOSED) {
            try {
                SensorEvent event = new SensorEvent();
                int result = getNativeEvent(event);
                // Without a listener the event is dropped, but the loop keeps running until
                // CLOSED.
                if (listener == null) continue;
                switch (result) {
                    case 0: //引擎状态
                        listener.onEngineState(event.intParam0, event.intParam1, event.intParam2);
                        break;
                    case 1: //心理状态
                        listener.onPsychologyState(event.intParam0, event.intParam1, event.intParam2);
                        break;
                    case 2: //错误
                        listener.onError(event.intParam0);
                        break;
                    case 3: //心理图表
                        listener.onPsychologyChart(event.intParam0, event.intParam1, event.intParam2);
                        break;
                    case 12: //电量
                        // The battery level is stored before the callback, so getDeviceBattery
                        // already returns the new value inside onBattery.
                        setDeviceBattery(event.intParam0);
                        listener.onBattery(event.intParam0);
                        break;
                    case 8: //压力
                        listener.onPressureData(event.intParam0, event.intParam1);
                        break;
                    case 9: //放松
                        listener.onRelaxData(event.intParam0, event.intParam1);
                        break;
                    case 7: //心率
                        listener.onHeartRateData(event.intParam0, event.intParam1);
                        break;
                    case 5: //灯光
                        listener.onLightData(event.intParam0);
                        break;
                    case 13:
                        BinaWave binaWave = new BinaWave();
                        // The listener gets null for the wave when the native fill fails.
                        if (getBinaWave(binaWave)){
                            listener.onBinaWave(event.intParam0,binaWave);
                        }else {
                            listener.onBinaWave(event.intParam0,null);
                        }
                        break;
                    case 10: //音乐切换
                        listener.onMusicSwitched(event.intParam0,event.intParam1,event.strParam0);
                        break;
                    case 11:
                        //读取数据库操作
                        TrainingResult trainingResult = new TrainingResult();
                        if (getTrainingResult(trainingResult)) {
                            // Element 5 of the sensor data becomes the progress score; an array
                            // shorter than six throws, the outer catch prints it, and no result is
                            // delivered for that event.
                            trainingResult.setProgressScore(trainingResult.getSensorData()[5]);
                            //json data
                            String jsonString = trainingResult.getProgramReport();
                            if (jsonString != null && jsonString.length() > 0){
                                JSONObject jsonObject = null;
                                try {
                                    // A parse failure is silently ignored and leaves jsonObject
                                    // null, so queryJson gives an empty string for every report
                                    // field below.
                                    jsonObject = new JSONObject(jsonString);
                                } catch (JSONException e1) {
                                }
                                //物理应激指数
                                trainingResult.setPhysicalStressLevel(queryJson(jsonObject,"PSI_level"));
                                trainingResult.setPhysicalStressResult(queryJson(jsonObject,"PSI_result"));
                                //精神应激指数
                                trainingResult.setMentalStressLevel(queryJson(jsonObject,"MSI_level"));
                                trainingResult.setMentalStressResult(queryJson(jsonObject,"MSI_result"));
                                //自主平衡状态
                                trainingResult.setAutoNervesBalanceLevel(queryJson(jsonObject,"ANS_balance_level"));
                                trainingResult.setAutoNervesBalanceResult(queryJson(jsonObject,"balance_result"));
                                //自主活跃状态
                                trainingResult.setAutoNervesActiveLevel(queryJson(jsonObject,"ANS_active_level"));
                                trainingResult.setAutoNervesActiveResult(queryJson(jsonObject,"active_result"));

                            }
                            // A result with USER_ABORT or EXCEPTION is dropped here, while a
                            // failed getTrainingResult sends null to the listener.
                            if (trainingResult.getFinishFlag() == MIND_FINISH_FLAG_OVER) {
                                Log.w(TAG, "run: ---> SensorEvent.DATABASE getTrainingResult onTrainingResult " );
                                listener.onTrainingResult(trainingResult);
                            }
                        } else {
                            //返回null数据
                            listener.onTrainingResult(null);
                        }
                        break;
                    case 6: //HRV数据
                        HrvPower hrvPower = new HrvPower();
                        HrvValue hrvValue = new HrvValue();
                        // The boolean result is ignored, so the listener gets the two objects
                        // whether or not the native call filled them.
                        getHrvData(hrvValue, hrvPower);
                        listener.onHrvData(event.intParam0, hrvValue, hrvPower);
                        break;
                    case 14: //HRV校验
                        listener.onHRVValidation(event.intParam0, event.intParam1, event.intParam2);
                        break;
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Log.v(TAG, "break event thread");
    }


}
