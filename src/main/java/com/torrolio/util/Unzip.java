/*
 * Extracts a zip archive of assets into a target directory on a background task, while a modal
 * progress dialog is shown and results go to a caller-supplied callback object. Extract picks the
 * source: a path ending in .zip is sized by reading its entries, and any other path is fetched as
 * JSON that gives the archive URL and its size. The task then checks free space and streams each
 * entry under the target directory. It can resume by passing over a given number of entries whose
 * files already exist. Progress goes from the extraction loop through publishProgress to the
 * dialog, in MiB, and to the callback once per completed entry; the outcome reaches
 * AssetsExtracted as success, failure with an error key, or cancellation.
 */
package com.torrolio.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.torrolio.framework.ModalProgressDialog;
import com.torrolio.framework.StorageManager;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one extraction's settings and counters, which are shared by Extract, the
 * JSON callback and the background task.
 */
public class Unzip
{
    /**
     * Created by setupProgressDialog at the start of Extract and dismissed on the failure, success
     * and cancel paths of the task.
     */
    private ModalProgressDialog mProgressDialog;

    private static final String LOG_TAG = "Unzip";
    /**
     * Size of the copy buffer and of each read in extract; 1 MiB of output takes 128 full reads.
     */
    private static final int BUFFER_SIZE = 8192;

    public enum AssetExtractState
    {
        UNZIP_SUCCESS,
        UNZIP_FAILED,
        UNZIP_CANCELLED
    }

    /**
     * Supplied by the caller; outcomes arrive through AssetsExtracted from onPostExecute,
     * onCancelled or the JSON callback.
     */
    public interface IUnzip
    {
        AssetManager getAssetManager();

        /**
         * errorTag is one of the string keys used in this class, and uncompressedSize is 0 when
         * the JSON step failed.
         */
        void AssetsExtracted(
            AssetExtractState result,
            long uncompressedSize,
            String errorTag);

        /**
         * Called after each completed entry beyond the skipped count, with the running entry count
         * and the bytes still to write.
         */
        void ExtractionProgress(
            long numFilesExtracted,
            long bytesLeft);
    }

    private IUnzip _callbacks;

    /**
     * Archive to read: the local path, or the URL taken from the JSON; a value starting with http
     * is opened as a URL connection.
     */
    private String _zipFile;
    /**
     * Summed from the archive or read from the JSON; it sets the dialog maximum and is the
     * fallback for _sizeLeft.
     */
    private long _uncompressedSize;
    private String _assetsFile;
    private String _location;
    private String _title;
    private String _message;

    /**
     * Entries that may be passed over when their files already exist; zero or less also makes
     * onPreExecute delete installed files.
     */
    private long _skipNumber;
    /**
     * Bytes still to write; only written entries reduce it, and zero or less means use
     * _uncompressedSize.
     */
    private long _sizeLeft;

    private long _lastFile;
    private long _currentSize;

    private byte[] _buffer;

    /**
     * Only stores settings; nothing runs until Extract. Entry names are appended to location by
     * plain concatenation, so location needs a trailing separator for files to land inside it.
     */
    public Unzip(
        String assetsFile,
        String title,
        String message,
        String location,
        long skipNumber,
        long sizeLeft,
        IUnzip callbacks)
    {
        this._assetsFile = assetsFile;
        this._location = location;
        this._buffer = new byte[BUFFER_SIZE];
        this._message = message;
        this._title = title;
        this._callbacks = callbacks;

        this._skipNumber = skipNumber;
        this._sizeLeft = sizeLeft;
    }

    /**
     * Opens _assetsFile as a ZipFile, stores the sum of the entries' declared sizes in
     * _uncompressedSize and returns the entry count. The sum is reset first, so repeated calls
     * don't accumulate.
     */
    private int NumberOfEntries()
        throws IOException
    {
        ZipFile fZip;
        int result = 0;

        if (null != (fZip = new ZipFile(this._assetsFile)))
        {
            ZipEntry pZip;

            this._uncompressedSize = 0;
            result = fZip.size();

            Enumeration<? extends ZipEntry> e = fZip.entries();
            while (e.hasMoreElements())
            {
                pZip = e.nextElement();
                this._uncompressedSize += pZip.getSize();
            }

            fZip.close();
        }

        return result;
    }

    /**
     * Creates _location + dir together with any missing parents; a failure is only logged, not
     * thrown.
     */
    private void dirChecker(String dir)
    {
        File pPath = new File(this._location + dir);

        if (false == pPath.isDirectory() &&
            false == pPath.mkdirs())
            Log.e(LOG_TAG, "Failed to create directory " + pPath.toString());
    }

    /**
     * Canonical paths resolve ../ segments: with _location /a/b/, the entry ../c resolves to /a/c
     * and is rejected. Appending the separator keeps a sibling such as /a/bc from matching the
     * prefix /a/b.
     */
    private boolean isInsideLocation(String entryName)
        throws IOException
    {
        String base = new File(this._location).getCanonicalPath();
        String target = new File(this._location + entryName).getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    /**
     * Free bytes are block size times available blocks, using the long getters from API 18 on. If
     * StatFs rejects the path, 0 is returned, so the free-space check then fails for any positive
     * size.
     */
    private long getAvailableStorage(String path)
    {
        long availableBytes = 0;
        try
        {
            StatFs stat = new StatFs(path);
            long blockSize =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    ? stat.getBlockSizeLong() : stat.getBlockSize();
            long blocks =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    ? stat.getAvailableBlocksLong()
                    : stat.getAvailableBlocks();
            availableBytes = blockSize * blocks;
        }
        catch (IllegalArgumentException e)
        {
            Log.e(LOG_TAG, "getAvailableStorage( \"" + path + "\" ) failed.");
        }
        return availableBytes;
    }

    /**
     * The four progress values are entry count, bytes left, bytes done, and a flag that is 1 for a
     * completed entry and 0 otherwise.
     */
    private class UnzipTask extends AsyncTask<String, Long, Boolean>
    {
        /**
         * Cleared when the loop stops on cancellation.
         */
        private Boolean bResult = true;
        /**
         * Error key reported by onPostExecute; the out-of-space branch replaces it.
         */
        private String sErrorText = "assets_extraction_error_message";

        @Override
        protected Boolean doInBackground(String... params)
        {
            // Example: a fresh run with _sizeLeft 0 and a 300 MiB archive checks for 300 MiB free.
            if (_sizeLeft <= 0)
                _sizeLeft = _uncompressedSize;

            // Check for available free space
            if (_sizeLeft >= getAvailableStorage(_location))
            {
                // Equality also fails: needing 300 MiB with exactly 300 MiB free counts as out of
                // space.
                mProgressDialog.dismiss();

                // If out of space, auto fail and notify user
                sErrorText = "assets_extraction_error_message_size";

                // Sends UNZIP_FAILED with the size key through onPostExecute.
                return false;
            }
            else
            {
                try
                {
                    extract();
                }
                catch (Exception e)
                {
                    mProgressDialog.dismiss();
                    // Any exception from extract is reported once, as UNZIP_FAILED from
                    // onPostExecute with the default extraction error tag.
                    return false;
                }
            }

            // False here only after the loop broke on cancellation; AsyncTask then calls
            // onCancelled instead of onPostExecute.
            return bResult;
        }
        @Override
        protected void onPreExecute()
        {
            // if we're starting over, delete any files/directories that exist
            if (_skipNumber <= 0)
                StorageManager.instance.deleteInstalledFiles();

            // Makes sure _location itself exists before any entry is written.
            dirChecker("");
        }
        @Override
        protected void onProgressUpdate(Long... progress)
        {
            long numFilesExtracted = progress[0];
            long sizeRemaining = progress[1];
            long currentSize = progress[2];
            // Bytes done become whole MiB for the dialog by integer division: 5,767,168 bytes
            // shows as 5.
            long fileCompleted = progress[3];

            // Update progressbar
            mProgressDialog.setProgress(currentSize / (1024 * 1024));

            // Mid-file updates carry flag 0, and counts up to _skipNumber are not reported, so the
            // callback only sees completed entries after that point.
            if (numFilesExtracted > _skipNumber && fileCompleted > 0)
            {
                _callbacks.ExtractionProgress(numFilesExtracted, sizeRemaining);
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            mProgressDialog.dismiss();

            // A false result covers both out-of-space and any exception from extract; sErrorText
            // tells them apart.
            _callbacks.AssetsExtracted(
                    result ? AssetExtractState.UNZIP_SUCCESS : AssetExtractState.UNZIP_FAILED,
                    _uncompressedSize,
                    sErrorText);
        }

        @Override
        protected void onCancelled()
        {
            mProgressDialog.dismiss();

            _callbacks.AssetsExtracted(
                    AssetExtractState.UNZIP_CANCELLED,
                    _uncompressedSize,
                    "assets_extraction_error_message");
        }

        /**
         * Streams the archive entry by entry into _location. Open and I/O failures are logged and
         * rethrown as RuntimeException, which doInBackground turns into a false result.
         */
        private void extract()
        {
            InputStream pAssetsIn = null;
            ZipInputStream pIn = null;
            BufferedOutputStream pOut = null;
            File pOutFile = null;
            File pDirectory = new File(_location);
            String name = null;

            // An http source is read straight from the connection stream, with no local copy of
            // the archive.
            if (_zipFile.startsWith("http"))
            {
                try
                {
                    URL url = new URL(_zipFile);

                    URLConnection connection = url.openConnection();

                    // Create a ZipInputStream from the connection stream
                    pIn = new ZipInputStream(connection.getInputStream());
                }
                catch (MalformedURLException e)
                {
                    Log.e(LOG_TAG, "Invalid URL \"" + _zipFile + "\"");
                    throw new RuntimeException(e);
                }
                catch (IOException e)
                {
                    Log.e(LOG_TAG, "Connection error \"" + _zipFile + "\"");
                    throw new RuntimeException(e);
                }
            }
            else
            {
                try
                {
                    // Create a ZipInputStream from assets file
                    pAssetsIn = new FileInputStream(_zipFile);
                    pIn = new ZipInputStream(pAssetsIn);
                }
                catch (FileNotFoundException e)
                {
                    Log.e(LOG_TAG, "Invalid assets file \"" + _zipFile + "\"");
                    throw new RuntimeException(e);
                }
                catch (IOException e)
                {
                    Log.e(LOG_TAG, "Invalid assets file \"" + _zipFile + "\"");
                    throw new RuntimeException(e);
                }
            }

            /*
            * Copy stream to output file
            * */
            try
            {
                ZipEntry pEntry;
                int nTotal = 0;
                // Last parent directory checked, to avoid repeating dirChecker
                String lastDir = "";

                // Extract each file into _location
                _lastFile = 0;
                // Counters restart each run; resuming rests on _skipNumber and on which files
                // already exist.
                _currentSize = 0;

                while ((pEntry = pIn.getNextEntry()) != null)
                {
                    // Checked before any directory or file is made for the entry; a rejected name
                    // aborts the whole extraction through the IOException handler.
                    if (!isInsideLocation(pEntry.getName()))
                    {
                        name = pEntry.getName();
                        throw new IOException("Entry outside extraction folder: " + name);
                    }

                    if (pEntry.isDirectory())
                    {
                        dirChecker(pEntry.getName());
                    }
                    else
                    {
                        // Parents are also made for each file because zip archives need not
                        // contain directory entries; lastDir skips repeat calls while consecutive
                        // files share a parent.
                        String dir = new File(pEntry.getName()).getParent();
                        if (dir != null && !lastDir.equals(dir))
                        {
                            dirChecker(dir);
                            lastDir = dir;
                        }

                        name = _location + pEntry.getName();
                        pOutFile = new File(name);

                        // Resume: while fewer than _skipNumber entries have been counted, an
                        // existing file is kept and only its size is counted. With _skipNumber 3,
                        // a missing file among the first three is still written.
                        if (_lastFile < _skipNumber && pOutFile.exists())
                        {
                            ++_lastFile;
                            _currentSize += pEntry.getSize();

                            publishProgress(_lastFile, _sizeLeft, _currentSize, 1L);
                            // Skips the cancellation check and the _sizeLeft update below.
                            continue;
                        }
                        else
                        {
                            // Open up the file for writing
                            pOut = new BufferedOutputStream(new FileOutputStream(pOutFile));

                            // Copy the file and output progress updates
                            int nReadCount;
                            int nUpdateCount;

                            nTotal = 0;
                            nUpdateCount = 0;

                            // On a ZipInputStream, -1 marks the end of the current entry, not of
                            // the archive.
                            while ((nReadCount = pIn.read(_buffer, 0, BUFFER_SIZE)) != -1)
                            {
                                pOut.write(_buffer, 0, nReadCount);

                                nTotal += nReadCount;
                                // Update after each further MiB: with 8192-byte reads the first
                                // fires at 1,048,576 bytes, after 128 reads.
                                if (nTotal >= nUpdateCount + (1024 * 1024))
                                {
                                    nUpdateCount = nTotal;
                                    publishProgress(
                                        _lastFile,
                                        _sizeLeft,
                                        _currentSize + nTotal,
                                        0L);
                                }
                            }
                            pIn.closeEntry();

                            // Close file
                            pOut.close();
                            // Cleared after a clean close so the finally block neither deletes nor
                            // closes the finished file again.
                            pOut = null;
                            pOutFile = null;
                        }
                    }

                    // Checked after each entry; on cancellation the entry just finished stays on
                    // disk but is not counted.
                    if (false == isCancelled())
                    {
                        ++_lastFile;
                        _currentSize += pEntry.getSize();
                        // Example: 300 MiB left and a 20 MiB entry leave 280 MiB for the callback.
                        _sizeLeft -= pEntry.getSize();

                        publishProgress(_lastFile, _sizeLeft, _currentSize, 1L);
                    }
                    else
                    {
                        bResult = false;
                        break;
                    }
                }

                pIn.close(); pIn = null;

                // After the loop ends, an empty marker named after the last segment of _assetsFile
                // is created; dir/assets.zip gives _location + assets.zip.
                name = _location + _assetsFile.substring(_assetsFile.lastIndexOf('/') + 1);

                new File(name).createNewFile();
            }
            catch (IOException e)
            {
                // name holds the last path handled, so the log shows the failing entry or the
                // marker.
                Log.e(LOG_TAG, "Failed to extract: " + name);
                Log.e(LOG_TAG, "Exception", e);
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            finally
            {
                // A write that throws leaves pOutFile set, so its partial file is removed here.
                if (pOutFile != null)
                    // couldn't finish extraction, so remove the file
                    try { pOutFile.delete(); } catch (Exception e) {}

                if (pOut != null)
                    try { pOut.close(); } catch (Exception e) {}

                // Closing the zip stream also closes the file or connection stream under it.
                if (pIn != null)
                    try { pIn.close(); } catch (Exception e) {}

                if (pAssetsIn != null)
                    try { pAssetsIn.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Shows a spinner that is indeterminate and can't be cancelled; Extract sets its maximum in
     * MiB afterward.
     */
    private void setupProgressDialog(Context context)
    {
        mProgressDialog = new ModalProgressDialog(context);
        mProgressDialog.setTitle(_title);
        mProgressDialog.setMessage(_message);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setProgressNumberFormat("%d MiB / %d MiB");
        mProgressDialog.setProgress(0);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /*
    * Extracts the assets zip into _location. A path ending in .zip is read
    * directly; otherwise it is fetched as JSON naming the zip URL and its
    * uncompressed size.
    */
    public void Extract(Context context)
        throws IOException
    {
        // The dialog goes up before either branch so both can dismiss it on failure.
        setupProgressDialog(context);

        if (_assetsFile.endsWith(".zip"))
        {
            _zipFile = _assetsFile;

            // The maximum is rounded up to whole MiB, so 1.5 MiB shows as 2. NumberOfEntries first
            // fills _uncompressedSize from the archive.
            NumberOfEntries();
            mProgressDialog.setMax((long)Math.ceil(_uncompressedSize / (1024.0 * 1024.0)));
            new UnzipTask().execute(_zipFile, _location);
        }
        else
        {
            // Fetched asynchronously: Extract returns before the JSON arrives, and the task starts
            // from the callback.
            AsyncHttpGet get = new AsyncHttpGet(_assetsFile);

            AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
            client.executeJSONObject(get, new AsyncHttpClient.JSONObjectCallback()
            {
                @Override
                public void onCompleted(Exception ex, AsyncHttpResponse asyncResult, JSONObject result)
                {
                    // Request failures report UNZIP_FAILED with the download key and size 0.
                    if(ex != null)
                    {
                        mProgressDialog.dismiss();

                        ex.printStackTrace();

                        _callbacks.AssetsExtracted(
                            AssetExtractState.UNZIP_FAILED,
                            0,
                            "assets_download_error_message");
                    }
                    else
                    {
                        try
                        {
                            // The JSON must hold assetsUrl and a numeric uncompressedSize; a
                            // missing or mistyped key goes to the JSONException branch.
                            _zipFile = result.getString("assetsUrl");
                            _uncompressedSize = result.getLong("uncompressedSize");

                            mProgressDialog.setMax((long)Math.ceil(_uncompressedSize / (1024.0 * 1024.0)));
                            new UnzipTask().execute(_zipFile, _location);
                        }
                        catch (JSONException e)
                        {
                            mProgressDialog.dismiss();

                            Log.e(LOG_TAG, "JSON error in: " + result);

                            _callbacks.AssetsExtracted(
                                AssetExtractState.UNZIP_FAILED,
                                0,
                                "assets_download_error_message");
                        }
                    }
                }
            });
        }
    }

    /**
     * Copies in chunks of up to numBytes until end of stream; neither stream is flushed or closed
     * here, and numBytes must not exceed pBuffer.length.
     */
    public void copyStream(InputStream pIn, OutputStream pOut, byte[] pBuffer, int numBytes)
            throws IOException
    {
        try
        {
            while (true)
            {
                int nReadCount = pIn.read(pBuffer, 0, numBytes);
                if (nReadCount == -1)
                    break;

                pOut.write(pBuffer, 0, nReadCount);
            }
        }
        catch (IOException e)
        {
            throw e;
        }
    }
}
