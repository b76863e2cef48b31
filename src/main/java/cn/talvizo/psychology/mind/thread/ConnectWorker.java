/*
 * Runs submitted Runnables one at a time, in order, on one background HandlerThread reached
 * through a lazily created shared instance. Both post() variants queue work on that thread's
 * Handler; if the Handler refuses a task, the worker releases its thread and starts a new one.
 * release() quits the looper, waits briefly for the thread to end and clears the shared instance.
 */
package cn.talvizo.psychology.mind.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * 任务线程管理器
 */
public class ConnectWorker {
    public static final int TASK_PRIORITY_NORMAL = 0;
    public static final int TASK_PRIORITY_LOW = 1;
    public static final int TASK_PRIORITY_HIGH = 2;
    private static ConnectWorker sInstance = null;

    private HandlerThread mThread = null;
    private Looper mLooper = null;
    private Handler mHandler = null;

    private ConnectWorker(){
        init();
    }

    /**
     *
     * @return 管理器实例
     */
    public static ConnectWorker getInstance(){
        if(sInstance == null){
            sInstance = new ConnectWorker();
        }
        return sInstance;
    }

    private void init(){
        mThread = new HandlerThread("ConnectWorker");
        mThread.start();
        // getLooper() blocks until the started thread has prepared its looper, so the Handler is
        // bound to the worker thread.
        mLooper = mThread.getLooper();
        mHandler = new Handler(mLooper);
    }

    private void sleep(int millis){
        try {
            Thread.sleep(millis);
        }catch (Exception e){
        }
    }

    /**
     * 取消任务
     */
    public void cancel(Runnable task){
        mHandler.removeCallbacks(task);
    }

    /**
     * 向任务队列提交新任务
     */
    public void post(Runnable task){
        // Handler.post returns false once the looper is quitting. The refused task is not posted
        // again after the restart.
        if(!mHandler.post(task)){
            release();
            init();
        }
    }

    /**
     * 资源回收
     */
    public void release(){
        // Repeated calls return here after the first release has cleared these fields.
        if(mLooper == null || mThread == null || mHandler == null){
            return;
        }
        mLooper.quit();
        // Waits at most 100 × 20 ms, about 2 seconds, for the thread to exit.
        for(int i=0; i<100; i++){
            if(!mThread.isAlive()){
                break;
            }
            sleep(20);
        }

        mHandler.removeCallbacksAndMessages(null);
        // The next getInstance() builds a new worker. Through post(), however, this object
        // restarts itself even though it is no longer the shared instance.
        sInstance = null;
        mThread = null;
        mLooper = null;
        mHandler = null;
    }

    /**
     * 延迟指定毫秒数后提交任务
     */
    public void post(Runnable r, int delayMillis) {
        if(!mHandler.postDelayed(r, delayMillis)){
            release();
            init();
        }
    }
}
