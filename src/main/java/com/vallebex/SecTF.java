/*
 * Exposes a device's file system and raw device commands to Java through native methods, after
 * loading two JNI libraries once when the class loads. SecFile shows the call order it follows:
 * initFS, then fopen, fread or fwrite, fclose, and finiFS.
 */
package com.vallebex;

/**
 * 安全TF程序接口库类
 * 
 */
public class SecTF {
	/*
	 * 由于System.loadLibrary方式为不加扩展名加载文件名，所以需要修改jni库的名字，去掉lib前缀
	 * ，如libsectf.so需要改成sectf
	 */
	static {
		try {
			// If the first load fails, the second is skipped; the error is only printed, so a
			// later native call throws UnsatisfiedLinkError.
			System.loadLibrary("SdCryptoStor");
			System.loadLibrary("SecTF");
		} catch (UnsatisfiedLinkError ult) {
			System.err.println("Error: Could not load library" + ult.getMessage());
		}
	}

	public native String getVersion();

	public native String setPath(String Path);

	public native int initFS();

	public native int finiFS();

	public native int formatFS();

	public native int Mkdir(String filename);

	public native int Unlink(String filename);

	public native int isExist(String filename);

	public native int isDir(String filename);

	public native int isFile(String filename);

	/**
	 * SecFile's read paths take a non-negative result as the file length.
	 */
	public native int fopen(String filename, byte mode);

	public native int fclose(String filename);

	/**
	 * Returns bytes read; SecFile stops at zero and treats a negative value as failure.
	 */
	public native int fread(byte[] buffer, int length);

	public native int fwrite(byte[] buffer, int length);

	public native int fseek(int offset);

	public native int ftell();

	public native String entryList(String dir, int mode);

	public native String entryLists(String dir, int mode, int isMore, int count);

	public native int[] getFreeSpace();

	public native boolean tfConfig(int tfconfig, int opt);

	public native int TFDevApdu(byte[] apdu, int dlen, byte[] response, int[] rlen, int ttype);

	public native int TFDevOpen();

	public native int TFDevOpenEx(String path);

	public native void TFDevClose();
}
