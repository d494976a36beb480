package de.meltevan.io_app_android.viewComponents

import android.app.TimePickerDialog
import android.content.Context
import android.text.InputType
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * Shows the time as "HH:mm"; a click opens a TimePickerDialog, and the picked time is set as the
 * text, which the base reports as onInput like a typed value.
 */
class IOTimeInput(context: Context, jsonViewProperties: JSONObject) : IOInput(context, jsonViewProperties) {

    val TAG = "IOTimeInput"
    val format = SimpleDateFormat("HH:mm", Locale.US)

    init {
        // No keyboard, like IOSelectInput: the text changes only through the dialog or configureView.
        inputType = InputType.TYPE_NULL
        isFocusableInTouchMode = false
        setOnClickListener {
            // The dialog starts at the shown time, or now when the text is empty or not a time.
            val calendar = Calendar.getInstance()
            try {
                calendar.time = format.parse(text.toString())
            } catch (e: Exception) {
                Log.d(TAG, "No time in text " + text)
            }
            TimePickerDialog(context, { _, hourOfDay, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendar.set(Calendar.MINUTE, minute)
                setText(format.format(calendar.time))
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show()
        }
    }
}
