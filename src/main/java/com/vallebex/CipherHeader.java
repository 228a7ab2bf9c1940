/*
 * Serializes and parses a crypto envelope: a fixed 160-byte header of algorithm, key and integrity
 * fields, then a payload. setData stores the payload and writes its length into data_len. padding
 * can then extend the payload with 0xff up to a multiple of 16, leaving data_len at the unpadded
 * size. toByte joins the header and the data, and the byte-array constructor reverses it.
 */
package com.vallebex;

/**
 * A fixed 160-byte header comes before the payload. Offsets are: alg_type 0, alg_mode 1, key_type
 * 2, key_flag 3, local_id 4, remote_id 8, data_len 12, reserved 16, key_iv 32, key_randoffset 48,
 * additional 52, hash 64, sign 96.
 */
public class CipherHeader {
    byte alg_type = (byte) 0x00;
    byte alg_mode = (byte) 0x00;
    byte key_type = (byte) 0x00;
    byte key_flag = (byte) 0x00;
    byte[] local_id = new byte[4];
    byte[] remote_id = new byte[4];
    byte[] data_len = new byte[4];
    byte[] reserved = new byte[16];
    byte[] key_iv = new byte[16];
    byte[] key_randoffset = new byte[4];
    byte[] key_additional_reserved = new byte[12];
    byte[] hash = new byte[32];
    byte[] sign = new byte[64];
    byte[] data = new byte[0];
    public final int CIPHER_HEADER_LEN = 160;
    public final int PACK_BYTE_LEN = 16;

    public CipherHeader () {

    }
    /**
     * Any input shorter than 160 bytes ends in an exception, from an out-of-range index or a
     * negative data size; exactly 160 bytes gives empty data. data_len is taken as sent and is not
     * checked against the trailing bytes.
     */
    public CipherHeader (byte[] mdata) {
        alg_type = mdata[0];
        alg_mode = mdata[1];
        key_type = mdata[2];
        key_flag = mdata[3];
        local_id = subBytes(mdata, 4,4);
        remote_id = subBytes(mdata, 8,4);
        data_len = subBytes(mdata, 12,4);
        reserved = subBytes(mdata, 16, 16);
        key_iv = subBytes(mdata, 32, 16);
        key_randoffset = subBytes(mdata, 48 ,4);
        key_additional_reserved = subBytes(mdata, 52 , 12);
        hash = subBytes(mdata, 64, 32);
        sign = subBytes(mdata, 96, 64);
        data = subBytes(mdata, CIPHER_HEADER_LEN, mdata.length - CIPHER_HEADER_LEN);
    }
    /**
     * Stores the caller's array and records its length before any padding, so getDataLength
     * reports the true payload size.
     */
    public void setData(byte[] mdata) {
        data = mdata;
        int mlen = mdata.length;
        data_len = intToByteArray(mlen);
    }
    /**
     * Each fixed-width copy throws if its field is shorter than its slot, and it copies only the
     * leading bytes of a longer field.
     */
    public byte[] toByte() {

        byte[] res = new byte[CIPHER_HEADER_LEN + data.length];
        res[0] = alg_type;
        res[1] = alg_mode;
        res[2] = key_type;
        res[3] = key_flag;
        System.arraycopy(local_id,0,res,4,4);
        System.arraycopy(remote_id,0,res,8,4);
        System.arraycopy(data_len,0,res,12,4);
        System.arraycopy(reserved,0,res,16,16);
        System.arraycopy(key_iv,0,res,32,16);
        System.arraycopy(key_randoffset,0,res,48,4);
        System.arraycopy(key_additional_reserved,0,res,52,12);
        System.arraycopy(hash,0,res,64,32);
        System.arraycopy(sign,0,res,96,64);
        System.arraycopy(data,0,res,CIPHER_HEADER_LEN,data.length);
        return res;
    }
    public int getLength() {
        return data.length + CIPHER_HEADER_LEN;
    }
    public int getDataLength() {
        return byteArraytoInt(data_len);
    }
    public void setDataLength(int dataLen) {
        data_len = intToByteArray(dataLen);
    }
    /**
     * Writes the full int as four big-endian bytes; for example 300 becomes 00 00 01 2C.
     */
    public byte[] intToByteArray(int int_data){
        byte[] result = new byte[4];
        result[0] = (byte) ((int_data >> 24) & 0xFF);
        result[1] = (byte) ((int_data >> 16) & 0xFF);
        result[2] = (byte) ((int_data >> 8) & 0xFF);
        result[3] = (byte) (int_data & 0xFF);
        return result;
    }
    public int byteArraytoInt(byte[] byte_data) {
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
    /**
     * Returns the source array itself, not a slice, when it is no longer than count. Otherwise it
     * copies count bytes from begin and throws if that runs past the end.
     */
    private byte[] subBytes(byte[] src, int begin, int count) {
        if (src.length <= count) return src;
        byte[] bs = new byte[count];
        for (int i = begin; i < begin + count; i ++) {
            bs[i-begin] = src[i];
        }
        return bs;
    }
    private byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
        byte[] byte_3 = new byte[byte_1.length + byte_2.length];
        System.arraycopy(byte_1,0,byte_3,0,byte_1.length);
        System.arraycopy(byte_2,0,byte_3,byte_1.length,byte_2.length);
        return byte_3;
    }
    /**
     * Takes the size from data_len, not from data.length, so setData must run first. With data_len
     * 20, 20 % 16 = 4, and 12 bytes of 0xff are appended; with data_len 32 nothing is added.
     */
    public void padding() {
        int topack = byteArraytoInt(data_len) % PACK_BYTE_LEN;
        if (topack > 0) {
            topack = PACK_BYTE_LEN - topack;
        } else {
            return;
        }
        byte[] byte_ret = new byte[topack];
        for(int i = 0;i < topack;i++) {
            byte_ret[i] = (byte) 0xff;
        }
        data = byteMerger(data,byte_ret);
    }
}
