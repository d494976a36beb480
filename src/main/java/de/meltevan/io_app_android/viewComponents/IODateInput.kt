package de.meltevan.io_app_android.viewComponents

import android.app.DatePickerDialog
import android.content.Context
import android.text.InputType
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * Shows the date as "yyyy-MM-dd"; a click opens a DatePickerDialog, and the picked date is set as
 * the text, which the base reports as onInput like a typed value.
 */
class IODateInput(context: Context, jsonViewProperties: JSONObject) : IOInput(context, jsonViewProperties) {

    val TAG = "IODateInput"
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    init {
        // No keyboard, like IOSelectInput: the text changes only through the dialog or configureView.
        inputType = InputType.TYPE_NULL
        isFocusableInTouchMode = false
        setOnClickListener {
            // The dialog starts at the shown date, or today when the text is empty or not a date.
            val calendar = Calendar.getInstance()
            try {
                calendar.time = format.parse(text.toString())
            } catch (e: Exception) {
                Log.d(TAG, "No date in text " + text)
            }
            DatePickerDialog(context, { _, year, month, dayOfMonth ->
                calendar.set(year, month, dayOfMonth)
                setText(format.format(calendar.time))
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }
    }
}
