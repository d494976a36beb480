/*
 * Manages UDP sockets for a JavaScript layer. Each JSON command names an action and a socket id,
 * and results go back through callback ids. initialize binds a socket, stores it under a new
 * integer id and prepares a reader thread without starting it. startDiscovery starts that thread
 * and sets the flag that lets received packets reach the delegate. startBroadcast runs a repeating
 * send of a hex message on its own handler thread, and terminate closes the socket, which ends
 * both loops, then waits for the reader.
 */
package de.meltevan.io_app_android.services.deviceInterfaces

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import de.meltevan.io_app_android.debugger.IOLogType
import de.meltevan.io_app_android.debugger.IOLogger
import de.meltevan.io_app_android.services.deviceInterfaces.extensions.HwInterface
import java.io.IOException
import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.json.JSONObject

/**
 * A single shared instance, so all sockets, ids and threads live in process-wide state held by the
 * fields below.
 */
object UDPCommunication :HwInterface {
    val TAG = "UDP"
    /**
     * Gates only the reader thread's start and close messages; every other log call runs
     * regardless.
     */
    val VerboseLogging = true
    /**
     * Delegate name under which received packets are passed to the JS layer as onDataReceived
     * events.
     */
    private val JSLayerDelegate = "UDPDelegate"



    /**
     * Per-socket state kept under the same id as the socket map. isDiscovering is written by the
     * command methods and read by the reader thread for each packet; readTask is created once in
     * initialize and started at most once, by read.
     */
    data class UdpSocketConfiguration (
        var isDiscovering: Boolean,
        val readTask: Thread
    )

    /**
     * Next id to hand out. It starts at 0 and grows only after a socket binds, so ids are not
     * reused, even after terminate removes a socket.
     */
    private var _socketIdCounter = 0;
    private val _udpSockets: HashMap<Int, DatagramSocket> = HashMap();
    private val _socketConfiguration: HashMap<Int, UdpSocketConfiguration> = HashMap();




    /**
     * Unknown or missing cmd values match no branch and do nothing, so no callback is sent.
     * Missing numeric fields read as 0 via optInt in the handlers, so an absent socketId targets
     * socket 0.
     */
    fun executeCommand(context: Context, properties : JSONObject) {
        val cmd = properties.optString("cmd")
        when(cmd) {
            "initialize" -> {
                initialize(context, properties)
            }
            "startBroadcast" -> {
                startBroadcast(context, properties)
            }
            "stopBroadcast" -> {
                stopBroadcast(context, properties)
            }
            "startDiscovery" -> {
                startDiscovery(context, properties)
            }
            "stopDiscovery" -> {
                stopDiscovery(context, properties)
            }
            "terminate" -> {
                terminate(context, properties)
            }
        }
    }

    private fun initialize(context: Context, properties : JSONObject) {
        IOLogger.logD(IOLogType.V, TAG,"Initialize")
        val callbackId = properties.optInt("callbackId")
        // A missing port reads as 0, which lets DatagramSocket bind any free port.
        val port = properties.optInt("port")

        try {
             // Create DatagramSocket with the specified port
            val socket = DatagramSocket(port)
            _udpSockets[_socketIdCounter] = socket;
            socket.broadcast = true;

            val callbackResult = JSONObject().put("socketId", _socketIdCounter)

            IOLogger.logD(IOLogType.V, TAG,"socket created")

            callJsCallback(callbackId, callbackResult);

            // Reads incoming packets until the socket is closed and forwards them to the JS layer
            val socketId = _socketIdCounter
            // The id is copied before the counter moves, so each thread checks its own socket's
            // flag. For example, socket 0 keeps reading entry 0 after the counter reaches 1.
            val readTask = Thread(object : Runnable  {
                override fun run() {

                    if (VerboseLogging){
                        IOLogger.logD(IOLogType.V, TAG,"Start discovering. IsClosed: " + socket.isClosed.toString())
                    }
                    while (!socket.isClosed) {
                        try {

                            // Each receive gets a fresh 1500-byte buffer; longer datagrams are cut
                            // to 1500 bytes by DatagramPacket.
                            val packet = DatagramPacket(ByteArray(1500), 1500)
                            socket.receive(packet)
                            val peripheralId = packet.address.hostAddress
                            val sourcePort: Int = packet.port
                            val bufSize: Int = packet.length

                            // Only the bytes actually received are converted, e.g. 12 of the 1500
                            // for a 12-byte datagram.
                            val value: String = packet.data.copyOf(bufSize).toHexString()

                            val resultObject = JSONObject()
                                .put("value", value)
                                .put("peripheralId", "$peripheralId:$sourcePort")
                                .put("ip", peripheralId.toString())
                                .put("port", sourcePort)

                            IOLogger.logD(IOLogType.V, TAG,"UDP Discovered --- $peripheralId, $sourcePort")

                            // Packets are still received and logged while discovery is off; they
                            // are only dropped here, so stopDiscovery does not stop the thread.
                            if (_socketConfiguration[socketId]?.isDiscovering == true)
                            callJSDelegate(JSLayerDelegate,"onDataReceived", resultObject);
                        }
                        catch (e: Exception) {
                            // Closing the socket makes receive throw, and the loop condition then
                            // sees isClosed and ends the thread. Other read errors are logged and
                            // reading continues.
                            IOLogger.logD(IOLogType.V, TAG,"UDP Read --- $e")
                        }
                    }

                    if (VerboseLogging){
                        IOLogger.logD(IOLogType.V, TAG,"Socket closed")
                    }
                }

            });

            _socketConfiguration[_socketIdCounter] = UdpSocketConfiguration(false, readTask)
            // The counter moves only on success, so a failed bind leaves it unchanged.
            _socketIdCounter += 1;
            return

        } catch (ex: Exception) {
            // A bind failure on a port already held by one of these sockets returns that socket's
            // id instead of an error, e.g. a second initialize for the same port gets id 0 back.
            // Any other failure, or a port held elsewhere, reaches the error callback.
            if (ex is BindException ){
                for ((i, socket) in _udpSockets)
                {
                    if (socket.localPort == port){
                        val callbackResult = JSONObject().put("socketId", i)
                        IOLogger.logD(IOLogType.V, TAG,"socket already initiated. returning previously created socket with id $i")

                        callJsCallback(callbackId, callbackResult);
                        return
                    }
                }
            }

            IOLogger.logE(IOLogType.V, TAG,"socket init error $ex")
            errorCallback(callbackId, "UDP_INIT_FAILED", "UDP for Wifi advertising/broadcasting could not be initialized.");
        }
    }


    private fun startBroadcast(context: Context, properties : JSONObject) {
        IOLogger.logD(IOLogType.V, TAG,"startBroadcast")
        val callbackId = properties.optInt("callbackId")
        val socketId = properties.optInt("socketId")
        val broadcastToPort = properties.optInt("broadcastToPort")
        val broadcastInterval = properties.optInt("broadcastInterval")
        val broadcastMessage = properties.optString("broadcastMessage")

        val socket = _udpSockets[socketId]

        // Checked before anything starts, so a closed or unknown id gets NO_SOCKET_FOUND and no
        // thread.
        if (socket != null && !socket.isClosed){
            // This flag also serves as the loop's run switch: the runnable stops once
            // stopBroadcast clears it.
            socket.broadcast = true
            callJsCallback(callbackId, JSONObject())

            // Sends run on a thread of their own, as the main thread may not use the network
            val handler = Handler(HandlerThread("UDPBroadcast").apply { start() }.looper)
            // Sends the message and re-posts itself every broadcastInterval seconds until
            // stopBroadcast or terminate, then ends its thread
            handler.post(object : Runnable {
                // Each startBroadcast call starts another HandlerThread with its own loop, so two
                // calls on one socket send the message twice per interval until the flag is
                // cleared.
                override fun run() {

                    try {
                        // quitSafely ends the looper and so its thread. The check runs before each
                        // send, so a stop takes effect at the next interval.
                        if (socket.isClosed || !socket.broadcast) { handler.looper.quitSafely(); return }
                        // The message is hex and goes to the io.broadcastAddress system property
                        // when set, else to the limited broadcast address. No callbackId is given,
                        // so write's success callback is made with id 0.
                        write(context, JSONObject().put("value", broadcastMessage).put("writeTo", System.getProperty("io.broadcastAddress") ?: "255.255.255.255").put("socketId", socketId).put("writeToPort", broadcastToPort ))
                    } catch (e: IOException) {
                        Log.e("UDP", "IOException: " + e.message)
                    }

                    // The runnable reposts itself on its looper. broadcastInterval is in
                    // seconds, e.g. 5 gives 5000 ms between sends.
                    handler.postDelayed(this, (broadcastInterval * 1000).toLong())
                }
            })
            return
        }

        errorCallback(callbackId, "NO_SOCKET_FOUND","No socket found for " + socketId)
    }

    private fun stopBroadcast(context: Context, properties : JSONObject) {
        IOLogger.logD(IOLogType.V, TAG,"Stop broadcast")
        val callbackId = properties.optInt("callbackId")
        val socketId = properties.optInt("socketId")

        val socket = _udpSockets[socketId]

        if (socket != null && !socket.isClosed){
            // Only the flag changes; the broadcast runnable sees it on its next run and ends its
            // thread, while the socket stays open.
            socket.broadcast = false
            callJsCallback(callbackId, JSONObject())
            return
        }
        IOLogger.logE(IOLogType.V, TAG,"stopBroadcast NO_SOCKET_FOUND " + socketId)
        errorCallback(callbackId, "NO_SOCKET_FOUND","No socket found for " + socketId)
    }


    private fun startDiscovery(context: Context, properties : JSONObject) {
        IOLogger.logD(IOLogType.V, TAG,"startDiscovery")
        val callbackId = properties.optInt("callbackId")
        val socketId = properties.optInt("socketId")
        val allowDiscoveryDuplicates = properties.optBoolean("allowDiscoveryDuplicates")

        val socket = _udpSockets[socketId]

        if (socket != null && !socket.isClosed) {
            // The flag is set before the reader starts, so no first packet is dropped by the
            // isDiscovering check.
            _socketConfiguration[socketId]?.isDiscovering = true
            read(socketId)
            callJsCallback(callbackId, JSONObject())
            return
        }

        IOLogger.logE(IOLogType.V, TAG,"startDiscovery NO_SOCKET_FOUND " + socketId)
        errorCallback(callbackId, "NO_SOCKET_FOUND","No socket found for " + socketId)
    }

    private fun stopDiscovery(context: Context, properties : JSONObject) {
        IOLogger.logD(IOLogType.V, TAG,"stopDiscovery")
        val callbackId = properties.optInt("callbackId")
        val socketId = properties.optInt("socketId")

        val socket = _udpSockets[socketId]
        if (socket != null && !socket.isClosed) {
            // Only the flag is cleared; the reader keeps running and discards packets until
            // terminate.
            _socketConfiguration[socketId]?.isDiscovering = false
            callJsCallback(callbackId, JSONObject())
            return
        }
        IOLogger.logE(IOLogType.V, TAG,"stopDiscovery NO_SOCKET_FOUND " + socketId)
        errorCallback(callbackId, "NO_SOCKET_FOUND","No socket found for " + socketId)
    }


    private fun terminate(context: Context, properties : JSONObject) {
        IOLogger.logD(IOLogType.V, TAG,"terminate")
        val callbackId = properties.optInt("callbackId")
        val socketId = properties.optInt("socketId")

        val socket = _udpSockets[socketId]
        if (socket != null && !socket.isClosed) {
            // Closing first unblocks the reader's pending receive so join can return, and a reader
            // that was never started makes join return at once. A running broadcast loop also
            // stops on its next run.
            socket.close()
            _socketConfiguration[socketId]?.readTask?.join()
            // Only the socket map entry is removed, so a later command with this id finds no
            // socket.
            _udpSockets.remove(socketId)
            callJsCallback(callbackId, JSONObject())
            return
        }

        errorCallback(callbackId, "NO_SOCKET_FOUND", "No socket found for " + socketId)
    }

    fun write(context: Context, properties : JSONObject) {

        val callbackId = properties.optInt("callbackId")
        var value = properties.optString("value")
        val writeTo = properties.optString("writeTo")
        val socketId = properties.optInt("socketId")
        val writeToPort = properties.optInt("writeToPort")

        val socket = _udpSockets[socketId]
        if (socket != null && !socket.isClosed) {
            IOLogger.logD(IOLogType.V, TAG,"Writing to " + writeTo + ":" + writeToPort)
            // value must be a hex string, the same form the reader produces for received data.
            val buffer = value.hexStringToByteArray();
            // getByName accepts host names or literal addresses. Resolution and send errors are
            // thrown to the caller, and startBroadcast catches them as IOException.
            val packet = DatagramPacket(buffer, buffer.size , InetAddress.getByName(writeTo), writeToPort)
            socket.send(packet)
            callJsCallback(callbackId, JSONObject())
            return
        }

        IOLogger.logE(IOLogType.V, TAG,"Writing NO_SOCKET_FOUND " + socketId)
        errorCallback(callbackId, "NO_SOCKET_FOUND", "No socket found for " + socketId)
    }

    private fun read(socketId: Int) {
        val readTask = _socketConfiguration[socketId]?.readTask
        // A thread can be started only once, so a second startDiscovery while the reader runs only
        // sets the flag.
        if (readTask != null && readTask.isAlive) return

        _socketConfiguration[socketId]?.readTask?.start();
    }

}
