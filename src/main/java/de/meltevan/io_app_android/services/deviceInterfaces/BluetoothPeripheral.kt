package de.meltevan.io_app_android.services.deviceInterfaces

/**
 * Two lowercase digits per byte, e.g. -1 becomes "ff".
 */
fun ByteArray.toHexString() : String {
    return joinToString("") { "%02x".format(it) }
}

/**
 * Odd length drops the last digit, and non-hex input throws NumberFormatException.
 */
fun String.hexStringToByteArray(): ByteArray {
    val hexString = this
    return ByteArray(hexString.length / 2) { hexString.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
