/*
 * Runs a TCP server that the JS layer drives through command objects. initialize binds a
 * ServerSocket and starts a chain of accept threads, one per client; each accepted client gets its
 * own read thread that reports incoming bytes to the JS delegate as hex chunks split at CR LF.
 * writeValue sends bytes to one client, looked up by its "ip:port" key, or to all clients.
 * terminate closes the listener and every client. The threads share serverSocket, connectedSockets
 * and acceptThread, so initialize must run before terminate or a targeted writeValue has anything
 * to act on.
 */
package de.meltevan.io_app_android.services.deviceInterfaces

import android.content.Context
import android.util.Log
import de.meltevan.io_app_android.services.deviceInterfaces.extensions.HwInterface
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object TCPServer : HwInterface {
    private var JSLayerDelegate = "TCPServerDelegate"
    private var connectedSockets = ConcurrentHashMap<String, Socket>();
    private var serverSocket: ServerSocket? = null
    /**
     * Holds only the most recently started accept thread, which is the one waiting in accept. It
     * is volatile because accept threads write it and terminate reads it on the caller's thread.
     */
    @Volatile private var acceptThread: Thread? = null


    /**
     * These three overrides pass the call to the HwInterface implementation unchanged.
     */
    override fun callJsCallback(callbackId: Int?, param: JSONObject) {
        super.callJsCallback(callbackId, param)
    }

    override fun callJSDelegate(identifier: String, callbackId: String, param: JSONObject) {
        super.callJSDelegate(identifier, callbackId, param)
    }

    override fun errorCallback(callbackId: Int?, error: String, errorMessage: String) {
        super.errorCallback(callbackId, error, errorMessage)
    }

    /**
     * optString returns "" when "cmd" is missing, so a missing or unknown command does nothing and
     * sends no callback.
     */
    fun executeCommand(context: Context, properties: JSONObject) {
        when (properties.optString("cmd")) {
            "initialize" -> initialize(context, properties)
            "terminate" -> terminate(context, properties)
            "writeValue" -> writeValue(context, properties)
        }
    }

    private fun initialize(context: Context, params: JSONObject) {
        val callbackId = params.optInt("callbackId")
        // optInt gives 0 for a missing port, and ServerSocket(0) then binds an ephemeral port
        // chosen by the system.
        val port = params.optInt("port")
        // A port that is already taken, also by this server, is answered with an error.
        try {
            // The field is set only after the constructor succeeds, so a failed bind leaves
            // serverSocket as it was.
            openConnection(ServerSocket(port).also { serverSocket = it })
        } catch (e: IOException) {
            errorCallback(callbackId, "TCP_INIT_FAILED", "TCP server could not be initialized on port $port.")
            return
        }
        // Success is reported once the first accept thread has started, not when a client
        // connects.
        callJsCallback(callbackId, JSONObject())
    }

    private fun terminate(context: Context, params: JSONObject) {
        val callbackId = params.optInt("callbackId")
        val socket = serverSocket
        // Terminating before initialize, or a second time, takes this error path.
        if (socket == null || socket.isClosed) {
            errorCallback(callbackId, "NO_SOCKET_FOUND", "No server socket found")
            return
        }
        // Closing the server socket ends the accept thread, and the port is free only once it has
        // ended. Closing each client ends its read thread. The copy is closed because the read
        // threads remove their own entries.
        socket.close()
        acceptThread?.join()
        serverSocket = null
        connectedSockets.values.toList().forEach { it.close() }
        connectedSockets.clear()
        callJsCallback(callbackId, JSONObject())
    }

    /**
     * Each accepted client starts the next accept thread before it notifies JS, so the server
     * keeps accepting while the JS layer handles the event.
     */
    internal fun openConnection(serverSocket: ServerSocket) {
        Thread {
            // Blocks this thread until a client connects.
            // accept throws once terminate closes the server socket, which ends this thread.
            val client = try { serverSocket.accept() } catch (e: IOException) { return@Thread }
            val ipPort = "${client.inetAddress.hostAddress}:${client.port}"
            Log.d("TCPServer", "ipPort --- $ipPort")
            connectedSockets[ipPort] = client
            // The read thread starts before onClientConnected is sent, so an onDataReceived event
            // for this client can reach JS first.
            startRead(client)
            val data = JSONObject().apply {
                put("fromIp", client.inetAddress.hostAddress)
                put("fromPort", client.port)
            }
            // handling multiple clients
            openConnection(serverSocket)
            callJSDelegate(JSLayerDelegate, "onClientConnected", data)
        }.also { acceptThread = it }.start()
    }



    /**
     * CR LF splitting is done on each read separately, so a 0d at the end of one read and a 0a at
     * the start of the next are not treated as a separator.
     */
    internal fun startRead(client: Socket) {
        Thread {
            while (!client.isClosed) {
                try {
                    val inputStream = client.getInputStream()
                    val buffer = ByteArray(1024)
                    // read returns -1 when the client closes its side. This is the else branch
                    // below, which closes the socket so the while condition ends the loop.
                    val bytesRead = inputStream.read(buffer)
                    if (bytesRead > 0) {
                        // Each byte becomes two hex characters, so only the first bytesRead*2
                        // characters are real input. "0d0a" is CR LF, so bytes 41 42 0d 0a 43 give
                        // "41420d0a43", which splits into "4142" and "43".
                        val strData = buffer.toHexString()
                            .substring(0, bytesRead*2)
                            .chunked(2).joinToString(" ").split("0d 0a").map { it.replace(" ", "") }

                        // Empty pieces are skipped. For example, input "0d0a" alone splits into
                        // two empty strings, and no event is sent.
                        for (str in strData){
                            if (str.isNotEmpty()) {
                                Log.d("TCPClient", "read value $str")
                                val params = JSONObject().apply {
                                    put("value", str)
                                    put("fromIp", client.inetAddress.hostAddress)
                                    put("fromPort", client.port)
                                }
                                // Send a notification to the JS layer of the received data
                                callJSDelegate(JSLayerDelegate, "onDataReceived", params)

                            }

                        }
                    } else {
                        Log.d("TCPServer", "client state $client -- ${client.isClosed}")
                        var ipPort = "${client.inetAddress.hostAddress}:${client.port}"
                        client.close()
                        connectedSockets.remove(ipPort)
                    }
                } catch (e: IOException) {
                    // This branch is also reached when terminate closes the socket while read is
                    // blocked. The remove then finds no entry and changes nothing.
                    var ipPort = "${client.inetAddress.hostAddress}:${client.port}"
                    client.close()
                    connectedSockets.remove(ipPort)
                    Log.d("TCP", "Error receiving response:  $e")

                }
            }
        }.start()


    }

    private fun writeValue(context: Context, params: JSONObject) {
        val callbackId = params.optInt("callbackId")
        val value = params.optString("value")
        if (value != null) {
            val byteVal = value.hexStringToByteArray()
            val ip = params.optString("toIp")
            val port = params.optInt("toPort")

            // With toIp set, only the socket keyed "toIp:toPort" is written. If that socket is not
            // open, neither a callback nor an error is sent.
            if (!ip.isNullOrEmpty()) {
                var ipPort = "$ip:$port"
                if (connectedSockets.containsKey(ipPort)) {
                    var socket = connectedSockets[ipPort]
                    if (socket != null && !socket.isClosed) {
                        val outputStream = socket.getOutputStream()
                        outputStream.write(byteVal)
                        outputStream.flush()
                        callJsCallback(callbackId, JSONObject())
                    }
                }

            } else {
                // As no ip is provided pass the value to every device
                for ((key, socket) in connectedSockets.entries) {
                    // Closed sockets are skipped. A write failure raises an IOException that is
                    // not caught here, so it reaches the caller of executeCommand.
                    if (socket != null && !socket.isClosed) {
                        val outputStream = socket.getOutputStream()
                        outputStream.write(value.hexStringToByteArray())
                        outputStream.flush()
                    }
                }
                // The broadcast reports success even when no client is connected.
                callJsCallback(callbackId, JSONObject())
            }

        } else {
            errorCallback(callbackId, "WRITE_FAILED", "Invalid params")
        }
    }


}
