/*
 * Turns an input field into a pick-from-list control. Typing is disabled, a tap opens a dialog
 * that lists the option titles, and choosing one writes that title into the field. configureView
 * fills the option list from customProps.staticOptions and sets the text from the "text" property.
 * The dialog reads actionTitleList at tap time, so options from a later configureView call are the
 * ones shown. lastPropertyText holds the last text applied from properties, so sending the same
 * value again does not overwrite what the user picked.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import java.util.Calendar
import org.json.JSONObject

class IOSelectInput(context: Context, jsonViewProperties: JSONObject) : IOInput(context, jsonViewProperties)
{
    override var jsonViewProperties: JSONObject = JSONObject()

    override var currentWidth: Int = 0
    override var currentHeight: Int = 0

    val TAG = "IOSelectInput"

    var calendar = Calendar.getInstance()
    var actionTitleList: MutableList<String> = mutableListOf<String>()
    var lastPropertyText : String = ""

    init {
        this.jsonViewProperties = jsonViewProperties
        Log.d("JSInterface", "actionTitleList.toTypedArray() from js " + actionTitleList + " " + actionTitleList.toTypedArray())
        // TYPE_NULL together with no focus in touch mode keeps the soft keyboard away, so the text
        // changes only through the dialog or properties.
        inputType = InputType.TYPE_NULL
        isFocusableInTouchMode = false
        setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View?)
            {
                AlertDialog.Builder(context)
                        .setTitle("Select")
                        .setItems(actionTitleList.toTypedArray()
                                , object : DialogInterface.OnClickListener
                            {
                                override fun onClick(dialog: DialogInterface?, which: Int)
                                {
                                    // The 'which' argument contains the index position
                                    // of the selected item
                                    Log.d("ShowActionSheet", "which " + which)
                                    // which indexes the array built from actionTitleList, so it
                                    // maps straight back to the same title.
                                    setText(actionTitleList[which])
                                }
                            })
                        .show()

            }
        })
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        onLayoutDidChange(this)
    }

    override fun configureView(v: View, viewProperties: JSONObject)
    {
        super.configureView(v, viewProperties)

        val customProps = viewProperties.optJSONObject("customProps");
        val staticOptions = if (customProps != null) customProps.optJSONArray("staticOptions") else null
        // A missing or empty staticOptions array keeps the previous options instead of clearing
        // them.
        if (staticOptions != null && staticOptions.length() > 0)
        {
            actionTitleList = mutableListOf<String>();
            // Each entry is cast to String, so a non-string entry throws ClassCastException.
            for (i in 0..staticOptions.length() - 1) actionTitleList.add(staticOptions.get(i) as String)
        }
        if (viewProperties.opt("text") != null)
        {
            val text = optString(viewProperties, "text", null)
            // Example: after "A" is applied and the user picks "B", sending "A" again changes
            // nothing and "B" stays.
            if (text != null && text != lastPropertyText)
            {
                lastPropertyText = text;
                setText(text)
            }
        }
    }
}
