/*
 * Describes one register and carries its latest polled value. Only value and open can change after
 * construction. RegisterAdapter prints the value for the register's row.
 */
package com.example.modbusassistant.mvvm.add_activity.model;

import com.example.enumutil.ModBusTypeEnum;
import com.example.enumutil.RegTypeEnum;

import java.io.Serializable;

/**
 * One register of a device: its group, type and address, and the last value that was polled.
 * Registers order by address.
 */
public class Register implements Serializable, Comparable<Register> {
    private final String name;
    private final ModBusTypeEnum modBusTypeEnum;
    private final RegTypeEnum regType;
    private final int address;
    /**
     * It starts as the empty string. Since RegisterAdapter prints String.valueOf(value), a row
     * shows a blank value until the first poll sets one.
     */
    private Object value = "";
    private boolean open;

    public Register(String name, ModBusTypeEnum modBusTypeEnum, RegTypeEnum regType, int address) {
        this.name = name;
        this.modBusTypeEnum = modBusTypeEnum;
        this.regType = regType;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public ModBusTypeEnum getModBusTypeEnum() {
        return modBusTypeEnum;
    }

    public RegTypeEnum getRegType() {
        return regType;
    }

    public int getAddress() {
        return address;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    @Override
    public int compareTo(Register register) {
        // Only the address is compared. Two registers in different groups at the same address
        // therefore order as equal, and a sort keeps their relative order.
        return Integer.compare(address, register.address);
    }
}
