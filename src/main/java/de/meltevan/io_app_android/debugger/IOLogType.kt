/*
 * Enum with the single constant V, the first parameter type of each IOLogger method.
 */
package de.meltevan.io_app_android.debugger

enum class IOLogType {
    V
}
