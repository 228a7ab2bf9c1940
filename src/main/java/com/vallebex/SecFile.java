package com.vallebex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 安全文件读写类
 * 
 */
public class SecFile {
	// 读取最大限制。
	public static int MAX_READ_BUFFLEN = 1024 * 10;

	// 写入最大限制。
	public static int MAX_WRITE_BUFFLEN = 1024 * 10;

	// 读取记录形式文件最大限制 64K
	public static int RND_FILE_SIZE = 64 * 1024;

	// 读取记录形式文件的缓冲长度。
	public static int RND_READ_BUFFLEN = 512;

	// 文件访问模式及打开方式标志（fopen 的 mode 参数）
	public static byte FA_READ = 0x01; // 以只读的方式打开文件（文件或目录对象必须已经存在）
	/**
	 * FA_OPEN_EXISTING is 0, so OR-ing it with FA_READ still gives 0x01.
	 */
	public static byte FA_OPEN_EXISTING = 0x00; // 以只读的方式打开文件，缺省参数（文件或目录对象必须已经存在）

	public static byte FA_WRITE = 0x02; // 以写的方式打开文件

	public static byte FA_CREATE_NEW = 0x04; // 新建文件（如果文件已经存在则返回FR_EXIST错误。）
	public static byte FA_CREATE_ALWAYS = 0x08; // 新建文件（如果文件已经存在则覆盖原有文件。）
	public static byte FA_OPEN_ALWAYS = 0x10; // 以写的方式打开文件（如果文件已经存在则原有数据保持不变）

	public static byte FA__WRITTEN = 0x20;
	public static byte FA__DIRTY = 0x40;

	// File function return code (FRESULT)
	public static int FR_OK = 0; /* (0) Succeeded */
	public static int FR_DISK_ERR = 1; /* (1) A hard error occured in the low level disk I/O layer */
	public static int FR_INT_ERR = 2; /*
										 * (2) Assertion failed
										 */
	public static int FR_NOT_READY = 3; /*
										 * (3) The physical drive cannot work
										 */
	public static int FR_NO_FILE = 4; /*
										 * (4) Could not find the file
										 */
	public static int FR_NO_PATH = 5; /*
										 * (5) Could not find the path
										 */
	public static int FR_INVALID_NAME = 6; /*
											 * (6) The path name format is invalid
											 */
	public static int FR_DENIED = 7; /*
									 * (7) Acces denied due to prohibited access or directory full
									 */
	public static int FR_EXIST = 8; /*
									 * (8) Acces denied due to prohibited access
									 */
	public static int FR_INVALID_OBJECT = 9; /*
											 * (9) The file/directory object is invalid
											 */
	public static int FR_WRITE_PROTECTED = 10; /* (10) The physical drive is write protected */
	public static int FR_INVALID_DRIVE = 11; /* (11) The logical drive number is invalid */
	public static int FR_NOT_ENABLED = 12; /* (12) The volume has no work area */
	public static int FR_NO_FILESYSTEM = 13; /* (13) There is no valid FAT volume on the physical drive */
	public static int FR_MKFS_ABORTED = 14; /* (14) The f_mkfs() aborted due to any parameter error */
	public static int FR_TIMEOUT = 15; /*
										 * (15) Could not get a grant to access the volume within defined period
										 */
	public static int FR_LOCKED = 16; /* (16) The operation is rejected according to the file shareing policy */
	public static int FR_NOT_ENOUGH_CORE = 17; /*
												 * (17) LFN working buffer could not be allocated
												 */
	public static int FR_TOO_MANY_OPEN_FILES = 18; /*
												 * (18) Number of open files > _FS_SHARE
												 */
	public static int FR_INVALID_PARAMETER = 19; /*
												 * (19) Given parameter is invalid
												 */
	public static int FR_FAIL = 20; // 不明错误。

	// FAT 文件属性。
	public static byte AM_RDO = 0x01; // 只读模式。
	public static byte AM_HID = 0x02; // 隐藏模式。
	public static byte AM_SYS = 0x04; // 系统模式。
	public static byte AM_VOL = 0x08; // 卷名模式。
	/**
	 * 0x0F is RDO, HID, SYS and VOL set together.
	 */
	public static byte AM_LFN = 0x0F; // 长文件名
	public static byte AM_DIR = 0x10; // 目录。
	public static byte AM_ARC = 0x20; // 其他位属。
	/**
	 * Covers all six attribute bits, 0x01 through 0x20.
	 */
	public static byte AM_MASK = 0x3F; // 掩码。

	public int SF_OK = FR_OK;
	public int SF_FAIL = FR_FAIL;

	private SecTF sectf = new SecTF();
	private boolean isMount = false;

	/**
	 * This declares a return type, so it is an ordinary method and not a constructor.
	 */
	public void SecFile() {
	}

	/**
	 * 析构函数
	 */
	@Override
	protected void finalize() {
		// Unmounts when the object is finalized.
		Unmount();
	}

	/**
	 * 挂载文件系统。
	 * 
	 * @return int 返回0表示成功 其他详见错误代码说明。
	 */
	public int Mount() {
		int ret = 0;

		ret = sectf.initFS();
		// isMount is set only when initFS returns 0.
		if (ret == 0) {
			isMount = true;
		}

		return ret;
	}

	/**
	 * 卸载文件系统。
	 * 
	 * @return int 返回0表示成功 其他详见错误代码说明。
	 */
	public int Unmount() {
		int ret = 0;

		// finiFS runs only when mounted, so a repeated Unmount returns 0; isMount stays true after
		// a failed finiFS, so the unmount can be tried again.
		if(isMount){
			ret = sectf.finiFS();		
			if (ret == 0) {
				isMount = false;
			}			
		}
		return ret;
	}

	/**
	 * 格式化TF卡。
	 * 
	 * @return int 返回0表示成功 其他详见错误代码说明。
	 */
	public int Format() {
		int ret = 0;
		try {
			// Format runs between its own Mount and Unmount; a failed formatFS result is returned
			// before Unmount's.
			ret = Mount();
			int format_ret = sectf.formatFS();
			ret = Unmount();
			if (format_ret != 0) {
				ret = format_ret;
			}

		} catch (Exception ex) {
			ret = Unmount();

			return SF_FAIL;
		}
		return ret;
	}

	public int CreateFile(String filename) {
		int ret = 0;
		try {
			Mount();
			// Opening with create-always and closing at once leaves an empty file; the value
			// returned is fclose's.
			ret = sectf.fopen(filename, (byte) (FA_CREATE_ALWAYS | FA_WRITE));
			ret = sectf.fclose(filename);
		} catch (Exception ex) {
			return SF_FAIL;
		}
		return ret;
	}
	
	/**
	 * 写文件
	 * 
	 * @param filename
	 *            String 文件名称。
	 * @param buf_towrite
	 *            byte[] 写入内容。
	 * @return int 返回0表示成功 其他详见错误代码说明。
	 */
	public int WriteFile(String filename, byte[] buf_towrite) {
		int ret = 0;
		try {

			// Each operation mounts first and does not check Mount's return value.
			Mount();
			
			ret = sectf.fopen(filename, (byte) (FA_CREATE_ALWAYS | FA_WRITE));

			byte[] dst_buf;
			// Buffers up to and including MAX_WRITE_BUFFLEN go out in a single fwrite call.
			if (buf_towrite.length > MAX_WRITE_BUFFLEN) {
				int total_len = buf_towrite.length;
				while (total_len > 0) {
					if (total_len >= MAX_WRITE_BUFFLEN) {
						dst_buf = new byte[MAX_WRITE_BUFFLEN];
						// buf_towrite.length - total_len is the count already written, so it is
						// the offset of the next chunk: 0, 10240, 20480 in the example.
						System.arraycopy(buf_towrite, buf_towrite.length - total_len, dst_buf, 0,
								MAX_WRITE_BUFFLEN);
					} else {
						dst_buf = new byte[total_len];
						System.arraycopy(buf_towrite, buf_towrite.length - total_len, dst_buf, 0,
								total_len);
					}
					
					ret = sectf.fwrite(dst_buf, dst_buf.length);
					if (ret < 0) {
						break;
					}

					// The last chunk drives total_len to zero or below, which ends the loop; a
					// 25000-byte buffer is written as 10240, 10240 and 4520 bytes.
					total_len = total_len - MAX_WRITE_BUFFLEN;
				}

			} else {
				ret = sectf.fwrite(buf_towrite, buf_towrite.length);

			}

			int close_ret = sectf.fclose(filename);
			ret = ret < 0 ? SF_FAIL : close_ret;
		} catch (Exception ex) {
			// 在 "Formatting"的情况怎么处理？？
			return SF_FAIL;
		}

		return ret;
	}

	/**
	 * 写文件(带进度条。)
	 * 
	 * @param filename
	 *            String 文件名称。
	 * @param src_filepath
	 *            String 源文件的绝对路径名。
	 * @param progresshandler
	 *            Handler 页面进度条处理对象。
	 * @return int 返回0表示成功 其他详见错误代码说明。
	 */
	public int WriteFile(String filename, String src_filepath, Handler progresshandler) {
		int ret = 0;
		try {
			FileInputStream fin = new FileInputStream(src_filepath);
			int flength = fin.available();

			Mount();
			ret = 0;
			int ret_tmp = 0;
			// 0x08 | 0x02 gives mode 0x0A, which per the flag comments replaces any existing file.
			ret_tmp = sectf.fopen(filename, (byte) (FA_CREATE_ALWAYS | FA_WRITE));
			if (ret_tmp != 0) {
				try {
					fin.close();
					ret = sectf.fclose(filename);
				} catch (Exception ex_close) {
					ex_close.printStackTrace();
				}

				// A failed fopen delegates with retry_count 0, so exactly one more attempt is
				// made, and a second open failure returns SF_FAIL.
				return WriteFile(filename, src_filepath, progresshandler, 0);
			}

			byte[] file_buffer;
			if (flength > MAX_WRITE_BUFFLEN) {
				int total_len = flength;
				while (total_len > 0) {
					byte[] dst_buf;
					if (total_len >= MAX_WRITE_BUFFLEN) {
						dst_buf = new byte[MAX_WRITE_BUFFLEN];
						fin.read(dst_buf, 0, MAX_WRITE_BUFFLEN);
					} else {
						dst_buf = new byte[total_len];
						fin.read(dst_buf, 0, total_len);
					}
					ret = sectf.fwrite(dst_buf, dst_buf.length);

					// Only a negative fwrite result counts as failure; zero or positive values let
					// the copy go on.
					if (ret < 0) {
						// 失败
						try {
							fin.close();
							ret = sectf.fclose(filename);
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						// A negative fwrite result restarts the whole copy with retry_count 1, so
						// up to two further full attempts; FA_CREATE_ALWAYS recreates the target
						// each time.
						return WriteFile(filename, src_filepath, progresshandler, 1);
					}

					total_len = total_len - MAX_WRITE_BUFFLEN;

					Message msg1 = new Message();
					msg1.what = 1;
					Bundle bundle = new Bundle();
					// 100L widens the product to long so large files do not overflow int; for
					// 25000 bytes the first chunk reports (25000 - 14760) * 100 / 25000 = 40.96.
					double progress_num = (float) ((flength - Math.max(total_len, 0)) * 100L) / flength;
					bundle.putString("progress_data", "写入 ..." + numFormat(progress_num) + "%");
					msg1.setData(bundle);
					progresshandler.sendMessage(msg1);
				}
			} else {
				file_buffer = new byte[flength];
				fin.read(file_buffer);

				ret = sectf.fwrite(file_buffer, file_buffer.length);
			}

			fin.close();
			int close_ret = sectf.fclose(filename);
			ret = ret < 0 ? SF_FAIL : close_ret;
		} catch (Exception ex) {
			// 在 "Formatting"的情况怎么处理？？
			return SF_FAIL;
		}
		return ret;
	}

	/**
	 * 写文件(尝试最多一次。)
	 * 
	 * @param filename
	 *            String 文件名称。
	 * @param src_filepath
	 *            String 源文件的绝对路径名。
	 * @param progresshandler
	 *            Handler 页面进度条处理对象。
	 * @param retry_count
	 *            int 重试次数。
	 * @return int 返回0表示成功 其他详见错误代码说明。
	 */
	private int WriteFile(String filename, String src_filepath, Handler progresshandler, int retry_count) {

		int ret = 0;
		try {
			FileInputStream fin = new FileInputStream(src_filepath);
			int flength = fin.available();

			Mount();
			ret = 0;
			int ret_tmp = 0;
			ret_tmp = sectf.fopen(filename, (byte) (FA_CREATE_ALWAYS | FA_WRITE));
			if (ret_tmp != 0) {
				// 有可能已经存在文件等其他原因。
				try {
					fin.close();
					ret = sectf.fclose(filename);
				} catch (Exception ex_close) {
					ex_close.printStackTrace();
				}

				// 重试次数用完则放弃。
				if (retry_count <= 0) {
					return SF_FAIL;
				}
				return WriteFile(filename, src_filepath, progresshandler, retry_count - 1);
			}

			byte[] file_buffer;
			if (flength > MAX_WRITE_BUFFLEN) {
				int total_len = flength;
				while (total_len > 0) {
					byte[] dst_buf;
					if (total_len >= MAX_WRITE_BUFFLEN) {
						dst_buf = new byte[MAX_WRITE_BUFFLEN];
						fin.read(dst_buf, 0, MAX_WRITE_BUFFLEN);
					} else {
						dst_buf = new byte[total_len];
						fin.read(dst_buf, 0, total_len);
					}
					ret = sectf.fwrite(dst_buf, dst_buf.length);

					if (ret < 0) {
						// 失败
						if (retry_count <= 0) {
							// 失败第2次。
							fin.close();
							sectf.fclose(filename);
							return SF_FAIL;
						} else {
							// 失败第1次
							try {
								fin.close();
								ret = sectf.fclose(filename);
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							retry_count = retry_count - 1;
							return WriteFile(filename, src_filepath, progresshandler, retry_count);
						}
					}

					total_len = total_len - MAX_WRITE_BUFFLEN;

					Message msg1 = new Message();
					msg1.what = 1;
					Bundle bundle = new Bundle();
					double progress_num = (float) ((flength - Math.max(total_len, 0)) * 100L) / flength;
					bundle.putString("progress_data", "写入 ..." + numFormat(progress_num) + "%");
					msg1.setData(bundle);
					progresshandler.sendMessage(msg1);
				}
			} else {
				file_buffer = new byte[flength];
				fin.read(file_buffer);

				ret = sectf.fwrite(file_buffer, file_buffer.length);
			}

			try {
				fin.close();

				int close_ret = sectf.fclose(filename);
				ret = ret < 0 ? SF_FAIL : close_ret;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			// 在 "Formatting"的情况怎么处理？？
			ex.printStackTrace();
			return SF_FAIL;
		}
		return ret;
	}

	/**
	 * 读取文件
	 * 
	 * @param filename
	 *            String 文件名称。
	 * @return byte[] 文件内容，失败时返回null。
	 */
	public byte[] ReadFile(String filename) {
		// 非常大的文件怎么处理？？？
		byte[] buf_toreturn = new byte[0];
		// 最终返回的字节数组。
		try {
			Mount();

			int ret = 0;
			ret = sectf.fopen(filename, (byte) (FA_OPEN_EXISTING | FA_READ));

			int buf_len = 0;
			// Reads until fread returns 0; a negative return makes new byte[buf_len] throw, and
			// the catch closes the file and returns null.
			do {
				byte[] buf_tmp = new byte[MAX_READ_BUFFLEN];
				buf_len = sectf.fread(buf_tmp, MAX_READ_BUFFLEN);
				byte[] buf_toread = new byte[buf_len];
				System.arraycopy(buf_tmp, 0, buf_toread, 0, buf_len);

				// Each merge allocates a new array of the combined length and copies both parts.
				buf_toreturn = byteMerger(buf_toreturn, buf_toread);
			} while (buf_len > 0);

			ret = sectf.fclose(filename);

		} catch (Exception ex) {
			// Any exception means the file was not read whole, so nothing is returned.
			sectf.fclose(filename);
			return null;
		}
		return buf_toreturn;
	}

	/**
	 * 读取文件(带进度条。)
	 * 
	 * @param filename
	 *            String 文件名称。
	 * @param dst_filepath
	 *            String 目标区域的文件的绝对路径名。
	 * @param progresshandler
	 *            Handler 页面进度条处理对象。
	 * @return int 返回0表示成功 其他详见错误代码说明。
	 */
	public int ReadFile(String filename, String dst_filepath, Handler progresshandler) {
		try {
			FileOutputStream fout = new FileOutputStream(dst_filepath);
			Mount();
			int ret = 0;

			// In the read path fopen's result is used as the file length; a negative value means
			// the open failed.
			int flength = sectf.fopen(filename, (byte) (FA_OPEN_EXISTING | FA_READ));
			if (flength < 0) {
				try {
					fout.close();
					ret = sectf.fclose(filename);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return ReadFile(filename, dst_filepath, progresshandler, 0);
			}

			int file_offset = 0;

			int buf_len = 0;
			// An empty file (flength 0) never enters the loop, so the destination file is left
			// empty.
			while (file_offset < flength) {
				try {
					byte[] buf_tmp = new byte[MAX_READ_BUFFLEN];
					buf_len = sectf.fread(buf_tmp, MAX_READ_BUFFLEN);
					// A short or failed read closes both files and starts over with one retry
					// left; reopening the FileOutputStream truncates the destination, so the copy
					// restarts from byte 0.
					if (buf_len <= 0) {
						// 异常处理。
						try {
							fout.close();
							ret = sectf.fclose(filename);
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						return ReadFile(filename, dst_filepath, progresshandler, 1);
					}

					fout.write(buf_tmp, 0, buf_len);
					fout.flush();

					file_offset = file_offset + buf_len;

					Message msg1 = new Message();
					msg1.what = 1;
					Bundle bundle = new Bundle();
					// After the first 10240 bytes of a 25000-byte file this yields 40.96.
					double progress_num = (float) (file_offset * 100L) / flength;
					bundle.putString("progress_data", "读取 ..." + numFormat(progress_num) + "%");
					msg1.setData(bundle);
					progresshandler.sendMessage(msg1);
				} catch (Exception ex) {
					sectf.fclose(filename);
					fout.close();
					return SF_FAIL;
				}
			}

			// The return value is fclose's result, taken before the destination is flushed and
			// closed.
			ret = sectf.fclose(filename);
			fout.flush();
			fout.close();

			return ret;
		} catch (Exception ex) {
			return SF_FAIL;
		}
	}

	/**
	 * 读取文件(尝试最多一次。)
	 * 
	 * @param filename
	 *            String 文件名称。
	 * @param dst_filepath
	 *            String 目标区域的文件的绝对路径名。
	 * @param progresshandler
	 *            Handler 页面进度条处理对象。
	 * @param retry_count
	 *            int 重试次数。
	 * @return int 返回0表示成功 其他详见错误代码说明。
	 */
	private int ReadFile(String filename, String dst_filepath, Handler progresshandler, int retry_count) {
		try {
			FileOutputStream fout = new FileOutputStream(dst_filepath);

			int flength = 0;
			Mount();
			int ret = 0;

			flength = sectf.fopen(filename, (byte) (FA_OPEN_EXISTING | FA_READ));
			if (flength < 0) {
				// 异常处理。
				try {
					fout.close();
					ret = sectf.fclose(filename);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// 重试次数用完则放弃。
				if (retry_count <= 0) {
					return SF_FAIL;
				}
				// With retry_count at 0 an open failure gives SF_FAIL, otherwise one more attempt
				// is made.
				return ReadFile(filename, dst_filepath, progresshandler, retry_count - 1);
			}

			int file_offset = 0;

			int buf_len = 0;
			while (file_offset < flength) {
				try {
					byte[] buf_tmp = new byte[MAX_READ_BUFFLEN];
					buf_len = sectf.fread(buf_tmp, MAX_READ_BUFFLEN);
					if (buf_len <= 0) {
						if (retry_count <= 0) {
							// 失败第2次。
							fout.close();
							sectf.fclose(filename);
							return SF_FAIL;
						} else {
							// 失败第1次
							try {
								fout.close();
								ret = sectf.fclose(filename);
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							retry_count = retry_count - 1;
							return ReadFile(filename, dst_filepath, progresshandler, retry_count);
						}
					}

					fout.write(buf_tmp, 0, buf_len);
					fout.flush();

					file_offset = file_offset + buf_len;

					Message msg1 = new Message();
					msg1.what = 1;
					Bundle bundle = new Bundle();
					double progress_num = (float) (file_offset * 100L) / flength;
					bundle.putString("progress_data", "读取 ..." + numFormat(progress_num) + "%");
					msg1.setData(bundle);
					progresshandler.sendMessage(msg1);
				} catch (Exception ex) {
					sectf.fclose(filename);
					fout.close();
					return SF_FAIL;
				}

			}

			ret = sectf.fclose(filename);
			fout.flush();
			fout.close();

			return ret;
		} catch (Exception ex) {
			return SF_FAIL;
		}
	}

	/**
	 * 两个字节型数组合并处理。
	 * 
	 * @param byte_1
	 *            byte[] 字节型数组1。
	 * @param byte_2
	 *            byte[] 字节型数组2。
	 * @return byte[] 合并后的字节型数组。
	 */
	private static byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
		// 合并的数据长度。

		int byte_len = byte_1.length + byte_2.length;

		byte[] byte_3 = new byte[byte_len];

		System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
		System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);

		return byte_3;
	}

	/**
	 * 删除指定文件。
	 * 
	 * @param filename
	 *            String 文件名称。
	 * @return int 返回0表示成功 其他详见错误代码说明。
	 */
	public int DeleteFile(String filename) {

		try {
			Mount();

			return sectf.Unlink(filename);
		} catch (Exception ex) {
			return SF_FAIL;
		}
	}

	/**
	 * 读取目录数据。
	 * 
	 * @param dir
	 *            String 目录名称。
	 * @return String 读取到的数据内容。
	 */
	public String ReadDir(String dir) {
		String str_toreturn = "";
		try {
			Mount();

			str_toreturn = sectf.entryList(dir, 0);

		} catch (Exception ex) {
			return str_toreturn;
		}
		return str_toreturn;
	}

	/**
	 * 读取目录数据。
	 * 
	 * @param dir
	 *            String 目录名称。
	 * @param isMore
	 *            int 传给 entryLists 的 isMore 参数。
	 * @param count
	 *            int 传给 entryLists 的 count 参数。
	 * @return String 读取到的数据内容。
	 */
	public String ReadDir(String dir, int isMore, int count) {
		String str_toreturn = "";
		try {
			Mount();

			str_toreturn = sectf.entryLists(dir, 0, isMore, count);

		} catch (Exception ex) {
			return str_toreturn;
		}
		return str_toreturn;
	}

	/**
	 * 把数值格式化为指定长度、前补0的字符串。
	 * 
	 * @param int_data
	 *            int 任意数值。
	 * @param str_size
	 *            int 长度。
	 * @return String 返回长度为str_size位的数值字符串。
	 */
	private String intToRNDFileNumber(int int_data, int str_size) {
		// intToRNDFileNumber(7, 4) gives "0007"; longer values are not cut, so (12345, 4) gives
		// "12345".
		return String.format("%0" + String.valueOf(str_size) + "d", int_data);
	}

	/**
	 * 数值字符串转整数。
	 * 
	 * @param str_number
	 *            String 数值字符串。
	 * @return int int_data 任意数值。
	 */
	private int RNDFileNumberToInt(String str_number) {
		// Leading zeros are accepted, "0007" gives 7; non-numeric text throws
		// NumberFormatException.
		return Integer.parseInt(str_number);
	}

	/**
	 * 整数转为4字节的字节数组（高位在前）。
	 * 
	 * @param int_data
	 *            int 任意数值。
	 * @return byte[] 4位的字节型数组。
	 */
	private byte[] intToByteArray(int int_data) {
		byte[] result = new byte[4];
		// High byte first: 258 (0x00000102) becomes {0x00, 0x00, 0x01, 0x02}.
		result[0] = (byte) ((int_data >> 24) & 0xFF);
		result[1] = (byte) ((int_data >> 16) & 0xFF);
		result[2] = (byte) ((int_data >> 8) & 0xFF);
		result[3] = (byte) (int_data & 0xFF);
		return result;
	}

	/**
	 * 字节数组转16进制字符串。
	 * 
	 * @param src
	 *            byte[] 字节型数组。
	 * @return String 16进制字符串。
	 */
	private String bytesToHexString(byte[] src) {
		String hv;
		StringBuilder stringBuilder = new StringBuilder("");
		// Null or empty input returns null, not an empty string.
		if (src == null || src.length <= 0) {
			return null;
		}

		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			hv = Integer.toHexString(v);
			// Pads single-digit values, so {0x0A, 0xFF} gives "0aff".
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * 字节数组的合并。
	 * 
	 * @param al
	 *            ArrayList<byte[]> 字节数组的集合。
	 * @return byte[] 字节型数组。
	 */
	private byte[] byteMerger(ArrayList<byte[]> al) {
		// Element lengths are summed first, then copied; a null element throws, the exception is
		// swallowed, and the result holds only the elements before it.
		int byte_size = 0;
		try {
			for (int i = 0; i < al.size(); i++) {
				byte[] byte_item = al.get(i);
				byte_size = byte_size + byte_item.length;
			}
		} catch (Exception e) {
		}

		byte[] byte_3 = new byte[byte_size];
		int byte_index = 0;
		try {
			for (int i = 0; i < al.size(); i++) {
				byte[] byte_item = al.get(i);
				System.arraycopy(byte_item, 0, byte_3, byte_index, byte_item.length);
				byte_index = byte_index + byte_item.length;
			}

		} catch (Exception e) {
		}
		return byte_3;
	}

	/**
	 * 分割比特字节(对分割数据进行截取，前闭后开)。
	 * 
	 * @param src
	 *            byte[] 字节数组。
	 * @param begin
	 *            int 开始位置。
	 * @param count
	 *            int 截取长度。
	 * @return byte[] 字节数组。
	 */
	private byte[] subBytes(byte[] src, int begin, int count) {
		// When count is at least src.length, src itself is returned, not a copy, and begin is
		// ignored; for a 5-byte array, subBytes(src, 2, 5) gives all 5 bytes.
		if (src.length <= count) {
			return src;
		}
		byte[] bs = new byte[count];
		// Copies the range begin to begin + count; a range past the end of src throws
		// ArrayIndexOutOfBoundsException.
		for (int i = begin; i < begin + count; i++)
			bs[i - begin] = src[i];
		return bs;
	}

	/**
	 * 将byte数据转为整形数据
	 * 
	 * @param byte_data
	 *            byte[] 字节数组(长度为2,4的有效。)。
	 * @return int 整型数据
	 */
	private int byteArraytoInt(byte[] byte_data) {
		// Big-endian and unsigned for two bytes, {0x01, 0x02} gives 258; with four bytes the top
		// byte sets the sign, so all 0xFF gives -1. Other lengths give 0, the same as a real zero.
		if (byte_data.length == 2) {
			return (byte_data[1] & 0xff) | ((byte_data[0] & 0xff) << 8);
		} else if (byte_data.length == 4) {
			return (byte_data[3] & 0xff) | (byte_data[2] & 0xff) << 8 | (byte_data[1] & 0xff) << 16
					| (byte_data[0] & 0xff) << 24;
		} else {
			return 0;
		}

	}

	/**
	 * 进度条处理时，当前进度数值格式。
	 * 
	 * @param num
	 *            double 数据进度。
	 * @return String 保留两位小数的进度字符串。
	 */
	private String numFormat(double num)

	{

		// "#.00" always keeps two decimals but drops a zero integer part: 40.96 gives "40.96", 0.5
		// gives ".50".
		DecimalFormat df = new DecimalFormat("#.00");

		return df.format(num);

	}

}
