/*
 * Reacts to package install and removal broadcasts to carry data between two app packages through
 * external storage. When com.solrero.SecureMe is added, it copies the lite package's databases and
 * shared_prefs directories into ".temp_files" on external storage. When the lite package is
 * removed, it copies those files into the matching directories of the other package and deletes
 * the copies. Each copy under .temp_files is named after its source directory, which is how
 * importFiles finds it.
 */
package com.solrero.SecureMe.UninstallBroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.solrero.SecureMe.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class OnProVersionInstall extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		// A package broadcast carries a package URI, whose scheme-specific part is the package
		// name.
		final String app = intent.getData().getSchemeSpecificPart();
		// Any other action or package is ignored.
		if(action.equals(Intent.ACTION_PACKAGE_ADDED) && app.equals("com.solrero.SecureMe"))
		{
			writeFilestoSDcard();
			
			System.out.println("SecureMe Pro version installed");
		}
		else if(action.equals(Intent.ACTION_PACKAGE_REMOVED) && app.equals("com.solrero.SecureMe.lite"))
		{
			importFilesFromSDcard();
			
			System.out.println("SecureMe lite version uninstalled");
		}
	}
	
	private void writeFilestoSDcard()
	{
		File database = new File("/data/data/com.solrero.SecureMe.lite/databases");
		File sharedPrefs = new File("/data/data/com.solrero.SecureMe.lite/shared_prefs");
		File picturePath = new File("/data/data/com.solrero.SecureMe.lite/app_pictures");
		
		writeFilesOut(database);
		writeFilesOut(sharedPrefs);
	}
	
	private void writeFilesOut(File inDir)
	{
		try
		{
			//destination
			File outPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp_files");
	
			// mkdir creates only one level, and its result is not checked.
			if (!outPath.exists())
			{
				outPath.mkdir();
			}
	
			File outDir = new File(outPath, inDir.getName());
	
			if (!outDir.exists())
			    outDir.mkdir();
	
			// listFiles returns null if inDir is missing or unreadable, and then nothing is
			// copied.
			File[] files = inDir.listFiles();
			if(files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					File f = new File(outDir, files[i].getName());
					FileInputStream fileInputStream = new FileInputStream(files[i]);
					FileChannel inChannel = fileInputStream.getChannel(); 
					FileOutputStream fileOutputStream = new FileOutputStream(f);
	                FileChannel outChannel = fileOutputStream.getChannel(); 
	                // Copies the whole source file, from offset 0 to its size, into the new file.
	                inChannel.transferTo(0, inChannel.size(), outChannel);
	                fileInputStream.close();
	                fileOutputStream.close();
				}
			}
		}
		catch (Exception e)
		{
			// An exception ends the loop, so the files not yet copied are skipped; the error is
			// only logged.
			Utilities.appendLog(e);
		}
	}

	private void importFilesFromSDcard()
	{
		File database = new File("/data/data/com.solrero.SecureMe/databases");
		File sharedPrefs = new File("/data/data/com.solrero.SecureMe/shared_prefs");
		File picturePath = new File("/data/data/com.solrero.SecureMe/app_pictures");
		
		importFiles(database);
		importFiles(sharedPrefs);
	}
	
	private void importFiles(File outDir)
	{
		try
		{
			// Creates the target directory if needed, before anything is read from the source.
			if(!outDir.exists())
				outDir.mkdir();
	
			//source
			File inPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp_files");
			
			// Execution carries on if either directory is missing; listFiles then returns null and
			// nothing is imported.
			if(!inPath.exists())
			{
				//TODO find what to do
			}
			
			File inDir = new File(inPath, outDir.getName());
			if(!inDir.exists())
			{
				//TODO find whattodo
			}
			
			File[] files = inDir.listFiles();
			if(files != null)
			{
				for(int i=0; i < files.length; i++)
				{
					File f = new File(outDir, files[i].getName());
					
					FileInputStream fileInputStream = new FileInputStream(files[i]);
					FileChannel inChannel = fileInputStream.getChannel(); 
					
					FileOutputStream fileOutputStream = new FileOutputStream(f);
	                FileChannel outChannel = fileOutputStream.getChannel(); 
	                inChannel.transferTo(0, inChannel.size(), outChannel);
	                fileInputStream.close();
	                fileOutputStream.close();
					
	                // Each temporary copy is deleted only after it has been copied.
	                files[i].delete();
				}
				
				// This succeeds only once the directory is empty; .temp_files itself is left in
				// place.
				inDir.delete();
			}
		}
		catch (Exception e)
		{
			Utilities.appendLog(e);
		}
	}
}
