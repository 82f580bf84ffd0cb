/*
 * Checks whether an asset archive is already unpacked under PATH and, when it is missing or older
 * than the installed app, downloads it in numbered parts, checks each part's MD5, appends the
 * parts into one assets.zip, unpacks it and writes a DMSave.bin marker. The constructor picks PATH
 * and URL from the package name and version code. isDownloaded reads the marker, sets isUpdating
 * and removes a stale archive. run repeats the download steps in DownloadFiles and reports the
 * final code through IResult.onResult. Progress lives in static fields, so every instance feeds
 * the handler last passed to a constructor.
 */
package com.fentefen.app;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.ByteArrayBuffer;

public class DownloadManagerThread extends Thread 
{
	protected Activity activity = null;
	protected File mainZip; 
	
	/**
	 * Percent sent to the handler, derived from tempProgress by increaseProgressBy; both fields
	 * are static and shared by all instances.
	 */
	protected static int PROGRESS = 0;
	protected static int tempProgress = 0;
	
	protected final String BASE_PATH = "/sdcard/Android/data/";
	/**
	 * PATH and URL are replaced in the constructor only for three recognised package names; any
	 * other package keeps both base values.
	 */
	protected String PATH = "/sdcard/Android/data/";
	private final String BASE_URL = "http://downloads.example/";
	private String URL = "http://downloads.example/";
	/**
	 * Prefix of part names: DownloadFiles adds a zero below ten and then the part number, so part
	 * 3 is assets.zip.003 and part 12 is assets.zip.012.
	 */
	protected final String FILE_NAME = "assets.zip.0";
	
	protected IResult iResult = null;
	protected static Handler progressDialogHandler = null;
	
	/**
	 * Number of lines read from the checksum file, which is also the number of parts fetched.
	 */
	private int FILE_NUMBER = 0;
	
	/**
	 * Expected hex MD5 per part; entry i-1 belongs to part i.
	 */
	protected String[] checkSums;
	
	/**
	 * Codes passed to IResult.onResult; from isDownloaded, RESULT_WORK_IN_PROGRES means a download
	 * is still needed.
	 */
	protected final int RESULT_WORK_IN_PROGRES = -1;
	protected final int RESULT_ALREADY_DOWNLOADED = 0;
	protected final int RESULT_NO_CONNECTION = 1;
	protected final int RESULT_NOT_ENOUGH_SPACE = 2;
	
	protected final int RESULT_DOWNALOAD_ERROR = 3;
	protected final int RESULT_DOWNALOAD_DONE = 4;
	protected final int RESULT_DOWNALOAD_FAILE = 5;
	protected final int RESULT_MERGE_ERROR = 6;
	protected final int RESULT_DECOMPRESS_ERROR = 7;
	protected final int RESULT_MD5_CHECK_FAIL = 8;
	
	protected int MAIN_RESULT = RESULT_WORK_IN_PROGRES;
	
	protected int versionCode = 0;
	protected int resVersionCode = 0;
	
	/**
	 * Set by isDownloaded when a marker exists but is older or too short; passed to
	 * Decompress.unzip.
	 */
	protected boolean isUpdating = false;
	
	/**
	 * For a recognised package, URL becomes BASE_URL plus a folder and the version, e.g. version
	 * 12 gives .../<folder>/12/. PATH becomes BASE_PATH plus the package name and /files/. An
	 * exception leaves the fields as already assigned, for example versionCode 0.
	 */
	public DownloadManagerThread(Activity activity, IResult iResult, Handler handler) {
		try
		{
			this.activity = activity;
			this.iResult = iResult;
			DownloadManagerThread.progressDialogHandler = handler;
			
			versionCode = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionCode;
			
			if ( this.activity.getPackageName().contains("pes2011") ) 
			{
				URL = BASE_URL + "PES/" + versionCode + "/";
				PATH = BASE_PATH + this.activity.getPackageName() + "/files/";
			} 
			else if ( this.activity.getPackageName().equals("com.obririx.we2011") ) {
				URL = BASE_URL + "WEK/" + versionCode + "/";
				PATH = BASE_PATH + this.activity.getPackageName() + "/files/";
			} 
			else if ( this.activity.getPackageName().equals("jp.konami.we2011") ) {
				URL = BASE_URL + "WEP/" + versionCode + "/";
				PATH = BASE_PATH + this.activity.getPackageName() + "/files/";
			}
			Log.e("DM", "path " + URL);
		}
		catch(Exception e)
		{
			
		}
	}
	
	public int isDownloaded() 
	{
		Log.e("DM", "download files 1");
		try
		{
			// Space is checked first, so a device with under 155 MiB free gets
			// RESULT_NOT_ENOUGH_SPACE even if the assets are already present.
			if(!checkFreeSpace()) {	
				return RESULT_NOT_ENOUGH_SPACE;
			}
			File path = new File(PATH);
            // A directory that can't be created is also reported as not enough space.
            if (!path.exists() && !path.isDirectory()) {
                    boolean res = path.mkdirs();
                    Log.e("DM", "mkdirs() " + res);
                    if (!res)
                            return RESULT_NOT_ENOUGH_SPACE;
            }
            else {
                    for (int i = 0; i < path.list().length; i++)
                    {
                    	if (path.list()[i].equals("DMSave.bin")) 
                    	{
                    		File saveFile = new File(PATH, "DMSave.bin");
                    		FileInputStream fis =  new FileInputStream(saveFile);
                    		// The marker's first byte must be 1, followed by the big-endian
                    		// versionCode written by DownloadFiles. Any other first byte lets the
                    		// scan go on, and the method ends in a fresh download with isUpdating
                    		// left false.
                    		if(fis.read() == 1)
                    		{
                    			ByteArrayBuffer baf = new ByteArrayBuffer(1);
                    			int current = 0;
                    			while ((current = fis.read()) != -1)
                    			{
                                    baf.append((byte) current);
                    			}
                    			fis.close();
                    			// Fewer than four bytes after the flag means no stored version can
                    			// be read, so an update is assumed.
                    			if(baf.toByteArray() != null && baf.toByteArray().length >= 4)
                    			{
                    				resVersionCode = byteArrayToInt(baf.toByteArray());
                    				Log.e("DM", "isDownloaded resVersionCode = " + resVersionCode);
                    				Log.e("DM", "isDownloaded versionCode = " + versionCode);
                    				// Example: stored 3 with installed 4 means an update; stored 4
                    				// gives RESULT_ALREADY_DOWNLOADED.
                    				if(resVersionCode < versionCode)
                    				{
                    					isUpdating = true;
                    					return RESULT_WORK_IN_PROGRES;
                    				}
                    				return RESULT_ALREADY_DOWNLOADED;
                    			}
                    			isUpdating = true;
                    			return RESULT_WORK_IN_PROGRES;
                    		}
                    	}
                    }
                    
                    // Remove a leftover partial archive before downloading again
                    mainZip = new File(PATH, "assets.zip");
                    if (mainZip.exists()) {
                    	mainZip.delete();
                    }
            }
            
            // Reached when the directory was just created or no valid marker was found.
            return RESULT_WORK_IN_PROGRES;
		}
		catch(Exception e)
		{
			Log.e("DM", "save check error " + e.toString());
		}
		return RESULT_DOWNALOAD_ERROR;
	}
	
	@Override
	public void run()
	{
		mainZip = new File(PATH, "assets.zip");
		// A partial archive left by an interrupted run would have the new parts appended to it.
		mainZip.delete();
		MAIN_RESULT = DownloadFiles();
		// The callback runs on this worker thread, not on the thread that started it.
		iResult.onResult("", MAIN_RESULT);
	}
	
	/**
	 * Maps raw steps to a percentage: the first 38 steps count one each, and later steps count a
	 * quarter each. Example: 138 steps give 38 + 100/4 = 63, and the 355 cap gives 38 + 79 = 117,
	 * which is clamped to 100.
	 */
	public static void increaseProgressBy(int chunks)
	{
		tempProgress += chunks;
		if(tempProgress > 355)
		{
			tempProgress = 355;
		}
		if(tempProgress <= 38)
		{
			PROGRESS = tempProgress;
		}
		else if(tempProgress > 38)
		{
			PROGRESS = 38 + (tempProgress - 38)/4;
		}
		if(PROGRESS > 100) PROGRESS = 100;
		// PROGRESS travels as the message's what value.
		if(progressDialogHandler != null) progressDialogHandler.sendEmptyMessage(PROGRESS);
	}
	
	/**
	 * Downloads the checksum list, fetches and verifies each part in order, unpacks the joined
	 * archive, then writes the marker that isDownloaded reads. Each stage returns its own result
	 * code, so later stages run only after earlier ones succeed.
	 */
	private int DownloadFiles() 
	{
		Log.e("DM", "download files 2");
		if(!checkInternetConnection()) {
			return RESULT_NO_CONNECTION;
		}
		
		Log.e("DM", "download files 3");
		
		try 
		{
			Log.e("DM", "got checksums 1 " + URL + "assets_checksum.txt");
			HttpURLConnection conn = (HttpURLConnection) new URL(URL + "assets_checksum.txt").openConnection();
			// Sends the request; the status isn't inspected, so an error status surfaces as an
			// exception from getInputStream and yields RESULT_DOWNALOAD_ERROR.
			conn.getResponseCode();
			
			InputStream is = conn.getInputStream();
			
			BufferedReader breader = new BufferedReader(new InputStreamReader(is));
			  
			String[] _checkSums = new String[100];
			int num = 0;
			// The loop stops at the null readLine returns at end of stream; num then counts the
			// lines read.
			while( ( _checkSums[num] = breader.readLine() ) != null )
			{
				num++;
			}
			breader.close();
			conn.disconnect();
			
			FILE_NUMBER = num;
			checkSums = new String[FILE_NUMBER];
			Log.e("DM", "FILE_NUMBER " + FILE_NUMBER);
			for (int i = 0; i < FILE_NUMBER; i++) {
				checkSums[i] = _checkSums[i];
				Log.e("DM", "" + checkSums[i]);
			}
			
			// One progress step for the checksum list, then one per verified part.
			increaseProgressBy(1);
			
		}
		catch (Exception e)
		{
			Log.e("DM", "checksums " + e.toString());
			return RESULT_DOWNALOAD_ERROR;
		}
		
		Log.e("DM", "got checksums");
		
		int loopsCount = 0;
		try
		{
			for(int i = 1; i <= FILE_NUMBER; i++)
			{
				String curentFileName = FILE_NAME;
				if(i < 10)
				{
					curentFileName = FILE_NAME + "0";
				}
				curentFileName = curentFileName+i;
				int resultFromDownload = DownloadFromUrl(URL, curentFileName, PATH, checkSums[i - 1]);
				if(resultFromDownload == RESULT_DOWNALOAD_ERROR)
				{
					return RESULT_DOWNALOAD_ERROR;
				}
				// A bad MD5 repeats the same part. loopsCount goes 0 to 4 over four retries, and a
				// fifth straight failure returns RESULT_DOWNALOAD_ERROR. Any successful part
				// resets the count.
				if(resultFromDownload == RESULT_MD5_CHECK_FAIL)
				{
					if(loopsCount > 3) 
					{
						return RESULT_DOWNALOAD_ERROR;
					}
					i--;
					loopsCount++;
					continue;
				}
				increaseProgressBy(1);
				loopsCount = 0;
			}
		}
		catch(Exception e)
		{
			Log.e("DM", "download " + e.toString());
			return RESULT_DOWNALOAD_ERROR;
		}
			
		try 
		{
			// The joined archive is unpacked into PATH and then deleted, so only the unpacked
			// files remain.
			new Decompress("assets.zip", PATH).unzip(isUpdating);
			mainZip.delete();
		} 
		catch (Exception e1) 
		{
			Log.e("DM", "unzip error " + e1.toString());
			return RESULT_DOWNALOAD_ERROR;
		}
		
		try 
		{
			File saveFile = new File(PATH, "DMSave.bin");
			// An earlier run left the file read-only.
			saveFile.setWritable(true);
			FileOutputStream fos = new FileOutputStream(saveFile);
			fos.write(1);
			// Layout: flag byte 1, then four big-endian bytes of versionCode, read back by
			// isDownloaded through byteArrayToInt.
			fos.write(intToByteArray(versionCode));
			fos.flush();
			fos.close();
			saveFile.setReadOnly();
			return RESULT_DOWNALOAD_DONE;
		} 
		catch (Exception e2) 
		{
			Log.e("DM", "save error " + e2.toString());
			// If the marker can't be written, the download still reports done; the next
			// isDownloaded finds no valid marker and asks for a new download.
			return RESULT_DOWNALOAD_DONE;
		}
	}
	
	/**
	 * Fetches one part into memory, compares its MD5 with md5sum and appends it to mainZip only on
	 * a match. It returns RESULT_DOWNALOAD_DONE, RESULT_MD5_CHECK_FAIL or RESULT_DOWNALOAD_ERROR.
	 */
	private int DownloadFromUrl(String urlName, String fileName, String outputPath, String md5sum) 
	{
		try
		{
			Log.e("DM", "downloading file: " + urlName + fileName);
			
			AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
			HttpGet httpGet = new HttpGet(urlName + fileName);
			Log.e("DM", "get Input Stream");
			ByteArrayBuffer baf = new ByteArrayBuffer(1);
			int current = 0;
			InputStream is = null;
			int size = 0;
			// The file opens in append mode so parts join in download order; a part that fails the
			// check is never written, so the archive holds only verified parts.
			FileOutputStream fos = new FileOutputStream(mainZip, true);
			try
			{
			   is = httpClient.execute(httpGet).getEntity().getContent(); 
			   BufferedInputStream bis = new BufferedInputStream(is);
			   Log.e("DM", "baf created");
			   // The whole part is read one byte at a time into memory before anything is hashed
			   // or written.
			   while ((current = bis.read()) != -1) 
			   {
               	    baf.append((byte) current);
               	    size++;
			   }
			   
			   MessageDigest m = MessageDigest.getInstance("MD5");
			   m.update(baf.toByteArray());
			   byte[] digest = m.digest();
			   // Signum 1 keeps the digest positive, but toString drops leading zeros; a digest
			   // starting with 0x0a prints as 31 characters until padded.
			   BigInteger bigInt = new BigInteger(1,digest);
			   String hashtext = bigInt.toString(16);
			   // Zero pad to the full 32 chars.
			   while(hashtext.length() < 32 ){
				 hashtext = "0"+hashtext;
			   }
			   
			   Log.e("DM", "MD5: " + hashtext);
			   
			   // The comparison is exact, so checksum lines must be lowercase hex with no
			   // surrounding spaces.
			   if(!hashtext.equals(md5sum))
			   {
				   fos.close();
				   return RESULT_MD5_CHECK_FAIL;
			   }
			}
			catch (Exception e) 
			{
				httpGet.abort();
				fos.close();
				return RESULT_DOWNALOAD_ERROR;
			}
			finally
			{
			   // The client is closed on every path out of the inner try.
			   if (httpClient != null) 
			   {
			       httpClient.close();
			   }
			}
			
			Log.e("DM", "overal size " + size);
			
			fos.write(baf.toByteArray());
			fos.close();
			Log.e("DM", "fos closed");
			return RESULT_DOWNALOAD_DONE;
		}
		catch(Exception e)
		{
			Log.e("DM", "Exception " + e.toString());
			return RESULT_DOWNALOAD_ERROR;
		}
	}
	
	protected boolean checkInternetConnection()
	{
		boolean result = false;
		try
		{
			Log.e("DM", "checkInternetConnection 1");
			ConnectivityManager connMgr = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			Log.e("DM", "checkInternetConnection 2");
			// With no active network, getActiveNetworkInfo returns null; the resulting exception
			// is caught and the method returns false.
			if (connMgr.getActiveNetworkInfo().isConnected()) 
			{
				Log.e("DM", "checkInternetConnection 3");
				result = true;  
			} 
			else {  
				result = false;  
			}  
		}
		catch(Exception e)
		{
			Log.e("DM", "CONNECTION check " + e.toString());
			e.printStackTrace();
		}
		return result;
	}
	
	protected boolean checkFreeSpace() 
	{
		boolean result = false;
		try
		{
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// The long cast keeps the byte product from overflowing int. Example: 4096-byte blocks
			// times 50000 free blocks is 204,800,000 bytes, about 195 MiB, which passes the 155
			// MiB limit.
			if((((long)stat.getBlockSize() * stat.getAvailableBlocks())/(1024*1024)) >= 155l)
			{
				result = true;
			}
		}
		catch(Exception e)
		{
			Log.e("DM", "checkFreeSpace :" + e.toString());
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads the first four bytes big-endian and ignores any more. Example: {0, 0, 1, 44} gives 256
	 * + 44 = 300. b[0] is left unmasked, so its sign carries into the top byte.
	 */
	public static final int byteArrayToInt(byte[] b) 
	{
	    return (b[0] << 24) 
	            + ((b[1] & 0xFF) << 16) 
	            + ((b[2] & 0xFF) << 8) 
	            + (b[3] & 0xFF);
	}
	
	/**
	 * Inverse of byteArrayToInt: 300 becomes {0, 0, 1, 44}.
	 */
	public static final byte[] intToByteArray(int value) {
	    return new byte[] {
	            (byte)(value >>> 24),
	            (byte)(value >>> 16),
	            (byte)(value >>> 8),
	            (byte)value};
	}
}
