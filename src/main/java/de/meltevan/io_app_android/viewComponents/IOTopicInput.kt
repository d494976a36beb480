package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.text.InputType
import android.view.View

import org.json.JSONObject

class IOTopicInput(context: Context?, jsonViewProperties: JSONObject) : IOInput(context, jsonViewProperties) {

    override fun configureView(v: View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)
        // Plain text, set after super.configureView like the other inputs' types.
        inputType = InputType.TYPE_CLASS_TEXT
    }
}
