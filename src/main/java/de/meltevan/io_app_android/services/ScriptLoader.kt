/*
 * Keeps a folder of downloaded scripts under the app's files directory up to date from a server.
 * downloadScripts first asks the server for an index HTML, sending the version stored in
 * PersistedFileStorage. A non-empty answer counts as a newer version: it then fetches an archive,
 * extracts it into the same folder and stores the version parsed from the archive's headers.
 * Progress goes to the callback as a message, a step index from 0 to 2 and a fraction. init must
 * run before any download so the base path and app name are set.
 */
package de.meltevan.io_app_android.services

import android.content.Context
import android.util.Log
import de.meltevan.io_app_android.MainActivity
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import java.util.zip.ZipInputStream

object ScriptLoader {
    private const val  ioScriptDirectory = "io_scripts_2"
    private var baseUrl = ""
    /**
     * The key under which PersistedFileStorage keeps the installed version; the stored value is
     * the label parsed from the archive's content-disposition header.
     */
    private const val latestScriptVersionMd5FileName = "latestScriptVersionMd5FileName.txt";
    private var appName: String? = null;
    val totalSteps = 4;

    fun init(context: Context) {
        baseUrl = context.filesDir.path
        // The cast throws ClassCastException when the context is not a MainActivity.
        appName = (context as MainActivity).appName
    }

    /**
     * Called before each file path is built so the folder exists; mkdir creates only the last
     * level, which is enough because the files directory already exists.
     */
    fun getOrCreateIOScriptDirectory(): String {
        val dir = File("$baseUrl/${ioScriptDirectory}")
        if (!dir.exists()) {
            dir.mkdir()
        }

        return dir.path
    }

    /**
     * Blocks on network and a sleep, so it must run off the main thread; the helpers' exceptions
     * reach the caller unchanged.
     */
    @Throws(InterruptedException::class)
    fun downloadScripts(url: String, progressCallback: (String, Int, Double) -> Unit) {

        // ------------------- check if new version is available
        Log.d("Scriptloader", "---- Checking remote url for newer scripts")

        val isNewVersion = isNewZipAvailableForDownload(url, progressCallback);
        if (isNewVersion) {
            Log.d("Scriptloader", "---- New version of script is available. Downloading script archive now")
            Thread.sleep(3000) // wait before downloading the archive

            downloadScriptArchive(url, progressCallback)
            Log.d("Scriptloader", "---- downloaded")
        } else {
            Log.d("Scriptloader", "---- No new version of script available")
        }

        Log.d("Scriptloader", "---- Ready with scripts")
    }

    private fun isNewZipAvailableForDownload(url: String, progressCallback: (String, Int, Double) -> Unit): Boolean {
        val latestScriptMd5 = PersistedFileStorage.get(latestScriptVersionMd5FileName)
        // With nothing stored yet, the query sends md5=0.
        val currentScriptMd5 = latestScriptMd5 ?: "0"

        // notice, that we need to store this under new name first as otherwise this is getting overwritten in between
        val tmpIndexHTMLFileDir = File(getOrCreateIOScriptDirectory() + "/tmp_index.html")
        val indexHTMLFileDir = File(getOrCreateIOScriptDirectory() + "/index.html")
        val downloadAddress = "$url/Do/GetIndexHTML?app=${appName}&os=android&md5=$currentScriptMd5"

        Log.d("ScriptLoader", "Downloading index from $downloadAddress");
        progressCallback("Step 1 / ${totalSteps}. Downloading script start.", 0, 0.0);

        try {
            URL(downloadAddress).openStream().use { input ->
                Log.d("ScriptLoader", "getting something")
                FileOutputStream(tmpIndexHTMLFileDir).use { output ->
                    input.copyTo(output)

                    // todo check if new file is available
                    if (tmpIndexHTMLFileDir.readText().length > 0) { // new index html has arrived
                        // A successful rename leaves no temp file, so the delete only matters when
                        // the rename fails.
                        tmpIndexHTMLFileDir.renameTo(indexHTMLFileDir)
                        tmpIndexHTMLFileDir.delete()
                        progressCallback("Step 1 / ${totalSteps}. Downloaded script.", 0, 1.0);
                        return true;

                    } else {
                        // An empty response means no update; the empty temp file stays and is
                        // overwritten on the next check.
                        return false;
                    }
                }
            }
        } catch (e: Exception)
        {
            // todo handle error message in frontend
            throw Exception("FAILED_TO_DOWNLOAD_SCRIPT_FILE")
        }
    }

    private fun downloadScriptArchive(url: String, progressCallback: (String, Int, Double) -> Unit) {
        var version = "0";
        val latestScriptMd5 = PersistedFileStorage.get(latestScriptVersionMd5FileName)
        val currentScriptMd5 = latestScriptMd5 ?: "0"
        val zipFileDir = File(getOrCreateIOScriptDirectory() + "/archive.tar.gz")

        val downloadAddress = "$url/Do/GetClientArchive?app=${appName}&os=android&md5=$currentScriptMd5"
        Log.d("ScriptLoader", "Downloading zip from $downloadAddress");
        val BYTES_TO_DOWNLOAD = 1024
        val buffer = ByteArray(BYTES_TO_DOWNLOAD)

        try {
            progressCallback("Step 2 / ${totalSteps}. Downloading. \n 0.0 bytes downloaded", 1, 0.0);

            val connection = URL(downloadAddress).openConnection()
            val connectionDisposition = connection?.getHeaderField("content-disposition")
            // A header ending "filename=ClientArchive_42.zip" yields "42"; a header without
            // "ClientArchive_" is kept whole up to ".zip", and a missing header yields "0".
            version = connectionDisposition?.substringAfter("ClientArchive_")?.substringBefore(".zip") ?: "0"
            // Without a content-length the estimate is one million bytes, so the fraction can pass
            // 1; 2,500,000 bytes would report 2.5.
            val roughLengthEstimate = connection?.getHeaderField("content-length")?.toDouble() ?: 1000000.0
            Log.d("Headers", "$version --- $roughLengthEstimate")

            connection.getInputStream().use { input ->
                FileOutputStream(zipFileDir).use { output ->
                    var downloadedByteCount = 0.0
                    while (true) {
                        // Progress is reported after every read of up to 1024 bytes; a read of -1
                        // or 0 ends the loop without writing.
                        val byteCount = input.read(buffer)
                        downloadedByteCount += byteCount.toDouble()
                        progressCallback("Step 2 / ${totalSteps}. Downloading. \n ${downloadedByteCount} bytes downloaded", 1, downloadedByteCount / roughLengthEstimate);

                        if (byteCount <= 0) break;
                        output.write(buffer, 0, byteCount);
                    }

                    // Flushing matters because unzip reopens the same file by path while this
                    // stream is still open.
                    output.flush();

                    // unzip
                    progressCallback("Step 3 / ${totalSteps}. Unarchive.", 2, 0.0);
                    // The version is stored only after unzip returns without throwing, so a failed
                    // extraction keeps the old version and the next run asks again.
                    unzip(zipFileDir.path, getOrCreateIOScriptDirectory());
                    progressCallback("Step 3 / ${totalSteps}. Unarchive complete.", 2, 1.0);

                    // delete zip file
                    zipFileDir.delete();

                    // todo: handle this appropriately but when I am sure that everything worked
                    PersistedFileStorage.set(latestScriptVersionMd5FileName, version)
                }
            }
        } catch (e: Exception) {
            // Any failure in this method, including extraction, reaches the caller only as this
            // message.
            throw Exception("FAILED_TO_DOWNLOAD_ZIP_FILE")
        }
    }

    /**
     * Reads the archive entry by entry. Files go under the target location, overwriting existing
     * ones, while directory entries are created relative to the script folder through dirChecker.
     */
    fun unzip(_zipFile: String, _targetLocation: String) {

        try {

            val fin = FileInputStream(_zipFile)
            val zin = ZipInputStream(fin)
            var entry = zin.nextEntry;

            while (entry != null) {
                if (entry.isDirectory) {
                    // if the entry is a directory, make the directory
                    dirChecker(entry.name);
                } else {
                    // if the entry is a file, extract it
                    val file = File(_targetLocation + "/" + entry.name);
                    // skip entries that would be written outside the target location
                    if (!file.canonicalPath.startsWith(File(_targetLocation).canonicalPath + File.separator)) {
                        entry = zin.nextEntry
                        continue
                    }
                    // Parent folders are made here because a file entry can come before its
                    // directory entry.
                    file.parentFile?.mkdirs()
                    if (!file.exists())
                        file.createNewFile();
                    val outStream = FileOutputStream(file)
                    val bout = BufferedOutputStream(outStream)
                    val buffer= ByteArray(1024)
                    var read = zin.read(buffer)
                    while (read != -1) {
                        bout.write(buffer, 0, read)
                        read = zin.read(buffer)
                    }
                    zin.closeEntry()
                    bout.close()
                    outStream.close()
                }
                entry = zin.nextEntry;

            }

            zin.close();

        } catch (e : Exception) {
            println(e)
            // the caller must not take a failed extraction as done
            throw e
        }
    }

    /**
     * Resolves against the script folder, not the unzip target; in the only call shown here the
     * target is that same folder.
     */
    private fun dirChecker(dir : String) {
        val file = File(getOrCreateIOScriptDirectory() + "/" + dir)
        if(!file.exists()) file.mkdirs();
    }
}
