/*
 * Base class for device drivers. It holds a writer of type T that subclasses use in write, and it
 * links to the native engine. Bytes passed to onDataReceived are copied and sent to native
 * dataReceived. connectionStateChange(boolean) reads the Engine state, asks native code for the
 * new state and stores it back. It also updates the battery value, the handshake flag and the
 * device id kept in TalvizoContext.
 */
package cn.talvizo.psychology.mind.io;

import android.util.Log;

import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.mind.Exception.InvalidSensorStateException;
import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.utils.ToastUtils;

import java.io.IOException;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * 驱动类需要继承此类.
 */
public abstract class PsychologyDevice<T> implements DeviceDataListener {

  public static final int DEVICE_HAND_SHAKED = 0;
  public static final int DEVICE_NEED_HAND_SHAED = 1;
  private static final String TAG = "PsychologyDevice<T>";
  public T writer;
  private long mindHandle;
  private int baudRate;
  private int handShakeStatus = DEVICE_NEED_HAND_SHAED;

  public PsychologyDevice(long mindHandle) {
    this.mindHandle = mindHandle;
    Log.e(TAG, "mindHandle=" + mindHandle + ";class=" + getClass().getName());
  }

  public int connectionStateChange(boolean connected) {
    int state = Engine.getInstance().getState();

    // States above 3 are reset to 0 before native code sees them; for example 5 becomes 0.
    if (state > 3) {
      state = 0;
    }

    try {
      int newState = connectionStateChange(connected, state);

      // Stored before the checks below, so the engine holds newState even when the state check
      // then throws.
      Engine.getInstance().setState(newState);

      // A disconnect resets the handshake and sets the battery to -1 before the state check, so
      // both changes stay in place even if that check fails.
      if (!connected) {
        handShakeStatus = DEVICE_NEED_HAND_SHAED;
        // connection lost
        Engine.getInstance().setDeviceBattery(-1);
      }

      // Succeeds only when native code returns the same state or 0. Example: state 1 with a result
      // of 2 throws, the exception is caught, a toast is shown and 0 is returned.
      if (newState != state && newState != 0) { // fail to change sensor state!!!
        throw new InvalidSensorStateException("Sensor state incorrect!");
      }

      // Reached only when the state check passed, so a failed connect leaves the handshake flag
      // unchanged.
      if (connected) {
        handShakeStatus = DEVICE_HAND_SHAKED;
        TalvizoContext.getInstance().setDeviceId(Engine.getInstance().getDeviceUtils().getSerialNumber());
      }

      return newState;
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      ToastUtils.showShortText(Cocos2dxHelper.getActivity(),
                               "蓝牙传感器连接不稳定, 请确认其电量");
    } catch (Exception e) {
      e.printStackTrace();
    }

    return 0;
  }

  public abstract boolean checkConnectionStatus();

  public abstract void close();

  public abstract void connect(int baudRate) throws IOException;

  public int getHandShakeStatus() {
    return handShakeStatus;
  }

  @Override public int onDataReceived(byte[] data, int offset, int length) {
    // Copies the slice so native code receives exactly length bytes starting at offset.
    return dataReceived(Arrays.copyOfRange(data, offset, offset + length));
  }

  /**
   * 向引擎报告状态变化。
   *
   * @param connected    是否已经连接
   * @param currentState 当前的连接状态
   * @return 新的连接状态
   */
  public native int connectionStateChange(boolean connected, int currentState);

  /**
   * 向引擎输送数据。
   * @param data 需要传递的数据
   */
  private native int dataReceived(byte[] data);

  public void setWriter(T writer) {
    this.writer = writer;
  }

  /**
   * 向驱动写输出流，驱动实现此函数来实现数据的写操作。
   * @param data 想要向驱动写入的数据。
   * @return 写入的数据长度。
   * @throws IOException 如果写入失败则抛出此异常。
   */
  public abstract int write(byte[] data) throws IOException;
}
