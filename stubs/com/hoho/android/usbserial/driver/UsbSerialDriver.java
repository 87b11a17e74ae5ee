/*
 * Stand-in for usb-serial-for-android, which the registries reached here do not serve: a USB
 * serial device and its one port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {

    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts;

    UsbSerialDriver(UsbDevice device, UsbSerialPort port) {
        mDevice = device;
        mPorts = Collections.singletonList(port);
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }
}
