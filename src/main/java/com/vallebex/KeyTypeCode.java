/*
 * Maps three key type names to the byte codes 1, 2 and 3; no name uses zero.
 */
package com.vallebex;

public enum KeyTypeCode {
    KEY_TYPE_PUBLICKEY(1),
    KEY_TYPE_DOUBLEKEY(2),
    KEY_TYPE_SINGLEKEY(3);

    private int value;

    KeyTypeCode(int mvalue) {
        this.value = mvalue;
    }

    public byte getValue() {
        return (byte) (value & 0xff);
    }
}
