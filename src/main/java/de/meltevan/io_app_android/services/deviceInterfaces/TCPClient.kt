/*
 * Connects the JavaScript layer to TCP client sockets, each identified by an integer id and kept
 * in a concurrent map together with its reader thread. Calls must come in order. initialize
 * creates an unconnected socket and its reader and returns the id. connect opens the socket on a
 * background thread and then starts the reader. writeValue sends decoded bytes, and disconnect or
 * terminate close the socket. Received bytes go back as hex text through the delegate, along with
 * connection-state events. The reader, disconnect and terminate all end in closeSocket, which
 * closes the socket and drops its map entry.
 */
package de.meltevan.io_app_android.services.deviceInterfaces

import android.content.Context
import android.util.Log
import de.meltevan.io_app_android.debugger.IOLogType
import de.meltevan.io_app_android.debugger.IOLogger
import de.meltevan.io_app_android.services.deviceInterfaces.extensions.HwInterface
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Because this is an object, the id counter and socket map are shared by every caller in the
 * process.
 */
object TCPClient: HwInterface {
    private var JSLayerDelegate = "TCPClientDelegate"
    private var TAG = "TCPClient"

    override fun callJSDelegate(
        identifier: String,
        callbackId: String,
        param: JSONObject
    ) {
        super.callJSDelegate(identifier, callbackId, param)
    }

    override fun callJsCallback(callbackId: Int?, param: JSONObject) {
        super.callJsCallback(callbackId, param)
    }

    override fun errorCallback(callbackId: Int?, error: String, errorMessage: String) {
        super.errorCallback(callbackId, error, errorMessage)
    }

    /**
     * Holds the next id to hand out. Ids start at 0 and rise by one per initialize, and an id is
     * not handed out again after its socket is removed.
     */
    private var socketIdCounter = 0
    /**
     * Pairs a socket with the thread that reads it. initialize creates the thread, but only read
     * starts it, once connect succeeds.
     */
    data class TcpSocket(
        val socket: Socket,
        val readTask: Thread,
    )

    /**
     * An entry lives from initialize until closeSocket removes it.
     */
    private val tcpSockets = ConcurrentHashMap<Int, TcpSocket>()

    fun executeCommand(context: Context, properties: JSONObject) {
        Log.d("TCPSocket", "executeCommand "+properties.optString("cmd"))
        /**
         * A missing or unknown cmd matches no branch and is ignored without any callback.
         */
        when (properties.optString("cmd")) {
            "initialize" -> {
                initialize(context, properties)
            }
            "connect" -> {
                connect(context, properties)
            }
            "disconnect" -> {
                disconnect(context, properties)
            }
            "writeValue" -> {
                writeValue(context, properties)
            }
            "terminate" -> {
                terminate(context, properties)
            }
        }
    }

    private fun initialize(context: Context, properties: JSONObject) {
        val callbackId = properties.optInt("callbackId")
        val port = properties.optInt("port")

        // initialize the socket
        val socket = Socket()

        // The reader lambda captures this value, so its events name this socket even after the
        // counter moves on.
        val socketId = socketIdCounter
        // initialize the thread
        val readTask = Thread {
            // Each pass blocks until some bytes arrive, the stream ends or an error occurs. The
            // loop stops once the socket is closed.
            while(!socket.isClosed) {
                try {
                    // read from the socket
                    val inputStream = socket.getInputStream()
                    val buffer = ByteArray(1024)
                    val bytesRead = inputStream.read(buffer)
                    // read returns -1 when the peer has closed the stream. That branch closes the
                    // socket, which ends the loop, and reports connected false.
                    if (bytesRead > 0) {
                        // Only the bytes actually read are kept. For example, 3 bytes received
                        // keep the first 6 hex characters, and the rest of the 1024-byte buffer is
                        // dropped.
                        val value = buffer.toHexString().substring(0, bytesRead * 2)
                        val params = JSONObject()
                            .put("socketId", socketId)
                            .put("value", value)
                            .put("fromIp", socket.inetAddress.hostAddress)
                            .put("fromPort", socket.port)

                        IOLogger.logD(IOLogType.V, TAG, "Received data in TCP $bytesRead")
                        callJSDelegate(JSLayerDelegate, "onDataReceived", params)
                    } else {
                        // no connection
                        closeSocket(socket,socketId)
                        val connectedParams = JSONObject()
                            .put("socketId", socketId)
                            .put("connected", false)
                        callJSDelegate(JSLayerDelegate, "onConnectionStateChanged", connectedParams)
                    }
                } catch (e: IOException) {
                    // when there is no connection
                    Log.d("TCP", "Error receiving response:  ")
                    // This path is also taken when disconnect or terminate closes the socket from
                    // another thread while read is blocked. In that case the disconnect is still
                    // reported as an event.
                    closeSocket(socket,socketId)

                    val errorParams = JSONObject()
                        .put("socketId", socketId)
                        .put("connected", false)
                    callJSDelegate(JSLayerDelegate, "onConnectionStateChanged", errorParams)
                }
            }
        }

        // add socket to list
        tcpSockets[socketId] = TcpSocket(
            socket,
            readTask
        )

        // return the socketId
        val response = JSONObject().put("socketId", socketIdCounter)
        // The id sent back equals socketId, because the counter is only incremented afterwards.
        callJsCallback(callbackId, response)
        socketIdCounter++
    }

    private fun connect(context: Context, properties: JSONObject)  {
        val callbackId = properties.optInt("callbackId")
        val socketId = properties.optInt("socketId")
        val toIp = properties.optString("toIp")
        val toPort = properties.optInt("toPort")

        // optInt yields 0 when socketId is absent, so such a request targets socket 0.
        val socket = tcpSockets[socketId]?.socket
        if (socket == null) {
            errorCallback(callbackId, "NO_SOCKET_FOUND", "No socket found for $socketId")
            return
        }

        // connect returns before the connection exists. Success or failure is reported only
        // through the delegate event, and callbackId is never answered on success.
        Thread {
            // Connect the socket in a new thread to avoid running Network tasks on the main thread
            try {
                val socketAddress = InetSocketAddress(toIp, toPort)
                // The timeout is 10000 ms. On a timeout or refusal, the catch reports connected
                // false, but the socket stays in the map.
                socket.connect(socketAddress, 10000)

                // The reader starts before the connected event is sent, so a data event can reach
                // the delegate first.
                IOLogger.logD(IOLogType.V,"TCPClient","TCPSocket open $socketId $toIp")
                // start reading the socket
                read(socketId)

                val params = JSONObject()
                    .put("socketId", socketId)
                    .put("connected", true)
                callJSDelegate(JSLayerDelegate, "onConnectionStateChanged", params)
                IOLogger.logD(IOLogType.V,
                    TAG,
                    "connect: connected to ip: $toIp, port: $toPort")
            } catch (e: Exception) {
                IOLogger.logD(IOLogType.V, TAG, "connect: failed $e")

                val params = JSONObject()
                    .put("socketId", socketId)
                    .put("connected", false)
                callJSDelegate(JSLayerDelegate, "onConnectionStateChanged", params)
                Log.d("TCPClient","error connecting $e")
            }
        }.start()
    }


    private fun disconnect(context: Context, properties: JSONObject)  {
        val callbackId = properties.optInt("callbackId")
        val socketId = properties.optInt("socketId")

        val socket = tcpSockets[socketId]?.socket
        if (socket == null) {
            errorCallback(callbackId, "NO_SOCKET_FOUND", "No socket found for $socketId")
            return
        }
        // No success callback is sent. If the reader is running, it sees the close and reports
        // connected false.
        closeSocket(socket, socketId)
    }

    private fun closeSocket(socket: Socket, socketId: Int) {
        // The socket is closed before its entry is removed, so a blocked reader wakes up with an
        // IOException.
        socket.close()

        tcpSockets.remove(socketId)
        IOLogger.logD(IOLogType.V,
            "TCPClient",
            "TCPSocket close $socketId")
    }

    private fun writeValue(context: Context, properties: JSONObject)  {
        val callbackId = properties.optInt("callbackId")
        val socketId = properties.optInt("socketId")
        val socket = tcpSockets[socketId]?.socket

        val dataString = properties.optString("value")
        if (dataString == null) {
            errorCallback(callbackId, "WRITE_FAILED", "Invalid params")
            return
        }

        val sendData = dataString.hexStringToByteArray()
        if (socket == null || socket.isClosed) {
            errorCallback(callbackId, "NO_SOCKET_FOUND", "No socket found for $socketId")
            return
        } else {
            // send the data to the socket
            val outputStream = socket.getOutputStream()

            // The write runs on the calling thread and sends no success callback. An IOException
            // from it is not caught here.
            outputStream.write(sendData)
            outputStream.flush()
        }
    }

    private fun terminate(context: Context, properties: JSONObject) {
        val callbackId = properties.optInt("callbackId")
        val socketId = properties.optInt("socketId")
        val socket = tcpSockets[socketId]?.socket

        if (socket == null || socket.isClosed) {
            errorCallback(callbackId, "NO_SOCKET_FOUND", "No socket found for $socketId")
            return
        } else {
            // Closing the socket's output stream also closes the socket; closeSocket still removes
            // the map entry. A socket that never connected has no output stream.
            if (socket.isConnected) socket.getOutputStream().close()
            closeSocket(socket,socketId)
            // Unlike disconnect, terminate acknowledges success with an empty object.
            callJsCallback(callbackId, JSONObject())
        }
    }

    private fun read(socketId: Int) {
        // Starts the stored reader only if it is not already running. For an unknown id, both
        // checks see null and nothing happens.
        if(tcpSockets.get(socketId)?.readTask?.isAlive == true)
            return

        // start the thread if it is not running
        if (tcpSockets.get(socketId)?.readTask?.isAlive == false) {
            tcpSockets.get(socketId)?.readTask?.start()
        }
    }
}
