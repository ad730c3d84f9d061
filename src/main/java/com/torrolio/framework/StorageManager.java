/*
 * Tracks candidate directories for installed data: the app's internal files directory, plus the
 * mounted, non-emulated external app directories found by init. getDirectoryForInstall picks the
 * one with the most usable space, and getInstalledDirectory picks the first that already holds a
 * given file. Both record the chosen path, with a trailing slash, in sInstalledPath for
 * getInstalledPath. The list starts empty, so init must run before the other methods.
 */
package com.torrolio.framework;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.torrolio.jbgplayer.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageManager 
{
	/**
	 * Singleton instance.
	 */
	public static StorageManager instance = new StorageManager();
	private static String sInstalledPath;
	/**
	 * Static list filled by init: the internal entry comes first, then external entries in the
	 * order the platform reports them.
	 */
	private static List<mountPoint> mountPoints;
	private static String LOG_TAG = "StorageManager";

	private class mountPoint
	{
	  public File directory;
	  public Boolean internal;
	  
	  public mountPoint(File mDirectory, Boolean isInternal)
	  {
	    directory = mDirectory;
	    internal = isInternal;
	  }
	  
	  @Override
	  public String toString ()
	  {
	    return directory.getAbsolutePath() + " (" + (internal ? "Internal" : "External") + ")";
	  }
	}
	
    /**
     *  Create the one and only Storage Manager.
     */
    private StorageManager() 
    {
      mountPoints = new ArrayList<mountPoint>();
    }
    
    /**
     * Depth-first delete: files are removed one by one and subdirectories recurse, then the
     * directory itself is deleted last, since File.delete removes a directory only once it is
     * empty. Failures on plain files are logged; a failed directory delete is not reported.
     */
    private void deleteRecursive(File fileOrDirectory) 
    {
        if (fileOrDirectory != null)
        {
            // only walk directories whose contents can be listed
            if (fileOrDirectory.isDirectory() && fileOrDirectory.list() != null)
            {
                String[] filesToDelete = new String[0];
                try
                {
                    filesToDelete = fileOrDirectory.list();
                }
                catch (NullPointerException e)
                {
                  Log.e("DeleteRecursive", e.toString());
                }
                for (String fileToDelete : filesToDelete)
                {
                    File innerFile = new File(fileOrDirectory, fileToDelete);
                    if (innerFile.isDirectory())
                    {
                    	deleteRecursive(innerFile);
                    }
                    else
                    {
                      if (!innerFile.delete())
                      {                      
                        Log.e("DeleteRecursive", "Delete failed for " + innerFile.getPath());
                      }
                    }
                }
            }
            fileOrDirectory.delete();
        }
    }

    private boolean fileExists(File location, String szFilename)
    {
      boolean result = false;
      File file = new File(location, szFilename);
      if (file != null)
      {
        result = file.exists();
      }
      return result;
    }
    
    /**
     * Delete all installed data files and directories.
     */
    public void deleteInstalledFiles()
    {
      // Each mount's directory itself is deleted as well, not only its contents.
      for (mountPoint mount : mountPoints)
      {
         deleteRecursive(mount.directory);
      }
    }

    /**
     * Return the directory for installing files.
     */
    public File getDirectoryForInstall()
    {
      long nMax = 0;
      File maxDirectory = null;
      
      for (mountPoint mount : mountPoints)
      {
         long nAvailable = mount.directory.getUsableSpace(); 
         // Uses strict greater-than, so a tie keeps the earlier mount, and internal storage comes
         // first. For example, internal at 2 GB and external at 5 GB selects external. If every
         // mount reports zero, it returns null and leaves sInstalledPath unchanged.
         if (nAvailable > nMax)
         {
           nMax = nAvailable;
           maxDirectory = mount.directory;
           sInstalledPath = maxDirectory.getAbsolutePath() + "/";
         }
      }

      return maxDirectory;
    }

    /**
     * Return the directory that contains the installed files. 
     * @param szFilename  Filename (typically the manifest file).
     */
    public File getInstalledDirectory(String szFilename)
    {
      // Searches in list order, so internal storage wins when the file exists in several places. A
      // miss sets sInstalledPath to an empty string and returns null.
      for (mountPoint mount : mountPoints)
      {
         if (fileExists(mount.directory, szFilename))
         {
           sInstalledPath = mount.directory.getAbsolutePath() + "/";
           return mount.directory;
         }
      }

      sInstalledPath = "";
      return null;
      
    }
    
    public String getInstalledPath()
    {
      return sInstalledPath;
    }

    public void init()
    {
      Context applicationContext = MainActivity.getContext();
      File internal = applicationContext.getFilesDir();
      mountPoints.add(new mountPoint(internal,true));
      try
      {
        // Entries from getExternalFilesDirs can be null for unavailable volumes; those are skipped.
        for (File f : applicationContext.getExternalFilesDirs(null))
        {   
          // Only volumes reported as mounted and not emulated are added, so emulated external
          // storage never becomes a second entry.
          if (f != null && (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(f))) && (Environment.isExternalStorageEmulated(f) == false))
          {
            mountPoints.add(new mountPoint(f,false));
          }
        }
      }
      catch (NullPointerException e)
      {
      }        
    }     
}
