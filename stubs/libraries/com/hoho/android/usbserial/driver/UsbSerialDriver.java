// Stand-in for usb-serial-for-android, written for this app; holds only what the app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * A serial port on a USB device of the CDC ACM class: data goes through the bulk IN and OUT
 * endpoints of its data interface, line settings through SET_LINE_CODING on the control
 * interface.
 */
public class UsbSerialDriver {
    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int CONTROL_TIMEOUT_MILLIS = 5000;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    /**
     * In the library UsbSerialDriver is an interface whose getPorts() yields UsbSerialPort objects
     * that open, read, write and set parameters, with the connection passed to open; this stub
     * does all of that in one class and takes the connection here.
     */
    public UsbSerialDriver(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    public UsbDevice getDevice() {
        return device;
    }

    /**
     * Claims the interfaces and finds the bulk endpoints.
     */
    public void open() throws IOException {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null) {
                controlInterface = usbInterface;
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && dataInterface == null) {
                dataInterface = usbInterface;
            }
        }
        if (dataInterface == null && device.getInterfaceCount() > 0)
            dataInterface = device.getInterface(device.getInterfaceCount() - 1);
        if (dataInterface == null)
            throw new IOException("No data interface on " + device.getDeviceName());
        if (controlInterface != null && !connection.claimInterface(controlInterface, true))
            throw new IOException("Could not claim the control interface");
        if (!connection.claimInterface(dataInterface, true))
            throw new IOException("Could not claim the data interface");
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                readEndpoint = endpoint;
            else
                writeEndpoint = endpoint;
        }
        if (readEndpoint == null || writeEndpoint == null)
            throw new IOException("No bulk endpoints on " + device.getDeviceName());
    }

    public void close() throws IOException {
        if (dataInterface != null)
            connection.releaseInterface(dataInterface);
        if (controlInterface != null)
            connection.releaseInterface(controlInterface);
        connection.close();
        readEndpoint = writeEndpoint = null;
    }

    /**
     * Reads what has arrived into dest, waiting up to timeoutMillis; returns the byte count (0
     * when nothing came).
     */
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        if (readEndpoint == null)
            throw new IOException("Port not open");
        int count = connection.bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis);
        return Math.max(count, 0);
    }

    /**
     * Writes all of src; returns the byte count written.
     */
    public int write(byte[] src, int timeoutMillis) throws IOException {
        if (writeEndpoint == null)
            throw new IOException("Port not open");
        int offset = 0;
        while (offset < src.length) {
            int length = Math.min(src.length - offset, writeEndpoint.getMaxPacketSize());
            int written = connection.bulkTransfer(writeEndpoint, src, offset, length, timeoutMillis);
            if (written <= 0)
                throw new IOException("Error writing " + length + " bytes at offset " + offset);
            offset += written;
        }
        return offset;
    }

    /**
     * Sets the baud rate, data bits (5-8), stop bits (1, 2, or 3 for 1.5) and parity (0 none, 1
     * odd, 2 even, 3 mark, 4 space).
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Any stop-bit value other than 2 or 3 is sent as one stop bit, and parity and data bits
        // go out unchecked, whereas the library's CDC ACM driver throws IllegalArgumentException
        // for values it does not know.
        byte stopBitsCode = (byte) (stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0);
        byte[] lineCoding = {
                (byte) (baudRate & 0xff), (byte) ((baudRate >> 8) & 0xff),
                (byte) ((baudRate >> 16) & 0xff), (byte) ((baudRate >> 24) & 0xff),
                stopBitsCode, (byte) parity, (byte) dataBits};
        int index = controlInterface != null ? controlInterface.getId() : 0;
        int result = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, index,
                lineCoding, lineCoding.length, CONTROL_TIMEOUT_MILLIS);
        if (result < 0)
            throw new IOException("SET_LINE_CODING failed: " + result);
    }
}
