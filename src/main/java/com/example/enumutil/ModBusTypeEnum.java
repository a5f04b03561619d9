package com.example.enumutil;

/**
 * The Modbus group of a register: coils, discrete inputs, input registers and holding registers.
 */
public enum ModBusTypeEnum {
    线圈, 离散, 只读寄存器, 可读写寄存器
}
