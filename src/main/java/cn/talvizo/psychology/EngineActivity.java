/*
 * Base activity for screens that talk to a BLE sensor through the bound UartService. onCreate
 * first checks for missing resources and either hands off to DownloadActivity or binds the
 * service. When the service connects, the activity registers itself for GATT callbacks, then scans
 * or starts the engine depending on the connection state. Engine start always goes through
 * engineRunnable on ConnectWorker: subclass initMind, handshake, start, then btDeviceConnected on
 * the UI thread. The engineStopped flag set by stopEngine lets a pending run bail out. onResume
 * and onPause attach and detach the UI callbacks, and a disconnect triggers a rescan.
 */
package cn.talvizo.psychology;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.bluetooth.BleWrapperUiCallbacks;
import cn.talvizo.psychology.mind.Exception.EngineSensorException;
import cn.talvizo.psychology.mind.Exception.InvalidSensorStateException;
import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.mind.io.PsychologyDevice;
import cn.talvizo.psychology.mind.thread.ConnectWorker;
import cn.talvizo.psychology.utils.MyLog;
import cn.talvizo.psychology.utils.PermissionsChecker;
import cn.talvizo.psychology.utils.download.ResourceUtils;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 该类为所有需连接蓝牙进行交互的Activity的父类
 * 把蓝牙的相关操作写在此类当中
 * 对蓝牙进行连接, 注册接收到数据之后的回调等
 * 对蓝牙连接断开等相关操作进行封装处理
 */
public abstract class EngineActivity extends BaseActivity implements BleWrapperUiCallbacks, IPositiveButtonDialogListener {
    public static final String LOG_TAG = "XADAX" + EngineActivity.class.getSimpleName();
    private int scanInterval = 100 / 5 + 1;
    protected int deviceState;
    /**
     * Gates stopEngine; a subclass that clears it keeps the engine running when this activity is
     * destroyed.
     */
    protected boolean stopEnabled = true;
    /**
     * Gates engineStart only; the handshake in initEngine still runs when this is false.
     */
    protected boolean startEnabled = true;
    /**
     * Set only on the bind path in onCreate, so onDestroy does not unbind after the download
     * redirect, when nothing was bound.
     */
    protected boolean bound = false;
    /**
     * 是否已经停止engine
     */
    protected boolean engineStopped = false;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, which is why attachUi,
     * detachUi and refreshState check it first.
     */
    public UartService service;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.e(LOG_TAG, "onServiceConnected : mServiceConnection : " + serviceConnection + " ; mService : " + EngineActivity.this.service);
            EngineActivity.this.service = ((UartService.LocalBinder) binder).getService();
            Log.e(LOG_TAG, "onServiceConnected: mService : " + EngineActivity.this.service);
            // With Bluetooth off, only btEnable runs: no callbacks are registered, no scan starts
            // and onServiceConnectedDone is not called.
            if (!EngineActivity.this.service.isBluetoothEnabled()) {
                btEnable();
            } else {
                setLocationEnable();
                if (!EngineActivity.this.service.initialize()) {
                    finish();
                }
                // From here on, GATT events reach onDeviceStatusChanged, onServicesDiscovered and
                // onCharacteristicChanged of this activity.
                EngineActivity.this.service.setUiCallbacks(EngineActivity.this);
                // Only the disconnected and connected states act; any other state skips both
                // scanning and engine start.
                if (EngineActivity.this.service.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    //扫描设备
                    Log.e(LOG_TAG, "onServiceConnected: ---> scanLeDevice ");
                    EngineActivity.this.service.scanLeDevice(true);
                    Log.e(LOG_TAG, "onServiceConnected: ---> scanLeDevice ");
                    onScanStarted();
                } else if (EngineActivity.this.service.getConnectionState() == BluetoothProfile.STATE_CONNECTED) { // 已连接设备，启动engine
                    // Already connected, so the engine is started here rather than through
                    // onServicesDiscovered.
                    startEngine();
                }
                onServiceConnectedDone();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOG_TAG, "onServiceDisconnected");
            EngineActivity.this.service = null;
        }
    };

    /**
     * 绑定蓝牙服务
     */
    private void bindUartService() {
        initBtService();
    }

    /**
     * Connects the sensor only while the device reports DEVICE_NEED_HAND_SHAED; in any other
     * handshake state this does nothing.
     */
    protected void engineHandShake() throws IOException {
        // 1: 设备处于握手阶段
        if (Engine.getInstance().getDevice().getHandShakeStatus() == PsychologyDevice.DEVICE_NEED_HAND_SHAED) {
            Log.d(LOG_TAG, "engine handshake start");
            Engine.getInstance().connectSensor(service);
            Log.d(LOG_TAG, "engine handshake end");
        }
    }

    protected void engineStart() {
        if (startEnabled) {
            Engine.getInstance().start();
        }
    }

    protected void initBtService() {
        Intent bindIntent = new Intent(this, UartService.class);
        Log.w(LOG_TAG, "initBtService:  mServiceConnection : " + serviceConnection);
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later and
        // asynchronously in onServiceConnected.
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    protected void initEngine() {
        try {
            engineHandShake();
            // stopEngine may have run while the handshake blocked on this worker thread, so the
            // engine is not started after a stop.
            if (engineStopped) return;
            engineStart();
        } catch (EngineSensorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidSensorStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 30) {
            // Any result other than RESULT_CANCELED (0) for request code 30 resumes scanning.
            if (resultCode != 0) {
                service.scanLeDevice(true);
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        PsychologyDevice<UartService> device = Engine.getInstance().getDevice();
        if (device != null) {
            // The whole characteristic value is handed to the device parser; data arriving before
            // a device exists is dropped.
            device.onDataReceived(data, 0, data.length);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getFromType selects which resource set must be present; the base value is -1.
        List<String> missingResources = ResourceUtils.getMissingFiles(this, getFromType());
        if (missingResources != null && missingResources.size() != 0) {
            //资源缺失，先下载
            Intent intent = new Intent(this, DownloadActivity.class);
            // The cast requires the returned list object to be Serializable, otherwise it throws
            // ClassCastException.
            intent.putExtra("download_list", (Serializable) missingResources);
            intent.putExtra("from", getFromType());
            startActivity(intent);
            // The activity closes without binding, so bound stays false.
            finish();
        } else {
            bound = true;
            bindUartService();
        }
        Log.d(LOG_TAG, getClass().getSimpleName() + (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy ---> start");
        // The worker is released before stopEngine, so a queued engineRunnable is not left waiting
        // on it.
        ConnectWorker.getInstance().release();
        stopEngine();
        if (bound && serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }

    @Override
    public void onDeviceStatusChanged(int gattStatus, final int state) {
        MyLog.debug(LOG_TAG, "onDeviceStatusChanged UI");
        if (state == BluetoothProfile.STATE_CONNECTED) {
            // Only scanning stops here; the engine waits for onServicesDiscovered.
            service.scanLeDevice(false);
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            // The device update, the subclass callback and the rescan run together on the UI
            // thread in this order.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Engine.getInstance().getDevice().connectionStateChange(false);
                    } catch (EngineSensorException ex) {
                        ex.printStackTrace();
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    } catch (InvalidSensorStateException ex) {
                        ex.printStackTrace();
                    }
                    btDeviceDisConnected();
                    //设备异常断开，自动重连
                    service.scanLeDevice(true);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        detachUi();
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (requestCode == 10001) {
            if (service != null) {
                Map<BluetoothDevice, Integer> map = service.getScannedDevices();
                // An empty map returns early, because list.get(size - 1) would otherwise be
                // get(-1).
                if (map.size() == 0) {
                    return;
                }
                List<Map.Entry<BluetoothDevice, Integer>> list = new ArrayList<Map.Entry<BluetoothDevice, Integer>>(map.entrySet());
                Collections.sort(list, new Comparator<Map.Entry<BluetoothDevice, Integer>>() {
                    @Override
                    public int compare(Map.Entry<BluetoothDevice, Integer> o1, Map.Entry<BluetoothDevice, Integer> o2) {
                        // Ascending by value, so the last entry has the largest value: for {A:-70,
                        // B:-50} the list becomes [A, B] and B is connected.
                        return o1.getValue() - o2.getValue();
                    }
                });
                // 连接数值最大的设备
                BluetoothDevice device = list.get(list.size() - 1).getKey();
                this.service.connect(device.getAddress());
            }
        }
        // 10002 is the request code of the location dialog built in setLocationEnable, so its
        // positive button opens the location settings.
        if (requestCode == 10002) {
            PermissionsChecker.openLocationSettings(EngineActivity.this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        attachUi();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        // The status argument is not checked; every discovery callback posts a new engine start.
        startEngine();

    }

    /**
     * Subclasses override this to pick their resource set; the value is also passed to
     * DownloadActivity as "from".
     */
    public int getFromType() {
        return -1;
    }

    protected abstract void initMind();

    protected void onScanStarted() {

    }

    protected abstract void btDeviceConnected();

    protected abstract void btDeviceDisConnected();

    /**
     * Swapping in NULL_CALLBACK keeps GATT events from reaching a paused activity; attachUi puts
     * this activity back on resume.
     */
    protected void detachUi() {
        if (service != null) {
            service.setUiCallbacks(UartService.NULL_CALLBACK);
        }
    }

    /**
     * Maps the current connection state to the subclass callbacks; connecting and disconnecting
     * states do nothing.
     */
    protected void refreshState() {
        UartService mBluetoothLeService = service;
        if (mBluetoothLeService == null)
            return;
        final int connectState = mBluetoothLeService.getConnectionState();
        switch (connectState) {
            case BluetoothProfile.STATE_CONNECTED:
                btDeviceConnected();
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                btDeviceDisConnected();
                break;
        }
    }

    protected void attachUi() {
        UartService mBluetoothLeService = service;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setUiCallbacks(this);
            // Re-checks location on each resume while Bluetooth is on, for example after the user
            // returns from the settings screen.
            if (service.isBluetoothEnabled()) {
                setLocationEnable();
            }
        }
    }

    protected void setLocationEnable() {
        if (!PermissionsChecker.isLocationEnabled(this)) {
            // Looking the dialog up by its tag keeps repeated calls from stacking a second dialog
            // on top of one that is already added.
            SimpleDialogFragment dialogFragment = (SimpleDialogFragment) getSupportFragmentManager().findFragmentByTag("open_location");
            if (dialogFragment == null) {
                SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                        .setMessage(R.string.open_location)
                        .setPositiveButtonText(R.string.settings)
                        .setNegativeButtonText(R.string.cancel)
                        .setTag("open_location")
                        .setRequestCode(10002)
                        .show();
            } else {
                Log.d(LOG_TAG, "show boolean : " + dialogFragment.getShowsDialog());
            }

        }
    }

    public void startEngine() {
        // Both onServiceConnected and onServicesDiscovered can call this; each call queues the
        // same runnable again.
        ConnectWorker.getInstance().post(engineRunnable);
    }

    /**
     * Runs wherever ConnectWorker executes posted work; only btDeviceConnected is moved to the UI
     * thread.
     */
    Runnable engineRunnable = new Runnable() {
        @Override
        public void run() {
            initMind();
            initEngine();
            if (engineStopped) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btDeviceConnected();
                }
            });
        }
    };

    protected void stopEngine() {
        Log.w(LOG_TAG, "stopEngine: ---> stopEngine start ");
        if (Engine.getInstance() != null && stopEnabled) {
            // Set before stopping so that any engineRunnable still in progress returns instead of
            // starting the engine or reporting a connection.
            engineStopped = true;
            // Stopping is skipped when the engine is already stopped, so the user-abort flag is
            // not sent twice.
            if (Engine.getInstance().getState() != Engine.ENGINE_PLAY_STATE_STOPPED) {
                Log.w(LOG_TAG, " stop(Engine.MIND_FINISH_FLAG_USER_ABORT) ");
                Engine.getInstance().stop(Engine.MIND_FINISH_FLAG_USER_ABORT);
            }
        }
    }

    protected void onServiceConnectedDone() {

    }
}
