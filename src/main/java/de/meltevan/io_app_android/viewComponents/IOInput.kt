/*
 * Provides an EditText whose hint, text, background and padding come from JSON view properties,
 * and whose typing is reported to JavaScript in a web view. configureView applies the properties.
 * setEventsAndActions attaches a TextWatcher for each "onInput" entry, and that watcher calls
 * onTextChanged, which posts the text through JSInterface.webView. Both paths share lastText: it
 * keeps text already shown from being set again and a value already sent from being reported
 * twice. A change of focus, gained or lost, hides the soft keyboard.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.interfaces.IOViewComponent
import de.meltevan.io_app_android.services.JSInterface

import org.json.JSONArray
import org.json.JSONObject

open class IOInput(context: Context?, jsonViewProperties: JSONObject): EditText(context),IOViewComponent {
    override var currentWidth: Int = 0
    override var currentHeight: Int = 0

    override var jsonViewProperties: JSONObject = JSONObject()
    /**
     * Background color string kept across configureView calls, so a later update that gives no
     * color keeps the earlier one.
     */
    var localBgColor:String? = null;
     /**
      * Last text reported to JavaScript; configureView compares incoming text with it, and
      * onTextChanged updates it before sending an event.
      */
     var lastText: String = ""

    init{
        this.jsonViewProperties = jsonViewProperties
        this.setOnFocusChangeListener({v, hasFocus ->
            hideKeyboard(hasFocus)
        });
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Passes each layout pass on to onLayoutDidChange once the EditText's own layout has
        // finished.
        this.onLayoutDidChange(this)
    }

    private fun hideKeyboard(hasFocus:Boolean){
        Log.d("IOInput", "hideKeyboard")
        try {
            // The context is cast to MainActivity; any other context throws here, the exception is
            // only logged, and the keyboard stays as it is.
            val imm =
                    (context as MainActivity).getSystemService(
                            Context.INPUT_METHOD_SERVICE
                    ) as InputMethodManager?
            imm?.hideSoftInputFromWindow(windowToken, 0)
        } catch (e: Exception) {
            Log.d("IoInput", "Cannot hdie keyboard " + e)
        }
    }

    override fun configureView(v: View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)

        if(viewProperties.opt("placeholder") != null){
            setHint(viewProperties.optString("placeholder"))
        }
        val styles = viewProperties.optJSONObject("styles")

        var borderRadius: Int? = null

        // Text equal to lastText is skipped, so echoing the user's own input back does not reset
        // the field; otherwise the caret moves to the end. With an onInput watcher attached,
        // setText fires it, which stores the new text in lastText and reports it to JavaScript.
        val newText = optString(viewProperties, "text", null)
        if(newText != null){
            if(newText != lastText) {
                setText(newText)
                setSelection(text.length)
            }
        }

        // A non-empty color wins, else the previous color stays, else transparent; e.g. no color,
        // then "#ff0000", then no color gives transparent, red, red.
        localBgColor = styles?.optJSONObject("background")?.optString("color").let{
            if(!it.isNullOrEmpty()) {
                it
            } else if(localBgColor == null){
                "#00000000"
            } else {
                localBgColor
            }
        }
        borderRadius = styles?.optInt("borderRadius")

        setBackgroundColor(Color.parseColor(localBgColor))
    }

    override fun setEventsAndActions(v: View, events: JSONArray, actions: JSONArray){

        // Each "onInput" entry adds its own watcher; a repeated entry adds a second one, whose
        // call finds lastText already equal and sends nothing.
        for(i in 0..events.length() - 1) {
            val eventName = events.optString(i)
            when (eventName) {
                "onInput" -> {
                    (v as IOInput).addTextChangedListener(object : TextWatcher {
                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                            this@IOInput.onTextChanged(s.toString());
                        }
                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                        }
                        override fun afterTextChanged(s: Editable) {

                        }
                    });
                }
            }
        }
    }

    private fun onTextChanged(s: String) {
        // Repeated values are dropped, so only real changes reach JavaScript.
        if(s != lastText){
            lastText = s
            val returnValues = JSONObject();
            returnValues.put("value", s);
            // The script has the form nativeEventTrigger(<view id>, 'onInput', {"value": ...}),
            // with the value escaped by JSONObject.toString.
            JSInterface.webView.loadUrl("javascript:nativeEventTrigger(" + this.id + ", \'onInput\', ${returnValues.toString()})")

        }
    }

    override fun setPadding(v: View, padding: Any?) {
        // Values go through dpToPx and the left inset is raised to at least 12 px; e.g. if
        // dpToPx(2) is 6, the padding becomes 12, 6, 6, 6. Padding of any other type is ignored.
        if(padding is JSONObject) {
            var posLeft = dpToPx(padding.optInt("left"))
            posLeft = if(posLeft < 12) 12 else posLeft;
            v.setPadding(posLeft, dpToPx(
                    padding.optInt("top")),
                    dpToPx(padding.optInt("right")),
                    dpToPx(padding.optInt("bottom")
            ))
        } else if(padding is Int) {
            val paddingPx = dpToPx(padding)
            val finalPadding = if(paddingPx < 12) 12 else paddingPx;
            v.setPadding(finalPadding, dpToPx(padding),
                    dpToPx(padding),
                    dpToPx(padding
            ))
        }
    }

}
