/*
 * Maps each named command to a one-byte code; names that share a prefix share the upper hex digit,
 * from 0x0_ to 0x7_.
 */
package com.vallebex;

public enum APDU_CMD_CODE {
    CARD_STATUS(0x00),
    CARD_VERSION(0x01),
    CARD_TFID(0x02),
    CARD_TRNG(0x03),
    CARD_DESTROY(0x04),
    USER_USERLOGIN(0x11),
    USER_CREATEUSER(0x12),
    USER_LOGOUT(0x14),
    USER_DELETE(0x15),
    USER_STATUS(0x16),
    FILE_CREATEFILE(0x20),
    FILE_DELFILE(0x21),
    FILE_READFILE(0x22),
    FILE_WRITEFILE(0x23),
    KEY_UPDATEKEY(0x30),
    KEY_VERSION(0x31),
    KEY_DELKEY(0x32),
    ALG_ALGENC(0x43),
    ALG_ALGDEC(0x44),
    HASH_HASHCODE(0x50),
    PKALG_SIGN(0x60),
    PKALG_VERIFY(0x61),
    PKALG_ENC(0x62),
    PKALG_DEC(0x63),
    PKALG_AGMTS1(0x64),
    PKALG_AGMTS2(0x65),
    PALG_ENC(0x70),
    PALG_DEC(0x71);

    private int value;
    private APDU_CMD_CODE(int mvalue) {
        this.value = mvalue;
    }
    /**
     * Masks to the low eight bits and narrows; every code here is below 0x80, so each returned
     * byte is non-negative.
     */
    public byte getValue() {
        return (byte) (value & 0xff);
    }
}
