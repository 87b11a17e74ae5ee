/*
 * Stand-in for usb-serial-for-android, which the registries reached here do not serve: a CDC
 * serial port that claims its data interface, sends the line coding and reads through a UsbRequest
 * on the bulk IN endpoint.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbSerialPort {

    /** Codes of the CDC line coding. */
    public static final int STOPBITS_1 = 0;
    public static final int PARITY_NONE = 0;

    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int TIMEOUT_MILLIS = 5000;

    private final int mControlIndex;
    private final UsbInterface mDataInterface;
    private final UsbEndpoint mReadEndpoint;

    private UsbDeviceConnection mConnection;
    private UsbRequest mReadRequest;

    UsbSerialPort(int controlIndex, UsbInterface dataInterface, UsbEndpoint readEndpoint) {
        mControlIndex = controlIndex;
        mDataInterface = dataInterface;
        mReadEndpoint = readEndpoint;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        mConnection = connection;
        if (!connection.claimInterface(mDataInterface, true)) {
            throw new IOException("Could not claim the data interface");
        }
        mReadRequest = new UsbRequest();
        if (!mReadRequest.initialize(connection, mReadEndpoint)) {
            throw new IOException("Could not open the read endpoint");
        }
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) stopBits, (byte) parity, (byte) dataBits};
        if (mConnection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, mControlIndex,
                lineCoding, lineCoding.length, TIMEOUT_MILLIS) < 0) {
            throw new IOException("Could not set the line coding");
        }
    }

    /**
     * Queues a read of the buffer's remaining room on the bulk IN endpoint and waits for it. Throws
     * once the port is closed.
     */
    public void read(ByteBuffer buffer) throws IOException {
        UsbDeviceConnection connection = mConnection;
        UsbRequest request = mReadRequest;
        if (request == null || !request.queue(buffer) || connection.requestWait() != request) {
            throw new IOException("Port closed");
        }
    }

    public void close() throws IOException {
        if (mConnection == null) {
            throw new IOException("Port not open");
        }
        if (mReadRequest != null) {
            mReadRequest.close();
            mReadRequest = null;
        }
        mConnection.releaseInterface(mDataInterface);
        mConnection.close();
        mConnection = null;
    }
}
