/*
 * Holds the engine handle passed in at construction and offers native calls for the engine
 * version, the device serial number and the device ID bytes.
 */
package cn.talvizo.psychology.mind.engine;

/**
 * 设备信息工具类
 */
public class DeviceUtils {
    public static final int DEVICE_SOFTWARE_VERSION = 0x1E;//30
    public static final int DEVICE_HARDWARE_VERSION = 0x1F;//31
    public static native int getVersion();

    private long mindHandle;

    public DeviceUtils(long mindHandle) {
        this.mindHandle = mindHandle;
    }

    //获取序列号
    public native String getSerialNumber();

    //获取设备Id
    public native byte[] getDeviceId();
}
