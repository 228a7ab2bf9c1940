/*
 * Builds and parses a device command frame: an eight-byte header (command, mode, two-byte
 * big-endian length, appid, token, flag, feedback) followed by a payload. A caller sets the
 * fields, calls setData so that the length bytes match the payload, and then calls SendandRecv.
 * That method serializes with toByte, passes the frame to SecTF.TFDevApdu and parses the reply
 * into a new ApduHeader through the byte-array constructor. Each instance creates its own SecTF.
 */
package com.vallebex;

public class ApduHeader {

    byte cmd = (byte) 0x00;
    byte mode = (byte) 0x00;
    byte[] length = new byte[2];
    byte appid = (byte) 0x00;
    byte token = (byte) 0x00;
    byte flag = (byte) 0x00;
    byte feedback = (byte) 0x00;
    byte[] data = new byte[0];
    public final int APDU_HEADER_LEN = 8;
    public final int PACK_BYTE_LEN = 16;
    public static final int MAX_BUF_LEN = 0x1000;
    private SecTF tfdev = new SecTF();

    public ApduHeader () {

    }
    /**
     * The input must hold at least eight bytes. Every byte after the header becomes data whatever
     * the length field says, so a 12-byte reply yields 4 data bytes.
     */
    public ApduHeader (byte[] mdata) {
        cmd = mdata[0];
        mode = mdata[1];
        length[0] = mdata[2];
        length[1] = mdata[3];
        appid = mdata[4];
        token = mdata[5];
        flag = mdata[6];
        feedback = mdata[7];
        data = new byte[mdata.length - APDU_HEADER_LEN];
        for (int i = 0; i < mdata.length - APDU_HEADER_LEN; i++) {
            data[i] = mdata[APDU_HEADER_LEN + i];
        }
    }
    /**
     * Keeps the caller's array itself. Only the low 16 bits of the length are stored, so a length
     * of 65536 is written as 00 00.
     */
    public void setData(byte[] mdata) {
        data = mdata;
        int data_len = mdata.length;
        length = intToByteArray(data_len);
    }
    public byte[] toByte() {
        byte[] res = new byte[APDU_HEADER_LEN + data.length];
        res[0] = cmd;
        res[1] = mode;
        res[2] = length[0];
        res[3] = length[1];
        res[4] = appid;
        res[5] = token;
        res[6] = flag;
        res[7] = feedback;
        if (data.length > 0) {
            System.arraycopy(data, 0, res, APDU_HEADER_LEN, data.length);
        }
        return res;
    }
    public int getLength() {
        return data.length + APDU_HEADER_LEN;
    }
    public ApduHeader SendandRecv() {
        byte[] btOutBuf = new byte[MAX_BUF_LEN];
        int[] OutLen = new int[1];
        int OutTime = 0;
        try {
            // The device reports the reply size in OutLen[0]; the receive buffer holds at most
            // MAX_BUF_LEN (4096) bytes, and OutTime is passed as 0.
            tfdev.TFDevApdu(toByte(),getLength(),btOutBuf,OutLen,OutTime);
            byte[] ret = new byte[OutLen[0]];
            for (int i = 0;i < OutLen[0];i++) {
                ret[i] = btOutBuf[i];
            }
            ApduHeader ret_dh = new ApduHeader(ret);
            return ret_dh;
        }
        catch (Exception e) {

            // Any exception returns null, including one from a reply shorter than eight bytes,
            // where the constructor asks for a negative array size; callers must check for null.
            return null;
        }
    }
    private byte[] intToByteArray(int int_data) {
        byte[] result = new byte[2];
        result[0] = (byte) ((int_data >> 8) & 0xFF);
        result[1] = (byte) (int_data & 0xFF);
        return result;
    }
    /**
     * Decodes a 2- or 4-byte big-endian array; an array of any other length gives 0.
     */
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
