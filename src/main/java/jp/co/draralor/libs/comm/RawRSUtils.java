/*
 * Reads raw resources of the app package by resource name or id, and can copy one to a file. Name
 * lookups go through getIdentifier, and an id of 0 means not found, which every path turns into
 * null or 0.
 */
package jp.co.draralor.libs.comm;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class RawRSUtils {

	/**
	 * Returns the resource size even if the file write fails. Returns 0 only when the resource is
	 * missing or empty.
	 */
	public static int writeToFile(Context context, String resName, String outFile) {
		byte[] bytes = getBytes(context, resName);
		if(bytes == null) return 0;
		
		try {
			FileOutputStream stream = new FileOutputStream(outFile);
			try {
				stream.write(bytes);
			} finally {
				stream.close();
			}
		} catch (IOException e) {
		}
		return bytes.length;
		
	}

	public static InputStream getStream(Context context, String resName) {
		int id = context.getResources().getIdentifier(resName, "raw", context.getPackageName());
		return getStream(context, id);
	}

	public static InputStream getStream(Context context, int resId) {
		if (resId == 0) return null;
		return context.getResources().openRawResource(resId );
	}

	public static byte[] getBytes(Context context, String resName) {
		int id = context.getResources().getIdentifier(resName, "raw", context.getPackageName());
		return getBytes(context, id);
	}

	/**
	 * Uses a 1 MiB buffer, or the stream's available() count if that is larger, and one read call,
	 * then trims the array to the bytes read; a 300-byte resource gives a 300-byte array.
	 */
	public static byte[] getBytes(Context context, int resId) {
		InputStream stream = getStream(context, resId);
		if (stream == null) return null;
		
		int bufferSize = 1024*1024;
		try {
			if (bufferSize < stream.available()) {
				bufferSize = stream.available();
			}
			byte[] bytes = new byte[bufferSize];
			int readSize = stream.read(bytes, 0, bufferSize);
			// A read of -1 at end of stream becomes an empty array instead of a negative copy
			// length.
			if (readSize < 0) readSize = 0;
			stream.close();
			return Arrays.copyOf(bytes, readSize);
		} catch (IOException e) {
			return null;
		}
	}

}
