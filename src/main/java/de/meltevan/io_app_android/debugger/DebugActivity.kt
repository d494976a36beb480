/*
 * Shows console messages from JSInterface as a list of text rows, one row per JSON array entry,
 * with warn rows on yellow and error rows on red. Each refresh fetches the messages through a
 * callback, keeps the raw JSON in logText for the copy button and rebuilds the list. Clear calls
 * JSInterface.clearConsoleMessages and refreshes in its callback.
 */
package de.meltevan.io_app_android.debugger

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import de.meltevan.io_app_android.R
import de.meltevan.io_app_android.services.JSInterface
import org.json.JSONArray
import org.json.JSONObject

class DebugActivity : AppCompatActivity() {

    /**
     * Raw JSON text from the latest refresh, which the copy button puts on the clipboard as plain
     * text.
     */
    var logText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.debug_activity)

        findViewById<Button>(R.id.btnClear).setOnClickListener {

            JSInterface.clearConsoleMessages {

                refresh()
            }

        }

        findViewById<Button>(R.id.btnCopy).setOnClickListener {

            val clipboard: ClipboardManager =
                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            val clip: ClipData = ClipData.newPlainText("label", logText)
            clipboard.setPrimaryClip(clip)
        }

        findViewById<Button>(R.id.btnRefresh).setOnClickListener {
            refresh()
        }

        // Loads the list once when the activity is created; after that the buttons trigger
        // updates.
        refresh()

    }

    fun refresh() {

        JSInterface.getConsoleMessages {

            logText = it

            val json = JSONArray(it)

            val parentLayout = findViewById<LinearLayout>(R.id.debugLayout)
            // Cleared first so that repeated refreshes replace the rows instead of appending to
            // them.
            parentLayout.removeAllViews()

            // An empty array gives the empty range 0..-1, so no rows are added.
            for (i in 0..json.length() - 1) {

                // Each element must be a JSON object; any other element type makes this cast
                // throw.
                val jsonObj = json.get(i) as JSONObject

                val textView = TextView(this)

                // Rows of type log, and rows whose type is missing or unknown, keep the default
                // background.
                if (jsonObj.optString("type") == "log") {

                } else if (jsonObj.optString("type") == "warn") {
                    textView.setBackgroundColor(Color.YELLOW)
                } else if (jsonObj.optString("type") == "error") {
                    textView.setBackgroundColor(Color.RED)
                }

                // If args is missing, the text is set to null and the row stays blank.
                textView.text = jsonObj.opt("args")?.toString()

                findViewById<LinearLayout>(R.id.debugLayout).addView(textView)

            }


        }

    }
}
