package com.fentefen.app;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.util.ByteArrayBuffer;

// unzips a downloaded archive into its location, creating the directory structure
public class Decompress
{

	private String zipFileName;
	private String location;

	/**
	 * location is joined to entry names as plain text, so it must end with a separator.
	 */
	public Decompress(String zipFile, String zipLocation)
	{
		zipFileName = zipFile;
		location = zipLocation;
	}

	public void unzip(boolean isUpdating) throws IOException
	{
		try
		{
			FileInputStream fis = new FileInputStream(new File(location, zipFileName));
			ZipInputStream zis = new ZipInputStream(fis);
			ZipEntry ze = null;

			while ((ze = zis.getNextEntry()) != null)
			{
				Log.e("Decompress", "Unzipping " + ze.getName());

				File target = entryFile(ze.getName());
				if (target == null)
				{
					Log.e("Decompress", "skiping " + ze.getName());
					continue;
				}

				if (ze.isDirectory())
				{
					dirChecker(ze.getName());
				}
				else
				{
					// On an update an existing database/save.bin is kept, not overwritten.
					if (isUpdating == true)
					{
						if (ze.getName().equals("database/save.bin") == true)
						{
							Log.e("Decompress", "skiping save.bin");
							continue;
						}
					}
					// Archives need not hold an entry for each directory.
					target.getParentFile().mkdirs();
					FileOutputStream fout = new FileOutputStream(target);
					Log.e("Decompress", "Now working on " + location + ze.getName());
					BufferedInputStream zin = new BufferedInputStream(zis);
					ByteArrayBuffer bBuf = new ByteArrayBuffer(8192);
					int current = -1;
					int size = 0;
					// read() returns -1 at the end of the current entry, not the archive.
					while ((current = zin.read()) != -1)
					{
						bBuf.append((byte) current);
						size++;
						// Writes in blocks of 8192 bytes instead of byte by byte.
						if (bBuf.isFull())
						{
							fout.write(bBuf.toByteArray());
							bBuf.clear();
						}
					}
					Log.e("Decompress", "overal size: " + size);
					fout.write(bBuf.toByteArray());
					fout.flush();
					fout.close();
					zis.closeEntry();
					// Counts one per extracted file; directories and skipped entries add nothing.
					DownloadManagerThread.increaseProgressBy(1);
				}

			}
			Log.e("Decompress", " unzip completed");
			zis.close();
		}
		catch (Throwable t)
		{
			// Errors are passed on to the caller; files already extracted stay on disk.
			Log.e("Decompress", "unzip " + t);
			throw new IOException(t);
		}
	}

	// resolves an entry name below location, or returns null if it would end up outside of it
	private File entryFile(String name) throws IOException
	{
		// With location "/x/files/", base is "/x/files"; "../a" resolves to "/x/a" and is
		// rejected, "db/a.bin" to "/x/files/db/a.bin" and is kept.
		File base = new File(location + "_").getCanonicalFile().getParentFile();
		File target = new File(location + name).getCanonicalFile();
		// The trailing separator stops "/x/files2/..." from passing as below "/x/files".
		if (base == null || !target.getPath().startsWith(base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator))
		{
			return null;
		}
		return target;
	}

	private void dirChecker(String dir)
	{
		File f = new File(location + dir);
		if (!f.isDirectory())
		{
			f.mkdirs();
		}
	}
}
