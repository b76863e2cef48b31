/*
 * USB serial driver built on the usb-serial-for-android library. connect opens the driver of the
 * first deviceList entry at the given baud rate and restarts a SerialInputOutputManager on a
 * single-thread executor. It then reports the connection to the engine. Bytes the manager reads
 * flow through its listener into onDataReceived and on to native code. write queues output on that
 * manager, and close stops the manager and closes the driver.
 */
package cn.talvizo.psychology.mind.io;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 串口设备的驱动.
 */
public class SerialDevice extends PsychologyDevice<SerialDevice.DeviceEntry>  {
  public static final String TAG = "SerialDevice";

  /**
   * Has one thread, so a newly submitted manager starts running only after the previous manager's
   * run has returned.
   */
  private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
  /**
   * Driver instance, set in connect
   */
  private UsbSerialDriver usbSerialDriver;
  private UsbManager mUsbManager;
  private List<DeviceEntry> deviceList;
  /**
   * usb serial I/O manager
   */
  private SerialInputOutputManager mSerialIoManager;
  private final SerialInputOutputManager.Listener mListener =
          new SerialInputOutputManager.Listener() {

            @Override
            public void onRunError(Exception e) {
              // A read error ends the manager's loop; it is only logged, and no disconnect is
              // reported to the engine.
              Log.d(TAG, "Runner stopped.");
            }

            @Override
            public void onNewData(final byte[] data) {
              // Runs on the executor thread, so native dataReceived is called off the caller's
              // thread.
              onDataReceived(data, 0, data.length);
            }
          };

  /**
   * 已知连接的串口设备的参数类，包含设备本身和其驱动类.
   */
  public static class DeviceEntry {
    public UsbDevice device;
    public UsbSerialDriver driver;

    DeviceEntry(UsbDevice device, UsbSerialDriver driver) {
      this.device = device;
      this.driver = driver;
    }
  }

  public SerialDevice(long mindHandle) {
    super(mindHandle);
  }

  public SerialDevice(long mindHandle, UsbManager mUsbManager) {
    super(mindHandle);
    this.mUsbManager = mUsbManager;
  }

  private void startIoManager() {
    if (usbSerialDriver != null) {
      Log.i(TAG, "Starting io manager ..");
      mSerialIoManager = new SerialInputOutputManager(usbSerialDriver, mListener);
      mExecutor.submit(mSerialIoManager);
    }
  }

  private void stopIoManager() {
    if (mSerialIoManager != null) {
      Log.i(TAG, "Stopping io manager ..");
      mSerialIoManager.stop();
      mSerialIoManager = null;
    }
  }

  @Override public boolean checkConnectionStatus() {
    Log.d(TAG, "checkConnectionStatus() called");
    return true;
  }

  @Override public void close() {
    stopIoManager();

    if (usbSerialDriver != null) {
      try {
        usbSerialDriver.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // Clearing the driver makes startIoManager do nothing until connect sets a driver again.
      usbSerialDriver = null;
    }
  }

  @Override
  public void connect(int baudRate) throws IOException {
    // Throws when deviceList is null or empty; when it has entries, only the first one is used.
    if (deviceList == null || deviceList.isEmpty()) {
      throw new IOException("No Device Detected");
    }

    usbSerialDriver = deviceList.get(0).driver;
    usbSerialDriver.open();
    // 8 data bits, 1 stop bit, no parity
    usbSerialDriver.setParameters(baudRate, 8, 1, 0);

    // Stopping before starting keeps a reconnect from leaving an earlier manager active next to
    // the new one.
    stopIoManager();
    startIoManager();

    connectionStateChange(true);
  }

  @Override
  public int write(byte[] data) {

    if (mSerialIoManager != null) {
      mSerialIoManager.writeAsync(data);
    }

    // Reports the full length even when there is no manager and nothing was queued.
    return data.length;
  }
}
