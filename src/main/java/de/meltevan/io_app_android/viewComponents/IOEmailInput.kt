/*
 * An email variant of IOInput that configures itself as its parent does, then switches the text
 * input type to email addresses. Each layout pass is reported through onLayoutDidChange.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.text.InputType
import android.view.View

import org.json.JSONObject

class IOEmailInput(context: Context?, jsonViewProperties: JSONObject) : IOInput(context, jsonViewProperties) {
    override var jsonViewProperties: JSONObject = jsonViewProperties
    override var currentWidth: Int = 0
    override var currentHeight: Int = 0

    override fun configureView(v: View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)
        // Set after super.configureView, so the email input type is the one the field ends with.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        // Called after super.onLayout, so the hook sees the field's new bounds.
        this.onLayoutDidChange(this)
    }
}
