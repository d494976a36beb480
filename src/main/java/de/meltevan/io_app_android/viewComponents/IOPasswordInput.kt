/*
 * Password field built on IOInput that masks what is typed: init sets the text/password input type
 * and a PasswordTransformationMethod, then stores the given properties. Layout passes are reported
 * through onLayoutDidChange, and configureView passes all work on to IOInput.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View

import org.json.JSONObject

class IOPasswordInput(context: Context, jsonViewProperties: JSONObject): IOInput(context, jsonViewProperties) {

    override var jsonViewProperties: JSONObject = JSONObject()
    override var currentHeight: Int = 0
    override var currentWidth: Int = 0

    init{
        setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        transformationMethod = PasswordTransformationMethod()
        this.jsonViewProperties = jsonViewProperties
    }
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        onLayoutDidChange(this)
    }

    override fun configureView(v: View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)
    }
}
