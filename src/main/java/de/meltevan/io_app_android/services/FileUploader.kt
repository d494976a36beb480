/*
 * Uploads one file plus text fields to a URL as a single multipart/form-data POST and returns the
 * server's reply body as one string. multipartRequest writes the file part first, streaming its
 * bytes, then every entry of params as a text part, then the closing boundary;
 * convertStreamToString reads the reply. Any failure, including a non-200 status, is logged and
 * surfaces as an IOException.
 */
package de.meltevan.io_app_android.services

import android.util.Log
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min

object FileUploader {

    fun multipartRequest(urlTo: String?, params: HashMap<String,String>, filepath: String, fileMimeType: String): String {
        // The current time in milliseconds between asterisks marks the part edges, so a time of 42
        // gives *****42*****; this text must not occur inside the file bytes or the field values.
        val boundary =  "*****" + System.currentTimeMillis() + "*****"

        // The file name sent is the text after the last slash, so /data/x/photo.jpg gives
        // photo.jpg, and a path ending in a slash gives an empty name.
        val arr = filepath.split("/").toTypedArray()
        val fileNameIndex =  arr.size - 1

        try {
            val file = File(filepath)
            val fileStream = file.inputStream()
            val connection = URL(urlTo).openConnection() as HttpURLConnection

            // Allow Inputs & Outputs
            connection.doInput = true
            connection.doOutput = true
            connection.useCaches = false

            // Enable POST method
            connection.requestMethod = "POST"

            connection.setRequestProperty("Connection", "Keep-Alive")
            connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

            val outputStream = DataOutputStream(connection.outputStream)

            // file
            var reqBody = "--$boundary\r\n"
            reqBody += "Content-Disposition: form-data; name=\"file\"; filename=\"${arr[fileNameIndex]}\"\r\n"
            reqBody += "Content-Type: $fileMimeType\r\n"
            reqBody += "Content-Transfer-Encoding: binary\r\n"
            reqBody += "\r\n"
            outputStream.writeBytes(reqBody)
            // Each pass reads at most chunkLength bytes, capped at 1 MiB, into one buffer sized
            // from the first available() value; the loop ends once read returns 0 or -1.
            var chunkLength: Int = min(fileStream.available(), 1024 * 1024)
            var bytesRead = 0
            val buffer = ByteArray(chunkLength)
            while (fileStream.read(buffer, 0, chunkLength).also { bytesRead = it } > 0) {
                outputStream.write(buffer, 0, bytesRead)
                chunkLength = min(fileStream.available(), 1024 * 1024)
            }
            // Restarting reqBody with CRLF ends the file part's data before the first field
            // boundary.
            reqBody = "\r\n"

            // other parameters
            params.forEach{
                System.out.print("Hash map ${it.key} = ${it.value}")
                reqBody += "--$boundary\r\n"
                reqBody += "Content-Disposition: form-data; name=\"${it.key}\"\r\n"
                reqBody += "Content-Type: text/plain\r\n"
                reqBody += "\r\n"
                reqBody += "${it.value}\r\n"
            }

            // end of request body
            reqBody += "--$boundary--\r\n"
            outputStream.writeBytes(reqBody)

            // Responses from the server
            val serverResponseCode = connection.responseCode
            if(HttpURLConnection.HTTP_OK != serverResponseCode) {
              throw IOException("Failed to upload code:" + serverResponseCode + " " + connection.responseMessage)
            }

            // Read the output
            val inputStream = connection.inputStream
            val result = convertStreamToString(inputStream)

            // Finish up
            fileStream.close()
            inputStream.close()
            outputStream.flush()
            outputStream.close()

            return result

        } catch (e: Exception) {
            Log.e("FILEUPLOADER", "Error uploading file $e")
            throw IOException(e)
        }
    }

    /**
     * Reads the reply line by line and joins the lines with no separator, so a body of a, newline,
     * b comes back as ab; the stream is closed whatever happens.
     */
    private fun convertStreamToString(iss: InputStream): String {
        val reader = BufferedReader(InputStreamReader(iss))
        val sb = StringBuilder()
        try {
            var line: String
            while (true) {
                line = reader.readLine() ?: break
                sb.append(line)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // a cut-off body is no result
            throw e
        } finally {
            try {
                iss.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return sb.toString()
    }

}
