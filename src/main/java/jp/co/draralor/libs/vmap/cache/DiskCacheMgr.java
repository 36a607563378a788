/*
 * Stores map tile data and a map definition blob as files under the app cache directory, and keeps
 * a running file count and byte total in static fields. init must run first, because it sets the
 * root paths that every other method builds on and recounts the files already on disk. Writes go
 * to a temp file that is then renamed into place; the totals rise on each successful rename and
 * fall on each successful delete. When the total reaches the cap, addMapCache starts a background
 * thread that deletes the oldest files first. Map definition bytes are passed to
 * VMapLib.loadMapDef, and some return codes clear the tile files.
 */
package jp.co.draralor.libs.vmap.cache;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.libs.vmap.VMapLib;

public class DiskCacheMgr 
{
	//最大容量(500MB)
	private static final int				MAX_CACHE_SIZE	= 1024 * 1024 * 500;
	private static final String 			TMP_FILE		= ".tmp";
	private static final String 			BIN_FILE		= ".bin";
	private static final int 				IO_BUFFER_SIZE 	= 1024*1024;
	/**
	 * Running totals of cache files and bytes, excluding mapdata.def; init recomputes them from
	 * disk and writes and deletes adjust them.
	 */
	private static long 					cacheCnt 		= 0;
	private static long 					cacheSize 		= 0;
	/**
	 * Set while an over-cap cleanup thread is pending or running, so repeated addMapCache calls
	 * start only one.
	 */
	private static volatile boolean			fileClear		= false;
	private static String 					cacheFilePath 	= null;
	private static String 					mapdefFilePath 	= null;
	
	public static void init(Context context)
	{
		File cacheDir = getDiskCacheDir(context);
		// Example: with cache dir /x/cache, tiles live under /x/cache/mapdata/ and the definition
		// at /x/cache/mapdata/mapdef/mapdata.def.
		cacheFilePath = cacheDir.getPath() + File.separator + "mapdata" + File.separator;

		mapdefFilePath = cacheFilePath + "mapdef" + File.separator + "mapdata.def";
		
		calcCacheSize(new File(cacheFilePath));
		
		LogEx.putLogF(VMapLib.logIdCache, "cache.init cnt=%,d size=%,d path=%s", cacheCnt, cacheSize, cacheFilePath);
	}
	
	//地図データの古いファイルを削除
	public static void deleteOutdatedFiles()
	{
		if(cacheFilePath != null)
		{
			// The directory walk runs on its own thread so the caller is not blocked.
			new Thread(new Runnable(){
				@Override
				public void run() 
				{
					//1年以上
					int deleteTime = 365;
					deleteFiles(new File(cacheFilePath), deleteTime);
				}
			}).start();
		}
	}

	private static void deleteFiles(File path, int deleteDt)
	{
		File[] entries = path.listFiles();
		if (entries == null)
		{
			return;
		}
	    // 24L forces long arithmetic: 365 days is 31,536,000,000 ms, which does not fit in an int.
	    long delTime = System.currentTimeMillis() - deleteDt * 24L * 60L * 60L * 1000L;

	    for(File entry: entries)
	    {
	    	if(entry.isDirectory())
	    	{
	    		deleteFiles(entry, deleteDt);
	    	}
	    	else
	    	{
	    		// deleteDt <= 0 removes every file regardless of age, which is how clearCache
	    		// passes 0. Directories themselves are kept.
	    		if(!entry.getName().equals("mapdata.def") && (deleteDt <=0 || entry.lastModified() <= delTime))
	    		{
	    			LogEx.putVerboseLogF(VMapLib.logIdCache, "cache.del: %s file_size=%,d cnt=%,d size=%,d", entry.getAbsolutePath(), entry.length(), cacheCnt, cacheSize);
	    			
	    			// The length is read before deleting, since a deleted file reports length 0.
	    			long fileSize = entry.length();
	    			if(entry.delete())
	    			synchronized(DiskCacheMgr.class)
	    			{
		    			cacheCnt--;
		    			cacheSize-=fileSize;	    				
	    			}
	    			
	    		}
	    	}
	    }
	}
	
	public static void clearCache()
	{
		try 
		{
			if(cacheFilePath != null)
			{
				deleteFiles(new File(cacheFilePath), 0);

				LogEx.putLogF(VMapLib.logIdCache, "clearCache cnt=%d size=%d", cacheCnt,cacheSize);
			}
		} 
		catch (Exception e) 
		{
			LogEx.putLogF(VMapLib.logIdCache, "err: %s", e.toString());
		}
	}
	
	public static boolean cacheFileExists(int scale, int x, int y)
	{
		String filePath = getMapCacheFilePath(scale, x, y);
		return fileExists(filePath, false);
	}
	
	public static boolean mapDefFileExists()
	{
		return fileExists(mapdefFilePath, false);
	}
	
	private static boolean fileExists(String filePath, boolean updLastModified)
	{
		File f = new File(filePath);
		if(f.exists())
		{
			// A zero-length file counts as absent, so an empty tile is never returned.
			boolean sizeCheckRes = (f.length() > 0);

			if(updLastModified)
			{
				//最終アクセス日時を変更することで新しいファイルとする
				f.setLastModified(System.currentTimeMillis());
			}
			
			return sizeCheckRes;
		}
		
		return (false);
	}
	
	/**
	 * Returns null if the file cannot be opened or read.
	 */
	private static byte[] readFile(String filePath)
	{
		byte[] data = null;
		FileInputStream fis = null;
		
		try 
		{
			fis = new FileInputStream(new File(filePath));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			byte[] buffer = new byte[IO_BUFFER_SIZE];
			int index;
			
			while ( (index = fis.read(buffer)) != -1 )
			{
				out.write(buffer, 0, index);
			}
			data = out.toByteArray();
			out.close();
		}
		catch(FileNotFoundException fe)
		{
			LogEx.putLogF(VMapLib.logIdCache, "err: %s", fe.toString());
		}
		catch(IOException e)
		{
			LogEx.putLogF(VMapLib.logIdCache, "err: %s", e.toString());
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(IOException e){}				
			}
		}
		
		return data;
	}
	
	//一時ファイルに書き込んでから目的のパスへ移動する
	private static void write(String filePath, byte[] data)
	{
	    byte[] b =data;
	    
		FileOutputStream fos = null;
		// A random UUID name keeps concurrent writers from sharing one temp file.
		String fileName = cacheFilePath + "tmp" + File.separator + UUID.randomUUID().toString() + TMP_FILE;

		File f = new File(fileName);
		createParentDir(f);
		boolean written = false;

		try 
		{
			fos = new FileOutputStream(f);
			fos.write(b);
			written = true;
		}
		catch(FileNotFoundException fe)
		{
			LogEx.putLogF(VMapLib.logIdCache, "err: %s", fe.toString());
		}
		catch(IOException e)
		{
			LogEx.putLogF(VMapLib.logIdCache, "err: %s", e.toString());
		}
		finally
		{
			if(fos != null)
			{
				try
				{
					fos.close();
				}
				catch(IOException e){}				
			}
			
			// Only a completely written, non-empty temp file is moved into place, and the totals
			// count it only if the rename succeeds.
			if(written && f.exists() && f.length() > 0)
			{
				File newF = new File(filePath);
				
				//ディレクトリが存在しない場合は作成
				createParentDir(newF);
				
				boolean rnRes = f.renameTo(newF);
				LogEx.putVerboseLogF(VMapLib.logIdCache, fileName + " ->" + filePath + ":" + rnRes);
				
				// The definition file is left out of the totals, matching getAllCacheFile, which
				// skips it too.
				if(rnRes && !filePath.equals(mapdefFilePath))
				{
					synchronized(DiskCacheMgr.class)
					{
						cacheCnt++;
						cacheSize+=newF.length();
					}
				}
			}
			else
			{
				// Removes a failed or empty temp file so it is not left behind.
				f.delete();
			}
		}
	}	
	
	private static String getMapCacheFilePath(int scale, int x, int y)
	{
		// Example: scale 12, x 3640, y 1612 gives <root>12/3640_1612.bin.
		return cacheFilePath + scale + File.separator + x + "_" + y + BIN_FILE;
	}

	public static void loadMapDefCache()
	{
		//エンジンにセット
		if(mapDefFileExists())
		{
			byte[] b = readFile(mapdefFilePath);
			if(b!= null)
			{
				ByteBuffer mapdef = ByteBuffer.allocateDirect(b.length);
				mapdef.put(b);
				
				// Mode 0 loads the definition saved on disk. A nonzero result clears the tile
				// files, but mapdata.def survives because deleteFiles skips that name.
				int ret = VMapLib.loadMapDef(0, mapdef);
				
				LogEx.putVerboseLogF(VMapLib.logIdCache, "loadMapDefCache:" + ret);

				if(ret != 0)
				{
					//Cacheをクリア
					clearCache();
				}
			}
		}
	}
	
	public static void loadMapDef(byte[] mapDef)
	{
		try
		{
			LogEx.putLogF(VMapLib.logIdCache, "cache.loadMapDef " + VMapLib.URL_MAPDATA_DEF);

			ByteBuffer mapdef = ByteBuffer.allocateDirect(mapDef.length);
			mapdef.put(mapDef);
			
			// Mode 1 loads a freshly received definition. A result of 1 clears the tiles, and the
			// new bytes are then saved as mapdata.def either way. A null array throws before
			// anything is written.
			int ret = VMapLib.loadMapDef(1, mapdef);

			LogEx.putLogF(VMapLib.logIdCache, "loadMapDef:" + ret);
			
			if(ret == 1)
			{
				clearCache();
			}
			
			write(mapdefFilePath, mapDef);
		}
		catch(Exception e)
		{
			LogEx.putLogF(VMapLib.logIdCache, "err: %s", e.toString());
		}		
	}

	public static void addMapCache(int scale, int x, int y, byte[] b)
	{
		// The check runs before the write. At exactly 500MB (524,288,000 bytes) it starts cleanup,
		// but the thread's <= test then deletes nothing.
		if(cacheSize >= MAX_CACHE_SIZE)
		{
			clearOverCache();
		}
		
		
		String filePath = getMapCacheFilePath(scale, x, y);

		write(filePath, b);

		LogEx.putVerboseLogF(VMapLib.logIdCache, "cache.add: %d_%d_%d file_size=%,d cnt=%,d size=%,d", scale, x, y, b.length, cacheCnt,cacheSize);
	}
	
	public static byte[] getMapCache(int scale, int x, int y)
	{
		byte[] ret = null;
		String filePath = getMapCacheFilePath(scale, x, y);

		// Passing true refreshes the modified time on a hit. This keeps tiles that are read often
		// out of oldest-first eviction and out of age-based deletion.
		if(fileExists(filePath, true))
		{
			ret = readFile(filePath);
		}
		
		LogEx.putVerboseLogF(VMapLib.logIdCache, "cache.get %d_%d_%d %s", scale, x, y, ret == null ? "null" : "");
		
		return ret;
	}
	
	private static File getDiskCacheDir(Context context) 
	{
		String cachePath = context.getCacheDir().getPath();
	    return new File(cachePath + File.separator);
	}		
	
	
	private static boolean createParentDir(File file)
	{
	    final File parent = file.getParentFile();
	    // Returns true only if it created the directories; false if they already existed or
	    // creation failed.
	    if (!parent.exists())
	    {
	        return parent.mkdirs();
	    }
	    
	    return false;
	}	
	
	//キャッシュサイズ計算
	private static void calcCacheSize(File folder)
	{
		cacheSize = 0;
		cacheCnt  = 0;
		
		List<File> cacheFiles = getAllCacheFile(folder);
		for(File cacheFile: cacheFiles)
		{
			cacheCnt++;
			cacheSize +=cacheFile.length();
		}
	}
	
	//キャッシュを削除
	private static synchronized void clearOverCache()
	{
		// The class lock plus the flag let one cleanup thread run at a time; the thread clears the
		// flag when it finishes.
		if(fileClear)
			return;
		fileClear = true;
		
		LogEx.putLogF(VMapLib.logIdCache, "clearOverCache %d / %d", cacheSize, MAX_CACHE_SIZE);
		
		new Thread(new Runnable()
		{
			//古いファイルから150MB分削除
			@Override
			public void run() 
			{
				// By the time the thread runs, the total may already be at or under the cap, for
				// example after clearCache. In that case it only resets the flag.
				if(cacheSize <= MAX_CACHE_SIZE)
				{
					fileClear = false;
				}
				else
				{
					fileClear = true;
					
					List<File> cacheFiles = getAllCacheFile(new File(cacheFilePath));
					
					//古い順にならべ直す
					Collections.sort(cacheFiles, new ComparatorByLastModified());
					
					// The target is 157,286,400 bytes. Only successful deletes count toward it,
					// and the last file deleted can overshoot it.
					long remainDeleteSize = 1024 * 1024 * 150;
					
					for(File cacheFile: cacheFiles)
					{
						long fileSize = cacheFile.length();
						if(cacheFile.delete())
						{
							synchronized(DiskCacheMgr.class)
							{
								cacheCnt--;
								cacheSize-=fileSize;
							}
							
							remainDeleteSize-=fileSize;
							
							if(remainDeleteSize <= 0)
							{
								break;
							}
						}
					}
					
					fileClear = false;					
				}
			}
		}).start();
	}
	
	/**
	 * Recursive list of every file except those named mapdata.def, including temp files under the
	 * tmp folder. A missing folder yields an empty list.
	 */
	private static List<File> getAllCacheFile(File folder)
	{
		List<File> files = new ArrayList<File>();
		
		File[] entries = folder.listFiles();
		if (entries != null)
		{
			for(File entry: entries)
			{
				if(entry.isDirectory())
				{
					List<File> childFiles = getAllCacheFile(entry);
					files.addAll(childFiles);
				}
				else
				{
					if(!entry.getName().equals("mapdata.def"))
					{
						files.add(entry);
					}
				}
			}
		}
		
		return files;
	}
	
	
	private static class ComparatorByLastModified implements Comparator<File>
	{
		@Override
		public int compare(File file1, File file2)
		{
			// Returns only the sign, because casting a long difference to int could flip it.
			// Ascending order puts the oldest files first.
			long diff = file1.lastModified() - file2.lastModified();

			if (diff > 0)
			{
				return 1;

			}
			else if (diff == 0)
			{
				return 0;
			}
			else
			{
				return -1;
			}
		}
	}	


}
