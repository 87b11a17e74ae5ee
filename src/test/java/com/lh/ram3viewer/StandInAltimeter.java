package com.lh.ram3viewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in altimeter, for the tests and the start: a USB serial (CDC) device with bulk IN and OUT
 * endpoints, attached with permission, that sends given bytes to the connection the app opened.
 * Needs {@link ShadowUsbManagerWithConnection} in the test's @Config.
 */
public class StandInAltimeter {

    private static UsbDeviceConnection sConnection;

    /** Keeps the connection that the app opens: each openDevice call makes a new one. */
    @Implements(UsbManager.class)
    public static class ShadowUsbManagerWithConnection extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            sConnection = super.openDevice(device);
            return sConnection;
        }
    }

    public static void plugIn() {
        sConnection = null;
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new Parcelable[] {control, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 1, 0, 0, 0, "stand-in",
                "altimeter", "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
    }

    /** Sends bytes from the altimeter; throws IllegalStateException when no port reads them. */
    public static void send(byte[] bytes) {
        shadowOf(sConnection).writeIncomingData(bytes);
    }

    /** Sends the chunks, then runs the main looper until the app has decoded what it received. */
    public static void transfer(MainActivity activity, byte[]... chunks) throws InterruptedException {
        byte[] decoded = activity.RawDataBytes;
        for (byte[] chunk : chunks) {
            send(chunk);
        }
        for (int i = 0; i < 1000 && activity.RawDataBytes == decoded; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The pressure word that the altimeter records at the given altitude in feet. */
    public static int word(double feet) {
        double kiloPascal = 101.328 * Math.pow(1 - feet / 145364.0, 5.256);
        return (int) Math.round((kiloPascal * 0.009 - 0.095) * 65536);
    }

    /**
     * A log of one flight at the given rate byte, ended by four zeros. A word equal to the one
     * before goes in the altimeter's short form.
     */
    public static byte[] log(int rate, int... words) {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        log.write(new byte[] {'L', '\r', '\r', 'O', 'G', '\r', '\r', '\r', '\r', 'H', 0, 0,
                (byte) rate, 1, 'A', 50, 1, 1, 1, 1, 1, 1}, 0, 22);
        for (int i = 0; i < words.length; i++) {
            if (i == 0 || words[i] != words[i - 1]) {
                log.write(words[i]);
            }
            log.write(words[i] >> 8);
        }
        log.write(new byte[4], 0, 4);
        return log.toByteArray();
    }
}
