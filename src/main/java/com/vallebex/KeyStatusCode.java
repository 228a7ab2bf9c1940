/*
 * Maps the two key states, OK and error, to the byte codes 0 and 1.
 */
package com.vallebex;

public enum KeyStatusCode {
    KEY_STATUS_OK(0),
    KEY_STATUS_ERR(1);

    private int value;

    KeyStatusCode(int mvalue) {
        this.value = mvalue;
    }

    public byte getValue() {
        return (byte) (value & 0xff);
    }
}
