@file:JvmName("IOPageFragmentKt")

package de.meltevan.io_app_android.pageFragments

import android.os.Bundle

import androidx.fragment.app.Fragment

import org.json.JSONObject

/**
 * T needs a public no-argument constructor; the properties are stored as a JSON string.
 */
inline fun <reified T : Fragment> newFragmentInstance(viewProperties: JSONObject): T {
    return T::class.java.newInstance().apply {
        val bundle = Bundle(1)
        bundle.putString("fragmentViewProperties", viewProperties.toString())
        arguments = bundle
    }
}
