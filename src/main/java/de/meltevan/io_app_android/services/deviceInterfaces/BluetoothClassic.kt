/*
 * Bridges Bluetooth Classic RFCOMM links to the JS layer. executeCommand routes a command object
 * by its "cmd" string to scanning, connecting or writing, and results go back as events to the
 * BluetoothClassicDelegate delegate. connect opens a socket to one fixed service UUID, stores it
 * in connectedSockets by address, and starts a reader thread that forwards incoming bytes as hex
 * strings. writeValue looks up that same map, so a write only reaches an address after connect has
 * succeeded and before the reader thread has dropped the socket.
 */
package de.meltevan.io_app_android.services.deviceInterfaces

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import de.meltevan.io_app_android.debugger.IOLogType
import de.meltevan.io_app_android.debugger.IOLogger
import de.meltevan.io_app_android.services.JSInterface
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.util.UUID

object BluetoothClassic: Bluetooth {

    var TAG = "BluetoothClassic"

    private var JSLayerDelegate = "BluetoothClassicDelegate"

    override var bluetoothManager: BluetoothManager? = null

    override var bluetoothAdapter: BluetoothAdapter? = null

    override var initializeContext: Context? = null

    override var initializCallbackId: Int? = null

    private val MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

    /**
     * Open sockets keyed by the address string exactly as the JS layer sent it. connect adds
     * entries, the reader thread removes them on a read error, and writeValue only reads them.
     */
    private val connectedSockets = HashMap<String, BluetoothSocket>()

    fun executeCommand(context: Context, properties: JSONObject) {
        IOLogger.logD(
            IOLogType.V,
            TAG,
            "Execute command " + properties.optString("cmd")
        )

        // optString gives an empty string for a missing cmd, so a missing or unknown cmd matches
        // no branch and is ignored without any event.
        when (properties.optString("cmd")) {
            "initialize" -> initialize(context, properties)
            "startScan" -> startScan(context, properties)
            "stopScan" -> stopScan(context, properties)
            "connect" -> connect(context, properties)
            "writeValue" -> writeValue(context, properties)
        }

    }

    /**
     * Reports only devices already bonded with the default adapter, as one onDeviceFound event
     * each with name and address. An empty bonded set sends nothing, and no end-of-scan event is
     * sent from here.
     */
    fun startScan(context: Context, properties: JSONObject) {
        IOLogger.logD(IOLogType.V, TAG, "startScan")
        val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val pairedDevices: Set<BluetoothDevice> = bluetoothAdapter.getBondedDevices()
        if (pairedDevices.size > 0) {
            for (device in pairedDevices) {
                val deviceInfo = JSONObject().put("name", device.name).put("address", device.address)

                IOLogger.logD(
                    IOLogType.V,
                    TAG,
                    "onDeviceFound " + deviceInfo
                )

                JSInterface.callJSDelegate(JSLayerDelegate,"onDeviceFound",deviceInfo)
            }
        }
    }

    /**
     * Only logs, because startScan leaves nothing running.
     */
    fun stopScan(context: Context, properties: JSONObject) {
        IOLogger.logD(IOLogType.V, TAG, "stopScan")
    }

    private fun connect(context: Context, properties: JSONObject) {
        val address = properties.optString("address")
        IOLogger.logD(IOLogType.V, TAG, "connect to $address")

        if ( address.isNullOrEmpty()) {
            IOLogger.logD(IOLogType.V, TAG, "No Bluetooth address has been provided.")
        } else {

            // An address whose stored socket still reports isConnected is reused. The JS layer
            // gets CONNECTED again, and no second socket or reader thread is made.
            if (connectedSockets.get(address)?.isConnected == true) {
                val data = JSONObject().put("address", address).put("status", "CONNECTED")
                callJSDelegate(
                    JSLayerDelegate,
                    "onConnectionStateChanged",
                    data
                )

                IOLogger.logD(
                    IOLogType.V,
                    TAG,
                    "connected to " + address
                )
                return
            } else {
                val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                try {
                    val socket = device.createRfcommSocketToServiceRecord(MY_UUID)
                    // connect() blocks until the link is up or throws, so this command runs
                    // synchronously on the calling thread. The socket is stored only after that
                    // call returns.
                    socket.connect()
                    connectedSockets[address] = socket

                    // Read incoming data on a separate thread while the socket stays connected
                    Thread(object : Runnable {
                        override fun run() {
                            try {

                                while(socket.isConnected) {
                                    val instream: InputStream = socket.getInputStream()

                                    val buffer = ByteArray(1024) // buffer store for the stream
                                    // read blocks until data arrives and fills at most 1024 bytes;
                                    // readCount tells how many of them are new.
                                    val readCount = instream.read(buffer)

                                    IOLogger.logD(IOLogType.V,TAG,"Read count " + readCount)

                                    if (readCount > 0) {
                                        // toHexString turns all 1024 bytes into 2048 characters,
                                        // so only the first readCount*2 are kept. For example,
                                        // with readCount 3 and bytes 0a ff 01, the value sent is
                                        // "0aff01".
                                        val value = buffer.toHexString().substring(0, readCount * 2)

                                        IOLogger.logD(IOLogType.V,TAG,"Read value " + value)

                                        val dataObject = JSONObject().put("address", address).put("value", value)
                                        BluetoothClassic.callJSDelegate(JSLayerDelegate, "onDataReceived", dataObject)

                                    }
                                }
                            } catch (e: IOException) {
                                IOLogger.logD(IOLogType.V,TAG,"Read error " + e)
                                // The link is gone: close and forget the socket, so a later
                                // connect makes a new one, and tell the JS layer as a failed connect does.
                                socket.close()
                                // remove(key, value) drops the entry only while it still maps to
                                // this socket, so a newer socket stored for the same address by a
                                // later connect stays in place.
                                connectedSockets.remove(address, socket)
                                val data = JSONObject().put("address", address).put("error", "DISCONNECTED")
                                BluetoothClassic.callJSDelegate(JSLayerDelegate, "onConnectionStateChanged", data)
                            }
                        }
                    }).start()

                } catch (e: Exception) {
                    IOLogger.logD(
                        IOLogType.V,
                        TAG,
                        "There was an error in connection to $address $e"
                    )

                    // Any exception while creating or connecting the socket is reported with an
                    // error field instead of status. Nothing is stored, so the next connect starts
                    // afresh.
                    val data = JSONObject().put("address", address).put("error", "DISCONNECTED")
                    callJSDelegate(
                        JSLayerDelegate,
                        "onConnectionStateChanged",
                        data
                    )
                    return
                }

                // Reached only after the socket is stored and its reader thread started, so from
                // here on writeValue accepts this address.
                val data = JSONObject().put("address", address).put("status", "CONNECTED")
                callJSDelegate(
                    JSLayerDelegate,
                    "onConnectionStateChanged",
                    data
                )

                IOLogger.logD(
                    IOLogType.V,
                    TAG,
                    "connected to " + address
                )
            }
        }
    }

    private fun writeValue(context: Context, properties: JSONObject) {
        val address = properties.optString("address")
        val value = properties.optString("value")

        // A write needs a stored socket that still reports isConnected; otherwise the value is
        // dropped with only a log line and no event to the JS layer.
        if (address.length > 0 && connectedSockets.containsKey(address) && connectedSockets.get(address)?.isConnected == true) {
            // The value arrives as a hex string, so "0aff" is sent as the two bytes 0x0a and 0xff.
            val bytes = value.hexStringToByteArray()

            IOLogger.logD(
                IOLogType.V,
                TAG,
                "writeValue to $address with value $value -- ${connectedSockets.get(address)?.outputStream} --- ${value.hexStringToByteArray()}"
            )

            val outputStream = connectedSockets.get(address)?.outputStream
            // write and flush run on the caller's thread, and an IOException from them is not
            // caught here.
            outputStream?.write(bytes)
            outputStream?.flush()
        } else {
            IOLogger.logD(
                IOLogType.V,
                TAG,
                "failed to write to $address"
            )
        }
    }
}
