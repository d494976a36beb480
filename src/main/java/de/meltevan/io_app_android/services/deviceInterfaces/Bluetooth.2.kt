package de.meltevan.io_app_android.services.deviceInterfaces

/**
 * Top-level constant, visible across this package without qualification.
 */
const val BT_DESCRIPTOR_ID = "2902"
