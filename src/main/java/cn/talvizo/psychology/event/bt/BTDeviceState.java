/*
 * Holds only the set of scan outcomes, with no fields or methods; subscribers switch on the STATE
 * value they receive.
 */
package cn.talvizo.psychology.event.bt;

/**
 * 蓝牙扫描状态, 由UartService在UiBus上发布
 */
public class BTDeviceState {
    public enum STATE {
        DEVICE_NOT_FOUND,
        DEVICE_SEARCHING,
        DEVICE_STATE_ERROR,
        FIND_OTHER_DEVICE
    }
}
