/*
 * An Otto bus that always delivers on the main thread: posts from it go through at once, posts
 * from elsewhere are queued to a main-looper handler.
 */
package cn.talvizo.psychology.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class UiBus extends Bus {

    private Handler handler = new Handler(Looper.getMainLooper());

    public void postEvent(Object event) { post(event); }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            handler.post(new Runnable() {
                @Override public void run() {
                    UiBus.super.post(event);
                }
            });
        }
    }
}
