/*
 * Holds the Bluetooth setup shared by device interfaces: it expands short UUIDs and runs an
 * initialize sequence that answers one JS callback. initialize checks for BLE support and gets the
 * adapter. It then asks for location permission, asks to enable Bluetooth, or answers BT_ENABLED
 * right away. Each request pauses the sequence, and onRequestPermissionsResult or onActivityResult
 * picks it up again after the context registers this object as an observer. initializCallbackId
 * and initializeContext carry state across these steps, so the context must be both an
 * ActivityResultObservable and a MainActivity.
 */
package de.meltevan.io_app_android.services.deviceInterfaces

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.debugger.IOLogType
import de.meltevan.io_app_android.debugger.IOLogger
import de.meltevan.io_app_android.interfaces.ActivityResultObservable
import de.meltevan.io_app_android.interfaces.ActivityResultObserver
import de.meltevan.io_app_android.services.Permissions
import de.meltevan.io_app_android.services.deviceInterfaces.extensions.HwInterface

import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * Short UUID of the descriptor written to turn on notifications; getFullUUid turns it into
 * 00002902-0000-1000-8000-00805F9B34FB.
 */
const val BT_DESCRIPTOR_ID = "2902"

/**
 * Implementers supply storage for the adapter and for the pending initialize state, while the
 * setup logic lives in these default methods.
 */
interface Bluetooth : ActivityResultObserver, HwInterface {

    var bluetoothManager : BluetoothManager?
    var bluetoothAdapter : BluetoothAdapter?
    val DTAG: String get() = "BluetoothCore"

    // Expands 16-bit short UUIDs to the full Bluetooth base UUID
    fun getFullUUid(uuid: String): UUID {
        // Only a length of exactly 4 counts as short; for example "180D" becomes
        // 0000180D-0000-1000-8000-00805F9B34FB.
        return if (uuid.length == 4) {
            UUID.fromString("0000$uuid-0000-1000-8000-00805F9B34FB");
        } else {
            // Any other text must already be a full UUID, or UUID.fromString throws
            // IllegalArgumentException.
            UUID.fromString(uuid)
        }
    }

    /***** INIT ******/
    private fun PackageManager.missingSystemFeature(name: String): Boolean = !hasSystemFeature(name)

    /**
     * Set by initialize and reset to null after its single answer, so a later permission or
     * activity result does not answer the same call twice.
     */
    var initializCallbackId: Int?
    var initializeContext: Context?

    @Throws(JSONException::class)
    fun initialize(context : Context, properties : JSONObject) {

        // Kept so that enableBluetooth can still start the enable request when it is reached later
        // from the permission callback.
        initializeContext = context
        IOLogger.logD(IOLogType.V, DTAG, "Initialize start");

        // Register activity result observer
        val observable: ActivityResultObservable = context as ActivityResultObservable
        // The cast fails unless the caller's context implements ActivityResultObservable.
        observable.removeObserver(this)
        observable.addObserver(this)

        // Save callback id for later responds
        this.initializCallbackId = properties.optInt("callbackId")

        IOLogger.logD(IOLogType.V, DTAG, "Checking for BLE support");
        // Use this check to determine whether BLE is supported on the device.
        // Then you can selectively disable BLE-related features.
        context.packageManager.takeIf { it.missingSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) }?.also {
            IOLogger.logE(IOLogType.V, DTAG, "BLUETOOTH_LE_NOT_SUPPORTED");
            errorCallback(this.initializCallbackId, "BLUETOOTH_LE_NOT_SUPPORTED", "The device does not support bluetooth low energy")
            return
        }

        IOLogger.logD(IOLogType.V, DTAG, "BLE supported");
        // Initializes Bluetooth adapter.
        bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        bluetoothAdapter = bluetoothManager?.adapter

        IOLogger.logD(IOLogType.V, DTAG, "Initializing bluetooth adapter");
        // Ensures Bluetooth is Supported on the device.
        bluetoothAdapter ?: run {
            IOLogger.logE(IOLogType.V, DTAG, "BLUETOOTH_NOT_SUPPORTED");
            errorCallback(this.initializCallbackId, "BLUETOOTH_NOT_SUPPORTED", "The device does not support bluetooth")
            return
        }

        IOLogger.logD(IOLogType.V, DTAG, "Initialized bluetooth adapter");

        // Ensures that location pmermission is granted to enable application scan for devices
        IOLogger.logD(IOLogType.V, DTAG, "Current location permission (0 means granted) " + ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION));
        // The request code must match the check in onRequestPermissionsResult. Initialization stops
        // here and resumes from that callback.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            IOLogger.logW(IOLogType.V, DTAG, "Requesting ACCESS_FINE_LOCATION");
            val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            ActivityCompat.requestPermissions(context as MainActivity, permissions, Permissions.REQUEST_ACCESS_FINE_LOCATION)
            return;
        }

        // Enables Bluetooth
        bluetoothAdapter?.let { adapter ->
            if (!adapter.isEnabled) {
                IOLogger.logW(IOLogType.V, DTAG, "Requesting bluetooth access");
                // The JS callback is answered later from onActivityResult, with REQUEST_ENABLE_BT.
                enableBluetooth()
                return
            }
        }

        // Reached only when location permission is already granted and the adapter is on, so the
        // call is answered synchronously.
        if(this.initializCallbackId != null) {
            val ret = JSONObject()
            ret.put("status", "BT_ENABLED")
            IOLogger.logD(IOLogType.V, DTAG, "BT_ENABLED");
            callJsCallback(this.initializCallbackId, ret)
            this.initializCallbackId = null
        }
    }

    /**
     * Second resume point of initialize: it finishes the pending call after the system enable
     * dialog closes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request code matches the startActivityForResult call in enableBluetooth.
        if(requestCode == Permissions.REQUEST_ENABLE_BT) {
            // Only RESULT_OK counts as enabled; a cancelled dialog or any other code sends
            // BLUETOOTH_DISABLED.
            if (resultCode == Activity.RESULT_OK) {
                IOLogger.logD(IOLogType.V, DTAG, "BT_ENABLED");
                if(this.initializCallbackId != null) {
                    val ret = JSONObject()
                    ret.put("status", "BT_ENABLED")
                    callJsCallback(this.initializCallbackId, ret)
                    this.initializCallbackId = null
                }
            } else {
                IOLogger.logE(IOLogType.V, DTAG, "BLUETOOTH_DISABLED");
                if(this.initializCallbackId != null) {
                    errorCallback(this.initializCallbackId, "BLUETOOTH_DISABLED", "Bluetooth services disabled")
                    this.initializCallbackId = null
                }
            }
        }
    }
    /**
     * First resume point of initialize, reached after the location permission dialog closes.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        if(requestCode == Permissions.REQUEST_ACCESS_FINE_LOCATION) {
            // Only one permission was requested, so any granted entry means location was allowed;
            // an empty grantResults array takes the denied branch.
            if(grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                //ToDo: check for bluetooth permissions

                IOLogger.logD(IOLogType.V, DTAG, "REQUEST_ACCESS_FINE_LOCATION granted");

                // Unlike initialize, this does not check adapter.isEnabled and always starts the
                // enable request; its outcome then answers the callback in onActivityResult.
                enableBluetooth()
            } else if(this.initializCallbackId != null) {
                IOLogger.logE(IOLogType.V, DTAG, "REQUEST_ACCESS_FINE_LOCATION denied");
                errorCallback(this.initializCallbackId, "LOCATION_DISABLED", "Location services disabled")
                this.initializCallbackId = null
            }
        }
    }

    /**
     * Precondition: initializeContext must hold the MainActivity stored by initialize, or the cast
     * below fails.
     */
    private fun enableBluetooth() {

        //ToDo: check for bluetooth permissions

        IOLogger.logD(IOLogType.V, DTAG, "enableBluetooth request");
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        (this.initializeContext as MainActivity).startActivityForResult(enableBtIntent, Permissions.REQUEST_ENABLE_BT)
        // Cleared once the request has started, so a further enableBluetooth call needs a new
        // initialize first.
        this.initializeContext = null
    }

}
