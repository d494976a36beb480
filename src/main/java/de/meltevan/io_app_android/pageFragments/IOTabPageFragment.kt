/*
 * Declares a private argument-key constant, and nothing else is defined here.
 */
package de.meltevan.io_app_android.pageFragments

private const val ARG_OBJECT = "object"
