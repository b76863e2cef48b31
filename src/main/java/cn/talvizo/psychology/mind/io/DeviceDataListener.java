/*
 * Callback through which the driver hands each received byte chunk to its consumer.
 */
package cn.talvizo.psychology.mind.io;

/**
 * 驱动收到数据后的回调
 */
public interface DeviceDataListener {
    int onDataReceived(byte[] data, int offset, int length);
}
