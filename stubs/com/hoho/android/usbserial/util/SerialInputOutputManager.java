/*
 * Stand-in for usb-serial-for-android, which the registries reached here do not serve: reads a
 * serial port in a loop and hands each chunk to a listener until stop().
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    /**
     * A request completes only when its whole length has arrived, so each asks for one byte: a
     * transfer of any length then reaches the listener whole.
     */
    private static final int READ_SIZE = 1;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort mPort;
    private final Listener mListener;
    private volatile boolean mStopped = false;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    public void stop() {
        mStopped = true;
    }

    @Override
    public void run() {
        ByteBuffer buffer = ByteBuffer.allocate(READ_SIZE);
        try {
            while (!mStopped) {
                buffer.clear();
                mPort.read(buffer);
                if (!mStopped) {
                    mListener.onNewData(Arrays.copyOf(buffer.array(), buffer.position()));
                }
            }
        } catch (IOException e) {
            if (!mStopped) {
                mListener.onRunError(e);
            }
        }
    }
}
