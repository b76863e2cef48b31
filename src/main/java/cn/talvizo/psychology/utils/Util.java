/*
 * Static helpers grouped as nested classes: argument checks, a shared Gson instance, a
 * battery-level-to-icon mapping, network type detection, and two animation controllers. The
 * controllers poll JudgeExit once a second while it reports true and start their animations once
 * it reports false. The battery helpers work as a pair: getBatteryIconLevel yields exactly the
 * codes that setBatteryIcon accepts. Views and handlers in the controllers are held weakly, so
 * posted runnables do not keep them reachable.
 */
package cn.talvizo.psychology.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import cn.talvizo.psychology.R;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.JudgeExit;

public class Util {

    public static class Check {
        public static <T> void checkNotNull(T value) {
            checkNotNullWithMessage(value, "Null param is not allowed here!");
        }

        public static <T> void checkNotNullWithMessage(T value, String msg) {
            // A CharSequence must also be non-empty, so "" fails just like null. A non-null object
            // of any other type passes.
            if (value instanceof CharSequence) {
                if (TextUtils.isEmpty((CharSequence) value)) {
                    throw new IllegalArgumentException(msg);
                }
            } else {
                if (value == null) {
                    throw new IllegalArgumentException(msg);
                }
            }
        }
    }

    public static class Gsons {
        /**
         * Gson is thread-safe, so this one instance serves all callers.
         */
        private static Gson gson = new Gson();

        public static <T> String toJson(T o) {
            return gson.toJson(o);
        }

        public static <T> T fromJson(String json, Class<T> cls) {
            return gson.fromJson(json, cls);
        }
    }


    public static class Battery {
        /**
         * Buckets a level into a code. Below 0 gives 0, 20-point bands give 3, 5, 7 and 9, and 80
         * or above gives 11. For example, 45 falls in [40,60) and returns 7.
         */
        public static int getBatteryIconLevel(int level) {
            if (level < 0) {
                return 0;
            }
            if (level < 20) {
                return 3;
            } else if (level < 40) {
                return 5;
            } else if (level < 60) {
                return 7;
            } else if (level < 80) {
                return 9;
            } else {
                return 11;
            }
        }

        public static void setBatteryIcon(int level, Menu menu) {
            if (menu == null) {
                throw new IllegalArgumentException("Please use non-null value");
            }
            // Only the codes from getBatteryIconLevel are accepted; a raw level such as 50 throws.
            // The icon is always set on the menu's first item.
            switch (level) {
                case 0:
                    menu.getItem(0).setIcon(R.drawable.battery_no);
                    break;
                case 3:
                    menu.getItem(0).setIcon(R.drawable.battery_20);
                    break;
                case 5:
                    menu.getItem(0).setIcon(R.drawable.battery_40);
                    break;
                case 7:
                    menu.getItem(0).setIcon(R.drawable.battery_60);
                    break;
                case 9:
                    menu.getItem(0).setIcon(R.drawable.battery_80);
                    break;
                case 11:
                    menu.getItem(0).setIcon(R.drawable.battery_100);
                    break;
                default:
                    throw new IllegalArgumentException("Please use a support value");
            }
        }
    }

    public static class Image {
        /**
         * Package-private pending image Uri; ImageUploadCallback clears it when an upload response
         * arrives.
         */
        static Uri imageUri;
    }

    public static class Activate {
        private static Map<Class, Boolean> activationCache = new HashMap<>();

    }


    public static class WaveControl {
        private WeakReference<ImageView> firstWaveView;
        private WeakReference<ImageView> secondWaveView;
        private WeakReference<ImageView> thirdWaveView;
        private AnimationSet firstWaveAnimation;
        private AnimationSet secondWaveAnimation;
        private AnimationSet thirdWaveAnimation;
        private WeakReference<Handler> handler;


        /**
         * While JudgeExit reports an exit state, this re-posts itself every second. Once the state
         * clears, it schedules one round of waves. It returns silently if no handler was set or
         * the handler has been collected.
         */
        public void loopWaves() {
            if (handler == null || handler.get() == null) {
                return;
            }
            if (!JudgeExit.isIsExit()) {
                scheduleWaves(handler.get());
            } else {
                handler.get().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loopWaves();
                    }
                }, 1000L);
            }
        }


        /**
         * Starts the three wave animations at 0, 1000 and 2000 ms. Each view is re-read from its
         * weak reference at run time and skipped if it is gone. Returns false only for a null
         * handler.
         */
        boolean scheduleWaves(final Handler toOperate) {
            if (toOperate == null) {
                return false;
            }
            toOperate.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View toAnimate = firstWaveView.get();
                    if (toAnimate != null) {
                        toAnimate.startAnimation(firstWaveAnimation);
                    }
                }
            }, 0L);
            toOperate.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View toAnimate = secondWaveView.get();
                    if (toAnimate != null) {
                        toAnimate.startAnimation(secondWaveAnimation);
                    }
                }
            }, 1000L);
            toOperate.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View toAnimate = thirdWaveView.get();
                    if (toAnimate != null) {
                        toAnimate.startAnimation(thirdWaveAnimation);
                    }
                }
            }, 2000L);
            return true;
        }
    }


    public static class CircleAnimationControl {
        private WeakReference<ImageView> imageView;
        private AnimationSet animation;
        private WeakReference<Handler> handler;

        /**
         * Uses the same gating as loopWaves: it polls every 1000 ms while JudgeExit reports exit,
         * then animates once.
         */
        public void runWhenActive() {
            if (handler == null || handler.get() == null) {
                return;
            }
            if (!JudgeExit.isIsExit()) {
                animateAfterDelay(handler.get());
            } else {
                handler.get().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runWhenActive();
                    }
                }, 1000L);
            }
        }

        /**
         * Posts the animation to run 50 ms later. Returns false when there is no handler or image
         * reference, and true once posted.
         */
        private boolean animateAfterDelay(Handler handler) {
            if (handler == null) {
                return false;
            }
            if (imageView == null) {
                return false;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImageView iv = imageView.get();
                    if (iv != null) {
                        iv.startAnimation(animation);
                    }
                }
            }, 50L);
            return true;
        }
    }

    public static class MSG_LOAD_ICON {
    }


    public static class Network {
        /**
         * @return 0：网络不可用，1：wifi网络，2：移动网络
         */
        public static int getNetworkType(Context context) {
            // Wi-Fi is checked before mobile, so a device with both connected reports 1. Returns 0
            // when the connectivity service is unavailable or neither network is connected.
            int netType = 0;
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr == null) {
                return netType;
            }
            NetworkInfo wifiNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
                netType = 1;
                return netType;
            }
            NetworkInfo mobileNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetInfo != null && mobileNetInfo.isConnected()) {
                netType = 2;
            }
            return netType;
        }
    }

}
