package com.example.enumutil;

/**
 * How a register's words are read: one word for Bool, Uint16 and Int16, two for the others.
 */
public enum RegTypeEnum {
    Bool, Uint16, Uint32, Int16, Int32, Float
}
