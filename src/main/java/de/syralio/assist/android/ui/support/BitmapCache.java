package de.syralio.assist.android.ui.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Caches downloaded bitmaps as PNG files under "Locator/cache/" in external storage. The cache key
 * is only the last path segment of the URL, so URLs ending in the same file name share one entry.
 */
public class BitmapCache {
	
	public static Bitmap load(URL url)  {
		
		// Determine if the Bitmap has already been cached
		File cacheFile = getCacheFile(url);
		Log.v("Bit", "Bmp " + (cacheFile.exists() ? "" : "does not ") + "exists in cache");
		// Once a file exists it is always read from the cache and the server is never asked again.
		// If the cached file fails to decode, the method returns null.
		if (!cacheFile.exists()) {
			// It has not been cached, so load as usual
			Bitmap bmp = null;
			// On IOException, bmp stays null and null is returned.
			try (InputStream in = url.openConnection().getInputStream()) {
				bmp = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.v("Bit", "Bmp could " + (bmp != null ? "" : "not ") + "be loaded from server");
			if (bmp != null) {
				// Only bitmaps that decoded successfully are written to the cache.
				store(bmp, url);
			}
			
			return bmp;
		} else {
			Bitmap bmp = readCached(url);
			logSource(bmp != null, "cache");
			return bmp;
		}
	}
	
	
	private static void logSource(boolean b, String src) {
		Log.v("BitmapCacher", "Bmp could" + (b ? " " : " not ") + "be loaded from " + src);
	}
	
	/**
	 * Generates a File instance that points to a file (existing or not) within the sdCard directory
	 * of the app and expected to have a concrete given file name.
	 */
	private static File cacheFile(String cacheDirPath, String cacheFilePath) {
		File sdCardDir = Environment.getExternalStorageDirectory().getAbsoluteFile();
		File cacheDir = new File(sdCardDir, cacheDirPath);
		return  new File(cacheDir, cacheFilePath);
	}
	
	/**
	 * Generates a File instance that points to a file (existing or not) within the sdCard directory
	 * of the app and creates and empty cachefile if necessary.
	 */
	private static File createCacheFile(String cacheDirPath, String cacheFilePath) {
		File sdCardDir = Environment.getExternalStorageDirectory().getAbsoluteFile();
		File cacheDir = new File(sdCardDir, cacheDirPath);
		File cacheFile = new File(cacheDir, cacheFilePath);
		
		try {
			 // The directory is created only when missing. createNewFile leaves an existing file
			 // alone. Errors are only printed, and the File is returned either way.
			 if(!cacheDir.exists()) {
				 cacheDir.mkdirs();
				 cacheDir.setExecutable(true);
				 cacheDir.setReadable(true);
				 cacheDir.setWritable(true);
			 }
			cacheFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cacheFile;
	}
	
	private static File getCacheFile(URL bitmapUrl) {
		String fileName = getFileName(bitmapUrl);
		return cacheFile(getCacheDirectory(), fileName);
	}
	
	private static String getFileName(URL bitmapUrl) {
		String sUrl = bitmapUrl.getPath();
		String[] segments = sUrl.split("/");
		// The path "/img/a.png" yields "a.png". A bare "/" splits into nothing and is used as it
		// is.
		return segments.length > 0 ? segments[segments.length - 1] : sUrl;
	}
	
	private static String getCacheDirectory() {
		return "Locator/cache/";
	}
	
	private static void store(Bitmap bmp, URL bitmapUrl)  {
		Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
		int quality = 100;
		
		String fileName = getFileName(bitmapUrl);
		File cacheFile = createCacheFile(getCacheDirectory(), fileName);
		try (OutputStream outStream = new FileOutputStream(cacheFile)) {
			// PNG is lossless, so the quality value has no effect on the output.
			bmp.compress(format, quality, outStream);
			outStream.flush();
		} catch (IOException e) {
			// A partly written file must not be taken from the cache later.
			e.printStackTrace();
			cacheFile.delete();
		}
	}
	
	private static Bitmap readCached(URL bitmapUrl) {
		String fileName = getFileName(bitmapUrl);
		File cacheFile = cacheFile(getCacheDirectory(), fileName);
		if (!cacheFile.exists() || !cacheFile.canRead()) {
			return null;
		}
		try (FileInputStream is = new FileInputStream(cacheFile)) {
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
