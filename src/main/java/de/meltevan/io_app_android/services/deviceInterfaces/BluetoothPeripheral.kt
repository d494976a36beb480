/*
 * Acts as a BLE peripheral for the JS layer. addServices builds a GATT server from a JSON
 * description, startAdvertising advertises it, and gattServerCallback turns central requests and
 * subscriptions into events for the BluetoothPeripheralListener listener. Read and write requests
 * wait in pendingRequests per central address until the JS layer answers with a respond command.
 * notify and respond commands run one at a time through executionQueue: the head entry stays
 * queued while it runs, and it is removed by onNotificationSent once every notification it sent is
 * confirmed, or directly when nothing awaits confirmation. registeredDevices, filled by descriptor
 * writes, decides which centrals notify reaches.
 */
package de.meltevan.io_app_android.services.deviceInterfaces

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log

import de.meltevan.io_app_android.debugger.IOLogType
import de.meltevan.io_app_android.debugger.IOLogger

import java.util.Arrays
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Produces lower-case text with two digits per byte and no separators, so bytes 0x0a and 0xff give
 * "0aff". %02x formats a negative Byte as its unsigned value, so -1 gives "ff".
 */
fun ByteArray.toHexString() : String {
    return joinToString("") { "%02x".format(it) }
}

/**
 * Reverses toHexString by parsing each pair of characters in base 16, so "0aff" gives 0x0a and
 * 0xff, stored as -1. With an odd length the last character is ignored, and a non-hex pair throws
 * NumberFormatException.
 */
fun String.hexStringToByteArray(): ByteArray {
    val hexString = this
    return ByteArray(hexString.length / 2) { hexString.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

/**
 * One shared object serves every caller, with one GATT server, one advertising callback id and one
 * command queue.
 */
@SuppressLint("MissingPermission")
object BluetoothPeripheral : Bluetooth {
    val TAG = "BluetoothPeripheral"

    override var bluetoothManager: BluetoothManager? = null

    override var bluetoothAdapter: BluetoothAdapter? = null

    override var initializeContext: Context? = null

    override var initializCallbackId: Int? = null

    /**
     * Set by startAdvertising and cleared once advertiseCallback reports. A second
     * startAdvertising before that overwrites it, so only the later callback id gets answered.
     */
    var startAdvertisingCallbackId: Int? = null
    /**
     * Holds every service uuid that addServices has put on the server. startAdvertising falls back
     * to this list when no uuids are given.
     */
    private var serviceUuids: ArrayList<UUID> = arrayListOf()
    private var bluetoothGattServer: BluetoothGattServer? = null
    var JSLayerListener = "BluetoothPeripheralListener"
    /**
     * One queued notify or respond command, kept with the context and properties it arrived with.
     */
    data class RWQueue(val context: Context, val properties: JSONObject)

    /**
     * Centrals subscribed through the configuration descriptor, keyed by address.
     * onDescriptorWriteRequest adds and removes entries, a disconnect removes them, and notify
     * sends only to these.
     */
    private val registeredDevices = hashMapOf<String, BluetoothDevice>()

    /**
     * One read or write request that waits for a respond command, kept per central address (a
     * central has at most one request outstanding).
     */
    data class PendingRequest(val device: BluetoothDevice, val requestId: Int, val offset: Int)

    /**
     * Keyed by central address, so a new read or write request from the same central replaces an
     * unanswered one. The replaced requestId then gets no response from here.
     */
    private val pendingRequests = hashMapOf<String, PendingRequest>()

    /**
     * First-in, first-out list of notify and respond commands; the first entry is the one running.
     */
    private val executionQueue: ArrayList<RWQueue> = arrayListOf<RWQueue>()
    // notifications sent by the notify in flight and not yet confirmed by onNotificationSent
    private var pendingNotifications = 0

    /**
     * Only notify and respond go through the queue. initialize, addServices and startAdvertising
     * run at once, and any other cmd is ignored.
     */
    fun executeCommand(context: Context, properties: JSONObject) {
        val cmd = properties.optString("cmd")

        when(cmd) {
            "initialize" -> this.initialize(context, properties)
            "addServices" -> this.addServices(context, properties)
            "startAdvertising" -> this.startAdvertising(context, properties)

            "notify" -> {
                addToQueue(context, properties)
            }
            "respond" -> {
                addToQueue(context, properties)
            }
        }
    }

    private fun addToQueue(context: Context, properties: JSONObject) {
        executionQueue += RWQueue(context, properties)
        Log.d(TAG, "QE: Queue count " + executionQueue.size)
        // A size of 1 means the queue was idle, so this entry starts now. With a longer queue, the
        // running entry's completion path calls executeNextInQueue later.
        if (executionQueue.size == 1) {
            executeNextInQueue()
        }
    }

    /**
     * Starts the head entry without removing it, and does nothing on an empty queue. Only notify
     * and respond are ever added, so the head always matches one of the branches.
     */
    private fun executeNextInQueue() {
        if (executionQueue.size >= 1) {
            val currExec = executionQueue.first()
            Log.d(TAG, "QE: Next in execution " + currExec + " " + executionQueue.indexOf(currExec));
            val cmd = currExec.properties.optString("cmd")

            // the entry stays queued until onNotificationSent or a failed notify removes it
            when(cmd) {
                "notify" -> this.notify(currExec.context, currExec.properties)
                "respond" -> this.respond(currExec.context, currExec.properties)
            }
        }
    }

    private fun addServices(context: Context, properties: JSONObject) {
        IOLogger.logD(IOLogType.V,TAG, "Add services")
            // Closing and reopening the server drops the services added earlier, so each call
            // replaces the server's whole service set.
            this.bluetoothGattServer?.close()
            this.bluetoothGattServer = this.bluetoothManager?.openGattServer(context, gattServerCallback)
            // optInt gives 0 when callbackId is missing.
            val cb = properties.optInt("callbackId")

            val services = properties.optJSONArray("services")

            // services is expected to be an array of objects with uuid and characteristics. Each
            // characteristic carries uuid, a properties object (broadcast, read, write, notify)
            // and a permissions object (readable, writable). A service whose uuid does not
            // resolve, or that has no characteristics array, is skipped.
            if (services != null) {
                for (i in 0 until services.length()) {
                    val serviceJson = services.get(i) as JSONObject
                    val serviceUUid = this.getFullUUid(serviceJson.optString("uuid"))

                    if (serviceUUid != null) {
                        val chars = serviceJson.optJSONArray("characteristics")
                        if(chars != null) {
                            val service = BluetoothGattService(serviceUUid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                            for (cIdx in 0 until chars.length()) {
                                val charJson = chars.get(cIdx) as JSONObject
                                val charUUid = this.getFullUUid(charJson.optString("uuid"))
                                if (charUUid != null) {
                                    val props = charJson.optJSONObject("properties")
                                    // Flags are OR-ed together, so read plus notify gives
                                    // PROPERTY_READ (0x02) | PROPERTY_NOTIFY (0x10) = 0x12.
                                    var mProps = 0

                                    if (props.optBoolean("broadcast")) {
                                        mProps = mProps.or(BluetoothGattCharacteristic.PROPERTY_BROADCAST)
                                    }

                                    if (props.optBoolean("read")) {
                                        mProps = mProps.or(BluetoothGattCharacteristic.PROPERTY_READ)
                                    }

                                    if (props.optBoolean("write")) {
                                        // The JSON write flag sets PROPERTY_WRITE_NO_RESPONSE, not
                                        // PROPERTY_WRITE.
                                        mProps = mProps.or(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                                    }

                                    if (props.optBoolean("notify")) {
                                        mProps = mProps.or(BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                                    }

                                    val permissions = charJson.optJSONObject("permissions")
                                    var permValue = 0
                                    if (permissions.optBoolean("readable")) {
                                        permValue = permValue.or(BluetoothGattCharacteristic.PERMISSION_READ)
                                    }
                                    if (permissions.optBoolean("writable")) {
                                        permValue = permValue.or(BluetoothGattCharacteristic.PERMISSION_WRITE)
                                    }

                                    val characteristic = BluetoothGattCharacteristic(charUUid, mProps, permValue)
                                    // BT_DESCRIPTOR_ID is the Client Characteristic Configuration Descriptor.
                                    // Every characteristic gets one so a central can subscribe,
                                    // and writes to it are handled in onDescriptorWriteRequest.
                                    val descriptor = BluetoothGattDescriptor(getFullUUid(BT_DESCRIPTOR_ID), BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE)
                                    characteristic.addDescriptor(descriptor)

                                    service.addCharacteristic(characteristic)
                                }
                            }

                            // Only services that passed the uuid and characteristics checks reach
                            // the server and the advertising list.
                            this.bluetoothGattServer?.addService(service)
                            this.serviceUuids.add(serviceUUid)
                        }
                    }
                }
                IOLogger.logD(IOLogType.V,TAG, "Services added")
                // The JS callback gets an empty object whether or not any service passed the
                // checks.
                callJsCallback(cb, JSONObject())
            } else {
                this.callJsCallback(cb, JSONObject())
            }
    }

    private val advertiseCallback: AdvertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            IOLogger.logD(IOLogType.V,TAG, "advertising started " + settingsInEffect.isConnectable + " " + settingsInEffect.mode + " " + settingsInEffect.timeout+ " "+ settingsInEffect.txPowerLevel + " "+settingsInEffect.describeContents())
            // Answers the callback id saved by startAdvertising, then clears it so a later report
            // cannot answer it twice.
            callJsCallback(startAdvertisingCallbackId, JSONObject())
            startAdvertisingCallbackId = null
        }

        override fun onStartFailure(errorCode: Int) {
            if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
                IOLogger.logD(IOLogType.V,TAG, "advertising ADVERTISE_FAILED_ALREADY_STARTED")
                // an advertisement that is already running is treated as a success
                callJsCallback(startAdvertisingCallbackId, JSONObject())
            } else {
                IOLogger.logE(IOLogType.V,TAG, "advertising failed ")
                // Any other error code goes to the JS error callback as ADVERTISING_FAILED.
                errorCallback(startAdvertisingCallbackId, "ADVERTISING_FAILED", "Failed to advertise services")
            }

            startAdvertisingCallbackId = null
        }
    }


    private val gattServerCallback = object: BluetoothGattServerCallback() {
        // Suppose two centrals are subscribed, so notify sets pendingNotifications to 2. The first
        // confirmation brings it to 1 and returns. The second brings it to 0, removes the notify
        // and starts the next entry.
        override fun onNotificationSent(device: BluetoothDevice?, status: Int) {
            super.onNotificationSent(device, status)
            IOLogger.logD(IOLogType.V,TAG, "onNotificationSent")
            // This removal is the only way a successful notify leaves the queue, once every device
            // it went to has confirmed.
            if (--this@BluetoothPeripheral.pendingNotifications > 0) return
            this@BluetoothPeripheral.executionQueue.removeAt(0)
            this@BluetoothPeripheral.executeNextInQueue()
        }

        // Only a disconnect changes state: the central leaves registeredDevices, so notify stops
        // targeting it. Connects and disconnects are both also sent to the listener as debug text.
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            when(newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    IOLogger.logD(IOLogType.V,TAG, "onConnectionStateChange STATE_CONNECTED")
                    val json = JSONObject()
                    json.put("value", "STATE_CONNECTED " + device.address)
                    callJSDelegate(JSLayerListener, "onInternalDebugUpdate", json)
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    IOLogger.logE(IOLogType.V,TAG, "onConnectionStateChange STATE_DISCONNECTED")
                    this@BluetoothPeripheral.registeredDevices.remove(device.address)
                    val json = JSONObject()
                    json.put("value", "STATE_DISCONNECTED " + device.address)
                    callJSDelegate(JSLayerListener, "onInternalDebugUpdate", json)
                }
                else -> {
                    IOLogger.logE(IOLogType.V,TAG, "onConnectionStateChange "+ newState)
                }
            }
        }

        override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic) {
            IOLogger.logD(IOLogType.V,TAG, "OnCharacteristicReadRequest for " + device.address+" for "+characteristic.uuid)
            val json = JSONObject()
            json.put("value", "OnCharacteristicReadRequest for " + device.address+" for "+characteristic.uuid)
            callJSDelegate(JSLayerListener, "onInternalDebugUpdate", json)
            // The read is not answered here. It waits in pendingRequests until a respond command
            // for this address sends the value.
            this@BluetoothPeripheral.pendingRequests[device.address] = PendingRequest(device, requestId, offset)
            val request = JSONObject()
                .put("req", "read")
                .put("serviceUUID", characteristic.service?.uuid.toString())
                .put("characteristicUUID", characteristic.uuid.toString())
                .put("peripheralId", device.address)
            callJSDelegate(JSLayerListener, "onReadRequest", request)
        }

        override
        fun onCharacteristicWriteRequest(device: BluetoothDevice?, requestId: Int, characteristic: BluetoothGattCharacteristic?, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?) {
            val json = JSONObject()
                .put("req", "write")
                .put("serviceUUID", characteristic?.service?.uuid.toString())
                .put("characteristicUUID", characteristic?.uuid.toString())
                .put("peripheralId", device?.address)
                .put("value", value?.toHexString())
            // Writes that need no response are only forwarded. Those that need one wait for a
            // respond command, as reads do. The written bytes reach the JS layer as hex, so 01 02
            // becomes "0102".
            if (responseNeeded && device != null) {
                this@BluetoothPeripheral.pendingRequests[device.address] = PendingRequest(device, requestId, offset)
            }
            callJSDelegate(JSLayerListener, "onWriteRequest", json)

            IOLogger.logD(IOLogType.V,TAG, "OnCharacteristicWriteRequest for " + device?.address+" for "+ characteristic?.uuid + " -- " + json)
        }

        override
        fun onDescriptorReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, descriptor: BluetoothGattDescriptor) {
            val json = JSONObject()
            json.put("value", "OnDescriptorReadRequest for " + device.address+" for "+descriptor.uuid)
            callJSDelegate(JSLayerListener, "onInternalDebugUpdate", json)
            IOLogger.logD(IOLogType.V,TAG, "OnDescriptorReadRequest for " + device.address+" for "+descriptor.uuid)
            if (descriptor.uuid == getFullUUid(BT_DESCRIPTOR_ID)) {
                // Reports the subscription state this server keeps: enabled only for centrals in
                // registeredDevices.
                val value = if (this@BluetoothPeripheral.registeredDevices.containsKey(device.address))
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                else
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE

                this@BluetoothPeripheral.bluetoothGattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value)
            } else {
                // A read of any other descriptor fails with GATT_FAILURE.
                this@BluetoothPeripheral.bluetoothGattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null)
            }
        }

        override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
            if (descriptor.uuid == getFullUUid(BT_DESCRIPTOR_ID)) {
                // Arrays.equals compares contents. A value other than the enable or disable
                // constants leaves the subscription unchanged, but it is still answered with
                // success.
                if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value)) {
                    val json = JSONObject()
                    json.put("value", "Subscribe device to notifications for " + device.address)
                    callJSDelegate(JSLayerListener, "onInternalDebugUpdate", json)
                    this@BluetoothPeripheral.registeredDevices.put(device.address, device)
                } else if (Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, value)) {
                    val json = JSONObject()
                    json.put("value", "Unsubscribe device from notifications for " + device.address)
                    callJSDelegate(JSLayerListener, "onInternalDebugUpdate", json)
                    this@BluetoothPeripheral.registeredDevices.remove(device.address)
                }

                if (responseNeeded) {
                    this@BluetoothPeripheral.bluetoothGattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
                }
            } else {
                if (responseNeeded) {
                    this@BluetoothPeripheral.bluetoothGattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE,0, null)
                }
            }
        }
    }

    /**
     * The outcome arrives later in advertiseCallback. With a null adapter or a null LE advertiser
     * nothing starts, and startAdvertisingCallbackId is never answered.
     */
    private fun startAdvertising(context: Context, properties: JSONObject) {
        IOLogger.logD(IOLogType.V,TAG, "startAdvertising")
        this.startAdvertisingCallbackId = properties.optInt("callbackId")

        // A timeout of 0 keeps advertising with no time limit.
        val advertiseSettings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setConnectable(true)
            .setTimeout(0)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .build()

        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(true)
        // A missing serviceUuids array counts as empty.
        val suuids = properties.optJSONArray("serviceUuids") ?: JSONArray()

        var serviceUuidsToAdvertise: ArrayList<UUID> = arrayListOf()

        for (i in 0 until suuids.length()) {
            // Each entry must be a string; any other type throws ClassCastException.
            serviceUuidsToAdvertise.add(this.getFullUUid(suuids.get(i) as String) )
        }

        // without explicitly requested uuids all added services are advertised
        if (serviceUuidsToAdvertise.count() <= 0) {
            serviceUuidsToAdvertise = this.serviceUuids
        }

        for (i in serviceUuidsToAdvertise.indices) {
            data.addServiceUuid(ParcelUuid(serviceUuidsToAdvertise[i]))
        }

        IOLogger.logD(IOLogType.V,TAG, "startAdvertising " + this.bluetoothAdapter?.bluetoothLeAdvertiser)
        this.bluetoothAdapter?.let {
            it.bluetoothLeAdvertiser?.startAdvertising(
                advertiseSettings,
                data.build(),
                this.advertiseCallback
            )

        }
    }

    /**
     * Sends the hex value to one subscribed central when peripheralId names one, and otherwise to
     * every subscribed central. pendingNotifications counts the sends so onNotificationSent can
     * tell when the last one is confirmed. It is reset here because only one notify runs at a time
     * through the queue.
     */
    private fun notify(context: Context, properties: JSONObject) {
        IOLogger.logD(IOLogType.V,TAG, "should notif "+this.registeredDevices)
        val deviceId = properties.optString("peripheralId")
        val value = properties.optString("value")
        val servUUID = getFullUUid(properties.optString("serviceUUID"))
        // The characteristic uuid is read from the characteristicsUUID key.
        val charUUID = getFullUUid(properties.optString("characteristicsUUID"))
        var success = false
        pendingNotifications = 0

        IOLogger.logD(IOLogType.V,TAG, "notify "+deviceId+ " "+servUUID+ " "+ charUUID+" "+value)

        // An empty or unknown peripheralId falls through to the branch that sends to every
        // subscribed central, when any exist.
        if (deviceId != null && this.registeredDevices.containsKey(deviceId)) {
            val device = this.registeredDevices[deviceId]
            val characteristic = bluetoothGattServer?.getService(servUUID)?.getCharacteristic(charUUID)
            // The value is stored on the characteristic before notifyCharacteristicChanged is
            // called with it.
            characteristic?.value = value.hexStringToByteArray()
            if (characteristic != null) {
                val notify = bluetoothGattServer?.notifyCharacteristicChanged( device, characteristic, false)
                IOLogger.logD(IOLogType.V,TAG, "notify1 "+ notify)
                pendingNotifications++
                success = true
            }
        } else if (this.registeredDevices.isNotEmpty()) {
            // The same characteristic is looked up and given the same value for each central.
            this.registeredDevices.forEach { (key, device) ->
                println("$key = $device")
                val characteristic = this.bluetoothGattServer?.getService(servUUID)?.getCharacteristic(charUUID)
                characteristic?.value = value.hexStringToByteArray()

                if (characteristic != null) {
                    val notify = this.bluetoothGattServer?.notifyCharacteristicChanged( device, characteristic, false)
                    IOLogger.logD(IOLogType.V,TAG, "notify2 "+ notify)
                    pendingNotifications++
                    success = true
                }
            }
        }

        // nothing was sent, so onNotificationSent will not advance the queue
        if (!success) {
            this.executionQueue.removeAt(0)
            this.executeNextInQueue()
        }
    }

    /**
     * Answers the request waiting for peripheralId with GATT_SUCCESS, the request's offset and the
     * hex value. Removing the request means it is answered only once. If no request waits, nothing
     * is sent, but the queue still moves on.
     */
    private fun respond(context: Context, properties: JSONObject) {
        val deviceId = properties.optString("peripheralId")
        val value = properties.optString("value")
        val request = this.pendingRequests.remove(deviceId)
        IOLogger.logD(IOLogType.V,TAG, "respond "+deviceId+ " "+value+ " "+request)
        // value arrives as a hex string, like notify's.
        request?.let { bluetoothGattServer?.sendResponse(it.device, it.requestId, BluetoothGatt.GATT_SUCCESS, it.offset, value.hexStringToByteArray()) }

        // sendResponse gives no onNotificationSent, so the queue moves on here
        this.executionQueue.removeAt(0)
        this.executeNextInQueue()
    }
}
