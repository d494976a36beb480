/*
 * Wraps the platform SearchView as a component driven by JSON properties from the web layer.
 * Construction expands the field and drops focus, then wires two listeners: every text change is
 * sent to the web view as an onInput event carrying the new text, and losing focus hides the
 * keyboard. configureView applies the placeholder as the hint, and onLayout hands each layout pass
 * to the shared layout hook.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.SearchView
import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.interfaces.IOViewComponent
import de.meltevan.io_app_android.services.JSInterface
import org.json.JSONObject

class IOSearchView(context: Context, jsonViewProperties: JSONObject) : SearchView(context), IOViewComponent {

    override var jsonViewProperties: JSONObject = JSONObject()
    override var currentWidth: Int = 0
    override var currentHeight: Int = 0

    var localBgColor : String? = null

    val TAG = "IOSearchView"

    init {
        this.jsonViewProperties = jsonViewProperties
        // Expanding shows the text field instead of the collapsed search icon; clearing focus
        // right after keeps the view from starting out focused.
        onActionViewExpanded()
        clearFocus()
        // Forward every query change to the web view as an 'onInput' event
        setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submits to the default SearchView handling; they are not
                // sent to the web view.
                return false
            }

            override fun onQueryTextChange(newText: String) : Boolean {
                (context as MainActivity).runOnUiThread(Runnable {
                    // Example: typing "ab" produces the payload {"value":"ab"}, and the JSONObject
                    // string form quotes and escapes the text before it is embedded in the script.
                    var jsonObject = JSONObject()
                    jsonObject.put("value", newText)
                    JSInterface.webView.loadUrl("javascript:nativeEventTrigger(" + this@IOSearchView.id + ", 'onInput', " + jsonObject + ")");
                })
                return false
            }

        })
        setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                hideKeyboard(hasFocus);
            }
        })
    }

    override fun configureView(v: View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)
        val placeholder = viewProperties.optString("placeholder")
        // optString returns an empty string for a missing key, so an absent or empty placeholder
        // keeps the current hint.
        if (placeholder != null && placeholder.length != 0) {
            setQueryHint(placeholder)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The hook runs only after the superclass has laid out its children.
        onLayoutDidChange(this)
    }

    private fun hideKeyboard(hasFocus : Boolean) {
        try {
            // Only a lost focus hides the keyboard. Any failure here, including a non-MainActivity
            // context, is only logged, so focus changes never throw.
            val imm: InputMethodManager? = (getContext() as MainActivity).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (imm != null && !hasFocus) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        } catch (e: Exception) {
            Log.d("SearchView", "Cannot hdie keyboard " + e);
        }
    }
}
