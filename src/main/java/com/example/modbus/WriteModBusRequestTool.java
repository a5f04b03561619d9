/*
 * Builds the two write frames the screen sends. Each frame is finished by CRC.AppendCrc, which
 * adds the two checksum bytes at the end.
 */
package com.example.modbus;

import com.example.modbusassistant.mvvm.control_activity.util.CRC;

/**
 * Builds Modbus RTU write requests: function 0x10 for registers and 0x05 for one coil.
 */
public class WriteModBusRequestTool {
    private static final WriteModBusRequestTool instance = new WriteModBusRequestTool();

    public static WriteModBusRequestTool Instance() {
        return instance;
    }

    public byte[] WriteRegistersRequestData(int slave, int address, short[] values) {
        // The frame is 7 header bytes (slave, function, two address bytes, two quantity bytes and
        // a byte count) plus two bytes per value. frame[4], the quantity's high byte, is left at
        // zero. So the quantity is sent as the low byte of values.length only.
        byte[] frame = new byte[7 + values.length * 2];
        frame[0] = (byte) slave;
        frame[1] = 0x10;
        frame[2] = (byte) (address >> 8);
        frame[3] = (byte) address;
        frame[5] = (byte) values.length;
        frame[6] = (byte) (values.length * 2);
        for (int i = 0; i < values.length; i++) {
            // Each value goes high byte first. Three values, for example, fill bytes 7 to 12, and
            // the CRC follows them.
            frame[7 + i * 2] = (byte) (values[i] >> 8);
            frame[8 + i * 2] = (byte) values[i];
        }
        return CRC.AppendCrc(frame);
    }

    public byte[] WriteCoilRequestData(int slave, int address, boolean value) {
        // The value word is 0xFF00 to switch the coil on and 0x0000 to switch it off.
        return CRC.AppendCrc(new byte[]{(byte) slave, 0x05, (byte) (address >> 8), (byte) address, (byte) (value ? 0xFF : 0x00), 0x00});
    }
}
