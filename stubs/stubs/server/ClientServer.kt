// Stand-in for the app's own server, used because the real one can't be reached from here. It runs
// on 127.0.0.1 with the JDK's HttpServer, serves a client folder (index.html and the client's files)
// the way ScriptLoader asks for it, and stores the debug snapshots FileUploader posts.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ClientServer(private val clientDir: File, val uploadDir: File) {
    private lateinit var server: HttpServer
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    fun start(): Int {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        return server.address.port
    }

    fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add(path)
        val md5 = Regex("(?:^|&)md5=([^&]*)").find(exchange.requestURI.rawQuery ?: "")?.groupValues?.get(1)
        when (path) {
            // An empty index tells ScriptLoader that the archive it holds (the md5 it sends) is current.
            "/Do/GetIndexHTML" ->
                answer(exchange, if (md5 == md5Hex(zipClient())) ByteArray(0) else File(clientDir, "index.html").readBytes())
            "/Do/GetClientArchive" -> {
                val zip = zipClient()
                exchange.responseHeaders.add("content-disposition", "attachment; filename=ClientArchive_${md5Hex(zip)}.zip")
                answer(exchange, zip)
            }
            "/Do/UploadDebugSnapshot" -> answer(exchange, storeUpload(exchange).joinToString(",").toByteArray())
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun answer(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    // The whole folder, index.html too, so its md5 changes with any file. Directory entries come
    // before their files, and fixed order and times keep the bytes, and so the md5, the same while
    // the folder is unchanged.
    private fun zipClient(): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            val names = clientDir.walkTopDown().filter { it != clientDir }
                .associateBy { it.relativeTo(clientDir).invariantSeparatorsPath + if (it.isDirectory) "/" else "" }
            for (name in names.keys.sorted()) {
                zip.putNextEntry(ZipEntry(name).apply { time = 0 })
                if (!name.endsWith("/")) zip.write(names.getValue(name).readBytes())
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    private fun md5Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    // multipart/form-data as FileUploader writes it: each part with a filename is stored under that name.
    private fun storeUpload(exchange: HttpExchange): List<String> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "") ?: ""
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        uploadDir.mkdirs()
        return body.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            File(uploadDir, File(name).name).writeBytes(data.toByteArray(Charsets.ISO_8859_1))
            File(name).name
        }
    }
}
