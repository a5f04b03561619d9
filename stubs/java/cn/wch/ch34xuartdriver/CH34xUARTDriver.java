/*
 * Stand-in for the CH34x USB serial driver and its cable, which no registry serves. The cable is a
 * socket to the serial-line endpoint that the system property "ch34x.endpoint" names (host:port),
 * where the Modbus device stand-in listens; the bytes pass as they would on the wire.
 */
package cn.wch.ch34xuartdriver;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class CH34xUARTDriver {
    private Socket socket;

    public CH34xUARTDriver(UsbManager usbManager, Context context, String permissionAction) {
    }

    /**
     * 0 when the cable answers, -1 when not.
     */
    public int ResumeUsbList() {
        CloseDevice();
        socket = null;
        try {
            String[] endpoint = System.getProperty("ch34x.endpoint", "").split(":");
            socket = new Socket(endpoint[0], Integer.parseInt(endpoint[1]));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean UartInit() {
        return socket != null;
    }

    public boolean SetConfig(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        return socket != null;
    }

    public int WriteData(byte[] data, int length) {
        try {
            socket.getOutputStream().write(data, 0, length);
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Takes what has arrived, up to length bytes; 0 when nothing has, -1 once the cable is closed.
     */
    public int ReadData(byte[] data, int length) {
        try {
            InputStream input = socket.getInputStream();
            return input.read(data, 0, Math.min(length, input.available()));
        } catch (IOException e) {
            return -1;
        }
    }

    public void CloseDevice() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
