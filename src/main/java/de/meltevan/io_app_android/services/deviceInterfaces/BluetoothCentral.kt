package de.meltevan.io_app_android.services.deviceInterfaces

/**
 * Connection states, ordered from disconnected through connecting to connected.
 */
private const val STATE_DISCONNECTED = 0
private const val STATE_CONNECTING = 1
private const val STATE_CONNECTED = 2
