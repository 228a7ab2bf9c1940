/*
 * Maps the three block-cipher mode names ECB, CBC and OFB to the byte codes 0, 1 and 2.
 */
package com.vallebex;

public enum AlgModeCode {
    ALG_MODE_ECB(0),
    ALG_MODE_CBC(1),
    ALG_MODE_OFB(2);

    private int value;

    private AlgModeCode (int mvalue) {
        this.value = mvalue;
    }

    public byte getValue() {
        return (byte) (value & 0xff);
    }
}
