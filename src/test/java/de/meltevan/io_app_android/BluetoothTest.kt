/*
 * Robolectric tests that drive the Bluetooth central, peripheral and classic services with the
 * same JSON commands the page posts, and compare the JavaScript calls sent back with exact
 * strings. Each test sets the shadowed BLE feature, location permission and adapter state, then
 * calls send, which posts one command, runs Player until idle and returns only the new non-console
 * calls. Peripheral tests depend on OpenedServerBluetoothManager, which stores the opened GATT
 * server in the companion's server and appends every notification to sent. That companion state
 * outlives a single test, so tests clear sent before counting. Every command uses callback id 7,
 * so ok and error build the expected answer for any command.
 */
package de.meltevan.io_app_android

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic as Char
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.IBluetoothGatt
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.ParcelUuid
import de.meltevan.io_app_android.services.deviceInterfaces.BluetoothCentral
import de.meltevan.io_app_android.services.deviceInterfaces.hexStringToByteArray
import de.meltevan.io_app_android.services.deviceInterfaces.toHexString
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothManager
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.util.UUID

/** The GATT server the app opens, registered with a stack that records each notification sent (address and hex value). */
@Implements(BluetoothManager::class)
class OpenedServerBluetoothManager : ShadowBluetoothManager() {
    /**
     * Wraps the server's Bluetooth stack so that notifications can be sent and recorded without a
     * real stack; the server is also stored so that tests can reach its shadow and services.
     */
    @Implementation
    override fun openGattServer(context: Context, callback: BluetoothGattServerCallback, transport: Int): BluetoothGattServer =
        super.openGattServer(context, callback, transport).also { server ->
            BluetoothTest.server = server
            ReflectionHelpers.setField(server, "mServerIf", 1)
            val stack = ReflectionHelpers.getField<IBluetoothGatt>(server, "mService")
            // Each call on the stack goes through this proxy. sendNotification returns 0 without
            // reaching the stack and records "<a[1]> <hex of a[4]>", for example
            // "00:11:22:33:44:55 0a1b". Every other method is invoked on the stored stack;
            // reflection passes null args for a method without parameters, hence the empty array.
            ReflectionHelpers.setField(server, "mService", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IBluetoothGatt::class.java)) { _, m, a ->
                if (m.name == "sendNotification") 0.also { BluetoothTest.sent += "${a[1]} ${(a[4] as ByteArray).toHexString()}" } else m.invoke(stack, *(a ?: arrayOf()))
            })
        }
}

/**
 * The shadow named here replaces BluetoothManager for every test in this class, so each
 * openGattServer goes through it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OpenedServerBluetoothManager::class])
class BluetoothTest {
    /**
     * Written by the shadow, which has no reference to the running test instance; values stay from
     * earlier tests until they are overwritten or cleared.
     */
    companion object {
        var server: BluetoothGattServer? = null
        val sent = mutableListOf<String>()
    }

    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    /**
     * Expands a 16-bit UUID into the Bluetooth base UUID, for example "180d" →
     * 0000180d-0000-1000-8000-00805f9b34fb, the same string as hrs.
     */
    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    private val CENTRAL = "BluetoothCentral"
    private val PERIPHERAL = "BluetoothPeripheral"
    private val CLASSIC = "BluetoothClassic"

    /**
     * Player.newCalls at the end discards the calls made during setup, so the next send returns
     * only its own calls.
     */
    private fun start(location: Boolean = true, on: Boolean = true) {
        Player.start()
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        if (location) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(adapter).setEnabled(on)
        Player.newCalls()
    }

    /**
     * The command JSON holds cmd, callbackId 7 and the extra pairs. Because these go through
     * mapOf, a repeated key keeps only its last value.
     */
    private fun send(service: String, cmd: String, vararg props: Pair<String, Any>) =
        played { Player.post(Player.command(service, JSONObject(mapOf("cmd" to cmd, "callbackId" to 7, *props)))) }

    /**
     * The NativeInterfaceCallback answer for callback 7; the default "{}" is a plain success, and
     * error wraps an error code and message in the same call.
     */
    private fun ok(json: String = "{}") = "NativeInterfaceCallback('7', $json)"
    private fun error(code: String, message: String) = ok("""{"error":"$code","errorMessage":"$message"}""")
    private fun central(name: String, json: String) = "BluetoothCentralDelegate('$name', $json)"
    private fun listener(name: String, json: String) = "BluetoothPeripheralListener('$name', $json)"
    private fun debug(text: String) = listener("onInternalDebugUpdate", """{"value":"$text"}""")
    /**
     * Drops console.* logging, so an assertEquals on the result also checks that no other page
     * call was made.
     */
    private fun played(act: () -> Unit): List<String> { act(); Player.idle(); return Player.newCalls().filter { !it.startsWith("console.") } }
    /**
     * hr and hrs are the full lower-case forms that the app reports for the short "2A37" and
     * "180D".
     */
    private val hr = "00002a37-0000-1000-8000-00805f9b34fb"
    private val hrs = "0000180d-0000-1000-8000-00805f9b34fb"
    private val a = "00:11:22:33:44:55"
    private val b = "00:11:22:33:44:66"

    /**
     * Adds service 180D holding characteristic 2A37 with read, write and notify, checks for a
     * plain ok, and returns that characteristic as the stored server now holds it.
     */
    private fun addServices(): Char {
        val chars = JSONArray().put(JSONObject().put("uuid", "2A37").put("properties", JSONObject().put("read", true).put("write", true).put("notify", true))
            .put("permissions", JSONObject().put("readable", true).put("writable", true)))
        assertEquals(listOf(ok()), send(PERIPHERAL, "addServices", "services" to JSONArray().put(JSONObject().put("uuid", "180D").put("characteristics", chars))))
        return server!!.getService(uuid("180d")).getCharacteristic(uuid("2a37"))
    }

    /**
     * Acts as a remote device writing the 2902 client configuration descriptor (request 1,
     * response needed, offset 0) with the enable or disable value.
     */
    private fun subscribe(ch: Char, address: String, on: Boolean) = shadowOf(server).gattServerCallback.onDescriptorWriteRequest(adapter.getRemoteDevice(address), 1,
        ch.getDescriptor(uuid("2902")), false, true, 0, if (on) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)

    /**
     * Each address becomes a "peripheralId" pair; with no address the command has none, and the
     * tests then expect every subscribed device to be notified.
     */
    private fun notify(vararg to: String, value: String, characteristic: String = "2A37") =
        send(PERIPHERAL, "notify", "serviceUUID" to "180D", "characteristicsUUID" to characteristic, "value" to value, *to.map { "peripheralId" to it }.toTypedArray())

    /**
     * Reports status 0 (GATT success) for the last notification to that address; the tests below
     * show that the app's queue waits for this before sending the next entry.
     */
    private fun notificationSent(address: String) = shadowOf(server).gattServerCallback.onNotificationSent(adapter.getRemoteDevice(address), 0)

    @Test
    fun centralScansConnectsSubscribesReceivesWritesAndDisconnects() {
        start()
        assertEquals(listOf(ok("""{"status":"BT_ENABLED"}""")), send(CENTRAL, "initialize"))
        val device = adapter.getRemoteDevice(a)
        shadowOf(device).setName("Pulse")
        // The RSSI of -60 given here comes back in onDeviceFound next to the name set above.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -60, 0))
        assertEquals(listOf(central("onDeviceFound", """{"name":"Pulse","address":"$a","rssi":-60}"""), ok()), send(CENTRAL, "startScan"))
        assertEquals(listOf(central("onConnectionStateChanged", """{"address":"$a","status":"CONNECTING"}""")), send(CENTRAL, "connect", "address" to a))

        // single() also asserts that connect opened exactly one GATT client.
        val gatt = shadowOf(device).bluetoothGatts.single()
        // Builds the remote heart-rate service that discovery will find, with a 2902 descriptor so
        // that subscribe has something to write.
        val ch = Char(uuid("2a37"), Char.PROPERTY_NOTIFY or Char.PROPERTY_WRITE, Char.PERMISSION_READ or Char.PERMISSION_WRITE)
        ch.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(uuid("180d"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(ch) })
        shadowOf(gatt).allowCharacteristicNotification(ch)
        assertEquals(listOf(central("onConnectionStateChanged", """{"address":"$a","status":"CONNECTED"}""")), played { shadowOf(gatt).notifyConnection(a) })

        val at = arrayOf("address" to a, "serviceUUID" to "180D", "characteristicUUID" to "2A37")
        assertEquals(listOf(ok()), send(CENTRAL, "subscribe", *at))
        // Subscribing writes the enable-notification value to the remote descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        ch.value = byteArrayOf(10, 27)
        // The bytes 10 and 27 are reported as "0a1b", with both UUIDs in full form.
        assertEquals(listOf(central("onDataReceived", """{"address":"$a","serviceUUID":"$hrs","characteristicUUID":"$hr","value":"0a1b"}""")),
            played { shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, ch) })
        assertEquals(listOf(ok()), send(CENTRAL, "writeValue", *at, "value" to "ff00"))
        assertEquals("ff00", shadowOf(gatt).latestWrittenBytes.toHexString())
        // disconnect answers with a state change only, not a callback, and closes the GATT client.
        assertEquals(listOf(central("onConnectionStateChanged", """{"address":"$a","status":"DISCONNECTED"}""")), send(CENTRAL, "disconnect", "address" to a))
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun centralErrorsAnswerTheCallback() {
        start(on = false)
        // With the adapter off and BLE scanning not always available, startScan cannot run.
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        send(CENTRAL, "initialize")
        assertEquals(listOf(error("BLUETOOTH_DISABLED", "Bluetooth is not initialized or disabled")), send(CENTRAL, "startScan"))
        // An address such as "12:34" names no device; the message repeats the address.
        assertEquals(listOf(error("NO_DEVICE_FOUND", "No device found for 12:34")), send(CENTRAL, "connect", "address" to "12:34"))
        assertEquals(listOf(error("WRITE_FAILED", "No connected device or characteristic found, or the device is busy")),
            send(CENTRAL, "writeValue", "address" to b, "serviceUUID" to "180D", "characteristicUUID" to "2A37", "value" to "01"))
        assertEquals(listOf(error("NO_DEVICE_FOUND", "No device found for $b")), send(CENTRAL, "disconnect", "address" to b))
    }

    @Test
    fun peripheralInitializesAddsServicesAdvertisesNotifiesAndAnswersRequests() {
        // Without location permission and with the adapter off, initialize answers nothing yet. It
        // first asks for permission with request code 4, then starts the enable request with code
        // 3, and the result of that request answers callback 7.
        start(location = false, on = false)
        adapter.name = "IO"
        assertEquals(listOf<String>(), send(PERIPHERAL, "initialize"))
        val activity = Player.activity
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(4 to listOf(ACCESS_FINE_LOCATION), asked.requestCode to asked.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        // The permission result is delivered by calling the activity directly with the same
        // request code.
        activity.onRequestPermissionsResult(4, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val enable = shadowOf(activity).nextStartedActivityForResult
        assertEquals(3 to BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.requestCode to enable.intent.action)
        shadowOf(adapter).setEnabled(true)
        assertEquals(listOf(ok("""{"status":"BT_ENABLED"}""")), played { shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null) })

        val ch = addServices()
        // The "write" property asked for in addServices ends up as write without response.
        assertEquals(Char.PROPERTY_READ or Char.PROPERTY_WRITE_NO_RESPONSE or Char.PROPERTY_NOTIFY, ch.properties)
        assertEquals(Char.PERMISSION_READ or Char.PERMISSION_WRITE, ch.permissions)
        // Notify support comes with a 2902 descriptor added by the app.
        assertTrue(ch.getDescriptor(uuid("2902")) != null)
        assertEquals(listOf(ok()), send(PERIPHERAL, "startAdvertising"))
        assertTrue(shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceUuids.contains(ParcelUuid(uuid("180d"))))
        // Starting to advertise again while already advertising still answers ok.
        assertEquals(listOf(ok()), send(PERIPHERAL, "startAdvertising"))
        // Two full 128-bit UUIDs need 2 + 2×16 = 34 bytes, more than the 31 that a legacy
        // advertisement holds, so advertising fails.
        assertEquals(listOf(error("ADVERTISING_FAILED", "Failed to advertise services")),
            send(PERIPHERAL, "startAdvertising", "serviceUuids" to JSONArray().put(UUID.randomUUID().toString()).put(UUID.randomUUID().toString())))

        // A connection to the server reaches the page only as an onInternalDebugUpdate text.
        assertEquals(listOf(debug("STATE_CONNECTED $a")), played { shadowOf(server).notifyConnection(adapter.getRemoteDevice(a)) })
        assertEquals(listOf(debug("Subscribe device to notifications for $a")), played { subscribe(ch, a, true) })
        // Cleared here so that only this test's notifications are counted.
        sent.clear()
        notify(a, value = "0a1b")
        assertEquals(listOf("$a 0a1b"), sent)
        // Acknowledges the notification so the app's notify queue is free again.
        notificationSent(a)

        // Request id 5 with response needed; the bytes 0x12 0x34 reach the page as "1234" together
        // with the full UUIDs and the sender's address.
        val write = played { shadowOf(server).notifyOnCharacteristicWriteRequest(adapter.getRemoteDevice(a), 5, ch, false, true, 0, byteArrayOf(0x12, 0x34)) }
        assertEquals(listOf(listener("onWriteRequest", """{"req":"write","serviceUUID":"$hrs","characteristicUUID":"$hr","peripheralId":"$a","value":"1234"}""")), write)
        // Cleared so that only the answer to respond is counted: the hex "01" comes back as one
        // byte.
        shadowOf(server).clearResponses()
        send(PERIPHERAL, "respond", "peripheralId" to a, "value" to "01")
        assertEquals(listOf("01"), shadowOf(server).responses.map { it.toHexString() })

        assertEquals(listOf(debug("Unsubscribe device from notifications for $a")), played { subscribe(ch, a, false) })
        // After unsubscribing, a notify to all devices sends nothing, so sent still holds only the
        // earlier entry.
        notify(value = "0c")
        assertEquals(listOf("$a 0a1b"), sent)
    }

    @Test
    fun peripheralNotifyQueueWaitsForEachNotificationAndSkipsFailedOnes() {
        start()
        adapter.name = "IO"
        send(PERIPHERAL, "initialize")
        val ch = addServices()
        subscribe(ch, a, true)
        subscribe(ch, b, true)
        sent.clear()
        // The first entry is sent at once; the next two wait until it is acknowledged.
        notify(a, value = "01")
        notify(value = "02", characteristic = "2A99")
        notify(value = "03")
        // "02" targets 2A99, which the service does not have.
        assertEquals(listOf("$a 01"), sent)
        notificationSent(a)
        // After the acknowledgement, the entry for the unknown characteristic is skipped and "03"
        // goes to both subscribed devices without waiting in between.
        assertEquals(listOf("$a 01", "$a 03", "$b 03"), sent)
        notificationSent(a)
        notificationSent(b)
        // Disconnecting b removes it from the targets, so "04" reaches only a and the count
        // becomes 4.
        played { shadowOf(server).notifyDisconnection(adapter.getRemoteDevice(b)) }
        notify(value = "04")
        assertEquals("$a 04", sent.last())
        assertEquals(4, sent.size)
        notificationSent(a)
    }

    @Test
    fun initializeAnswersEachMissingPiece() {
        // Player is started without the BLE feature, so the first initialize fails on that check.
        Player.start()
        Player.newCalls()
        assertEquals(listOf(error("BLUETOOTH_LE_NOT_SUPPORTED", "The device does not support bluetooth low energy")), send(CENTRAL, "initialize"))
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // Support is turned back on after this check so the next initialize gets past it.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals(listOf(error("BLUETOOTH_NOT_SUPPORTED", "The device does not support bluetooth")), send(CENTRAL, "initialize"))
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        shadowOf(adapter).setEnabled(false)
        val activity = Player.activity
        // With the adapter off and no permission, initialize asks for location and answers nothing
        // yet; denying the permission then answers LOCATION_DISABLED.
        assertEquals(listOf<String>(), send(CENTRAL, "initialize"))
        assertEquals(listOf(error("LOCATION_DISABLED", "Location services disabled")),
            played { activity.onRequestPermissionsResult(4, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED)) })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        assertEquals(listOf<String>(), send(CENTRAL, "initialize"))
        val enable = shadowOf(activity).nextStartedActivityForResult
        // Cancelling the enable request answers BLUETOOTH_DISABLED.
        assertEquals(listOf(error("BLUETOOTH_DISABLED", "Bluetooth services disabled")),
            played { shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, null) })
    }

    @Test
    fun classicListsBondedDevicesConnectsReceivesAndWrites() {
        start()
        assertEquals(listOf(ok("""{"status":"BT_ENABLED"}""")), send(CLASSIC, "initialize"))
        val scale = adapter.getRemoteDevice(a).also { shadowOf(it).setName("Scale") }
        shadowOf(adapter).setBondedDevices(setOf(scale))
        // Bonded devices are reported as found, with name and address but no RSSI.
        assertEquals(listOf("BluetoothClassicDelegate('onDeviceFound', {\"name\":\"Scale\",\"address\":\"$a\"})"), send(CLASSIC, "startScan"))
        val connected = listOf("BluetoothClassicDelegate('onConnectionStateChanged', {\"address\":\"$a\",\"status\":\"CONNECTED\"})")
        assertEquals(connected, send(CLASSIC, "connect", "address" to a))
        // 1101 is the Serial Port Profile short UUID. The feeding and reading below require this
        // to be the socket that the app's connection uses.
        val socket = scale.createRfcommSocketToServiceRecord(uuid("1101"))
        // Connecting again to a live link answers the same CONNECTED state change.
        assertEquals(connected, send(CLASSIC, "connect", "address" to a))

        shadowOf(socket).inputStreamFeeder.write(byteArrayOf(1, 0xab.toByte()))
        // The read runs on another thread, so the test polls Player.calls instead of using send;
        // bytes 1 and 0xab arrive as "01ab".
        Player.waitFor { Player.calls.any { it.startsWith("BluetoothClassicDelegate('onDataReceived'") } }
        assertEquals("BluetoothClassicDelegate('onDataReceived', {\"address\":\"$a\",\"value\":\"01ab\"})", Player.calls.last { it.startsWith("BluetoothClassicDelegate") })
        send(CLASSIC, "writeValue", "address" to a, "value" to "cafe")
        // The hex "cafe" is written as two raw bytes to the socket.
        assertEquals("cafe", ByteArray(2).also { shadowOf(socket).outputStreamSink.read(it) }.toHexString())
        // the device drops the link (read throws once its writer is gone): reported, and connect no longer claims the dead link
        Thread { shadowOf(socket).inputStreamFeeder.write(2) }.apply { start(); join() }
        val dropped = "BluetoothClassicDelegate('onConnectionStateChanged', {\"address\":\"$a\",\"error\":\"DISCONNECTED\"})"
        Player.waitFor(5) { Player.calls.contains(dropped) }
        // Discards the calls so far, so the next send returns only the calls made by connect.
        Player.newCalls()
        assertFalse(send(CLASSIC, "connect", "address" to a).contains(connected.single()))

        socket.close()
        shadowOf(socket).inputStreamFeeder.close()
        // b, which the test never bonded or named, answers connect with an error state change
        // rather than a callback.
        assertEquals(listOf("BluetoothClassicDelegate('onConnectionStateChanged', {\"address\":\"$b\",\"error\":\"DISCONNECTED\"})"), send(CLASSIC, "connect", "address" to b))
    }

    @Test
    fun shortUuidsAndHexValues() {
        // A short UUID is expanded and a full UUID is kept as it is.
        assertEquals(uuid("180d"), BluetoothCentral.getFullUUid("180D"))
        assertEquals(UUID.fromString("12345678-1234-1234-1234-123456789abc"), BluetoothCentral.getFullUUid("12345678-1234-1234-1234-123456789abc"))
        // Bytes become two lower-case digits each, unsigned, so -1 → "ff" and -128 → "80"; parsing
        // accepts upper case.
        assertEquals("00ff7f80", byteArrayOf(0, -1, 127, -128).toHexString())
        assertArrayEquals(byteArrayOf(0, -1, 127, -128), "00ff7F80".hexStringToByteArray())
        // With an odd length the last digit is dropped: "123" gives only 0x12.
        assertArrayEquals(byteArrayOf(0x12), "123".hexStringToByteArray())
    }
}
