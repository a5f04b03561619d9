package com.example.enumutil;

/**
 * How a device is reached: over the CH34x USB serial cable or over TCP.
 */
public enum DeviceTypeEnum {
    串口设备, 网络设备
}
