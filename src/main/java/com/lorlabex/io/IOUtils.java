/*
 * Copies files out of the app's bundled assets or its APK expansion zip to local paths, and checks
 * or lists what those two sources contain. ListAsset walks an asset folder tree depth first, and
 * GetAllFilesInApk returns the leaf paths it collects. UnzipAssets first probes the entry with
 * AssetExist, then opens it again and streams it into the target file in IOBufferSize chunks.
 * UnzipOBBAssets does the same copy from the expansion zip picked by the main and patch version
 * numbers. Both copy methods create missing parent folders, return false on failure and delete the
 * partly written target when an exception occurs.
 */
package com.lorlabex.io;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class IOUtils
{
	public static String LOG_TAG = "AndroidIOUtils";
	/**
	 * Must stay positive: with a zero-length buffer read returns 0 rather than -1, so the copy
	 * loops would not end. With 1024, a 2500-byte entry is copied in chunks of at most 1024 bytes,
	 * such as 1024, 1024 and 452.
	 */
	public static int IOBufferSize = 1024;

	/**
	 * Recursively appends every path under path that lists no children, treating each one as a
	 * file. For "data" holding "a.txt" and a folder "b" with "c.png", it adds "data/a.txt" and
	 * "data/b/c.png". A failing list call is logged and only that branch is skipped; entries
	 * already added stay in fileNames.
	 */
	public static void ListAsset(AssetManager assetManager, String path, ArrayList<String> fileNames)
	{
		String[] list;

		try 
		{
			list = assetManager.list(path);
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, e.getMessage());
			return;
		}

		// AssetManager.list returns an empty array for a file, so an empty result marks a leaf; an
		// empty folder is added the same way.
		if(list.length > 0)
		{
			for(int i = 0; i < list.length; i ++)
			{
				ListAsset(assetManager, path+"/"+list[i], fileNames);
			}
		}
		else
		{
			//add file
			fileNames.add(path);
		}
	}

	/**
	 * Tests presence by opening the asset and closing it again at once; any IOException from open
	 * counts as absent.
	 */
	public static boolean AssetExist(Activity activity, String assetInAPKPath)
	{
		//check assets
		{
			InputStream sourceStream = null;
			AssetManager assets = activity.getAssets();
			try
			{
				sourceStream = assets.open( assetInAPKPath );
			} 
			catch( IOException e )
			{
				return false;
			}
			finally
			{
				// The stream is closed here on the success path too, so the open call alone serves
				// as the test.
				if(sourceStream != null)
				{
					try
					{
						sourceStream.close();
					}
					catch( IOException e )
					{
						e.printStackTrace();
					}
				}
			}

			return true;
		}
	}

	public static ArrayList<String> GetAllFilesInApk(Activity activity, String assetDirInAPK)
	{
		Log.d(LOG_TAG, "GetAllFilesInApk BEGIN");
		ArrayList<String> list = new ArrayList<String>();
		
		AssetManager assetManager = activity.getAssets();

		ListAsset(assetManager, assetDirInAPK, list);
		
		Log.d(LOG_TAG, "GetAllFilesInApk END");

		return list;		
	}

	/**
	 * Copies the asset byte for byte to targetPath and returns true once the whole entry is
	 * written. The asset is opened twice, once inside AssetExist and again below.
	 */
	public static boolean UnzipAssets(Activity activity, String assetInAPKPath, String targetPath)
	{		
		//check assets
		if(!AssetExist(activity, assetInAPKPath))
		{
			return false;
		}
		
		InputStream sourceStream = null;
		FileOutputStream targetStream = null;
		File targetFile = new File(targetPath);

		try 
		{
			sourceStream = activity.getAssets().open(assetInAPKPath);

			{
				{
					//mkdirs
					{
						// Missing folders are created before the output stream is opened, because
						// FileOutputStream does not create parent directories.
						File parentFile = new File(targetFile.getParent());
						if(!parentFile.exists())
						{
							parentFile.mkdirs();
						}
					}
					
					// On an exception while copying the catch below closes both streams.
					targetStream = new FileOutputStream(targetFile);
					byte[] buffer = new byte[IOBufferSize];
					int bytesRead;

					// read returns -1 only at end of stream and may fill less than the whole
					// buffer, so each round writes just bytesRead bytes.
					while ((bytesRead = sourceStream.read(buffer)) != -1)
					{
						targetStream.write(buffer, 0, bytesRead);
					}

					targetStream.flush();
					sourceStream.close();
					targetStream.close();
				}
			}
		} 
		catch (Exception e) 
		{
			//close the streams and delete failed unzip file
			try { if(targetStream != null) targetStream.close(); } catch (IOException ignored) { }
			try { if(sourceStream != null) sourceStream.close(); } catch (IOException ignored) { }
			// Deleting the partial output leaves no truncated file at targetPath after a failed
			// copy.
			targetFile.delete();
			Log.e(LOG_TAG, e.getMessage());
			return false;
		}
		
		return true;
	}

	/**
	 * Same copy as UnzipAssets, but assetInAPKPath is read as an entry of the expansion zip that
	 * APKExpansionSupport opens for the given main and patch versions.
	 */
	public static boolean UnzipOBBAssets(Activity activity, int expansionPackMainVersion, int expansionPackPatchVersion, String assetInAPKPath, String targetPath)
	{
		//check assets
		Log.d(LOG_TAG, "UnzipOBBAssets BEGIN " + expansionPackMainVersion + " " + assetInAPKPath + " " + targetPath);

		InputStream sourceStream = null;
		FileOutputStream targetStream = null;
		File targetFile = new File(targetPath);

		try 
		{
			//实现解压缩主程序包的Asset文件。
			ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(activity.getBaseContext(),
					expansionPackMainVersion , expansionPackPatchVersion);

			//mkdirs
			{
				File parentFile = new File(targetFile.getParent());
				if(!parentFile.exists())
				{
					parentFile.mkdirs();
				}
			}
			
			// A null stream means the entry is absent. The parent folders made above remain, but
			// no target file is created.
			sourceStream = expansionFile.getInputStream(assetInAPKPath);
			if(sourceStream != null)
			{
				targetStream = new FileOutputStream(targetFile);
			
				byte[] buffer = new byte[IOBufferSize];
				int bytesRead;

				while ((bytesRead = sourceStream.read(buffer)) != -1)
				{	
					targetStream.write(buffer, 0, bytesRead);
				}

				targetStream.flush();
				sourceStream.close();
				targetStream.close();
			}
			else
			{
				Log.d(LOG_TAG, "inputStream get failed UnzipOBBAssets end");
				
				return false;
			}
		} 
		catch (Exception e) 
		{
			//close the streams and delete failed unzip file
			try { if(targetStream != null) targetStream.close(); } catch (IOException ignored) { }
			try { if(sourceStream != null) sourceStream.close(); } catch (IOException ignored) { }
			targetFile.delete();
			Log.e(LOG_TAG, e.getMessage());
			Log.d(LOG_TAG, "UnzipOBBAssets end");
			return false;
		}

		return true;
	}

	//check whether an asset exists in the OBB expansion file

	public static boolean AssetExistInOBB(Activity activity, int expansionPackMainVersion, int expansionPackPatchVersion, String assetInAPKPath)
	{
		// Returns true only when the expansion zip opens and yields a non-null stream for the
		// entry. Any stream obtained is closed in the finally block before the result goes back to
		// the caller.
		Log.d(LOG_TAG, "AssetExistInOBB Begin " + expansionPackMainVersion + " " + assetInAPKPath);

		try
		{
			ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(activity.getApplicationContext(),
					expansionPackMainVersion, expansionPackPatchVersion);

			InputStream inputStream = null;
			try
			{
				if( expansionFile == null )
				{
					Log.d(LOG_TAG, "expansionFile did not get success, return false");
					return false;
				}

				inputStream = expansionFile.getInputStream( assetInAPKPath );
				// A null stream falls through to the final return false, after the finally block
				// has run.
				if( inputStream != null )
				{
					Log.d(LOG_TAG, "return true");
					return true;
				}
			}
			catch( IOException e )
			{
				e.printStackTrace();
				Log.e(LOG_TAG, e.getMessage());
				Log.d(LOG_TAG, "return false");
				return false;
			}
			finally
			{
				if(inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch( IOException e )
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch( Exception e )
		{
			Log.e(LOG_TAG, e.getMessage());
			return false;
		}

		Log.d(LOG_TAG, "AssetExistInOBB return false ");
		return false;
	}

}
