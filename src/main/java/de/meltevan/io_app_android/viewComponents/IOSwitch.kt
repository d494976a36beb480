package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.view.View
import android.widget.Switch

import de.meltevan.io_app_android.interfaces.IOViewComponent
import de.meltevan.io_app_android.services.JSInterface

import org.json.JSONArray
import org.json.JSONObject

/**
 * Switch showing the boolean "value" property; every change of the checked state is reported to
 * the web view as onChange with {"value": true|false}.
 */
class IOSwitch(context: Context, jsonViewProperties: JSONObject) : Switch(context), IOViewComponent {
    override var currentWidth: Int = 0
    override var currentHeight: Int = 0

    override var jsonViewProperties: JSONObject = jsonViewProperties

    init {
        // Like IOSlider, a change made by configureView is reported too; setting the same value
        // again changes nothing and reports nothing.
        setOnCheckedChangeListener { _, isChecked ->
            val json = JSONObject()
            json.put("value", isChecked)
            JSInterface.webView.loadUrl("javascript:nativeEventTrigger(${this.id}, 'onChange', $json)")
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        onLayoutDidChange(this)
    }

    override fun configureView(v: View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)
        if (viewProperties.opt("value") != null) {
            isChecked = viewProperties.optBoolean("value")
        }
    }

    override fun setEventsAndActions(v: View, events: JSONArray, actions: JSONArray) {
        super.setEventsAndActions(v, events, actions)
        // The base makes a view without events unclickable; the switch must still toggle.
        v.isClickable = true
    }
}
