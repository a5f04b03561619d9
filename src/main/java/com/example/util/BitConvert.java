package com.example.util;

/**
 * Conversions between numbers and bytes. A Modbus word is high byte first, and a two-word value
 * sends its low word first, as ControlActivity.sendReg writes it.
 */
public class BitConvert {

    /**
     * Four bytes, least significant first: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
     */
    public static byte[] getBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] getBytes(float value) {
        return getBytes(Float.floatToIntBits(value));
    }

    public static short getShort(byte[] bytes, int offset) {
        return (short) (((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
    }

    public static int getInt(byte[] bytes, int offset) {
        return (getShort(bytes, offset) & 0xffff) | (getShort(bytes, offset + 2) << 16);
    }

    public static float getFloat(byte[] bytes, int offset) {
        return Float.intBitsToFloat(getInt(bytes, offset));
    }
}
