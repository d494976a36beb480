/*
 * Single-line text input: it keeps the properties it is given, limits the field to one line each
 * time it is configured after the shared IOInput setup, and hands each layout pass to the layout
 * hook.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.view.View
import org.json.JSONObject

class IOSimpleTextInput(context: Context?, jsonViewProperties: JSONObject) : IOInput(context, jsonViewProperties){

    override var jsonViewProperties: JSONObject = JSONObject()

    override var currentWidth: Int = 0
    override var currentHeight: Int = 0

    init {
        this.jsonViewProperties = jsonViewProperties
    }

    override fun configureView(v: View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)
        this.setMaxLines(1)
        this.setLines(1)
        this.setSingleLine(true)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        onLayoutDidChange(this)
    }
}
