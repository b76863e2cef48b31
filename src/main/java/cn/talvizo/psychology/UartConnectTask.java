/*
 * Runnable that starts a service connection to the set device's address.
 */
package cn.talvizo.psychology;

import android.bluetooth.BluetoothDevice;

class UartConnectTask implements Runnable {
  UartService service;
  BluetoothDevice device;

  @Override public void run() {
    service.connect(device.getAddress());
  }
}
