package de.meltevan.io_app_android.services.deviceInterfaces

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import de.meltevan.io_app_android.debugger.IOLogType
import de.meltevan.io_app_android.debugger.IOLogger
import org.json.JSONObject

/**
 * Connection states, ordered from disconnected through connecting to connected.
 */
private const val STATE_DISCONNECTED = 0
private const val STATE_CONNECTING = 1
private const val STATE_CONNECTED = 2

/**
 * Singleton holding one GATT connection per remote address, shared by every command call. The
 * lint suppression only silences lint: callers must already hold the Bluetooth scan and connect
 * permissions.
 */
@SuppressLint("MissingPermission")
object BluetoothCentral : Bluetooth {

    var TAG = "BluetoothCentral"

    private var JSLayerDelegate = "BluetoothCentralDelegate"

    override var bluetoothManager: BluetoothManager? = null

    override var bluetoothAdapter: BluetoothAdapter? = null

    override var initializeContext: Context? = null

    override var initializCallbackId: Int? = null

    /**
     * Keyed by the device address. An entry is added by connect and removed once disconnected.
     */
    private val connectedGatts = HashMap<String, BluetoothGatt>()

    fun executeCommand(context: Context, properties: JSONObject) {
        IOLogger.logD(IOLogType.V, TAG, "Execute command " + properties.optString("cmd"))

        // A missing "cmd" gives "", so it and any unknown command are ignored.
        when (properties.optString("cmd")) {
            "initialize" -> initialize(context, properties)
            "startScan" -> startScan(context, properties)
            "stopScan" -> stopScan(context, properties)
            "connect" -> connect(context, properties)
            "disconnect" -> disconnect(context, properties)
            "subscribe" -> subscribe(context, properties)
            "writeValue" -> writeValue(context, properties)
            "readValue" -> readValue(context, properties)
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val deviceInfo = JSONObject().put("name", result.device.name).put("address", result.device.address).put("rssi", result.rssi)
            IOLogger.logD(IOLogType.V, TAG, "onDeviceFound " + deviceInfo)
            callJSDelegate(JSLayerDelegate, "onDeviceFound", deviceInfo)
        }

        override fun onScanFailed(errorCode: Int) {
            IOLogger.logE(IOLogType.V, TAG, "scan failed $errorCode")
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            IOLogger.logD(IOLogType.V, TAG, "onConnectionStateChange ${gatt.device.address} $status $newState")
            when (newState) {
                // CONNECTED is reported once the services are known, so the page can subscribe,
                // read and write right away.
                STATE_CONNECTED -> { gatt.discoverServices(); return }
                STATE_DISCONNECTED -> { gatt.close(); connectedGatts.remove(gatt.device.address) }
            }
            onConnectionStateChanged(gatt.device.address, newState, status)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // A failed discovery drops the link, which then reports DISCONNECTED.
            if (status == BluetoothGatt.GATT_SUCCESS) onConnectionStateChanged(gatt.device.address, STATE_CONNECTED, status) else gatt.disconnect()
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            onDataReceived(gatt, characteristic)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) onDataReceived(gatt, characteristic)
        }
    }

    private fun onConnectionStateChanged(address: String, state: Int, status: Int) {
        val name = when (state) { STATE_CONNECTED -> "CONNECTED"; STATE_CONNECTING -> "CONNECTING"; else -> "DISCONNECTED" }
        // As in BluetoothClassic, a failure uses the "error" key rather than "status".
        val data = JSONObject().put("address", address).put(if (status == BluetoothGatt.GATT_SUCCESS) "status" else "error", name)
        IOLogger.logD(IOLogType.V, TAG, "onConnectionStateChanged " + data)
        callJSDelegate(JSLayerDelegate, "onConnectionStateChanged", data)
    }

    /**
     * Notified and read values are sent as hex text, e.g. bytes 0x0a, 0x1b become "0a1b".
     */
    private fun onDataReceived(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val data = JSONObject()
            .put("address", gatt.device.address)
            .put("serviceUUID", characteristic.service?.uuid.toString())
            .put("characteristicUUID", characteristic.uuid.toString())
            .put("value", characteristic.value?.toHexString())
        IOLogger.logD(IOLogType.V, TAG, "onDataReceived " + data)
        callJSDelegate(JSLayerDelegate, "onDataReceived", data)
    }

    private fun startScan(context: Context, properties: JSONObject) {
        IOLogger.logD(IOLogType.V, TAG, "startScan")
        val callbackId = properties.optInt("callbackId")
        // Null until initialize found an adapter, and while Bluetooth is off.
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        if (scanner == null) {
            errorCallback(callbackId, "BLUETOOTH_DISABLED", "Bluetooth is not initialized or disabled")
            return
        }
        scanner.startScan(scanCallback)
        callJsCallback(callbackId, JSONObject())
    }

    private fun stopScan(context: Context, properties: JSONObject) {
        IOLogger.logD(IOLogType.V, TAG, "stopScan")
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        callJsCallback(properties.optInt("callbackId"), JSONObject())
    }

    /**
     * The result reaches the page through onConnectionStateChanged, like BluetoothClassic's.
     */
    private fun connect(context: Context, properties: JSONObject) {
        val address = properties.optString("address")
        IOLogger.logD(IOLogType.V, TAG, "connect to $address")
        val adapter = bluetoothAdapter
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            errorCallback(properties.optInt("callbackId"), "NO_DEVICE_FOUND", "No device found for $address")
            return
        }
        // A repeated connect replaces the earlier connection.
        connectedGatts.remove(address)?.close()
        connectedGatts[address] = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback)
        onConnectionStateChanged(address, STATE_CONNECTING, BluetoothGatt.GATT_SUCCESS)
    }

    private fun disconnect(context: Context, properties: JSONObject) {
        val address = properties.optString("address")
        val gatt = connectedGatts[address]
        if (gatt == null) {
            errorCallback(properties.optInt("callbackId"), "NO_DEVICE_FOUND", "No device found for $address")
            return
        }
        // onConnectionStateChange then reports DISCONNECTED and closes the connection.
        gatt.disconnect()
    }

    /**
     * Enables notifications locally and writes ENABLE_NOTIFICATION_VALUE to the characteristic's
     * 2902 descriptor, so the peripheral starts sending them to onCharacteristicChanged.
     */
    private fun subscribe(context: Context, properties: JSONObject) {
        val gatt = connectedGatts[properties.optString("address")]
        val characteristic = characteristicOf(gatt, properties)
        val descriptor = characteristic?.getDescriptor(getFullUUid(BT_DESCRIPTOR_ID))
        descriptor?.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        answer(properties.optInt("callbackId"), descriptor != null && gatt?.setCharacteristicNotification(characteristic, true) == true && gatt.writeDescriptor(descriptor), "SUBSCRIBE_FAILED")
    }

    private fun writeValue(context: Context, properties: JSONObject) {
        val gatt = connectedGatts[properties.optString("address")]
        val characteristic = characteristicOf(gatt, properties)
        // Value is hex text, e.g. "0a1b" becomes bytes 0x0a, 0x1b.
        characteristic?.value = properties.optString("value").hexStringToByteArray()
        answer(properties.optInt("callbackId"), characteristic != null && gatt?.writeCharacteristic(characteristic) == true, "WRITE_FAILED")
    }

    /**
     * The value read arrives through onDataReceived, like a notified one.
     */
    private fun readValue(context: Context, properties: JSONObject) {
        val gatt = connectedGatts[properties.optString("address")]
        val characteristic = characteristicOf(gatt, properties)
        answer(properties.optInt("callbackId"), characteristic != null && gatt?.readCharacteristic(characteristic) == true, "READ_FAILED")
    }

    private fun characteristicOf(gatt: BluetoothGatt?, properties: JSONObject): BluetoothGattCharacteristic? =
        gatt?.getService(getFullUUid(properties.optString("serviceUUID")))?.getCharacteristic(getFullUUid(properties.optString("characteristicUUID")))

    /**
     * GATT runs one operation at a time, so a request made while another is pending is refused
     * and answered with the error.
     */
    private fun answer(callbackId: Int, started: Boolean, error: String) {
        if (started) {
            callJsCallback(callbackId, JSONObject())
        } else {
            errorCallback(callbackId, error, "No connected device or characteristic found, or the device is busy")
        }
    }
}
