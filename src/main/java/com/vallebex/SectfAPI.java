/*
 * Wraps a TF-card security device, reached through a SecTF instance, in a synchronous API for
 * opening the device, managing the user and PIN login, encryption, decryption, signing, verifying,
 * hashing, random numbers and key files. Nearly every call builds an ApduHeader with a command
 * code and appid 0x01, then sends it in one of two ways: through SendandRecv, or by serialising it
 * and calling TFDevApdu with a MAX_BUF_LEN reply buffer, copying OutLen[0] bytes and parsing them
 * back. Cipher calls also wrap their payload in a CipherHeader. Long inputs are cut into segments,
 * each sent with a running token and a first/middle/last flag. A nonzero feedback byte in the
 * reply means failure. The device must be opened before any other call.
 */
package com.vallebex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Every public method is synchronized on the instance, so calls on one SectfAPI never interleave
 * their exchanges on its tfdev. Multi-segment sequences such as hashing, signing and key update
 * therefore reach the device unbroken by other calls on this object.
 */
public class SectfAPI
{
	//	读写缓冲区与全局变量
	private SecTF tfdev = new SecTF();
	private static String To_JNI;
	/**
	 * Holds a failure message written by the open and close methods when the device cannot be
	 * opened or closed.
	 */
	private static String From_JNI;
	/**
	 * Size of every reply buffer handed to TFDevApdu, and the base for the largest cipher payload
	 * sent in one command.
	 */
	private static final int MAX_BUF_LEN = 4096;
	/**
	 * Used only in the per-command payload limit: 4096 - (8 + 8) - 160 - 16 = 3904 bytes of
	 * plaintext or ciphertext per block.
	 */
	private static final int APDU_HEADER_LEN = 8;
	private static final int PWD_HEADER_LEN = 12;
	/**
	 * Segment size for SFCyptoHash. A 5000-byte input goes as 2048, 2048 and then 904 bytes.
	 */
	private static final int ALG_DATA_SEGLEN = 2048;
	/**
	 * Segment size for KeyUpdate, chunked the same way as hashing.
	 */
	private static final int KEY_DATA_SEGLEN = 2048;

	/**
	 * 打开TFCard设备。
	 * <ul>
	 * <li>如果打开失败则自动关闭之后再次打开。
	 * <li>之后所有原语方法操作的设备都是当前打开的设备
	 * </ul>
	 */
	public synchronized boolean SFOpenDev()
	{
		// ret stays false, so the method returns true only through the two early returns on an
		// iRet of 0.
		boolean ret = false;

		try
		{	
			int iRet = 0;

			// 设备已打开或打开成功
			iRet = tfdev.TFDevOpen();
			// A result of 0 means success. No close is done on this path, so an already working
			// device is left untouched.
			if (iRet == 0)
				return true;

			// 之前因为某些情况打开设备失败，需要关闭之后再重新打开
			tfdev.TFDevClose();

			// Second attempt after the forced close. If it also fails, the method records a
			// message and returns false rather than throwing.
			iRet = tfdev.TFDevOpen();
			if (iRet == 0)
				return true;
			else
				From_JNI = "打开设备失败";

		} catch (Exception e)
		{
			From_JNI = "打开设备失败";
		}

		// Also reached when SecTF throws, since the catch only records the message.
		return ret;
	}

	/**
	 * Takes the Context from the activity's window and delegates, so both overloads share one open
	 * path.
	 */
	public synchronized boolean SFOpenDev(Activity mActivity, String packet_name)
	{
		Context Self = mActivity.getWindow().getContext();
		return SFOpenDev(Self, packet_name);
	}

	/**
	 * Opens the device through a directory path on API level 19 and later, and through the plain
	 * open call on older systems. On failure it closes the device before returning false, so a
	 * later call starts from a closed state.
	 */
	public synchronized boolean SFOpenDev(Context mSelf, String packet_name)
	{
		boolean ret = false;

		try
		{
			int iRet = 0;
			int iCurrentVer = Build.VERSION.SDK_INT;
			// API level 19 is Android 4.4. From there the device is opened through an app-specific
			// directory on storage instead of the default open.
			if (iCurrentVer >= 19)
			{
				String path = Environment.getExternalStorageDirectory().getPath();
				// A SECONDARY_STORAGE environment variable, when present, replaces the primary
				// external storage path as the root.
				Map<String, String> map = System.getenv();
				for (Map.Entry<String, String> entry : map.entrySet())
				{
					if (entry.getKey().equals("SECONDARY_STORAGE"))
						path = entry.getValue();
				}

				// When the chosen path contains UsbDriveA, everything from the first colon on is
				// dropped. If there is no colon, indexOf gives -1, substring throws, and the catch
				// reports an open failure.
				if (path.contains("UsbDriveA"))
					path = path.substring(0, path.indexOf(":"));

				// The target directory is root + "/Android/data/" + packet_name. For root
				// "/storage/sdcard1" and a package "a.b", that is
				// "/storage/sdcard1/Android/data/a.b".
				String[] packageArr = { path, "/Android/data/" + packet_name };

				File fl = new File(packageArr[0]);
				// The directory is checked only when the storage root exists. Opening is tried
				// either way.
				if (fl.isDirectory())
				{
					fl = new File(packageArr[0] + packageArr[1]);
					if (!fl.isDirectory())
					{
						// Called only for its side effect: Android creates the app's external
						// files directory on demand. The returned File is discarded.
						mSelf.getExternalFilesDir("");
					}
				}
				// Always opens with the concatenated path, whether or not the checks above found
				// that directory.
				iRet = tfdev.TFDevOpenEx(packageArr[0] + packageArr[1]);
			} else
			{
				iRet = tfdev.TFDevOpen();
			}

			if (iRet == 0)
				return true;

			// 打开失败，关闭设备
			tfdev.TFDevClose();
			// Reached only after a nonzero open result and a close.
			From_JNI = "打开设备失败";
		} catch (Exception e)
		{
			From_JNI = "打开设备失败";
		}

		return ret;
	}

	/**
	 * 关闭当前打开的设备。
	 */
	public synchronized boolean SFCloseDev()
	{
		boolean ret = false;
		try
		{
			// Returns true whenever TFDevClose does not throw. Its own result is not checked.
			tfdev.TFDevClose();
			ret = true;
		} catch (Exception e)
		{
			From_JNI = "关闭设备失败";
		}

		return ret;
	}

	/**
	 * Sends CARD_DESTROY through SendandRecv. It returns true only for a non-null reply with
	 * feedback 0, and false on any exception.
	 */
	public synchronized boolean SFDestroy()
	{
		boolean ret = false;
		try
		{
			ApduHeader dh = new ApduHeader();
			dh.cmd = APDU_CMD_CODE.CARD_DESTROY.getValue();
			dh.appid = 0x01;
			ApduHeader ret_dh = dh.SendandRecv();
			// A null reply and a nonzero feedback are both treated as failure.
			if (ret_dh == null || ret_dh.feedback != 0)
			{
				ret = false;
			} else
				ret = true;
		} catch (Exception e)
		{
		}
		return ret;
	}

	/**
	 * 获取设备ID。
	 */
	public synchronized String SFGetDevID()
	{
		String ret = "";
		byte[] btOutBuf = new byte[MAX_BUF_LEN];
		// The request carries an empty payload. Only the command code selects the query.
		byte[] btInBuf = new byte[0];
		try
		{
			ApduHeader dh = new ApduHeader();
			dh.setData(btInBuf);
			dh.cmd = APDU_CMD_CODE.CARD_TFID.getValue();
			dh.appid = 0x01;
			byte[] ret_byte = dh.toByte();
			int InLen = dh.getLength();
			int[] OutLen = new int[1];
			int OutTime = 0;
			// The int returned by TFDevApdu is not checked. Success is judged only by whether the
			// reply parses and has data.
			tfdev.TFDevApdu(ret_byte, InLen, btOutBuf, OutLen, OutTime);

			// Only the first OutLen[0] bytes of the 4096-byte buffer are the reply, so they are
			// copied out before parsing.
			ret_byte = new byte[OutLen[0]];
			for (int index = 0; index < OutLen[0]; ++index)
				ret_byte[index] = btOutBuf[index];

			ApduHeader ret_dh = new ApduHeader(ret_byte);
			// (8 + 4 + 4 + 16) / 2 = 16 hex characters, which is the first 8 bytes of the reply
			// data. Empty data makes bytesToHexString return null, and data shorter than 8 bytes
			// makes substring throw. Either way the result is "".
			ret = bytesToHexString(ret_dh.data).substring(0, (8 + 4 + 4 + 16) / 2);
		} catch (Exception e)
		{
			ret = "";
		}
		return ret;
	}

	/**
	 * 获取设备版本号
	 */
	public synchronized String SFGetVersion()
	{
		String ret = "";
		byte[] btOutBuf = new byte[MAX_BUF_LEN];
		byte[] btInBuf = new byte[0];
		try
		{
			ApduHeader dh = new ApduHeader();
			dh.setData(btInBuf);
			dh.cmd = APDU_CMD_CODE.CARD_VERSION.getValue();
			dh.appid = 0x01;
			byte[] ret_byte = dh.toByte();
			int InLen = dh.getLength();
			int[] OutLen = new int[1];
			int OutTime = 0;
			tfdev.TFDevApdu(ret_byte, InLen, btOutBuf, OutLen, OutTime);

			ret_byte = new byte[OutLen[0]];
			for (int index = 0; index < OutLen[0]; ++index)
				ret_byte[index] = btOutBuf[index];

			ApduHeader ret_dh = new ApduHeader(ret_byte);
			// Keeps 8 hex characters, which is the first 4 bytes of the reply data. A shorter or
			// empty reply falls through to "".
			ret = bytesToHexString(ret_dh.data).substring(0, 8);

		} catch (Exception e)
		{
			ret = "";
		}
		return ret;
	}

	/**
	 * 查询当前用户状态
	 * 
	 * @return 设备返回的状态码，出错时为0
	 */
	public synchronized byte SFGetUserStatus()
	{
		byte ret = 0x00;
		try
		{
			ApduHeader dh = new ApduHeader();
			dh.cmd = APDU_CMD_CODE.USER_STATUS.getValue();
			dh.appid = 0x01;
			ApduHeader ret_dh = dh.SendandRecv();
			// The feedback byte itself is the status. A null reply throws inside the try and
			// yields 0x00, the same value a device may return.
			ret = ret_dh.feedback;
		} catch (Exception e)
		{
			ret = 0x00;
		}
		return ret;
	}

	/**
	 * 创建用户
	 */
	public synchronized boolean AdminCreateUsr(byte[] pin)
	{
		boolean ret = false;
		// The PIN bytes go as the raw APDU payload, with no CipherHeader around them.
		byte[] btInBuf = pin;
		byte[] btOutBuf = new byte[MAX_BUF_LEN];

		try
		{
			ApduHeader dh = new ApduHeader();
			dh.setData(btInBuf);
			dh.cmd = APDU_CMD_CODE.USER_CREATEUSER.getValue();
			dh.appid = 0x01;
			byte[] ret_byte = dh.toByte();
			int InLen = dh.getLength();
			int[] OutLen = new int[1];
			int OutTime = 0;
			tfdev.TFDevApdu(ret_byte, InLen, btOutBuf, OutLen, OutTime);

			ret_byte = new byte[OutLen[0]];
			for (int index = 0; index < OutLen[0]; ++index)
				ret_byte[index] = btOutBuf[index];

			ApduHeader ret_dh = new ApduHeader(ret_byte);
			// Success means only that feedback is 0x00. Any reply data is ignored.
			ret = ret_dh.feedback == 0x00;
		} catch (Exception e)
		{
			ret = false;
		}
		return ret;
	}

	/**
	 * 密码登录
	 */
	public synchronized boolean UsrLogin(byte[] pin)
	{
		boolean ret = false;
		// Same exchange as AdminCreateUsr but with USER_USERLOGIN. It returns false on a nonzero
		// feedback or on any exception, including a parse failure.
		byte[] btInBuf = pin;
		byte[] btOutBuf = new byte[MAX_BUF_LEN];
		try
		{
			ApduHeader dh = new ApduHeader();
			dh.setData(btInBuf);
			dh.cmd = APDU_CMD_CODE.USER_USERLOGIN.getValue();
			dh.appid = 0x01;
			byte[] ret_byte = dh.toByte();
			int InLen = dh.getLength();
			int[] OutLen = new int[1];
			int OutTime = 0;
			tfdev.TFDevApdu(ret_byte, InLen, btOutBuf, OutLen, OutTime);

			ret_byte = new byte[OutLen[0]];
			for (int index = 0; index < OutLen[0]; ++index)
				ret_byte[index] = btOutBuf[index];

			ApduHeader ret_dh = new ApduHeader(ret_byte);
			if (ret_dh.feedback == 0x00)
				ret = true;
			else
				ret = false;
		} catch (Exception e)
		{
			ret = false;
		}
		return ret;
	}

	/**
	 * 退出登录
	 */
	public synchronized boolean UsrLogout()
	{
		boolean ret = false;
		byte[] btOutBuf = new byte[MAX_BUF_LEN];
		try
		{
			ApduHeader dh = new ApduHeader();
			// No payload is set. The logout request is the header alone.
			dh.cmd = APDU_CMD_CODE.USER_LOGOUT.getValue();
			dh.appid = 0x01;
			byte[] ret_byte = dh.toByte();
			int InLen = dh.getLength();
			int[] OutLen = new int[1];
			int OutTime = 0;
			tfdev.TFDevApdu(ret_byte, InLen, btOutBuf, OutLen, OutTime);

			ret_byte = new byte[OutLen[0]];
			for (int index = 0; index < OutLen[0]; ++index)
				ret_byte[index] = btOutBuf[index];

			ApduHeader ret_dh = new ApduHeader(ret_byte);

			if (ret_dh.feedback == 0x00)
				ret = true;
			else
				ret = false;
		} catch (Exception e)
		{
			ret = false;
		}
		return ret;
	}

	/**
	 * 删除用户
	 */
	public synchronized boolean UsrDel()
	{
		boolean ret = false;
		try
		{
			// Same shape as SFDestroy but with USER_DELETE: true only for a non-null reply with
			// feedback 0.
			ApduHeader dh = new ApduHeader();
			dh.cmd = APDU_CMD_CODE.USER_DELETE.getValue();
			dh.appid = 0x01;
			ApduHeader ret_dh = dh.SendandRecv();
			if (ret_dh == null || ret_dh.feedback != 0)
			{
				ret = false;
			} else
				ret = true;
		} catch (Exception e)
		{
		}
		return ret;
	}

	/**
	 * 双密钥加密
	 */
	public synchronized byte[] SFCyptoEncData_double(int local_id, int remote_id, byte alg_type, byte[] key_randoffset, byte[] key_iv, byte[] plaintext_pin)
	{
		// Fixes ECB mode, the double-key type and the COM key flag. The caller's random offset and
		// IV pass through unchanged.
		return SFCyptoEncData(local_id, 
				remote_id, 
				alg_type, 
				AlgModeCode.ALG_MODE_ECB.getValue(), 
				KeyTypeCode.KEY_TYPE_DOUBLEKEY.getValue(), 
				KeyFlagCode.KEY_FLAG_COM.getValue(), 
				key_randoffset, 
				key_iv, 
				plaintext_pin);
	}

	/**
	 * 单密钥加密
	 */
	public synchronized byte[] SFCyptoEncData_single(int local_id, int remote_id, byte alg_type, byte[] plaintext_pin)
	{
		// Fixes ECB mode, the single-key type and the ENC key flag, with a zero 4-byte offset and
		// a zero 16-byte IV. SFCyptoDecData turns this ENC flag into DEC when decrypting.
		return SFCyptoEncData(local_id, 
				remote_id, 
				alg_type, 
				AlgModeCode.ALG_MODE_ECB.getValue(), 
				KeyTypeCode.KEY_TYPE_SINGLEKEY.getValue(), 
				KeyFlagCode.KEY_FLAG_ENC.getValue(), 
				new byte[4], 
				new byte[16], 
				plaintext_pin);
	}

	/**
	 * 通用加密，数据超过单次可发送长度时分段加密后合并
	 * 
	 * @param local_id
	 *            本地ID
	 * @param remote_id
	 *            请求ID
	 * @param alg_type
	 *            算法类型, 取值见AlgTypeCode
	 * @param alg_mode
	 *            分组模式, 取值见AlgModeCode
	 * @param key_type
	 *            密钥类型, 取值见KeyTypeCode
	 * @param key_flag
	 *            密钥使用标记, 取值见KeyFlagCode
	 * @param key_randoffset
	 *            随机量偏移量
	 * @param key_iv
	 *            随机量
	 * @param plaintext_pin
	 *            原始数据
	 */
	public synchronized byte[] SFCyptoEncData(int local_id, int remote_id, byte alg_type, byte alg_mode, byte key_type, byte key_flag, byte[] key_randoffset, byte[] key_iv,
			byte[] plaintext_pin)
	{
		byte[] ret = new byte[0];
		// 单次可发送的最大数据长度
		int max_len = MAX_BUF_LEN - (APDU_HEADER_LEN + 8) - 160 - 16;

		// The original length is kept before any padding, so the output header can record it and
		// decryption can trim back to it.
		int plaintext_len = plaintext_pin.length;

		// One header is reused for every block: only its data changes between blocks, so all
		// blocks share the algorithm, key and ID fields.
		CipherHeader ch = new CipherHeader();

		ch.alg_type = alg_type;
		ch.alg_mode = alg_mode;
		ch.key_type = key_type;
		ch.key_flag = key_flag;
		ch.key_randoffset = key_randoffset;
		ch.key_iv = key_iv;
		ch.local_id = intToByteArray(local_id);
		ch.remote_id = intToByteArray(remote_id);

		// At 3904 bytes or fewer the data is encrypted in one command. A 3904-byte input takes
		// this branch, and 3905 bytes takes the loop.
		if (plaintext_pin.length <= max_len)
		{
			ch.setData(plaintext_pin);
			// padding runs on the header before serialising, for every block, so each block goes
			// to the device in its padded form.
			ch.padding();
			byte[] res = new byte[0];
			// Only ALG_TYPE_INF and ALG_TYPE_PRO are sent. For any other alg_type, res stays empty
			// and the output holds no ciphertext.
			if (alg_type == AlgTypeCode.ALG_TYPE_INF.getValue())
			{
				res = EncData_block(ch.toByte());
			} else if (alg_type == AlgTypeCode.ALG_TYPE_PRO.getValue())
			{
				res = EncData_block_PALG(ch.toByte());
			}
			// null from a block helper (nonzero feedback or exception) makes the whole call return
			// null.
			if (res == null)
				return null;

			ch.setData(res);
			// data_len is overwritten with the plaintext length after setData, so it records the
			// unpadded size, not the ciphertext size.
			ch.data_len = intToByteArray(plaintext_len);

			ret = ch.toByte();
		} else
		{
			int total_len = plaintext_pin.length;
			ArrayList<byte[]> byte_al = new ArrayList<byte[]>();

			// Cuts the plaintext into 3904-byte blocks plus a shorter tail. A 10000-byte input
			// gives 3904, 3904 and 2192, each padded and encrypted separately, and the ciphertexts
			// are joined in order.
			while (total_len > 0)
			{
				if (total_len >= max_len)
				{
					byte[] sub_pin = new byte[max_len];
					// The start offset is length - total_len, so each block begins where the
					// previous one ended.
					System.arraycopy(plaintext_pin, plaintext_pin.length - total_len, sub_pin, 0, max_len);

					ch.setData(sub_pin);
					ch.padding();
					byte[] res_byte = new byte[0];
					if (alg_type == AlgTypeCode.ALG_TYPE_INF.getValue())
					{
						res_byte = EncData_block(ch.toByte());
					} else if (alg_type == AlgTypeCode.ALG_TYPE_PRO.getValue())
					{
						res_byte = EncData_block_PALG(ch.toByte());
					}
					byte_al.add(res_byte);
					// An exact multiple of 3904 ends here with total_len reaching 0, and no empty
					// tail block is sent.
					total_len -= max_len;
				} else
				{
					byte[] sub_pin = new byte[total_len];
					System.arraycopy(plaintext_pin, plaintext_pin.length - total_len, sub_pin, 0, total_len);

					ch.setData(sub_pin);
					ch.padding();
					byte[] res_byte = new byte[0];
					if (alg_type == AlgTypeCode.ALG_TYPE_INF.getValue())
					{
						res_byte = EncData_block(ch.toByte());
					} else if (alg_type == AlgTypeCode.ALG_TYPE_PRO.getValue())
					{
						res_byte = EncData_block_PALG(ch.toByte());
					}
					byte_al.add(res_byte);
					// Sets total_len to zero, so the tail is always the last block.
					total_len -= total_len;
				}
			}

			// byteMerger returns null when any block result is null, so one failed block fails the
			// whole call.
			byte[] res = byteMerger(byte_al);
			if (res == null)
				return null;

			ch.setData(res);
			// As in the single-block case, the header carries the original plaintext length, not
			// the joined ciphertext length.
			ch.data_len = intToByteArray(plaintext_len);

			ret = ch.toByte();

		}

		return ret;
	}

	/**
	 * 通用解密
	 */
	public synchronized byte[] SFCyptoDecData(byte[] ciphertext_pin)
	{
		byte[] ret = new byte[0];
		// 单次可发送的最大数据长度
		int max_len = MAX_BUF_LEN - (APDU_HEADER_LEN + 8) - 160 - 16;

		// The input must be the serialised CipherHeader produced by SFCyptoEncData. The algorithm,
		// key fields, IDs and original length are all read back from it.
		CipherHeader ch = new CipherHeader(ciphertext_pin);

		byte alg_type = ch.alg_type;

		// Single-key data is encrypted with the ENC flag, so for decryption the flag is switched
		// to DEC. Double-key and other flags are sent unchanged.
		if ((ch.key_type == KeyTypeCode.KEY_TYPE_SINGLEKEY.getValue()) && (ch.key_flag == KeyFlagCode.KEY_FLAG_ENC.getValue()))
		{ ch.key_flag = KeyFlagCode.KEY_FLAG_DEC.getValue();
		}

		// This is the plaintext length written at encryption time, used at the end to drop
		// padding.
		int plaintext_len = byteArraytoInt(ch.data_len);
		// A copy is taken because ch.data is replaced by each block below, while pin must keep the
		// full ciphertext.
		byte[] pin = ch.data.clone();

		// Uses the same 3904-byte block limit as encryption.
		if (pin.length <= max_len)
		{
			ch.setData(pin);
			ch.padding();

			byte[] res = new byte[0];
			if (alg_type == AlgTypeCode.ALG_TYPE_INF.getValue())
			{
				res = DecData_block(ch.toByte());
			} else if (alg_type == AlgTypeCode.ALG_TYPE_PRO.getValue())
			{
				res = DecData_block_PALG(ch.toByte());
			}
			if (res == null)
				return null;

			// Trims the decrypted block to the recorded length. If the result is already no longer
			// than that, subBytes returns it as is.
			ret = subBytes(res, 0, plaintext_len);
		} else
		{
			int total_len = pin.length;
			ArrayList<byte[]> byte_al = new ArrayList<byte[]>();

			// Cuts the ciphertext at 3904-byte boundaries. This lines up with the encrypted blocks
			// only when each encrypted block came back exactly as long as its plaintext block.
			while (total_len > 0)
			{
				if (total_len >= max_len)
				{
					byte[] sub_pin = new byte[max_len];
					System.arraycopy(pin, pin.length - total_len, sub_pin, 0, max_len);
					ch.setData(sub_pin);
					ch.padding();
					byte[] res_byte = new byte[0];
					if (alg_type == AlgTypeCode.ALG_TYPE_INF.getValue())
					{
						res_byte = DecData_block(ch.toByte());
					} else if (alg_type == AlgTypeCode.ALG_TYPE_PRO.getValue())
					{
						res_byte = DecData_block_PALG(ch.toByte());
					}
					byte_al.add(res_byte);
					total_len -= max_len;
				} else
				{
					byte[] sub_pin = new byte[total_len];
					System.arraycopy(pin, pin.length - total_len, sub_pin, 0, total_len);
					ch.setData(sub_pin);
					ch.padding();
					byte[] res_byte = new byte[0];
					if (alg_type == AlgTypeCode.ALG_TYPE_INF.getValue())
					{
						res_byte = DecData_block(ch.toByte());
					} else if (alg_type == AlgTypeCode.ALG_TYPE_PRO.getValue())
					{
						res_byte = DecData_block_PALG(ch.toByte());
					}
					byte_al.add(res_byte);
					total_len -= total_len;
				}
			}

			byte[] byte_ret = byteMerger(byte_al);
			if (byte_ret == null)
				return null;
			// Trims the joined plaintext to the recorded original length.
			ret = subBytes(byte_ret, 0, plaintext_len);
		}
		return ret;
	}

	/**
	 * Encrypts at most 1024 bytes in one PKALG_ENC command, using the ECC type, ECB mode, the
	 * public-key type and the COM flag. Longer input returns null without contacting the device.
	 */
	public synchronized byte[] SFCyptoECCEncData(int local_id, int remote_id, byte[] pin)
	{
		// Fixed one-shot limit for ECC encryption. There is no segmenting here, unlike the
		// symmetric path.
		int ecc_max_len = 1024;

		CipherHeader ch = new CipherHeader();

		ch.alg_type = AlgTypeCode.ALG_TYPE_ECC.getValue();
		ch.alg_mode = AlgModeCode.ALG_MODE_ECB.getValue();
		ch.key_type = KeyTypeCode.KEY_TYPE_PUBLICKEY.getValue();
		ch.key_flag = KeyFlagCode.KEY_FLAG_COM.getValue();
		ch.local_id = intToByteArray(local_id);
		ch.remote_id = intToByteArray(remote_id);

		// The data is not padded here, unlike the symmetric encrypt path.
		if (pin.length <= ecc_max_len)
		{
			ch.setData(pin);
			byte[] res = new byte[0];
			byte[] btInBuf = ch.toByte();

			try
			{
				ApduHeader dh = new ApduHeader();
				dh.setData(btInBuf);
				dh.cmd = APDU_CMD_CODE.PKALG_ENC.getValue();
				dh.appid = 0x01;
				ApduHeader ret_dh = dh.SendandRecv();
				// A nonzero feedback returns null. A null reply throws inside the try and also
				// returns null.
				if (ret_dh.feedback != 0x00)
					return null;
				CipherHeader ret_cidh = new CipherHeader(ret_dh.data);
				// Returns the reply data (the whole serialised cipher header the device sent), cut
				// to at most the data_len read from that same header.
				res = subBytes(ret_dh.data, 0, byteArraytoInt(ret_cidh.data_len));
				return res;
			} catch (Exception e)
			{
				return null;
			}

		}

		// Reached only when pin is longer than 1024 bytes.
		return null;
	}

	/**
	 * Parses the output of SFCyptoECCEncData and decrypts it in one PKALG_DEC command, as long as
	 * its ciphertext is at most 1088 bytes. Otherwise it returns null.
	 */
	public synchronized byte[] SFCyptoECCDecData(byte[] byte_pin)
	{
		// The decrypt limit is 64 bytes above the 1024-byte encrypt limit.
		int ecc_max_len = 1088;

		CipherHeader ch = new CipherHeader(byte_pin);
		// Kept only for the size check. The value returned comes from the data_len of the device's
		// reply header.
		int plaintext_len = byteArraytoInt(ch.data_len);
		byte[] pin = ch.data.clone();

		if (pin.length <= ecc_max_len)
		{
			ch.setData(pin);

			byte[] res = new byte[0];

			byte[] btInBuf = ch.toByte();
			byte[] btOutBuf = new byte[MAX_BUF_LEN];
			try
			{
				ApduHeader dh = new ApduHeader();
				dh.setData(btInBuf);
				dh.cmd = APDU_CMD_CODE.PKALG_DEC.getValue();
				dh.appid = 0x01;
				byte[] ret_byte = dh.toByte();
				int InLen = dh.getLength();
				int[] OutLen = new int[1];
				int OutTime = 0;
				tfdev.TFDevApdu(ret_byte, InLen, btOutBuf, OutLen, OutTime);
				ret_byte = new byte[OutLen[0]];
				for (int index = 0; index < OutLen[0]; ++index)
					ret_byte[index] = btOutBuf[index];
				ApduHeader ret_dh = new ApduHeader(ret_byte);
				if (ret_dh.feedback != 0x00)
					return null;
				CipherHeader ret_cidh = new CipherHeader(ret_dh.data);
				// Unlike the ECC encrypt path, this returns only the inner data of the reply
				// header, trimmed to its data_len.
				res = subBytes(ret_cidh.data, 0, byteArraytoInt(ret_cidh.data_len));
				return res;
			} catch (Exception e)
			{
				res = null;
			}
			return res;

		}

		return null;
	}

	/**
	 * Signs data by streaming it to PKALG_SIGN in 3072-byte segments. Only the last segment's
	 * reply data is returned, and it is null on failure. Empty input sends nothing and returns an
	 * empty array.
	 */
	public synchronized byte[] SFCyptoECCSignData(byte[] byte_pin)
	{
		byte[] buf_read = byte_pin;
		byte[] btInBuf = new byte[0];
		byte[] btOutBuf = new byte[0];
		int buf_index = 0;
		// The signing and verifying window is 1024 * 3 = 3072 bytes, wider than the 2048-byte hash
		// segment.
		int win_size = 1024 * 3;
		int int_token = 0x00000000;
		byte MODE_HASHINIT = 0x01;

		// Each pass sends one segment. A 7000-byte input gives segments of 3072, 3072 and 856 with
		// tokens 0, 1 and 2.
		while (buf_index < buf_read.length)
		{
			int data_len = 0;
			if (buf_read.length - buf_index < win_size)
			{
				data_len = buf_read.length - buf_index;
			} else
				data_len = win_size;

			// The end condition below compares buf_index after this advance, so the segment that
			// reaches the end of the input is the one sent with flag 0x02.
			btInBuf = subBytes(buf_read, buf_index, data_len);
			buf_index += data_len;

			if (buf_index >= buf_read.length)
			{
				try
				{
					ApduHeader dh = new ApduHeader();
					dh.setData(btInBuf);
					dh.cmd = APDU_CMD_CODE.PKALG_SIGN.getValue();
					dh.appid = 0x01;
					// mode is MODE_HASHINIT (1) only for token 0, and 0 for every later segment.
					dh.mode = (byte) (int_token == 0x00000000 ? MODE_HASHINIT : MODE_HASHINIT - 1);
					byte[] byte4_token = intToByteArray(int_token);
					// Only the lowest byte of the counter goes into the token field, so token 256
					// is sent as 0.
					dh.token = byte4_token[byte4_token.length - 1];
					// The final segment always carries flag 0x02, even when it is also the first.
					// Single-segment input is sent with mode 1 and flag 2.
					dh.flag = 0x02;
					ApduHeader ret_dh = dh.SendandRecv();
					if (ret_dh != null && ret_dh.feedback == 0x00)
						btOutBuf = ret_dh.data;
					else
						btOutBuf = null;
				} catch (Exception e)
				{
					btOutBuf = null;
				}
			} else
			{
				try
				{
					ApduHeader dh = new ApduHeader();
					dh.setData(btInBuf);
					dh.cmd = APDU_CMD_CODE.PKALG_SIGN.getValue();
					dh.appid = 0x01;
					dh.mode = (byte) (int_token == 0x00000000 ? MODE_HASHINIT : MODE_HASHINIT - 1);
					byte[] byte4_token = intToByteArray(int_token);
					dh.token = byte4_token[byte4_token.length - 1];
					// For non-final segments, the flag is 0x00 for the first one and 0x01 for
					// every middle one.
					dh.flag = (byte) (int_token > 0x00000000 ? 0x01 : 0x00);
					ApduHeader ret_dh = dh.SendandRecv();
					btOutBuf = ret_dh.data;
				} catch (Exception e)
				{
					btOutBuf = e.toString().getBytes();
				}
			}
			// Counts segments sent. It drives mode, token and flag on the next pass.
			int_token++;
		}
		// Holds the result of the last exchange only. Earlier segment replies are overwritten.
		return btOutBuf;
	}

	/**
	 * Streams the data to PKALG_VERIFY with the same segment, mode, token and flag scheme as
	 * signing. After the last data segment it sends one more command, flag 0x03, carrying the
	 * signature in an ECC CipherHeader. The answer to that command alone decides the result. Empty
	 * input returns false.
	 */
	public synchronized boolean SFCyptoECCVerifyData(int local_id, int remote_id, byte[] byte_pin, byte[] byte_sign)
	{
		byte[] buf_read = byte_pin;
		byte[] btInBuf = new byte[0];
		int buf_index = 0;
		int win_size = 1024 * 3;
		int int_token = 0x00000000;
		byte MODE_HASHINIT = 0x01;

		while (buf_index < buf_read.length)
		{
			int data_len = 0;
			if (buf_read.length - buf_index < win_size)
			{
				data_len = buf_read.length - buf_index;
			} else
				data_len = win_size;

			btInBuf = subBytes(buf_read, buf_index, data_len);
			buf_index += data_len;

			if (buf_index >= buf_read.length)
			{
				try
				{
					ApduHeader dh = new ApduHeader();
					dh.setData(btInBuf);
					dh.cmd = APDU_CMD_CODE.PKALG_VERIFY.getValue();
					dh.appid = 0x01;
					dh.mode = (byte) (int_token == 0x00000000 ? MODE_HASHINIT : MODE_HASHINIT - 1);
					byte[] byte4_token = intToByteArray(int_token);
					dh.token = byte4_token[byte4_token.length - 1];
					dh.flag = 0x02;
					// The reply to the last data segment is ignored. Only the following signature
					// command is checked.
					dh.SendandRecv();

					// The signature is wrapped in a CipherHeader carrying the caller's IDs and the
					// ECC public-key settings, the same as ECC encryption.
					CipherHeader ch = new CipherHeader();
					ch.alg_type = AlgTypeCode.ALG_TYPE_ECC.getValue();
					ch.alg_mode = AlgModeCode.ALG_MODE_ECB.getValue();
					ch.key_type = KeyTypeCode.KEY_TYPE_PUBLICKEY.getValue();
					ch.key_flag = KeyFlagCode.KEY_FLAG_COM.getValue();
					ch.local_id = intToByteArray(local_id);
					ch.remote_id = intToByteArray(remote_id);
					ch.setData(byte_sign);

					dh = new ApduHeader();
					dh.setData(ch.toByte());
					dh.cmd = APDU_CMD_CODE.PKALG_VERIFY.getValue();
					dh.appid = 0x01;
					dh.mode = (byte) (int_token == 0x00000000 ? MODE_HASHINIT : MODE_HASHINIT - 1);
					// The signature command uses the next token after the last data segment. Its
					// mode is still derived from the last segment's token, so it is 1 only when
					// the data fit in one segment.
					byte4_token = intToByteArray(int_token + 1);
					dh.token = byte4_token[byte4_token.length - 1];
					// Flag 0x03 marks the signature step, after 0x00, 0x01 and 0x02 for the data.
					dh.flag = 0x03;
					ApduHeader ret_dh = dh.SendandRecv();
					if (ret_dh == null || ret_dh.feedback != 0)
					{
						return false;
					} else
						return true;
				} catch (Exception e)
				{
					return false;
				}
			} else
			{
				ApduHeader dh = new ApduHeader();
				dh.setData(btInBuf);
				dh.cmd = APDU_CMD_CODE.PKALG_VERIFY.getValue();
				dh.appid = 0x01;
				dh.mode = (byte) (int_token == 0x00000000 ? MODE_HASHINIT : MODE_HASHINIT - 1);
				byte[] byte4_token = intToByteArray(int_token);
				dh.token = byte4_token[byte4_token.length - 1];
				dh.flag = (byte) (int_token > 0x00000000 ? 0x01 : 0x00);
				dh.SendandRecv();
				int_token++;
			}
		}
		// Reached only when byte_pin is empty, since a non-empty input always returns from the
		// final-segment branch.
		return false;
	}

	/**
	 * 获取32位的随机数
	 */
	public synchronized int SFCyptoRandom()
	{
		int ret = 0;
		byte[] btInBuf = new byte[0];
		byte[] btOutBuf = new byte[MAX_BUF_LEN];
		try
		{
			ApduHeader dh = new ApduHeader();
			dh.setData(btInBuf);
			dh.cmd = APDU_CMD_CODE.CARD_TRNG.getValue();
			dh.appid = 0x01;
			byte[] ret_byte = dh.toByte();
			int InLen = dh.getLength();
			int[] OutLen = new int[1];
			int OutTime = 0;
			tfdev.TFDevApdu(ret_byte, InLen, btOutBuf, OutLen, OutTime);

			ret_byte = new byte[OutLen[0]];
			for (int index = 0; index < OutLen[0]; ++index)
				ret_byte[index] = btOutBuf[index];

			ApduHeader ret_dh = new ApduHeader(ret_byte);
			// The reply data becomes a big-endian int. For data {0x12, 0x34, 0x56, 0x78} the
			// result is 0x12345678. Two-byte data gives a 16-bit value, other lengths give 0, and
			// any exception also gives 0.
			ret = byteArraytoInt(ret_dh.data);
		} catch (Exception e)
		{
			ret = 0;
		}
		return ret;
	}

	/***
	 * 获取原始数据的哈希值，数据分段发送，最后一段返回结果
	 * 
	 * @param pin
	 *            原始数据
	 * @return 哈希值，失败时返回32字节的全零数组
	 */
	public synchronized byte[] SFCyptoHash(byte[] pin)
	{
		byte[] buf_read = pin;
		byte[] btInBuf = new byte[0];
		int buf_index = 0;
		int int_token = 0x00000000;
		byte MODE_HASHINIT = 0x01;

		// Empty input skips the loop and returns 32 zero bytes, the same value as a failed hash.
		while (buf_index < buf_read.length)
		{
			int data_len = 0;
			if (buf_read.length - buf_index < ALG_DATA_SEGLEN)
			{
				data_len = buf_read.length - buf_index;
			} else
				data_len = ALG_DATA_SEGLEN;

			btInBuf = subBytes(buf_read, buf_index, data_len);
			buf_index += data_len;

			if (buf_index >= buf_read.length)
			{
				ApduHeader dh = new ApduHeader();
				dh.setData(btInBuf);
				dh.cmd = APDU_CMD_CODE.HASH_HASHCODE.getValue();
				dh.appid = 0x01;
				// Mode, token and flag follow the same scheme as signing: mode 1 on the first
				// segment, flags 0 then 1 for non-final segments, and 2 on the last.
				dh.mode = (byte) (int_token == 0x00000000 ? MODE_HASHINIT : MODE_HASHINIT - 1);
				byte[] byte4_token = intToByteArray(int_token);
				dh.token = byte4_token[byte4_token.length - 1];
				dh.flag = 0x02;
				ApduHeader ret_dh = dh.SendandRecv();
				// Returns the reply data only for a non-null reply with feedback 0. Intermediate
				// segment replies are never checked.
				if (ret_dh != null && ret_dh.feedback == 0)
					return ret_dh.data;
				else
					return new byte[32];
			} else
			{
				ApduHeader dh = new ApduHeader();
				dh.setData(btInBuf);
				dh.cmd = APDU_CMD_CODE.HASH_HASHCODE.getValue();
				dh.appid = 0x01;
				dh.mode = (byte) (int_token == 0x00000000 ? MODE_HASHINIT : MODE_HASHINIT - 1);
				byte[] byte4_token = intToByteArray(int_token);
				dh.token = byte4_token[byte4_token.length - 1];
				dh.flag = (byte) (int_token > 0x00000000 ? 0x01 : 0x00);
				dh.SendandRecv();
				int_token++;
			}
		}
		// Reached only for empty input.
		return new byte[32];
	}

	/**
	 * 密钥托管，分段写入密钥文件内容
	 * 
	 * @param pin
	 *            密钥文件内容
	 */
	public synchronized boolean KeyUpdate(byte[] pin)
	{
		byte[] buf_read = pin;
		byte[] btInBuf = new byte[0];
		int buf_index = 0;
		int int_token = 0x00000000;
		// Sends the key file in 2048-byte segments with KEY_UPDATEKEY, using token and flag as in
		// hashing but never setting mode. Empty input sends nothing and returns false.
		while (buf_index < buf_read.length)
		{
			int data_len = 0;
			if (buf_read.length - buf_index < KEY_DATA_SEGLEN)
			{
				data_len = buf_read.length - buf_index;
			} else
				data_len = KEY_DATA_SEGLEN;

			btInBuf = subBytes(buf_read, buf_index, data_len);
			buf_index += data_len;

			if (buf_index >= buf_read.length)
			{
				ApduHeader dh = new ApduHeader();
				dh.setData(btInBuf);
				dh.cmd = APDU_CMD_CODE.KEY_UPDATEKEY.getValue();
				dh.appid = 0x01;
				byte[] byte4_token = intToByteArray(int_token);
				dh.token = byte4_token[byte4_token.length - 1];
				// The last segment carries flag 0x02, and only its feedback decides the result.
				dh.flag = 0x02;
				ApduHeader ret_dh = dh.SendandRecv();
				// A null reply here is not caught and throws a NullPointerException out of the
				// method.
				if (ret_dh.feedback == 0x00)
					return true;
				else
					return false;
			} else
			{
				ApduHeader dh = new ApduHeader();
				dh.setData(btInBuf);
				dh.cmd = APDU_CMD_CODE.KEY_UPDATEKEY.getValue();
				dh.appid = 0x01;
				byte[] byte4_token = intToByteArray(int_token);
				dh.token = byte4_token[byte4_token.length - 1];
				dh.flag = (byte) (int_token > 0x00000000 ? 0x01 : 0x00);
				dh.SendandRecv();
				int_token++;
			}
		}
		// Reached only for an empty key file.
		return false;
	}

	/**
	 * 删除当前设备中的密钥文件
	 */
	public synchronized boolean KeyDel()
	{
		// A single KEY_DELKEY command with token 0 and flag 0x02, and no payload. The method has
		// no try, so exceptions from SendandRecv propagate to the caller.
		ApduHeader dh = new ApduHeader();
		dh.cmd = APDU_CMD_CODE.KEY_DELKEY.getValue();
		dh.appid = 0x01;
		dh.token = 0x00000000;
		dh.flag = 0x02;
		ApduHeader ret_dh = dh.SendandRecv();
		if (ret_dh.feedback == 0x00)
			return true;
		else
			return false;
	}

	/**
	 * 获取当前密钥文件的版本号
	 */
	public synchronized String KeyFileVersion()
	{
		ApduHeader dh = new ApduHeader();
		dh.cmd = APDU_CMD_CODE.KEY_VERSION.getValue();
		dh.appid = 0x01;
		dh.token = 0x00000000;
		dh.flag = 0x02;
		ApduHeader ret_dh = dh.SendandRecv();
		// Returns the reply data as lowercase hex, or "" for a null reply or a nonzero feedback.
		// Feedback 0 with empty data gives null, from bytesToHexString.
		if (ret_dh == null || ret_dh.feedback != 0x00)
			return "";
		else
			return bytesToHexString(ret_dh.data);
	}

	/**
	 * Passes through TFDevApdu's return code, and gives 0 if it throws, the same as a zero result.
	 */
	private int SFSendApdu(byte[] btBuf, int InLen, byte[] btOutBuf, int[] OutLen, int OutTime)
	{
		int ret = 0;
		try
		{
			ret = tfdev.TFDevApdu(btBuf, InLen, btOutBuf, OutLen, OutTime);
		} catch (Exception e)
		{
			ret = 0;
		}
		return ret;
	}

	/**
	 * Sends one serialised CipherHeader block as ALG_ALGENC and returns the data field of the
	 * CipherHeader parsed from the reply. It returns null on nonzero feedback or any exception,
	 * and the encrypt path treats null as failure.
	 */
	private byte[] EncData_block(byte[] pin)
	{
		byte[] btInBuf = pin;

		byte[] btOutBuf = new byte[MAX_BUF_LEN];
		try
		{
			ApduHeader dh = new ApduHeader();
			dh.setData(btInBuf);
			dh.cmd = APDU_CMD_CODE.ALG_ALGENC.getValue();
			dh.appid = 0x01;
			byte[] ret_byte = dh.toByte();
			int InLen = dh.getLength();
			int[] OutLen = new int[1];
			int OutTime = 0;
			tfdev.TFDevApdu(ret_byte, InLen, btOutBuf, OutLen, OutTime);
			ret_byte = new byte[OutLen[0]];
			for (int index = 0; index < OutLen[0]; ++index)
				ret_byte[index] = btOutBuf[index];
			ApduHeader ret_dh = new ApduHeader(ret_byte);
			if (ret_dh.feedback != 0x00)
				return null;

			CipherHeader ret_cidh = new CipherHeader(ret_dh.data);

			return ret_cidh.data;
		} catch (Exception e)
		{
		}

		return null;
	}

	/**
	 * Mirrors EncData_block with ALG_ALGDEC. The returned data is still padded and is trimmed by
	 * the caller.
	 */
	private byte[] DecData_block(byte[] pin)
	{
		byte[] btInBuf = pin;

		byte[] btOutBuf = new byte[MAX_BUF_LEN];
		try
		{
			ApduHeader dh = new ApduHeader();
			dh.setData(btInBuf);
			dh.cmd = APDU_CMD_CODE.ALG_ALGDEC.getValue();
			dh.appid = 0x01;
			byte[] ret_byte = dh.toByte();
			int InLen = dh.getLength();
			int[] OutLen = new int[1];
			int OutTime = 0;
			tfdev.TFDevApdu(ret_byte, InLen, btOutBuf, OutLen, OutTime);
			ret_byte = new byte[OutLen[0]];
			for (int index = 0; index < OutLen[0]; ++index)
				ret_byte[index] = btOutBuf[index];
			ApduHeader ret_dh = new ApduHeader(ret_byte);
			if (ret_dh.feedback != 0x00)
				return null;

			CipherHeader ret_cidh = new CipherHeader(ret_dh.data);

			return ret_cidh.data;
		} catch (Exception e)
		{
		}

		return null;
	}

	/**
	 * Same exchange as EncData_block, but with PALG_ENC, for ALG_TYPE_PRO data.
	 */
	private byte[] EncData_block_PALG(byte[] pin)
	{
		byte[] btInBuf = pin;

		byte[] btOutBuf = new byte[MAX_BUF_LEN];
		try
		{
			ApduHeader dh = new ApduHeader();
			dh.setData(btInBuf);
			dh.cmd = APDU_CMD_CODE.PALG_ENC.getValue();
			dh.appid = 0x01;
			byte[] ret_byte = dh.toByte();
			int InLen = dh.getLength();
			int[] OutLen = new int[1];
			int OutTime = 0;
			tfdev.TFDevApdu(ret_byte, InLen, btOutBuf, OutLen, OutTime);
			ret_byte = new byte[OutLen[0]];
			for (int index = 0; index < OutLen[0]; ++index)
				ret_byte[index] = btOutBuf[index];
			ApduHeader ret_dh = new ApduHeader(ret_byte);
			if (ret_dh.feedback != 0x00)
				return null;

			CipherHeader ret_cidh = new CipherHeader(ret_dh.data);

			return ret_cidh.data;
		} catch (Exception e)
		{
		}

		return null;
	}

	/**
	 * Same exchange as DecData_block, but with PALG_DEC, for ALG_TYPE_PRO data.
	 */
	private byte[] DecData_block_PALG(byte[] pin)
	{
		byte[] btInBuf = pin;

		byte[] btOutBuf = new byte[MAX_BUF_LEN];
		try
		{
			ApduHeader dh = new ApduHeader();
			dh.setData(btInBuf);
			dh.cmd = APDU_CMD_CODE.PALG_DEC.getValue();
			dh.appid = 0x01;
			byte[] ret_byte = dh.toByte();
			int InLen = dh.getLength();
			int[] OutLen = new int[1];
			int OutTime = 0;
			tfdev.TFDevApdu(ret_byte, InLen, btOutBuf, OutLen, OutTime);
			ret_byte = new byte[OutLen[0]];
			for (int index = 0; index < OutLen[0]; ++index)
				ret_byte[index] = btOutBuf[index];
			ApduHeader ret_dh = new ApduHeader(ret_byte);
			if (ret_dh.feedback != 0x00)
				return null;

			CipherHeader ret_cidh = new CipherHeader(ret_dh.data);

			return ret_cidh.data;
		} catch (Exception e)
		{
		}

		return null;
	}

	/**
	 * Renders bytes as lowercase hex, two characters per byte: {0x0A, 0xFF} becomes "0aff".
	 */
	private String bytesToHexString(byte[] src)
	{
		StringBuilder stringBuilder = new StringBuilder("");
		// Returns null, not "", for null or empty input. Callers that take a substring of the
		// result fall into their catch in this case.
		if (src == null || src.length <= 0)
		{
			return null;
		}
		for (int i = 0; i < src.length; i++)
		{
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			// Integer.toHexString gives one character for values below 16, so a leading zero keeps
			// each byte at two characters.
			if (hv.length() < 2)
			{
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * Reads big-endian unsigned bytes: {0x01, 0x00} is 256, and {0x00, 0x00, 0x01, 0x2C} is 300.
	 * Any length other than 2 or 4 gives 0. A 4-byte value with a top byte of 0x80 or more comes
	 * out negative.
	 */
	private int byteArraytoInt(byte[] byte_data)
	{
		if (byte_data.length == 2)
			return ((byte_data[1] & 0xFF) | ((byte_data[0] & 0xFF) << 8));
		else if (byte_data.length == 4)
			return ((byte_data[3] & 0xFF) | ((byte_data[2] & 0xFF) << 8) | ((byte_data[1] & 0xFF) << 16) | ((byte_data[0] & 0xFF) << 24));
		else
			return 0;
	}

	/**
	 * Writes the value big-endian, most significant byte first: 300 becomes {0x00, 0x00, 0x01,
	 * 0x2C}. This matches the 4-byte branch of byteArraytoInt.
	 */
	private byte[] intToByteArray(int int_data)
	{
		byte[] result = new byte[4];
		result[0] = (byte) ((int_data >> 24) & 0xFF);
		result[1] = (byte) ((int_data >> 16) & 0xFF);
		result[2] = (byte) ((int_data >> 8) & 0xFF);
		result[3] = (byte) (int_data & 0xFF);
		return result;
	}

	/**
	 * Returns a new array holding byte_1 followed by byte_2.
	 */
	private byte[] byteMerger(byte[] byte_1, byte[] byte_2)
	{
		byte[] byte_3 = new byte[byte_1.length + byte_2.length];
		System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
		System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
		return byte_3;
	}

	/**
	 * Joins the segment results in list order into one new array. The first pass sizes the output,
	 * and the second pass copies each item at a running offset.
	 */
	private byte[] byteMerger(ArrayList<byte[]> al)
	{
		int byte_size = 0;
		try
		{
			for (int i = 0; i < al.size(); i++)
			{
				byte[] item = al.get(i);
				byte_size += item.length;
			}
		} catch (Exception e)
		{
			// A missing part, from a failed block, fails the whole.
			return null;
		}

		// With an empty list, byte_size stays 0 and an empty array is returned.
		byte[] byte_3 = new byte[byte_size];
		int byte_index = 0;
		try
		{
			for (int i = 0; i < al.size(); i++)
			{
				byte[] item = al.get(i);

				System.arraycopy(item, 0, byte_3, byte_index, item.length);
				byte_index += item.length;
			}
		} catch (Exception e)
		{
		}

		return byte_3;
	}

	/**
	 * Copies count bytes starting at begin. When src has count bytes or fewer, it returns src
	 * itself, not a copy, and ignores begin. The chunking loops never hit that case with a nonzero
	 * begin, since their begin + count never passes src.length.
	 */
	private byte[] subBytes(byte[] src, int begin, int count)
	{
		// This is how the decrypt and ECC paths leave data untouched when it is already no longer
		// than the recorded length.
		if (src.length <= count)
		{
			return src;
		}

		byte[] bs = new byte[count];
		for (int i = begin; i < begin + count; i++)
			bs[i - begin] = src[i];

		return bs;
	}
}
