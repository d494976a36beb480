/*
 * Bottom-sheet dialog that shows IOPageFragment pages one at a time in a single container view,
 * with an optional fixed height given in dp. replaceFragment records each page in subFragments
 * and, once the view exists, shows it at once: the first page without a back-stack entry, later
 * ones with one. When the view is created, onViewCreated empties the child back stack and replays
 * all recorded pages in order, so the last one is left showing. Cancelling is turned off, but a
 * tap on the touch_outside view dismisses the sheet.
 */
package de.meltevan.io_app_android.pageFragments

import android.app.Dialog
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.meltevan.io_app_android.R

class IOBottomSheetFragment(private val _modalPageHeight: Int?) : BottomSheetDialogFragment() {

    lateinit var parentView: LinearLayout
    lateinit var mainView: View
    /**
     * Every page passed to replaceFragment, in order; nothing removes entries, so onViewCreated
     * replays every page added so far.
     */
    private val subFragments = ArrayList<IOPageFragment>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setCancelable(false)

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // A tap outside the sheet dismisses it
        dialog.setOnShowListener {
            dialog.window?.findViewById<View>(R.id.touch_outside)
                ?.setOnClickListener {
                    Log.d("Hello", "Hello")
                    dismiss()
                }
        }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Later calls return the view inflated earlier instead of inflating it again.
        if (::mainView.isInitialized) {
            return parentView
        }

        parentView = inflater.inflate(
            R.layout.io_bottom_sheet_fragment, container,
            false
        ) as LinearLayout

        mainView = parentView.findViewById<LinearLayout>(R.id.bfsFragmentLinearLayout)

        if (_modalPageHeight != null && _modalPageHeight != 0) {
            // Converts dp to pixels using the screen density, e.g. 300 at density 2.0 gives 600
            // px; null or 0 keeps the layout's own height.
            val height = ( _modalPageHeight * Resources.getSystem().displayMetrics.density).toInt()
            val params = mainView.layoutParams
            params.height = height
        }

        return parentView

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Empties the child back stack so that the replay below does not pile onto old entries.
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        Log.d("BSFFF", "mainview id " + mainView.id)

        // Each replace runs without a back-stack entry, so only the last recorded page stays
        // visible.
        for (i in 0..subFragments.size - 1) {

            val fm = childFragmentManager
            if(fm != null) {
                val ft = fm.beginTransaction()
                if(ft != null) {
                    ft.replace(mainView.id, subFragments.get(i))?.commit()

                }
            }

        }

    }

    fun replaceFragment(fragment: IOPageFragment) {

        subFragments.add(fragment)

        // Before the view exists, the page is only recorded, and onViewCreated shows it later.
        if (::mainView.isInitialized) {

            if (subFragments.size > 1) {

                val fm = childFragmentManager

                if(fm != null) {
                    val ft = fm.beginTransaction()
                    if(ft != null) {

                        // Later pages go on the back stack, so popping it returns to the previous
                        // page.
                        ft.replace(mainView.id, subFragments.last())?.addToBackStack(null)?.commit()

                    }
                }

            } else if (subFragments.size == 1) {
                val fm = childFragmentManager
                if(fm != null) {
                    val ft = fm.beginTransaction()
                    if(ft != null) {
                        ft.replace(mainView.id, subFragments.last())?.commit()
                    }
                }
            }

        }

    }

}
