/*
 * Shows a full-screen dialog that cannot be cancelled, whose animation reports a state chosen by
 * an integer code: Bluetooth error, Bluetooth disconnect, engine initialising or game exit.
 * gifView is bound in onCreateDialog and set to null in onDestroy, so playGif only works between
 * those two calls. A first back press shows a hint. A second press within two seconds stops the
 * engine and finishes the host activity. Key presses go to an optional callback before the default
 * dialog handling.
 */
package cn.talvizo.psychology;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.utils.ToastUtils;
import cn.talvizo.psychology.view.GifView;

import java.lang.ref.WeakReference;

public class ExceptionDialogFragment extends DialogFragment implements View.OnClickListener {
    GifView gifView;
    /**
     * Time in milliseconds of the last back press that showed the hint. It starts at 0, so the
     * first press always gives now - 0 > 2000 and shows the hint.
     */
    long lastBackPressTime;
    WeakReference<Activity> activityRef;
    private boolean testing = false;

    /**
     * Maps what to a raw animation: 0 is Bluetooth error, 1 is disconnect, 2 is initialising and 3
     * is game exit. Any other value leaves the current animation playing. For 1, testing picks the
     * hint variant and isTestingRes picks the testing_ variant. For example, testing false with
     * isTestingRes true loads testing_disconnect.
     */
    public void playGif(int what, boolean isTestingRes){
        switch (what) {
            // 蓝牙异常
            case 0: {
                gifView.setMovieResource(R.raw.bt_exception);
                break;
            }
            // 蓝牙连接断掉
            case 1: {
                if(!testing) {
                    if (isTestingRes) {
                        gifView.setMovieResource(R.raw.testing_disconnect);
                    } else {
                        gifView.setMovieResource(R.raw.disconnect);
                    }
                }else {
                    if(isTestingRes){
                        gifView.setMovieResource(R.raw.testing_disconnect_hint);
                    }else {
                        gifView.setMovieResource(R.raw.disconnect_hint);
                    }
                }
                break;
            }
            // 正在初始化
            case 2: {
                gifView.setMovieResource(R.raw.engine_init);
                break;
            }
            // 游戏离开
            case 3: {
                gifView.setMovieResource(R.raw.game_exit_hint);
                break;
            }
        }
    }

    public void setTesting(boolean testing){
        this.testing = testing;
    }

    /**
     * When a callback is set, its return value becomes the dialog's onKeyDown result, and the
     * default Dialog key handling is skipped.
     */
    public interface KeyDownCallBack{
        boolean onKeyDown(int keyCode, @NonNull KeyEvent event);
    }
    private KeyDownCallBack keyDownCallBack;

    public void setKeyDownCallBack(KeyDownCallBack callBack) {
        this.keyDownCallBack = callBack;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.e("ExceptionDialogFragment", "onAttach: ---> ");
        activityRef = new WeakReference<>(activity);
        super.onAttach(activityRef.get());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout: {
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //对横竖屏切换进行监听, 获取运行状态方向,动态改变窗口大小
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            WindowManager.LayoutParams params = getDialog().getWindow()
                    .getAttributes();
            if (params.width < params.height) {
                getDialog().getWindow().setLayout(params.height,
                        params.width);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.dialog){
            @Override
            public void onBackPressed() {
                long now = System.currentTimeMillis();
                // Example: presses at 10000 and 11500 differ by 1500, which is not above 2000, so
                // the second press exits. Presses at 10000 and 12500 differ by 2500, so the second
                // one shows the hint again and resets the time.
                if(now - lastBackPressTime > 2000){
                    ToastUtils.showShortText(getActivity(), "再按一次退出检测");
                    lastBackPressTime = now;
                }else {
                    // Stops the engine and detaches its listener before finishing the host
                    // activity.
                    Engine.getInstance().stop(-1);
                    Engine.getInstance().setListener(null);
                    if(activityRef != null) {
                        activityRef.get().finish();
                    }
                }
            }

            @Override
            public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
                if(keyDownCallBack != null){
                    return keyDownCallBack.onKeyDown(keyCode, event);
                }
                return super.onKeyDown(keyCode, event);
            }
        };
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.exception_layout, null);
        rootView.findViewById(R.id.layout).setOnClickListener(this);
        gifView = rootView.findViewById(R.id.exception);
        dialog.setContentView(rootView);
        // Neither a back press nor an outside touch dismisses the dialog; back is routed to
        // onBackPressed above.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroy() {
        Log.e("ExceptionDialogFragment", "onDestroy: ---> ");
        gifView = null;
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("ExceptionDialogFragment", "onResume: ---> ");
        DisplayMetrics dm = new DisplayMetrics();
        try {
            // Makes the window full screen and sizes it to the display's pixel metrics. The added
            // flags keep the window from taking input focus or receiving touches. Any exception,
            // for example from a missing dialog or window, is only printed, and the window keeps
            // its earlier layout.
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            getDialog().getWindow().setLayout(dm.widthPixels, dm.heightPixels);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
