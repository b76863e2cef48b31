package cn.talvizo.psychology.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Subscribers always run on the main thread. Posts from other threads are queued there and run
 * later.
 */
public class UiBus extends Bus {

    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void i(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.i(event);
        } else {
            handler.post(new Runnable() {
                @Override public void run() {
                    UiBus.super.i(event);
                }
            });
        }
    }
}
