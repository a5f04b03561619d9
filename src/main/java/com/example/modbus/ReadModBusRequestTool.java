/*
 * Builds the frames that read each Modbus group. The four public methods differ only in their
 * function code and in how many bits or registers one frame may ask for. Each of them hands off to
 * requestData, which cuts the range into frames and appends the CRC to each one.
 */
package com.example.modbus;

import com.example.modbusassistant.mvvm.control_activity.util.CRC;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds Modbus RTU read requests. A range longer than one request may ask (2000 bits or 125
 * registers) is split into several frames whose replies, joined in order, cover the whole range.
 */
public class ReadModBusRequestTool {
    private static final ReadModBusRequestTool instance = new ReadModBusRequestTool();

    public static ReadModBusRequestTool Instance() {
        return instance;
    }

    public List<byte[]> ReadCoilsRequestData(int slave, int start, int count) {
        return requestData(slave, 0x01, start, count, 2000);
    }

    public List<byte[]> ReadDiscreteInputsRequestData(int slave, int start, int count) {
        return requestData(slave, 0x02, start, count, 2000);
    }

    public List<byte[]> ReadHoldingRegistersRequestData(int slave, int start, int count) {
        return requestData(slave, 0x03, start, count, 125);
    }

    public List<byte[]> ReadInputRegistersRequestData(int slave, int start, int count) {
        return requestData(slave, 0x04, start, count, 125);
    }

    /**
     * The offset steps by maxCount, so each frame starts where the one before it ended. For
     * example, 2501 coils from address 0 give a frame for 2000 coils at 0 and one for 501 coils at
     * 2000. A count of zero or less gives an empty list.
     */
    private List<byte[]> requestData(int slave, int function, int start, int count, int maxCount) {
        List<byte[]> frames = new ArrayList<>();
        for (int offset = 0; offset < count; offset += maxCount) {
            int address = start + offset;
            int quantity = Math.min(maxCount, count - offset);
            // Only the low 16 bits of the address and the quantity go into the frame, high byte
            // first. The casts drop the bits above them.
            frames.add(CRC.AppendCrc(new byte[]{(byte) slave, (byte) function, (byte) (address >> 8), (byte) address, (byte) (quantity >> 8), (byte) quantity}));
        }
        return frames;
    }
}
