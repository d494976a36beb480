package de.meltevan.io_app_android.viewComponents

import android.view.View

import androidx.fragment.app.Fragment

/**
 * Always returns a new, unattached [Fragment].
 */
fun View.getTopFragment(): Fragment {
    // Each call creates a distinct instance; Fragment equality is identity-based.
    return Fragment()
}
