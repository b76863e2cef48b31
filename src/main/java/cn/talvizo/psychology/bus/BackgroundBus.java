/*
 * An Otto bus that delivers events off the main thread: posts made on the main thread go to a
 * five-thread pool shared by all instances, while posts from any other thread are delivered at
 * once on that thread. ThreadEnforcer.ANY lets registering and posting happen from any thread.
 */
package cn.talvizo.psychology.bus;

import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackgroundBus extends Bus {

    public static final Executor executor = Executors.newFixedThreadPool(5);

    public BackgroundBus() {
        super(ThreadEnforcer.ANY);
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            super.post(event);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    BackgroundBus.super.post(event);
                }
            });
        }
    }

    /** Creates new threads at low priority */
    private static class LowPriorityThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(final Runnable runnable) {
            return new Thread(new Runnable() {

                @Override
                public void run() {
                    // The single-argument call sets the calling thread's priority, so it runs
                    // inside the new thread before the task.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    runnable.run();
                }
            });
        }
    }
}
