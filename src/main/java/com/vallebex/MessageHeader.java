/*
 * Serializes and parses a 64-byte message header followed by a payload. The header holds three
 * four-byte protocol fields at offsets 0, 4 and 8, four flag bytes at 12–15, an eight-byte timeout
 * at 16, an eight-byte big-endian data length at 24, a 16-byte IV at 32 and 16 reserved bytes at
 * 48. setData pads at once, so afterwards the payload is a multiple of 16 bytes while data_len
 * keeps the original size.
 */
package com.vallebex;

public class MessageHeader {
    byte[] protocol_version = new byte[4];
    byte[] protocol_seq = new byte[4];
    byte[] protocol_ack = new byte[4];
    byte flag_BAR = (byte) 0x00;
    byte flag_reserved1 = (byte) 0x00;
    byte flag_reserved2 = (byte) 0x00;
    byte flag_reserved3 = (byte) 0x00;
    byte[] timeout = new byte[8];
    byte[] data_len = new byte[8];
    byte[] key_iv = new byte[16];
    byte[] key_reserved = new byte[16];
    byte[] data = new byte[0];
    public final int MSG_HEADER_LEN = 64;
    public final int PACK_BYTE_LEN = 16;
    public MessageHeader () {

    }
    /**
     * Any input shorter than 64 bytes ends in an exception. data takes every byte after the
     * header, padding included, so its length can exceed getDataLength.
     */
    public MessageHeader (byte[] mdata) {
        protocol_version = subBytes(mdata,0,4);
        protocol_seq = subBytes(mdata,4,4);
        protocol_ack = subBytes(mdata,8,4);
        flag_BAR = mdata[12];
        flag_reserved1 = mdata[13];
        flag_reserved2 = mdata[14];
        flag_reserved3 = mdata[15];
        timeout = subBytes(mdata,16,8);
        data_len = subBytes(mdata,24,8);
        key_iv = subBytes(mdata,32,16);
        key_reserved = subBytes(mdata,48,16);
        data = subBytes(mdata,MSG_HEADER_LEN,mdata.length - MSG_HEADER_LEN);
    }
    /**
     * Records the unpadded length, then pads. A 5-byte payload leaves data_len at 5 and data as
     * those 5 bytes plus 11 bytes of 0xff.
     */
    public void setData(byte[] mdata) {
        data = mdata;
        int mlen = mdata.length;
        data_len = LongToByteArray(mlen);
        padding();
    }
    /**
     * Each fixed-width field must be at least as long as its slot, or arraycopy throws; the output
     * is 64 bytes plus the padded payload.
     */
    public byte[] toByte() {
        byte[] res = new byte[MSG_HEADER_LEN + data.length];
        System.arraycopy(protocol_version,0,res,0,4);
        System.arraycopy(protocol_seq,0,res,4,4);
        System.arraycopy(protocol_ack,0,res,8,4);
        res[12] = flag_BAR;
        res[13] = flag_reserved1;
        res[14] = flag_reserved2;
        res[15] = flag_reserved3;
        System.arraycopy(timeout,0,res,16,8);
        System.arraycopy(data_len,0,res,24,8);
        System.arraycopy(key_iv,0,res,32,16);
        System.arraycopy(key_reserved,0,res,48,16);
        System.arraycopy(data,0,res,MSG_HEADER_LEN,data.length);
        return res;
    }
    public int getLength() {
        return data.length + MSG_HEADER_LEN;
    }
    /**
     * Returns the unpadded length set by setData or setDataLength, or the value parsed from bytes
     * 24–31.
     */
    public long getDataLength() {
        return byteArraytoLong(data_len);
    }
    public void setDataLength(long dataLen) {
        data_len = LongToByteArray(dataLen);
    }
    private byte[] intToByteArray(int int_data) {
        byte[] result = new byte[4];
        result[0] = (byte) ((int_data >> 24) & 0xFF);
        result[1] = (byte) ((int_data >> 16) & 0xFF);
        result[2] = (byte) ((int_data >> 8) & 0xFF);
        result[3] = (byte) (int_data & 0xFF);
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
    /**
     * Big-endian encoding in which each cast keeps the low byte of the shifted value; for example
     * 300 becomes 00 00 00 00 00 00 01 2C.
     */
    private byte[] LongToByteArray(long x){
        byte[] bb = new byte[8];
        bb[0] = (byte) (x >> 56);
        bb[1] = (byte) (x >> 48);
        bb[2] = (byte) (x >> 40);
        bb[3] = (byte) (x >> 32);
        bb[4] = (byte) (x >> 24);
        bb[5] = (byte) (x >> 16);
        bb[6] = (byte) (x >> 8);
        bb[7] = (byte) (x >> 0);
        return bb;
    }
    private long byteArraytoLong(byte[] bb) {
        return (((long) bb[0] & 0xff) << 56)
                | (((long) bb[1] & 0xff) << 48)
                | (((long) bb[2] & 0xff) << 40)
                | (((long) bb[3] & 0xff) << 32)
                | (((long) bb[4] & 0xff) << 24)
                | (((long) bb[5] & 0xff) << 16)
                | (((long) bb[6] & 0xff) << 8)
                | (((long) bb[7] & 0xff) << 0);
    }
    /**
     * Returns the source itself when it is no longer than count; otherwise it copies count bytes
     * from begin.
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
     * Takes data_len modulo 16 and appends the missing number of 0xff bytes; a multiple of 16,
     * including zero, adds nothing.
     */
    public void padding() {
        int topack = (int) (byteArraytoLong(data_len) % PACK_BYTE_LEN);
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
