/*
 * Frames a payload behind a two-byte big-endian length and zero-pads the output frame to a
 * multiple of 16. The byte-array constructor reads the length prefix and copies exactly that many
 * bytes, skipping any trailing padding.
 */
package com.vallebex;

public class CryptHeader {
    byte[] data_length = new byte[2];
    byte[] data;
    public final int CRYPT_HEADER_LEN = 2;
    public final int PACK_BYTE_LEN = 16;
    public CryptHeader () {

    }
    /**
     * Relies on the prefix: if it is larger than the bytes that follow, the copy throws.
     */
    public CryptHeader (byte[] mdata) {
        data_length[0] = mdata[0];
        data_length[1] = mdata[1];
        int int_len = byteArraytoInt(data_length);
        data = new byte[int_len];
        for (int i = 0;i < int_len;i++) {
            data[i] = mdata[CRYPT_HEADER_LEN + i];
        }
    }
    public void setData(byte[] mdata) {
        data = mdata;
        int data_len = mdata.length;
        data_length = intToByteArray(data_len);
    }
    /**
     * Rounds 2 plus the payload length up to a multiple of 16. A 20-byte payload gives 22, written
     * as 32 bytes with ten trailing zeros, while getLength still reports 22.
     */
    public byte[] toByte() {
        int content_len = CRYPT_HEADER_LEN + data.length;
        if(content_len % PACK_BYTE_LEN != 0) {
            content_len = (content_len / PACK_BYTE_LEN +1) * PACK_BYTE_LEN;
        }
        byte[] res = new byte[content_len];
        res[0] = data_length[0];
        res[1] = data_length[1];
        System.arraycopy(data,0,res,CRYPT_HEADER_LEN,data.length);
        return res;
    }
    public int getLength() {
        return CRYPT_HEADER_LEN + data.length;
    }
    private byte[] intToByteArray(int int_data){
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
}
