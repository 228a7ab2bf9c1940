/*
 * Packs a payload behind a 12-byte header: four tfid bytes, four exp_time bytes, user_type,
 * user_state and a two-byte big-endian payload length. It only encodes. setData must run before
 * toByte or getLength, because data starts out null.
 */
package com.vallebex;

public class PwdHeader {
    byte[] tfid = new byte[4];
    byte[] exp_time = new byte[4];
    byte user_type = (byte) 0x00;
    byte user_state = (byte) 0x00;
    byte[] datalen = new byte[2];
    byte[] data;
    public final int PWD_HEADER_LEN = 12;
    public PwdHeader() {}
    /**
     * Only the low 16 bits of the length are kept, so a 70000-byte payload is recorded as 4464.
     */
    public void setData(byte[] mdata) {
        data = mdata;
        int data_len = mdata.length;
        datalen = intToByteArray(data_len);
    }
    /**
     * tfid and exp_time are read by index, so each must hold at least four bytes; unlike
     * CryptHeader, no padding is added.
     */
    public byte[] toByte() {
        byte[] res = new byte[PWD_HEADER_LEN + data.length];
        res[0] = tfid[0];
        res[1] = tfid[1];
        res[2] = tfid[2];
        res[3] = tfid[3];
        res[4] = exp_time[0];
        res[5] = exp_time[1];
        res[6] = exp_time[2];
        res[7] = exp_time[3];
        res[8] = user_type;
        res[9] = user_state;
        res[10] = datalen[0];
        res[11] = datalen[1];
        System.arraycopy(data,0,res,PWD_HEADER_LEN,data.length);
        return res;
    }
    public int getLength() {
        return data.length + PWD_HEADER_LEN;
    }
    private byte[] intToByteArray(int int_data) {
        byte[] result = new byte[2];
        result[0] = (byte) ((int_data >> 8) & 0xFF);
        result[1] = (byte) (int_data & 0xFF);
        return result;
    }
    private int byteArraytoInt(byte[] byte_data) {
        if (byte_data.length == 2) {
            return  byte_data[1] & 0xFF |
                    (byte_data[0] & 0xFF) << 8;
        }
        else if(byte_data.length == 4) {
            return  byte_data[3] & 0xFF |
                    (byte_data[2] & 0xFF) << 8 |
                    (byte_data[1] & 0xFF) << 16 |
                    (byte_data[0] & 0xFF) << 24;
        }
        return 0;
    }
    private byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
        byte[] byte_3 = new byte[byte_1.length + byte_2.length];
        System.arraycopy(byte_1,0,byte_3,0,byte_1.length);
        System.arraycopy(byte_2,0,byte_3,byte_1.length,byte_2.length);
        return byte_3;
    }
}
