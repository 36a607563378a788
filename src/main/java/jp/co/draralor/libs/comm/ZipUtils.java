/*
 * Extracts zip archives from a file or a stream into a directory and returns {files written, bytes
 * written}. Every overload ends in the three-argument decode, which either flattens entries to
 * their base names or keeps their folders. It skips any entry whose resolved path leaves the
 * target directory. Errors are printed and stop extraction, but the counts reached so far are
 * returned.
 */
package jp.co.draralor.libs.comm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.draralor.common.utils.LogEx;

public class ZipUtils {
	private static final int BUFFER_SIZE = 1024 * 100;
	private static int logId;
	
	public static void setLogId(int _logId) {
		logId = _logId;
	}
	
	/* 解凍 */
	public static int[] decode(String fileName, String dir) {
		int[] result = new int[] {0, 0};

		try {
			File file = new File( fileName );
			InputStream fin = new FileInputStream( file );
			// Closing the ZipInputStream inside decode also closes this file stream.
			result = decode(fin, dir);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/* インプットストリームを解凍 */
	public static int[] decode(InputStream fin, String dir) {
		return decode(fin, dir, false);
	}
	/* インプットストリームを解凍 */
	public static int[] decode(InputStream fin, String dir, boolean includePath) {
		int[] result = new int[] {0, 0};
		
		ZipInputStream zin = null;
		try {
			LogEx.putLogF(logId, "Zip Extracting: zip=%d", fin.available());
			zin = new ZipInputStream(new BufferedInputStream(fin));
			ZipEntry ze = null;
			byte[] buffer = new byte[BUFFER_SIZE];

			// エントリが存在する限り処理を持続
	
			while ((ze = zin.getNextEntry()) != null) {
				// Directory entries are skipped; when includePath is true, folders are made from
				// the paths of file entries instead.
				if(ze.isDirectory()) continue;
				
		        String[] fileNames = ze.getName().split(File.separator, -1);
				String fileName;
		        if(includePath == false) {
					// Without paths, "a/b/c.txt" is written as dir/c.txt, so entries that share a
					// base name overwrite each other.
					fileName = dir + File.separator + fileNames[fileNames.length-1];
					// An entry such as "../x" resolves outside dir and is skipped.
					if(!isInsideDir(dir, fileName)) continue;
				} else {
					fileName = dir + File.separator + ze.getName();
					if(!isInsideDir(dir, fileName)) continue;
			        String path = dir;
			        // Builds dir plus every component except the last, so "a/b/c.txt" gives
			        // dir/a/b, and creates that folder if it does not exist.
			        for(int i =0; i< fileNames.length-1; i++) {
						path = path + File.separator + fileNames[i];
			        }
			        File pathFile = new File(path);
					if( pathFile.exists() == false ) {
						pathFile.mkdirs();
					}
				}
				LogEx.putLogF(logId, "Zip Extracting: %s %s", ze.toString(), fileName);
				FileOutputStream fileOutput = new FileOutputStream(fileName);
				BufferedOutputStream bufferOut = new BufferedOutputStream(fileOutput, BUFFER_SIZE);
				// A file is counted as soon as it is opened, before its data is copied.
				result[0]++;
				
				try {
					int count;
					while ((count = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
						bufferOut.write(buffer, 0, count);
						result[1] += count;
					}
					bufferOut.flush();
				} finally {
					bufferOut.close();
				}
		    }
			zin.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(zin != null) {
				try {
					zin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/* 展開先ディレクトリ配下かどうか */
	private static boolean isInsideDir(String dir, String fileName) throws IOException {
		// Compares canonical paths with a trailing separator, so "/out/x" counts as inside "/out"
		// but "/outer/x" does not. An IOException here ends the whole extraction.
		String base = new File(dir + File.separator).getCanonicalPath();
		if(!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		String target = new File(fileName).getCanonicalPath();
		return target.startsWith(base);
	}
}
