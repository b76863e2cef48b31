/*
 * Four GATT events (connection state, discovered services, a characteristic read and a
 * characteristic change) that a Bluetooth service hands on to the screen. NULL implements all four
 * as no-ops, so the holder can keep a non-null callback when no screen listens.
 */
package cn.talvizo.psychology.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * UartService把GATT事件转交给界面的回调
 */
public interface BleWrapperUiCallbacks {
    void onDeviceStatusChanged(int gattStatus, int newState);

    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);

    /**
     * 没有界面时使用, 丢弃所有事件
     */
    class NULL implements BleWrapperUiCallbacks {
        public NULL() {
        }

        @Override
        public void onDeviceStatusChanged(int gattStatus, int newState) {
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        }
    }
}
