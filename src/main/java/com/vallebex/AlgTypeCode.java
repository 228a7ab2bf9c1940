/*
 * Maps three named algorithm types to the byte codes 0, 1 and 2, which getValue returns.
 */
package com.vallebex;

public enum AlgTypeCode {
    ALG_TYPE_PRO(0),
    ALG_TYPE_INF(1),
    ALG_TYPE_ECC(2);

    private int value;

    AlgTypeCode(int mvalue) {
        this.value = mvalue;
    }

    public byte getValue() {
        return (byte) (value & 0xff);
    }
}
