/*
 * Base screen for the app's activities that, while started, listens on the injected UI bus for
 * device-binding replies, authentication errors and update events, and opens or closes one shared
 * loading dialog. onStart registers four subscribers: the activity itself, the update handler, the
 * anonymous auth subscriber and the auth helper. onStop unregisters the same four, so bus events
 * reach them only between those two calls. The loading dialog is found by a fixed fragment tag,
 * which keeps at most one open. Lifecycle callbacks pass through to the RoboGuice base class,
 * which fires its own events.
 */
package cn.talvizo.psychology.base;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import cn.talvizo.psychology.R;
import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.bus.UiBus;
import cn.talvizo.psychology.event.auth.AuthErrorEvent;
import cn.talvizo.psychology.network.request.DeviceBindingResponse;
import cn.talvizo.psychology.update.UpdateEventHandler;
import cn.talvizo.psychology.utils.CiooAuth;
import cn.talvizo.psychology.utils.SPUtil;
import cn.talvizo.psychology.utils.ToastUtils;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.google.inject.Inject;
import com.squareup.otto.Subscribe;

public class BaseActivity extends RoboAppCompatActivity {
    /**
     * Built from BaseActivity's own simple name, so subclasses that log with it share one tag.
     */
    public static final String logTag = "XADX." + BaseActivity.class.getSimpleName();
    private int requestCode = 21;

    @Inject
    protected UiBus uiBus;
    private boolean stopped = false;


    /**
     * Bound to this activity and on the bus only between onStart and onStop.
     */
    private final UpdateEventHandler updateHandler = new UpdateEventHandler(this);

    public enum UiLayout {
        UiOld,
        UiNew,
        UiXinZhigao,
        UiNewJingXiuBao
    }

    /**
     * Registered on the bus next to the activity, so it receives events in the same started
     * window.
     */
    @Inject
    protected final CiooAuth mAuth = new CiooAuth(uiBus);

    /**
     * Kept in a field so that onStop can unregister the very instance onStart registered; it turns
     * each AuthErrorEvent into a long toast.
     */
    private Object authSubscriber = new Object() {
        @Subscribe
        public void authEvent(AuthErrorEvent ev) {
            ToastUtils.showLongRes(BaseActivity.this, R.string.network_authfailureerror);
        }
    };

    /**
     * Asks the system to switch Bluetooth on; the user's answer comes back through
     * onActivityResult with request code 30.
     */
    protected void btEnable() {
        Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(i, 30);
    }

    /**
     * Uses the same "loading_dialog" tag as openLoadingDialog and does nothing when no such dialog
     * is showing.
     */
    public void dismissLoadingDialog() {
        final String MY_TAG = "loading_dialog";
        DialogFragment frag = (DialogFragment) getSupportFragmentManager().findFragmentByTag(MY_TAG);
        if (frag != null) {
            frag.dismiss();
        }
    }

    /**
     * Closes the loading dialog first, so it goes away on success and on error alike. Error code
     * 200 counts as success: the device id and VIP flag are written both to the in-memory context
     * and to shared preferences. Any other code shows the server's error message as a long toast.
     */
    @Subscribe
    public void handleDeviceBindingResponse(DeviceBindingResponse deviceBindingResponse) {
        dismissLoadingDialog();
        if (deviceBindingResponse.errorCode == 200) {
            TalvizoContext.getInstance().setDeviceId(deviceBindingResponse.deviceId);
            TalvizoContext.getInstance().setVip(deviceBindingResponse.vip);
            SPUtil.saveIsVip(this, deviceBindingResponse.vip);
            SPUtil.saveDeviceId(this, deviceBindingResponse.deviceId);
        } else {
            ToastUtils.showLongText(this, deviceBindingResponse.errorMessage);
        }
    }

    /**
     * Scans running processes and returns true only when one has foreground importance and the
     * same process name as this app; it logs a line either way.
     */
    protected boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(getApplicationInfo().processName)) {
                Log.d(logTag, "EntryActivity isRunningForeGround");
                return true;
            }
        }

        Log.d(logTag, "EntryActivity isRunningBackGround");
        return false;
    }


    /**
     * Creates a dialog only when none with the tag exists, so repeated calls do not stack dialogs;
     * cancelable decides whether the user can close it.
     */
    public void openLoadingDialog(boolean cancelable) {
        final String MY_TAG = "loading_dialog";
        DialogFragment frag = (DialogFragment) getSupportFragmentManager().findFragmentByTag(MY_TAG);
        if (frag == null) {
            ProgressDialogFragment
                    .createBuilder(this, getSupportFragmentManager())
                    .setMessage(R.string.loading_dialog_message)
                    .setCancelable(cancelable)
                    .setTag(MY_TAG)
                    .show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration comes after super.onStart, so subscribers go live once the activity is
        // started.
        uiBus.register(this);
        uiBus.register(updateHandler);
        uiBus.register(authSubscriber);
        uiBus.register(mAuth);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters exactly the four objects registered in onStart, keeping the two calls
        // paired.
        uiBus.unregister(this);
        uiBus.unregister(updateHandler);
        uiBus.unregister(authSubscriber);
        uiBus.unregister(mAuth);

        stopped = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    //----------------Loading dialog related
    public void showLoadingDialog() {
        // Shorthand for a loading dialog the user may cancel.
        openLoadingDialog(true);
    }

    /**
     * Inner receiver that, on each broadcast, walks every network ConnectivityManager reports and
     * appends a "type connect is true/false" line for each.
     */
    public class NetWorkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("网络状态发生变化");
            System.out.println("API level 大于23");
            //获得ConnectivityManager对象
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            //获取所有网络连接的信息
            Network[] networks = connMgr.getAllNetworks();
            //用于存放网络连接信息
            StringBuilder sb = new StringBuilder();
            //通过循环将网络信息逐个取出来
            for (int i = 0; i < networks.length; i++) {
                //获取ConnectivityManager对象对应的NetworkInfo对象
                NetworkInfo networkInfo = connMgr.getNetworkInfo(networks[i]);
                sb.append(networkInfo.getTypeName() + " connect is " + networkInfo.isConnected());
            }
        }
    }

}
