package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Plain stand-in for the "CIOO Sensor" Bluetooth LE sensor, on Robolectric's Bluetooth shadows. It is found
 * by the app's LE scan, connects, exposes the UART service with its TX (notify) and RX (write)
 * characteristics, answers the engine's commands and notifies the pulse samples and battery level it is
 * given, in the packet format of stubs/native/engine.c. Notifications go out in order from its own thread,
 * as a radio's would.
 */
public class SensorStandIn {

    public static final String NAME = "CIOO Sensor";
    static final UUID UART_SERVICE = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
    static final UUID TX = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
    static final UUID RX = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int SAMPLE_RATE = 100;

    private final BluetoothDevice device;
    private final String serial;
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final List<String> commands = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private volatile boolean streaming;
    private int battery;
    private int sequence;

    public SensorStandIn(Context context, String address, String serial, int battery) {
        this.serial = serial;
        this.battery = battery;
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(NAME);
    }

    public String address() {
        return device.getAddress();
    }

    /** Advertises once to every running LE scan; a scan that connects gets the GATT link. */
    public boolean advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
        int before = shadowOf(device).getBluetoothGatts().size();
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(device, -50, new byte[0]);
        }
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        if (gatts.size() > before) {
            link(gatts.get(gatts.size() - 1));
        }
        return !scans.isEmpty();
    }

    /** The GATT the app opened: the UART service, then the connection; discovery follows the app's call. */
    private void link(BluetoothGatt opened) {
        gatt = opened;
        app = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        shadowOf(gatt).setGattCallback(new Link());
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** Drops the link, as when the sensor goes out of range. */
    public void disconnect() {
        streaming = false;
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** The commands the app wrote to the sensor, in hex. */
    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    public void setBattery(int level) {
        battery = level;
        send(new byte[]{(byte) 0xB2, (byte) level});
    }

    /**
     * Notifies these pulse samples (at 100 Hz) while the app has the sensor streaming, 9 to a packet, and
     * returns when they are out; returns how many went out.
     */
    public int stream(int[] samples) {
        if (!streaming) {
            return 0;
        }
        for (int i = 0; i < samples.length; i += 9) {
            int n = Math.min(9, samples.length - i);
            byte[] packet = new byte[2 + 2 * n];
            packet[0] = (byte) 0xA1;
            packet[1] = (byte) (sequence++ & 0xFF);
            for (int j = 0; j < n; j++) {
                packet[2 + 2 * j] = (byte) (samples[i + j] >> 8);
                packet[3 + 2 * j] = (byte) samples[i + j];
            }
            send(packet);
        }
        flush();
        return samples.length;
    }

    /** Waits until every notification queued so far has gone out. */
    public void flush() {
        try {
            radio.submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(byte[] packet) {
        radio.execute(() -> {
            if (gatt == null || !shadowOf(gatt).isConnected()) {
                return;
            }
            tx.setValue(packet);
            app.onCharacteristicChanged(gatt, tx);
        });
    }

    private void onCommand(byte[] value) {
        synchronized (this) {
            StringBuilder hex = new StringBuilder();
            for (byte b : value) {
                hex.append(String.format("%02X", b));
            }
            commands.add(hex.toString());
        }
        switch (value[0] & 0xFF) {
            case 0xC1:
                byte[] info = info();
                for (int part = 0; part < 3; part++) {
                    byte[] packet = new byte[20];
                    packet[0] = (byte) 0xB1;
                    packet[1] = (byte) part;
                    System.arraycopy(info, part * 18, packet, 2, 18);
                    send(packet);
                }
                send(new byte[]{(byte) 0xB2, (byte) battery});
                break;
            case 0xC2:
                streaming = true;
                break;
            case 0xC3:
                streaming = false;
                break;
            default:
        }
    }

    /** The 54-byte info block: device id (software, hardware version at 30, 31), serial, firmware, rate. */
    private byte[] info() {
        byte[] info = new byte[54];
        for (int i = 0; i < 30; i++) {
            info[i] = (byte) (serial.hashCode() >> (i % 4 * 8));
        }
        info[30] = 3;
        info[31] = 2;
        byte[] ascii = serial.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ascii, 0, info, 32, Math.min(16, ascii.length));
        info[48] = 1;
        info[49] = 2;
        info[50] = 0;
        info[51] = 7;
        info[52] = 0;
        info[53] = SAMPLE_RATE;
        return info;
    }

    /** Sits between Robolectric's GATT and the app's callback: hands writes to the sensor, the rest on. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            if (RX.equals(c.getUuid()) && c.getValue() != null && c.getValue().length > 0) {
                onCommand(c.getValue().clone());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }
}
