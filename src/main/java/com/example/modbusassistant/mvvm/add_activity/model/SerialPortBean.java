/*
 * Serializable line settings for a serial device, carried inside DeviceBean. The four fields are
 * set once in the constructor.
 */
package com.example.modbusassistant.mvvm.add_activity.model;

import java.io.Serializable;

/**
 * The line settings of a serial device, in the form CH34xUARTDriver.SetConfig takes them.
 */
public class SerialPortBean implements Serializable {
    /**
     * Screen uses 9600, 8, 1 and 0 for these when the device file leaves them out.
     */
    private final int baudRate;
    private final byte dataBits;
    private final byte stopBits;
    private final byte parity;

    public SerialPortBean(int baudRate, byte dataBits, byte stopBits, byte parity) {
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public byte getDataBits() {
        return dataBits;
    }

    public byte getStopBits() {
        return stopBits;
    }

    public byte getParity() {
        return parity;
    }
}
