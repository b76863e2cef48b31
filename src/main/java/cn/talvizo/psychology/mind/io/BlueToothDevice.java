/*
 * Bluetooth driver that sends bytes through the UartService writer supplied by setWriter. write
 * splits output into 20-byte packets and retries each packet up to 8 times, pausing 6 ms between
 * tries. It throws once any packet runs out of retries. connect only reports a connected state to
 * the engine, and close only logs.
 */
package cn.talvizo.psychology.mind.io;

import android.util.Log;

import cn.talvizo.psychology.UartService;

import java.io.IOException;
import java.util.Arrays;

/**
 * 通过UartService写数据的蓝牙设备。
 */
public class BlueToothDevice extends PsychologyDevice<UartService>{
  private final static String TAG = BlueToothDevice.class.getName();
  private final int MAX_WRITE_FAILURES = 8;

  public BlueToothDevice(long mindHandle) {
    super(mindHandle);
  }

  @Override public boolean checkConnectionStatus() {
    Log.v(TAG, "Current connection status: " + writer.getConnectionStatus());
    writer.getConnectionStatus();
    // Returns true whatever status the service reports; the status is only logged.
    return true;
  }

  @Override public void close() {
    Log.d("Device", "close bt device.");
  }

  @Override public void connect(int baudRate) {
    // just connection state change
    connectionStateChange(true);
  }

  @Override public int write(byte[] buf) throws IOException {
    Log.d("BTDevice", "write bluetooth buf:" + Arrays.toString(buf));
    /** 保存小于20字节的数据*/
    byte[] packet = null;

    int writeFailures = 0;
    int bytesWritten = 0;

    /** 根据数据存放的方式，需要把数据拆分成多个20字节的数据通道*/
    int length = buf.length;
    int pkgLength = 20;
    // Example: 45 bytes give 2 full packets plus a 5-byte tail, so 3 packets: [0,20), [20,40),
    // [40,45). An empty buffer gives 0 packets and returns 0.
    int numOfPkg = length / pkgLength;
    int last = length % pkgLength;
    if (last != 0) {
      numOfPkg += 1;
    }
    int m = 0;

    /** 通过循环把拆分后的数据逐包写入*/
    for (int i = 0; i < numOfPkg; i++) {
      writeFailures = 0;
      while (writeFailures < MAX_WRITE_FAILURES) {
        try {
          // Only the packet index that equals the count of full packets is the short tail. When
          // the length is a multiple of 20, that index is never reached and every packet takes the
          // full-size branch.
          if (i == length / pkgLength) {
            packet = Arrays.copyOfRange(buf, m, m + last);
            writer.write(packet);
            bytesWritten = m + last;
          } else {
            packet = Arrays.copyOfRange(buf, m, pkgLength + m);
            writer.write(packet);
            bytesWritten = pkgLength + m;
            // The offset only advances for full packets; the tail is always the last iteration, so
            // it needs no advance.
            m = bytesWritten;
          }
          break;
        } catch (IOException e) {
          ++writeFailures;
          try {
            Thread.sleep(6L);
          } catch (InterruptedException e1) {
            e1.printStackTrace();
          }
        }
      }
      if (writeFailures == MAX_WRITE_FAILURES) break;
    }
    if (writeFailures == MAX_WRITE_FAILURES) {
      throw new IOException("Write Failed!");
    }
    // After a full success this equals buf.length, the end offset of the last packet written.
    return bytesWritten;
  }
}
