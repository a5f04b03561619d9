package com.example.modbusassistant.mvvm.control_activity.util;

import java.util.Arrays;

/**
 * Modbus RTU CRC-16: initial value 0xFFFF, polynomial 0xA001, sent low byte first.
 */
public class CRC {

    private static int getCrc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    /**
     * True when the last two bytes are the CRC of all the bytes before them.
     */
    public static boolean CrcCheck(byte[] data) {
        int crc = getCrc(data, data.length - 2);
        return (data[data.length - 2] & 0xff) == (crc & 0xff) && (data[data.length - 1] & 0xff) == crc >> 8;
    }

    /**
     * Returns the frame with its CRC appended.
     */
    public static byte[] AppendCrc(byte[] frame) {
        byte[] result = Arrays.copyOf(frame, frame.length + 2);
        int crc = getCrc(frame, frame.length);
        result[frame.length] = (byte) crc;
        result[frame.length + 1] = (byte) (crc >> 8);
        return result;
    }
}
