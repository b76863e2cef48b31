// Stand-in for usb-serial-for-android, written for this app; holds only what the app calls.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Runs the port: until stopped it reads what arrives and hands it to the listener, and writes
 * what writeAsync queued. An I/O error ends the run and goes to onRunError.
 */
public class SerialInputOutputManager implements Runnable {
    private static final int READ_WAIT_MILLIS = 200;
    private static final int BUFFER_SIZE = 4096;

    private final UsbSerialDriver driver;
    private final Listener listener;
    private final byte[] readBuffer = new byte[BUFFER_SIZE];
    private final ByteArrayOutputStream writeQueue = new ByteArrayOutputStream();
    private volatile boolean stopRequested = false;

    public interface Listener {

        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    public SerialInputOutputManager(UsbSerialDriver driver, Listener listener) {
        this.driver = driver;
        this.listener = listener;
    }

    public void writeAsync(byte[] data) {
        synchronized (writeQueue) {
            writeQueue.write(data, 0, data.length);
        }
    }

    public void stop() {
        stopRequested = true;
    }

    @Override
    public void run() {
        // Only an IOException ends the run and reaches onRunError here; the library catches any
        // Exception the same way, so a RuntimeException from the driver or listener leaves run
        // uncaught in this stub.
        try {
            while (!stopRequested) {
                int count = driver.read(readBuffer, READ_WAIT_MILLIS);
                if (count > 0 && listener != null)
                    listener.onNewData(Arrays.copyOf(readBuffer, count));
                byte[] pending;
                synchronized (writeQueue) {
                    pending = writeQueue.toByteArray();
                    writeQueue.reset();
                }
                if (pending.length > 0)
                    driver.write(pending, READ_WAIT_MILLIS);
            }
        } catch (IOException e) {
            if (listener != null)
                listener.onRunError(e);
        }
    }
}
