/*
 * Stand-in for usb-serial-for-android, which the registries reached here do not serve: finds the
 * attached devices that have a USB serial (CDC) data interface with bulk endpoints.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    private static final UsbSerialProber sDefaultProber = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return sDefaultProber;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
        // Only devices with a CDC data interface that has both bulk IN and bulk OUT endpoints are
        // found here, unlike the library, whose default prober also matches FTDI, CP21xx, CH34x
        // and Prolific chips by vendor and product ID.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialPort port = probePort(device);
            if (port != null) {
                drivers.add(new UsbSerialDriver(device, port));
            }
        }
        return drivers;
    }

    /**
     * The line coding goes to the communication interface that comes before the data interface.
     */
    private UsbSerialPort probePort(UsbDevice device) {
        int controlIndex = 0;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlIndex = usbInterface.getId();
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                UsbEndpoint readEndpoint = null;
                UsbEndpoint writeEndpoint = null;
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        readEndpoint = endpoint;
                    } else {
                        writeEndpoint = endpoint;
                    }
                }
                if (readEndpoint != null && writeEndpoint != null) {
                    return new UsbSerialPort(controlIndex, usbInterface, readEndpoint);
                }
            }
        }
        return null;
    }
}
