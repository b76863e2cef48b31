/*
 * Bound Android service that finds, connects to and talks with a BLE sensor over a vendor
 * UART-style GATT service. A scan cycle of setScanning, scanTimeoutTask and scanRetryTask on the
 * shared handler looks for devices with the expected name. When one matches the saved address, or
 * none is saved, the scan calls connect; other matches go into foundDevices. The GATT callback
 * then starts service discovery, enables TX indications and forwards each event to the UI
 * callbacks. Commands go out through writeRxCharacteristic. initialize must run first so the
 * adapter is set.
 */
package cn.talvizo.psychology;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import cn.talvizo.psychology.bluetooth.BleWrapperUiCallbacks;
import cn.talvizo.psychology.bus.UiBus;
import cn.talvizo.psychology.event.bt.BTDeviceState;
import cn.talvizo.psychology.utils.MyLog;
import cn.talvizo.psychology.utils.SPUtil;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import roboguice.service.RoboService;

/**
 * Needs API 18, the level of the LE scan and GATT client calls used here; the service is its own
 * LeScanCallback, so scan results arrive in onLeScan.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class UartService extends RoboService implements BluetoothAdapter.LeScanCallback {

  private final static String TAG = UartService.class.getSimpleName();

  /**
   * Standard 16-bit Bluetooth SIG UUIDs on the base UUID: the Tx Power service, its Tx Power Level
   * characteristic and the Firmware Revision String characteristic; none of them is read in this
   * class.
   */
  public static final UUID TX_POWER_SERVICE_UUID =
      UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
  public static final UUID TX_POWER_LEVEL_UUID =
      UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
  public static final UUID FIRMWARE_REVISION_UUID =
      UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

  /**
   * Standard Device Information service UUID.
   */
  public static final UUID DEVICE_INFO_SERVICE_UUID =
      UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

  /**
   * Vendor 128-bit UUIDs: the UART service holds RX, which this class writes commands to, and TX,
   * on which the sensor sends data as indications.
   */
  public static final UUID RX_CHARACTERISTIC_UUID =
      UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
  public static final UUID UART_SERVICE_UUID =
      UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
  public static final UUID TX_CHARACTERISTIC_UUID =
      UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");

  /**
   * Standard Client Characteristic Configuration descriptor; writing it is what turns TX
   * indications on at the sensor.
   */
  public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID =
      UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  /**
   * Set by connect, closeGatt and the GATT callback; onLeScan and scanRetryTask read it to decide
   * whether to auto-connect or rescan.
   */
  private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
  private BluetoothGatt bluetoothGatt;
  private BluetoothAdapter bluetoothAdapter;
  private BluetoothManager bluetoothManager;
  @Inject
  UiBus uiBus;
  /**
   * Keeps a second LE scan from starting while one runs; changed only inside synchronized
   * setScanning.
   */
  private boolean scanning;
  /**
   * Carries the scan timeout and retry tasks; nulled in onDestroy, which ends the retry cycle.
   */
  private Handler handler = new Handler();
  private String deviceAddress;
  /**
   * Receives forwarded GATT events; onCreate sets it to NULL_CALLBACKS so the GATT callback can
   * call it before a UI registers through setUiCallbacks.
   */
  public BleWrapperUiCallbacks callbacks;
  public static final BleWrapperUiCallbacks NULL_CALLBACKS = new BleWrapperUiCallbacks.NULL();
  public static final BleWrapperUiCallbacks NULL_CALLBACK = NULL_CALLBACKS;

  private void logError(String msg) {
    Log.e(TAG, msg);
  }

  /**
   * Matching sensors seen while disconnected that were not auto-connected, each with the RSSI of
   * its first sighting; cleared on every connection state change.
   */
  private Map<BluetoothDevice, Integer> foundDevices = new ConcurrentHashMap<>();

  /**
   * Implements callback methods for GATT events that the app cares about. For example,
   * connection change and services discovered.
   */
  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      MyLog.error("usertrack", "status=" + status + ";newState=" + newState);
      // On connect, service discovery starts; onServicesDiscovered then enables TX indications.
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        connectionState = BluetoothProfile.STATE_CONNECTED;
        MyLog.info(TAG, "Connected to GATT server.");
        MyLog.info(TAG, "Attempting to start service discovery");
        bluetoothGatt.discoverServices();
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        // The GATT is closed here only while the adapter is on; the field keeps the closed object
        // until connect or closeGatt replaces it.
        if (bluetoothAdapter.isEnabled()) {
          bluetoothGatt.close();
        }
        MyLog.info(TAG, "Disconnected from GATT server.");
      }

      // On every state change, failures included, this device's address becomes the saved one in
      // memory and in preferences, so later scans auto-connect only to it.
      TalvizoContext.getInstance().setDeviceAddress(gatt.getDevice().getAddress());
      SPUtil.saveDeviceAddress(UartService.this, gatt.getDevice().getAddress());

      // Earlier sightings are dropped, so the next scan timeout judges only devices seen after
      // this event.
      foundDevices.clear();

      callbacks.onDeviceStatusChanged(status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      MyLog.warn(TAG, "onServicesDiscovered received: " + status);
      // Indications are requested before the UI hears of discovery; a failed discovery is neither
      // forwarded nor retried.
      if (status == BluetoothGatt.GATT_SUCCESS) {
        enableTxNotification();
        callbacks.onServicesDiscovered(gatt, status);
      }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {
      MyLog.info(TAG, "onCharacteristicRead status:" + status);
      // Failed reads are dropped without reaching the UI.
      if (status == BluetoothGatt.GATT_SUCCESS) {
        callbacks.onCharacteristicRead(characteristic, status);
      }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
      // Each TX indication from the sensor arrives here and goes straight to the UI callbacks.
      callbacks.onCharacteristicChanged(characteristic);
    }
  };

  private final IBinder binder = new LocalBinder();

  /**
   * Lets a client in the same process get this service instance from the binder returned by
   * onBind.
   */
  public class LocalBinder extends Binder {
    public UartService getService() {
      return UartService.this;
    }
  }


  /**
   * Disconnects and closes the current GATT connection, if any.
   */
  public void closeGatt() {
    // The GATT is disconnected before it is closed. A closed GATT cannot be reused, so the field
    // is nulled and the next connect creates a new one. A closed GATT reports no disconnect, so
    // the state is set here.
    if (bluetoothGatt == null) {
      return;
    }
    MyLog.warn(TAG, "mBluetoothGatt closed");
    deviceAddress = null;
    bluetoothGatt.disconnect();
    bluetoothGatt.close();
    bluetoothGatt = null;
    connectionState = BluetoothProfile.STATE_DISCONNECTED;

  }

  /**
   * Connects to the GATT server hosted on the Bluetooth LE device.
   *
   * @param address The device address of the destination device.
   *
   * @return Return true if the connection is initiated successfully. The connection result
   * is reported asynchronously through the
   * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
   * callback.
   */
  public boolean connect(final String address) {
    // The adapter from initialize and an address are both required.
    if (bluetoothAdapter == null || address == null) {
      MyLog.warn(TAG, "BluetoothAdapter not initialized or unspecified address.");
      return false;
    }

    final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
    if (device == null) {
      MyLog.warn(TAG, "Device not found.  Unable to connect.");
      return false;
    }
    // We want to directly connect to the device, so we are setting the autoConnect
    // parameter to false.
    if (bluetoothGatt != null) {
      // Any earlier GATT is closed first, so only one client connection is held.
      bluetoothGatt.close();
    }
    // The outcome arrives later in onConnectionStateChange; until then the state is CONNECTING,
    // which stops onLeScan from connecting again and scanRetryTask from rescanning.
    bluetoothGatt = device.connectGatt(this, false, gattCallback);
    MyLog.debug(TAG, "Trying to create a new connection,device address :" + address);
    deviceAddress = address;
    connectionState = BluetoothProfile.STATE_CONNECTING;
    return true;
  }

  /**
   * Turns on TX indications: the local switch routes incoming values to onCharacteristicChanged,
   * and the descriptor write asks the sensor to send them. A missing GATT, service or
   * characteristic is only logged.
   */
  public void enableTxNotification() {
    if (bluetoothGatt == null) {
      Log.e(TAG, "enableTXNotification() no gatt available");
      return;
    }
    BluetoothGattService rxService = bluetoothGatt.getService(UART_SERVICE_UUID);
    if (rxService == null) {
      logError("Rx service not found!");
      return;
    }
    BluetoothGattCharacteristic txChar = rxService.getCharacteristic(TX_CHARACTERISTIC_UUID);
    if (txChar == null) {
      logError("Tx charateristic not found!");
      return;
    }
    bluetoothGatt.setCharacteristicNotification(txChar, true);

    // enable indication
    BluetoothGattDescriptor descriptor = txChar.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
    // ENABLE_INDICATION_VALUE is the standard CCC value for indications, which the peer sends with
    // acknowledgement.
    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    // False means the stack did not queue the write; this is only logged.
    if (!bluetoothGatt.writeDescriptor(descriptor)) {
      Log.e(TAG, "Enable indication failed");
    }
  }

  public int getConnectionState() {
    return connectionState;
  }

  public int getConnectionStatus() { return getConnectionState(); }

  /**
   * Returns the live map, not a copy, so callers see it change and be cleared.
   */
  public Map<BluetoothDevice, Integer> getFoundDevices() {
    return foundDevices;
  }

  public Map<BluetoothDevice, Integer> getScannedDevices() { return getFoundDevices(); }

  /**
   * For API level 18 and above, get a reference to the BluetoothAdapter through
   * BluetoothManager.
   */
  public boolean initManagerAndAdapter() {
    // The manager is fetched once and reused, while the adapter is fetched again on each call.
    if (bluetoothManager == null) {
      bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
      if (bluetoothManager == null) {
        MyLog.error(TAG, "Unable to initialize BluetoothManager.");
        return false;
      }
    }

    bluetoothAdapter = bluetoothManager.getAdapter();
    if (bluetoothAdapter == null) {
      MyLog.error(TAG, "Unable to obtain a BluetoothAdapter.");
      return false;
    }

    return true;
  }

  public boolean initialize() { return initManagerAndAdapter(); }

  /**
   * Unlike initManagerAndAdapter, this fetches both again through the application context and also
   * requires Bluetooth to be on; false when any step fails.
   */
  public boolean initAdapterAndCheckEnabled() {
    bluetoothManager = (BluetoothManager) getApplication().getSystemService(BLUETOOTH_SERVICE);
    if (bluetoothManager == null) {
      return false;
    }

    bluetoothAdapter = bluetoothManager.getAdapter();
    return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
  }

  public boolean isBluetoothEnabled() { return initAdapterAndCheckEnabled(); }

  /**
   * A start scans for 8 seconds; scanTimeoutTask then stops it and schedules scanRetryTask 8
   * seconds later, giving 8 seconds on and 8 off until a connection begins. Repeated starts are
   * ignored, and starting needs an initialized adapter.
   */
  public synchronized void setScanning(boolean enable) {
    // From Android 12, without BLUETOOTH_SCAN permission, both start and stop return early.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        ContextCompat.checkSelfPermission(this, permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
      Log.e(TAG, "蓝牙权限未打开............");
      return;
    }
    if (enable) {
      if (scanning) {
        return;
      }
      scanning = true;
      bluetoothAdapter.startLeScan(this);
      uiBus.postEvent(BTDeviceState.STATE.DEVICE_SEARCHING);
      if (handler != null) {
        handler.postDelayed(scanTimeoutTask, 8 * 1000);
      }
      MyLog.verbose(TAG, "Blue Start Scan");
    } else {
      // Cancels a pending timeout, so a manual stop schedules no retry.
      if (handler != null) {
        handler.removeCallbacks(scanTimeoutTask);
      }
      scanning = false;
      if (bluetoothAdapter != null) {
        bluetoothAdapter.stopLeScan(this);
      }
      MyLog.verbose(TAG, "Blue Stop Scan");
    }
  }

  public void scanLeDevice(boolean enable) { setScanning(enable); }

  // A scan connects by itself to the saved (or first) sensor it sees, see onLeScan.
  public void scanAndConnect(boolean enable) { setScanning(enable); }

  public boolean isLocationEnabled() { return cn.talvizo.psychology.utils.PermissionsChecker.isLocationEnabled(this); }

  public void close() { closeGatt(); }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override public void onCreate() {
    super.onCreate();
    callbacks = NULL_CALLBACKS;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    setScanning(false);
    // A retry already queued is dropped, and with the handler null, the timeout task schedules no
    // further retries.
    handler.removeCallbacks(scanRetryTask);
    handler = null;
  }

  /**
   * Acts only while disconnected and only on devices with the expected name: it connects to the
   * saved address, or to the first such device when none is saved, and records the others.
   */
  @Override public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    if (connectionState == BluetoothProfile.STATE_DISCONNECTED
        && TextUtils.equals(device.getName(), "CIOO Sensor")) {

      if (TextUtils.equals(device.getAddress(), TalvizoContext.getInstance().getDeviceAddress()) ||
          TextUtils.isEmpty(TalvizoContext.getInstance().getDeviceAddress())) {
        Log.d(TAG, "connect exist device :" + device.getAddress());
        // connect sets CONNECTING at once, so later results are ignored, but the scan runs on
        // until its timeout.
        connect(device.getAddress());
        return;
      }

      if (!foundDevices.containsKey(device)) {
        foundDevices.put(device, rssi);
      }
    }
  }

  /**
   * Runs 8 seconds after a scan starts: stops it, tells the UI whether other matching sensors were
   * seen if still disconnected, then schedules a retry whenever the handler still exists.
   */
  Runnable scanTimeoutTask = new Runnable() {
    @Override public void run() {
      setScanning(false);
      if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
        if (foundDevices.size() > 0){
          uiBus.postEvent(BTDeviceState.STATE.FIND_OTHER_DEVICE);
        }
        else{
          uiBus.postEvent(BTDeviceState.STATE.DEVICE_NOT_FOUND);
        }
      }
      if (handler != null) {
        handler.postDelayed(scanRetryTask, 8 * 1000);
      }
    }
  };

  /**
   * Rescans unless a connection is up or in progress; the timeout of that scan schedules the next
   * retry.
   */
  Runnable scanRetryTask = new Runnable() {
    @Override public void run() {
      if (connectionState != BluetoothProfile.STATE_CONNECTED
          && connectionState != BluetoothProfile.STATE_CONNECTING) {
        setScanning(true);
      }
    }
  };

  @Override
  public boolean onUnbind(Intent intent) {
    // The GATT is closed when the last client unbinds.
    closeGatt();
    return super.onUnbind(intent);
  }

  public void setUiCallbacks(BleWrapperUiCallbacks callbacks) {
    this.callbacks = callbacks;
  }

  /**
   * With no GATT it returns silently; a missing service or characteristic, or a write the stack
   * does not queue, throws IOException. Returning normally means only that the write was queued.
   */
  public void writeRxCharacteristic(byte[] value) throws IOException {
    if (bluetoothGatt == null) {
      Log.e(TAG, "writeRXCharacteristic() no gatt available");
      return;
    }
    BluetoothGattService rxService = bluetoothGatt.getService(UART_SERVICE_UUID);
    if (rxService == null) {
      logError("Rx service not found!");
      throw new IOException("RX Service not found");
    }
    BluetoothGattCharacteristic rxChar = rxService.getCharacteristic(RX_CHARACTERISTIC_UUID);
    if (rxChar == null) {
      logError("Rx characteristic not found!");
      throw new IOException("RX characteristic not found");
    }
    rxChar.setValue(value);
    boolean status = bluetoothGatt.writeCharacteristic(rxChar);
    if (!status) {
      throw new IOException("Write failed");
    }
  }

  public void write(byte[] value) throws IOException { writeRxCharacteristic(value); }

  // One-byte command to the sensor: stream no more.
  public static final int CMD_STOP = 0xC3;

  /**
   * Sends the low 8 bits of cmd as one byte, so CMD_STOP 0xC3 is the single byte 0xC3; failures
   * are logged, not thrown.
   */
  public void sendCommand(int cmd) {
    try {
      writeRxCharacteristic(new byte[]{(byte) cmd});
    } catch (IOException e) {
      MyLog.warn(TAG, "sendCommand " + cmd + " failed: " + e.getMessage());
    }
  }
}
