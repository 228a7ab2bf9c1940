/*
 * Maps three key flags to bytes; 0xff and 0x99 narrow to negative Java byte values.
 */
package com.vallebex;

public enum KeyFlagCode {
    KEY_FLAG_ENC(0x00),
    KEY_FLAG_DEC(0xff),
    KEY_FLAG_COM(0x99);

    private int value;

    KeyFlagCode(int mvalue) {
        this.value = mvalue;
    }

    public byte getValue() {
        return (byte) (value & 0xff);
    }
}
