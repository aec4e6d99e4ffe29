/*
 * Streams a firmware image from a URL into a cache file on the IO dispatcher, capping its size,
 * then hands the file, or null on any failure, to a callback on the main dispatcher. The result is
 * carried out of the IO block in a local variable, so the callback runs only after the download
 * and all cleanup have finished.
 */
package net.veldemex.nwm.util

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class FirmwareDownloader(internal val context: Context)
{
    companion object
    {
        const val CTAG = "FirmwareDownloader"

        private const val FIRMWARE_IMAGE_FILENAME = "firmware.bin"

        // Upper bound on the bytes written; a larger image fails the download rather than being
        // cut short.
        private const val FIRMWARE_IMAGE_MAX_SIZE = 5 * 1024 * 1024 // 5 MiB

        private const val DOWNLOAD_BUFFER_SIZE = 65536
    }

    /**
     * Download the firmware specified by [url] to a cache file.
     * @param callback called with the downloaded file, or null if the download failed,
     * from the main thread.
     */
    suspend fun download(url: URL, callback: (cacheFile: File?) -> Unit)
    {
        var downloadedFile: File? = null
        withContext(Dispatchers.IO) {
            var outputStream: FileOutputStream? = null
            var connection: HttpURLConnection? = null
            var inputStream: InputStream? = null
            val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
            try {
                downloadedFile = getCacheOutputFile(context, FIRMWARE_IMAGE_FILENAME, FIRMWARE_IMAGE_MAX_SIZE)
                // If no cache file is obtained, the block returns early and the callback receives
                // null.
                val toFile = downloadedFile ?: return@withContext
                toFile.createNewFile()
                outputStream = FileOutputStream(toFile)
                connection = url.openConnection() as HttpURLConnection
                inputStream = connection.inputStream
                var totalBytes = 0
                while (true)
                {
                    val bytesRead = inputStream.read(buffer)
                    if (bytesRead < 0)
                    {
                        break
                    }
                    // Compares against the remaining allowance instead of adding first, so
                    // totalBytes never passes the cap; with 5,200,000 bytes stored the allowance
                    // is 42,880, and a 65,536-byte read throws.
                    if (bytesRead > FIRMWARE_IMAGE_MAX_SIZE - totalBytes)
                    {
                        throw IOException("Firmware image exceeds $FIRMWARE_IMAGE_MAX_SIZE bytes")
                    }
                    outputStream.write(buffer, 0, bytesRead)
                    totalBytes += bytesRead
                }
                Log.i(
                    Defs.NwmTag,
                    "${Companion.CTAG}.download: Downloaded $totalBytes bytes to ${toFile.absolutePath}."
                )
            } catch (e: Exception)
            {
                Log.w(Defs.NwmTag, "${Companion.CTAG}.download: Download failed: $e")
                // Any failure, including the size cap above, reports null to the callback.
                downloadedFile = null
            } finally
            {
                outputStream?.close()
                inputStream?.close()
                connection?.disconnect()
            }
        }

        withContext(Dispatchers.Main) {
            callback(downloadedFile)
        }
    }
}
