/*
 * Carries one device from the Intent into ControlActivity. The fields are final, but the register
 * list is the same object the caller passed in. Being Serializable lets the device fit in the
 * extra, and that also needs each field's type to be Serializable, which Register and both config
 * classes are.
 */
package com.example.modbusassistant.mvvm.add_activity.model;

import com.example.enumutil.DeviceTypeEnum;

import java.io.Serializable;
import java.util.List;

/**
 * One device with its link settings and registers; it reaches ControlActivity in the Intent extra
 * "单个设备对象". A serial device uses config, a TCP device IPConfig.
 */
public class DeviceBean implements Serializable {
    private final String deviceName;
    private final DeviceTypeEnum deviceTypeEnum;
    private final int slaveAddress;
    /**
     * The list is kept by reference, not copied. Whoever holds it sees the value updates made to
     * its Register objects.
     */
    private final List<Register> registers;
    /**
     * Both link settings are stored whatever the device type. Screen, for example, always fills
     * both with defaults.
     */
    private final SerialPortBean config;
    private final IPConfigBean IPConfig;

    public DeviceBean(String deviceName, DeviceTypeEnum deviceTypeEnum, int slaveAddress, List<Register> registers, SerialPortBean config, IPConfigBean IPConfig) {
        this.deviceName = deviceName;
        this.deviceTypeEnum = deviceTypeEnum;
        this.slaveAddress = slaveAddress;
        this.registers = registers;
        this.config = config;
        this.IPConfig = IPConfig;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public DeviceTypeEnum getDeviceTypeEnum() {
        return deviceTypeEnum;
    }

    public int getSlaveAddress() {
        return slaveAddress;
    }

    public List<Register> getRegisters() {
        return registers;
    }

    public SerialPortBean getConfig() {
        return config;
    }

    public IPConfigBean getIPConfig() {
        return IPConfig;
    }
}
