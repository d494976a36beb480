/*
 * Builds a coordinator layout that holds one inner full-size coordinator layout driven by a
 * BottomSheetBehavior and opened expanded at construction. Pushed child views go into that inner
 * layout at the index their own JSON properties ask for, and each layout pass reports to
 * onLayoutDidChange.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior

import de.meltevan.io_app_android.interfaces.IOViewComponent
import de.meltevan.io_app_android.interfaces.SubviewsAddable

import org.json.JSONObject

class IOBottomSheet(context: Context, jsonViewProperties: JSONObject) : CoordinatorLayout(context), SubviewsAddable, IOViewComponent {
    override var currentHeight = 0
    override var currentWidth = 0
    private var pvtJsonViewProperties = JSONObject()
    override var jsonViewProperties: JSONObject
        get() { return pvtJsonViewProperties }
        set(newValue) { pvtJsonViewProperties = newValue }

    val mainLayout = CoordinatorLayout(context)

    init {
        this.jsonViewProperties = jsonViewProperties

        // The behavior must be on these layout params before BottomSheetBehavior.from runs, since
        // from reads it from the params and throws if it is missing.
        mainLayout.layoutParams = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT)
            .apply { behavior = BottomSheetBehavior<CoordinatorLayout>() }
        addView(mainLayout)

        BottomSheetBehavior.from(mainLayout).apply {
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        onLayoutDidChange(this)
    }

    override fun pushView(view: View) {
        // The cast throws for a view that is not an IOViewComponent; optInt yields 0 for a missing
        // key, so such a view goes first, and only -1 appends at the end.
        val addAtIndex = (view as IOViewComponent).jsonViewProperties.optInt("addAtIndex")
        if (addAtIndex != -1) {
            mainLayout.addView(view,addAtIndex)
        } else {
            mainLayout.addView(view)
        }
    }
}
